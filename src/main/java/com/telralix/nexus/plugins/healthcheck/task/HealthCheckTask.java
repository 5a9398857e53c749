package com.telralix.nexus.plugins.healthcheck.task;

import com.telralix.insight.scan.model.io.ScanWriter;
import com.telralix.insight.scan.model.io.ScanWriterFactory;
import com.telralix.nexus.plugins.healthcheck.service.ConfigService;
import com.telralix.nexus.plugins.healthcheck.service.HealthCheckTaskManager;
import com.telralix.nexus.plugins.healthcheck.service.HttpResult;
import com.telralix.nexus.plugins.healthcheck.service.InsightService;
import com.telralix.nexus.plugins.healthcheck.service.WebServerManager;
import com.telralix.nexus.plugins.healthcheck.service.WebServerService;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.enterprise.inject.Typed;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import org.apache.commons.io.FileUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.RepositoryNotAvailableException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.maven.MavenRepository;
import org.sonatype.nexus.proxy.maven.RepositoryPolicy;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.ProxyRepository;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.walker.DefaultWalkerContext;
import org.sonatype.nexus.proxy.walker.FixedRateWalkerThrottleController;
import org.sonatype.nexus.proxy.walker.Walker;
import org.sonatype.nexus.proxy.walker.WalkerContext;
import org.sonatype.nexus.proxy.walker.WalkerException;
import org.sonatype.nexus.proxy.walker.WalkerThrottleController;
import org.sonatype.nexus.scheduling.AbstractNexusTask;
import org.sonatype.nexus.util.LinearNumberSequence;
import org.sonatype.scheduling.SchedulerTask;
import org.sonatype.scheduling.TaskInterruptedException;
import org.sonatype.scheduling.TaskUtil;
import org.sonatype.scheduling.schedules.HourlySchedule;

/**
 * Background task for a specific repository. When executed, the task uploads repository scans to Insight and
 * downloads the health check report of the repository.
 */
@Named( HealthCheckTask.TASK_TYPE )
@Typed( SchedulerTask.class )
public class HealthCheckTask
    extends AbstractNexusTask<Object>
{

    static final String TASK_TYPE = "HealthCheckTask";

    public static final String REPO_ID_KEY = "repoId";

    /**
     * Controls the state machine for this task.
     */
    enum State
    {
        /**
         * INIT applies to the first run only. After that the task alternates between PUT_SCAN
         * (upload a scan) and GET_REPORT (download the report).
         */
        INIT, PUT_SCAN, GET_REPORT
    }

    /**
     * The current state in the execution of this task.
     */
    private State state = State.INIT;

    /**
     * The current system time captured by the task.
     */
    private Date now;

    /**
     * The next time when the task should send a repository scan to Insight.
     */
    private Date nextUploadTime;

    /**
     * The next time when the task should download the health check report for a repository. May be {@code null} if
     * no report time was returned after uploading a scan.
     */
    private Date nextDownloadTime;

    /**
     * A flag to indicate that a delta check was requested for the next run of the task.
     */
    private boolean forceDeltaCheck;

    private final WebServerManager webServerManager;

    /**
     * The web server to publish the downloaded health check report.
     */
    private WebServerService webServer;

    private final InsightService insight;

    private final HealthCheckTaskManager taskManager;

    private final ConfigService config;

    private final Walker walker;

    private final RepositoryRegistry repoRegistry;

    private final Provider<HealthCheckProcessor> rhcProcessorProvider;

    private final ScanWriterFactory scanWriterFactory;

    /**
     * Indicates whether this task is currently performing its work. Only one execution of this task may run at any
     * time.
     */
    private final AtomicBoolean running;

    @Inject
    public HealthCheckTask( WebServerManager webServerManager, InsightService insight,
                            HealthCheckTaskManager taskManager, ConfigService config, Walker walker,
                            RepositoryRegistry reg, Provider<HealthCheckProcessor> rhcProcessorProvider,
                            ScanWriterFactory scanWriterFactory )
    {
        this.webServerManager = webServerManager;
        this.insight = insight;
        this.taskManager = taskManager;
        this.config = config;
        this.walker = walker;
        this.repoRegistry = reg;
        this.rhcProcessorProvider = rhcProcessorProvider;
        this.scanWriterFactory = scanWriterFactory;
        running = new AtomicBoolean();
    }

    public boolean isExposed()
    {
        return true;
    }

    @Override
    protected Object doRun()
        throws Exception
    {
        // Rejects overlapping runs. A second concurrent call returns null at once and leaves the
        // state and times untouched.
        if ( running.compareAndSet( false, true ) )
        {
            try
            {
                return doRunSafe();
            }
            finally
            {
                // Reset in finally so that a failed run does not block every later run.
                running.set( false );
            }
        }
        else
        {
            logger.debug( "Health check for repository {} already running", getRepositoryId() );
        }

        return null;
    }

    private Object doRunSafe()
        throws Exception
    {
        String repoId = getRepositoryId();
        Repository repo = getRepository( repoId );
        // A deleted or unsupported repository disables its health check and stops this task;
        // nothing is rescheduled.
        if ( repo == null )
        {
            logger.debug( "Stopping task on deleted/unsupported repository {}", repoId );

            config.setEnabled( repoId, false );
            taskManager.stopTask( repoId );

            return null;
        }

        now = new Date();

        logger.debug( "state = {}, forceDeltaCheck = {}, next report = {}, next scan = {}",
                      new Object[] { state, forceDeltaCheck, nextDownloadTime, nextUploadTime } );

        // Created on the first run and kept for the lifetime of this task instance.
        if ( webServer == null )
        {
            webServer = webServerManager.addWebServer( repoId );
        }

        boolean deltasChecked = false;

        if ( State.INIT.equals( state ) )
        {
            doDeltaCheck( repoId );
            // nextUploadTime comes from the delta check just made. nextDownloadTime may still be
            // null, because a delta check without a report delta never sets it.
            if ( !webServer.bundleExists() && nextDownloadTime != null && nextDownloadTime.before( nextUploadTime ) )
            {
                // NOTE: the report is due before the next scan, so fetch it first
                state = State.GET_REPORT;
            }
            else
            {
                state = State.PUT_SCAN;
            }
            // Prevents the switch below from repeating the delta check in the same run.
            deltasChecked = true;
        }
        else if ( forceDeltaCheck )
        {
            doDeltaCheck( repoId );
            deltasChecked = true;
        }

        // Cleared only once the run gets this far. If doDeltaCheck throws, the request carries
        // over to the next run.
        forceDeltaCheck = false;

        switch ( state )
        {
            case PUT_SCAN:
            {
                // When the upload is not yet due, refresh the times first. The delta check also
                // updates now, so the test below sees both the new clock and the new upload time.
                if ( now.before( nextUploadTime ) && !deltasChecked )
                {
                    doDeltaCheck( repoId );
                }
                if ( !now.before( nextUploadTime ) )
                {
                    // doUpload deletes the scan file either way. It returns false when the
                    // response had no report delta, and the task then stays in PUT_SCAN.
                    if ( doUpload( repo, doScan( repo ) ) )
                    {
                        state = State.GET_REPORT;
                    }
                }
                else if ( !webServer.bundleExists() )
                {
                    // NOTE: If the web server contains no bundle yet, eagerly retrieve one to have something to serve.
                    doDownload( repoId );
                }
                break;
            }
            case GET_REPORT:
            {
                // Every transition into GET_REPORT requires a non-null nextDownloadTime, which
                // before() needs here.
                if ( now.before( nextDownloadTime ) && !deltasChecked )
                {
                    doDeltaCheck( repoId );
                }
                if ( !now.before( nextDownloadTime ) )
                {
                    // Milliseconds past the due report time; doDownload returns false on a 404.
                    long overdue = now.getTime() - nextDownloadTime.getTime();
                    if ( doDownload( repoId ) )
                    {
                        state = State.PUT_SCAN;
                        // An empty errorMessage property means the bundle holds a real report.
                        String error = webServer.getBundleProperties().getProperty( "errorMessage", "" );
                        if ( error.length() > 0 )
                        {
                            logger.warn( "Received no health check report for repository {}: {}", repoId, error );
                        }
                        else
                        {
                            logger.info( "Received health check report for repository {}", repoId );
                        }
                    }
                    else if ( overdue >= 15 * 60 * 1000 )
                    {
                        // A report still missing 15 minutes past due fails the run while the next
                        // scan is not yet due; the throw skips updateSchedule. Once a scan is due,
                        // the task falls back to PUT_SCAN instead. Under 15 minutes it stays in
                        // GET_REPORT without a message.
                        if ( now.before( nextUploadTime ) )
                        {
                            throw new IOException( "Failed to download health check report for repository " + repoId
                                + ", " + ( overdue / 1000 / 60 ) + " minutes overdue" );
                        }
                        state = State.PUT_SCAN;
                        logger.debug( "Received no health check report for repository {}, retrying with another scan",
                                      repoId );
                    }
                }
                break;
            }
            default:
            {
                // INIT never reaches this point, because it is always replaced by PUT_SCAN or
                // GET_REPORT above.
                throw new IllegalStateException( "illegal task state " + state );
            }
        }

        // Reached only when the run did not throw; a failing run does not reschedule itself here.
        updateSchedule();

        return null;
    }

    private File doScan( Repository repo )
        throws Exception
    {
        final long start = System.currentTimeMillis();

        int scanRate = config.getScanRate();

        // Walks from the root; the true flag makes the request local-only.
        ResourceStoreRequest request = new ResourceStoreRequest( "/", true );

        // A rate of zero or less leaves the walk unthrottled.
        if ( scanRate > 0 )
        {
            FixedRateWalkerThrottleController controller =
                new FixedRateWalkerThrottleController( scanRate, new LinearNumberSequence( 0, 1, 1, 0 ) );
            request.getRequestContext().put( WalkerThrottleController.CONTEXT_KEY, controller );
        }

        WalkerContext wc = new DefaultWalkerContext( repo, request );
        // A fresh processor for each scan, since it holds the per-walk counters and scan state.
        HealthCheckProcessor rhcProcessor = rhcProcessorProvider.get();
        wc.getProcessors().add( rhcProcessor );

        // On success the caller owns this file and doUpload deletes it; on any failure it is
        // deleted below.
        File tmpFile = File.createTempFile( "healthcheck", ".xml.gz" );
        try
        {
            ScanWriter writer = scanWriterFactory.newWriter( tmpFile );
            try
            {
                wc.getContext().put( HealthCheckProcessor.CONTEXT_SCAN_WRITER, writer );
                wc.getContext().put( HealthCheckProcessor.CONTEXT_SCAN_RATE, scanRate );

                walker.walk( wc );

                // A walk that never reached beforeWalk is treated as the repository being
                // unavailable.
                if ( !rhcProcessor.isStarted() )
                {
                    throw new TaskInterruptedException( new RepositoryNotAvailableException( repo ) );
                }

                // The walker records why it stopped instead of throwing. Exceptions and Errors are
                // rethrown with their type intact, and any other Throwable is wrapped.
                Throwable t = wc.getStopCause();
                if ( t instanceof Exception )
                {
                    throw (Exception) t;
                }
                else if ( t instanceof Error )
                {
                    throw (Error) t;
                }
                else if ( t != null )
                {
                    throw new IllegalStateException( t );
                }
            }
            catch ( WalkerException e )
            {
                if ( e.getCause() instanceof RepositoryNotAvailableException )
                {
                    throw new TaskInterruptedException( e.getCause() );
                }
                throw e;
            }
            finally
            {
                // Closing the writer before the backup copy ensures the copy is complete.
                writer.close();
            }

            // Keep a backup copy of the scan
            File permFile = new File( tmpFile.getParent(), "healthcheck-" + repo.getId() + ".xml.gz" );
            try
            {
                // Overwrites the previous backup for this repository. A failed copy is only logged
                // and does not fail the scan.
                FileUtils.copyFile( tmpFile, permFile );
            }
            catch ( IOException e )
            {
                logger.warn( "Could not backup health check scan to {}", permFile, e );
            }
        }
        catch ( Exception e )
        {
            tmpFile.delete();
            throw e;
        }

        logger.debug( "Scanned repository {} in {} ms", repo.getId(), System.currentTimeMillis() - start );

        return tmpFile;
    }

    private boolean doUpload( Repository repo, File scanFile )
        throws IOException
    {
        try
        {
            HttpResult result = insight.uploadScan( repo.getId(), scanFile );
            try
            {
                if ( !result.isSuccess() )
                {
                    throw new IOException( "Failed to upload health check scan for repository " + repo.getId()
                        + ", status code " + result.getStatusCode() + " " + result.getStatusText() );
                }
                updateTimesFromResult( result, true );
            }
            finally
            {
                result.close();
            }
        }
        finally
        {
            // The scan file is removed whether or not the upload succeeded.
            scanFile.delete();
        }

        // True only when the upload response carried a usable report delta.
        return nextDownloadTime != null;
    }

    private void doDeltaCheck( String repositoryId )
        throws IOException
    {
        HttpResult result = insight.getNextRunDeltas( repositoryId );
        try
        {
            if ( !result.isSuccess() )
            {
                throw new IOException( "Failed to determine health check interval for repository " + repositoryId
                    + ", status code " + result.getStatusCode() + " " + result.getStatusText() );
            }
            updateTimesFromResult( result, false );
        }
        finally
        {
            result.close();
        }
    }

    private void updateTimesFromResult( HttpResult result, boolean expectDownloadTime )
        throws IOException
    {
        // Both deltas are based on one local timestamp, which also becomes now for the comparisons
        // in doRunSafe.
        long now = System.currentTimeMillis();
        this.now = new Date( now );

        ObjectNode obj;
        try
        {
            // JSON that is not an object fails the cast; the runtime exception is turned into an
            // IOException.
            obj = (ObjectNode) new ObjectMapper().readTree( result.getInputStream() );
        }
        catch ( RuntimeException e )
        {
            throw new IOException( "Invalid response from Insight: " + e.getMessage(), e );
        }
        try
        {
            // NOTE: Insight might have a different clock than us, so only consider the delta but re-base on local clock
            nextUploadTime = new Date( now + Integer.parseInt( obj.get( "nextScanUpload" ).asText() ) * 1000L );
        }
        catch ( Exception e )
        {
            throw new IOException( "Invalid response from Insight: " + e.getMessage(), e );
        }
        try
        {
            // NOTE: same as above, the delta is re-based on the local clock
            nextDownloadTime = new Date( now + Integer.parseInt( obj.get( "nextReportDownload" ).asText() ) * 1000L );
        }
        catch ( Exception e )
        {
            // In a delta check, a missing or invalid report delta keeps the previous
            // nextDownloadTime.
            if ( expectDownloadTime )
            {
                // NOTE: the upload response carried no valid report delta, so retry later
                nextDownloadTime = null;
                logger.warn( "Health check scan was uploaded prematurely, retrying later" );
            }
        }
    }

    private boolean doDownload( String repositoryId )
        throws IOException
    {
        HttpResult result = insight.getHealthCheckBundle( repositoryId );
        try
        {
            // 404 means the report is not available yet, which is not an error.
            if ( result.getStatusCode() == 404 )
            {
                return false;
            }
            if ( !result.isSuccess() )
            {
                throw new IOException( "Failed to download health check report for repository " + repositoryId
                    + ", status code " + result.getStatusCode() + " " + result.getStatusText() );
            }
            webServer.extractBundle( result.getInputStream() );
        }
        finally
        {
            result.close();
        }

        return true;
    }

    /**
     * Schedules another run of this task according to the known schedule times, falling back to a run in five
     * minutes if no time is known.
     */
    private void updateSchedule()
    {
        // A cancelled task stops here without being rescheduled.
        TaskUtil.checkInterruption();

        Date nextTime;
        switch ( state )
        {
            case PUT_SCAN:
                nextTime = nextUploadTime;
                break;
            case GET_REPORT:
                nextTime = nextDownloadTime;
                break;
            default:
                throw new IllegalStateException( "illegal task state " + state );
        }

        long now = System.currentTimeMillis();

        if ( nextTime == null )
        {
            // With no known time, retry in five minutes.
            nextTime = new Date( now + 5 * 60 * 1000L );
        }

        // never schedule the next run less than five seconds ahead
        nextTime = new Date( Math.max( nextTime.getTime(), now + 5L * 1000L ) );
        logger.debug( "state = {}, next run = {}, next report = {}, next scan = {}",
                      new Object[] { state, nextTime, nextDownloadTime, nextUploadTime } );
        // Every completed run replaces the schedule with one starting at nextTime.
        taskManager.updateTaskSchedule( getRepositoryId(), new HourlySchedule( nextTime, null ), false );
    }

    protected String getAction()
    {
        return "Health Check Management for Repository " + getRepositoryId();
    }

    protected String getMessage()
    {
        return "Health Check Management for Repository " + getRepositoryId();
    }

    /**
     * Gets the unique identifier of the repository whose health is to be controlled by this task.
     * 
     * @return The unique identifier of the repository whose health is to be controlled.
     */
    public String getRepositoryId()
    {
        return getParameter( REPO_ID_KEY );
    }

    private Repository getRepository( String repositoryId )
    {
        try
        {
            Repository repo = repoRegistry.getRepository( repositoryId );
            if ( isSupported( repo ) )
            {
                return repo;
            }
        }
        catch ( NoSuchRepositoryException e )
        {
            // a missing repository is treated like an unsupported one
        }
        return null;
    }

    /**
     * Requests a delta check on the next run of this task.
     */
    public void forceDeltaCheck()
    {
        forceDeltaCheck = true;
    }

    /**
     * Gets the current state of this task.
     * 
     * @return The current state.
     */
    State getState()
    {
        return state;
    }

    /**
     * Sets the state of this task.
     * 
     * @param state
     *            The new state.
     */
    void setState( State state )
    {
        this.state = state;
    }

    /**
     * Sets the time for the next upload of a repository scan.
     * 
     * @param nextUploadTime
     *            The time of the upload.
     */
    void setNextUploadTime( Date nextUploadTime )
    {
        this.nextUploadTime = nextUploadTime;
    }

    /**
     * Sets the time for the next download of the health check report.
     * 
     * @param nextDownloadTime
     *            The time of the download.
     */
    void setNextDownloadTime( Date nextDownloadTime )
    {
        this.nextDownloadTime = nextDownloadTime;
    }

    /**
     * Determines whether the specified repository is actually supported by the health check plug-in.
     * 
     * @param repo
     *            The repository to check, must not be {@code null}.
     * @return {@code true} if the given repository is supported, {@code false} otherwise.
     */
    public static boolean isSupported( Repository repo )
    {
        // Supported means a proxy-capable repository kind with a Maven facet and a release policy;
        // hosted, non-Maven and snapshot repositories are excluded.
        if ( !repo.getRepositoryKind().isFacetAvailable( ProxyRepository.class ) )
        {
            return false;
        }

        MavenRepository mavenRepo = repo.adaptToFacet( MavenRepository.class );
        if ( mavenRepo == null )
        {
            return false;
        }

        return RepositoryPolicy.RELEASE.equals( mavenRepo.getRepositoryPolicy() );
    }

}
