/*
 * Reacts to three Nexus application events and is declared as an asynchronous inspector. When
 * Nexus starts, it first removes duplicate health check tasks. It then visits every repository
 * that HealthCheckTask.isSupported accepts and schedules or stops that repository's task according
 * to its enabled flag in ConfigService. When the global remote connection or HTTP proxy settings
 * change, it resets the Insight HTTP client so that cached connection pools do not keep using the
 * old settings.
 */
package com.telralix.nexus.plugins.healthcheck.task;

import com.telralix.nexus.plugins.healthcheck.service.ConfigService;
import com.telralix.nexus.plugins.healthcheck.service.HealthCheckTaskManager;
import com.telralix.nexus.plugins.healthcheck.service.InsightService;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.configuration.application.events.GlobalHttpProxySettingsChangedEvent;
import org.sonatype.nexus.configuration.application.events.GlobalRemoteConnectionSettingsChangedEvent;
import org.sonatype.nexus.proxy.events.AbstractEventInspector;
import org.sonatype.nexus.proxy.events.AsynchronousEventInspector;
import org.sonatype.nexus.proxy.events.EventInspector;
import org.sonatype.nexus.proxy.events.NexusStartedEvent;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.plexus.appevents.Event;

/**
 * Listens for Nexus startup to bootstrap the background healthcheck tasks, and for connection or proxy setting
 * changes to reset the Insight HTTP client.
 */
@Named( "HealthCheckEventInspector" )
@Singleton
public class HealthCheckEventInspector
    extends AbstractEventInspector
    implements EventInspector, AsynchronousEventInspector
{

    private final RepositoryRegistry repoRegistry;

    private final ConfigService config;

    private final HealthCheckTaskManager taskManager;

    private final InsightService insight;

    @Inject
    public HealthCheckEventInspector( RepositoryRegistry repoRegistry, ConfigService config,
                                      HealthCheckTaskManager taskManager, InsightService insight )
    {
        this.repoRegistry = repoRegistry;
        this.config = config;
        this.taskManager = taskManager;
        this.insight = insight;
    }

    public boolean accepts( Event<?> evt )
    {
        // The event types tested here must match the branches in inspect, because an accepted type
        // with no branch there would be passed in and then ignored.
        if ( evt instanceof NexusStartedEvent || evt instanceof GlobalRemoteConnectionSettingsChangedEvent
            || evt instanceof GlobalHttpProxySettingsChangedEvent )
        {
            return true;
        }

        return false;
    }

    public void inspect( Event<?> evt )
    {
        if ( evt instanceof NexusStartedEvent )
        {
            // clean up duplicate tasks
            taskManager.removeDuplicates();

            // now schedule background tasks for those repositories which have the healthcheck enabled
            for ( Repository repo : repoRegistry.getRepositories() )
            {
                // isSupported dereferences the repository, so it needs a non-null entry.
                // Repositories it rejects (no proxy facet, not Maven, or not release policy) are
                // neither scheduled nor stopped.
                if ( HealthCheckTask.isSupported( repo ) )
                {
                    if ( config.isEnabled( repo.getId() ) )
                    {
                        taskManager.scheduleTask( repo.getId() );
                    }
                    else
                    {
                        // A disabled repository gets an explicit stopTask rather than being
                        // skipped, so the task state matches the configuration flag after startup.
                        taskManager.stopTask( repo.getId() );
                    }
                }
            }
        }
        else if ( evt instanceof GlobalRemoteConnectionSettingsChangedEvent
            || evt instanceof GlobalHttpProxySettingsChangedEvent )
        {
            // make sure any cached connection pools won't affect any new proxy settings
            insight.resetHttpClient();
        }
    }

}
