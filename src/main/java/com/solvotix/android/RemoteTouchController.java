/*
 * Turns touch events into remote pointer moves, left and right clicks, left-button drags and
 * two-finger viewport pan and zoom, driven by onTouch and one delayed hold callback. A short first
 * tap only arms pendingTap; a second tap close in time and place becomes a left click, and holding
 * or moving it starts a drag. A long press without movement becomes a right click. Each gesture
 * ends in finish, which cancels the hold timer, releases any drag and calls dragFinished.
 */
package com.solvotix.android;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

/** Converts a local touch stream into remote pointer, click and drag events, and two-finger viewport pan and zoom. */
final class RemoteTouchController {
    /**
     * button returns whether the remote took the press; a rejected left press in beginDrag turns
     * off the rest of the gesture.
     */
    interface Output { void pointer(int x, int y); boolean button(String button, boolean pressed); void dragFinished();
        void viewportChanged(); default void leftClickCompleted() { } }
    interface Scheduler { void postDelayed(Runnable runnable, long delayMs); void removeCallbacks(Runnable runnable); }
    static final long LONG_PRESS_MS = 550, DOUBLE_TAP_MS = 350, DRAG_HOLD_MS = 250;
    private final RemoteViewport viewport; private final Output output; private final float slop; private final Scheduler scheduler;
    /**
     * One stored Runnable is used so removeCallbacks cancels exactly the instance that was posted.
     */
    private final Runnable hold = this::held;
    private int firstId = MotionEvent.INVALID_POINTER_ID, secondId = MotionEvent.INVALID_POINTER_ID;
    private boolean active, eligible, moved, longPressed, secondTap, dragging, multi, pendingTap;
    private float downX, downY, focusX, focusY, span, tapX, tapY; private long downTime, tapTime;

    RemoteTouchController(RemoteViewport viewport, Output output, float touchSlop) {
        // The default scheduler posts to the main looper, so held runs on the main thread.
        this(viewport, output, touchSlop, new Scheduler() {
            private final Handler handler = new Handler(Looper.getMainLooper());
            @Override public void postDelayed(Runnable runnable, long delayMs) { handler.postDelayed(runnable, delayMs); }
            @Override public void removeCallbacks(Runnable runnable) { handler.removeCallbacks(runnable); }
        });
    }

    RemoteTouchController(RemoteViewport viewport, Output output, float touchSlop, Scheduler scheduler) {
        this.viewport = viewport; this.output = output; slop = touchSlop; this.scheduler = scheduler;
    }

    /**
     * Unlike finish, also forgets an armed first tap, so the next touch cannot complete a double
     * tap.
     */
    void cancel() { pendingTap = false; finish(); }

    private void finish() {
        // dragFinished is called even when no drag was active.
        scheduler.removeCallbacks(hold); releaseDrag(); secondTap = active = eligible = false;
        firstId = secondId = MotionEvent.INVALID_POINTER_ID; output.dragFinished();
    }

    private void releaseDrag() { if (dragging) output.button("left", false); dragging = false; }

    // Hold timeout: starts a drag after a second tap, otherwise a long press becomes a right click.
    private void held() {
        // The timer does nothing once the gesture moved, went multi-touch, lost eligibility or
        // already fired.
        if (!active || !eligible || multi || moved || longPressed) return;
        if (secondTap) { beginDrag(); return; }
        longPressed = true; click("right", downX, downY);
    }

    private void beginDrag() {
        // The pointer is moved to the down point before the press so the drag starts where the
        // finger landed.
        if (dragging || !eligible) return; move(downX, downY);
        if (!(dragging = output.button("left", true))) eligible = false;
    }

    private void click(String button, float x, float y) {
        move(x, y);
        // leftClickCompleted fires only when both the press and the release of the left button
        // were taken.
        if (output.button(button, true) && output.button(button, false) && "left".equals(button)) output.leftClickCompleted();
    }

    boolean onTouch(MotionEvent event, boolean remoteReady) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A down during a live gesture cancels it, which also clears pendingTap, so it cannot
            // count as a second tap.
            if (active) cancel(); scheduler.removeCallbacks(hold);
            active = true; longPressed = dragging = moved = multi = false;
            firstId = event.getPointerId(0); secondId = MotionEvent.INVALID_POINTER_ID;
            downX = event.getX(); downY = event.getY(); downTime = event.getEventTime();
            eligible = remoteReady && viewport.contains(downX, downY);
            long interval = downTime - tapTime; float dx = downX - tapX, dy = downY - tapY;
            // Example with slop 8: a tap ended at (100,100) at 1000 ms and a down at (120,110) at
            // 1200 ms gives 200 <= 350 and a distance of about 22.4 <= 48, so this is a second tap
            // and the hold waits DRAG_HOLD_MS.
            secondTap = eligible && pendingTap && interval >= 0 && interval <= DOUBLE_TAP_MS
                && Math.hypot(dx, dy) <= slop * 6f;
            pendingTap = false; if (eligible) scheduler.postDelayed(hold, secondTap ? DRAG_HOLD_MS : LONG_PRESS_MS);
            return true;
        }
        if (!active) return true;
        if (action == MotionEvent.ACTION_CANCEL) { cancel(); return true; }
        // If the remote drops mid-gesture, clicks and drags stop but two-finger pan and zoom still
        // run.
        if (!remoteReady) { pendingTap = false; eligible = false; scheduler.removeCallbacks(hold); releaseDrag(); }
        // A second finger ends single-finger handling until the next down, since multi is reset
        // only there.
        if (action == MotionEvent.ACTION_POINTER_DOWN) { multi = true; scheduler.removeCallbacks(hold); releaseDrag(); output.dragFinished();
            selectPair(event, -1); return true; }
        // With two fingers, lifting one leaves no pair, so moves are ignored until another finger
        // lands.
        if (action == MotionEvent.ACTION_POINTER_UP) { multi = true; selectPair(event, event.getActionIndex()); return true; }
        if (action == MotionEvent.ACTION_MOVE) {
            if (multi) {
                int a = event.findPointerIndex(firstId), b = event.findPointerIndex(secondId);
                if (a >= 0 && b >= 0) {
                    float nextX = (event.getX(a) + event.getX(b)) / 2f, nextY = (event.getY(a) + event.getY(b)) / 2f;
                    float distance = (float) Math.hypot(event.getX(a) - event.getX(b), event.getY(a) - event.getY(b));
                    // Ratio of the new to the previous finger distance, e.g. 150 / 100 = 1.5;
                    // spans of 1 px or less give 1 to avoid dividing by zero.
                    float scale = span > 1f && distance > 1f ? distance / span : 1f;
                    viewport.transform(focusX, focusY, nextX, nextY, scale);
                    focusX = nextX; focusY = nextY; span = distance; output.viewportChanged();
                }
                return true;
            }
            // Losing the first pointer cancels the gesture.
            int index = event.findPointerIndex(firstId); if (index < 0) { cancel(); return true; }
            // Once past slop, moved stays true for the gesture and the hold timer is cancelled.
            float x = event.getX(index), y = event.getY(index); if (Math.hypot(x - downX, y - downY) > slop) {
                moved = true; scheduler.removeCallbacks(hold);
            }
            // Moving during a second tap starts the drag at once, without waiting for the hold
            // timer.
            if (eligible && secondTap && moved) beginDrag();
            if (eligible && dragging) move(x, y); return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            if (Math.hypot(event.getX() - downX, event.getY() - downY) > slop) moved = true;
            if (dragging) { if (eligible) move(event.getX(), event.getY()); }
            else if (!multi && !moved && !longPressed && eligible && viewport.contains(event.getX(), event.getY())) {
                if (secondTap) click("left", event.getX(), event.getY());
                else if (event.getEventTime() - downTime < LONG_PRESS_MS) {
                    pendingTap = true; tapTime = event.getEventTime(); tapX = event.getX(); tapY = event.getY();
                }
            }
            finish();
        }
        return true;
    }

    private void move(float x, float y) { output.pointer(viewport.remoteX(x), viewport.remoteY(y)); }

    /**
     * Picks the first two pointer indexes other than excluded and stores their midpoint and
     * distance as the baseline for the next move.
     */
    private void selectPair(MotionEvent event, int excluded) {
        firstId = secondId = MotionEvent.INVALID_POINTER_ID; int first = -1, second = -1;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == excluded) continue; if (first < 0) first = i; else { second = i; break; }
        }
        if (first < 0 || second < 0) return;
        firstId = event.getPointerId(first); secondId = event.getPointerId(second);
        focusX = (event.getX(first) + event.getX(second)) / 2f; focusY = (event.getY(first) + event.getY(second)) / 2f;
        span = (float) Math.hypot(event.getX(first) - event.getX(second), event.getY(first) - event.getY(second));
    }
}
