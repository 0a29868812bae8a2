/*
 * In-game menu drawn with GL from the shared menu texture: a full-screen background, a logo and a
 * centred panel holding settings and exit buttons. Unless ads are disabled, four store-link
 * buttons are stacked at the left edge. Presses arrive in onButtonPressed by id, and most of them
 * open an activity or a store page and then detach the menu from its parent. A touch released
 * where no child handles it also closes the menu.
 */
package com.obnevo.worldpuzzlenmc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.MotionEvent;

import com.fenmemex.AngleSurfaceView;
import com.buongiorno.wrapper.StartActivity;

import javax.microedition.khronos.opengles.GL10;

public class MainMenu extends TouchPanel implements ButtonListener {
    GameButton soundOnButton;
    GameButton soundOffButton;
    GameButton settingsButton;
    GameButton exitButton;
    GameButton houseAdButton;
    GameButton sudokuButton;
    GameButton qGameButton;
    GameButton rateButton;
    /**
     * draw uses index 2 as the width and the negation of index 3 as the height, so the panel is
     * 512 by 360 before scaling.
     */
    int[] panelRect = new int[] {0, 360, 512, -360};
    int[] logoRect = new int[] {0, 696, 135, -87};
    int[] backgroundRect = new int[] {20, 650, 10, -10};

    public MainMenu(AngleSurfaceView view, Context context) {
        super();
        // The ids given here match the cases in onButtonPressed: 10 and 11 for sound, 1 for
        // settings, 2 for exit.
        soundOnButton = new GameButton(new int[] {50, 50, 385, -50}, 10, this, 1);
        soundOffButton = new GameButton(new int[] {50, 108, 385, -50}, 11, this, 1);
        settingsButton = new GameButton(new int[] { 50, 165, 385, -50 }, 1, this, 1);
        exitButton = new GameButton(new int[] { 50, 223, 385, -50 }, 2, this, 1);
        // Russian and other locales take the rate and house-ad buttons from different texture
        // rows, with ids 4 and 5 versus 8 and 9.
        if (Game.isRussian()){
            rateButton = new GameButton(new int[] { 0, 919, 100, -100 }, 4, this);
            houseAdButton = new GameButton(new int[] { 105, 919, 100, -100 }, 5, this);
        }
        else
        {
            rateButton = new GameButton(new int[]{0, 1024, 100, -100}, 8, this);
            houseAdButton = new GameButton(new int[]{105, 1024, 100, -100}, 9, this);
        }
        soundOnButton.baseScale = 1.4f;
        soundOffButton.baseScale = 1.4f;
        exitButton.baseScale = 1.4f;
        settingsButton.baseScale = 1.4f;
        qGameButton = new GameButton(new int[] { 315, 919, 100, -100 }, 6, this);
        sudokuButton = new GameButton(new int[] { 210, 919, 100, -100 }, 7, this);

        // The four store buttons are attached only when ads are enabled, but layoutButtons still
        // positions them.
        if (!Game.adsDisabled) {
            addChild(rateButton);
            addChild(houseAdButton);
            addChild(qGameButton);
            addChild(sudokuButton);
        }
        addChild(exitButton);
        addChild(settingsButton);
    }

    @Override
    public void layoutButtons() {
        width = AngleSurfaceView.screenWidth;
        height = AngleSurfaceView.screenHeight;
        // Both offsets use scaleX. With scaleX 1.5 the first button sits at y 30, and each next
        // one sits 30 below the previous button's bottom.
        float currentX = AngleSurfaceView.scaleX * 20;
        float currentY = AngleSurfaceView.scaleX * 20;

        houseAdButton.setPosition(currentX, currentY);
        currentY += houseAdButton.getHeight() + AngleSurfaceView.scaleX * 20;

        rateButton.setPosition(currentX, currentY);
        currentY += rateButton.getHeight() + AngleSurfaceView.scaleX * 20;

        qGameButton.setPosition(currentX, currentY);
        currentY += qGameButton.getHeight() + AngleSurfaceView.scaleX * 20;

        sudokuButton.setPosition(currentX, currentY);
    }

    @Override
    public void update(float delta)
    {
        super.update(delta);
    }

    @Override
    public void onButtonPressed(int buttonId, GameButton button) {
        // pack starts as the default store id, and every case that must not open a store page sets
        // it to null. Cases 4 and 8 keep the default.
        String pack = "com.example.store";
        switch (buttonId) {
            case 1:
                // The menu is detached and Game.settingsOpened is set before the settings activity
                // starts.
                if (getParent() != null) getParent().removeChild(this);
                Game.settingsOpened = true;
                Intent intent = new Intent(Game.instance, SettingsActivity.class);
                StartActivity.startActivity(Game.instance, intent);
                pack = null;
                break;
            case 4: case 8:
                break;
            case 5:
                pack = "com.example";
                break;
            case 6:
                pack = "com.example.qgame";
                break;
            case 7:
                pack = "com.example.sudoku";
                break;
            case 9:
                pack = "com.example.eng";
                break;
            case 2:
                Game.exiting = true;
                Game.instance.finish();
                pack = null;
                break;
            case 10:
                Game.soundControl.enable();
                pack = null;
                break;
            case 11:
                Game.soundControl.disable();
                pack = null;
                break;
            case 3:
                // Dialog 101 appears only on the first press, and the early return keeps the menu
                // open. Once the stored marker is "ok", later presses open nothing.
                if (!"ok".equals(Game.prefs.getString("tapjoy", ""))) {
                    Game.instance.showMessageDialog(101, Game.resources.getString(R.string.info), Game.resources.getString(R.string.tapjoy), null);
                    SharedPreferences.Editor ed = Game.prefs.edit();
                    ed.putString("tapjoy", "ok");
                    ed.apply();
                    return;
                }
                pack = null;
                break;
            default:
                pack = null;
                break;
        }
        if (pack != null)
        {
            // Each store launch is tracked under the "HouseAd" category with the package id, then
            // the market URI opens and the menu removes itself.
            Game.trackEvent("HouseAd", pack, 1, "Игры Разума");
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse("market://details?id=" + pack));
            StartActivity.startActivity(Game.instance, intent);

            if (getParent() != null) getParent().removeChild(this);
        }
    }

    @Override
    public void draw(GL10 gl)
    {
        GlHelper.bindTexture(Game.menuTexture, gl, GL10.GL_LINEAR);

        // The panel is the texture rect scaled by scaleX × 1.4. With scaleX 1 it is 716.8 by 504,
        // centred vertically and shifted 50 px right of centre.
        float rw = panelRect[2] * AngleSurfaceView.scaleX * 1.4f, rh = -panelRect[3] * AngleSurfaceView.scaleX * 1.4f;
        float rx = AngleSurfaceView.screenWidth/2f-rw/2f+50, ry = AngleSurfaceView.screenHeight/2f-rh/2f;

        GlHelper.drawRect(gl, backgroundRect, 0, 0,  AngleSurfaceView.screenWidth, AngleSurfaceView.screenHeight);
        // The logo takes the panel's size, inset by a twentieth of the width and height from the
        // panel's corner without the 50 px shift.
        GlHelper.drawRect(gl, logoRect, AngleSurfaceView.screenWidth/2f-rw/2f+rw/20f, AngleSurfaceView.screenHeight/2f-rh/2f+rh/20f, rw, rh);
        GlHelper.drawRect(gl, panelRect, rx, ry, rw, rh);

        // Button positions are recomputed every frame from the panel origin, with spacing set by
        // which sound buttons are attached. With sound-on attached but sound-off not, positions
        // are left as they were.
        if (soundOnButton.getParent() != null && soundOffButton.getParent() != null) {
            soundOnButton.setPosition(rx + 90 * AngleSurfaceView.scaleX, ry + 70 * AngleSurfaceView.scaleY);
            soundOffButton.setPosition(rx + 90 * AngleSurfaceView.scaleX, ry + 170 * AngleSurfaceView.scaleY);
            settingsButton.setPosition(rx + 90 * AngleSurfaceView.scaleX, ry + 270 * AngleSurfaceView.scaleY);
            exitButton.setPosition(rx + 90 * AngleSurfaceView.scaleX, ry + 375 * AngleSurfaceView.scaleY);
        } else if (soundOnButton.getParent() == null && soundOffButton.getParent() != null) {
            soundOffButton.setPosition(rx + 90 * AngleSurfaceView.scaleX, ry + 70f * AngleSurfaceView.scaleY);
            settingsButton.setPosition(rx + 90 * AngleSurfaceView.scaleX, ry + 200f * AngleSurfaceView.scaleY);
            exitButton.setPosition(rx + 90 * AngleSurfaceView.scaleX, ry + 355f * AngleSurfaceView.scaleY);
        } else if (soundOnButton.getParent() == null && soundOffButton.getParent() == null ) {
            settingsButton.setPosition(rx + 90 * AngleSurfaceView.scaleX, ry + 130f * AngleSurfaceView.scaleY);
            exitButton.setPosition(rx + 90 * AngleSurfaceView.scaleX, ry + 300f * AngleSurfaceView.scaleY);
        }

        super.draw(gl);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An event the parent class does not handle closes the menu on finger lift. Every event
        // returns true.
        if (!super.onTouchEvent(event)) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (getParent() != null) getParent().removeChild(this);
            }
        }
        return true;
    }

    public void closeHouseAd () {
        Game.mainScene.houseAd.hide();
        if (getParent() != null) getParent().removeChild(this);
    }

    public void continueGame()
    {
        try {
            // Reloads the current level index, then removes soundOnButton and closes the menu. If
            // anything throws, the error is logged and the menu stays.
            Game.mainScene.levelManager.loadLevel(Game.mainScene.levelManager.levelIndex);
            removeChild(soundOnButton);
            if (getParent() != null) getParent().removeChild(this);
        } catch (Exception e) {
            LevelStore.logError(e);
        }
    }

}
