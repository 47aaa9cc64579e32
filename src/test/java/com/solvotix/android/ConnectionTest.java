package com.solvotix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ConnectionTest extends Harness {
    private final List<String> seen = new ArrayList<>();

    private static final String APPROVE = "에서 접속 허용을 눌러주세요.";

    private void awaitStatus(String expected) {
        await(expected, () -> { String now = status(); if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(now)) seen.add(now); return now.contains(expected); });
    }

    private List<String> posts(String path) {
        List<String> found = new ArrayList<>();
        for (String line : server.log) if (line.startsWith("POST " + path + " ")) found.add(line);
        return found;
    }

    @Test public void connectsWithThePcPassword() throws Exception {
        connected();
        assertFalse(homeShown());
        assertTrue(touchArea().isShown());
        JSONObject create = new JSONObject(posts("/api/signals").get(0).substring("POST /api/signals ".length()));
        JSONObject offer = new JSONObject(create.getString("offer"));
        assertEquals(2, offer.getInt("authVersion"));
        assertTrue(offer.getString("authProof").matches("[0-9a-f]{64}"));
        assertTrue(text("이 휴대폰 고유번호").getText().toString().endsWith(create.getString("sourceNumber")));
    }

    @Test public void aPcWithoutPasswordMustApprove() throws Exception {
        serve(null); launch();
        connect(PC, "", false);
        awaitStatus(APPROVE);
        server.console("y");
        awaitStatus(CONNECTED);
        assertTrue(seen.contains("PC에서 접속을 허용했습니다. 화면을 준비합니다."));
        controller.pause().stop().start().resume();
        connect(PC, "", false);
        awaitStatus(APPROVE);
        server.console("n");
        awaitStatus("상대 PC에서 접속을 거절했거나 승인 시간이 지났습니다.");
        assertTrue(homeShown() && button("PC 연결하기").isEnabled());
    }

    @Test public void failuresEndOnTheHomeScreenWithTheirMessage() throws Exception {
        serve("pc-secret"); launch();
        String[][] cases = {
            {"999999999999", "pc-secret", null, "등록된 PC 번호가 아닙니다."},
            {PC, "wrong", null, "PC가 인증을 거절했습니다."},
            {PC, "pc-secret", "fail POST /api/signals 403", "휴대폰 등록 인증이 거절됐습니다. 잠시 후 다시 연결해주세요."},
            {PC, "pc-secret", "fail POST /api/signals 429 rate_limited", "접속 요청이 많습니다. 잠시 후 다시 연결해주세요."},
            {PC, "pc-secret", "fail GET /api/devices 503", "연결 서버가 요청을 처리하지 못했습니다. 잠시 후 다시 연결해주세요."}};
        for (String[] failure : cases) {
            if (failure[2] != null) server.console(failure[2]);
            connect(failure[0], failure[1], false);
            awaitStatus(failure[3]);
            assertTrue(failure[3], homeShown() && button("PC 연결하기") != null);
        }
    }

    @Test public void aNumberCollisionMakesANewIdentityAtMostThreeTimes() throws Exception {
        serve("pc-secret"); launch();
        String first = text("이 휴대폰 고유번호").getText().toString();
        server.console("fail POST /api/devices 409 duplicate_number");
        connect(PC, "pc-secret", false);
        awaitStatus(CONNECTED);
        assertNotEquals(first, text("이 휴대폰 고유번호").getText().toString());
        assertEquals(2, posts("/api/devices").size());
        activity.onBackPressed(); choose("연결 종료");
        confirm();
        for (int i = 0; i < 3; i++) server.console("fail POST /api/devices 409 duplicate_number");
        connect(PC, "pc-secret", false);
        awaitStatus("연결 서버가 요청을 처리하지 못했습니다. 잠시 후 다시 연결해주세요.");
        assertEquals(5, posts("/api/devices").size());
    }

    @Test public void cancelAndBackStopTheAttempt() throws Exception {
        serve(null); launch();
        connect(PC, "", false);
        awaitStatus(APPROVE);
        button("연결 취소").performClick();
        assertEquals("연결을 종료했습니다.", status());
        server.console("y");
        settle(100);
        assertTrue(homeShown() && button("PC 연결하기").isEnabled());
        assertTrue(messages("get_monitors").isEmpty());
        connect(PC, "", false);
        awaitStatus(APPROVE);
        activity.onBackPressed();
        assertEquals("연결을 종료했습니다.", status());
        assertTrue(homeShown() && button("PC 연결하기").isEnabled());
    }

    @Test public void leavingTheAppEndsTheSession() throws Exception {
        connected();
        controller.pause().stop();
        assertEquals("앱을 벗어나 연결을 종료했습니다. 다시 연결할 수 있습니다.", status());
        assertTrue(homeShown());
        controller.start().resume();
    }

    @Test public void diagnosticsArePostedWhenConnectedAndAfterAFailure() throws Exception {
        connected();
        await("diagnostics", () -> !server.diagnostics.isEmpty());
        JSONObject report = server.diagnostics.get(0);
        assertEquals("connected", report.getString("reason"));
        JSONObject pair = report.getJSONArray("pairs").getJSONObject(0);
        assertEquals("succeeded", pair.getString("state"));
        assertTrue(pair.getBoolean("nominated") && pair.getLong("bytesSent") > 0 && pair.getLong("bytesReceived") > 0);
        JSONArray candidates = report.getJSONArray("candidateSummary");
        assertEquals("tcp", candidates.getJSONObject(0).getString("protocol"));
        server.stop(); serve(null);
        controller.pause().stop().start().resume();
        connect(PC, "", false);
        awaitStatus(APPROVE);
        idleFor(40_000);
        awaitStatus("PC 접속 승인 시간이 지났습니다. 상대 PC에서 승인할 수 있을 때 다시 연결해주세요.");
        await("failure diagnostics", () -> !server.diagnostics.isEmpty());
        assertEquals("app_timeout", server.diagnostics.get(0).getString("reason"));
        assertTrue(homeShown());
    }
}
