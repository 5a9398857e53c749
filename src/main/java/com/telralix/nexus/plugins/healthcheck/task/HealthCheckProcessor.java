/*
 * Walker processor that turns one repository walk into an Insight scan written through a
 * ScanWriter. beforeWalk takes the writer and scan rate from the walker context, where
 * HealthCheckTask.doScan puts them. It opens the scan, writes the repository record and
 * configuration flags, and starts the client scanner. processFileItem writes one anonymized
 * DirectoryScanItem for each qualifying Maven artifact. afterWalk writes the summary and
 * configuration and then closes the scan. The counters and scan objects are instance state shared
 * by these callbacks, so one instance handles one walk at a time.
 */
package com.telralix.nexus.plugins.healthcheck.task;

import com.telralix.insight.scan.anon.Anonymizer;
import com.telralix.insight.scan.client.ClientScanRequest;
import com.telralix.insight.scan.client.ClientScanner;
import com.telralix.insight.scan.model.ArtifactId;
import com.telralix.insight.scan.model.DirectoryScanItem;
import com.telralix.insight.scan.model.ReverseLookupTable;
import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.ScanConfiguration;
import com.telralix.insight.scan.model.io.ScanWriter;
import com.telralix.insight.scan.util.HashUtils;
import com.telralix.nexus.plugins.healthcheck.service.NexusIDService;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.maven.MavenRepository;
import org.sonatype.nexus.proxy.maven.gav.Gav;
import org.sonatype.nexus.proxy.repository.ProxyRepository;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.walker.AbstractFileWalkerProcessor;
import org.sonatype.nexus.proxy.walker.WalkerContext;

/**
 * Walks through all artifacts in some repository and adds them to the currently running health check scan.
 */
@Named
public class HealthCheckProcessor
    extends AbstractFileWalkerProcessor
{

    /**
     * The caller must put the ScanWriter under this key before the walk, because beforeWalk casts
     * it and uses it without a null check.
     */
    public static final String CONTEXT_SCAN_WRITER = "rhc.scanWriter";

    /**
     * The scan rate is only turned into a string for the configuration and the log, so a missing
     * value is recorded as "null".
     */
    public static final String CONTEXT_SCAN_RATE = "rhc.scanRate";

    private Scan scan;

    private ReverseLookupTable revLookupTable;

    /**
     * Walk start time in milliseconds. It stays zero until beforeWalk runs, which is what
     * isStarted tests, and afterWalk does not reset it.
     */
    private long start;

    /**
     * Counts every file visited. artifacts counts only files written as scan items, and snapshots
     * is the subset of those whose GAV is a snapshot.
     */
    private int items;

    private int artifacts;

    private int snapshots;

    private ScanWriter scanWriter;

    private final Logger logger;

    private final Anonymizer scanAnonymizer;

    private final ClientScanner clientScanner;

    private final NexusIDService idService;

    @Inject
    HealthCheckProcessor( Anonymizer anonymizer, ClientScanner clientScanner, NexusIDService idService, Logger logger )
    {
        this.scanAnonymizer = anonymizer;
        this.clientScanner = clientScanner;
        this.idService = idService;
        this.logger = logger;
    }

    public boolean isStarted()
    {
        // doScan checks this after walking, and a walk that never reached beforeWalk is treated as
        // an unavailable repository.
        return start != 0;
    }

    @Override
    public void afterWalk( WalkerContext context )
        throws Exception
    {
        super.afterWalk( context );

        // The summary counts come from the counters gathered during the walk. The summary and
        // configuration are both written before closeScan.
        scan.getSummary().setEndTime();
        scan.getSummary().setFiles( items );
        scan.getSummary().setArchives( artifacts );
        scan.getSummary().setSnapshots( snapshots );
        scanWriter.writeSummary( scan.getSummary() );

        scanWriter.writeConfiguration( scan.getConfiguration() );

        scanWriter.closeScan();

        logger.debug( "Scan completed for repository {}: {} files, {} artifacts, {} ms",
                      new Object[] { context.getRepository().getId(), items, artifacts,
                          System.currentTimeMillis() - start } );

        // Both are created again in the next beforeWalk. Clearing them here releases the finished
        // scan and its lookup table.
        scan = null;
        revLookupTable = null;
    }

    @Override
    public void beforeWalk( WalkerContext context )
        throws Exception
    {
        super.beforeWalk( context );

        start = System.currentTimeMillis();

        final Object scanRate = context.getContext().get( CONTEXT_SCAN_RATE );
        scanWriter = (ScanWriter) context.getContext().get( CONTEXT_SCAN_WRITER );

        scan = new Scan();
        revLookupTable = new ReverseLookupTable();

        scanWriter.openScan( scan );

        Repository repo = context.getRepository();
        // The facet is null for non-proxy repositories, which leaves the remote URL in the scan
        // record null.
        ProxyRepository proxyRepo = repo.adaptToFacet( ProxyRepository.class );

        String proxyUrl = ( proxyRepo != null ) ? proxyRepo.getRemoteUrl() : null;
        com.telralix.insight.scan.model.Repository scanRepo =
            new com.telralix.insight.scan.model.Repository( idService.getNexusID(), repo.getId(), repo.getName(),
                                                            repo.getRepositoryContentClass().getId(), proxyUrl );

        scanWriter.writeRepository( scanRepo );

        ScanConfiguration scanConfig = scan.getConfiguration();
        // These flags describe the scan for Insight. anonymizeArtifactIds "true" matches the
        // anonymization done in processFileItem, and "lastAccess" matches the lastAccess set on
        // each item.
        scanConfig.setProperty( "procArch", "true" );
        scanConfig.setProperty( "operatingSystem", "true" );
        scanConfig.setProperty( "jreInfo", "true" );
        scanConfig.setProperty( "ipAddresses", "false" );
        scanConfig.setProperty( "hashFiles", "true" );
        scanConfig.setProperty( "fileSizes", "false" );
        scanConfig.setProperty( "lastAccess", "true" );
        scanConfig.setProperty( "anonymizeArtifactIds", "true" );
        scanConfig.setProperty( "scanRate", String.valueOf( scanRate ) );

        // The start time is set only after the repository record and configuration are prepared,
        // so the recorded interval covers the walk itself.
        scan.getSummary().setStartTime();

        clientScanner.scan( new ClientScanRequest( scan ) );

        logger.debug( "Scanning repository {} with rate of {} files per second", repo.getId(), scanRate );
    }

    @Override
    protected void processFileItem( WalkerContext context, StorageFileItem fItem )
        throws Exception
    {
        // The check runs before the increment, so the log fires when 1000, 2000 and so on files
        // have already been counted. For example, it fires on the 1001st file. The items > 0 test
        // keeps it from firing on the first file.
        if ( logger.isDebugEnabled() && items % 1000 == 0 && items > 0 )
        {
            logger.debug( "Scan progress for repository {}: {} files, {} artifacts, {} ms",
                          new Object[] { context.getRepository().getId(), items, artifacts,
                              System.currentTimeMillis() - start } );
        }

        items++;

        // Files without a stored SHA-1 attribute count toward items but are neither written nor
        // counted as artifacts.
        String sha1 = fItem.getRepositoryItemAttributes().get( "digest.sha1" );
        if ( sha1 == null )
        {
            return;
        }

        Gav gav = getGav( fItem, context.getRepository() );
        // getGav returns null for non-Maven repositories. Checksum files, signatures and POMs are
        // skipped as well.
        if ( gav == null || gav.isHash() || gav.isSignature() || "pom".equals( gav.getExtension() ) )
        {
            return;
        }

        // The id is built from the Maven coordinates before anonymizing, so the clear-text id
        // never reaches the writer.
        String id =
            ArtifactId.maven( gav.getGroupId(), gav.getArtifactId(), gav.getExtension(), gav.getClassifier(),
                              gav.getVersion() ).getId();
        // the substitution is recorded in the reverse lookup table
        id = scanAnonymizer.anonymizeArtifactId( id, revLookupTable );

        long lastAccess = fItem.getLastRequested();

        // The key is a SHA-1 hash of the item UID string, so the same path always yields the same
        // key.
        String key = HashUtils.hash( fItem.getRepositoryItemUid().toString(), "SHA-1" );

        DirectoryScanItem item = new DirectoryScanItem();
        item.setKey( key );
        item.setSha1( sha1 );
        item.setLastAccess( lastAccess );
        item.setId( id );
        scanWriter.writeScanItem( item );

        artifacts++;

        if ( gav.isSnapshot() )
        {
            snapshots++;
        }
    }

    private Gav getGav( StorageFileItem item, Repository repo )
    {
        // GAV parsing is only possible through the Maven facet. Without it, every file is skipped
        // as a non-artifact.
        final MavenRepository mavenFacet = repo.adaptToFacet( MavenRepository.class );

        if ( mavenFacet != null )
        {
            return mavenFacet.getGavCalculator().pathToGav( item.getRepositoryItemUid().getPath() );
        }
        return null;
    }

}
