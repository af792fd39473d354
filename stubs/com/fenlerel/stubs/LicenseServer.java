/*
 * Stand-in for the vendor's licence server (voucher_verify.php), which
 * com.fenlerel.msdict.activation.VoucherVerifier asks whether a registration key is valid.
 * It has issued no licences, so it ALWAYS refuses and never answers "0" (valid):
 * a request without a numeric PID and SiteID gets "5" (not a valid product),
 * every other request gets "1" (no valid licence).
 * It listens on loopback only:
 *   java com.fenlerel.stubs.LicenseServer <port>
 * and the app is pointed at it with -Dmsdict.voucher.url=http://127.0.0.1:<port>/voucher_verify.php
 */
package com.fenlerel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class LicenseServer {

    public static HttpServer start(int port) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/voucher_verify.php", LicenseServer::answer);
        server.start();
        return server;
    }

    static void answer(HttpExchange exchange) throws IOException
    {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null)
        {
            for (String pair : query.split("&"))
            {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String result = isNumber(params.get("PID")) && isNumber(params.get("SiteID")) ? "1" : "5";
        System.err.println("LicenseServer: key=" + params.get("key") + " PID=" + params.get("PID")
                + " SiteID=" + params.get("SiteID") + " -> " + result);

        byte[] body = result.getBytes(StandardCharsets.US_ASCII);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody())
        {
            os.write(body);
        }
    }

    private static boolean isNumber(String s)
    {
        return s != null && s.matches("[0-9]+");
    }

    public static void main(String[] args) throws IOException
    {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.err.println("LicenseServer: refusing every key on " + server.getAddress());
    }
}
