/*
 * Runs a two-phone Bluetooth LE link. The host opens a GATT server with one encrypted read/write
 * characteristic and advertises a random room code once the service is registered. The joiner
 * scans for 15 seconds, bonds with the chosen host, raises the MTU, discovers the service, then
 * loops: write its packet, read the host's packet, wait 120 ms, repeat. Every platform callback is
 * posted to the main looper and checked against `generation`, which `stop()` bumps so that events
 * from a torn-down session are ignored. Version-1 JSON packets go to the listener, and the first
 * one also reports `connected`.
 */
package com.bravafen.tactical;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

// BLE link between two phones: the host runs a GATT server and advertises a four-digit room code;
// the joiner scans, bonds with the chosen host, then repeatedly writes its packet and reads the
// host's. Only the bonded peer may read or write the characteristic.
final class BleLink {
    /**
     * Service UUID used in the advertisement, the scan filter and service lookup on the joiner.
     */
    final static UUID SERVICE = UUID.fromString("9bd70001-6dec-4804-a824-4d4d55545742");
    /**
     * UUID of the only characteristic; both sides refuse or ignore any other.
     */
    final static UUID DATA = UUID.fromString("9bd70002-6dec-4804-a824-4d4d55545742");
    final Context context;
    final Listener listener;
    final BluetoothAdapter adapter;
    /**
     * Callbacks arrive on binder threads and are re-posted here, so all fields below are only
     * touched on the main thread.
     */
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Hosts found by the current scan, keyed by device address; `join` resolves ids from here and
     * `stop` clears it.
     */
    final Map<String, BluetoothDevice> seen = new HashMap<>();
    BluetoothLeScanner scanner;
    ScanCallback scanCallback;
    BluetoothLeAdvertiser advertiser;
    AdvertiseCallback advertiseCallback;
    BluetoothGattServer server;
    BluetoothGatt client;
    /**
     * On the host, `peer` is the first device to connect; on the joiner it is the chosen host.
     * `pendingBond` is the device whose bonding the receiver is waiting for.
     */
    BluetoothDevice peer, pendingBond;
    BluetoothGattCharacteristic characteristic;
    /**
     * Packet served to read requests or written on each poll; `stop` resets it to an empty object.
     */
    JSONObject outgoing = new JSONObject();
    /**
     * Session counter: each callback captures it at creation and does nothing once `stop` has
     * incremented it.
     */
    int generation;
    /**
     * Elapsed-realtime stamp of service discovery or the last successful read, used by the reply
     * watchdog in `poll`.
     */
    long lastReply;
    /**
     * `reported` becomes true with the first valid packet, so `connected` fires once per session.
     */
    boolean host, active, reported;

    interface Listener { void status(String state, String message); void found(String id, String room); void connected(boolean host); void packet(JSONObject packet); }

    /**
     * Only the final states of the awaited device matter; intermediate states such as bonding, and
     * other devices, are ignored.
     */
    final private BroadcastReceiver bonds = new BroadcastReceiver() { @Override public void onReceive(Context c, Intent i) {
        BluetoothDevice d = i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (pendingBond == null || d == null || !d.equals(pendingBond)) return;
        int b = i.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0);
        // `pendingBond` is cleared before connecting so `join` accepts no second selection while
        // the GATT client is being created.
        if (b == BluetoothDevice.BOND_BONDED) { pendingBond = null; connectGatt(d); }
        else if (b == BluetoothDevice.BOND_NONE) { pendingBond = null; fail("페어링이 취소되었습니다. 방을 다시 선택하세요."); }
    } };

    /**
     * Registers the bond receiver for the object's lifetime, so `destroy` must be called to
     * unregister it; `adapter` stays null when no Bluetooth manager exists.
     */
    BleLink(Context c, Listener l) {
        context = c; listener = l;
        BluetoothManager m = (BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = m == null ? null : m.getAdapter();
        IntentFilter f = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        context.registerReceiver(bonds, f);
    }
    void setData(JSONObject data) { outgoing = data; }
    /**
     * Checked at the start of `host` and `scan`; the error is reported directly instead of through
     * `fail`.
     */
    boolean ready() { if (adapter != null && adapter.isEnabled()) return true; listener.status("error", "휴대폰 설정에서 블루투스를 켜 주세요."); return false; }

    /**
     * `stop` runs first so `gen` captures the new session's number, and callbacks of any earlier
     * server are already stale.
     */
    void host() {
        stop(); if (!ready()) return; host = true; active = true; final int gen = generation;
        BluetoothManager m = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        server = m.openGattServer(context, new BluetoothGattServerCallback() {
            // Advertising starts only once the service is registered, so a joiner never finds a
            // room without the characteristic.
            @Override public void onServiceAdded(int s, BluetoothGattService addedService) { main.post(() -> { if (gen != generation) return; if (s == BluetoothGatt.GATT_SUCCESS) advertise(); else fail("BLE 서비스를 열지 못했습니다."); }); }
            // Only one peer is served: a second device is disconnected. If the peer drops before
            // any packet arrived, the slot is simply freed for another joiner; after that, the
            // session fails.
            @Override public void onConnectionStateChange(BluetoothDevice d, int s, int n) { main.post(() -> { if (gen != generation)
                    return;
                if (n == BluetoothProfile.STATE_CONNECTED) {
                    if (peer != null && !peer.equals(d))
                        server.cancelConnection(d);
                    else
                        peer = d;
                } else if (peer != null && peer.equals(d)) {
                    if (reported)
                        fail("상대선 연결이 끊겼습니다. 방을 다시 열어 주세요.");
                    else
                        peer = null;
                }
            });
            }

            @Override
            public void onCharacteristicReadRequest(BluetoothDevice d, int r, int offset, BluetoothGattCharacteristic ch) { main
                    .post(() -> {
                        // `server` may already be closed by `stop` even though the generation
                        // check passed earlier in the queue.
                        if (gen != generation || server == null)
                            return;
                        // Anyone but the bonded peer, or a request for another characteristic, gets
                        // GATT_INSUFFICIENT_AUTHENTICATION.
                        if (!allowed(d) || !DATA.equals(ch.getUuid())) {
                            server.sendResponse(d, r, BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION, offset, null);
                            return;
                        }
                        // Example: a 300-byte packet read at offset 300 returns zero bytes, while
                        // offset 301 yields `GATT_INVALID_OFFSET`.
                        byte[] b = payload();
                        // An offset equal to the length returns an empty tail, which ends a long
                        // read.
                        if (offset > b.length)
                            server.sendResponse(d, r, BluetoothGatt.GATT_INVALID_OFFSET, offset, null);
                        else
                            server.sendResponse(d, r, BluetoothGatt.GATT_SUCCESS, offset, Arrays.copyOfRange(b, offset, b.length));
                    });
            }

            @Override
            public void onCharacteristicWriteRequest(BluetoothDevice d, int r, BluetoothGattCharacteristic ch, boolean pr, boolean resp, int off, byte[] v) { main
                    .post(() -> {
                        if (gen != generation || server == null)
                            return;
                        // Prepared or offset writes are refused as GATT_REQUEST_NOT_SUPPORTED, so
                        // each packet must arrive whole in one write of at most 512 bytes.
                        int s = allowed(d) ? (pr || off != 0 || v.length > 512 || !DATA.equals(ch.getUuid()) ? BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED : BluetoothGatt.GATT_SUCCESS) : BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION;
                        // Only an accepted write is parsed.
                        if (s == BluetoothGatt.GATT_SUCCESS)
                            receive(v);
                        // `receive` can run listener code that stops the link, so `server` is
                        // checked again before responding.
                        if (resp && server != null)
                            server.sendResponse(d, r, s, off, null);
                    });
            }
        });
        // `openGattServer` returns null when the server cannot be created.
        if (server == null) { fail("BLE 서버를 사용할 수 없습니다."); return; }
        BluetoothGattService svc = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The encrypted permissions make the stack require an encrypted link, in practice the bond.
        characteristic = new BluetoothGattCharacteristic(DATA, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED | BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED);
        svc.addCharacteristic(characteristic);
        // A rejected call fails at once; on acceptance the flow continues in `onServiceAdded`.
        if (!server.addService(svc)) fail("BLE 서비스를 등록하지 못했습니다.");
    }
    /**
     * Both conditions are required: being the connected peer and being bonded with this phone.
     */
    boolean allowed(BluetoothDevice d) { return peer != null && peer.equals(d) && d.getBondState() == BluetoothDevice.BOND_BONDED; }
    void advertise() {
        advertiser = adapter.getBluetoothLeAdvertiser(); if (advertiser == null) { fail("이 기기는 BLE 방 열기를 지원하지 않습니다."); return; }
        // A new code is drawn per advertisement and zero-padded, e.g. 42 becomes "0042", giving
        // four ASCII digits.
        String room = String.format(Locale.US, "%04d", new SecureRandom().nextInt(10000)); final int gen = generation;
        advertiseCallback = new AdvertiseCallback() {
            @Override public void onStartFailure(int e) { main.post(() -> { if (gen == generation) fail("BLE 방을 열지 못했습니다 (" + e + ")."); }); }
            @Override public void onStartSuccess(AdvertiseSettings s) { main.post(() -> { if (gen == generation) listener.status("hosting", "방 코드 " + room + " · 상대 폰에서 같은 코드를 선택하세요."); }); } };
        // The main advertisement carries only the service UUID, which the scan filter matches; the
        // room code travels as service data in the scan response.
        AdvertiseData data = new AdvertiseData.Builder().addServiceUuid(new ParcelUuid(SERVICE)).build();
        AdvertiseData scanResponse = new AdvertiseData.Builder().addServiceData(new ParcelUuid(SERVICE), room.getBytes(StandardCharsets.UTF_8)).build();
        // Timeout 0 keeps advertising until `stop` ends it.
        advertiser.startAdvertising(new AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(true).setTimeout(0).build(), data, scanResponse, advertiseCallback); }
    void scan() {
        stop(); if (!ready()) return; active = true; scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) { fail("BLE 검색을 사용할 수 없습니다."); return; } final int gen = generation;
        scanCallback = new ScanCallback() { @Override public void onScanResult(int t, ScanResult r) { main.post(() -> {
            // Results without exactly four bytes of service data, or with non-digit bytes, are
            // dropped; each address is reported once per scan, with the room first seen.
            if (gen != generation || r.getScanRecord() == null) return; byte[] b = r.getScanRecord().getServiceData(new ParcelUuid(SERVICE));
            if (b == null || b.length != 4) return; String id = r.getDevice().getAddress(), room = new String(b, StandardCharsets.UTF_8);
            if (!room.matches("[0-9]{4}")) return; if (!seen.containsKey(id)) { seen.put(id, r.getDevice()); listener.found(id, room); }
        }); }
            @Override
            public void onScanFailed(int e) { main.post(() -> { if (gen == generation) fail("BLE 검색 실패 (" + e + ") · 잠시 후 다시 시도하세요."); }); } };
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE)).build();
        scanner.startScan(Collections.singletonList(filter), new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
        listener.status("scanning", "주변 방을 찾고 있습니다…");
        // With Bluetooth off, stopScan throws; the scan has ended anyway.
        main.postDelayed(() -> { if (gen == generation && scanner != null) { try { scanner.stopScan(scanCallback); } catch (IllegalStateException ignore) { }
            listener.status("scanned", seen.isEmpty() ? "방을 찾지 못했습니다. 상대 폰에서 먼저 방을 여세요." : "본선에 표시된 코드를 선택하세요."); } }, 15_000); }
    void join(String id) {
        // Selections are ignored while a GATT client exists or a bond is pending.
        if (client != null || pendingBond != null) return; BluetoothDevice d = seen.get(id);
        if (d == null) { listener.status("error", "검색한 방을 선택하세요."); return; }
        // Scanning stops before connecting, and `host = false` makes `connected` report the joiner
        // role.
        try { if (scanner != null && scanCallback != null) scanner.stopScan(scanCallback); } catch (IllegalStateException ignore) { } scanner = null; scanCallback = null; host = false;
        // An existing bond skips pairing; otherwise the bond receiver calls `connectGatt` once
        // bonding completes.
        if (d.getBondState() != BluetoothDevice.BOND_BONDED) {
            pendingBond = d; listener.status("pairing", "두 폰의 블루투스 페어링 요청을 확인하세요.");
            if (!d.createBond()) fail("페어링을 시작하지 못했습니다.");
        } else connectGatt(d); }
    /**
     * `autoConnect` false makes a direct connection attempt.
     */
    void connectGatt(BluetoothDevice d) { final int gen = generation; peer = d; listener.status("connecting", "암호화 연결을 준비합니다…");
        client = d.connectGatt(context, false, new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt g, int s, int n) { main.post(() -> { if (gen != generation) return;
                // Any error status or disconnect ends the session; on connect, a 517-byte MTU is
                // requested.
                if (s != BluetoothGatt.GATT_SUCCESS || n == BluetoothProfile.STATE_DISCONNECTED) fail("BLE 연결 종료 · 다시 검색해 연결하세요.");
                else if (n == BluetoothProfile.STATE_CONNECTED && !g.requestMtu(517)) fail("BLE 전송 크기를 협상하지 못했습니다."); }); }
            @Override public void onMtuChanged(BluetoothGatt g, int m, int s) { main.post(() -> { if (gen != generation) return;
                // An MTU below 512 is rejected because packets of up to 512 bytes are sent in
                // single writes and reads.
                if (s != BluetoothGatt.GATT_SUCCESS || m < 512) fail("BLE 전송 크기가 부족합니다. 다시 연결하세요.");
                else if (!g.discoverServices()) fail("BLE 서비스 검색 실패"); }); }
            @Override public void onServicesDiscovered(BluetoothGatt g, int s) { main.post(() -> { if (gen != generation) return;
                BluetoothGattService svc = g.getService(SERVICE); characteristic = svc == null ? null : svc.getCharacteristic(DATA);
                // Setting `lastReply` first gives the watchdog a baseline before the first poll.
                if (s != BluetoothGatt.GATT_SUCCESS || characteristic == null) fail("MMU 방 서비스를 찾지 못했습니다.");
                else { lastReply = SystemClock.elapsedRealtime(); poll(); } }); }
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int s) {
                main.post(() -> {
                    if (gen != generation)
                        return;
                    // A completed write triggers the read of the same characteristic, which is the
                    // second half of each exchange.
                    if (s != BluetoothGatt.GATT_SUCCESS || !g.readCharacteristic(c))
                        fail("BLE 데이터 전송 실패 · 다시 연결하세요.");
                });
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int s) {
                // The SDK check makes sure only one of the two read overloads handles a given
                // read.
                if (Build.VERSION.SDK_INT < 33)
                    read(c.getValue(), s, gen);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v, int s) {
                read(v, s, gen);
            }
        }, BluetoothDevice.TRANSPORT_LE);
        // Fails if no valid packet arrived within 20 seconds of starting the connection.
        main.postDelayed(() -> { if (gen == generation && !reported) fail("연결 시간이 초과됐습니다. 방을 다시 검색하세요."); }, 20_000); }
    void read(byte[] v, int s, int gen) { main.post(() -> { if (gen != generation) return;
        if (s != BluetoothGatt.GATT_SUCCESS) { fail("BLE 읽기 실패 · 다시 연결하세요."); return; }
        // Each successful read refreshes the watchdog and schedules the next write 120 ms later.
        lastReply = SystemClock.elapsedRealtime(); receive(v); main.postDelayed(() -> { if (gen == generation) poll(); }, 120); }); }
    /**
     * Returns silently once the session is inactive or torn down, which ends the loop.
     */
    void poll() { if (!active || client == null || characteristic == null) return; byte[] b = payload();
        if (Build.VERSION.SDK_INT >= 33) { if (client.writeCharacteristic(characteristic, b, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) != BluetoothStatusCodes.SUCCESS) fail("BLE 전송을 시작하지 못했습니다.");
        } else { characteristic.setValue(b); characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT); if (!client.writeCharacteristic(characteristic)) fail("BLE 전송을 시작하지 못했습니다."); }
        // Watchdog: each poll checks 6.5 s later. Example: last reply at 10,000 ms, poll at
        // 10,120, check at 16,620; the 6,620 ms gap exceeds 6,000, so it fails unless a later read
        // refreshed the stamp.
        final int gen = generation; main.postDelayed(() -> { if (gen == generation && SystemClock.elapsedRealtime() - lastReply > 6_000) fail("상대 폰 응답이 없습니다. 다시 연결하세요."); }, 6_500); }
    /**
     * A packet over 512 bytes is replaced by an empty object, which lacks `v` and so is dropped by
     * the peer's `receive`.
     */
    byte[] payload() { byte[] b = outgoing.toString().getBytes(StandardCharsets.UTF_8); return b.length <= 512 ? b : "{}".getBytes(StandardCharsets.UTF_8); }
    /**
     * Oversized, malformed or non-version-1 packets are silently dropped.
     */
    void receive(byte[] b) { if (b == null || b.length > 512) return; try { JSONObject p = new JSONObject(new String(b, StandardCharsets.UTF_8));
        if (p.optInt("v") == 1) { if (!reported) { reported = true; listener.connected(host); } listener.packet(p); } } catch (JSONException ignore) { } }
    /**
     * Tears everything down before reporting, so the listener sees an idle link.
     */
    void fail(String m) { stop(); listener.status("error", m); }
    /**
     * `generation` is incremented first so any already-posted callback or timer discards itself.
     * Platform exceptions during teardown are swallowed, and every reference is nulled regardless.
     */
    void stop() { generation++; active = false; reported = false; pendingBond = null; outgoing = new JSONObject();
        try { if (scanner != null && scanCallback != null) scanner.stopScan(scanCallback); } catch (SecurityException | IllegalStateException ignore) { }
        try { if (advertiser != null && advertiseCallback != null) advertiser.stopAdvertising(advertiseCallback);
            if (client != null) { client.disconnect(); client.close(); }
            if (server != null) server.close();
        } catch (SecurityException ignore) { } scanner = null; advertiser = null; client = null; server = null; peer = null;
        characteristic = null; seen.clear(); }
    /**
     * Unlike `stop`, this also unregisters the bond receiver and drops every pending post,
     * including the scan, timeout and watchdog timers.
     */
    void destroy() { stop(); context.unregisterReceiver(bonds); main.removeCallbacksAndMessages(null); } }
