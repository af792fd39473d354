/*
 * Stands in for the vendor's dictionary server (dicts.vendor.example), which this program can't reach:
 * - the record server that WirelessDictionary/HttpRecordLoader read a dictionary from record by record:
 *   GET /cgi-bin/pdb?file=NAME&header and GET /cgi-bin/pdb?file=NAME&record=N;
 * - the file server DownloadService fetches a whole dictionary from: GET /dicts/NAME (with Range).
 * It serves the dictionary files (Palm PDB) in a data folder on loopback; every answer is computed from
 * the file as it is at the time of the request (records from its record list, the timestamp from its mtime).
 * Start: java -cp target/classes com.fenlerel.stubs.DictionaryServer PORT FOLDER|FILE.pdb|SOURCE.txt
 */
package com.fenlerel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public class DictionaryServer implements HttpHandler {
    final File folder;
    final HttpServer server;
    /** requests answered so far */
    public volatile int requests;
    /** test-only slow mode: when above 0, files go out this many bytes at a time, 50 ms apart */
    public volatile int throttle;
    /** test-only: when false, files go out without Last-Modified, as some servers send them */
    public volatile boolean lastModified = true;

    DictionaryServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/cgi-bin/pdb", this);
        server.createContext("/dicts/", this);
        server.createContext("/cgi-bin/", new AudioHandler(this));
    }

    /**
     * Serves the .pdb files of folder (or the one file given) on 127.0.0.1:port until stop(); a
     * DictionaryWriter source (.txt) is written first, into a temporary folder as NAME.pdb.
     */
    public static DictionaryServer start(int port, File data) throws IOException {
        if (data.getName().endsWith(".txt")) {
            File pdb = new File(Files.createTempDirectory("dicts").toFile(), data.getName().replaceAll("\\.txt$", ".pdb"));
            DictionaryWriter.write(data, pdb);
            data = pdb;
        }
        DictionaryServer s = new DictionaryServer(port, data.isDirectory() ? data : data.getAbsoluteFile().getParentFile());
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Dictionary server on http://127.0.0.1:" + args[0] + "/ serving " + args[1]);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        synchronized (this) {
            requests++;
        }
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/dicts/"))
                sendFile(ex, dictionary(path.substring("/dicts/".length())));
            else
                sendRecord(ex, ex.getRequestURI().getRawQuery());
        } catch (IOException | RuntimeException e) {
            send(ex, 404, "text/plain", String.valueOf(e.getMessage()).getBytes("UTF-8"));
        } finally {
            ex.close();
        }
    }

    File dictionary(String name) throws IOException {
        File f = new File(folder, name);
        if (name.isEmpty() || name.contains("/") || name.startsWith(".") || !f.isFile())
            throw new IOException("no dictionary " + name);
        return f;
    }

    /** file=NAME&header: record count; file=NAME&record=N: record N as it is in the file */
    void sendRecord(HttpExchange ex, String query) throws IOException {
        String name = null;
        int record = -1;
        boolean header = false;
        for (String p : (query == null ? "" : query).split("&")) {
            if (p.startsWith("file="))
                name = java.net.URLDecoder.decode(p.substring(5), "UTF-8");
            else if (p.startsWith("record="))
                record = Integer.parseInt(p.substring(7));
            else if (p.equals("header"))
                header = true;
        }
        File f = dictionary(name == null ? "" : name);
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            in.seek(76); // PDB: 32-byte name, 2+2, 9 x u32, then u32 next list and u16 record count
            int count = in.readUnsignedShort();
            if (header) {
                ex.getResponseHeaders().set("X-MSDict-Record-Count", Integer.toString(count));
                ex.getResponseHeaders().set("X-MSDict-Total-Length", Long.toString(in.length()));
                send(ex, 200, "aplication/x-msdict-header", null);
                return;
            }
            if (record < 0 || record >= count)
                throw new IOException("no record " + record + " in " + name);
            in.seek(78 + 8 * record);
            long start = in.readInt() & 0xFFFFFFFFL;
            long end = in.length();
            if (record + 1 < count) {
                in.seek(78 + 8 * (record + 1));
                end = in.readInt() & 0xFFFFFFFFL;
            }
            byte[] body = new byte[(int) (end - start)];
            in.seek(start);
            in.readFully(body);
            ex.getResponseHeaders().set("X-MSDict-Timestamp", Long.toString(f.lastModified()));
            send(ex, 200, "aplication/x-msdict-record", body);
        }
    }

    /** The whole file, or from "Range: bytes=N-" on */
    void sendFile(HttpExchange ex, File f) throws IOException {
        long length = f.length();
        long from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && range.endsWith("-"))
            from = Long.parseLong(range.substring(6, range.length() - 1));
        if (from > length) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
            send(ex, 416, "text/plain", null);
            return;
        }
        if (lastModified)
            ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                    .format(Instant.ofEpochMilli(f.lastModified()).atOffset(ZoneOffset.UTC)));
        if (range != null)
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(range != null ? 206 : 200, length - from == 0 ? -1 : length - from);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream os = ex.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[throttle > 0 ? throttle : 64 * 1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                os.write(buf, 0, n);
                if (throttle > 0) {
                    os.flush();
                    java.util.concurrent.locks.LockSupport.parkNanos(50000000);
                }
            }
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0)
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
    }
}
