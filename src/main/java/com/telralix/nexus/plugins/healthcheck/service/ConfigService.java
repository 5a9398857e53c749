/*
 * Reads and writes the plug-in's settings as key/value pairs in one properties file under Nexus's
 * configuration directory. The typed getters and setEnabled all go through getProperty and
 * setProperty, which reload the whole file with WebServerService.load, so an edit made on disk is
 * seen at the next call. setProperty then writes every key back. Both are synchronized on this
 * singleton, so two setProperty calls through it cannot lose each other's change. Read and write
 * failures come out as IllegalStateException.
 */
package com.telralix.nexus.plugins.healthcheck.service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.configuration.application.ApplicationConfiguration;

/**
 * The health check settings, kept in healthcheck.properties in Nexus's configuration folder: enabled.&lt;repoId&gt;,
 * scanRate (files per second, 0 for unthrottled), insightUrl and nexusId. The file is read on every call.
 */
@Named
@Singleton
public class ConfigService
{

    static final String FILE_NAME = "healthcheck.properties";

    private final File file;

    @Inject
    public ConfigService( ApplicationConfiguration appConfig )
    {
        this.file = new File( appConfig.getConfigurationDirectory(), FILE_NAME );
    }

    public boolean isEnabled( String repoId )
    {
        // A missing key gives null, which parseBoolean turns into false, so a repository stays
        // disabled until set; only "true", in any case, enables it.
        return Boolean.parseBoolean( getProperty( "enabled." + repoId ) );
    }

    public void setEnabled( String repoId, boolean enabled )
    {
        setProperty( "enabled." + repoId, String.valueOf( enabled ) );
    }

    public int getScanRate()
    {
        String rate = getProperty( "scanRate" );
        // No key means 0 (unthrottled); trim lets " 50 " parse as 50, while text that is not an
        // integer throws NumberFormatException.
        return rate == null ? 0 : Integer.parseInt( rate.trim() );
    }

    public String getInsightUrl()
    {
        return getProperty( "insightUrl" );
    }

    public synchronized String getProperty( String key )
    {
        return load().getProperty( key );
    }

    public synchronized void setProperty( String key, String value )
    {
        Properties props = load();
        props.setProperty( key, value );
        try
        {
            // Creates the configuration folder on the first write.
            file.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream( file );
            try
            {
                props.store( out, "Health check settings" );
            }
            finally
            {
                out.close();
            }
        }
        catch ( IOException e )
        {
            throw new IllegalStateException( "Could not write " + file, e );
        }
    }

    private Properties load()
    {
        try
        {
            return WebServerService.load( file );
        }
        catch ( IOException e )
        {
            throw new IllegalStateException( "Could not read " + file, e );
        }
    }

}
