/*
 * Hands out a WebServerService per repository ID, creating it on the first request and returning
 * the same instance afterwards, so every caller locks the same object for a given report folder.
 * The map is only touched under this object's lock.
 */
package com.telralix.nexus.plugins.healthcheck.service;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.configuration.application.ApplicationConfiguration;

/**
 * Keeps one WebServerService per repository, each over &lt;work dir&gt;/healthcheck/&lt;repoId&gt;.
 */
@Named
@Singleton
public class WebServerManager
{

    private final ApplicationConfiguration appConfig;

    private final Map<String, WebServerService> webServers = new HashMap<String, WebServerService>();

    @Inject
    public WebServerManager( ApplicationConfiguration appConfig )
    {
        this.appConfig = appConfig;
    }

    public synchronized WebServerService addWebServer( String repoId )
    {
        WebServerService webServer = webServers.get( repoId );
        if ( webServer == null )
        {
            // The folder is <working dir>/healthcheck/<repoId>, e.g. healthcheck/central.
            webServer = new WebServerService( new File( appConfig.getWorkingDirectory( "healthcheck" ), repoId ) );
            webServers.put( repoId, webServer );
        }
        return webServer;
    }

}
