package com.obnevo.worldpuzzlenmc;

import android.view.MotionEvent;

import com.fenmemex.AngleSurfaceView;

import houseads.HouseAd;

import javax.microedition.khronos.opengles.GL10;

/**
 * The root panel: the game screen with the current level, the HUD level button and the panels
 * opened over them. A modal dialog, while set, takes every touch first.
 */
public class MainScene extends TouchPanel implements ButtonListener {
    private static final int LEVEL_BUTTON = 0;

    public GameScreen levelManager;
    public GameButton levelButton;
    public TouchPanel modalDialog;
    public HouseAd houseAd = new HouseAd();

    public MainScene() {
        levelManager = new GameScreen();
        addChild(levelManager);
        // Not added here: layoutButtons adds it, unless Settings.hideButtons.
        levelButton = new GameButton(new int[]{0, 1024, 100, -100}, LEVEL_BUTTON, this);
    }

    /** The level is fitted to the new surface size. */
    @Override
    public void onSizeChanged() {
        super.onSizeChanged();
        levelManager.fitLevelToScreen();
    }

    /** Shows the HUD button unless Settings.hideButtons, in the top right corner. */
    @Override
    public void layoutButtons() {
        if (Settings.hideButtons) {
            removeChild(levelButton);
        } else if (levelButton.getParent() == null) {
            addChild(levelButton);
        }
        // Placed even while hidden, so it is in position once shown again. With screenWidth 800,
        // scaleX 1 and a width of 100, x = 800 - 100 - 10 = 690 and y = 10.
        levelButton.setPosition(AngleSurfaceView.screenWidth - levelButton.getWidth() - 10 * AngleSurfaceView.scaleX,
                10 * AngleSurfaceView.scaleX);
    }

    @Override
    public void onButtonPressed(int id, GameButton button) {
        if (id == LEVEL_BUTTON) {
            showMenu(true);
        }
    }

    /** The open panel of this class, or null. */
    public <T extends com.fenmemex.SceneObject> T panel(Class<T> type) {
        // The first match in child order wins.
        for (com.fenmemex.SceneObject child : children) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
        }
        return null;
    }

    /** Opens the level select (true) or closes it (false). */
    public void showMenu(boolean show) {
        LevelSelectScene open = panel(LevelSelectScene.class);
        // At most one level select: showMenu(true) while one is open does nothing.
        if (show && open == null) {
            LevelSelectScene levelSelect = new LevelSelectScene(Game.instance.surfaceView, Game.instance);
            // Sized for the current surface before it is added.
            levelSelect.onSizeChanged();
            addChild(levelSelect);
        } else if (!show && open != null) {
            removeChild(open);
        }
    }

    /** A new level is being loaded: the level select is no longer needed. */
    public void onLevelLoading() {
        showMenu(false);
    }

    public void onLevelAdvance() {
        requestRedraw();
    }

    public void onMusicStarted() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (modalDialog != null) {
            // The dialog's answer is final: neither the panels nor the level see the touch, even
            // when it returns false.
            return modalDialog.onTouchEvent(event);
        }
        // Panels over the level get the touch first; the level gets only what they leave.
        return super.onTouchEvent(event) || levelManager.onTouchEvent(event);
    }

    /** Every panel starts from the HUD texture in full colour. */
    @Override
    public void draw(GL10 gl) {
        for (com.fenmemex.SceneObject child : children) {
            // Rebound and reset before each child, so what one child binds or tints never carries
            // into the next.
            GlHelper.bindTexture(Game.texture, gl, GL10.GL_LINEAR);
            gl.glColor4f(1, 1, 1, 1);
            child.draw(gl);
        }
        dirty = false;
    }
}
