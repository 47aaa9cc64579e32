package com.solvotix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solvotix.stubs.RegistryServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.EglBase;
import org.webrtc.VideoTrack;

public class RemoteSessionTest extends Harness {
    /**
     * State messages and focus results arrive through callbacks, which may run off the test
     * thread, so a copy-on-write list lets them be added while the test reads it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private RemoteSession session;

    /**
     * Builds a session on the Robolectric application context and a fresh EGL context. Only
     * onState messages and text-focus results (as "focus true" or "focus false") are recorded; the
     * other callbacks are ignored.
     */
    private RemoteSession create(String origin) {
        return new RemoteSession(RuntimeEnvironment.getApplication(), EglBase.create().getEglBaseContext(), new RemoteSession.Events() {
            @Override public void onState(String message, boolean controllable) { events.add(message); }
            @Override public void onVideoTrack(VideoTrack track) {}
            @Override public void onPermission(boolean connection, String feature) {}
            @Override public void onCursorMode(boolean embedded) {}
            @Override public void onMonitors(List<RemoteSession.Monitor> monitors) {}
            @Override public void onTextFocus(boolean editable, boolean password) { events.add("focus " + editable); }
        }, origin);
    }

    /**
     * Disposes the session the test made, if any, so the next test starts without it.
     */
    @After public void dispose() { if (session != null) session.dispose(); }

    /**
     * Keeps only log lines that start with "{", which are the channel's JSON messages rather than
     * "METHOD URI BODY" request lines. It also strips inputSeq so the expected text does not
     * depend on sequence numbers; for example, {"type":"key","inputSeq":7,"key":"a"} becomes
     * {"type":"key","key":"a"}.
     */
    private List<String> sent() {
        List<String> lines = new ArrayList<>();
        for (String line : server.log) if (line.startsWith("{")) lines.add(line.replaceAll(",?\"inputSeq\":[0-9]+", ""));
        return lines;
    }

    @Test public void publicCallsReachThePcThroughTheCallersOrigin() throws Exception {
        server = new RegistryServer(PC, "pc-secret", 8443);
        session = create("https://localhost:8443/");
        session.connect(PC, "pc-secret");
        // A single channel message at this point is the get_monitors request, the first entry of
        // the expected list below.
        await("connected", () -> session.isConnected() && sent().size() == 1);
        assertTrue(server.log.get(0).startsWith("GET /api/devices?number=" + PC));
        // substring(18) skips the 18 characters of "POST /api/signals " (5 + 12 + 1), leaving the
        // JSON body. The offer inside it is itself a JSON string, so it is parsed twice.
        for (String line : server.log) if (line.startsWith("POST /api/signals {\"action\":\"create\"")) {
            long authTime = new JSONObject(new JSONObject(line.substring(18)).getString("offer")).getLong("authTime");
            assertTrue(Math.abs(System.currentTimeMillis() - authTime) < 60_000);
        }
        assertTrue(session.sendJson(new JSONObject().put("type", "ping")));
        assertTrue(session.text("clip"));
        // An empty text, the button name "side" and monitor 0 are expected to return false, and
        // none of them appears in the expected message list.
        assertFalse(session.text(""));
        // The expected list shows this wheel call as delta 120.
        assertTrue(session.wheel(500, null, null));
        assertTrue(session.mouse("middle", true, 5, 6));
        assertFalse(session.mouse("side", true, 5, 6));
        assertTrue(session.key("a", "KeyA", true));
        assertTrue(session.monitor(2));
        assertFalse(session.monitor(0));
        assertTrue(session.inputText("hi"));
        assertTrue(session.requestTextFocus());
        // The first focus request (requestId 1) still reaches the server, which answers editable,
        // but after the cancel no "focus true" event may appear. Only the second request
        // (requestId 3) is expected to produce one.
        session.cancelTextFocus();
        settle(30);
        assertFalse(events.contains("focus true"));
        assertTrue(session.requestTextFocus());
        // The expected list ends with key a going up and the middle button going up without
        // coordinates, the two inputs that were left pressed above.
        session.releaseInputs();
        await("focus", () -> events.contains("focus true"));
        await("messages", () -> sent().size() == 12);
        assertEquals("[{\"type\":\"get_monitors\"}, {\"type\":\"ping\"}, {\"type\":\"clipboard_paste\",\"text\":\"clip\"}, "
            + "{\"type\":\"wheel\",\"delta\":120}, {\"type\":\"mouse\",\"button\":\"middle\",\"down\":true,\"x\":5,\"y\":6}, "
            + "{\"type\":\"key\",\"key\":\"a\",\"code\":\"KeyA\",\"down\":true}, {\"type\":\"monitor\",\"id\":2}, "
            + "{\"type\":\"text_input\",\"text\":\"hi\"}, {\"type\":\"text_focus\",\"requestId\":1}, {\"type\":\"text_focus\",\"requestId\":3}, "
            + "{\"type\":\"key\",\"key\":\"a\",\"code\":\"KeyA\",\"down\":false}, {\"type\":\"mouse\",\"button\":\"middle\",\"down\":false}]", sent().toString());
        session.disconnect();
        // After disconnect the last recorded state message must be this closing text, and the
        // session must be inactive and refuse to send.
        assertEquals("연결을 종료했습니다.", events.get(events.size() - 1));
        assertFalse(session.isActive() || session.sendJson(new JSONObject().put("type", "ping")));
    }

    @Test public void aMalformedOriginIsRefused() {
        for (String origin : new String[]{"http://localhost", "https://user@localhost", "https://localhost/api", "https://localhost?x=1", "localhost"}) {
            try { create(origin); fail(origin); }
            catch (IllegalArgumentException refused) { assertEquals("연결 서버 주소가 올바르지 않습니다.", refused.getMessage()); }
        }
    }
}
