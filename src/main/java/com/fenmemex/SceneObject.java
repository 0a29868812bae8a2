package com.fenmemex;

import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL10;

/**
 * A scene object: it holds child objects, steps and draws them in order, and tells whether it has
 * anything left to draw. The children array is replaced, never changed in place, so a pass that is
 * walking it is not disturbed by an add or a remove.
 */
public class SceneObject {
    public SceneObject[] children = new SceneObject[0];
    /** Set when the object has to be drawn again; draw clears it. */
    public boolean dirty = true;
    /** Set while the object is taken off its parent; a hidden object does not draw. */
    public boolean hidden;
    private SceneObject parent;

    public SceneObject getParent() {
        return parent;
    }

    public void addChild(SceneObject child) {
        // The child is taken off its old parent first, so it never sits in two children arrays.
        if (child.parent != null) {
            child.parent.removeChild(child);
        }
        // A new array is built rather than changing the old one, so a loop already walking the old
        // array is undisturbed.
        SceneObject[] grown = new SceneObject[children.length + 1];
        System.arraycopy(children, 0, grown, 0, children.length);
        grown[children.length] = child;
        children = grown;
        child.parent = this;
        // show runs after parent is set, so an override can see the new parent.
        child.show();
        dirty = true;
    }

    public void removeChild(SceneObject child) {
        // Removing an object that is not a child does nothing.
        for (int n = 0; n < children.length; n++) {
            if (children[n] == child) {
                SceneObject[] shrunk = new SceneObject[children.length - 1];
                System.arraycopy(children, 0, shrunk, 0, n);
                System.arraycopy(children, n + 1, shrunk, n, children.length - n - 1);
                children = shrunk;
                // dismiss runs while the parent is still set.
                child.dismiss();
                child.parent = null;
                // The whole subtree is redrawn, not just this object, so the place the child
                // covered is painted again.
                requestRedraw();
                return;
            }
        }
    }

    public void update(float timeDelta) {
        for (SceneObject child : children) {
            child.update(timeDelta);
        }
    }

    public void draw(GL10 gl) {
        for (SceneObject child : children) {
            child.draw(gl);
        }
        // Cleared only after the children have drawn.
        dirty = false;
    }

    /** True while this object or one of its children still has something to draw. */
    public boolean isBusy() {
        if (dirty) {
            return true;
        }
        for (SceneObject child : children) {
            if (child.isBusy()) {
                return true;
            }
        }
        return false;
    }

    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    public boolean onKeyEvent(KeyEvent event) {
        return false;
    }

    /** Called when the activity stops; reaches every child. */
    public void onStop() {
        for (SceneObject child : children) {
            child.onStop();
        }
    }

    /** Marks this object and all below it for drawing. */
    public void requestRedraw() {
        dirty = true;
        for (SceneObject child : children) {
            child.requestRedraw();
        }
    }

    /** Called after the surface size changed; reaches every child, then lays out the buttons. */
    public void onSizeChanged() {
        for (SceneObject child : children) {
            child.onSizeChanged();
        }
        // Children are laid out before this object places its own buttons.
        layoutButtons();
    }

    public void layoutButtons() {
    }

    /** Called when the object is added to a parent. */
    public void show() {
        hidden = false;
    }

    /** Called when the object is taken off its parent. */
    public void dismiss() {
        hidden = true;
    }
}
