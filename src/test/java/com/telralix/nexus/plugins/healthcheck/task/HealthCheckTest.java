package com.telralix.nexus.plugins.healthcheck.task;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import com.sun.net.httpserver.HttpServer;
import com.telralix.insight.scan.anon.Anonymizer;
import com.telralix.insight.scan.client.ClientScanner;
import com.telralix.insight.scan.model.io.ScanWriterFactory;
import com.telralix.nexus.plugins.healthcheck.service.*;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.mockito.ArgumentCaptor;
import org.slf4j.Logger;
import org.sonatype.nexus.configuration.application.ApplicationConfiguration;
import org.sonatype.nexus.configuration.application.events.GlobalHttpProxySettingsChangedEvent;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.events.NexusStartedEvent;
import org.sonatype.nexus.proxy.item.RepositoryItemUid;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.maven.MavenRepository;
import org.sonatype.nexus.proxy.maven.RepositoryPolicy;
import org.sonatype.nexus.proxy.maven.gav.M2GavCalculator;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.*;
import org.sonatype.nexus.proxy.storage.remote.RemoteStorageContext;
import org.sonatype.nexus.proxy.walker.Walker;
import org.sonatype.nexus.proxy.walker.WalkerContext;
import org.sonatype.nexus.scheduling.NexusScheduler;
import org.sonatype.scheduling.AbstractSchedulerTask;
import org.sonatype.scheduling.ScheduledTask;
import org.sonatype.scheduling.schedules.HourlySchedule;

/** The plug-in's jobs, with the real services, settings and bundles in a temp folder, Insight on 127.0.0.1. */
public class HealthCheckTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Keyed by the last path segment only, so deltas, scan and bundle are scripted whatever the
     * repository and nexusId in the path.
     */
    final Map<String, Object[]> answers = new HashMap<>(); // resource -> status, body
    /**
     * Each request is logged as "METHOD path", for checking counts and exact URLs.
     */
    final List<String> requests = new ArrayList<>();
    /**
     * The body of the most recent request to the scan resource.
     */
    byte[] uploaded;
    HttpServer insightServer;
    RemoteStorageContext remote = mock(RemoteStorageContext.class);
    NexusScheduler scheduler = mock(NexusScheduler.class);
    RepositoryRegistry registry = mock(RepositoryRegistry.class);
    Walker walker = mock(Walker.class);
    Logger logger = mock(Logger.class);
    ConfigService config;
    InsightService insight;
    HealthCheckTaskManager taskManager;
    WebServerManager webServers;
    /**
     * The only task the mocked scheduler lists once scheduledTask has run; its setSchedule calls
     * feed nextRunInSeconds.
     */
    ScheduledTask<?> scheduled = mock(ScheduledTask.class);
    /**
     * Filled by item and replayed by the mocked walker, so a walk needs no real repository
     * storage.
     */
    List<StorageFileItem> items = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        insightServer = server(requests);
        ApplicationConfiguration app = mock(ApplicationConfiguration.class);
        when(app.getConfigurationDirectory()).thenReturn(new File(tmp.getRoot(), "conf"));
        when(app.getWorkingDirectory("healthcheck")).thenReturn(new File(tmp.getRoot(), "healthcheck"));
        when(app.getGlobalRemoteStorageContext()).thenReturn(remote);
        config = new ConfigService(app);
        // The trailing slash checks that URLs are built without a double slash.
        config.setProperty("insightUrl", "http://127.0.0.1:" + insightServer.getAddress().getPort() + "/");
        insight = new InsightService(app, config, new NexusIDService(config));
        taskManager = new HealthCheckTaskManager(scheduler);
        webServers = new WebServerManager(app);
        // The manager creating a task gets a fully wired real HealthCheckTask rather than a mock.
        when(scheduler.createTaskInstance(HealthCheckTask.class)).thenAnswer(i -> newTask());
        // Runs the processor registered first in the walker context through beforeWalk, each
        // listed item, then afterWalk, the order a real walk calls them in.
        doAnswer(i -> {
            WalkerContext c = i.getArgument(0);
            HealthCheckProcessor p = (HealthCheckProcessor) c.getProcessors().get(0);
            p.beforeWalk(c);
            for (StorageFileItem item : items) p.processFileItem(c, item);
            p.afterWalk(c);
            return null;
        }).when(walker).walk(any());
    }

    @After
    public void tearDown() {
        // Frees the port and the server's thread after each test.
        insightServer.stop(0);
    }

    HttpServer server(List<String> log) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // E.g. "/healthcheck/<id>/central/deltas" gives "deltas".
            String resource = path.substring(path.lastIndexOf('/') + 1);
            log.add(ex.getRequestMethod() + " " + path);
            // The upload is read before answering so its bytes can be unzipped and checked later.
            if (resource.equals("scan")) uploaded = ex.getRequestBody().readAllBytes();
            // Unscripted resources answer 404 with an empty body.
            Object[] a = answers.getOrDefault(resource, new Object[] { 404, new byte[0] });
            ex.sendResponseHeaders((Integer) a[0], ((byte[]) a[1]).length);
            ex.getResponseBody().write((byte[]) a[1]);
            ex.close();
        });
        s.start();
        return s;
    }

    HealthCheckTask newTask() throws Exception {
        HealthCheckTask task = new HealthCheckTask(webServers, insight, taskManager, config, walker, registry,
            () -> new HealthCheckProcessor(new Anonymizer(), new ClientScanner(), new NexusIDService(config), logger),
            new ScanWriterFactory());
        // The task's logger lives in a private AbstractSchedulerTask field; it is replaced by
        // reflection so verify(logger) sees what the task logs.
        java.lang.reflect.Field f = AbstractSchedulerTask.class.getDeclaredField("logger");
        f.setAccessible(true);
        f.set(task, logger);
        return task;
    }

    /** A task for central that the scheduler holds. */
    HealthCheckTask scheduledTask(String repoId) throws Exception {
        HealthCheckTask task = newTask();
        task.addParameter(HealthCheckTask.REPO_ID_KEY, repoId);
        // doReturn is used because the wildcard type of ScheduledTask<?> keeps
        // when(...).thenReturn(task) from compiling.
        doReturn(task).when(scheduled).getSchedulerTask();
        // With this the manager's lookups by repository find exactly this one scheduled task.
        when(scheduler.getAllTasks()).thenReturn(Map.of("HealthCheckTask", List.of(scheduled)));
        return task;
    }

    static Repository repo(String id, boolean proxy, RepositoryPolicy policy) {
        // Deep stubs let the chained calls below be stubbed in one line each.
        Repository repo = mock(Repository.class, RETURNS_DEEP_STUBS);
        when(repo.getId()).thenReturn(id);
        // Decides whether the repository counts as a proxy.
        when(repo.getRepositoryKind().isFacetAvailable(ProxyRepository.class)).thenReturn(proxy);
        MavenRepository maven = mock(MavenRepository.class);
        when(maven.getRepositoryPolicy()).thenReturn(policy);
        // A real M2GavCalculator, not a mock, so item paths are parsed as real Maven paths.
        when(maven.getGavCalculator()).thenReturn(new M2GavCalculator());
        when(repo.adaptToFacet(MavenRepository.class)).thenReturn(maven);
        when(repo.getRepositoryContentClass().getId()).thenReturn("maven2");
        return repo;
    }

    void register(Repository repo) throws Exception {
        when(registry.getRepository(repo.getId())).thenReturn(repo);
    }

    StorageFileItem item(String path, String sha1) {
        StorageFileItem item = mock(StorageFileItem.class, RETURNS_DEEP_STUBS);
        RepositoryItemUid uid = mock(RepositoryItemUid.class);
        when(uid.getPath()).thenReturn(path);
        when(item.getRepositoryItemUid()).thenReturn(uid);
        // The SHA-1 is read from the item attributes under "digest.sha1"; passing null gives an
        // item with no checksum.
        when(item.getRepositoryItemAttributes().get("digest.sha1")).thenReturn(sha1);
        items.add(item);
        return item;
    }

    /**
     * Builds a zip holding bundle.properties, whose errorMessage is empty for a good report, and
     * an index.html page.
     */
    static byte[] bundle(String errorMessage) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("bundle.properties"));
            zip.write(("errorMessage=" + errorMessage).getBytes());
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("<html/>".getBytes());
        }
        return out.toByteArray();
    }

    void answer(String resource, int status, String body) {
        answers.put(resource, new Object[] { status, body.getBytes() });
    }

    /** The start time of the last schedule the task was given, in seconds from now. */
    long nextRunInSeconds() {
        ArgumentCaptor<HourlySchedule> s = ArgumentCaptor.forClass(HourlySchedule.class);
        verify(scheduled, atLeastOnce()).setSchedule(s.capture());
        verify(scheduler, atLeastOnce()).updateSchedule(scheduled);
        // Rounding absorbs the few milliseconds that pass: a start 5000 ms ahead read 8 ms later
        // is 4.992 s, which rounds to 5.
        return Math.round((s.getValue().getStartDate().getTime() - System.currentTimeMillis()) / 1000.0);
    }

    @Test
    public void startupSchedulesEnabledStopsDisabledAndRemovesDuplicates() throws Exception {
        config.setEnabled("central", true);
        config.setEnabled("snapshots", true);
        List<Repository> repos = List.of(repo("central", true, RepositoryPolicy.RELEASE),
            repo("other", true, RepositoryPolicy.RELEASE), repo("snapshots", true, RepositoryPolicy.SNAPSHOT),
            repo("releases", false, RepositoryPolicy.RELEASE));
        when(registry.getRepositories()).thenReturn(repos);
        Map<String, ScheduledTask<?>> tasks = new LinkedHashMap<>();
        for (String id : new String[] { "dup", "dup2", "other", "snapshots" }) {
            HealthCheckTask task = newTask();
            // "dup2" becomes repository ID "dup", so two tasks share one repository.
            task.addParameter(HealthCheckTask.REPO_ID_KEY, id.replace("2", ""));
            tasks.put(id, mock(ScheduledTask.class));
            doReturn(task).when(tasks.get(id)).getSchedulerTask();
        }
        // Copying the LinkedHashMap's values keeps insertion order, so "dup" comes before "dup2"
        // and is the task that is kept.
        when(scheduler.getAllTasks()).thenReturn(Map.of("HealthCheckTask", new ArrayList<>(tasks.values())));

        new HealthCheckEventInspector(registry, config, taskManager, insight).inspect(new NexusStartedEvent(this));

        verify(tasks.get("dup"), never()).cancel();
        verify(tasks.get("dup2")).cancel();
        // "other" has a task and is a proxy, but it is not enabled, so its task is cancelled.
        verify(tasks.get("other")).cancel();
        verify(tasks.get("snapshots"), never()).cancel();
        ArgumentCaptor<HealthCheckTask> task = ArgumentCaptor.forClass(HealthCheckTask.class);
        ArgumentCaptor<HourlySchedule> schedule = ArgumentCaptor.forClass(HourlySchedule.class);
        // Central has no task yet, so a new one is created and handed to the scheduler under this
        // name.
        verify(scheduler).schedule(eq("Health Check Management for Repository central"), task.capture(), schedule.capture());
        assertEquals("central", task.getValue().getRepositoryId());
        // The new task's first run lies in the future, a few seconds from now.
        assertTrue(schedule.getValue().getStartDate().after(new Date()));
    }

    @Test
    public void startupHasAnExistingTaskRunSoonWithADeltaCheck() throws Exception {
        HealthCheckTask task = scheduledTask("central");
        register(repo("central", true, RepositoryPolicy.RELEASE));
        // The task is waiting to upload and its upload time (the epoch) is long past, and a report
        // already exists.
        task.setState(HealthCheckTask.State.PUT_SCAN);
        task.setNextUploadTime(new Date(0));
        webServers.addWebServer("central").extractBundle(new java.io.ByteArrayInputStream(bundle("")));

        // Central already has a task, so it is reset and moved to about 5 seconds ahead with a
        // forced delta check instead of a new one being scheduled.
        taskManager.scheduleTask("central");
        verify(scheduled).reset();
        assertEquals(5, nextRunInSeconds());

        answer("deltas", 200, "{\"nextScanUpload\":600}");
        task.doRun();
        // The forced delta check makes the run fetch only deltas, with no scan upload despite the
        // overdue upload time, and the next run lands at the 600 seconds Insight returned.
        assertEquals(List.of("GET /healthcheck/" + config.getProperty("nexusId") + "/central/deltas"), requests);
        assertEquals(600, nextRunInSeconds());
    }

    @Test
    public void connectionSettingsChangeResetsTheHttpClient() throws Exception {
        List<String> proxied = new ArrayList<>();
        HttpServer proxyServer = server(proxied);
        RemoteProxySettings proxy = new DefaultRemoteProxySettings();
        proxy.setHostname("127.0.0.1");
        proxy.setPort(proxyServer.getAddress().getPort());
        // This first request builds the cached client while no proxy is configured.
        insight.getNextRunDeltas("central").close();
        when(remote.hasRemoteProxySettings()).thenReturn(true);
        when(remote.getRemoteProxySettings()).thenReturn(proxy);
        // The cached client ignores the proxy settings that now exist, so this request still goes
        // direct, giving two direct requests.
        insight.getNextRunDeltas("central").close();
        assertEquals(2, requests.size());

        HealthCheckEventInspector inspector = new HealthCheckEventInspector(registry, config, taskManager, insight);
        GlobalHttpProxySettingsChangedEvent event = new GlobalHttpProxySettingsChangedEvent(null);
        assertTrue(inspector.accepts(event));
        // The proxy-settings event resets the client, so the next request is built with the proxy
        // and reaches the proxy server instead of Insight.
        inspector.inspect(event);
        insight.getNextRunDeltas("central").close();
        proxyServer.stop(0);
        assertEquals(2, requests.size());
        assertEquals(1, proxied.size());
    }

    @Test
    public void scanIsUploadedAndTheReportUnpacked() throws Exception {
        HealthCheckTask task = scheduledTask("central");
        register(repo("central", true, RepositoryPolicy.RELEASE));
        // The configured scan rate must come back in the scan's configuration section.
        config.setProperty("scanRate", "50");
        item("/org/example/demo/1.0/demo-1.0.jar", "abc");
        item("/org/example/demo/1.0/demo-1.0.pom", "def");
        // A checksum file and a jar without a SHA-1 sit beside the jar and pom; all four count in
        // the summary's files="4".
        item("/org/example/demo/1.0/demo-1.0.jar.sha1", "123");
        item("/org/example/lib/1.0/lib-1.0.jar", null);
        // nextScanUpload 0 makes the upload due now, and nextReportDownload 0 makes the report due
        // right after.
        answer("deltas", 200, "{\"nextScanUpload\":0}");
        answer("scan", 200, "{\"nextScanUpload\":3600,\"nextReportDownload\":0}");

        task.doRun();
        assertEquals(HealthCheckTask.State.GET_REPORT, task.getState());
        // The upload is gzipped XML; the pattern checks the repository and nexusId, the
        // environment, the item with SHA-1 abc, the summary counts and the scanRate setting.
        String scan = new String(new GZIPInputStream(new java.io.ByteArrayInputStream(uploaded)).readAllBytes());
        assertTrue(scan, scan.matches("<\\?xml.*<scan><repository nexusId=\"" + config.getProperty("nexusId")
            + "\" id=\"central\".*<environment>.*os.name.*</environment><item [^>]*sha1=\"abc\"[^>]*/><summary .*"
            + "files=\"4\" archives=\"1\" snapshots=\"0\"/><configuration>.*name=\"scanRate\" value=\"50\".*"));
        // The same gzipped scan is also left in the system temp folder as
        // healthcheck-<repoId>.xml.gz.
        assertArrayEquals(uploaded, Files.readAllBytes(new File(System.getProperty("java.io.tmpdir"),
                                                                "healthcheck-central.xml.gz").toPath()));
        // After the upload the task switches to fetching the report and runs again about 5 seconds
        // later.
        assertEquals(5, nextRunInSeconds());

        answers.put("bundle", new Object[] { 200, bundle("") });
        task.doRun();
        assertEquals(HealthCheckTask.State.PUT_SCAN, task.getState());
        // The report is unpacked into <working dir>/healthcheck/central, and the next upload is
        // the 3600 seconds Insight gave with the scan.
        assertTrue(new File(tmp.getRoot(), "healthcheck/central/index.html").isFile());
        verify(logger).info("Received health check report for repository {}", "central");
        assertEquals(3600, nextRunInSeconds());
    }

    @Test
    public void missingOverdueAndFailedReports() throws Exception {
        HealthCheckTask task = scheduledTask("central");
        register(repo("central", true, RepositoryPolicy.RELEASE));
        long now = System.currentTimeMillis();
        task.setState(HealthCheckTask.State.GET_REPORT);
        // The upload is an hour away and the report was due a minute ago; with bundle unscripted
        // (404) the run just keeps waiting for it.
        task.setNextUploadTime(new Date(now + 3600000));
        task.setNextDownloadTime(new Date(now - 60000));
        task.doRun();
        assertEquals(HealthCheckTask.State.GET_REPORT, task.getState());

        // Twenty minutes late, the missing report is raised as an IOException naming the delay.
        task.setNextDownloadTime(new Date(now - 20 * 60000));
        try {
            task.doRun();
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().endsWith("20 minutes overdue"));
        }
        // Once the upload time has passed, the task goes back to the upload state even though the
        // report never came.
        task.setNextUploadTime(new Date(now - 1000));
        task.doRun();
        assertEquals(HealthCheckTask.State.PUT_SCAN, task.getState());

        File old = new File(tmp.getRoot(), "healthcheck/central/old.html");
        old.getParentFile().mkdirs();
        old.createNewFile();
        task.setState(HealthCheckTask.State.GET_REPORT);
        // A bundle carrying an errorMessage is logged as a warning and still replaces the folder,
        // so the old page is gone.
        answers.put("bundle", new Object[] { 200, bundle("no artifacts") });
        task.doRun();
        verify(logger).warn("Received no health check report for repository {}: {}", "central", "no artifacts");
        assertFalse(old.exists());

        answer("bundle", 500, "");
        task.setState(HealthCheckTask.State.GET_REPORT);
        // A 500 from bundle is raised as an IOException.
        assertThrows(IOException.class, task::doRun);
    }

    @Test
    public void insightErrorsAndPrematureUploads() throws Exception {
        HealthCheckTask task = scheduledTask("central");
        register(repo("central", true, RepositoryPolicy.RELEASE));
        answer("deltas", 500, "");
        // A non-2xx deltas answer fails with an IOException that names the status code.
        assertTrue(assertThrows(IOException.class, task::doRun).getMessage().contains("status code 500"));
        answer("deltas", 200, "[0]");
        // A JSON array where an object is expected is rejected as an invalid response.
        assertTrue(assertThrows(IOException.class, task::doRun).getMessage().startsWith("Invalid response"));
        answer("deltas", 200, "{\"nextScanUpload\":0}");
        answer("scan", 200, "{\"nextScanUpload\":0}");
        // A scan answer whose nextScanUpload is 0 keeps the task in the upload state and logs that
        // the upload came too early.
        task.doRun();
        assertEquals(HealthCheckTask.State.PUT_SCAN, task.getState());
        verify(logger).warn("Health check scan was uploaded prematurely, retrying later");
        answer("scan", 500, "");
        assertThrows(IOException.class, task::doRun);
    }

    @Test
    public void deletedRepositoryRetiresItsTask() throws Exception {
        HealthCheckTask task = scheduledTask("gone");
        config.setEnabled("gone", true);
        // The registry throws for the repository, as it does for a deleted one.
        when(registry.getRepository("gone")).thenThrow(new NoSuchRepositoryException("gone"));
        task.doRun();
        assertFalse(config.isEnabled("gone"));
        verify(scheduled).cancel();
        // The run disables the repository in the settings and cancels its task without sending any
        // request to Insight.
        assertTrue(requests.isEmpty());
    }
}
