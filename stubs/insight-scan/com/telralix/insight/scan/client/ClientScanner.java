// Stand-in for the Insight scan library, which cannot be had here: only what the health check plug-in calls.
package com.telralix.insight.scan.client;

import com.telralix.insight.scan.model.Scan;

import java.util.Properties;

import javax.inject.Named;
import javax.inject.Singleton;

/**
 * Records in the scan the facts of this machine that its configuration asks for: procArch, operatingSystem, jreInfo.
 */
@Named
@Singleton
public class ClientScanner
{

    public void scan( ClientScanRequest request )
    {
        Scan scan = request.scan;
        Properties config = scan.getConfiguration();
        Properties env = scan.getEnvironment();
        if ( Boolean.parseBoolean( config.getProperty( "procArch" ) ) )
        {
            copy( env, "os.arch" );
        }
        if ( Boolean.parseBoolean( config.getProperty( "operatingSystem" ) ) )
        {
            copy( env, "os.name", "os.version" );
        }
        if ( Boolean.parseBoolean( config.getProperty( "jreInfo" ) ) )
        {
            copy( env, "java.version", "java.vendor" );
        }
    }

    private static void copy( Properties env, String... keys )
    {
        for ( String key : keys )
        {
            env.setProperty( key, System.getProperty( key, "" ) );
        }
    }

}
