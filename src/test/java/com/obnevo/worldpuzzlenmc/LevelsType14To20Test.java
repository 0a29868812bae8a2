package com.obnevo.worldpuzzlenmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.fenmemex.AngleSurfaceView;
import com.obnevo.worldpuzzlenmc.puzzle.PuzzleLevel2;
import com.obnevo.worldpuzzlenmc.puzzle.PuzzleBoard;
import com.obnevo.worldpuzzlenmc.puzzle.SpriteScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Levels of types 14 to 20 loaded through GameScreen and played with touches to their end. */
@RunWith(RobolectricTestRunner.class)
public class LevelsType14To20Test {
    private GameHarness h;

    @Before
    public void start() {
        // Each test builds its own harness; endAll in the @After step ends it before the next test
        // starts.
        h = new GameHarness();
    }

    @After
    public void endGame() throws Exception {
        GameHarness.endAll();
    }

    private boolean played(int rawId) throws Exception {
        return GameHarness.soundPool().wasResourcePlayed(rawId);
    }

    private long vibrated() {
        // Robolectric's shadow vibrator reports the length in ms of the last vibration asked for,
        // 0 if there was none.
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
        // Runs enough frames for the solved level to hand over to the level menu.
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
    public void tileBoardTrayGivesNoSolution() {
        h.load(15, 0);
        // Level 15 is loaded first, then replaced by a one-row board of six columns built from
        // these properties.
        SpriteScreen level = h.load(new PuzzleBoard(15, 0, h.screen(), GameHarness.properties(15, 0,
                "width", "10", "cols", "6", "field_0", "1,1,1,1,1,1", "num_colors", "16",
                "sp:bg", "1,1,6.4,1.4,0,1024,512,-300,0", "sp:dot", "16,1,0.26,0.26,0,64,1024,-64,0")));
        // The tray holds two tiles a column right of the board. Tiles left in the order and turn
        // they were made in would solve the board when laid out in tray order.
        for (int n = 0; n < 6; n++) {
            // Tray tile n lies in tray column n / 2 and row n % 2, so n = 3 is picked at (7.45,
            // 0.75) and dropped on cell 3.
            h.dragLevel(6.95f + n / 2 * 0.5f, 0.25f + n % 2 * 0.5f, n + 0.5f, 0.5f);
            h.frames(30);
            // Each tile must stay where it was dropped. A tile sent back would leave findSpriteAt
            // returning null.
            assertNotNull(level.findSpriteAt(n + 0.5f, 0.5f));
        }
        assertFalse(h.levelMenuOpen());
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
    public void cloneGameRestartsWithThePlayerToMove() throws Exception {
        h.load(17, 0);
        // Level 17 is loaded first, then replaced by a six-wide board built from these properties.
        h.load(new PuzzleLevel2(17, 0, h.screen(), GameHarness.properties(17, 0, "width", "6", "init_0", "1,1,0,0,0,2", "line_0", "1,1,0,1,1,1")));
        h.frames(10);
        h.dragLevel(5.5f, 0.5f, 4.5f, 0.5f);  // leaves the computer no scoring move, at 2 against 2
        h.frames(5);
        assertTrue(played(R.raw.evilaff));
        h.frames(200);  // the game restarts
        // After the restart, cell 4 is empty again.
        assertNull(h.level().findSpriteAt(4.5f, 0.5f));
        h.dragLevel(5.5f, 0.5f, 4.5f, 0.5f);  // the player moves first again
        assertNotNull(h.level().findSpriteAt(4.5f, 0.5f));
    }

    @Test
    public void takingTheLastCoinsWins() throws Exception {
        h.load(18, 0);
        h.frames(10);
        h.tapLevel(7.25f, 4.75f);  // the hand with no coin marked: no move
        h.frames(30);
        assertFalse(played(R.raw.evilaff));
        assertFalse(h.levelMenuOpen());
        // Marks two coins, then taps the hand to take them.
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
        // Marked dirty so the frame is drawn again and its GL calls are recorded.
        h.screen().markDirty();
        h.game.surfaceView.drawFrame(h.gl);
        List<String> out = new ArrayList<>();
        String crop = "";
        // A crop set by glTexParameteriv holds for each glDrawTexfOES after it, until the next
        // crop is set.
        for (String call : h.gl.calls) {
            // Only draws with a 64 by -64 crop are balls. The crop's x divided by 64 is the colour
            // index.
            if (call.startsWith("glTexParameteriv")) {
                crop = call.substring(call.indexOf('['), call.indexOf(']') + 1);
            } else if (call.startsWith("glDrawTexfOES") && crop.endsWith(", 64, 64, -64]")) {
                out.add(crop + " at " + call.substring("glDrawTexfOES".length()));
            }
        }
        // Cleared so that the next call reads only its own frame.
        h.gl.calls.clear();
        return out;
    }

    /** A point of ring 0 (centre 347, 293) or ring 1 (centre 667, 293), radius 226, at the angle the class gives slot. */
    private static float[] ringPoint(int ring, int slot, double degreesOn) {
        // There are 20 slots, 18 degrees apart. Slot 0 of ring 0 sits at 360 + 180 - 64 = 476,
        // which is 116 degrees, and each further slot is 18 less.
        double a = Math.toRadians(360 - slot * 18 + 180 + (ring == 0 ? -64 : 117) + degreesOn);
        return new float[]{(float) ((ring == 0 ? 347 : 667) + Math.sin(a) * 226), (float) (293 + Math.cos(a) * 226)};
    }

    /** Ball colours (crop x / 64) by ring and slot, each slot taking the ball drawn nearest to it. */
    private int[][] rings() {
        List<String> drawn = balls();
        int[][] colours = new int[2][20];
        for (int ring = 0; ring < 2; ring++) {
            for (int slot = 0; slot < 20; slot++) {
                float[] p = ringPoint(ring, slot, 0);
                double nearest = Double.MAX_VALUE;
                for (String ball : drawn) {
                    // glDrawTexfOES takes (x, y, z, width, height), so the ball's centre is at x +
                    // width / 2, y + height / 2.
                    String[] at = ball.substring(ball.indexOf('(') + 1, ball.length() - 1).split(", ");
                    // GL y counts from the bottom edge, so the point's screen y is flipped against
                    // screenHeight.
                    double d = Math.hypot(Float.parseFloat(at[0]) + Float.parseFloat(at[3]) / 2 - h.screenX(p[0]),
                            Float.parseFloat(at[1]) + Float.parseFloat(at[4]) / 2 - (AngleSurfaceView.screenHeight - h.screenY(p[1])));
                    if (d < nearest) {
                        nearest = d;
                        colours[ring][slot] = Integer.parseInt(ball.substring(1, ball.indexOf(','))) / 64;
                    }
                }
            }
        }
        return colours;
    }

    /** Turns a ring by steps as the class's rotateRow does: slot i moves to i + steps; shared slots follow. */
    private static int[][] turned(int[][] c, int ring, int steps) {
        // The rows are copied so that c stays as given, because best() turns the same c for every
        // pair.
        int[][] t = {c[0].clone(), c[1].clone()};
        for (int i = 0; i < 20; i++) {
            t[ring][Math.floorMod(i + steps, 20)] = c[ring][i];
        }
        // A ring's slot 19 is the other ring's slot 4, and its slot 4 is the other's slot 19. The
        // shared balls are copied across after the turn.
        t[1 - ring][4] = t[ring][19];
        t[1 - ring][19] = t[ring][4];
        return t;
    }

    private static int twosInRing0(int[][] c) {
        int n = 0;
        for (int colour : c[0]) n += colour == 2 ? 1 : 0;
        return n;
    }

    /** The first pair (ring 0 by move[0], then ring 1 by move[1]) of the best depth pairs, by colour 2 in ring 0. */
    private static int best(int[][] c, int depth, int[] move) {
        int best = -1;
        for (int a = 0; a < 20; a++) {
            // b starts at 1, so every pair turns ring 1. a = 0 leaves ring 0 still.
            for (int b = 1; b < 20; b++) {
                int[][] t = turned(turned(c, 0, a), 1, b);
                // At depth 2 a pair is scored by the best pair after it. That is 20 * 19 = 380
                // pairs per level, 144,400 boards in all. The inner move is dropped.
                int n = depth == 1 ? twosInRing0(t) : best(t, depth - 1, new int[2]);
                // The comparison is strict, so on a tie the first pair found (lowest a, then
                // lowest b) is kept.
                if (n > best) {
                    best = n;
                    move[0] = a;
                    move[1] = b;
                }
            }
        }
        return best;
    }

    /** Drags a ring by steps (taken as -9..10), from its slot nearest the left, which keeps the angle clear of +-180. */
    private void turn(int ring, int steps) {
        // Brings steps into -9..10, so the same slot is reached the short way. For example, 15
        // gives floorMod(24, 20) - 9 = -5.
        steps = Math.floorMod(steps + 9, 20) - 9;
        if (steps != 0) {
            float[] from = ringPoint(ring, ring == 0 ? 11 : 1, 0);
            // The angle is -18 per step, because ringPoint lowers a slot's angle by 18 for each
            // slot forward.
            float[] to = ringPoint(ring, ring == 0 ? 11 : 1, -18 * steps);
            h.dragLevel(from[0], from[1], to[0], to[1]);
        }
    }

    @Test
    public void ringPuzzleSolvedAfterTheShuffle() throws Exception {
        h.load(20, 0);
        h.frames(10);
        h.tapLevel(347, 200);  // ends the preview (shuffles), then turns ring 0 a step
        h.frames(30);
        List<String> before = balls();
        // There are 20 balls per ring, less the 2 slots the rings share: 38.
        assertEquals(38, before.size());
        float[] from = ringPoint(0, 11, 0);
        // 5 degrees is under half of an 18-degree step.
        float[] to = ringPoint(0, 11, 5);
        h.dragLevel(from[0], from[1], to[0], to[1]);
        assertEquals(before, balls());  // under half a step: snapped back
        // Gather the 19 balls of colour 2 into ring 0, a pair of turns at a time (looking two pairs
        // ahead when one gains none), then turn ring 0's one ball of colour 3 into shared slot 19.
        for (int moves = 0; moves < 40 && !h.levelMenuOpen(); moves++) {
            int[][] c = rings();
            int[] move = new int[2];
            if (twosInRing0(c) == 19) {
                // The scan expects a colour 3 ball in ring 0. Without one it runs past slot 19 and
                // throws.
                int three = 0;
                while (c[0][three] != 3) three++;
                // Slot three moves to three + (19 - three) = 19, the shared slot.
                turn(0, 19 - three);
            } else {
                // Looks two pairs ahead only when no single pair adds a colour 2 ball.
                if (best(c, 1, move) <= twosInRing0(c)) best(c, 2, move);
                turn(0, move[0]);
                turn(1, move[1]);
            }
        }
        assertTrue(played(R.raw.ouch));
        assertTrue(h.levelMenuOpen());
    }
}
