package com.obnevo.worldpuzzlenmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.MotionEvent;

import com.obnevo.worldpuzzlenmc.puzzle.FigureBoard;
import com.obnevo.worldpuzzlenmc.puzzle.DominoBoard;
import com.obnevo.worldpuzzlenmc.puzzle.PuzzleScreen3;
import com.obnevo.worldpuzzlenmc.puzzle.SlidingPuzzleScreen;
import com.obnevo.worldpuzzlenmc.puzzle.Sprite;
import com.obnevo.worldpuzzlenmc.puzzle.SpriteScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Level 0 of types 7 to 13 (no type 11), loaded through GameScreen and played with touches. */
@RunWith(RobolectricTestRunner.class)
public class LevelsType7To13Test {

    @After
    public void endGame() throws Exception {
        GameHarness.endAll();
    }

    /**
     * Fails with the point in the message when no sprite is found there.
     */
    private static Sprite at(SpriteScreen level, float x, float y) {
        Sprite sprite = level.findSpriteAt(x, y);
        assertNotNull("no piece at " + x + "," + y, sprite);
        return sprite;
    }

    /** Rolls the ball of the 3x5 puzzle from (0,0) down and then right into the hole at (2,4). */
    private static void rollBallHome(GameHarness h) {
        h.dragLevel(0.5f, 0.5f, 0.5f, 1.5f);
        h.frames(30);
        // The first drag rolls the ball to row 4, the far edge, so the second drag starts there.
        h.dragLevel(0.5f, 4.5f, 1.5f, 4.5f);
        h.frames(30);
    }

    @Test
    public void type7RollingBall() {
        GameHarness h = new GameHarness();
        SpriteScreen level = h.load(7, 0);
        // the promo tile, left of the board, opens the store page
        h.tapLevel(-1.5f, 2.5f);
        Intent store = shadowOf(h.game).getNextStartedActivity();
        assertEquals("market://details?id=com.example.qgame", store.getDataString());
        // wrong: rolling left against the edge does not move the ball
        h.dragLevel(0.5f, 0.5f, -0.5f, 0.5f);
        h.frames(30);
        // The ball sprite sits 0.05 left of its cell: cell 0 gives -0.05 and cell 2 gives 1.95.
        assertEquals(-0.05f, at(level, 0.5f, 0.5f).posX, 0.001f);
        rollBallHome(h);
        assertFalse(h.levelMenuOpen());
        h.frames(130);
        assertTrue(h.levelMenuOpen());
    }

    @Test
    public void type7StoredPuzzlesFollowEachOther() {
        GameHarness h = new GameHarness();
        PuzzleScreen3 level = (PuzzleScreen3) h.load(7, 0);
        level.loadStoredLevel();
        rollBallHome(h);
        h.frames(130);
        // solved stored puzzle 0: the next stored one is laid out, its ball at (2,0)
        assertFalse(h.levelMenuOpen());
        // last_qgame moves on to the next stored puzzle.
        assertEquals(1, Game.prefs.getInt("last_qgame", 0));
        assertEquals(1.95f, at(level, 2.5f, 0.5f).posX, 0.001f);
    }

    @Test
    public void type8PegSolitaire() {
        GameHarness h = new GameHarness();
        SpriteScreen level = h.load(8, 0);
        // wrong: the peg at (3,1) cannot jump over the empty hole (2,1)
        h.dragLevel(3.5f, 1.5f, 1.5f, 1.5f);
        h.frames(30);
        // Not moved: the peg is still in column 3.
        assertEquals(3f, at(level, 3.5f, 1.5f).posX, 0.001f);
        // A legal jump from (0,1) lands in the hole at (2,1). The next jump then passes over that
        // peg.
        h.dragLevel(0.5f, 1.5f, 2.5f, 1.5f);
        h.frames(40);
        assertEquals(2f, at(level, 2.5f, 1.5f).posX, 0.001f);
        assertFalse(h.levelMenuOpen());
        h.dragLevel(3.5f, 1.5f, 1.5f, 1.5f);
        h.frames(40);
        assertTrue(h.levelMenuOpen());
    }

    @Test
    public void type9SlidingBlocks() {
        GameHarness h = new GameHarness();
        SpriteScreen level = h.load(9, 0);
        // wrong: the grey block cannot slide up into the green one
        h.dragLevel(0.5f, 1.5f, 0.5f, 0.5f);
        // The grey block stays in row 1 and the green one in row 0.
        assertEquals(1f, at(level, 0.5f, 1.5f).posY, 0.001f);
        assertEquals(0f, at(level, 0.5f, 0.5f).posY, 0.001f);
        assertFalse(h.levelMenuOpen());
        // No frames run between moves here: this level opens the menu at once on the winning
        // slide.
        h.dragLevel(0.5f, 0.5f, 1.5f, 0.5f);
        assertFalse(h.levelMenuOpen());
        h.dragLevel(1.5f, 0.5f, 1.5f, 1.5f);
        assertTrue(h.levelMenuOpen());
    }

    @Test
    public void type9FastDiagonalSwipeMovesTheBlockOneWay() {
        GameHarness h = new GameHarness();
        h.load(9, 0);
        // the grey block on the green one's goal
        SpriteScreen level = h.load(new SlidingPuzzleScreen(9, 0, h.screen(),
                GameHarness.properties(9, 0, "cell_1", "2,1,1,1,1")));
        h.touch(MotionEvent.ACTION_DOWN, h.screenX(0.5f), h.screenY(0.5f));
        // A diagonal of 0.8 right and 0.7 down. The block moves one way only, right, and stays in
        // row 0.
        h.touch(MotionEvent.ACTION_MOVE, h.screenX(1.3f), h.screenY(1.2f));
        h.touch(MotionEvent.ACTION_UP, h.screenX(1.3f), h.screenY(1.2f));
        assertEquals(0f, at(level, 1.5f, 0.5f).posY, 0.001f);
        assertFalse(h.levelMenuOpen());
    }

    @Test
    public void type10HorizontalDominoesOnABoardOfTwoRowsAndThreeColumns() {
        GameHarness h = new GameHarness();
        h.load(10, 0);
        // Only sums of 0 can all match with more columns than rows: blank pieces, two of them
        // horizontal in the tray's first column, one vertical right of them.
        h.load(new DominoBoard(10, 0, h.screen(), GameHarness.properties(10, 0, "width", "6", "cols", "3",
                "magic", "0", "num_dom", "3", "dom_0", "0,0,0,0,2,0", "dom_1", "0,0,0,0,3,0", "dom_2", "0,0,0,3,2,1")));
        // A horizontal domino picked up in the tray and laid on the board's first cell.
        h.dragLevel(4f, 0.25f, 0.5f, 0.5f);
        h.frames(30);
        h.dragLevel(5.25f, 0.5f, 2.5f, 0.5f);
        h.frames(30);
        assertFalse(h.levelMenuOpen()); // row 1 is still open
        h.dragLevel(4f, 0.75f, 0.5f, 1.5f);
        h.frames(30);
        assertTrue(h.levelMenuOpen());
    }

    @Test
    public void type10Dominoes() {
        GameHarness h = new GameHarness();
        SpriteScreen level = h.load(10, 0);
        // wrong: dropped beside the board, the domino goes back to the tray at tray size
        h.dragLevel(2.75f, 0.5f, 2.5f, 1.5f);
        h.frames(30);
        Sprite domino = at(level, 2.75f, 0.5f);
        // Sent back to x 2.5 in the tray, at width 0.5.
        assertEquals(2.5f, domino.posX, 0.001f);
        assertEquals(0.5f, domino.width, 0.001f);
        h.dragLevel(2.75f, 0.5f, 0.5f, 0.5f);
        h.frames(30);
        assertFalse(h.levelMenuOpen());
        h.dragLevel(3.75f, 0.5f, 1.5f, 0.5f);
        h.frames(30);
        assertTrue(h.levelMenuOpen());
    }

    @Test
    public void type12FigureMoves() {
        GameHarness h = new GameHarness();
        SpriteScreen level = h.load(12, 0);
        // wrong: the figure does not move diagonally
        h.dragLevel(0.5f, 0.5f, 1.5f, 1.5f);
        h.frames(30);
        // The refused diagonal leaves the figure in column 0.
        assertEquals(0f, at(level, 0.5f, 0.5f).posX, 0.001f);
        h.dragLevel(0.5f, 0.5f, 0.5f, 2.5f);
        assertFalse(h.levelMenuOpen());
        h.dragLevel(0.5f, 2.5f, 2.5f, 2.5f);
        assertTrue(h.levelMenuOpen());
    }

    @Test
    public void type12EmptyFillWinsWhenTheKingAttacksAllAround() {
        GameHarness h = new GameHarness();
        h.load(12, 0);
        // Level 12 is replaced by a board that checks empty cells and highlights the target.
        h.load(new FigureBoard(12, 0, h.screen(), GameHarness.properties(12, 0, "init_0", "0,6,0", "highlight_target", "true",
                "check_empty_fill", "true", "sp:fig_6", "1,1,1,1,512,128,128,-128,6", "sp:target", "1,1,1,1,0,256,128,-128,0")));
        h.dragLevel(1.5f, 0.5f, 1.5f, 1.5f); // the centre: its eight neighbours are all attacked
        assertTrue(h.levelMenuOpen());
    }

    @Test
    public void type12EmptyFillWithoutHighlightsChecksEachMove() {
        GameHarness h = new GameHarness();
        h.load(12, 0);
        h.load(new FigureBoard(12, 0, h.screen(), GameHarness.properties(12, 0, "check_empty_fill", "true")));
        h.dragLevel(0.5f, 0.5f, 0.5f, 2.5f); // empty cells left unattacked: no win yet
        assertFalse(h.levelMenuOpen());
        h.dragLevel(0.5f, 2.5f, 2.5f, 2.5f);
        assertTrue(h.levelMenuOpen());
    }

    @Test
    public void type13DicePath() {
        GameHarness h = new GameHarness();
        h.load(13, 0);
        // wrong: a tap on the empty cell (0,1) is refused with a vibration
        h.tapLevel(0.5f, 1.5f);
        Vibrator vibrator = (Vibrator) h.game.getSystemService(Context.VIBRATOR_SERVICE);
        // A refused tap vibrates for 100 ms.
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
        h.tapLevel(1.5f, 0.5f);
        h.tapLevel(1.5f, 1.5f);
        assertFalse(h.levelMenuOpen());
        // The solve is seen only after the end frames have run.
        h.frames(130);
        assertTrue(h.levelMenuOpen());
    }
}
