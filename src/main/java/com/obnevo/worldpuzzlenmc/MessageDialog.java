/*
 * Runs one shared full-screen message dialog. init must run before the static calls, because they
 * all go through the instance it creates. showMessage fills in the message and footer text, stores
 * a timeout and a one-shot callback, enables the panel, attaches it to the parent panel and tells
 * Game a dialog is up. hideMessage reverses each of those steps. While enabled, update loops a
 * 31-frame animation and counts the timeout down, then hides the dialog and fires the callback
 * with result 1. A touch ACTION_UP fires the callback with result 0 instead, and draw lays out the
 * backdrop, the animation frame and the text lines.
 */
package com.obnevo.worldpuzzlenmc;

import android.content.Context;
import android.view.MotionEvent;

import com.fenmemex.AngleSurfaceView;

import javax.microedition.khronos.opengles.GL10;

public class MessageDialog extends TouchPanel {
    /**
     * Set only by init. Every static method dereferences it, so calling them before init throws.
     */
    static MessageDialog instance;
    /**
     * Counts down to the next animation frame change, and is reset to frameDuration each time it
     * reaches zero.
     */
    private float frameTimer;
    ButtonListener listener;
    /**
     * Source rectangle of the current animation frame in Game.texture. draw rewrites the first two
     * entries on each frame and leaves the 64-unit size entries as they are.
     */
    int[] spriteFrameSource = {0, 0, 0x40, -0x40};

    int[] backdropRect = {32, 0x15e, 0x10, -16};

    /**
     * Cycles through 0 to 30, and draw maps it onto a grid of 64-unit cells eight columns wide.
     */
    int frameIndex = 0;

    com.fenmemex.SceneObject parentPanel;
    com.fenmemex.TextLine titleText;
    com.fenmemex.TextLine subtitleText;
    com.fenmemex.TextLine messageText;
    com.fenmemex.TextLine footerText;
    /**
     * Counts down in the same units as update's timeDelta. A value of zero or less means the
     * dialog never closes by itself.
     */
    float timeLeft = 0;
    /**
     * Time each animation frame stays on screen before frameIndex advances.
     */
    float frameDuration = 0.05f;

    /**
     * Creates the four text lines empty, in Game.font with different tints. The dialog starts
     * disabled, so draw and update do nothing until showMessage enables it.
     */
    public MessageDialog(AngleSurfaceView angleSurfaceView, Context context, com.fenmemex.SceneObject parentPanel) {
        super();
        this.parentPanel = parentPanel;
        titleText = new com.fenmemex.TextLine(Game.font, "", 0, 0, 0);
        titleText.setColor(1.0f, 1.0f, 1.0f, 1.0f);
        subtitleText = new com.fenmemex.TextLine(Game.font, "", 0, 0, 0);
        subtitleText.setColor(0.6f, 0.6f, 0.6f, 1.0f);
        messageText = new com.fenmemex.TextLine(Game.font, "", 0, 0, 0);
        messageText.setColor(0.8f, 0.8f, 0.9f, 1.0f);
        footerText = new com.fenmemex.TextLine(Game.font, "", 0, 0, 0);
        footerText.setColor(0.9f, 0.9f, 1.0f, 1.0f);
        setEnabled(false);
    }

    public static void init(AngleSurfaceView angleSurfaceView, Context context, com.fenmemex.SceneObject parentPanel) {
        MessageDialog.instance = new MessageDialog(angleSurfaceView, context, parentPanel);
    }

    /**
     * Any exception is logged together with the text and hint rather than thrown, so a failed call
     * can leave the dialog partly set up.
     */
    public static void showMessage(String text, String hint, float timeout,
                                   ButtonListener closeCallback) {
        try {
            instance.timeLeft = timeout;
            int w = AngleSurfaceView.screenWidth;
            float scale = AngleSurfaceView.scaleX;
            // When the surface has no width yet, the display width is used instead, or 800 if that
            // is also zero. The scale is then derived from a 1024-wide design: width 800 gives
            // scale 0.78125.
            if (w == 0) {
                w = Game.instance.getWindowManager().getDefaultDisplay().getWidth();
                if (w == 0) {
                    w = 800;
                }
                scale = w / 1024f;
            }
            // Screens narrower than 800 clear the title and subtitle, so draw skips both.
            if (w < 800) {
                instance.titleText.setText((String) null);
                instance.subtitleText.setText((String) null);
            }

            // Message wraps 80 scaled units short of the width: width 1024 at scale 1 wraps at
            // 944.
            instance.messageText.wrapWidth = (int) (w - 80 * scale);
            instance.messageText.setText(text == null ? "" : text.trim());

            instance.listener = closeCallback;

            instance.footerText.setText(hint == null ? "" : hint);
            instance.setEnabled(true);
            instance.parentPanel.addChild(instance);
            Game.setDialogShown(true);
        } catch (Exception e) {
            LevelStore.logError(e, text + "," + hint);
        }
    }

    /**
     * Does not clear listener, so a callback still set before hiding fires on a later touch or
     * timeout.
     */
    public static void hideMessage() {
        instance.setEnabled(false);
        instance.parentPanel.removeChild(instance);
        Game.setDialogShown(false);
    }

    /**
     * Shows an empty dialog with no timeout and no callback, so it stays up until hideMessage is
     * called.
     */
    public static void showBlank() {
        showMessage(null, null, 0, null);
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void update(float timeDelta) {
        if (isEnabled()) {
            // Advances one animation frame each time frameDuration has elapsed, wrapping from 30
            // back to 0.
            frameTimer -= timeDelta;
            if (frameTimer <= 0) {
                if (++frameIndex == 31) {
                    frameIndex = 0;
                }
                frameTimer = frameDuration;
            }
            // The countdown runs only when the message was shown with a positive timeout.
            if (timeLeft > 0) {
                timeLeft -= timeDelta;
                if (timeLeft <= 0) {
                    // The listener is cleared and the dialog hidden before the listener runs, so
                    // it fires at most once per message and may show the next message.
                    ButtonListener closed = listener;
                    listener = null;
                    hideMessage();
                    if (closed != null) {
                        closed.onButtonPressed(1, null);
                    }
                }
            }

        }
        super.update(timeDelta);
    }

    @Override
    public void draw(GL10 iGl) {
        if (!isEnabled()) return;
        GlHelper.bindTexture(Game.texture, iGl, GL10.GL_LINEAR);
        iGl.glColor4f(1, 1, 1, 1);
        // The backdrop is stretched over the whole screen, and the animation frame is drawn at the
        // origin, 128 scaled units square.
        GlHelper.drawRect(iGl, backdropRect, 0, 0, AngleSurfaceView.screenWidth, AngleSurfaceView.screenHeight);
        // Column is frameIndex mod 8 and row is frameIndex / 8 plus one. Frame 10 gives source x
        // 128 and y 128.
        spriteFrameSource[0] = (frameIndex - (frameIndex / 8) * 8) * 64;
        spriteFrameSource[1] = ((frameIndex / 8) + 1) * 64;
        GlHelper.drawRect(iGl, spriteFrameSource, 0, 0, AngleSurfaceView.scaleX * 128,
                AngleSurfaceView.scaleX * 128);
        if (titleText.text != null && titleText.text.length() > 0) {
            // Title is right-aligned with a 40-unit scaled margin and set against the top edge,
            // less its descent.
            titleText.position.y = AngleSurfaceView.screenHeight - titleText.getHeight() - titleText.getDescent();
            titleText.position.x = AngleSurfaceView.screenWidth - titleText.getWidth() - 40 * AngleSurfaceView.scaleX;
            titleText.draw(iGl);
        }
        if (subtitleText.text != null && subtitleText.text.length() > 0) {
            subtitleText.position.x = AngleSurfaceView.screenWidth - subtitleText.getWidth() - 10
                    * AngleSurfaceView.scaleX;
            subtitleText.position.y = AngleSurfaceView.screenHeight - subtitleText.getHeight() * 1.2f;
            subtitleText.draw(iGl);
        }
        // Footer is centred horizontally and raised by its own height.
        if (footerText != null) {
            footerText.position.set(AngleSurfaceView.screenWidth / 2.0f - footerText.getWidth() / 2.0f,
                    footerText.getHeight());
            footerText.draw(iGl);
        }
        messageText.position.x = AngleSurfaceView.screenWidth / 2.0f - messageText.getWidth() / 2.0f;
        // On screens up to 800 wide the message sits at a fixed scaled height. On wider screens it
        // is centred vertically.
        if (AngleSurfaceView.screenWidth <= 800)
            messageText.position.y = 130 * AngleSurfaceView.scaleX;
        else
            messageText.position.y = AngleSurfaceView.screenHeight / 2.0f - messageText.getHeight() / 2.0f;
        messageText.draw(iGl);

        dirty = false;
        super.draw(iGl);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reports every touch as handled while the dialog is enabled, whether or not a callback is
        // set.
        boolean res = isEnabled();
        if (listener != null) {
            // Only ACTION_UP triggers the callback, with result 0, and only once; the dialog is
            // not hidden here. It is cleared first, so a callback may set the next message's.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                ButtonListener pressed = listener;
                listener = null;
                pressed.onButtonPressed(0, null);
            }
        }
        return res;
    }

    /**
     * The dialog counts as busy for as long as it is shown.
     */
    @Override
    public boolean isBusy() {
        return isEnabled();
    }
}
