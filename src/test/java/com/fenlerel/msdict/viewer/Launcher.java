package com.fenlerel.msdict.viewer;

import com.fenlerel.stubs.DictionaryServer;
import com.fenlerel.stubs.LicenseServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.rules.ExternalResource;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app the way its host does, with Robolectric as the host (see README, "Start the app"):
 * the stand-in servers on loopback, then LaunchScenario, which launches MainActivity and runs the steps
 * given on the command line, writing a PNG of the screen after each.
 */
public class Launcher {

    /** The dictionary server is on the port the app's dictionary.xml names. */
    static int dictionaryPort() throws Exception {
        String xml = new String(Files.readAllBytes(Paths.get("src/main/res/xml/dictionary.xml")), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("//127\\.0\\.0\\.1:(\\d+)/").matcher(xml);
        if (!m.find())
            throw new IllegalStateException("dictionary.xml names no loopback server");
        return Integer.parseInt(m.group(1));
    }

    /** Serves the sample dictionary as dictionary.xml says. */
    static DictionaryServer startDictionaryServer() throws Exception {
        return DictionaryServer.start(dictionaryPort(), new File("stubs/sample/sample.txt"));
    }

    /** For a test class: the sample dictionary served while its tests run. */
    static ExternalResource dictionaryServerRule() {
        return new ExternalResource() {
            // Started before the class's first test and stopped after its last.
            DictionaryServer server;

            @Override
            protected void before() throws Throwable {
                server = startDictionaryServer();
            }

            @Override
            protected void after() {
                server.stop();
            }
        };
    }

    public static void main(String[] args) throws Exception {
        StringBuilder steps = new StringBuilder();
        boolean tablet = false;
        // Arguments are joined and split again on whitespace, so "accept apple" in one argument
        // gives two steps, and no step can hold a space.
        for (String arg : String.join(" ", args).trim().split("\\s+")) {
            if (arg.equals("--tablet"))
                tablet = true;
            else if (!arg.isEmpty())
                steps.append(arg).append('\n');
        }

        DictionaryServer dictionaryServer = startDictionaryServer();
        // msdict.voucher.url must be set; new URL(null) throws.
        HttpServer licenseServer = LicenseServer.start(new URL(System.getProperty("msdict.voucher.url")).getPort());
        // Set before the run, since LaunchScenario reads it inside the test.
        System.setProperty(LaunchScenario.STEPS, steps.toString());

        // Runs only the phone or the tablet method.
        Result result = new JUnitCore().run(Request.method(LaunchScenario.class, tablet ? "tablet" : "phone"));
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());

        licenseServer.stop(0);
        dictionaryServer.stop();
        // The exit code reports the result, and System.exit also ends any thread the servers leave
        // running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
