/*
 * Drives ArpaFeed through MainActivity's fields and buttons, against an HTTP server named by the
 * arpa.address and arpa.key system properties. The server's answer is changed by rewriting the
 * arpa.frame file. connect fills both fields and taps connect, and waitFor lets the feed's thread
 * and the main looper run until a condition holds. The tests cover frames following the file until
 * disconnect, the messages for bad input, and which URLs endpoint accepts.
 */
package com.bravafen.tactical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static com.bravafen.tactical.MainActivityTest.click;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Runs against the field server's stand-in on the test host that .ci/test brings up.
@RunWith(RobolectricTestRunner.class)
public class ArpaFeedTest {
    static final String ERROR = "사설 IPv4 주소(http://주소:포트)와 32자리 연결 키를 확인하세요.";
    final String address = System.getProperty("arpa.address"), key = System.getProperty("arpa.key");
    /**
     * If the arpa.frame property is missing, Path.of throws, so every test fails while the class
     * is being constructed.
     */
    final Path frameFile = Path.of(System.getProperty("arpa.frame"));
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    void connect(String address, String key) {
        activity.address.setText(address); activity.key.setText(key);
        // Cleared first so that the assertion sees the message from this click, not one left over
        // from an earlier pass of the loop.
        activity.arpaStatus.setText("");
        click(activity, "ARPA 연결");
    }
    // The feed's request runs on its own thread, so real time passes while the main looper idles.
    boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs at most 100 rounds of 50 ms real sleep plus 250 ms of looper time, which is about 5
        // s real and 25 s simulated. A false result means the condition never held.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); }
        return done.getAsBoolean();
    }

    @Test public void showsTheFieldServersLatestFrameUntilDisconnected() throws Exception {
        Files.writeString(frameFile, "{\"targets\":[{\"id\":1}]}");
        connect(address, key);
        assertTrue(waitFor(() -> activity.frame.getText().toString().equals("{\"targets\":[{\"id\":1}]}")));
        assertEquals("현장 서버 연결 · 유효한 관측 대기", activity.arpaStatus.getText().toString());
        Files.writeString(frameFile, "{\"targets\":[{\"id\":2}]}");
        assertTrue(waitFor(() -> activity.frame.getText().toString().equals("{\"targets\":[{\"id\":2}]}")));
        click(activity, "ARPA 해제");
        Files.writeString(frameFile, "{\"targets\":[{\"id\":3}]}");
        // Deliberately runs the whole budget, so that a feed still polling would have time to show
        // id 3.
        waitFor(() -> false);
        assertEquals("{\"targets\":[{\"id\":2}]}", activity.frame.getText().toString());
    }

    @Test public void mistakesShowTheFeedsOwnLines() throws Exception {
        // The empty key, the public address and the loopback address must each be rejected
        // immediately, without any waiting.
        for (String[] wrong : new String[][] {{address, ""}, {"http://8.8.8.8:8080", key}, {"http://127.0.0.1:8080", key}}) {
            connect(wrong[0], wrong[1]);
            assertEquals(ERROR, activity.arpaStatus.getText().toString());
        }
        // The key is well formed but wrong, so the server refuses it: only the waiting message
        // shows and no frame arrives.
        connect(address, "0123456789abcdef0123456789abcdef");
        assertTrue(waitFor(() -> activity.arpaStatus.getText().toString().equals("서버 연결 대기 · 같은 Wi-Fi와 연결 키를 확인하세요.")));
        assertEquals("", activity.frame.getText().toString());
    }

    @Test public void endpointTakesOnlyPlainHttpToPrivateIpv4() throws Exception {
        assertEquals("http://10.0.0.1:8080/api/arpa/frame", ArpaFeed.endpoint(" http://10.0.0.1:8080 ").toString());
        for (String ok : new String[] {"http://10.255.255.255/", "http://172.16.0.1:1", "http://172.31.0.1:65535", "http://192.168.0.1"})
            ArpaFeed.endpoint(ok);
        // Must be rejected: https, user info, a query, a fragment, a path, ports 0 and 65536, five
        // octets or an empty one, 256, leading zeros, and hosts just outside 10/8, 172.16/12 and
        // 192.168/16.
        for (String bad : new String[] {"https://10.0.0.1", "http://u@10.0.0.1", "http://10.0.0.1/?q", "http://10.0.0.1/#f",
                "http://10.0.0.1/x", "http://10.0.0.1:0", "http://10.0.0.1:65536", "http://10.0.0.1.5", "http://10.0.0.",
                "http://10.0.0.256", "http://10.0.0.0001", "http://172.15.0.1", "http://172.32.0.1", "http://192.169.0.1", "http://11.0.0.1"})
            assertThrows(bad, IllegalArgumentException.class, () -> ArpaFeed.endpoint(bad));
    }
}
