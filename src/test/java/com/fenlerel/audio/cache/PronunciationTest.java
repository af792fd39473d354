/*
 * Checks that a word's sound is fetched once, stored on the device and then played from there.
 * setUp writes the sample dictionary, starts the server on port 8765, and resets its request
 * counter and the FileStorage instance. It then copies the dictionary into the catalog's cache and
 * opens it, waiting for the pronunciation index. Every audio write is recorded through the shadow
 * listener. Each test starts a lookup and polls counters set by the callback while running the
 * main looper.
 */
package com.fenlerel.audio.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.os.Looper;

import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.msdict.viewer.catalog.DictionaryCatalog;
import com.fenlerel.msdict.viewer.catalog.DictionaryTask;
import com.fenlerel.storage.api.StorageException;
import com.fenlerel.storage.impl.FileStorage;
import com.fenlerel.stubs.AudioHandler;
import com.fenlerel.stubs.DictionaryServer;
import com.fenlerel.stubs.DictionaryWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * A word's sound from the stand-in server (its port set by res/xml/dictionary.xml), kept on the device and played,
 * on an AudioTrack that takes at most 1000 bytes a write (as a streaming track may).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PronunciationTest.ShortWrites.class)
public class PronunciationTest {
    /**
     * Passes at most 1000 bytes per write on to the track and returns that count, so a player must
     * loop over partial writes for every sample to reach the played output.
     */
    @Implements(AudioTrack.class)
    public static class ShortWrites extends ShadowAudioTrack {
        @Implementation
        @Override
        protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
            return super.native_write_byte(data, offset, Math.min(size, 1000), format, blocking);
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    DictionaryServer server;
    DictionaryCatalog catalog;
    DictionaryInfo info;
    /**
     * Filled from callbacks and listeners and read in await's loop, hence the concurrent
     * collections and the volatile counters.
     */
    final List<Throwable> errors = new CopyOnWriteArrayList<>();
    final ByteArrayOutputStream played = new ByteArrayOutputStream();
    final Set<AudioTrack> tracks = ConcurrentHashMap.newKeySet();
    volatile int finished, completed;

    @Before
    public void setUp() throws Exception {
        DictionaryWriter.write(new File("stubs/sample/sample.txt"), new File(folder.getRoot(), "sample.pdb"));
        server = DictionaryServer.start(8765, folder.getRoot());
        // The counter is static, so it is reset before each test's count starts at zero.
        AudioHandler.requests = 0;
        FileStorage.resetInstance();
        DictionaryTask callback = new DictionaryTask("test") {
            @Override
            public void onFinish() {
                finished++;
            }

            @Override
            public void onComplete() {
                completed++;
            }
        };
        catalog = new DictionaryCatalog(RuntimeEnvironment.getApplication(), callback, errors::add);
        catalog.setCacheLocation(1);
        info = catalog.getCachedDictionaries()[0];
        // the dictionary itself is on the device: only the sounds come from the server
        Files.copy(new File(folder.getRoot(), "sample.pdb").toPath(), new File(catalog.getCachePath(), info.getPath()).toPath());
        // Appends each written buffer and records the track it came from, so the tests can compare
        // the samples and count the tracks.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            played.write(data, 0, data.length);
            tracks.add(track);
        });

        catalog.lookup(info.getPath() + "?article&open&txt=apple");
        await(() -> finished == 1); // the dictionary's pronunciation index is in
        assertEquals(2, AudioHandler.requests); // its collation table and word list
    }

    @After
    public void tearDown() {
        catalog.closeDictionary();
        server.stop();
    }

    void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // The main looper is run idle before each check so that posted callbacks can run, with 10
        // ms pauses and a 20 s limit.
        for (shadowOf(Looper.getMainLooper()).idle(); !done.getAsBoolean(); shadowOf(Looper.getMainLooper()).idle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    @Test
    public void firstPlayFetchesTheSoundAndKeepsItSecondSendsNoRequest() throws Exception {
        catalog.lookup("?audio&txt=apple");
        // The opening lookup in setUp brought completed to 1, so 2 means this play has finished.
        await(() -> completed == 2);
        assertEquals(errors.toString(), 0, errors.size());
        // Two requests came from setUp; the third one fetched the sound.
        assertEquals(3, AudioHandler.requests);
        File dir = new File(catalog.getStorage().getAudioCacheDir(info.getLanguage())).getParentFile();
        // Beside the sound directory, the collation table begins with its "SORTRSCS" header, and
        // the word list holds more than its 8-byte start.
        assertEquals("SORTRSCS", new String(Files.readAllBytes(new File(dir, "ASC.dat").toPath()), 0, 8, "ISO-8859-1"));
        assertTrue(new File(dir, "AWL.dat").length() > 8);
        byte[] wav = Files.readAllBytes(new File(dir, "wav/apple.wav").toPath());
        assertEquals("RIFF", new String(wav, 0, 4, "ISO-8859-1"));
        // After the 44-byte header, more than 1600 bytes of samples means at least two writes
        // under the 1000-byte limit.
        assertTrue(wav.length > 44 + 1600);
        byte[] samples = Arrays.copyOfRange(wav, 44, wav.length);
        assertArrayEquals(samples, played.toByteArray());

        played.reset();
        catalog.lookup("?audio&txt=apple");
        await(() -> completed == 3);
        assertEquals(errors.toString(), 0, errors.size());
        // Still 3 requests: the second play read the stored file.
        assertEquals(3, AudioHandler.requests);
        assertArrayEquals(samples, played.toByteArray());
    }

    @Test
    public void eachPlayReleasesItsTrack() throws Exception {
        catalog.lookup("?audio&txt=apple"); // fetched, then played
        await(() -> completed == 2);
        catalog.lookup("?audio&txt=apple"); // played from the device
        await(() -> completed == 3);
        // One track per play, and both report STATE_UNINITIALIZED, so each one was released.
        assertEquals(2, tracks.size());
        for (AudioTrack track : tracks)
            assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
    }

    @Test
    public void aWordTheServerDoesNotKnowReportsItsMessage() throws Exception {
        catalog.lookup("?audio&txt=pineapple");
        await(() -> completed == 2);
        assertEquals(1, errors.size());
        // The error is a StorageException with code 8, and its message is the server's text.
        assertEquals(8, ((StorageException) errors.get(0)).getCode());
        assertEquals("no pronunciation for pineapple", errors.get(0).getMessage());
        // A failed fetch leaves no file behind and plays nothing.
        assertFalse(new File(catalog.getStorage().getAudioCacheDir(info.getLanguage()), "pineapple.wav").exists());
        assertEquals(0, played.size());
    }
}
