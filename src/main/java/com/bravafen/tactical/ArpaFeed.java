/*
 * Polls a fixed JSON path on a host with a private IPv4 address and hands each result to a Sink on
 * the main thread, as parsed JSON or null, together with a status text. start checks the key and
 * address, then poll sends one request at a time on a single background thread and posts the
 * result back to the main looper. The main looper then schedules the next poll 230 ms later. Each
 * stop bumps a generation counter, so results and reschedules from an earlier start are dropped;
 * destroy also shuts down the executor.
 */
package com.bravafen.tactical;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class ArpaFeed {
    interface Sink { void accept(String json, String status); }

    private final Sink sink;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private boolean active;
    /**
     * Each poll chain carries the value it started with and ends once stop has moved this past it.
     */
    private int generation;

    ArpaFeed(Sink sink) { this.sink = sink; }

    // Accepts only a plain http URL whose host is a private IPv4 address.
    static URL endpoint(String value) throws Exception {
        URI uri = new URI(value.trim());
        String host = uri.getHost();
        // The path must be empty or "/", and the port must be absent or 1 to 65535. An absent port
        // is -1, which the URL maps to the http default.
        if (!"http".equals(uri.getScheme()) || host == null || uri.getUserInfo() != null ||
                uri.getQuery() != null || uri.getFragment() != null || !uri.getPath().matches("/?") ||
                uri.getPort() == 0 || uri.getPort() > 65535) throw new IllegalArgumentException();
        // The -1 limit keeps trailing empty parts, so "10.0.0." splits into four parts and its
        // empty last part fails the digit check.
        String[] p = host.split("\\.", -1);
        if (p.length != 4) throw new IllegalArgumentException();
        int[] a = new int[4];
        for (int i = 0; i < 4; i++) {
            if (!p[i].matches("[0-9]{1,3}")) throw new IllegalArgumentException();
            a[i] = Integer.parseInt(p[i]);
            if (a[i] > 255) throw new IllegalArgumentException();
        }
        if (a[0] != 10 && !(a[0] == 192 && a[1] == 168) && !(a[0] == 172 && a[1] >= 16 && a[1] <= 31)) {
            throw new IllegalArgumentException();
        }
        return new URL("http", a[0] + "." + a[1] + "." + a[2] + "." + a[3], uri.getPort(), "/api/arpa/frame");
    }

    void start(String raw, String key) {
        // Stopping first ends any earlier chain, even when the new input then fails validation.
        stop();
        try {
            if (key == null || !key.matches("[a-f0-9]{32}")) throw new IllegalArgumentException();
            URL url = endpoint(raw);
            // Starts with the generation that stop just incremented.
            active = true; poll(url, key, generation);
        } catch (Exception e) {
            // Any failure, including a null address from trim, delivers null JSON with a hint
            // message.
            sink.accept(null, "사설 IPv4 주소(http://주소:포트)와 32자리 연결 키를 확인하세요.");
        }
    }

    /**
     * Clearing the handler drops pending result deliveries and delayed reschedules.
     */
    void stop() { active = false; generation++; ui.removeCallbacksAndMessages(null); }
    void destroy() { stop(); io.shutdownNow(); }

    private void poll(URL url, String key, int ticket) {
        if (!active || ticket != generation || io.isShutdown()) return;
        io.submit(() -> {
            // These defaults are kept for connection errors, non-200 responses and bodies that are
            // too large or invalid.
            String json = null, status = "서버 연결 대기 · 같은 Wi-Fi와 연결 키를 확인하세요.";
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(1200); connection.setReadTimeout(1200);
                connection.setRequestProperty("X-Arpa-Key", key);
                connection.setRequestProperty("Accept", "application/json");
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (InputStream input = connection.getInputStream()) {
                        ByteArrayOutputStream collected = new ByteArrayOutputStream();
                        byte[] buffer = new byte[2048]; int read;
                        // Bodies larger than 16 KiB are discarded.
                        while ((read = input.read(buffer)) != -1) {
                            collected.write(buffer, 0, read);
                            // Reading stops after passing the limit: with 2048-byte reads, it
                            // breaks at 18432 bytes, and the check below then discards the body.
                            if (collected.size() > 16384) break;
                        }
                        byte[] body = collected.toByteArray();
                        if (body.length <= 16384) {
                            // Parsing with JSONObject accepts only a JSON object; anything else
                            // throws and leaves json null.
                            json = new JSONObject(new String(body, StandardCharsets.UTF_8)).toString();
                            status = "현장 서버 연결 · 유효한 관측 대기";
                        }
                    } catch (Exception ignored) {}
                }
            } catch (Exception ignored) {} finally {
                if (connection != null) connection.disconnect();
            }
            String packet = json, message = status;
            ui.post(() -> {
                // Checked again here because stop may run while a request is in flight.
                if (!active || ticket != generation) return;
                // The next request starts 230 ms after this delivery, so one cycle is the request
                // time plus 230 ms.
                sink.accept(packet, message); ui.postDelayed(() -> poll(url, key, ticket), 230);
            });
        });
    }
}
