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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class PanelsTest {

    private static MainMenu menu() {
        return Game.mainScene.panel(MainMenu.class);
    }

    private static void tapCentre(GameHarness game, TouchPanel panel) {
        game.tap(panel.left + panel.getWidth2() / 2, panel.top + panel.getHeight() / 2);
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
        menu().closeHouseAd();
        assertFalse(Game.mainScene.houseAd.shown);
        assertNull(menu());

        game.key(KeyEvent.KEYCODE_MENU);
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
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("HIDE_BUTTONS", false).commit();
        GameHarness game = new GameHarness();
        MessageDialog.hideMessage();
        tapCentre(game, Game.mainScene.levelButton);   // disabled on the first level
        assertFalse(game.levelMenuOpen());

        game.screen().advanceLevel();
        MessageDialog.hideMessage();
        assertEquals(1, game.screen().levelIndex);
        tapCentre(game, Game.mainScene.levelButton);
        assertTrue(game.levelMenuOpen());
        game.tap(20, 20);   // outside the frame
        assertFalse(game.levelMenuOpen());

        // A locked level opens once a day: today's one is used up, so the dialog tells so.
        Calendar c = Calendar.getInstance();
        Game.prefs.edit().putInt("open_" + c.get(Calendar.DAY_OF_MONTH) + "_" + c.get(Calendar.MONTH) + "_"
                + c.get(Calendar.YEAR), 1).commit();
        Game.mainScene.showMenu(true);
        game.frames(1);
        game.tap(181.25f + 2 * 87.5f + 40, 99 + 37);   // third cell, a level not started
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, game.screen().levelIndex);

        game.tap(181.25f + 40, 99 + 37);   // first cell, a level already started
        assertFalse(game.levelMenuOpen());
        assertEquals(0, game.screen().levelIndex);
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
        game.game.surfaceView.step(2.5f);
        assertEquals(1, closed[0]);
        assertFalse(MessageDialog.instance.isEnabled());
    }

    @Test
    public void yesNoDialogHoldsTheTouchesAndAnswers() {
        GameHarness game = new GameHarness();
        MessageDialog.hideMessage();
        YesNoDialog dialog = new YesNoDialog(game.game.surfaceView, game.game, Game.mainScene);
        final int[] answer = {-1};
        dialog.yesListener = (d, which) -> answer[0] = which;
        Game.mainScene.addChild(dialog);
        assertSame(dialog, Game.mainScene.modalDialog);
        game.frames(2);
        game.tap(5, 5);   // not on a button: still held by the dialog
        assertSame(dialog, Game.mainScene.modalDialog);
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
        assertNotEquals(fitted, screen.left, 0.01f);
        game.touch(MotionEvent.ACTION_UP, 700, 470);
        game.tap(790, 470);
        game.tap(790, 470);
        assertEquals(fitted, screen.left, 0.01f);
    }

    @Test
    public void pastTheLastLevelTheGameSaysSoAndItsTapFinishes() {
        GameHarness game = new GameHarness();
        MessageDialog.hideMessage();
        for (int[] level : game.screen().levelTable) {
            Game.prefs.edit().putInt(level[0] + "," + level[1] + "," + level[2], 1).commit();
        }
        game.screen().advanceLevel();
        assertEquals(Game.resources.getString(R.string.no_more_levels), MessageDialog.instance.hintText.m);
        game.tap(400, 240);
        assertTrue(game.game.isFinishing());
    }
}
