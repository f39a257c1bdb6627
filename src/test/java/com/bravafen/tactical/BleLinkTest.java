/*
 * Exercises BleLink through MainActivity. The test calls Robolectric's GATT server and scan
 * callbacks by hand, in the order the other phone's actions would trigger them. Helpers open a
 * room, build advertisements that carry a room code as service data, and record the statuses the
 * server answers with. The tests cover the host accepting only its first connected bonded peer and
 * only plain writes, the joiner listing rooms, bonding and swapping packets, Bluetooth being off,
 * and the scan and join timers.
 */
package com.bravafen.tactical;

import static com.bravafen.tactical.MainActivityTest.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.IBluetoothGatt;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

// Robolectric's Bluetooth shadows are this phone's stack; the test plays the other phone.
@RunWith(RobolectricTestRunner.class)
public class BleLinkTest {
    /**
     * The plain packet {"v":1} that MainActivity hands to BleLink. It serves both as what the peer
     * writes and as what a read must return.
     */
    static final byte[] PACKET = "{\"v\":1}".getBytes(StandardCharsets.UTF_8);
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * The initializer below enables Bluetooth only after the activity is built, since initializers
     * run in textual order.
     */
    final BluetoothAdapter adapter = activity.ble.adapter;
    final BluetoothDevice peer = adapter.getRemoteDevice("00:11:22:33:44:55");
    { shadowOf(adapter).setEnabled(true); }

    /**
     * Runs only the tasks that are already due and does not move the clock, so the 15 s and 20 s
     * timers never fire here.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    static String text(android.widget.TextView view) { return view.getText().toString(); }
    // The shadow keeps no response status, so the server's binder records them.
    static List<Integer> statuses(BluetoothGattServer server) {
        List<Integer> statuses = new ArrayList<>();
        // Replaces the server's binder with a proxy that records the status argument of each
        // sendResponse and ignores every other call. Call it after host() and before the requests
        // whose statuses are checked.
        ReflectionHelpers.setField(server, "mServerIf", 1);
        ReflectionHelpers.setField(server, "mService", Proxy.newProxyInstance(IBluetoothGatt.class.getClassLoader(),
                new Class<?>[] {IBluetoothGatt.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendResponse")) statuses.add((Integer) args[3]);
                    return null;
                }));
        return statuses;
    }
    // Taps "host a room" and has the stack report the service added, so the room advertises.
    static BluetoothGattServer host(MainActivity activity) {
        click(activity, "방 열기");
        BluetoothGattServer server = activity.ble.server;
        // Status 0 means success. getService must already return the room's service, so the click
        // is what added it.
        shadowOf(server).getGattServerCallback().onServiceAdded(0, server.getService(BleLink.SERVICE));
        idle();
        return server;
    }
    // An advertisement whose service data for the room's service UUID is the given text.
    static ScanResult result(BluetoothDevice device, String data) {
        byte[] d = data.getBytes(StandardCharsets.UTF_8);
        // Builds one AD structure: a length byte counting the type byte, the 16 UUID bytes and the
        // data, then type 0x21 (service data with a 128-bit UUID), then the UUID least significant
        // byte first. For "0427" the length byte is 21 and the buffer is 22 bytes.
        ByteBuffer b = ByteBuffer.allocate(18 + d.length).order(ByteOrder.LITTLE_ENDIAN).put((byte) (17 + d.length)).put((byte) 0x21)
                .putLong(BleLink.SERVICE.getLeastSignificantBits()).putLong(BleLink.SERVICE.getMostSignificantBits()).put(d);
        return new ScanResult(device, ScanRecord.parseFromBytes(b.array()), -50, 0);
    }

    @Test public void hostOpensARoomAndLinksOnlyTheBondedPeer() {
        BluetoothGattServer server = host(activity);
        ShadowBluetoothGattServer shadow = shadowOf(server);
        BluetoothGattServerCallback stack = shadow.getGattServerCallback();
        BluetoothGattCharacteristic data = server.getService(BleLink.SERVICE).getCharacteristic(BleLink.DATA);
        List<Integer> statuses = statuses(server);
        assertTrue(text(activity.status), text(activity.status).matches("방 코드 [0-9]{4} · .*"));

        BluetoothDevice stranger = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(peer).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(stranger).setBondState(BluetoothDevice.BOND_BONDED);
        // peer connects before stranger, so stranger is the second device even though both are
        // bonded.
        stack.onConnectionStateChange(peer, 0, BluetoothProfile.STATE_CONNECTED);
        stack.onConnectionStateChange(stranger, 0, BluetoothProfile.STATE_CONNECTED);
        // stranger's write and read, the prepared write and the write at offset 1 must all be
        // refused, so link stays empty.
        stack.onCharacteristicWriteRequest(stranger, 1, data, false, true, 0, PACKET);
        stack.onCharacteristicReadRequest(stranger, 2, 0, data);
        stack.onCharacteristicWriteRequest(peer, 3, data, true, true, 0, PACKET);
        stack.onCharacteristicWriteRequest(peer, 4, data, false, true, 1, PACKET);
        idle();
        assertEquals("", text(activity.link));
        stack.onCharacteristicWriteRequest(peer, 5, data, false, true, 0, PACKET);
        stack.onCharacteristicReadRequest(peer, 6, 0, data);
        idle();
        assertEquals("BLE 연결됨 · 이 폰이 방장입니다.", text(activity.link));
        // One status per response, in request order: 5 for both of stranger's requests, 6 for the
        // prepared write and the offset write, and 0 for peer's plain write and read.
        assertEquals(List.of(5, 5, 6, 6, 0, 0), statuses);
        // The sixth response, which answers read 6, carries the host's outgoing packet.
        assertArrayEquals(PACKET, shadow.getResponses().get(5));
        assertTrue(shadow.isConnectionCancelled(stranger));
    }

    @Test public void findListsRoomsAndJoinBondsThenExchangesPackets() {
        click(activity, "방 찾기");
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:77");
        // A repeated advertisement from peer plus a non-numeric code from other must still produce
        // only one button, labelled 0427.
        activity.ble.scanCallback.onScanResult(1, result(peer, "0427"));
        activity.ble.scanCallback.onScanResult(1, result(peer, "0427"));
        activity.ble.scanCallback.onScanResult(1, result(other, "ab12"));
        idle();
        assertEquals(1, activity.rooms.getChildCount());
        assertEquals("0427", text((android.widget.Button) activity.rooms.getChildAt(0)));

        // Makes createBond succeed, so tapping the room starts pairing and shows the pairing
        // prompt.
        shadowOf(peer).setCreatedBond(true);
        activity.rooms.getChildAt(0).performClick();
        assertEquals("두 폰의 블루투스 페어링 요청을 확인하세요.", text(activity.status));
        shadowOf(peer).setBondState(BluetoothDevice.BOND_BONDED);
        // The bond-state broadcast carrying BOND_BONDED lets the join go on to a GATT connection,
        // which sets ble.client.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, peer).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        idle();
        // The host's side: its characteristic keeps what is written and answers every read with the
        // host's packet.
        BluetoothGatt gatt = activity.ble.client;
        List<byte[]> written = new ArrayList<>();
        BluetoothGattService service = new BluetoothGattService(BleLink.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Properties 10 are PROPERTY_READ | PROPERTY_WRITE. The overrides record each write and
        // return a fixed host packet on every read.
        service.addCharacteristic(new BluetoothGattCharacteristic(BleLink.DATA, 10, 0) {
            @Override public boolean setValue(byte[] value) { return written.add(value); }
            @Override public byte[] getValue() { return "{\"v\":1,\"host\":true}".getBytes(StandardCharsets.UTF_8); }
        });
        shadowOf(gatt).addDiscoverableService(service);
        // The connection notice sets off discovery, then the joiner's write, then its read of the
        // host packet.
        shadowOf(gatt).notifyConnection(peer.getAddress());
        idle();
        assertArrayEquals(PACKET, written.get(0));
        assertEquals("BLE 연결됨 · 이 폰이 참가자입니다.", text(activity.link));
        click(activity, "연결 종료");
        assertTrue(shadowOf(gatt).isClosed());
    }

    // As on a phone, stopping a scan with Bluetooth off throws.
    @Implements(BluetoothLeScanner.class)
    public static class OffScanner extends ShadowBluetoothLeScanner {
        @Implementation @Override protected void stopScan(ScanCallback callback) {
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) throw new IllegalStateException("BT Adapter is not turned ON");
            super.stopScan(callback);
        }
    }

    @Config(shadows = OffScanner.class)
    @Test public void bluetoothOffShowsTheLinksOwnMessage() {
        // With Bluetooth off, both buttons must end on the message instead of throwing.
        shadowOf(adapter).setEnabled(false);
        click(activity, "방 열기");
        assertEquals("휴대폰 설정에서 블루투스를 켜 주세요.", text(activity.status));
        activity.status.setText("");
        click(activity, "방 찾기");
        assertEquals("휴대폰 설정에서 블루투스를 켜 주세요.", text(activity.status));

        // Bluetooth goes off during a scan: the 15 s end, a room tap and a new scan still answer.
        shadowOf(adapter).setEnabled(true);
        click(activity, "방 찾기");
        activity.ble.scanCallback.onScanResult(1, result(peer, "0427"));
        // Bluetooth is turned off mid-scan, so the timer's stopScan throws in OffScanner and the
        // screen must still move on.
        shadowOf(adapter).setEnabled(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("본선에 표시된 코드를 선택하세요.", text(activity.status));
        activity.rooms.getChildAt(0).performClick();
        assertEquals("페어링을 시작하지 못했습니다.", text(activity.status));
        shadowOf(adapter).setEnabled(true);
        // A scan is left running when Bluetooth goes off, and the next tap must still show the
        // message.
        click(activity, "방 찾기");
        shadowOf(adapter).setEnabled(false);
        click(activity, "방 찾기");
        assertEquals("휴대폰 설정에서 블루투스를 켜 주세요.", text(activity.status));
    }

    @Test public void timersEndTheScanAndAStalledJoin() {
        click(activity, "방 찾기");
        activity.ble.scanCallback.onScanResult(1, result(peer, "0427"));
        // After 15 s the scan ends and shows its pick-a-code message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("본선에 표시된 코드를 선택하세요.", text(activity.status));
        shadowOf(peer).setBondState(BluetoothDevice.BOND_BONDED);
        // peer is already bonded, so no pairing step waits. Because no connection ever comes, the
        // join gives up with the timeout message after 20 s.
        activity.rooms.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals("연결 시간이 초과됐습니다. 방을 다시 검색하세요.", text(activity.status));
    }
}
