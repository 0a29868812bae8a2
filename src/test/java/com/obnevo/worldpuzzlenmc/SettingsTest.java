/*
 * Changes a setting, then checks that the game applied it. openSettings first hides any showing
 * message, then opens the main menu with the menu key. It presses button 1, takes the intent
 * Robolectric recorded, pauses the game's controller and builds SettingsActivity from that intent.
 * click and pressButton act on the preference list, idling the main looper after each.
 * returnToGame resumes the game and runs a frame, so a test reads Settings, the scene and
 * Game.prefs only after that resume.
 */
package com.obnevo.worldpuzzlenmc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Vibrator;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;

import com.fenmemex.MusicTrack;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

/**
 * Each setting is changed as the player does it: the main menu's settings button starts
 * SettingsActivity, the preference is clicked there, and Game applies it when it resumes.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * JUnit runs this after each test, even a failed one, so one game's static state does not
     * reach the next test.
     */
    @After
    public void endGame() throws Exception {
        GameHarness.endAll();
    }

    /** Opens the main menu, presses its settings button and starts the activity it asked for. */
    private static SettingsActivity openSettings(GameHarness h) {
        // A showing message is the scene's modal dialog, so it is hidden first to let the menu
        // open.
        if (MessageDialog.instance.isEnabled()) {
            MessageDialog.hideMessage();
        }
        h.key(KeyEvent.KEYCODE_MENU);
        MainMenu menu = Game.mainScene.panel(MainMenu.class);
        assertNotNull("menu key opens the main menu", menu);
        // Button 1 sets Game.settingsOpened and starts SettingsActivity; Robolectric records that
        // start instead of launching the activity.
        menu.onButtonPressed(1, null);
        assertTrue(Game.settingsOpened);
        Intent intent = shadowOf(h.game).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // The game is paused as it would be behind another activity, so returnToGame's resume is
        // where changed settings take effect.
        h.controller.pause();
        // setup takes the activity through create, start and resume, so its preference screen is
        // ready to use.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        return settings.get();
    }

    /** Settings closes and Game comes back to the front. */
    private static void returnToGame(GameHarness h) {
        h.controller.resume();
        h.frames(1);
    }

    /** A tap on the preference's row in the settings list. */
    private static void click(SettingsActivity settings, String key) {
        // The preference's position in the root adapter is found and that position is clicked, as
        // a tap on its row would do.
        PreferenceScreen screen = settings.getPreferenceScreen();
        Preference preference = screen.findPreference(key);
        ListAdapter rows = screen.getRootAdapter();
        for (int n = 0; n < rows.getCount(); n++) {
            if (rows.getItem(n) == preference) {
                screen.onItemClick(null, null, n, 0);
                // The looper is idled so work posted by the click runs before the test continues.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // This is reached only when no row of the list holds the preference.
        fail("no row " + key);
    }

    /** Presses the button a ButtonPreference row shows. */
    private static void pressButton(SettingsActivity settings, String key) {
        Preference preference = settings.getPreferenceScreen().findPreference(key);
        // getView builds the row on the settings list view; its first child is cast to the row's
        // button.
        ViewGroup row = (ViewGroup) preference.getView(null, settings.getListView());
        ((Button) row.getChildAt(0)).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static boolean vibratesOnMove(GameHarness h) {
        // Asks for a 50 ms vibration and reports whether the shadow vibrator is vibrating
        // afterwards.
        Game.vibrate(50);
        return shadowOf(h.game.getSystemService(Vibrator.class)).isVibrating();
    }

    private static boolean anyTrackPlaying() {
        for (MusicTrack track : Game.mainScene.levelManager.musicTracks) {
            if (track.isPlaying()) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, Object> prefs() {
        // The preferences are copied into a new map, so a snapshot taken before an action can be
        // compared with one taken after.
        return new HashMap<String, Object>(Game.prefs.getAll());
    }

    @Test
    public void vibrationCheckBoxTurnsMoveVibrationOffAndOn() {
        GameHarness h = new GameHarness();
        // Each click toggles the box, so the first turns vibration off and the second turns it
        // back on.
        click(openSettings(h), "USE_VIBRO");
        returnToGame(h);
        assertFalse(Settings.useVibro);
        assertFalse(vibratesOnMove(h));

        click(openSettings(h), "USE_VIBRO");
        returnToGame(h);
        assertTrue(Settings.useVibro);
        assertTrue(vibratesOnMove(h));
    }

    @Test
    public void soundCheckBoxOffStopsTheTracks() {
        GameHarness h = new GameHarness();
        // A track is started first so that turning sound off has something to stop; turning sound
        // on again plays again.
        Game.mainScene.levelManager.playRandomTrack();
        assertTrue(anyTrackPlaying());
        click(openSettings(h), "USE_SOUND");
        returnToGame(h);
        assertFalse(Settings.useSound);
        assertFalse(anyTrackPlaying());

        click(openSettings(h), "USE_SOUND");
        returnToGame(h);
        assertTrue(Settings.useSound);
        assertTrue(anyTrackPlaying());
    }

    @Test
    public void hideButtonsCheckBoxDetachesAndAttachesTheLevelButton() {
        GameHarness h = new GameHarness();
        assertNull("hidden by default", Game.mainScene.levelButton.getParent());
        click(openSettings(h), "HIDE_BUTTONS");
        returnToGame(h);
        assertFalse(Settings.hideButtons);
        assertEquals(Game.mainScene, Game.mainScene.levelButton.getParent());

        click(openSettings(h), "HIDE_BUTTONS");
        returnToGame(h);
        assertTrue(Settings.hideButtons);
        assertNull(Game.mainScene.levelButton.getParent());
    }

    @Test
    public void levelListGoesToAStartedLevel() {
        GameHarness h = new GameHarness();
        GameScreen screen = h.screen();
        int[] first = screen.levelTable[0];
        int last = screen.levelTable.length - 1;
        int[] target = screen.levelTable[last];
        // Only the last row is marked as started, and the list then shows the first level and this
        // one. Each entry is the level_names entry at the row's second number, followed by the
        // row's third number plus one in brackets.
        Game.prefs.edit().putInt(target[0] + "," + target[1] + "," + target[2], 1).apply();
        String[] names = Game.resources.getStringArray(R.array.level_names);

        SettingsActivity settings = openSettings(h);
        LevelsListPreference levels = (LevelsListPreference) settings.getPreferenceScreen().findPreference("LEVELS");
        assertTrue(levels.isEnabled());
        assertArrayEquals(new CharSequence[] {
                names[first[1]] + " (" + (first[2] + 1) + ")",
                names[target[1]] + " (" + (target[2] + 1) + ")"}, levels.getEntries());
        click(settings, "LEVELS");
        ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Picking the second entry stores the target row's first number under force_load and
        // finishes settings. On resume the game loads that level, and force_load reads as the
        // default -1 again.
        list.clickOnItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals(target[0], Game.prefs.getInt("force_load", -1));
        assertTrue(settings.isFinishing());

        returnToGame(h);
        assertEquals(last, screen.levelIndex);
        assertEquals(target[1], h.level().levelIndex);
        assertEquals(-1, Game.prefs.getInt("force_load", -1));
    }

    @Test
    public void levelListIsDisabledWithNoLevelStarted() {
        GameHarness h = new GameHarness();
        // Every level's started mark is removed, which leaves the list nothing to offer and
        // disables it.
        android.content.SharedPreferences.Editor editor = Game.prefs.edit();
        for (int[] level : h.screen().levelTable) {
            editor.remove(level[0] + "," + level[1] + "," + level[2]);
        }
        editor.apply();
        Preference levels = openSettings(h).getPreferenceScreen().findPreference("LEVELS");
        assertFalse(levels.isEnabled());
    }

    @Test
    public void resetYesClearsEveryLevelAndClosesSettings() {
        GameHarness h = new GameHarness();
        int[][] table = h.screen().levelTable;
        // Loading the last level stores its index as current_level, so the reset below can be seen
        // putting it back to 0.
        h.screen().loadLevel(table.length - 1);
        assertEquals(table.length - 1, Game.prefs.getInt("current_level", -1));

        SettingsActivity settings = openSettings(h);
        pressButton(settings, "RESET");
        // RESET shows dialog id 100. Its positive button removes every level key, writes 0 to
        // force_load and current_level, and finishes settings.
        assertEquals(Integer.valueOf(100), shadowOf(settings).getLastShownDialogId());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        for (int[] level : table) {
            assertFalse(Game.prefs.contains(level[0] + "," + level[1] + "," + level[2]));
        }
        assertEquals(0, Game.prefs.getInt("force_load", -1));
        assertEquals(0, Game.prefs.getInt("current_level", -1));
        assertTrue(settings.isFinishing());

        returnToGame(h);
        assertEquals(0, h.screen().levelIndex);
    }

    @Test
    public void resetNoLeavesEverything() {
        GameHarness h = new GameHarness();
        SettingsActivity settings = openSettings(h);
        // The snapshot is taken before RESET is pressed, so the negative answer has to leave every
        // preference unchanged.
        Map<String, Object> before = prefs();
        pressButton(settings, "RESET");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals(before, prefs());
        assertFalse(settings.isFinishing());
    }

    @Test
    public void donateOpensItsMarketPage() {
        GameHarness h = new GameHarness();
        pressButton(openSettings(h), "DONATE_PRESS");
        // The donate intent is read from the game activity's shadow.
        Intent intent = shadowOf(h.game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.example.donate", intent.getDataString());
    }
}
