/*
 * Runs DownloadService under Robolectric against a local DictionaryServer that serves a dictionary
 * file built by DictionaryWriter from the sample text. setUp resets the DictionaryManager
 * singleton by reflection and works out where the finished file (whole) and its ".part" file go in
 * the manager's cache. It then starts the server on the port of the dictionary's download URL. The
 * helpers send RESUME or PAUSE intents, idle the main looper until the service stops itself or the
 * download thread ends, and read back the notification's text and progress bar. Each test then
 * checks the files, the request count and what the user would see.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ProgressBar;

import com.fenlerel.layout.Node;
import com.fenlerel.msdict.viewer.catalog.DictionaryManager;
import com.fenlerel.msdict.viewer.catalog.DictionaryTask;
import com.fenlerel.stubs.DictionaryServer;
import com.fenlerel.stubs.DictionaryWriter;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/** DownloadService fetching the dictionary of res/xml/dictionary.xml whole from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * The temporary folder holds the built sample file and is the directory the server serves
     * from.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    Application app;
    DictionaryServer server;
    DictionaryManager manager;
    byte[] sample;
    File whole, part;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // MainActivity offers the download only with the cache on external storage
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The singleton lives in a private static field, so reflection clears it; getInstance then
        // builds a new manager on this test's application.
        Field instance = DictionaryManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        manager = DictionaryManager.getInstance(app);
        DictionaryInfo info = manager.getDictionaries()[0];
        // whole is where the finished download lands; part is the same path with ".part" added,
        // the file the service writes into while it runs.
        whole = new File(manager.getCachePath(), info.getPath());
        part = new File(whole.getPath() + ".part");

        File pdb = new File(folder.getRoot(), "sample.pdb");
        // The server's root holds sample.pdb, and sample keeps its bytes to compare downloads
        // against.
        DictionaryWriter.write(new File("stubs/sample/sample.txt"), pdb);
        sample = Files.readAllBytes(pdb.toPath());
        // The port is taken from the catalogue's download URL, so the service's requests reach
        // this server.
        server = DictionaryServer.start(new URL(info.getDownloadUrl()).getPort(), folder.getRoot());
    }

    @After
    public void tearDown() {
        manager.closeDictionary();
        // server is null when a test has already stopped it itself.
        if (server != null)
            server.stop();
    }

    ServiceController<DownloadService> start(ServiceController<DownloadService> service, String action) {
        Intent intent = new Intent(action, null, app, DownloadService.class);
        // The first start builds and creates the service with start id 1; later starts send a new
        // intent to the same instance with start id 2, as a second startService would.
        if (service == null)
            return Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        return service.withIntent(intent).startCommand(0, 2);
    }

    /** Runs what the download posts to the main thread until the service stops itself. */
    static void untilStopped(ServiceController<DownloadService> service) throws InterruptedException {
        // Polls every 5 ms, idling the main looper so posted progress updates and the stop can
        // run; the test fails after 20 seconds.
        for (long end = System.currentTimeMillis() + 20000; !shadowOf(service.get()).isStoppedBySelf(); Thread.sleep(5)) {
            assertTrue("still running", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for the download thread, which has begun to write, to end; then runs what it posted. */
    static void join() throws InterruptedException {
        // The download thread is found by a stack that contains FileDownloader.run. Joining it for
        // up to 20 seconds lets it finish writing before idle runs what it posted.
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
            if (Arrays.toString(t.getValue()).contains("FileDownloader.run"))
                t.getKey().join(20000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void waitForBytes() throws InterruptedException {
        // Returns once the first bytes reach the .part file, so a pause sent next lands in the
        // middle of the download; fails after 20 seconds.
        for (long end = System.currentTimeMillis() + 20000; part.length() == 0; Thread.sleep(2))
            assertTrue("nothing downloaded", System.currentTimeMillis() < end);
    }

    Notification notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(ViewIds.download_database);
    }

    String text() {
        return notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** The progress bar in the notification as {progress, max} */
    int[] progress() {
        // The notification's RemoteViews are inflated so the progress bar's values can be read
        // back.
        ProgressBar bar = notification().contentView.apply(app, null).findViewById(ViewIds.progress);
        return new int[] { bar.getProgress(), bar.getMax() };
    }

    @Test
    public void downloadsIntoPartFileThenOpensFromTheDevice() throws Exception {
        // records read on demand before: the download replaces them
        assertTrue(whole.mkdirs());
        // A directory at whole's path with a REC_0 record in it; the finished download must leave
        // a single file there instead.
        Files.write(new File(whole, "REC_0").toPath(), new byte[] { 1 });

        ServiceController<DownloadService> service = start(null, "com.fenlerel.msdict.RESUME");
        // isRunning is true straight after startCommand, before any byte has arrived.
        assertTrue(DownloadService.isRunning());
        untilStopped(service);

        assertFalse(part.exists());
        assertArrayEquals(sample, Files.readAllBytes(whole.toPath()));
        // A finished download shows the bar full, at 100 of 100.
        assertArrayEquals(new int[] { 100, 100 }, progress());
        assertEquals(app.getString(StringIds.notification_download_complete), text());
        assertFalse(DownloadService.isRunning());

        // the dictionary is complete and opens from the file: no request goes to the server
        int requests = server.requests;
        assertFalse(manager.isDictionaryIncomplete(whole.getName()));
        final String[] article = new String[1];
        manager.enqueue(new DictionaryTask(whole.getName() + "?article&open&txt=apple") {
            @Override
            public void onDictionary(String keyword, Node node, String text) {
                article[0] = node.toString();
            }
        });
        // Idling runs the task's callback on the main thread before article[0] is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(article[0], article[0].contains("A round fruit"));
        assertEquals(requests, server.requests);
    }

    @Test
    public void pauseStopsAndResumeContinuesWhereItStopped() throws Exception {
        pauseAndResume();
    }

    // the size known from the first answer holds for the rest
    @Test
    public void pauseAndResumeFromAServerWithoutLastModified() throws Exception {
        server.lastModified = false;
        pauseAndResume();
    }

    void pauseAndResume() throws Exception {
        // The throttle slows the server so the pause can arrive before the file is complete.
        server.throttle = 256;
        ServiceController<DownloadService> service = start(null, "com.fenlerel.msdict.RESUME");
        waitForBytes();
        // a second RESUME while it runs starts nothing
        start(service, "com.fenlerel.msdict.RESUME");
        start(service, "com.fenlerel.msdict.PAUSE");
        // isRunning turns false at the pause itself, before the download thread has ended.
        assertFalse(DownloadService.isRunning());
        join();

        long stopped = part.length();
        assertTrue(stopped > 0 && stopped < sample.length);
        // One request so far shows that the second RESUME opened no connection.
        assertEquals(1, server.requests);
        // Progress is the integer percent of the sample already in .part, computed in long
        // arithmetic: 1000 of 4000 bytes gives 1000 * 100 / 4000 = 25.
        assertEquals(stopped * 100 / sample.length, progress()[0]);

        // the rest is asked for with a Range and appended to what is there
        server.throttle = 0;
        start(service, "com.fenlerel.msdict.RESUME");
        untilStopped(service);
        // Resuming costs exactly one more request.
        assertEquals(2, server.requests);
        assertArrayEquals(sample, Files.readAllBytes(whole.toPath()));
        assertEquals(app.getString(StringIds.notification_download_complete), text());
    }

    @Test
    public void serverErrorOrDroppedConnectionShowsFailure() throws Exception {
        // a dictionary of the catalogue with no download address (its server is not the vendor's)
        String url = manager.getDictionaries()[0].downloadUrl;
        // With no download URL the first attempt fails before any connection is made; the URL is
        // put back afterwards for the rest of the test.
        manager.getDictionaries()[0].downloadUrl = null;
        untilStopped(start(null, "com.fenlerel.msdict.RESUME"));
        assertEquals(app.getString(StringIds.notification_download_failed), text());
        assertFalse(DownloadService.isRunning());
        manager.getDictionaries()[0].downloadUrl = url;

        File pdb = new File(folder.getRoot(), "sample.pdb");
        File away = new File(folder.getRoot(), "away");
        // With sample.pdb moved away the server has nothing to serve, and the service must show a
        // failure.
        assertTrue(pdb.renameTo(away));
        ServiceController<DownloadService> service = start(null, "com.fenlerel.msdict.RESUME");
        untilStopped(service);
        assertEquals(app.getString(StringIds.notification_download_failed), text());
        assertFalse(DownloadService.isRunning());

        // the server goes away in the middle: what came stays in the .part file
        assertTrue(away.renameTo(pdb));
        server.throttle = 256;
        service = start(null, "com.fenlerel.msdict.RESUME");
        waitForBytes();
        // Stopping the server mid-transfer drops the connection; setting the field to null keeps
        // tearDown from stopping it a second time.
        server.stop();
        server = null;
        untilStopped(service);
        assertEquals(app.getString(StringIds.notification_download_failed), text());
        assertTrue(part.length() > 0 && part.length() < sample.length);
        // whole is not created, so the partial bytes stay only in .part.
        assertFalse(whole.exists());
    }
}
