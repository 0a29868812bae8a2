/*
 * Starts a game through GameHarness under Robolectric and checks four things: the music tracks,
 * the sound effects as seen by ShadowSoundPool, vibration as seen by the shadow Vibrator, and the
 * report shown for a level file that does not exist. Sound and vibration settings are read and
 * written through static members shared by all tests: Game.soundControl, Game.prefs,
 * Settings.useSound, Settings.useVibro and the GameScreen sound ids. The playing helper counts
 * running tracks, and GameHarness.poll waits up to a timeout for a condition to become true.
 */
package com.obnevo.worldpuzzlenmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

import com.fenmemex.MusicTrack;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** Music, sound effects, vibration and error reports, through Game and GameScreen. */
@RunWith(RobolectricTestRunner.class)
public class SoundAndErrorsTest {

    /**
     * JUnit runs this after every test, whether it passed or failed, so GameHarness.endAll is
     * called once per test.
     */
    @After
    public void endGame() throws Exception {
        GameHarness.endAll();
    }

    /**
     * Counts the screen's tracks whose isPlaying is true. A result of 0 means silence, and
     * musicPlaysAfterStart expects exactly 1.
     */
    private static int playing(GameScreen screen) {
        int n = 0;
        for (MusicTrack track : screen.musicTracks) {
            if (track.isPlaying()) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void musicPlaysAfterStart() throws Exception {
        GameHarness game = new GameHarness();
        // Eight tracks are loaded, but the poll below requires exactly one of them playing within
        // 3000 ms.
        assertEquals(8, game.screen().musicTracks.size());
        assertTrue(GameHarness.poll(() -> playing(game.screen()) == 1, 3000));
    }

    @Test
    public void soundControlStopsAndStartsTheMusic() throws Exception {
        GameHarness game = new GameHarness();
        // Waits until music is actually playing, so that the 0 checked after disable shows a stop
        // rather than music that never started.
        assertTrue(GameHarness.poll(() -> playing(game.screen()) > 0, 3000));
        Game.soundControl.disable();
        // Checked at once, without polling, so disable must stop every track before it returns.
        assertEquals(0, playing(game.screen()));
        assertFalse(Game.prefs.getBoolean("USE_SOUND", true));
        assertFalse(Settings.useSound);
        Game.soundControl.enable();
        assertTrue(Game.prefs.getBoolean("USE_SOUND", false));
        assertTrue(playing(game.screen()) >= 1);
    }

    @Test
    public void effectsPlayOnlyWhileSoundIsOn() throws Exception {
        GameHarness game = new GameHarness();
        ShadowSoundPool pool = GameHarness.soundPool();
        // ids[n] and raws[n] form pairs by index, and the message "raw n" names the pair that
        // failed.
        int[] ids = {GameScreen.evilSoundId, GameScreen.ouchSoundId, GameScreen.poolSoundId, GameScreen.poolDoneSoundId};
        int[] raws = {R.raw.evilaff, R.raw.ouch, R.raw.pool, R.raw.pool_done};
        assertTrue(Settings.useSound);
        for (int n = 0; n < ids.length; n++) {
            GameScreen.playSound(ids[n]);
            assertTrue("raw " + n, pool.wasResourcePlayed(raws[n]));
        }
        // Forgets the first loop's plays, so the second loop sees only plays made after disable.
        pool.clearPlayed();
        Game.soundControl.disable();
        for (int n = 0; n < ids.length; n++) {
            GameScreen.playSound(ids[n]);
            assertFalse("raw " + n, pool.wasResourcePlayed(raws[n]));
        }
    }

    @Test
    public void vibratesOnlyWhileVibrationIsOn() {
        GameHarness game = new GameHarness();
        Vibrator vibrator = (Vibrator) game.game.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(Settings.useVibro);
        Game.vibrate(100);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
        // Advances the main looper 200 ms, past the 100 ms vibration, so the shadow reports it has
        // ended.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertFalse(shadowOf(vibrator).isVibrating());
        // As the settings screen saves it and the game reads it back on resume.
        Game.prefs.edit().putBoolean("USE_VIBRO", false).commit();
        Settings.loadPreferences(game.game);
        assertFalse(Settings.useVibro);
        Game.vibrate(100);
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void missingLevelFileIsReportedAndOpensTheLevelMenu() throws Exception {
        GameHarness game = new GameHarness();
        GameScreen screen = game.screen();
        // A level table row for type 0, id 99: levels/0/99.properties does not exist.
        int missing = screen.levelTable.length;
        screen.levelTable = Arrays.copyOf(screen.levelTable, missing + 1);
        screen.levelTable[missing] = new int[]{99, 0, 99};
        // Clears the log so that each attempt is judged only by its own error lines.
        ShadowLog.clear();
        for (int attempt = 1; attempt <= 4; attempt++) {
            assertFalse(screen.loadLevel(missing));
            boolean logged = false;
            // ORs over every entry under Game.LOG_TAG, so one ERROR line naming the path is
            // enough.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Game.LOG_TAG)) {
                logged |= item.type == Log.ERROR && item.msg.contains("levels/0/99.properties");
            }
            assertTrue(logged);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertNotNull(dialog);
            assertTrue(dialog.isShowing());
            assertTrue(shadowOf(dialog).getMessage().toString().contains("levels/0/99.properties"));
            // If a later attempt showed no dialog, getLatestAlertDialog would return this
            // dismissed one, and isShowing would then fail.
            dialog.dismiss();
            ShadowLog.clear();
            // The menu opens one second after each of the first three failures, then no more.
            assertEquals("attempt " + attempt, attempt <= 3, GameHarness.poll(game::levelMenuOpen, attempt <= 3 ? 3000 : 1500));
        }
    }
}
