/*
 * Each test starts a fresh harness, loads a shipped level by type and id, and plays it with
 * touches given in the level's design units. screenX and screenY map those units to surface
 * pixels. Solving a level is detected as the level select panel appearing in MainScene. Some tests
 * swap in a level built from the shipped properties with a few keys overridden, to reach a board
 * the shipped file does not set up. Others read back the GL calls of one drawSprites pass, to see
 * which regions or where a piece was drawn.
 */
package com.obnevo.worldpuzzlenmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.obnevo.worldpuzzlenmc.puzzle.PuzzleLevelType4;
import com.obnevo.worldpuzzlenmc.puzzle.ShuffleBoard;
import com.obnevo.worldpuzzlenmc.puzzle.SpriteScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** Loads the shipped level of types 0 to 6 through GameScreen and plays it to its end with touches. */
@RunWith(RobolectricTestRunner.class)
public class LevelsType0To6Test {

    @After
    public void endGame() throws Exception {
        // Stops the music thread that each harness started, so that it does not outlive the test.
        GameHarness.endAll();
    }

    @Test
    public void shuffleBoardIgnoresTapWhileFadingAndSolvesInTwoTaps() {
        GameHarness h = new GameHarness();
        h.load(0, 0);
        // Cell centres sit at half-unit offsets: (0.5, 0.5) is the centre of cell (0, 0), and
        // (1.5, 0.5) is the centre of the cell to its right.
        h.tapLevel(0.5f, 0.5f);
        h.tapLevel(1.5f, 0.5f); // refused: the first tap is still fading
        // 70 frames of 1/60 s make about 1.17 s, which gives the fade time to end before the next
        // tap.
        h.frames(70);
        assertFalse(h.levelMenuOpen());
        h.tapLevel(1.5f, 0.5f);
        h.frames(70);
        assertTrue(h.levelMenuOpen());
    }

    /** The crop of each region the level draws, in drawing order. */
    private static List<String> crops(GameHarness h) {
        // Calls recorded by earlier frames are dropped, so that the list holds only this one draw.
        h.gl.calls.clear();
        h.level().drawSprites(h.gl);
        List<String> crops = new ArrayList<>();
        for (String call : h.gl.calls) {
            if (call.startsWith("glTexParameteriv")) {
                // Keeps the bracketed part of each glTexParameteriv call, from '[' to ']'
                // inclusive, as that region's crop.
                crops.add(call.substring(call.indexOf('['), call.indexOf(']') + 1));
            }
        }
        // Clearing again keeps this draw's calls out of whatever the caller records next.
        h.gl.calls.clear();
        return crops;
    }

    @Test
    public void shuffleBoardTapOnACellWithoutLinksChangesNothing() {
        GameHarness h = new GameHarness();
        h.load(0, 0);
        // only cell (0,0) has links
        h.load(new ShuffleBoard(0, 0, h.screen(), GameHarness.properties(0, 0, "rl:0,0", "0,0;1,0")));
        List<String> before = crops(h);
        // The tap lands on cell (1, 0), which the overridden properties give no links.
        h.tapLevel(1.5f, 0.5f);
        h.frames(70);
        // An unchanged crop list, in the same order, shows that no cell moved or changed.
        assertEquals(before, crops(h));
    }

    @Test
    public void shuffleBoardRebuiltFromTheHighlightsDrawsNoOldCells() throws Exception {
        GameHarness h = new GameHarness();
        h.load(0, 0);
        Properties p = GameHarness.properties(0, 0);
        for (int n = 1; n <= 3; n++) {
            // For n = 1 to 3 the sixth value is 512, 640 and 768, so every highlight has a value
            // of at least 512 there.
            p.setProperty("sp:bg" + n + "_high", "2,1,1,1,0," + (384 + 128 * n) + ",256,-128,0");
        }
        ShuffleBoard level = new ShuffleBoard(0, 0, h.screen(), p);
        assertTrue(level.loadProperties());
        // The first draw builds the cells again from the highlights only when data_3 is 2048
        // texels wide; the stand-in is 1024, so the level's texture is loaded and given that width.
        Field backdrop = SpriteScreen.class.getDeclaredField("backdrop");
        backdrop.setAccessible(true);
        com.fenmemex.Texture texture = (com.fenmemex.Texture) backdrop.get(level);
        texture.load(h.gl);
        texture.width = 2048;
        // The level is set in place by hand: the harness's load(level) would call loadProperties
        // again after the texture was given its width.
        h.screen().currentLevel = level;
        level.active = true;
        // These frames run the level's first draw, which builds the cells.
        h.frames(2);
        List<String> drawn = crops(h);
        // A non-empty list makes sure the loop below checks at least one crop.
        assertFalse(drawn.isEmpty());
        for (String crop : drawn) {
            // Splitting "[a, b, ...]" on ", " puts b at index 1; the check needs it to be at least
            // 512.
            assertTrue(crop, Integer.parseInt(crop.split(", ")[1]) >= 512); // a highlight cell
        }
    }

    @Test
    public void puzzleScreen2SolvesWhenTheTileSlidesBack() {
        GameHarness h = new GameHarness();
        h.load(1, 0);
        // The shuffle leaves the tile in either cell; a drag from the empty cell is refused.
        h.dragLevel(0.5f, 0.5f, 1.5f, 0.5f);
        assertFalse(h.levelMenuOpen());
        h.dragLevel(1.5f, 0.5f, 0.5f, 0.5f);
        // Sliding the tile back to the other cell solves the level and opens the level select.
        assertTrue(h.levelMenuOpen());
    }

    @Test
    public void coinPuzzleRefusesAJumpAndTakesTheCoinsInLine() {
        GameHarness h = new GameHarness();
        h.load(2, 0);
        h.tapLevel(1.5f, 2.5f);
        h.tapLevel(3.5f, 2.5f); // refused: jumps over the middle coin
        h.tapLevel(2.5f, 2.5f);
        assertFalse(h.levelMenuOpen());
        h.tapLevel(3.5f, 2.5f);
        assertTrue(h.levelMenuOpen());
    }

    @Test
    public void puzzleBoard2RefusesATouchOffTheGridAndSolvesByRowDrags() {
        GameHarness h = new GameHarness();
        h.load(3, 0);
        // (1, 1.4) lies off the grid, so the surface view is expected not to take the press.
        assertFalse(h.touch(MotionEvent.ACTION_DOWN, h.screenX(1f), h.screenY(1.4f)));
        // The up closes the gesture that the refused down began, so that the drags that follow
        // start clean.
        h.touch(MotionEvent.ACTION_UP, h.screenX(1f), h.screenY(1.4f));
        // Each drag swaps the two tiles of the shuffled row; at most two drags solve it.
        for (int n = 0; n < 2 && !h.levelMenuOpen(); n++) {
            h.dragLevel(0.5f, 0.5f, 1.5f, 0.5f);
        }
        assertTrue(h.levelMenuOpen());
    }

    @Test
    public void puzzleLevelType4RefusesANonKnightMoveAndSolvesWithAKnightJump() {
        GameHarness h = new GameHarness();
        h.load(4, 0);
        h.dragLevel(0.5f, 0.5f, 1.5f, 0.5f); // refused: not a knight move
        // The frames let the refused move settle before the menu is checked.
        h.frames(20);
        assertFalse(h.levelMenuOpen());
        // From (0, 0) to (2, 1) is two columns and one row, which is a knight's jump.
        h.dragLevel(0.5f, 0.5f, 2.5f, 1.5f);
        assertTrue(h.levelMenuOpen());
    }

    @Test
    public void puzzleLevelType4MovesARookAndAKing() {
        GameHarness h = new GameHarness();
        h.load(4, 0);
        // init_0 "2,0,0" puts figure 2 at column 0 of row 0, and finish_0 "0,0,2" wants it at
        // column 2. Figure 6 starts at column 2 of row 1 and must end at column 1. The two sp:
        // entries give both figures a sprite.
        h.load(new PuzzleLevelType4(4, 0, h.screen(), GameHarness.properties(4, 0, "init_0", "2,0,0", "init_1", "0,0,6",
                "finish_0", "0,0,2", "finish_1", "0,6,0",
                "sp:fig_2", "1,1,1,1,0,128,64,-64,2", "sp:fig_6", "1,1,1,1,64,128,64,-64,6")));
        h.dragLevel(0.5f, 0.5f, 2.5f, 0.5f); // the rook along its row
        assertFalse(h.levelMenuOpen());
        h.dragLevel(2.5f, 1.5f, 1.5f, 1.5f); // the king a step
        assertTrue(h.levelMenuOpen());
    }

    @Test
    public void puzzleLevelType4BishopThatMovedIsBlockedByTheFigureOnItsDiagonal() {
        GameHarness h = new GameHarness();
        h.load(4, 0);
        // Figure 10 starts at (2, 2) and must end at (0, 0). The two figure 3s start at (2, 3) and
        // (3, 3), and the one at (2, 3) must reach (4, 4).
        h.load(new PuzzleLevelType4(4, 0, h.screen(), GameHarness.properties(4, 0, "width", "5", "height", "5", "under_atack", "true",
                "init_0", "0,0,0,0,0", "init_1", "0,0,0,0,0", "init_2", "0,0,10,0,0", "init_3", "0,0,3,3,0", "init_4", "0,0,0,0,0",
                "finish_0", "10,0,0,0,0", "finish_1", "0,0,0,0,0", "finish_2", "0,0,0,0,0", "finish_3", "0,0,0,3,0", "finish_4", "0,0,0,0,3",
                "line_0", "1,1,1,1,1", "line_1", "1,1,1,1,1", "line_2", "1,1,1,1,1", "line_3", "1,1,1,1,1", "line_4", "1,1,1,1,1",
                "sp:fig_10", "1,1,1,1,64,128,64,-64,10")));
        h.dragLevel(2.5f, 2.5f, 0.5f, 0.5f); // the white bishop back two cells
        h.frames(20);
        assertFalse(h.levelMenuOpen());
        // (4, 4) is on its diagonal, but behind the knight at (3, 3): the knight may go there
        h.dragLevel(2.5f, 3.5f, 4.5f, 4.5f);
        assertTrue(h.levelMenuOpen());
    }

    @Test
    public void fireSceneSnapsThePieceOnlyWhenDroppedNearItsSpot() {
        GameHarness h = new GameHarness();
        h.load(5, 0);
        // Reads where the piece is drawn at the start, so the drag picks it up wherever the level
        // placed it.
        float[] at = pieceOnScreen(h);
        h.drag(at[0], at[1], h.screenX(700), h.screenY(80)); // far from its spot: stays
        h.frames(20);
        // A drop 1 pixel or less from screenX(700) shows that the piece stayed where it was
        // dropped.
        assertEquals(h.screenX(700), pieceOnScreen(h)[0], 1f);
        at = pieceOnScreen(h);
        // The drop lands 30 units right of and 20 units below the spot at (400, 240), near enough
        // for the piece to snap to it.
        h.drag(at[0], at[1], h.screenX(430), h.screenY(260));
        h.frames(20);
        at = pieceOnScreen(h);
        assertEquals(h.screenX(400), at[0], 1f);
        assertEquals(h.screenY(240), at[1], 1f);
    }

    /** The centre, in screen pixels, of the 100-unit piece as the level draws it. */
    private static float[] pieceOnScreen(GameHarness h) {
        // The piece's on-screen side is 100 design units in pixels, rounded up, which is the width
        // and height it is drawn with.
        float size = (float) Math.ceil((h.screenX(100) - h.screenX(0)));
        h.gl.calls.clear();
        h.level().drawSprites(h.gl);
        for (String call : h.gl.calls) {
            if (call.startsWith("glDrawTexfOES(")) {
                // Strips the 14-character "glDrawTexfOES(" and the closing bracket; the arguments
                // are x, y, z, width and height.
                String[] a = call.substring(14, call.length() - 1).split(",\\s*");
                // Only a square drawn at exactly the piece's size counts as the piece.
                if (Float.parseFloat(a[3]) == size && Float.parseFloat(a[4]) == size) {
                    float x = Float.parseFloat(a[0]);
                    // glDrawTexfOES measures y from the bottom edge. With a height of 480, y 200
                    // and size 50, the top edge is 230 and the centre is 255.
                    float y = com.fenmemex.AngleSurfaceView.screenHeight - Float.parseFloat(a[1]) - size;
                    return new float[]{x + size / 2, y + size / 2};
                }
            }
        }
        // No square of that size was drawn, so the piece cannot be located.
        throw new AssertionError("piece not drawn");
    }

    @Test
    public void checkerBoardRefusesADropOnTheYellowAndWinsByAStep() {
        GameHarness h = new GameHarness();
        h.load(6, 0);
        // A drop on a taken cell is refused, and the frames that follow let the refused move
        // settle.
        h.dragLevel(2.5f, 2f, 4.5f, 2f); // refused: the cell is taken
        h.frames(20);
        assertFalse(h.levelMenuOpen());
        h.dragLevel(2.5f, 2f, 3.5f, 2f);
        assertTrue(h.levelMenuOpen());
    }

    @Test
    public void checkerBoardCancelledDragIsNotReplayedByAPressOnEmptySpace() {
        GameHarness h = new GameHarness();
        SpriteScreen level = h.load(6, 0);
        // Presses on the piece at (2.5, 2), then cancels the gesture before it ends.
        h.touch(MotionEvent.ACTION_DOWN, h.screenX(2.5f), h.screenY(2f));
        h.touch(MotionEvent.ACTION_CANCEL, h.screenX(2.7f), h.screenY(2f));
        // This drag starts on empty space, so it must not pick up the piece whose drag was
        // cancelled.
        h.dragLevel(0.5f, 0.5f, 3.5f, 2f);
        h.frames(20);
        // No sprite at (3.5, 2) and no menu show that the cancelled drag was not carried out.
        assertNull(level.findSpriteAt(3.5f, 2f));
        assertFalse(h.levelMenuOpen());
    }
}
