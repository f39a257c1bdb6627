/*
 * Builds one scrolling screen in code and ties it to BleLink, UwbRanger and ArpaFeed. The buttons
 * call into the parts, and the callbacks below write each part's results into the TextView fields.
 * A BLE connection hands the host role to UwbRanger.prepare, and UWB offers travel in both
 * directions inside the BLE packet under "uwb".
 */
package com.bravafen.tactical;

import static android.Manifest.permission.BLUETOOTH_ADVERTISE;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static android.Manifest.permission.UWB_RANGING;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

// The start: one screen for the BLE room, the UWB ranging over it and the ARPA feed. Each part
// reports back here as its Listener or Sink, on the main thread.
public class MainActivity extends Activity implements BleLink.Listener, UwbRanger.Listener, ArpaFeed.Sink {
    BleLink ble;
    UwbRanger uwb;
    ArpaFeed arpa;
    TextView status, link, uwbState, diagnostics, range, arpaStatus, frame;
    EditText address, key;
    LinearLayout rooms;

    /**
     * The JSONObject of the given key/value pairs, for the parts' events and packets.
     */
    static JSONObject object(Object... pairs) {
        JSONObject o = new JSONObject();
        // Arguments are read two at a time, as key then value. An odd count throws
        // ArrayIndexOutOfBoundsException, a repeated key keeps the later value, and a
        // JSONException is rethrown unchecked. For example, object("v", 1, "uwb", offer) gives
        // {"v":1,"uwb":{…}}.
        try { for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]); }
        catch (JSONException e) { throw new IllegalArgumentException(e); }
        return o;
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        // status must stay a sibling of the buttons, because the tests' click helper finds the
        // buttons through status.getParent().
        status = text(root, "방을 열거나 주변 방을 찾으세요.");
        // BleLink.stop() resets its outgoing packet, so the packet ("v" 1) is handed over again.
        button(root, "방 열기", v -> { ble.host(); ble.setData(object("v", 1)); });
        // The old room buttons are removed first, so the list shows only the rooms from this scan.
        button(root, "방 찾기", v -> { rooms.removeAllViews(); ble.scan(); ble.setData(object("v", 1)); });
        // UWB stops along with BLE because its offers travel over the BLE link. The ARPA feed
        // keeps running.
        button(root, "연결 종료", v -> { ble.stop(); uwb.stop(); link.setText(""); });
        rooms = new LinearLayout(this); rooms.setOrientation(LinearLayout.VERTICAL); root.addView(rooms);
        link = text(root, ""); uwbState = text(root, ""); diagnostics = text(root, ""); range = text(root, "");
        address = field(root, "http://사설 IPv4 주소:포트"); key = field(root, "32자리 연결 키");
        button(root, "ARPA 연결", v -> arpa.start(address.getText().toString(), key.getText().toString()));
        button(root, "ARPA 해제", v -> arpa.stop());
        arpaStatus = text(root, ""); frame = text(root, "");
        ScrollView scroll = new ScrollView(this); scroll.addView(root); setContentView(scroll);
        // The parts are created only after every view exists, so no callback can find its target
        // view missing.
        ble = new BleLink(this, this); uwb = new UwbRanger(this, this); arpa = new ArpaFeed(this);
        // The answer arrives asynchronously, and onCreate does not wait for it.
        requestPermissions(new String[] {BLUETOOTH_SCAN, BLUETOOTH_ADVERTISE, BLUETOOTH_CONNECT, UWB_RANGING}, 1);
    }

    @Override protected void onDestroy() { ble.destroy(); arpa.destroy(); uwb.stop(); super.onDestroy(); }

    TextView text(ViewGroup parent, String value) { TextView v = new TextView(this); v.setText(value); parent.addView(v); return v; }
    EditText field(ViewGroup parent, String hint) { EditText v = new EditText(this); v.setHint(hint); parent.addView(v); return v; }
    Button button(ViewGroup parent, String label, View.OnClickListener click) {
        Button v = new Button(this); v.setText(label); v.setOnClickListener(click); parent.addView(v); return v;
    }

    @Override public void status(String state, String message) {
        status.setText(message);
        if ("error".equals(state)) { uwb.stop(); link.setText(""); }
    }
    /**
     * There is no duplicate check here, yet the scan test expects only one button for a repeated
     * advertisement. The captured id makes the tap join that device.
     */
    @Override public void found(String id, String room) { button(rooms, room, v -> ble.join(id)); }
    // The room's host is the UWB controller.
    @Override public void connected(boolean host) {
        link.setText(host ? "BLE 연결됨 · 이 폰이 방장입니다." : "BLE 연결됨 · 이 폰이 참가자입니다.");
        uwb.prepare(host);
    }
    /**
     * optJSONObject gives null when "uwb" is absent or is not an object, so a plain {"v":1} packet
     * changes nothing.
     */
    @Override public void packet(JSONObject packet) { JSONObject offer = packet.optJSONObject("uwb"); if (offer != null) uwb.receive(offer); }

    @Override public void offer(JSONObject offer) { ble.setData(object("v", 1, "uwb", offer)); }
    @Override public void event(JSONObject event) {
        switch (event.optString("type")) {
            case "uwb": uwbState.setText(event.optString("state") + " · " + event.optString("message")); break;
            case "uwbDiagnostics": diagnostics.setText(event.optString("message")); break;
            // Locale.US keeps a decimal point on every device. isNull drops the angle when azimuth
            // is missing or JSON null. For example, distance 1.5 and azimuth -20 give 거리 1.50 m ·
            // 각도 -20.0°.
            case "range": range.setText(String.format(Locale.US, "거리 %.2f m", event.optDouble("distance"))
                    + (event.isNull("azimuth") ? "" : String.format(Locale.US, " · 각도 %.1f°", event.optDouble("azimuth")))); break;
            default:
        }
    }

    /**
     * frame changes only when json is non-null, so the last frame stays on screen after an error
     * or a disconnect.
     */
    @Override public void accept(String json, String message) { arpaStatus.setText(message); if (json != null) frame.setText(json); }
}
