package com.obnevo.worldpuzzlenmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Levels of types 14 to 20 loaded through GameScreen and played with touches to their end. */
@RunWith(RobolectricTestRunner.class)
public class LevelsType14To20Test {
    private GameHarness h;

    @Before
    public void start() {
        h = new GameHarness();
    }

    private boolean played(int rawId) throws Exception {
        Field pool = GameScreen.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        return shadowOf((SoundPool) pool.get(null)).wasResourcePlayed(rawId);
    }

    private long vibrated() {
        return shadowOf((Vibrator) h.game.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    @Test
    public void sudokuLastCellFilledSolves() throws Exception {
        h.load(14, 0);
        h.frames(10);
        h.tapLevel(-2, 5);  // the promo tile: the other app is not installed, so the store opens
        Intent store = shadowOf(h.game).getNextStartedActivity();
        assertEquals("market://details?id=com.obnevo.sudoku", store.getDataString());
        h.tapLevel(4.8f, 4.8f);  // a given digit: refused
        assertEquals(100, vibrated());
        h.tapLevel(0.5f, 0.5f);  // the empty cell opens the number pad at (1, 1)
        h.tapLevel(2.25f, 2.25f);  // its first button, digit 1
        assertTrue(played(R.raw.ouch));
        h.frames(130);
        assertTrue(h.levelMenuOpen());
    }

    @Test
    public void tileBoardTakesTileOnItsCell() throws Exception {
        h.load(15, 0);
        h.frames(10);
        h.dragLevel(2.95f, 0.25f, 1.25f, 0.25f);  // onto the cell without a hole: back to the tray
        h.frames(30);
        assertFalse(h.levelMenuOpen());
        h.dragLevel(2.95f, 0.25f, 0.25f, 0.25f);
        h.frames(30);
        assertTrue(played(R.raw.ouch));
        assertTrue(h.levelMenuOpen());
    }

    @Test
    public void lightsOffWithOneTap() {
        h.load(16, 0);
        h.frames(10);
        h.tapLevel(0.5f, 0.5f);  // lights 0 and 1 go off
        h.tapLevel(2.5f, 0.5f);  // while they switch: ignored, or light 2 would go on
        h.frames(30);
        assertTrue(h.levelMenuOpen());
    }

    @Test
    public void clonePieceTakesTheBoard() throws Exception {
        h.load(17, 0);
        h.frames(10);
        h.dragLevel(0.5f, 0.5f, 2.5f, 0.5f);  // onto the computer's piece: refused
        assertEquals(200, vibrated());
        h.frames(30);
        assertFalse(h.levelMenuOpen());
        h.dragLevel(0.5f, 0.5f, 1.5f, 0.5f);  // clone next door, which turns the green piece
        h.frames(5);
        assertTrue(played(R.raw.ouch));
        assertTrue(h.levelMenuOpen());
    }

    @Test
    public void takingTheLastCoinsWins() throws Exception {
        h.load(18, 0);
        h.frames(10);
        h.tapLevel(7.25f, 4.75f);  // the hand with no coin marked: no move
        h.frames(30);
        assertFalse(played(R.raw.evilaff));
        assertFalse(h.levelMenuOpen());
        h.tapLevel(2.5f, 4.5f);
        h.tapLevel(3.5f, 4.5f);
        h.tapLevel(7.25f, 4.75f);
        assertTrue(played(R.raw.ouch));
        assertTrue(h.levelMenuOpen());
    }

    @Test
    public void piecesPlacedOnFreeCellsSolve() throws Exception {
        h.load(19, 0);
        h.frames(10);
        h.dragLevel(3.25f, 0.25f, 0.25f, 0.25f);
        h.frames(30);
        h.dragLevel(3.25f, 1.25f, 0.25f, 0.25f);  // onto the taken cell: sent back
        h.frames(30);
        assertFalse(h.levelMenuOpen());
        h.dragLevel(3.25f, 1.25f, 1.25f, 0.25f);
        h.frames(30);
        assertTrue(played(R.raw.ouch));
        assertTrue(h.levelMenuOpen());
    }

    /** Each ball drawn: its crop (colour frame) and where it is drawn. */
    private List<String> balls() {
        h.screen().markDirty();
        h.game.surfaceView.drawFrame(h.gl);
        List<String> out = new ArrayList<>();
        String crop = "";
        for (String call : h.gl.calls) {
            if (call.startsWith("glTexParameteriv")) {
                crop = call.substring(call.indexOf('['), call.indexOf(']') + 1);
            } else if (call.startsWith("glDrawTexfOES") && crop.endsWith(", 64, 64, -64]")) {
                out.add(crop + " at " + call.substring("glDrawTexfOES".length()));
            }
        }
        h.gl.calls.clear();
        return out;
    }

    private static List<String> sorted(List<String> balls, boolean colours) {
        List<String> out = new ArrayList<>();
        for (String ball : balls) {
            out.add(colours ? ball.substring(0, ball.indexOf(" at ")) : ball.substring(ball.indexOf(" at ")));
        }
        Collections.sort(out);
        return out;
    }

    /** A point of ring 0 (centre 347, 293, radius 226) at the angle the class gives its slots. */
    private static float ring0X(double degrees) {
        return (float) (347 + Math.sin(Math.toRadians(degrees)) * 226);
    }

    private static float ring0Y(double degrees) {
        return (float) (293 + Math.cos(Math.toRadians(degrees)) * 226);
    }

    @Test
    public void ringDragSnapsToWholeSteps() {
        h.load(20, 0);
        h.frames(10);
        h.tapLevel(347, 200);  // ends the preview (shuffles), then turns ring 0 a step
        h.frames(30);
        List<String> before = balls();
        assertEquals(38, before.size());
        double slot10 = 360 - 10 * 18 + 180 - 64;
        h.dragLevel(ring0X(slot10), ring0Y(slot10), ring0X(slot10 + 5), ring0Y(slot10 + 5));
        h.frames(5);
        assertEquals(before, balls());  // under half a step: snapped back
        h.dragLevel(ring0X(slot10), ring0Y(slot10), ring0X(slot10 + 25), ring0Y(slot10 + 25));
        h.frames(5);
        List<String> after = balls();
        assertNotEquals(before, after);  // turned a step...
        assertEquals(sorted(before, false), sorted(after, false));  // ...and every ball on a slot
        assertEquals(sorted(before, true), sorted(after, true));
    }
}
