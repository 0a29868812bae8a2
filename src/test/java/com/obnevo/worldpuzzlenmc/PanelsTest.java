/*
 * Drives the game's own panels with key presses, taps and drags through a GameHarness, then checks
 * the scene, the preferences and the intents that were started. The areas covered are the main
 * menu, the level select frame with its sudoku button, the message and yes/no dialogs, the
 * camera's pan and refit, and the end of the level table. A fresh harness starts with a message
 * showing as the modal dialog, and that dialog takes the first tap. That is why most tests call
 * MessageDialog.hideMessage before they touch anything. The game's state is read through static
 * fields such as Game.mainScene and Game.prefs, so endGame ends the game after each test to keep
 * one test's state out of the next.
 */
package com.obnevo.worldpuzzlenmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.obnevo.worldpuzzlenmc.puzzle.SudokuScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class PanelsTest {

    /**
     * JUnit runs this after every test, failed ones included, so the static game state is ended
     * each time.
     */
    @After
    public void endGame() throws Exception {
        GameHarness.endAll();
    }

    /**
     * The result is null when no MainMenu panel is on the scene, and the tests use that null to
     * see that the menu closed.
     */
    private static MainMenu menu() {
        return Game.mainScene.panel(MainMenu.class);
    }

    /**
     * The tap point is the panel's left and top edges plus half its width and height, so it lands
     * inside the panel whatever its size.
     */
    private static void tapCentre(GameHarness game, TouchPanel panel) {
        game.tap(panel.left + panel.getWidth() / 2, panel.top + panel.getHeight() / 2);
    }

    @Test
    public void mainMenuOpensOnMenuKeyAndItsButtonsAct() {
        GameHarness game = new GameHarness();
        MessageDialog.hideMessage();
        game.key(KeyEvent.KEYCODE_MENU);
        assertNotNull(menu());
        game.tap(700, 400);   // a release that no button takes closes the menu
        assertNull(menu());

        game.key(KeyEvent.KEYCODE_MENU);
        tapCentre(game, menu().houseAdButton);
        Intent store = shadowOf(game.game).getNextStartedActivity();
        assertEquals("market://details?id=com.example.eng", store.getDataString());
        assertNull(menu());

        game.key(KeyEvent.KEYCODE_MENU);
        // Closing the house ad both marks the ad as not shown and closes the menu.
        menu().closeHouseAd();
        assertFalse(Game.mainScene.houseAd.shown);
        assertNull(menu());

        game.key(KeyEvent.KEYCODE_MENU);
        // The index is set just before continueGame, so the assert afterwards shows that
        // continuing keeps the current level rather than loading another.
        game.screen().levelIndex = 0;
        menu().continueGame();
        assertEquals(0, game.screen().levelIndex);
        assertNull(menu());

        game.key(KeyEvent.KEYCODE_MENU);
        tapCentre(game, menu().exitButton);
        assertTrue(game.game.isFinishing());
    }

    @Test
    public void levelSelectLoadsTappedLevelAndClosesOutsideItsFrame() {
        // HIDE_BUTTONS is written before the harness starts, so the level button is already
        // attached to the scene when the game reads its settings.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("HIDE_BUTTONS", false).commit();
        GameHarness game = new GameHarness();
        MessageDialog.hideMessage();
        tapCentre(game, Game.mainScene.levelButton);   // disabled on the first level
        assertFalse(game.levelMenuOpen());

        // advanceLevel goes to level 1 and shows a message, which is hidden again so that the next
        // tap reaches the level button.
        game.screen().advanceLevel();
        MessageDialog.hideMessage();
        assertEquals(1, game.screen().levelIndex);
        tapCentre(game, Game.mainScene.levelButton);
        assertTrue(game.levelMenuOpen());
        game.tap(20, 20);   // outside the frame
        assertFalse(game.levelMenuOpen());

        // A locked level opens once a day: today's one is used up, so the dialog tells so.
        Calendar c = Calendar.getInstance();
        // The key is "open_" followed by the day of month, the zero-based Calendar month and the
        // year, all for today; the value 1 marks today's opening as used.
        Game.prefs.edit().putInt("open_" + c.get(Calendar.DAY_OF_MONTH) + "_" + c.get(Calendar.MONTH) + "_"
                + c.get(Calendar.YEAR), 1).commit();
        // One frame is run after opening the select directly, so the cells are laid out before the
        // taps.
        Game.mainScene.showMenu(true);
        game.frames(1);
        // The cells begin at x 181.25 and sit 87.5 apart, so the third one is tapped at 181.25 +
        // 175 + 40 = 396.25, with y 99 + 37 = 136.
        game.tap(181.25f + 2 * 87.5f + 40, 99 + 37);   // third cell, a level not started
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The refused level leaves levelIndex at 1, the level that was shown before the tap.
        assertEquals(1, game.screen().levelIndex);

        game.tap(181.25f + 40, 99 + 37);   // first cell, a level already started
        assertFalse(game.levelMenuOpen());
        // A level that was already started loads at once, closing the frame with levelIndex 0.
        assertEquals(0, game.screen().levelIndex);
    }

    @Test
    public void levelSelectTapOnTheFrameMarginOverAHiddenCellOpensNothing() {
        GameHarness game = new GameHarness();
        MessageDialog.hideMessage();
        Game.mainScene.showMenu(true);
        game.frames(1);
        game.drag(220, 400, 220, 0);   // scrolled to the end: row 3 lies above the band, at y 5 to 80
        game.tap(220, 70);   // the frame's top margin, over row 3's first cell
        // The margin tap neither loads row 3's hidden level nor closes the frame, so level 0 stays
        // current.
        assertTrue(game.levelMenuOpen());
        assertEquals(0, game.screen().levelIndex);
    }

    /** The sudoku board shown, written as sudoku.txt writes it: per cell 1 if given, else 0, then its digit. */
    private static String sudokuBoard(GameHarness game) throws Exception {
        // The grid is private, so it is read through reflection; the cells are [x][y] objects
        // whose private fields are read below.
        Field gridField = SudokuScreen.class.getDeclaredField("grid");
        gridField.setAccessible(true);
        Object[][] grid = (Object[][]) gridField.get(game.level());
        // Both fields are taken from the class of cell [0][0]; getInt fails on any cell of another
        // class.
        Field solution = grid[0][0].getClass().getDeclaredField("solution");
        Field digit = grid[0][0].getClass().getDeclaredField("tag");
        solution.setAccessible(true);
        digit.setAccessible(true);
        StringBuilder board = new StringBuilder();
        // With y in the outer loop the string runs row by row; cell (1,0) is written second, for
        // example.
        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 9; x++) {
                // A cell whose solution is 0 is written as 0 followed by its digit, and any other
                // cell as 1 followed by its digit.
                board.append(solution.getInt(grid[x][y]) == 0 ? 0 : 1).append(digit.getInt(grid[x][y]));
            }
        }
        return board.toString();
    }

    @Test
    public void levelSelectSudokuButtonPlaysTheBoardsOfSudokuTxt() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("HIDE_BUTTONS", false).commit();
        GameHarness game = new GameHarness();
        MessageDialog.hideMessage();
        game.screen().advanceLevel();
        MessageDialog.hideMessage();
        tapCentre(game, Game.mainScene.levelButton);
        // The select's first child is the sudoku button, which loads stored sudoku 0 and closes
        // the select.
        tapCentre(game, (TouchPanel) Game.mainScene.panel(LevelSelectScene.class).children[0]);
        assertFalse(game.levelMenuOpen());
        assertEquals(LevelStore.getSudokuPuzzle(0), sudokuBoard(game));

        game.tapLevel(0.5f, 0.5f);   // the empty cell, then digit 1 on its number pad
        game.tapLevel(2.25f, 2.25f);
        // Once the solve plays out, last_sudoku counts one board done and the next board from
        // LevelStore is shown.
        game.frames(130);
        assertEquals(1, Game.prefs.getInt("last_sudoku", 0));
        assertEquals(LevelStore.getSudokuPuzzle(1), sudokuBoard(game));
    }

    @Test
    public void messageHidesOnTapOrTimeout() {
        GameHarness game = new GameHarness();
        assertSame(MessageDialog.instance, Game.mainScene.modalDialog);
        game.tap(400, 240);
        assertFalse(MessageDialog.instance.isEnabled());
        assertNull(Game.mainScene.modalDialog);

        final int[] closed = {-1};
        MessageDialog.showMessage("text", null, 2, (which, button) -> closed[0] = which);
        // Stepping 2.5 past the timeout of 2 closes the message through its callback with which
        // equal to 1.
        game.game.surfaceView.step(2.5f);
        assertEquals(1, closed[0]);
        assertFalse(MessageDialog.instance.isEnabled());
    }

    @Test
    public void messageCallbacksMayShowTheNextMessage() {
        GameHarness game = new GameHarness();
        final int[] third = {-1};
        // Each callback shows the next message while the previous one closes, so the dialog has to
        // stay usable from inside its own callback.
        MessageDialog.showMessage("first", null, 2, (which, button) ->
                MessageDialog.showMessage("second", null, 0, (w2, b2) ->
                        MessageDialog.showMessage("third", null, 0, (w3, b3) -> third[0] = w3)));
        game.game.surfaceView.step(2.5f);   // the timeout shows the second
        assertTrue(MessageDialog.instance.isEnabled());
        assertEquals("second", MessageDialog.instance.messageText.text);
        game.tap(400, 240);   // the tap shows the third
        assertEquals("third", MessageDialog.instance.messageText.text);
        game.tap(400, 240);
        // The tap closes the third message with which equal to 0, where a timeout gives 1.
        assertEquals(0, third[0]);
    }

    @Test
    public void yesNoDialogHoldsTheTouchesAndAnswers() {
        GameHarness game = new GameHarness();
        MessageDialog.hideMessage();
        YesNoDialog dialog = new YesNoDialog(game.game.surfaceView, game.game, Game.mainScene);
        final int[] answer = {-1};
        dialog.yesListener = (d, which) -> answer[0] = which;
        // Adding the dialog to the scene makes it the modal dialog.
        Game.mainScene.addChild(dialog);
        assertSame(dialog, Game.mainScene.modalDialog);
        game.frames(2);
        game.tap(5, 5);   // not on a button: still held by the dialog
        assertSame(dialog, Game.mainScene.modalDialog);
        // The dialog's first child is its yes button; pressing it passes 0 to yesListener and
        // removes the dialog from the scene and from modalDialog.
        tapCentre(game, (TouchPanel) dialog.children[0]);
        assertEquals(0, answer[0]);
        assertNull(dialog.getParent());
        assertNull(Game.mainScene.modalDialog);
    }

    @Test
    public void cameraPansOnlyOutsideFixedScreenAndDoubleTapRefits() {
        GameHarness game = new GameHarness();
        MessageDialog.hideMessage();
        GameScreen screen = game.screen();
        float fitted = screen.left;
        game.drag(790, 470, 600, 470);
        assertEquals(fitted, screen.left, 0.01f);   // levels run in FixedScreen

        screen.setViewMode(ControlMode.Default);
        game.touch(MotionEvent.ACTION_DOWN, 790, 470);
        game.touch(MotionEvent.ACTION_MOVE, 700, 470);
        // In Default mode the move already shifts the camera before the release.
        assertNotEquals(fitted, screen.left, 0.01f);
        game.touch(MotionEvent.ACTION_UP, 700, 470);
        // Two taps at one point refit the camera to the left edge it had at the start.
        game.tap(790, 470);
        game.tap(790, 470);
        assertEquals(fitted, screen.left, 0.01f);
    }

    @Test
    public void pastTheLastLevelTheGameSaysSoAndItsTapFinishes() {
        GameHarness game = new GameHarness();
        MessageDialog.hideMessage();
        for (int[] level : game.screen().levelTable) {
            // Each levelTable row's three numbers, joined by commas and set to 1, mark that level
            // as started, so advanceLevel finds no later level.
            Game.prefs.edit().putInt(level[0] + "," + level[1] + "," + level[2], 1).commit();
        }
        game.screen().advanceLevel();
        assertEquals(Game.resources.getString(R.string.no_more_levels), MessageDialog.instance.messageText.text);
        game.tap(400, 240);
        assertTrue(game.game.isFinishing());
    }
}
