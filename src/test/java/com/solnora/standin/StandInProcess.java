package com.solnora.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-ins (Servers.main) as their own program in a second JVM, started once for all the
 * tests of a run and stopped when the run ends: the JDK's TLS server fails in a JVM where
 * Robolectric has made Conscrypt the first security provider. What they print is kept for
 * waitFor; admin() calls their /admin/* pages.
 */
public final class StandInProcess {

    static final int TIMEOUT = 10000;
    static final int HTTP_PORT = Integer.getInteger("solnora.http.port", 8080).intValue();
    static final int CHAT_PORT = Integer.getInteger("solnora.xmpp.port", 5222).intValue();

    private static Process process;
    /** What the stand-ins printed. */
    private static final List output = new ArrayList();

    public static synchronized void start() throws Exception {
        if (process != null && process.isAlive()) {
            return;
        }
        output.clear();
        waitForFreePorts();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        ProcessBuilder builder = new ProcessBuilder(java, "-cp", classPath, "-Dsolnora.standin.dir=target/standin-test",
                "-Dsolnora.http.port=" + HTTP_PORT, "-Dsolnora.standin.parentStdin=true", "-Dsolnora.xmpp.port=" + CHAT_PORT, "com.solnora.standin.Servers");
        builder.redirectErrorStream(true);
        process = builder.start();
        Thread reader = new Thread("stand-ins output") {
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        System.out.println("[stand-ins] " + line);
                        synchronized (output) {
                            output.add(line);
                            output.notifyAll();
                        }
                    }
                } catch (Exception e) {
                    // the program ended
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                stop();
            }
        });
        if (waitFor(Pattern.compile("^stand-ins: .*"), 60000) == null) {
            stop();
            throw new AssertionError("the stand-ins did not start: " + output);
        }
    }

    /** The stand-ins of the previous test class (its own JVM) may still be ending: wait for their ports. */
    private static void waitForFreePorts() throws InterruptedException {
        int[] ports = {HTTP_PORT, CHAT_PORT, 5223};
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            boolean busy = false;
            for (int i = 0; i < ports.length && !busy; i++) {
                Socket probe = new Socket();
                try {
                    probe.connect(new InetSocketAddress("127.0.0.1", ports[i]), 200);
                    busy = true;
                } catch (Exception e) {
                    // nothing listens there
                } finally {
                    try {
                        probe.close();
                    } catch (Exception e) {
                        // closing a probe
                    }
                }
            }
            if (!busy) {
                return;
            }
        }
    }

    public static synchronized void stop() {
        if (process != null) {
            process.destroy();
            try {
                if (!process.waitFor(10, java.util.concurrent.TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                }
            } catch (InterruptedException e) {
                process.destroyForcibly();
            }
            process = null;
        }
    }

    /** The first line the stand-ins printed that matches, waiting up to millis; null if none. */
    public static Matcher waitFor(Pattern pattern, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        synchronized (output) {
            while (true) {
                for (int i = 0; i < output.size(); i++) {
                    Matcher matcher = pattern.matcher((String) output.get(i));
                    if (matcher.matches()) {
                        return matcher;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0 || process == null || !process.isAlive()) {
                    return null;
                }
                output.wait(Math.min(left, 500));
            }
        }
    }

    public static Socket connect(String address, int port) throws Exception {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(address, port), TIMEOUT);
        socket.setSoTimeout(TIMEOUT);
        return socket;
    }

    /** GETs an admin call of the HTTP stand-in and returns the body of the answer. */
    public static String admin(String pathAndQuery) throws Exception {
        Socket socket = connect("127.0.0.1", HTTP_PORT);
        try {
            socket.getOutputStream().write(("GET " + pathAndQuery + " HTTP/1.1\r\nHost: 127.0.0.1:" + HTTP_PORT
                    + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
            String answer = new String(HttpServers.readAll(socket.getInputStream()), "UTF-8");
            return answer.substring(answer.indexOf("\r\n\r\n") + 4);
        } finally {
            socket.close();
        }
    }

    /** The code last recorded (kind "sms") for a number. */
    public static String lastCode(String number) throws Exception {
        String[] lines = admin("/admin/sms").split("\n");
        String code = null;
        for (int i = 0; i < lines.length; i++) {
            String[] fields = lines[i].trim().split(" ");
            if (fields.length >= 2 && fields[fields.length - 2].equals(number)) {
                code = fields[fields.length - 1];
            }
        }
        return code;
    }

}
