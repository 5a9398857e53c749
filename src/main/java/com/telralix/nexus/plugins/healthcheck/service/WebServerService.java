/*
 * Owns the folder that holds one repository's unpacked report. extractBundle writes the zip's
 * entries into a sibling ".tmp" folder and then swaps it in, while bundleExists and
 * getBundleProperties read the current folder. All of these are synchronized on the instance, so
 * readers going through it never see a half-swapped folder. The static load helper is also how
 * ConfigService reads its settings file.
 */
package com.telralix.nexus.plugins.healthcheck.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * The health check report of one repository, unpacked from the bundle that Insight sends into its own folder.
 */
public class WebServerService
{

    static final String PROPERTIES_FILE = "bundle.properties";

    private final File dir;

    public WebServerService( File dir )
    {
        this.dir = dir;
    }

    /**
     * Unpacks the zip bundle beside the folder, then puts it in place of the previous one.
     */
    public synchronized void extractBundle( InputStream stream )
        throws IOException
    {
        File tmp = new File( dir.getPath() + ".tmp" );
        // Clears what an earlier interrupted extraction left behind, so old files cannot end up in
        // the new report.
        FileUtils.deleteDirectory( tmp );
        ZipInputStream zip = new ZipInputStream( stream );
        for ( ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry() )
        {
            File file = new File( tmp, entry.getName() );
            if ( entry.isDirectory() )
            {
                file.mkdirs();
                continue;
            }
            // Parent folders are made here because a zip may list files without separate directory
            // entries.
            file.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream( file );
            try
            {
                // Copies only the current entry: ZipInputStream signals end of stream at each
                // entry boundary.
                IOUtils.copy( zip, out );
            }
            finally
            {
                out.close();
            }
        }
        // An empty zip still yields a folder to rename.
        tmp.mkdirs();
        // The previous report is deleted first, as renaming onto an existing folder can fail;
        // renameTo reports failure by returning false, turned here into an IOException.
        FileUtils.deleteDirectory( dir );
        if ( !tmp.renameTo( dir ) )
        {
            throw new IOException( "Could not move " + tmp + " to " + dir );
        }
    }

    public synchronized boolean bundleExists()
    {
        // list() gives null when the folder is missing or is not a folder, and an empty folder
        // also counts as no bundle.
        String[] files = dir.list();
        return files != null && files.length > 0;
    }

    public synchronized Properties getBundleProperties()
        throws IOException
    {
        return load( new File( dir, PROPERTIES_FILE ) );
    }

    /**
     * The properties in the file, none if it doesn't exist.
     */
    static Properties load( File file )
        throws IOException
    {
        Properties props = new Properties();
        // A missing file yields empty properties instead of an error.
        if ( file.isFile() )
        {
            InputStream in = new FileInputStream( file );
            try
            {
                props.load( in );
            }
            finally
            {
                in.close();
            }
        }
        return props;
    }

}
