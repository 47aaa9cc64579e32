package com.solvotix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class RemoteScreenTest extends Harness {
    private float width() { return ((View) touchArea().getParent()).getWidth(); }
    private float height() { return ((View) touchArea().getParent()).getHeight(); }

    /** Waits for the count-th mouse message and gives its button, down, x and y. */
    private String mouse(int count) throws Exception {
        await("mouse " + count, () -> messages("mouse").size() >= count);
        JSONObject mouse = messages("mouse").get(count - 1);
        return mouse.getString("button") + " " + mouse.getBoolean("down") + (mouse.has("x") ? " " + mouse.getInt("x") + "," + mouse.getInt("y") : "");
    }

    private String clickAt(float x, float y) throws Exception {
        int before = messages("mouse").size();
        doubleTap(x, y);
        return mouse(before + 1) + " / " + mouse(before + 2);
    }

    private void fingers(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties(); properties[i].id = i; properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords(); coords[i].x = xy[i * 2]; coords[i].y = xy[i * 2 + 1];
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        touchArea().dispatchTouchEvent(event); event.recycle();
    }

    /** Two fingers at a and b move to c and d. */
    private void twoFingers(float ax, float bx, float cx, float dx, float y, float shiftY) {
        fingers(MotionEvent.ACTION_DOWN, ax, y);
        fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), ax, y, bx, y);
        fingers(MotionEvent.ACTION_MOVE, cx, y + shiftY, dx, y + shiftY);
        fingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, y + shiftY, dx, y + shiftY);
        fingers(MotionEvent.ACTION_UP, cx, y + shiftY);
        idleFor(10);
    }

    private RemoteImeView ime() { return find(RemoteImeView.class, view -> true); }

    /** After a click the PC's editable answer opens the keyboard, which Back closes before the menu opens. */
    private void menu(String item) {
        if (!messages("text_focus").isEmpty()) { await("keyboard", () -> ime().onCheckIsTextEditor()); activity.onBackPressed(); }
        activity.onBackPressed(); choose(item);
    }

    @Test public void tapsClickPressesClickRightAndHoldsDrag() throws Exception {
        connected();
        float x = width() / 2, y = height() / 2;
        assertEquals("left true 960,540 / left false 960,540", clickAt(x, y));
        await("text focus request", () -> messages("text_focus").size() == 1);
        touch(MotionEvent.ACTION_DOWN, width() / 4, y); idleFor(600); touch(MotionEvent.ACTION_UP, width() / 4, y);
        assertEquals("right true 480,540", mouse(3));
        assertEquals("right false 480,540", mouse(4));
        touch(MotionEvent.ACTION_DOWN, x, y); touch(MotionEvent.ACTION_UP, x, y); idleFor(100);
        touch(MotionEvent.ACTION_DOWN, x, y); idleFor(300);
        assertEquals("left true 960,540", mouse(5));
        touch(MotionEvent.ACTION_MOVE, width() * 3 / 4, y); touch(MotionEvent.ACTION_UP, width() * 3 / 4, y);
        assertEquals("left false 1440,540", mouse(6));
        JSONObject move = messages("move").get(messages("move").size() - 1);
        assertEquals(1440, move.getInt("x"));
        assertTrue(move.getLong("inputSeq") < messages("mouse").get(5).getLong("inputSeq"));
    }

    @Test public void twoFingersZoomAndPanAndFitRestores() throws Exception {
        connected();
        float x = width() / 2, y = height() / 2;
        twoFingers(x - 20, x + 20, x - 40, x + 40, y, 0);
        assertEquals("left true 720,540 / left false 720,540", clickAt(width() / 4, y));
        twoFingers(x - 20, x + 20, x + 20, x + 60, y, 0);
        assertEquals("left true 600,540 / left false 600,540", clickAt(width() / 4, y));
        menu("화면 맞춤");
        assertEquals("left true 480,540 / left false 480,540", clickAt(width() / 4, y));
    }

    @Test public void typingReachesThePc() throws Exception {
        connected();
        clickAt(width() / 2, height() / 2);
        await("keyboard", () -> ime().onCheckIsTextEditor());
        EditorInfo info = new EditorInfo();
        InputConnection input = ime().onCreateInputConnection(info);
        assertEquals(0, info.inputType & InputType.TYPE_MASK_VARIATION);
        assertTrue(input.commitText("hi\tyo", 1));
        assertTrue(input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        assertTrue(input.deleteSurroundingText(1, 0));
        assertTrue(input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
        assertTrue(input.sendKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C, 0, KeyEvent.META_CTRL_ON)));
        assertTrue(input.sendKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_C, 0, KeyEvent.META_CTRL_ON)));
        await("keys", () -> messages("key").size() == 10);
        List<String> keys = new ArrayList<>();
        for (JSONObject key : messages("key")) keys.add(key.getString("code") + (key.getBoolean("down") ? "+" : "-"));
        assertEquals("[Tab+, Tab-, Enter+, Enter-, Backspace+, Backspace-, ArrowLeft+, ArrowLeft-, KeyC+, KeyC-]", keys.toString());
        assertEquals("hi", messages("text_input").get(0).getString("text"));
        assertEquals("yo", messages("text_input").get(1).getString("text"));
        activity.onBackPressed();
        assertFalse(ime().onCheckIsTextEditor());
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        server.console("password");
        clickAt(width() / 2, height() / 2);
        await("password keyboard", () -> ime().onCheckIsTextEditor());
        ime().onCreateInputConnection(info);
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, info.inputType & InputType.TYPE_MASK_VARIATION);
    }

    @Test public void monitorTabsAndMenuSwitchAndFitTheNewSize() throws Exception {
        connected();
        button("2").performClick();
        await("monitor 2", () -> messages("monitor").size() == 1 && find(org.webrtc.SurfaceViewRenderer.class, view -> true).getLayoutParams().width == 1280);
        assertTrue(button("2").isSelected() && !button("1").isSelected());
        assertEquals("left true 640,512 / left false 640,512", clickAt(width() / 2, height() / 2));
        menu("화면 1");
        assertEquals(1, messages("monitor").get(1).getInt("id"));
        assertEquals("left true 960,540 / left false 960,540", clickAt(width() / 2, height() / 2));
    }

    @Test public void remoteMenuTogglesFullscreenAndEnds() throws Exception {
        connected();
        View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertFalse(root.getFitsSystemWindows());
        menu("전체화면 해제");
        assertTrue(root.getFitsSystemWindows());
        menu("전체화면");
        assertFalse(root.getFitsSystemWindows());
        menu("연결 종료");
        confirm();
        assertEquals("연결을 종료했습니다.", status());
        assertTrue(homeShown());
    }

    @Test public void pcMessagesRefuseInputShowTextsAndHideTheCursor() throws Exception {
        connected();
        float x = width() / 2, y = height() / 2;
        touch(MotionEvent.ACTION_DOWN, x, y); touch(MotionEvent.ACTION_UP, x, y); idleFor(100);
        touch(MotionEvent.ACTION_DOWN, x, y); idleFor(300);
        assertEquals("left true 960,540", mouse(1));
        server.console("{\"type\":\"control\",\"allowed\":false}");
        assertEquals("left false", mouse(2));
        assertEquals("left false 960,540", mouse(3));
        touch(MotionEvent.ACTION_UP, x, y);
        doubleTap(x, y);
        settle(20);
        assertEquals(3, messages("mouse").size());
        server.console("{\"type\":\"control\",\"allowed\":true}");
        settle(20);
        assertEquals("left true 960,540 / left false 960,540", clickAt(x, y));
        server.console("{\"type\":\"error\",\"message\":\"PC에서 파일을 열지 못했습니다.\"}");
        await("error", () -> status().equals("PC에서 파일을 열지 못했습니다."));
        server.console("{\"type\":\"clipboard_error\",\"message\":\"클립보드를 쓰지 못했습니다.\"}");
        await("clipboard error", () -> status().equals("클립보드를 쓰지 못했습니다."));
        assertNotEquals(0, cursorPaths());
        server.console("{\"type\":\"cursor_mode\",\"embedded\":true}");
        await("cursor hidden", () -> cursorPaths() == 0);
    }

    /** The paths that the touch area draws: the arrow's fill and outline, or none. */
    private int cursorPaths() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(touchArea().getWidth(), touchArea().getHeight(), Bitmap.Config.ARGB_8888));
        touchArea().draw(canvas);
        return org.robolectric.Shadows.shadowOf(canvas).getPathPaintHistoryCount();
    }

    @Test public void aDroppedLinkRecoversWithinEightSecondsOrEnds() throws Exception {
        connected();
        server.console("drop");
        await("recovering", () -> status().equals("네트워크 연결을 복구하고 있습니다."));
        await("recovered", () -> status().equals(CONNECTED));
        assertEquals("left true 960,540 / left false 960,540", clickAt(width() / 2, height() / 2));
        server.console("cut");
        await("recovering", () -> status().equals("네트워크 연결을 복구하고 있습니다."));
        idleFor(8_000);
        assertEquals("PC와의 네트워크 연결이 끊겼습니다. 인터넷 연결을 확인하고 다시 연결해주세요.", status());
        assertTrue(homeShown());
    }
}
