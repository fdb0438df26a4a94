package com.britevan.ehr;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.britevan.ehr.Sessions.Session;
import com.britevan.ehr.presenters.LoginPresenter;
import com.britevan.ehr.views.LoginView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Runs stubs/server (node) on a free port for one test class, logs in, and waits for answers
 * that come back on the main looper.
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
     * Points the app at this server and logs in as nurse1 through the app's LoginPresenter.
     */
    public static void logIn() throws InterruptedException {
        Session.setServerUrl(url);
        new LoginPresenter(new LoginView() {
            public void onLogOutSuccess(String status) {
            }

            public void onError(String errorMessage) {
            }
        }).login("nurse1", "pass1");
        await(() -> !Session.getSessionId().isEmpty());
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
