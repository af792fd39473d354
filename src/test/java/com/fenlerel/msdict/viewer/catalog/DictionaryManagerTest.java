/*
 * Tests the catalogue that DictionaryManager reads and the lookups queued on it, with
 * DictionaryServer serving the sample on port 8765. setUp writes the sample into a temporary
 * folder, starts the server on that folder and replaces the manager singleton. lookup() then
 * enqueues a Lookup task and runs the main looper until its onComplete fires. The tests tell a
 * local read from a remote one by the server's request count and by what appears under the cache
 * path. tearDown closes the dictionary before stopping the server.
 */
package com.fenlerel.msdict.viewer.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenlerel.layout.Node;
import com.fenlerel.msdict.download.FileSystemCache;
import com.fenlerel.msdict.download.ServerException;
import com.fenlerel.msdict.query.QueryBuilder;
import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.stubs.DictionaryServer;
import com.fenlerel.stubs.DictionaryWriter;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The catalogue of res/xml/dictionary.xml and queries queued on DictionaryManager, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DictionaryManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    File pdb;
    DictionaryServer server;
    DictionaryManager manager;
    String path;

    /** A query task as the app's own: it keeps what comes back. */
    static class Lookup extends DictionaryTask {
        String headword, article, notFound;
        boolean done;
        Throwable error;

        Lookup(String name) {
            super(name);
        }

        @Override
        public void onDictionary(String keyword, Node node, String text) {
            headword = keyword;
            article = node.toString();
        }

        @Override
        public void onMessage(String text) {
            notFound = text;
        }

        @Override
        public void onComplete() {
            done = true;
        }

        @Override
        public void handleError(Throwable e) {
            error = e;
            super.handleError(e);
        }
    }

    @Before
    public void setUp() throws Exception {
        pdb = new File(folder.getRoot(), "sample.pdb");
        DictionaryWriter.write(new File("stubs/sample/sample.txt"), pdb);
        server = DictionaryServer.start(8765, folder.getRoot());
        // Clearing the singleton makes the catalogue be read again for each test.
        DictionaryManager.instance = null;
        manager = DictionaryManager.getInstance(RuntimeEnvironment.getApplication());
        path = manager.getDictionaries()[0].getPath();
    }

    @After
    public void tearDown() {
        manager.closeDictionary();
        server.stop();
    }

    Lookup lookup(String word) throws Exception {
        QueryBuilder qb = new QueryBuilder();
        qb.setKind((byte) 0);
        qb.setAction((byte) 1);
        qb.setText(word);
        // The task's name is the dictionary path, "?", and the built query string. The manager
        // uses it to pick the dictionary.
        Lookup task = new Lookup(path + "?" + qb);
        manager.enqueue(task);
        // onComplete sets done. A lookup with no answer within 20 seconds fails the test.
        for (long end = System.currentTimeMillis() + 20000; !task.done; Thread.sleep(5)) {
            assertTrue("no answer", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return task;
    }

    File cache() {
        // This path holds either a complete copied file or, for a dictionary read from the server,
        // a directory of records with a HEADER.
        return new File(manager.getCachePath(), path);
    }

    @Test
    public void listsTheCatalogue() {
        DictionaryInfo[] dictionaries = manager.getDictionaries();
        assertEquals(1, dictionaries.length);
        assertEquals("Fruit and Sweets", dictionaries[0].getName());
        // The local path is derived from the catalogue entry's address.
        assertEquals("127.0.0.1.8765.cgi-bin.pdb.file=sample.pdb", path);
        assertEquals("http://127.0.0.1:8765/dicts/sample.pdb", dictionaries[0].getDownloadUrl());
        assertEquals(7, manager.getDictionaryInfo().getProductId());
        assertEquals(2, manager.getDictionaryInfo().getSiteId());
        assertEquals(14, manager.getDownloadState());
        // not on the device yet
        assertTrue(manager.isDictionaryIncomplete(path));
    }

    @Test
    public void looksUpInAFileOnTheDevice() throws Exception {
        Files.copy(pdb.toPath(), cache().toPath());
        Lookup apple = lookup("apple");
        assertEquals("apple", apple.headword);
        assertTrue(apple.article, apple.article.contains("A round fruit with red or green skin."));
        // No requests were made, so the article came from the copied file.
        assertEquals(0, server.requests);
        assertTrue(manager.isIndexed());
        assertEquals(path, manager.getCurrentDictionaryName());

        Lookup zebra = lookup("zebra");
        assertNull(zebra.article);
        // A word that is not found produces a message naming the path, the action and the word
        // instead of an article.
        assertEquals(path + "?article&open&txt=zebra", zebra.notFound);
    }

    @Test
    public void readsRecordsFromTheServerAndKeepsThem() throws Exception {
        Lookup crepe = lookup("cr\u00eape");
        assertTrue(crepe.article, crepe.article.contains("A thin pancake"));
        int requests = server.requests;
        // More than two requests were needed: header and index records, as well as the article's
        // record.
        assertTrue(requests > 2);
        assertTrue(new File(cache(), "HEADER").isFile());

        // a new start reads the same records from the cache
        manager.closeDictionary();
        DictionaryManager.instance = null;
        manager = DictionaryManager.getInstance(RuntimeEnvironment.getApplication());
        crepe = lookup("cr\u00eape");
        assertTrue(crepe.article, crepe.article.contains("A thin pancake"));
        // After a fresh manager the request count is unchanged, so every record was read from the
        // cache. The dictionary still counts as incomplete because only some records were fetched.
        assertEquals(requests, server.requests);
        assertTrue(manager.isDictionaryIncomplete(path));
    }

    @Test
    public void changedDictionaryClearsTheCacheAndRetries() throws Exception {
        assertTrue(lookup("apple").article.contains("A round fruit"));
        // the dictionary changes on the server: the next record comes with another timestamp
        pdb.setLastModified(pdb.lastModified() + 60000);
        Lookup plum = lookup("plum");
        assertTrue(plum.article, plum.article.contains("A soft round fruit with a stone."));
        assertEquals(Long.toString(pdb.lastModified()), new FileSystemCache(path, manager.getCachePath()).getTimestamp());
        // The cache now carries the new timestamp, and the retry count ends at zero.
        assertEquals(0, plum.retriesLeft);
    }

    @Test
    public void redirectWithoutARecordEndsInAServerError() throws Exception {
        // the server sends the records elsewhere: to a place that names no record, then to no place at all
        server.stop();
        // A one-element array lets the handler see each value the loop sets.
        final String[] location = new String[1];
        HttpServer moved = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
        moved.createContext("/", ex -> {
            // Header requests get a 200 with the header content type, and every other request a
            // 302 carrying the current Location, if any.
            boolean header = ex.getRequestURI().getQuery().endsWith("&header");
            ex.getResponseHeaders().set("Content-Type", header ? "aplication/x-msdict-header" : "text/plain");
            ex.getResponseHeaders().set("X-MSDict-Record-Count", "36");
            if (location[0] != null)
                ex.getResponseHeaders().set("Location", location[0]);
            ex.sendResponseHeaders(header ? 200 : 302, -1);
            ex.close();
        });
        moved.start();
        try {
            // The first pass redirects to a URL with no record, the second sends no Location at
            // all. Both must end in a ServerException with no article.
            for (String to : new String[] { "http://127.0.0.1:8765/elsewhere", null }) {
                location[0] = to;
                Lookup apple = lookup("apple");
                assertNull(apple.article);
                assertTrue(String.valueOf(apple.error), apple.error instanceof ServerException);
            }
        } finally {
            moved.stop(0);
        }
    }
}
