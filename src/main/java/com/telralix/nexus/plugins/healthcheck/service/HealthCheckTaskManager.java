package com.telralix.nexus.plugins.healthcheck.service;

import com.telralix.nexus.plugins.healthcheck.task.HealthCheckTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.scheduling.NexusScheduler;
import org.sonatype.scheduling.ScheduledTask;
import org.sonatype.scheduling.schedules.HourlySchedule;
import org.sonatype.scheduling.schedules.Schedule;

/**
 * Keeps one HealthCheckTask per repository in Nexus's scheduler.
 */
@Named
@Singleton
public class HealthCheckTaskManager
{

    private final NexusScheduler scheduler;

    @Inject
    public HealthCheckTaskManager( NexusScheduler scheduler )
    {
        this.scheduler = scheduler;
    }

    /**
     * Schedules a new task for the repository to run in a few seconds, or has its task run then with a delta check
     * (reset makes a waiting task take its new schedule).
     */
    public synchronized void scheduleTask( String repoId )
    {
        HourlySchedule soon = new HourlySchedule( new Date( System.currentTimeMillis() + 5000L ), null );
        List<ScheduledTask<?>> tasks = getTasks( repoId );
        if ( tasks.isEmpty() )
        {
            HealthCheckTask task = scheduler.createTaskInstance( HealthCheckTask.class );
            task.addParameter( HealthCheckTask.REPO_ID_KEY, repoId );
            scheduler.schedule( "Health Check Management for Repository " + repoId, task, soon );
        }
        else
        {
            updateTaskSchedule( repoId, soon, true );
            for ( ScheduledTask<?> task : tasks )
            {
                task.reset();
            }
        }
    }

    public synchronized void stopTask( String repoId )
    {
        for ( ScheduledTask<?> task : getTasks( repoId ) )
        {
            task.cancel();
        }
    }

    /**
     * Cancels all but the first task of each repository.
     */
    public synchronized void removeDuplicates()
    {
        Set<String> seen = new HashSet<String>();
        for ( ScheduledTask<?> task : getTasks( null ) )
        {
            if ( !seen.add( ( (HealthCheckTask) task.getSchedulerTask() ).getRepositoryId() ) )
            {
                task.cancel();
            }
        }
    }

    /**
     * Gives the repository's task the new schedule and stores it; forceDeltaCheck asks the task for a delta check
     * on its next run.
     */
    public synchronized void updateTaskSchedule( String repoId, Schedule schedule, boolean forceDeltaCheck )
    {
        for ( ScheduledTask<?> task : getTasks( repoId ) )
        {
            if ( forceDeltaCheck )
            {
                ( (HealthCheckTask) task.getSchedulerTask() ).forceDeltaCheck();
            }
            task.setSchedule( schedule );
            scheduler.updateSchedule( task );
        }
    }

    /**
     * The health check tasks of the repository, or of all repositories for null.
     */
    private List<ScheduledTask<?>> getTasks( String repoId )
    {
        List<ScheduledTask<?>> result = new ArrayList<ScheduledTask<?>>();
        for ( List<ScheduledTask<?>> tasks : scheduler.getAllTasks().values() )
        {
            for ( ScheduledTask<?> task : tasks )
            {
                if ( task.getSchedulerTask() instanceof HealthCheckTask
                    && ( repoId == null || repoId.equals( ( (HealthCheckTask) task.getSchedulerTask() ).getRepositoryId() ) ) )
                {
                    result.add( task );
                }
            }
        }
        return result;
    }

}
