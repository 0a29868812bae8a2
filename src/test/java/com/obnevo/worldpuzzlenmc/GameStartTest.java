/*
 * Starts the game through GameHarness and checks where play begins. With no saved progress, the
 * first level must open with its description shown in the message dialog. When saved keys mark
 * levels as started, the game must continue at the right level. When the next level's file cannot
 * be read, an error dialog and then the level menu must follow.
 */
package com.obnevo.worldpuzzlenmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

    @After
    public void endGame() throws Exception {
        // Ends every harness's music thread, so that no thread from one test runs on into the
        // next.
        GameHarness.endAll();
    }

    /**
     * Joins a level row's first three numbers with commas, e.g. {3, 0, 5} gives "3,0,5". The game
     * counts a level as started under that preference key.
     */
    private static String key(int[] level) {
        return level[0] + "," + level[1] + "," + level[2];
    }

    @Test
    public void startShowsTheFirstLevelWithItsDescription() {
        GameHarness game = new GameHarness();
        int[] first = game.screen().levelTable[0];
        assertEquals(0, game.screen().levelIndex);
        assertTrue(game.level().active);
        assertEquals(game.level().getDescription().trim(), MessageDialog.instance.messageText.text);
        // Starting the first level is expected to store 1 under its key.
        assertEquals(1, Game.prefs.getInt(key(first), 0));
        assertTrue(game.describe().contains("message: \"" + MessageDialog.instance.messageText.text));
    }

    @Test
    public void startContinuesBeforeTheFirstLevelNotStarted() throws Exception {
        // Levels 0 and 1 started: the first not started is 2, and the game continues at 1.
        String[] lines = new java.util.Scanner(RuntimeEnvironment.getApplication().getAssets().open("levels.txt"))
                .useDelimiter("\\A").next().trim().split("\n");
        // Each line of levels.txt is also that level's key. commit writes at once, before
        // GameHarness creates Game, so the start reads both keys.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(lines[0].trim(), 1).putInt(lines[1].trim(), 1).commit();
        GameHarness game = new GameHarness();
        assertEquals(1, game.screen().levelIndex);
    }

    @Test
    public void aNextLevelThatCannotBeCreatedIsLeftToItsErrorReport() throws Exception {
        GameHarness game = new GameHarness();
        GameScreen screen = game.screen();
        // The first level not started has no file: levels/0/99.properties does not exist.
        screen.levelTable = new int[][]{screen.levelTable[0], {99, 0, 99}};
        // advanceLevel is expected to pick the row {99, 0, 99}, whose properties cannot be read,
        // and to leave no current level.
        screen.advanceLevel();
        assertNull(game.level());
        // The alert's text must name the path of the properties file that could not be opened.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("levels/0/99.properties"));
        // loadLevel's error path then opens the level menu from its own thread a second later.
        assertTrue(GameHarness.poll(game::levelMenuOpen, 3000));
    }
}
