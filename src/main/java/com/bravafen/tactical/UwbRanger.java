/*
 * Runs one UWB ranging session between two phones through the Nearby UWB client and reports
 * everything as JSON through a Listener. prepare() picks the controller or controlee role. It then
 * checks availability, capabilities and the local address; the controller also gets a complex
 * channel and generates a 16-byte key and a session id. The resulting offer goes to
 * Listener.offer. The peer's offer arrives through receive(), and maybeStart() builds
 * RangingParameters once both offers and the session-id handshake are complete. A generation
 * counter, bumped by stop(), turns every queued callback and timeout from an older session into a
 * no-op. The failed, started and received flags gate each later step.
 */
package com.bravafen.tactical;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.uwb.RangingMeasurement;
import com.google.android.gms.nearby.uwb.RangingParameters;
import com.google.android.gms.nearby.uwb.RangingPosition;
import com.google.android.gms.nearby.uwb.RangingSessionCallback;
import com.google.android.gms.nearby.uwb.UwbClient;
import com.google.android.gms.nearby.uwb.UwbComplexChannel;
import com.google.android.gms.nearby.uwb.UwbDevice;
import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class UwbRanger {
    /**
     * Lets guarded and await run lambdas that throw checked exceptions, such as JSONException from
     * JSONObject.put, so they are routed into fail().
     */
    interface Work { void run() throws Exception; }
    /**
     * offer receives the local offer to pass to the peer; a controlee calls it a second time once
     * it has added "ack". event receives status, capability, range and diagnostic objects.
     */
    interface Listener { void offer(JSONObject offer); void event(JSONObject event); }

    final Context context;
    final Listener listener;
    /**
     * Timeouts and ranging callbacks are posted here, and stop() clears every pending message on
     * it.
     */
    final Handler main = new Handler(Looper.getMainLooper());
    UwbClient client;
    RangingSessionCallback callback;
    /**
     * Holds rev, cfg, aoa, elevation, rates, slots and a. The controller adds ch, pre, key and
     * sid, and the controlee adds ack.
     */
    JSONObject local = new JSONObject();
    JSONObject peer;
    boolean host;
    boolean failed;
    boolean received;
    boolean started;
    /**
     * Each queued task captures this value as "expected" and does nothing once stop() has
     * incremented it.
     */
    int generation;
    boolean aoaEnabled;
    /**
     * Included in every status and error event, and checked by prepare's 12-second timeout to tell
     * whether the exchange step was reached.
     */
    String stage = "idle";
    int invalidAzimuthCount;
    int missingAzimuthCount;
    int azimuthCount;
    int rangeCount;
    long lastDiagnosticAt;
    long lastAzimuthAt;
    Float lastAzimuth;
    String azimuthState = "not-started";

    UwbRanger(Context context, Listener listener) { this.context = context; this.listener = listener; }

    // Runs the work only while the session generation is current and nothing has failed yet.
    void guarded(int expected, Work work) {
        // If stop() ran between scheduling and running, generation differs and the work is
        // dropped. LinkageError is caught too, so a missing library class becomes a reported
        // failure.
        if (expected != generation || failed) return;
        try { work.run(); } catch (Exception | LinkageError error) { fail(error); }
    }
    <T> void await(Task<T> task, int expected, Consumer<T> next) {
        // Success goes through guarded so a stale or failed session ignores it; failure is
        // reported only while the session is still current and has not failed.
        task.addOnSuccessListener(value -> guarded(expected, () -> next.accept(value)))
                .addOnFailureListener(error -> { if (expected == generation && !failed) fail(error); });
    }

    void prepare(boolean controller) {
        // Stopping first ends any earlier ranging and bumps generation, so "expected" below
        // belongs to this new session alone.
        stop();
        host = controller;
        final int expected = generation;
        // Returns before the 12-second timeout is posted, so an unsupported device gets only this
        // one status event.
        if (!context.getPackageManager().hasSystemFeature("android.hardware.uwb")) {
            status("unsupported", "이 기기는 UWB 거리 측정을 지원하지 않습니다."); return;
        }
        guarded(expected, () -> {
            stage = "availability";
            status("preparing", "UWB 서비스 사용 가능 여부 확인 중…");
            client = host ? Nearby.getUwbControllerClient(context) : Nearby.getUwbControleeClient(context);
            await(client.isAvailable(), expected, available -> {
                // Sets failed directly instead of calling fail(), which also makes the pending
                // timeouts skip.
                if (!available) { failed = true; status("error", "UWB 서비스가 꺼져 있거나 다른 앱에서 사용 중입니다. 두 폰의 UWB 설정을 확인하고 다시 연결하세요."); return; }
                stage = "capabilities";
                status("preparing", "UWB 거리 지원 정보 확인 중…");
                await(client.getRangingCapabilities(), expected, caps -> guarded(expected, () -> {
                    if (!caps.supportsDistance()) { failed = true; status("unsupported", "이 기기에서 UWB 거리 측정을 제공하지 않습니다."); return; }
                    // maybeStart rejects a peer whose rev is not 2.
                    local.put("rev", 2);
                    // These arrays are later intersected with the peer's by common().
                    local.put("cfg", new JSONArray(caps.getSupportedConfigIds()));
                    local.put("aoa", caps.supportsAzimuthalAngle());
                    local.put("elevation", caps.supportsElevationAngle());
                    local.put("rates", new JSONArray(caps.getSupportedRangingUpdateRates()));
                    local.put("slots", new JSONArray(caps.getSupportedSlotDurations()));
                    listener.event(MainActivity.object("type", "capabilities", "distance", true,
                            "azimuth", caps.supportsAzimuthalAngle(), "elevation", caps.supportsElevationAngle(),
                            "interval", caps.getMinRangingInterval()));
                    // Forced because "aoa" is now known, which changes the diagnostic message.
                    diagnostics(true);
                    stage = "address";
                    await(client.getLocalAddress(), expected, address -> guarded(expected, () -> {
                        local.put("a", Base64.encodeToString(address.getAddress(), Base64.NO_WRAP));
                        // Only the controller fixes the channel, key and session id; the controlee
                        // takes them from the controller's offer in maybeStart.
                        if (host) {
                            stage = "channel";
                            await(client.getComplexChannel(), expected, channel -> guarded(expected, () -> {
                                local.put("ch", channel.getChannel()); local.put("pre", channel.getPreambleIndex());
                                byte[] key = new byte[16]; new SecureRandom().nextBytes(key);
                                local.put("key", Base64.encodeToString(key, Base64.NO_WRAP));
                                // Yields 1 to Integer.MAX_VALUE-1, never 0. For example, nextInt
                                // returning 0 gives sid 1. Because optInt("ack") returns 0 when
                                // ack is absent, a missing ack can never match.
                                local.put("sid", new SecureRandom().nextInt(Integer.MAX_VALUE - 1) + 1);
                                offerReady(expected);
                            }));
                        } else offerReady(expected);
                    }));
                }));
            });
        });
        // Covers the preparation stages only; once stage is "exchange", offerReady's own 15-second
        // timeout takes over.
        main.postDelayed(() -> {
            if (expected == generation && !failed && !started && !stage.equals("exchange"))
                timeout("UWB 준비 응답이 12초 동안 없습니다. 두 폰에서 연결을 종료하고 다시 연결하세요.");
        }, 12000);
    }

    void offerReady(int expected) {
        // maybeStart runs right after publishing, because the peer's offer may already have
        // arrived through receive().
        stage = "exchange"; listener.offer(local);
        status("exchanging", "BLE 연결 완료 · 상대 폰의 UWB 준비 정보를 확인 중…");
        maybeStart();
        main.postDelayed(() -> {
            if (expected == generation && !failed && !started)
                timeout("상대 폰의 UWB 준비 정보가 도착하지 않았습니다. 양쪽 앱의 오류와 버전을 확인하고 다시 연결하세요.");
        }, 15000);
    }
    /**
     * May be called before local has an address; maybeStart then waits until offerReady calls it
     * again.
     */
    void receive(JSONObject remote) { peer = remote; maybeStart(); }

    /**
     * A missing array gives false; non-numeric entries read as 0 through optInt.
     */
    boolean supports(JSONObject object, String name, int value) {
        JSONArray array = object.optJSONArray(name); if (array == null) return false;
        for (int i = 0; i < array.length(); i++) if (array.optInt(i) == value) return true;
        return false;
    }
    /**
     * Returns the first preferred id that both sides list. For example, local cfg [1,4] and peer
     * [1] skips 4 and returns 1. Throwing lets guarded turn "no overlap" into fail().
     */
    int common(String name, int... preferred) {
        for (int id : preferred) if (supports(local, name, id) && supports(peer, name, id)) return id;
        throw new IllegalArgumentException("No common " + name);
    }
    void maybeStart() {
        // Nothing starts until both offers carry an address and this session has neither started
        // nor failed.
        if (failed || started || client == null || !local.has("a") || peer == null || !peer.has("a")) return;
        final int expected = generation;
        guarded(expected, () -> {
            if (peer.optInt("rev") != 2) {
                failed = true; status("error", "앱 버전이 다릅니다. 두 폰 모두 최신 동일 버전으로 업데이트하고 다시 연결하세요."); return;
            }
            // Without the controller's sid there are no shared parameters yet, so the call waits
            // for a later offer.
            JSONObject controller = host ? local : peer; if (!controller.has("sid")) return;
            // The controlee echoes sid as ack and starts at once. The controller waits until the
            // peer's ack equals its own sid, so it starts only after the controlee has seen its
            // parameters.
            if (!host) { local.put("ack", controller.getInt("sid")); listener.offer(local); }
            else if (peer.optInt("ack") != local.optInt("sid")) return;
            int config = common("cfg", 4, 1), rate = common("rates", 3, 1, 2), slot = common("slots", 2, 1);
            byte[] key = Base64.decode(controller.getString("key"), Base64.NO_WRAP);
            byte[] address = Base64.decode(peer.getString("a"), Base64.NO_WRAP);
            // Key must be 16 bytes and the peer address 2 or 8 bytes; anything else fails the
            // session through guarded.
            if (key.length != 16 || (address.length != 2 && address.length != 8)) throw new IllegalArgumentException("Invalid UWB offer");
            // Angle ranging is requested from the local capability alone; the peer's aoa is only
            // reported.
            boolean aoa = local.optBoolean("aoa");
            aoaEnabled = aoa;
            // Config 4 takes the full 16-byte key, the other config only its first 8 bytes.
            RangingParameters parameters = new RangingParameters.Builder()
                    .setSessionId(controller.getInt("sid")).setUwbConfigId(config)
                    .setSessionKeyInfo(config == 4 ? key : Arrays.copyOf(key, 8))
                    .setComplexChannel(new UwbComplexChannel.Builder().setChannel(controller.getInt("ch")).setPreambleIndex(controller.getInt("pre")).build())
                    .addPeerDevice(UwbDevice.createForAddress(address)).setRangingUpdateRate(rate).setSlotDuration(slot)
                    .setIsAoaDisabled(!aoa)
                    .build();
            // Set before the callback exists so that repeated receive() calls return early instead
            // of starting twice.
            started = true; stage = "start";
            azimuthState = aoa ? "waiting" : "unsupported";
            listener.event(MainActivity.object("type", "capabilities", "distance", true, "azimuth", aoa,
                    "elevation", local.optBoolean("elevation"), "peerAzimuth", peer.optBoolean("aoa"),
                    "aoaEnabled", aoa));
            diagnostics(true);
            status("ranging", "UWB 측정 시작 요청 · 두 폰을 0.5~1m 간격으로 놓으세요.");
            callback = new RangingSessionCallback() {
                @Override public void onRangingInitialized(UwbDevice device) {
                    // Posting to the main handler keeps state changes on one thread; guarded drops
                    // callbacks from a stopped session.
                    main.post(() -> guarded(expected, () -> {
                        if (!received) {
                            stage = "first-range";
                            status("ranging", "UWB 세션 시작됨 · 첫 거리 응답 확인 중…");
                        }
                    }));
                }
                @Override public void onRangingResult(UwbDevice device, RangingPosition position) {
                    main.post(() -> guarded(expected, () -> {
                        // Results without a finite, non-negative distance are ignored entirely and
                        // affect neither rangeCount nor received.
                        if (position.getDistance() == null
                                || !Float.isFinite(position.getDistance().getValue())
                                || position.getDistance().getValue() < 0) return;
                        rangeCount++;
                        String previousAzimuthState = azimuthState;
                        Float measuredAzimuth = finiteAngle(position.getAzimuth());
                        Float measuredElevation = finiteAngle(position.getElevation());
                        if (measuredAzimuth != null) {
                            azimuthCount++;
                            lastAzimuth = measuredAzimuth;
                            lastAzimuthAt = SystemClock.elapsedRealtime();
                            azimuthState = "live";
                        } else {
                            missingAzimuthCount++;
                            // A present angle rejected by finiteAngle, such as 120°, counts as
                            // both missing and invalid; an absent angle counts only as missing.
                            if (position.getAzimuth() != null) invalidAzimuthCount++;
                            azimuthState = aoa ? "missing" : "unsupported";
                        }
                        // The switch to "live" and its status message happen only on the first
                        // accepted range.
                        if (!received) {
                            received = true; stage = "live";
                            status("live", measuredAzimuth != null ? "UWB 거리·각도 수신 중"
                                    : (aoa ? "UWB 거리 수신 중 · 각도 미수신" : "UWB 거리 수신 중 · 이 기기 API는 각도 미지원"));
                        }
                        // "t" converts nanoseconds to milliseconds, so 1,500,000,000 ns becomes
                        // 1500.0.
                        listener.event(MainActivity.object("type", "range",
                                "distance", position.getDistance().getValue(),
                                "azimuth", measuredAzimuth == null ? JSONObject.NULL : measuredAzimuth,
                                "elevation", measuredElevation == null ? JSONObject.NULL : measuredElevation,
                                "azimuthCount", azimuthCount, "azimuthState", azimuthState,
                                "t", position.getElapsedRealtimeNanos() / 1000000d));
                        // Forced when azimuthState changed, otherwise throttled to one event per
                        // second.
                        diagnostics(!previousAzimuthState.equals(azimuthState));
                    }));
                }
                // Marks the session failed, so later results are dropped by guarded.
                @Override public void onRangingSuspended(UwbDevice device, int reason) {
                    main.post(() -> {
                        if (expected == generation && !failed) {
                            failed = true;
                            stage = "suspended";
                            status("error", "UWB 측정 중단 (사유 " + reason + ") · 양쪽에서 연결을 종료한 뒤 다시 연결하세요.");
                        }
                    });
                }
            };
            // Copies are kept because stop() nulls the fields. If startRanging succeeds after a
            // newer generation began, this session's ranging is stopped with the captured pair.
            UwbClient startedClient = client;
            RangingSessionCallback startedCallback = callback;
            client.startRanging(parameters, callback)
                    .addOnSuccessListener(ignored -> {
                        if (expected != generation) startedClient.stopRanging(startedCallback);
                    })
                    .addOnFailureListener(error -> {
                        if (expected == generation && !failed) fail(error);
                    });
            // Sets only stage, not failed, so a late first range is still accepted and switches
            // the session to live.
            main.postDelayed(() -> {
                if (expected == generation && !failed && !received) {
                    stage = "first-range-timeout";
                    status("timeout", "UWB 세션에서 15초 동안 거리를 받지 못했습니다. 두 폰의 준비 상태를 확인하고 다시 연결하세요.");
                }
            }, 15000);
        });
    }

    /**
     * Unlike fail(), this reports only the given message, without exception detail.
     */
    void timeout(String message) { failed = true; status("error", message); }
    /**
     * Null for an absent value, a non-finite value or anything outside −90°..90°.
     */
    Float finiteAngle(RangingMeasurement measurement) {
        if (measurement == null) return null;
        float value = measurement.getValue();
        return Float.isFinite(value) && value >= -90f && value <= 90f ? value : null;
    }
    void diagnostics(boolean force) {
        long now = SystemClock.elapsedRealtime();
        // For example, a non-forced call 500 ms after the last event is skipped.
        if (!force && now - lastDiagnosticAt < 1000L) return;
        lastDiagnosticAt = now;
        String message;
        // The first matching condition picks the message, checked from "capability unknown"
        // through to "ranging without a live angle".
        if (!local.has("aoa")) message = "UWB 각도 지원 확인 전";
        else if (!local.optBoolean("aoa")) message = "이 기기의 UWB API는 각도 측정을 지원하지 않습니다.";
        else if (!started) message = "각도 지원 기기 · UWB 세션 준비 중";
        else if (azimuthCount == 0) message = "각도 측정을 요청했지만 유효한 각도는 아직 0회입니다.";
        else if (azimuthState.equals("live")) message = "UWB 각도 수신 중 · 도 단위, 범위 −90°~90°";
        else message = "거리만 수신 중 · 마지막 각도는 현재 위치 계산에 사용하지 않습니다.";
        // azimuthAgeMs is the time since the last valid angle, measured on the same
        // elapsedRealtime clock.
        listener.event(MainActivity.object("type", "uwbDiagnostics",
                "localAzimuth", local.has("aoa") ? local.optBoolean("aoa") : JSONObject.NULL,
                "peerAzimuth", peer != null && peer.has("aoa") ? peer.optBoolean("aoa") : JSONObject.NULL,
                "aoaEnabled", aoaEnabled, "rangeCount", rangeCount,
                "azimuthCount", azimuthCount, "missingAzimuthCount", missingAzimuthCount,
                "invalidAzimuthCount", invalidAzimuthCount, "azimuthState", azimuthState,
                "lastAzimuth", lastAzimuth == null ? JSONObject.NULL : lastAzimuth,
                "azimuthAgeMs", lastAzimuth == null ? JSONObject.NULL : now - lastAzimuthAt,
                "message", message));
    }

    /**
     * Sets failed first so pending timeouts and callbacks of this generation stop acting.
     */
    void fail(Throwable error) {
        failed = true;
        Log.e("MMU-UWB", "Failure at " + stage, error);
        String message = error.getClass().getSimpleName() + ": " + error.getMessage();
        String hint;
        // The hint depends on the error type, and an ApiException status code is appended. The
        // detail is capped at 700 characters, so a 1000-character message keeps its first 700.
        if (error instanceof LinkageError) hint = "UWB 소프트웨어 호환 오류 · 두 폰을 최신 APK로 업데이트하세요.";
        else if (error instanceof SecurityException) hint = "UWB 권한이 거부됐습니다. 주변 기기 권한을 허용하고 다시 연결하세요.";
        else hint = "UWB " + stage + " 단계 실패 · 아래 연결 진단을 확인하고 다시 연결하세요.";
        if (error instanceof ApiException) hint += " (코드 " + ((ApiException) error).getStatusCode() + ")";
        listener.event(MainActivity.object("type", "uwb", "state", "error", "stage", stage,
                "message", hint, "detail", message.substring(0, Math.min(message.length(), 700))));
    }
    void status(String state, String message) {
        listener.event(MainActivity.object("type", "uwb", "state", state, "stage", stage, "message", message));
    }

    /**
     * Incrementing generation first makes every in-flight task and listener see a mismatch.
     * removeCallbacksAndMessages(null) cancels all timeouts and queued callbacks.
     */
    void stop() {
        generation++;
        main.removeCallbacksAndMessages(null);
        if (client != null && callback != null) {
            // A failure to stop is only logged; the reset below happens regardless.
            try { client.stopRanging(callback).addOnFailureListener(error -> Log.w("MMU-UWB", "Stop failed", error)); }
            catch (Exception | LinkageError error) { Log.w("MMU-UWB", "Stop failed", error); }
        }
        // A fresh local object is created, so an offer already handed to the listener is no longer
        // changed by this class.
        client = null; callback = null; local = new JSONObject(); peer = null;
        aoaEnabled = failed = received = started = false; stage = "idle";
        invalidAzimuthCount = missingAzimuthCount = azimuthCount = rangeCount = 0;
        lastDiagnosticAt = 0; lastAzimuthAt = 0; lastAzimuth = null;
        azimuthState = "not-started";
    }
}
