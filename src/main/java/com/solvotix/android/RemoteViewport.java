package com.solvotix.android;

/**
 * Maps between the screen area and the PC monitor's pixels. The monitor is fitted into the screen
 * with its aspect kept; a zoom factor (never below 1, the fit) and the picture's top-left corner
 * on screen place it from there.
 */
final class RemoteViewport {
    private float screenWidth, screenHeight, fit = 1, zoom = 1, left, top;
    private int monitorWidth = 1, monitorHeight = 1;

    void resize(int screenWidth, int screenHeight, int monitorWidth, int monitorHeight) {
        this.screenWidth = screenWidth; this.screenHeight = screenHeight;
        this.monitorWidth = Math.max(1, monitorWidth); this.monitorHeight = Math.max(1, monitorHeight);
        fit = Math.min(screenWidth / (float) this.monitorWidth, screenHeight / (float) this.monitorHeight);
        clamp();
    }

    int fittedWidth() { return Math.max(1, Math.round(monitorWidth * fit)); }
    int fittedHeight() { return Math.max(1, Math.round(monitorHeight * fit)); }
    float left() { return left; }
    float top() { return top; }
    float scaledWidth() { return monitorWidth * fit * zoom; }
    float scaledHeight() { return monitorHeight * fit * zoom; }

    boolean contains(float x, float y) {
        return x >= left && x < left + scaledWidth() && y >= top && y < top + scaledHeight();
    }

    int remoteX(float x) { return pixel((x - left) / scaledWidth(), monitorWidth); }
    int remoteY(float y) { return pixel((y - top) / scaledHeight(), monitorHeight); }

    /** Zooms by scale about the focus, then moves the focus from (fromX, fromY) to (toX, toY). */
    void transform(float fromX, float fromY, float toX, float toY, float scale) {
        float next = Math.max(1f, zoom * scale), ratio = next / zoom;
        left = toX - (fromX - left) * ratio; top = toY - (fromY - top) * ratio; zoom = next;
        clamp();
    }

    void reset() { zoom = 1; clamp(); }

    // A side larger than the screen keeps no gap at its edges; a side that fits stays centred.
    private void clamp() {
        left = edge(left, screenWidth, scaledWidth());
        top = edge(top, screenHeight, scaledHeight());
    }

    private static float edge(float value, float screen, float picture) {
        return picture <= screen ? (screen - picture) / 2f : Math.max(screen - picture, Math.min(0f, value));
    }

    private static int pixel(float fraction, int size) {
        return Math.max(0, Math.min(size - 1, (int) Math.floor(fraction * size)));
    }
}
