package com.britevan.ehr;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Runs stubs/server (node) on a free port for one test class, and waits for answers that come
 * back on the main looper.
 */
public class StubServer {

    private static Process process;
    public static String url;

    public static void start() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ProcessBuilder builder = new ProcessBuilder("node", "stubs/server/index.js").redirectErrorStream(true);
        builder.environment().put("PORT", String.valueOf(port));
        builder.environment().put("UPLOADS", Files.createTempDirectory("uploads").toString());
        process = builder.start();
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        while ((line = output.readLine()) != null && !line.contains("listening")) {
            System.out.println(line);
        }
        new Thread(() -> output.lines().forEach(System.out::println)).start();
        url = "http://localhost:" + port + "/";
    }

    public static void stop() {
        process.destroy();
    }

    /**
     * Idles the main looper until condition holds, for at most ten seconds.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting");
    }
}
