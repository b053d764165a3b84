package com.oa.system.USST;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** Test helper: runs the school-server stand-in, stubs/school_server.py, on a free loopback port. */
final class SchoolServer {

    private static Process process;

    /** Starts the stand-in with its data fresh from stubs/school.json and returns its address. */
    static String start() throws Exception {
        int port = freePort();
        process = new ProcessBuilder("python3", "stubs/school_server.py", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int tries = 0; tries < 200; tries++) {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return "http://127.0.0.1:" + port;
            } catch (IOException notYet) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("school server did not start");
    }

    static void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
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
