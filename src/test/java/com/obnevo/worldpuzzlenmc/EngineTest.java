/*
 * Checks TouchPanel's touch routing and busy state with bare panels. Target gives a panel fixed
 * bounds and records the last event it was handed. The touch test expects a gesture to stay with
 * the child its DOWN landed in, the later-added of two overlapping children to win, and disabled
 * children to be passed over; the busy test ties isBusy to dirty children and to the root being
 * enabled.
 */
package com.obnevo.worldpuzzlenmc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gl.RecordingGL;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    /** A panel of the given bounds that records the last touch it got. */
    static class Target extends TouchPanel {
        /**
         * The last event routed to this panel; null until one arrives.
         */
        MotionEvent got;

        Target(float x, float y, float w, float h) {
            left = x;
            top = y;
            width = w;
            height = h;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            got = event;
            // Claiming every event means a misroute shows only as another panel's got changing, or
            // as false from the root.
            return true;
        }
    }

    private static MotionEvent event(int action, float x, float y) {
        // Down time, event time and meta state are all 0, since routing here does not depend on
        // them.
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    @Test
    public void touchGoesToTheTopmostEnabledChildForTheWholeGesture() {
        TouchPanel root = new TouchPanel();
        Target below = new Target(0, 0, 100, 100);
        Target above = new Target(50, 50, 100, 100);
        root.addChild(below);
        root.addChild(above);

        // (60, 60) lies in both children: below spans 0 to 100, above spans 50 to 150; above,
        // added later, is expected to take it.
        root.onTouchEvent(event(MotionEvent.ACTION_DOWN, 60, 60));
        MotionEvent move = event(MotionEvent.ACTION_MOVE, 10, 10);
        root.onTouchEvent(move);   // outside it, still its gesture
        assertSame(move, above.got);
        root.onTouchEvent(event(MotionEvent.ACTION_UP, 10, 10));

        above.setEnabled(false);
        MotionEvent down = event(MotionEvent.ACTION_DOWN, 60, 60);
        root.onTouchEvent(down);
        assertSame(down, below.got);
        root.onTouchEvent(event(MotionEvent.ACTION_UP, 60, 60));
        // (300, 300) is outside both children, so nothing takes the press and the root returns
        // false.
        assertFalse(root.onTouchEvent(event(MotionEvent.ACTION_DOWN, 300, 300)));
    }

    @Test
    public void busyWhileAnyChildIsDirtyAndIdleAfterDrawing() {
        TouchPanel root = new TouchPanel();
        Target child = new Target(0, 0, 10, 10);
        root.addChild(child);
        // A freshly added child counts as dirty until its first draw.
        assertTrue(root.isBusy());
        root.draw(new RecordingGL());
        assertFalse(root.isBusy());
        child.setPosition(5, 5);
        assertTrue(root.isBusy());
        // A disabled root reports idle even while its child is dirty.
        root.setEnabled(false);
        assertFalse(root.isBusy());
    }
}
