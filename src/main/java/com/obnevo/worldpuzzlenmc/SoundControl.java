package com.obnevo.worldpuzzlenmc;

import android.content.SharedPreferences;

/** Turns the game's sound on or off from the main menu: saves USE_SOUND and applies it. */
public class SoundControl {

    public void enable() {
        setSound(true);
    }

    public void disable() {
        setSound(false);
    }

    private void setSound(boolean on) {
        SharedPreferences.Editor editor = Game.prefs.edit();
        editor.putBoolean("USE_SOUND", on);
        editor.apply();
        // apply updates the in-memory preferences at once, so this reload already sees the new
        // USE_SOUND.
        Settings.loadPreferences(Game.instance);
    }
}
