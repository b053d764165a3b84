package com.oa.system.USST;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Test helper: the tests of a class that extends it run against the school-server stand-in,
 * stubs/school_server.py, started on a free loopback port with its data fresh from
 * stubs/school.json, at the address in {@link #server}.
 */
abstract class WithSchoolServer {

    private static Process process;
    static String server;

    @BeforeClass
    public static void startServer() throws Exception {
        int port = freePort();
        process = new ProcessBuilder("python3", "stubs/school_server.py", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int tries = 0; tries < 200; tries++) {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                server = "http://127.0.0.1:" + port;
                return;
            } catch (IOException notYet) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("school server did not start");
    }

    @AfterClass
    public static void stopServer() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }

    /** The stand-in's own answer to a path, asked directly. */
    static JSONObject ask(String path) {
        return new JSONParser().makeHttpRequest(server + path, "GET", new ArrayList<>());
    }

    /** The address of a loopback port where nothing answers: a server that is down. */
    static String down() throws IOException {
        return "http://127.0.0.1:" + freePort();
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
