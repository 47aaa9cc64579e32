/*
 * Checks RemoteViewport's letterboxed fit of a 1920x1080 remote screen into a 1000x1000 view, its
 * clamping of touch points to remote pixels, and zoom and pan limits.
 */
package com.solvotix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RemoteViewportTest {
    @Test public void fitsWithLetterboxAndClampsPixels() {
        RemoteViewport viewport = new RemoteViewport();
        // The fit scales by 1000/1920, so the height is 1080*1000/1920 = 562.5, reported as 563,
        // and top = (1000 - 562.5)/2 = 218.75. A y of 100 therefore falls in the bar above the
        // picture.
        viewport.resize(1000, 1000, 1920, 1080);
        assertEquals(1000, viewport.fittedWidth());
        assertEquals(563, viewport.fittedHeight());
        assertEquals(218.75f, viewport.top(), 0.01f);
        assertFalse(viewport.contains(500, 100));
        assertTrue(viewport.contains(500, 500));
        assertEquals(0, viewport.remoteX(-50));
        // 999.99 * 1.92 = 1919.98, reported as 1919. A y of 900 gives (900 - 218.75) * 1.92 =
        // 1308, held at the last row, 1079.
        assertEquals(1919, viewport.remoteX(999.99f));
        assertEquals(1079, viewport.remoteY(900));
        assertEquals(960, viewport.remoteX(500));
    }

    @Test public void zoomStaysAtLeastFitAndPanKeepsNoGap() {
        RemoteViewport viewport = new RemoteViewport();
        viewport.resize(1000, 1000, 1920, 1080);
        // A scale below fit is held at fit, so the width stays 1000. Zooming 2x about (500,500)
        // then gives width 2000 and left = 500 - 500*2 = -500.
        viewport.transform(500, 500, 500, 500, 0.5f);
        assertEquals(1000, viewport.scaledWidth(), 0.01f);
        viewport.transform(500, 500, 500, 500, 2f);
        assertEquals(-500, viewport.left(), 0.01f);
        assertEquals(1125, viewport.scaledHeight(), 0.01f);
        // A large positive pan stops at left 0 and top 0, since the 1125 height now exceeds the
        // view. The opposite pan stops at 1000 - 2000 = -1000 and 1000 - 1125 = -125.
        viewport.transform(500, 500, 5000, 5000, 1f);
        assertEquals(0, viewport.left(), 0.01f);
        assertEquals(0, viewport.top(), 0.01f);
        viewport.transform(500, 500, -5000, -5000, 1f);
        assertEquals(-1000, viewport.left(), 0.01f);
        assertEquals(-125, viewport.top(), 0.01f);
        // A scale of 0.6 takes 2x down to 1.2x: width 1200, height 675. As 675 is shorter than the
        // view, it is centred at (1000 - 675)/2 = 162.5.
        viewport.transform(0, 0, 0, 0, 0.6f);
        assertEquals(1200, viewport.scaledWidth(), 0.01f);
        assertEquals(162.5f, viewport.top(), 0.01f);
        viewport.reset();
        assertEquals(0, viewport.left(), 0.01f);
        assertEquals(218.75f, viewport.top(), 0.01f);
    }
}
