/*
 * Starts the game activity: onCreate fills the shared statics, builds the surface view with its
 * three textures and font, makes MainScene the view's root and has the level manager advance.
 * Lifecycle calls go on to the view and the scene, and onDestroy stops the tracks before releasing
 * the level manager and ending the render thread. Keys reach the scene first; what it does not
 * take opens the main menu or closes the top panel, and back exits once only the level manager or
 * level button is on top. Message dialog 101 is built directly, while other ids go through the
 * activity's managed dialogs.
 */
package com.obnevo.worldpuzzlenmc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;

import com.fenmemex.AngleSurfaceView;
import com.fenmemex.GameFont;

import java.util.Locale;

/**
 * The launcher activity: it sets up the shared state, the textures and the font, builds the
 * surface view with the root panel, and continues the game at the first level not yet started.
 */
@SuppressWarnings("deprecation")
public class Game extends Activity {
    public static final String LOG_TAG = "WorldPuzzle";

    /**
     * instance, resources, prefs, language, the three textures, font and mainScene are set in
     * onCreate; the remaining fields keep their initial values until other code sets them.
     */
    public static Game instance;
    public static Resources resources;
    public static SharedPreferences prefs;
    public static MainScene mainScene;
    public static SoundControl soundControl = new SoundControl();
    public static GameFont font;
    public static com.fenmemex.Texture texture;
    public static com.fenmemex.Texture menuTexture;
    public static com.fenmemex.Texture uiTexture;
    public static String language;
    /**
     * TextureEngine.loadTexture reads this when each texture is made: true decodes it with sample
     * size 2, which halves its width and height.
     */
    public static boolean halfResolution;
    public static boolean lowQuality;
    public static boolean adsDisabled;
    public static boolean promoDisabled;
    public static boolean fullVersion;
    public static boolean musicMuted;
    /**
     * When set, the next onResume clears it, loads the preferences again and lays the scene's
     * buttons out again.
     */
    public static boolean settingsOpened;
    public static boolean exiting;

    public AngleSurfaceView surfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        resources = getResources();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // localeChars reads this, so it must be set before the font is built below.
        language = Locale.getDefault().getLanguage();

        // The view creates the texture engine, so it comes before the textures, which are only
        // described here and go into GL when they are first loaded.
        surfaceView = new AngleSurfaceView(this);
        texture = surfaceView.getTextureEngine().loadTexture(R.drawable.texture);
        menuTexture = surfaceView.getTextureEngine().loadTexture(R.drawable.menu);
        uiTexture = surfaceView.getTextureEngine().loadTexture(R.drawable.ui);
        // The size is 24 density-independent pixels turned into physical pixels; on a display of
        // density 2 the font is 48 pixels.
        font = new GameFont(Typeface.DEFAULT_BOLD, 24 * resources.getDisplayMetrics().density, localeChars());

        mainScene = new MainScene();
        // Set before setContentView, so surface creation, size changes, touches and keys reach the
        // scene rather than the view's own empty root.
        surfaceView.root = mainScene;
        MessageDialog.init(surfaceView, this, mainScene);
        Settings.loadPreferences(this);
        setContentView(surfaceView);
        mainScene.levelManager.advanceLevel();
    }

    /** The extra glyphs of the locales whose letters the font's base set lacks. */
    private static char[] localeChars() {
        // Any other language, Russian included, gives null, and the font keeps only its base set.
        switch (language) {
            case "zh":
                return GlHelper.chineseChars;
            case "ko":
                return GlHelper.koreanChars;
            case "hi":
                return GlHelper.devanagariChars;
            default:
                return null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        surfaceView.onResume();
        // The flag is cleared first, so a later resume does not reload the preferences again.
        if (settingsOpened) {
            settingsOpened = false;
            Settings.loadPreferences(this);
            mainScene.layoutButtons();
        }
    }

    @Override
    protected void onPause() {
        surfaceView.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        mainScene.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Tracks stop before the level manager is released, and the render thread is asked to exit
        // last.
        mainScene.levelManager.stopPlayingTracks();
        mainScene.levelManager.release();
        surfaceView.onDestroy();
        super.onDestroy();
    }

    /** The root panel takes a key first; then menu opens the main menu and back closes the top panel. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A true result means the scene took the key, and none of the handling below runs.
        if (surfaceView.onKeyEvent(event)) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // With a main menu already shown the key is consumed without opening a second one.
            if (mainScene.panel(MainMenu.class) != null) {
                return true;
            }
            MainMenu menu = new MainMenu(surfaceView, this);
            menu.layoutButtons();
            mainScene.addChild(menu);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // addChild appends, so the last child is the panel added most recently.
            com.fenmemex.SceneObject top = mainScene.children[mainScene.children.length - 1];
            if (top != mainScene.levelManager && top != mainScene.levelButton) {
                // The message dialog is closed through hideMessage rather than taken off the scene
                // here.
                if (top == MessageDialog.instance) {
                    MessageDialog.hideMessage();
                } else {
                    mainScene.removeChild(top);
                }
                return true;
            }
            // Reached only when the level manager or level button is on top, so back has no panel
            // left to close.
            exiting = true;
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public static boolean isRussian() {
        return "ru".equals(language);
    }

    /** Analytics: the event goes to the log. */
    public static void trackEvent(String category, String action, int value, String label) {
        Log.i(LOG_TAG, "event " + category + ", " + action + ", " + value + ", " + label);
    }

    public static void vibrate(int milliseconds) {
        // Vibrates only while vibration is on in the settings and an activity exists.
        if (Settings.useVibro && instance != null) {
            ((Vibrator) instance.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(milliseconds);
        }
    }

    /** A message dialog is shown over the game: it takes the touches while shown. */
    public static void setDialogShown(boolean shown) {
        if (mainScene != null) {
            // The scene keeps the dialog here while it is shown and null once it closes.
            mainScene.modalDialog = shown ? MessageDialog.instance : null;
        }
    }

    public static void showError(String message, Throwable error) {
        // No dialog is shown once the activity is gone or finishing.
        if (instance != null && !instance.isFinishing()) {
            instance.showMessageDialog(101, resources.getString(R.string.warning), message, null);
        }
    }

    /** Shows dialog id; 101 is made here, with the title, the message and an Ok button. */
    public void showMessageDialog(int id, String title, String message, DialogInterface.OnClickListener onOk) {
        // Every id except 101 goes to showDialog, which builds it through onCreateDialog.
        if (id != 101) {
            showDialog(id);
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Ok", onOk)
                .show();
    }

    /** Dialog 100 tells the player that a locked level opens once a day. */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 100) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.info)
                    .setMessage(R.string.level_locked)
                    .setPositiveButton("Ok", null)
                    .create();
        }
        return null;
    }
}
