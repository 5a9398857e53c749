package com.telralix.nexus.plugins.healthcheck.service;

import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 * The ID that names this Nexus to Insight; made once and kept in the settings as nexusId.
 */
@Named
@Singleton
public class NexusIDService
{

    private final ConfigService config;

    @Inject
    public NexusIDService( ConfigService config )
    {
        this.config = config;
    }

    public synchronized String getNexusID()
    {
        String id = config.getProperty( "nexusId" );
        if ( id == null )
        {
            id = UUID.randomUUID().toString();
            config.setProperty( "nexusId", id );
        }
        return id;
    }

}
