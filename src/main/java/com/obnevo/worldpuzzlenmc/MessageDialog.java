package com.obnevo.worldpuzzlenmc;

import android.content.Context;
import android.view.MotionEvent;

import com.fenmemex.AngleSurfaceView;

import javax.microedition.khronos.opengles.GL10;

/**
 * Full-screen message overlay with a shared single instance; it animates a sprite, shows text and
 * closes on tap or after a timeout.
 */
public class MessageDialog extends TouchPanel {
    static MessageDialog instance;
    private float frameTimer;
    ButtonListener listener;
    /**
     * The first two entries are rewritten every frame to pick the current animation cell; the last
     * two stay as given.
     */
    int[] spriteFrameSource = {0, 0, 0x40, -0x40};

    int[] spriteFrameRect = {32, 0x15e, 0x10, -16};

    int frameIndex = 0;

    com.fenmemex.e parentPanel;
    com.fenmemex.h titleText;
    com.fenmemex.h subtitleText;
    com.fenmemex.h hintText;
    com.fenmemex.h footerText;
    float timeLeft = 0;
    float frameDuration = 0.05f;

    public MessageDialog(AngleSurfaceView angleSurfaceView, Context context, com.fenmemex.e parentPanel2) {
        super();
        this.parentPanel = parentPanel2;
        titleText = new com.fenmemex.h(Game.font, "", 0, 0, 0);
        titleText.a(1.0f, 1.0f, 1.0f, 1.0f);
        subtitleText = new com.fenmemex.h(Game.font, "", 0, 0, 0);
        subtitleText.a(0.6f, 0.6f, 0.6f, 1.0f);
        hintText = new com.fenmemex.h(Game.font, "", 0, 0, 0);
        hintText.a(0.8f, 0.8f, 0.9f, 1.0f);
        footerText = new com.fenmemex.h(Game.font, "", 0, 0, 0);
        footerText.a(0.9f, 0.9f, 1.0f, 1.0f);
        // Starts hidden; showMessage enables it and attaches it to the parent panel.
        setEnabled(false);
    }

    public static void init(AngleSurfaceView angleSurfaceView, Context context, com.fenmemex.e parentPanel) {
        MessageDialog.instance = new MessageDialog(angleSurfaceView, context, parentPanel);
    }

    /**
     * Requires init to have run first. Any failure while showing is logged with the text and hint
     * instead of being thrown.
     */
    public static void showMessage(String text, String hint, float timeout,
                                   ButtonListener closeCallback) {
        try {
            instance.timeLeft = timeout;
            // When the surface width is still 0, the display width is used, falling back to 800,
            // with the scale derived from 1024; for example 800 gives 0.78125.
            int w = AngleSurfaceView.j;
            float scale = AngleSurfaceView.l;
            if (w == 0) {
                w = Game.instance.getWindowManager().getDefaultDisplay().getWidth();
                if (w == 0) {
                    w = 800;
                }
                scale = w / 1024f;
            }
            // On narrow screens the title and subtitle are cleared so they are not drawn.
            if (w < 800) {
                instance.titleText.b((String) null);
                instance.subtitleText.b((String) null);
            }

            // The hint text width leaves 80 scaled pixels of margin; at w 1024 and scale 1 it is
            // 944.
            instance.hintText.A = (int) (w - 80 * scale);
            instance.hintText.b(text == null ? "" : text.trim());

            instance.listener = closeCallback;

            instance.footerText.b(hint == null ? "" : hint);
            instance.setEnabled(true);
            instance.parentPanel.addChild(instance);
            Game.setDialogShown(true);
        } catch (Exception e) {
            LevelStore.logError(e, text + "," + hint);
        }
    }

    public static void hideMessage() {
        instance.setEnabled(false);
        instance.parentPanel.removeChild(instance);
        Game.setDialogShown(false);
    }

    public static void showBlank() {
        // Shows the overlay with no text, no timeout and no callback, so it stays until
        // hideMessage is called.
        showMessage(null, null, 0, null);
    }

    @Override
    public void show() {
        super.show();
        com.fenmemex.e parentPanel = (com.fenmemex.e) getParent();
    }

    @Override
    public void update(float timeDelta) {
        if (isEnabled()) {
            frameTimer -= timeDelta;
            if (frameTimer <= 0) {
                // Cycles over frames 0 to 30, advancing one frame every frameDuration seconds.
                if (++frameIndex == 31) {
                    frameIndex = 0;
                }
                frameTimer = frameDuration;
            }
            // A timeout of 0 or less never expires; on expiry the listener gets result 1, then the
            // dialog hides.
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
        GlHelper.drawRect(iGl, spriteFrameRect, 0, 0, AngleSurfaceView.j, AngleSurfaceView.k);
        // Frames sit in rows of 8 cells of 64 pixels each; frame 10 gives column 2, so x 128, and
        // row 1, so y 128.
        spriteFrameSource[0] = (frameIndex - (frameIndex / 8) * 8) * 64;
        spriteFrameSource[1] = ((frameIndex / 8) + 1) * 64;
        GlHelper.drawRect(iGl, spriteFrameSource, 0, 0, AngleSurfaceView.l * 128,
                AngleSurfaceView.l * 128);
        if (titleText.m != null && titleText.m.length() > 0) {
            titleText.t.b = AngleSurfaceView.k - titleText.h() - titleText.i();
            titleText.t.a = AngleSurfaceView.j - titleText.j() - 40 * AngleSurfaceView.l;
            titleText.a(iGl);
        }
        if (subtitleText.m != null && subtitleText.m.length() > 0) {
            subtitleText.t.a = AngleSurfaceView.j - subtitleText.j() - 10
                    * AngleSurfaceView.l;
            subtitleText.t.b = AngleSurfaceView.k - subtitleText.h() * 1.2f;
            subtitleText.a(iGl);
        }
        if (footerText != null) {
            footerText.t.c(AngleSurfaceView.j / 2.0f - footerText.j() / 2.0f,
                    footerText.h());
            footerText.a(iGl);
        }
        hintText.t.a = AngleSurfaceView.j / 2.0f - hintText.j() / 2.0f;
        if (AngleSurfaceView.j <= 800)
            hintText.t.b = 130 * AngleSurfaceView.l;
        else
            hintText.t.b = AngleSurfaceView.k / 2.0f - hintText.h() / 2.0f;
        hintText.a(iGl);

        dirty = false;
        super.draw(iGl);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While shown, every touch is consumed so nothing behind the dialog gets it.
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

    @Override
    public boolean isBusy() {
        return isEnabled();
    }
}
