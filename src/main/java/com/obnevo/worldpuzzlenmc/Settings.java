/*
 * Reads the vibration, sound and hide-buttons flags from the app's default preferences file, each
 * defaulting to true, and applies the sound flag by stopping or starting the level manager's
 * music. It then checks for a level number stored under "force_load" in Game.prefs. If one is set
 * and a level is already loaded, it resets the key to -1 and loads that level, so the stored
 * number is used only once.
 */
package com.obnevo.worldpuzzlenmc;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {
    public static boolean useVibro;
    public static boolean useSound;
    public static boolean hideButtons;

    public static void loadPreferences(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        useVibro = preferences.getBoolean("USE_VIBRO", true);
        useSound = preferences.getBoolean("USE_SOUND", true);
        preferences.getBoolean("USE_OLD_ADD", false);
        hideButtons = preferences.getBoolean("HIDE_BUTTONS", true);
        // Any exception from the music calls is dropped, so the flags stay loaded even if reaching
        // the level manager fails.
        try {
            if (!useSound) {
                Game.mainScene.levelManager.stopPlayingTracks();
            } else {
                Game.mainScene.levelManager.playRandomTrack();
            }
        } catch (Exception ignored) {
        }
        if (Game.instance != null) {
            // A value of -1 means no forced level. The key is reset before loading, and apply
            // writes it back asynchronously.
            int forceLoadNumber = Game.prefs.getInt("force_load", -1);
            if (forceLoadNumber > -1 && Game.mainScene.levelManager.currentLevel != null) {
                SharedPreferences.Editor editor = Game.prefs.edit();
                editor.putInt("force_load", -1);
                editor.apply();
                GameScreen lm = Game.mainScene.levelManager;
                lm.levelIndex = forceLoadNumber;
                lm.loadLevel(lm.findLevelIndex(forceLoadNumber));
            }
        }
    }
}
