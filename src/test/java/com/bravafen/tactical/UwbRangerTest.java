/*
 * Tests UwbRanger on its own with a listener that records events and offers, and once end to end
 * over a BLE room hosted by MainActivity. lastOffer parses the newest recorded offer, and last
 * returns a field of the newest event of a given type, or null if there is none. The tests cover
 * the offer and ack handshake in both roles, rejection of mismatched or malformed offers,
 * filtering of readings, and the messages for missing hardware, timeouts and suspension.
 */
package com.bravafen.tactical;

import static com.bravafen.tactical.BleLinkTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.nearby.uwb.RangingMeasurement;
import com.google.android.gms.nearby.uwb.RangingPosition;
import com.google.android.gms.tasks.TaskExecutors;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

// The Nearby UWB stand-in is this phone's chip; the test plays the other phone and its readings.
@RunWith(RobolectricTestRunner.class)
public class UwbRangerTest {
    final Application app = RuntimeEnvironment.getApplication();
    final List<JSONObject> events = new ArrayList<>(), offers = new ArrayList<>();
    final UwbRanger ranger = new UwbRanger(app, new UwbRanger.Listener() {
        // Stores the offer as a string, so later changes to that object cannot alter what was
        // recorded.
        @Override public void offer(JSONObject offer) { offers.add(MainActivity.object("copy", offer.toString())); }
        @Override public void event(JSONObject event) { events.add(event); }
    });
    { shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.uwb", true); }

    // A controlee's offer; the host's adds the session's key, sid and channel.
    static JSONObject controlee() throws Exception {
        return new JSONObject("{\"rev\":2,\"a\":\"AQI=\",\"cfg\":[4,1],\"rates\":[3],\"slots\":[2],\"aoa\":true}");
    }
    static JSONObject host() throws Exception {
        // sid 7 is the value the controlee must ack.
        return controlee().put("key", "AAECAwQFBgcICQoLDA0ODw==").put("sid", 7).put("ch", 9).put("pre", 10);
    }
    static RangingPosition position(float distance, float azimuth) {
        // Carries distance and azimuth only, with no elevation.
        return new RangingPosition(new RangingMeasurement(distance), new RangingMeasurement(azimuth), null, 0);
    }
    JSONObject lastOffer() throws Exception { return new JSONObject(offers.get(offers.size() - 1).getString("copy")); }
    String last(String type, String field) {
        for (int i = events.size() - 1; i >= 0; i--) if (events.get(i).optString("type").equals(type)) return events.get(i).optString(field);
        return null;
    }

    @Test public void hostRangesWithTheJoinedPeerAndShowsDistanceAndAngle() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.ble.adapter).setEnabled(true);
        BluetoothDevice peer = activity.ble.adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(peer).setBondState(BluetoothDevice.BOND_BONDED);
        BluetoothGattServer server = BleLinkTest.host(activity);
        BluetoothGattServerCallback stack = shadowOf(server).getGattServerCallback();
        BluetoothGattCharacteristic data = server.getService(BleLink.SERVICE).getCharacteristic(BleLink.DATA);
        stack.onConnectionStateChange(peer, 0, BluetoothProfile.STATE_CONNECTED);
        stack.onCharacteristicWriteRequest(peer, 1, data, false, false, 0, BleLinkTest.PACKET);
        idle();
        stack.onCharacteristicReadRequest(peer, 2, 0, data);
        idle();
        List<byte[]> responses = shadowOf(server).getResponses();
        // The sid is the ranger's own choice, so it is read back from the host's last packet.
        int sid = new JSONObject(new String(responses.get(responses.size() - 1), StandardCharsets.UTF_8)).getJSONObject("uwb").getInt("sid");
        // The reply acks that sid. Without the ack, the host does not start ranging.
        byte[] reply = MainActivity.object("v", 1, "uwb", controlee().put("ack", sid)).toString().getBytes(StandardCharsets.UTF_8);
        stack.onCharacteristicWriteRequest(peer, 3, data, false, false, 0, reply);
        idle();
        // Called directly, with no device, in place of the ranging client.
        activity.uwb.callback.onRangingResult(null, position(1.5f, -20f));
        idle();
        assertEquals("거리 1.50 m · 각도 -20.0°", activity.range.getText().toString());
        assertEquals("live · UWB 거리·각도 수신 중", activity.uwbState.getText().toString());
    }

    @Test public void handshakeStartsOnlyOnCommonValidParameters() throws Exception {
        // As controlee, its own offer has no sid. It answers the host's offer with ack 7, and
        // ranging starts.
        ranger.prepare(false); idle();
        assertFalse(lastOffer().has("sid"));
        ranger.receive(host()); idle();
        assertEquals(7, lastOffer().getInt("ack"));
        assertTrue(ranger.started);

        ranger.prepare(true); idle();
        // As host, a controlee offer without an ack is not enough; an ack of the host's own sid is
        // what starts ranging.
        ranger.receive(controlee()); idle();
        assertFalse(ranger.started);
        ranger.receive(controlee().put("ack", lastOffer().getInt("sid"))); idle();
        assertTrue(ranger.started);

        ranger.prepare(false); idle();
        // rev 1 against the local rev 2 gives the version-mismatch message.
        ranger.receive(host().put("rev", 1)); idle();
        assertEquals("앱 버전이 다릅니다. 두 폰 모두 최신 동일 버전으로 업데이트하고 다시 연결하세요.", last("uwb", "message"));
        // cfg [2] shares nothing with the local [4,1]. The altered key and the altered a are
        // rejected as invalid. detail holds the exception's simple name and message.
        Object[][] wrong = {{"cfg", new JSONArray(List.of(2)), "IllegalArgumentException: No common cfg"},
                {"key", "AAEC", "IllegalArgumentException: Invalid UWB offer"}, {"a", "AQID", "IllegalArgumentException: Invalid UWB offer"}};
        for (Object[] w : wrong) {
            ranger.prepare(false); idle();
            ranger.receive(host().put((String) w[0], w[1])); idle();
            assertFalse(ranger.started);
            assertEquals(w[2], last("uwb", "detail"));
        }

        ranger.local = new JSONObject("{\"rates\":[1,2,3]}"); ranger.peer = new JSONObject("{\"rates\":[2,1]}");
        // The candidates are 3, 1, 2. 3 is absent from the peer's [2,1], and the expected result
        // is 1, not the peer's first choice 2.
        assertEquals(1, ranger.common("rates", 3, 1, 2));
    }

    @Test public void readingsKeepOnlyUsableDistancesAndAngles() throws Exception {
        ranger.prepare(false); idle();
        ranger.receive(host()); idle();
        // A negative distance and a NaN distance are both dropped, so no range is counted.
        ranger.callback.onRangingResult(null, position(-1f, 10f));
        ranger.callback.onRangingResult(null, position(Float.NaN, 10f));
        idle();
        assertEquals(0, ranger.rangeCount);
        ranger.callback.onRangingResult(null, position(2f, 10f)); idle();
        assertEquals("UWB 각도 수신 중 · 도 단위, 범위 −90°~90°", last("uwbDiagnostics", "message"));
        // 120° lies outside −90° to 90°, so the reading keeps its distance but counts once as a
        // missing azimuth and once as an invalid one.
        ranger.callback.onRangingResult(null, position(2f, 120f)); idle();
        assertEquals("missing", ranger.azimuthState);
        assertEquals(1, ranger.missingAzimuthCount);
        assertEquals(1, ranger.invalidAzimuthCount);
        // optString renders a JSON null azimuth as the string "null".
        assertEquals("null", last("range", "azimuth"));
        assertEquals("거리만 수신 중 · 마지막 각도는 현재 위치 계산에 사용하지 않습니다.", last("uwbDiagnostics", "message"));
    }

    @Test public void errorsAndTimersReportTheirLines() throws Exception {
        // Without the UWB feature, prepare reports the problem at once, with no idling.
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.uwb", false);
        ranger.prepare(true);
        assertEquals("이 기기는 UWB 거리 측정을 지원하지 않습니다.", last("uwb", "message"));
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.uwb", true);

        // The Nearby service never answers: the results it has queued are dropped.
        ranger.prepare(true);
        ((Handler) ReflectionHelpers.getField(TaskExecutors.MAIN_THREAD, "zza")).removeCallbacksAndMessages(null);
        // The queued results were removed from the main-thread executor's handler, so only the 12
        // s timer is left to answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertEquals("UWB 준비 응답이 12초 동안 없습니다. 두 폰에서 연결을 종료하고 다시 연결하세요.", last("uwb", "message"));

        ranger.prepare(false); idle();
        ranger.receive(host());
        // The controlee gets no reading within 15 s, so its timer reports the state timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("timeout", last("uwb", "state"));

        // Reason 3 appears in the message exactly as given, and readings after the suspension are
        // ignored.
        ranger.callback.onRangingSuspended(null, 3); idle();
        assertEquals("UWB 측정 중단 (사유 3) · 양쪽에서 연결을 종료한 뒤 다시 연결하세요.", last("uwb", "message"));
        ranger.callback.onRangingResult(null, position(1f, 0f)); idle();
        assertEquals(0, ranger.rangeCount);
        // A new prepare clears the failed flag.
        ranger.prepare(false); idle();
        assertFalse(ranger.failed);
    }
}
