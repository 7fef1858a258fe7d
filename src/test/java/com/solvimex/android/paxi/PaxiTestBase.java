package com.solvimex.android.paxi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import backend.PaxiBackend;
import com.sun.net.httpserver.HttpServer;

/**
 * Starts the backend replacement (stubs/) with fresh records before each test, on one port for the
 * whole run, since PaxiApi reads its base from the paxi.base_url property once.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PaxiTestBase {
    /**
     * Chosen once for each JVM; 0 means none has been chosen yet.
     */
    private static int port;
    protected PaxiBackend backend;
    private HttpServer down;
    /** The paths asked of the port since backendDown(). */
    protected final List<String> downRequests = new CopyOnWriteArrayList<>();

    @Before
    public void startBackend() throws Exception {
        if (port == 0) {
            // Binding port 0 lets the system pick a free port; the socket closes so the backend
            // can bind that port.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            // Set only once, because PaxiApi reads this base a single time.
            System.setProperty("paxi.base_url", "http://127.0.0.1:" + port + "/admin/");
            // Sends the slip uploads of TntBankPaymentActivity to the same local port.
            System.setProperty("paxi.s3_endpoint", "http://127.0.0.1:" + port);
        }
        // A new backend for every test, so no test sees records another test changed.
        backend = PaxiBackend.start(port);
        // Without this the shadow clock may still be under 1000 ms, and a screen's first click
        // would fall inside its guard, which is measured from 0.
        clickLater();
    }

    @After
    public void stopBackend() {
        backend.stop();
        // down is set only by backendDown; stop(0) closes it without waiting for exchanges in
        // progress.
        if (down != null) {
            down.stop(0);
        }
    }

    /** Stops the backend; its port then answers every request with 503, as a server that is down. */
    protected void backendDown() throws Exception {
        backend.stop();
        // Binds the port the stopped backend freed, so the URLs the app stored still reach it.
        down = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        down.createContext("/", exchange -> {
            downRequests.add(exchange.getRequestURI().getPath());
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        down.start();
    }

    /** Moves the clock past the screens' 1000 ms guard against double clicks. */
    protected static void clickLater() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
    }

    protected static void click(View view) {
        clickLater();
        view.performClick();
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("paxi_data", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds, as the answers of the backend arrive. */
    protected static void waitFor(BooleanSupplier condition) {
        // Real time, not shadow time, because the backend's answers arrive on real threads.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // Runs what the request threads have posted to the main looper, such as their result
            // callbacks.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // Gives the request threads time to receive their answers between looper passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in time");
    }

    /**
     * Lets answers still on their way arrive, such as the second answer of the screens with a
     * building spinner, which ask for the first building once themselves and once on its selection.
     */
    protected static void settle() {
        // Idles the looper for 300 ms of real time; the condition stays false until then.
        long end = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    protected String adminLabel() throws Exception {
        return http("GET", backend.adminBase() + "label?device=android&version=1.0.0", null);
    }

    /** The backend's records as stubs/seed.json holds them. */
    protected static JSONObject seed() throws Exception {
        // The path is relative, so the tests must run from the project directory.
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/seed.json")), StandardCharsets.UTF_8));
    }

    /** The seed's user of that role. */
    protected static JSONObject seedUser(String role) throws Exception {
        JSONArray users = seed().getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("role").equals(role)) {
                return users.getJSONObject(i);
            }
        }
        // A role that no seed user has is rejected.
        throw new IllegalArgumentException(role);
    }

    /**
     * Signs the seed's user of that role in against the backend, as UserLoginActivity and
     * ClientSetPasscodeActivity do, and stores what they store, with the labels and language.
     */
    protected void signIn(String role, String lang) throws Exception {
        JSONObject user = seedUser(role);
        // The sign-in answer's first data entry carries the client API base, the token and the
        // user's fields.
        JSONObject data = new JSONObject(http("POST", backend.adminBase() + role + "/authen",
                "email=" + enc(user.getString("email")) + "&password=" + user.getString("password") + "&device=android"))
                .getJSONArray("data").getJSONObject(0);
        String apiUrl = data.getString("api_url");
        String token = data.getString("token");
        // 1234 is the passcode that the passcode-screen tests type as the correct one.
        http("POST", apiUrl + "/" + role + "/set_passcode", "token=" + token + "&key=" + data.getString("key")
                + "&email=" + enc(data.getString("email")) + "&passcode=1234&device=android");
        String label = adminLabel();
        prefs().edit()
                .putString("token", token)
                .putString("key", data.getString("key"))
                .putString("email", data.getString("email"))
                .putString("api_url", apiUrl)
                .putString("role", data.getString("type"))
                .putString("lease_id", data.getJSONArray("rooms").getJSONObject(0).getString("lease_id"))
                .putString("admin_label", label)
                .putString("client_label", label)
                .putString("lang", lang)
                .commit();
    }

    /** Calls the backend directly, outside the app; the body is form-encoded. */
    protected static String http(String method, String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws for a status of 400 or more, so the error body is read instead.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    protected static String enc(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }
}
