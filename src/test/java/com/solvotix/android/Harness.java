package com.solvotix.android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solvotix.stubs.AndroidKeyStoreProvider;
import com.solvotix.stubs.RegistryServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Runs MainActivity as the app joins it, against the registry and PC stand-in on 127.0.0.1:443. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    static final String PC = "123456789012";
    static final String CONNECTED = "연결되었습니다.";
    RegistryServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before public void installKeyStore() { AndroidKeyStoreProvider.install(); }

    @After public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        if (server != null) server.stop();
    }

    void serve(String password) throws Exception { server = new RegistryServer(PC, password, 443); }

    MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        await("identity", () -> text("이 휴대폰 고유번호").getText().toString().matches(".*[0-9]{12}"));
        return activity;
    }

    /** Launches, connects to the stand-in PC with its password and waits for the remote screen. */
    void connected() throws Exception {
        serve("pc-secret"); launch(); connect(PC, "pc-secret", false);
        await("connected", () -> status().equals(CONNECTED) && messages("get_monitors").size() == 1);
        await("monitor tabs", () -> button("2") != null);
    }

    void connect(String number, String password, boolean remember) {
        field("PC 번호").setText(number); field("상시 접속 비밀번호").setText(password);
        find(android.widget.CheckBox.class, box -> true).setChecked(remember);
        button("PC 연결하기").performClick();
    }

    /** Runs the main looper at about the pace of real time while the network threads work. */
    void await(String what, BooleanSupplier condition) {
        long until = System.nanoTime() + 30_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > until) fail("timed out waiting for " + what + "; status: " + status());
            step();
        }
    }

    /** Lets the network threads and the main looper run for that many 10 ms steps, waiting for nothing. */
    void settle(int steps) { for (int i = 0; i < steps; i++) step(); }

    private void step() {
        try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        idleFor(10);
    }

    void idleFor(long milliseconds) { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(milliseconds)); }

    /** The channel messages of that type that the PC received, in order. */
    List<JSONObject> messages(String type) {
        List<JSONObject> found = new ArrayList<>();
        for (String line : server.log) {
            if (!line.startsWith("{")) continue;
            try { JSONObject message = new JSONObject(line); if (type.equals(message.optString("type"))) found.add(message); }
            catch (Exception e) { throw new AssertionError(e); }
        }
        return found;
    }

    String status() {
        TextView status = activity == null ? null : find(TextView.class, view -> view.getAccessibilityLiveRegion() == View.ACCESSIBILITY_LIVE_REGION_POLITE);
        return status == null ? "" : status.getText().toString();
    }

    boolean homeShown() { return field("PC 번호").isShown(); }

    TextView text(String prefix) { return find(TextView.class, view -> view.getText().toString().startsWith(prefix)); }

    android.widget.Button button(String label) {
        return find(android.widget.Button.class, view -> view.isShown() && view.getText().toString().equals(label));
    }

    EditText field(String description) { return find(EditText.class, view -> description.contentEquals(view.getContentDescription())); }

    View touchArea() { return find(View.class, view -> "원격 PC 화면 터치 영역".contentEquals(String.valueOf(view.getContentDescription()))); }

    <T extends View> T find(Class<T> type, Predicate<T> test) { return find(activity.getWindow().getDecorView(), type, test); }

    private static <T extends View> T find(View view, Class<T> type, Predicate<T> test) {
        if (type.isInstance(view) && test.test(type.cast(view))) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, test);
            if (found != null) return found;
        }
        return null;
    }

    /** Chooses the item of the newest list dialog that reads label. */
    void choose(String label) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) if (label.equals(String.valueOf(list.getItemAtPosition(i)))) {
            list.performItemClick(list.getChildAt(i), i, i); idleFor(10); return;
        }
        fail("no item " + label);
    }

    /** Presses the positive button of the newest dialog. */
    void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idleFor(10);
    }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        touchArea().dispatchTouchEvent(event); event.recycle();
    }

    void doubleTap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y); touch(MotionEvent.ACTION_UP, x, y); idleFor(100);
        touch(MotionEvent.ACTION_DOWN, x, y); touch(MotionEvent.ACTION_UP, x, y); idleFor(10);
    }
}
