/*
 * Stands in for the vendor's pronunciation server, the audio-server-uri of res/xml/dictionary.xml, in the legacy form
 * LegacyUrlBuilder addresses from a key .../playN?dict=ID (DictionaryServer registers it under /cgi-bin/):
 * - GET .../strcmpN?dict=ID: the collation table (Collator.parseTable layout: one map, case-folded Latin-1 weights);
 * - GET .../audiolistN?dict=ID: the index of the words it can say (FileIndex's AWL.dat layout) sorted by that table,
 *   or the 'empty list' answer when the dictionary has no words;
 * - GET .../playN?dict=ID&outFmt=wav&wordId=WORD: WORD spoken by espeak-ng, as 16 kHz mono 16-bit WAV (44-byte header).
 * The words are the headwords of the dictionary ID.pdb that the DictionaryServer serves; an unknown dictionary or word
 * gets a text/plain message.
 */
package com.fenlerel.stubs;

import com.fenlerel.msdict.download.FileRecordStore;
import com.fenlerel.msdict.index.DecoderImpl;
import com.fenlerel.msdict.index.DictionaryReader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class AudioHandler implements HttpHandler {
    final DictionaryServer server;
    /** requests answered so far (kept apart from the record server's count) */
    public static volatile int requests;

    public AudioHandler(DictionaryServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        synchronized (AudioHandler.class) {
            requests++;
        }
        try {
            String path = ex.getRequestURI().getPath();
            String dict = null, word = null;
            for (String p : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
                if (p.startsWith("dict="))
                    dict = URLDecoder.decode(p.substring(5), "UTF-8");
                else if (p.startsWith("wordId="))
                    word = URLDecoder.decode(p.substring(7), "UTF-8");
            }
            List<String> words = words(dict);
            if (words == null)
                DictionaryServer.send(ex, 200, "text/plain", ("no pronunciations for dictionary " + dict).getBytes("UTF-8"));
            else if (path.endsWith("/strcmpN"))
                DictionaryServer.send(ex, 200, "aplication/x-msdict-strcmpdata", collationTable());
            else if (path.endsWith("/audiolistN") && words.isEmpty())
                DictionaryServer.send(ex, 200, "aplication/x-msdict-emptylist", null);
            else if (path.endsWith("/audiolistN"))
                DictionaryServer.send(ex, 200, "aplication/x-msdict-audiolist", audioList(words));
            else if (path.endsWith("/playN") && word != null && words.contains(word))
                DictionaryServer.send(ex, 200, "audio/x-wav", speak(word));
            else if (path.endsWith("/playN"))
                DictionaryServer.send(ex, 200, "text/plain", ("no pronunciation for " + word).getBytes("UTF-8"));
            else
                DictionaryServer.send(ex, 404, "text/plain", null);
        } catch (IOException | RuntimeException | InterruptedException e) {
            DictionaryServer.send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        } finally {
            ex.close();
        }
    }

    /** the headwords of ID.pdb, null if the server has no such dictionary */
    List<String> words(String dict) throws IOException {
        File f;
        try {
            f = server.dictionary(dict + ".pdb");
        } catch (IOException e) {
            return null;
        }
        List<String> words = new ArrayList<String>();
        FileRecordStore store = new FileRecordStore(f);
        try {
            DictionaryReader reader = new DictionaryReader(DecoderImpl::new);
            reader.open(store);
            for (int i = 0; i < reader.getCount(); i++)
                words.add(reader.readHeadword(i));
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            store.close();
        }
        return words;
    }

    /** weight of a byte in the collation table: Latin-1 order with upper case folded onto lower case */
    static int weight(int ch) {
        return ch < 255 ? Character.toLowerCase(ch) : ch;
    }

    /** strength 1, one map, no contractions, flags 0, then the 255 weights */
    static byte[] collationTable() {
        ByteBuffer b = ByteBuffer.allocate(14 + 2 * 255);
        b.putShort((short) 1).putShort((short) 1).putShort((short) 0).putShort((short) 8);
        b.putShort((short) 12).putShort((short) 14).putShort((short) 0);
        for (int ch = 0; ch < 255; ch++)
            b.putShort((short) weight(ch));
        return b.array();
    }

    static int compare(byte[] a, byte[] b) {
        for (int i = 0; ; i++) {
            int wa = i < a.length ? weight(a[i] & 0xFF) : 0;
            int wb = i < b.length ? weight(b[i] & 0xFF) : 0;
            if (wa != wb || wa == 0)
                return wa - wb;
        }
    }

    /** version 1, flags 0, count; count+1 offsets; then each word as type 1 (has a sound) and its bytes, all little-endian */
    static byte[] audioList(List<String> words) throws IOException {
        List<byte[]> sorted = new ArrayList<byte[]>();
        for (String w : words)
            sorted.add(w.getBytes("UTF-8"));
        sorted.sort(AudioHandler::compare);
        int size = 8 + 4 * (sorted.size() + 1);
        for (byte[] w : sorted)
            size += 2 + w.length;
        ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) 1).putShort((short) 0).putInt(sorted.size());
        int offset = 8 + 4 * (sorted.size() + 1);
        for (byte[] w : sorted) {
            b.putInt(offset);
            offset += 2 + w.length;
        }
        b.putInt(offset);
        for (byte[] w : sorted)
            b.putShort((short) 1).put(w);
        return b.array();
    }

    /** the word spoken by espeak-ng, resampled to 16 kHz mono 16-bit */
    static byte[] speak(String word) throws IOException, InterruptedException {
        File wav = File.createTempFile("word", ".wav");
        try {
            Process p = new ProcessBuilder("espeak-ng", "-w", wav.getPath(), "--stdin").redirectErrorStream(true).start();
            try (OutputStream in = p.getOutputStream()) {
                in.write(word.getBytes("UTF-8"));
            }
            byte[] log = p.getInputStream().readAllBytes();
            if (p.waitFor() != 0)
                throw new IOException("espeak-ng: " + new String(log, "UTF-8"));
            AudioFormat format = new AudioFormat(16000f, 16, 1, true, false);
            byte[] pcm;
            try (AudioInputStream s = AudioSystem.getAudioInputStream(format, AudioSystem.getAudioInputStream(wav))) {
                pcm = s.readAllBytes();
            } catch (javax.sound.sampled.UnsupportedAudioFileException e) {
                throw new IOException(e);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length / 2),
                    AudioFileFormat.Type.WAVE, out);
            return out.toByteArray();
        } finally {
            wav.delete();
        }
    }
}
