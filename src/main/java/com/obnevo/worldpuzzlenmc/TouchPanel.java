package com.obnevo.worldpuzzlenmc;

import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL10;

/**
 * Panel that forwards touch gestures to the topmost enabled TouchPanel child hit on ACTION_DOWN,
 * and keeps sending it that gesture's events until ACTION_UP or ACTION_CANCEL.
 */
public class TouchPanel extends com.fenmemex.SceneObject {

    public float left;
    public float top;
    TouchPanel activeChild;
    protected float width;
    protected float height;

    private boolean enabled = true;

    @Override
    public void draw(GL10 iGl) {
        super.draw(iGl);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Setting dirty on every enable change or move so the panel is handled again on the next
        // pass.
        this.dirty = true;
    }

    public boolean containsPoint(float x, float y) {
        // Edges are inclusive, so a point exactly on the right or bottom border counts as inside.
        return (x >= this.left) && (x <= this.left + this.getWidth()) && (y >= this.top) && (y <= this.top + this.getHeight());
    }

    public boolean onKeyEvent(KeyEvent event) {
        return false;
    }

    /**
     * Once a child takes ACTION_DOWN, every later event of the gesture goes to it even when the
     * pointer leaves its bounds, until ACTION_UP or ACTION_CANCEL.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (activeChild != null) {
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                boolean res = activeChild.onTouchEvent(event);
                // Cleared after delivering the gesture's end, so the next gesture starts a fresh
                // hit test.
                activeChild = null;
                return res;
            } else {
                return activeChild.onTouchEvent(event);
            }
        } else {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Walks children from last to first so the child added last, which is on top, wins
                // overlapping hits.
                for (int i = children.length - 1; i >= 0; i--) {
                    if (children[i] instanceof TouchPanel) {
                        TouchPanel child = (TouchPanel) children[i];
                        if (child.isEnabled() && event.getX() >= child.left
                                && event.getX() <= child.left + child.getWidth() && event.getY() >= child.top
                                && event.getY() <= child.top + child.getHeight()) {
                            activeChild = child;
                            return child.onTouchEvent(event);
                        }
                    }
                }
            }
            // Events other than ACTION_DOWN with no active child, and downs that hit no enabled
            // child, are not consumed.
            return false;
        }
    }

    public void setPosition(float x, float y) {
        this.left = x;
        this.top = y;
        this.dirty = true;
    }

    @Override
    public boolean isBusy() {
        // A disabled panel always reports false; while a child holds a gesture the panel reports
        // true whatever super says.
        return enabled && (activeChild != null || super.isBusy());
    }

    /** The root panel this panel is shown in. */
    public MainScene getRoot() {
        com.fenmemex.SceneObject root = this;
        while (root.getParent() != null) {
            root = root.getParent();
        }
        return (MainScene) root;
    }

    public float getHeight() {
        return height;
    }

    public float getWidth() {
        return width;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
