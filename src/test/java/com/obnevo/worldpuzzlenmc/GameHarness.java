package com.obnevo.worldpuzzlenmc;

import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.fenmemex.AngleSurfaceView;
import com.obnevo.worldpuzzlenmc.puzzle.SpriteScreen;
import com.obnevo.worldpuzzlenmc.puzzle.SudokuScreen;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import gl.RecordingGL;

/**
 * Starts Game under Robolectric and does the device's part: the media player's track info, a
 * stand-in GL, a surface of 800 x 480, then step and drawFrame each frame as RenderThread would.
 * Touches go in through the surface view, as the activity hands them on.
 */
public class GameHarness {
    private static final List<GameHarness> started = new ArrayList<>();
    public final ActivityController<Game> controller;
    public final Game game;
    public final RecordingGL gl = new RecordingGL();
    private long downTime;

    public GameHarness() {
        // Every source gets a 1000 ms duration and no preparation delay, so the game's media
        // players can be set up under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        controller = Robolectric.buildActivity(Game.class).setup();
        game = controller.get();
        // The surface is created and sized by hand at 800 x 480. Every screenX and screenY mapping
        // works from this size.
        game.surfaceView.onSurfaceCreated(gl);
        game.surfaceView.onSurfaceChanged(gl, 800, 480);
        // One frame, so the first level has been stepped and drawn before a test looks at it.
        frames(1);
        // Recorded so that endAll can stop its music thread.
        started.add(this);
    }

    /**
     * Ends the music thread of every game started since the last call, as GameScreen.releaseTracks
     * does when the game stops, and waits for it, so that no thread of a test runs into the next.
     */
    public static void endAll() throws ReflectiveOperationException, InterruptedException {
        Field field = GameScreen.class.getDeclaredField("musicThread");
        field.setAccessible(true);
        for (GameHarness harness : started) {
            // The thread is taken first, so it can still be joined after releaseTracks.
            Thread music = (Thread) field.get(harness.screen());
            harness.screen().releaseTracks();
            if (music != null) {
                // join has no timeout: a music thread that never ends blocks the test run.
                music.join();
            }
        }
        // Cleared so a later endAll leaves these games alone.
        started.clear();
    }

    /** Polls cond every 20 ms, idling the main looper, until it holds or timeoutMs has passed. */
    public static boolean poll(BooleanSupplier cond, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Idles before each check, so work posted to the UI thread has run.
            ShadowLooper.idleMainLooper();
            if (cond.getAsBoolean()) {
                return true;
            }
            // Checked after cond, so cond is tried at least once, even with timeoutMs 0, and once
            // more after the deadline.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** GameScreen's effect pool, private and handed out by nothing: read for its shadow. */
    public static ShadowSoundPool soundPool() throws ReflectiveOperationException {
        Field field = GameScreen.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        // The field is static, so get takes null.
        return shadowOf((SoundPool) field.get(null));
    }

    public GameScreen screen() {
        return Game.mainScene.levelManager;
    }

    public SpriteScreen level() {
        return screen().currentLevel;
    }

    /** Steps and draws n frames of 1/60 s, running what the UI thread has queued in between. */
    public void frames(int n) {
        for (int f = 0; f < n; f++) {
            // A fixed step, so the time in a test depends only on the frame count: 70 frames are
            // about 1.17 s.
            game.surfaceView.step(1 / 60f);
            game.surfaceView.drawFrame(gl);
            // Runs what this frame posted before the next frame is stepped.
            ShadowLooper.idleMainLooper();
        }
        // Cleared at the end, so gl.calls then holds only what the test itself draws.
        gl.calls.clear();
    }

    /** Loads the level of this type and id as the level select does, and fits it. */
    public SpriteScreen load(int type, int id) {
        GameScreen screen = screen();
        for (int n = 0; n < screen.levelTable.length; n++) {
            // Rows match on columns 1 and 2, type and id; n is the row index that loadLevel takes.
            if (screen.levelTable[n][1] == type && screen.levelTable[n][2] == id) {
                screen.loadLevel(n);
                // A message left showing after the load is hidden before the level is used.
                if (MessageDialog.instance.isEnabled()) {
                    MessageDialog.hideMessage();
                }
                frames(2);
                return level();
            }
        }
        throw new IllegalArgumentException("no level " + type + "/" + id + " in levels.txt");
    }

    /** The shipped properties of a level with the given key, value pairs set, for a level built from them. */
    public static Properties properties(int type, int id, String... entries) {
        Properties properties = new Properties();
        // The shipped values come first, so the given pairs override them.
        LevelStore.loadLevelProperties(properties, type, id);
        // entries go in key, value pairs. An odd count throws ArrayIndexOutOfBoundsException at
        // the last key.
        for (int n = 0; n < entries.length; n += 2) {
            properties.setProperty(entries[n], entries[n + 1]);
        }
        return properties;
    }

    /** Puts a level built from properties in place of the current one, as loadLevel does, and fits it. */
    public SpriteScreen load(SpriteScreen level) {
        screen().currentLevel = level;
        // active records whether the properties loaded; a level that fails stays in place but
        // inactive.
        level.active = level.loadProperties();
        screen().fitLevelToScreen();
        frames(2);
        return level;
    }

    public boolean touch(int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            // Every event of a gesture carries the time of its DOWN, as MotionEvent expects.
            downTime = SystemClock.uptimeMillis();
        }
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        boolean taken = game.surfaceView.onTouchEvent(event);
        // Recycled once dispatched: nothing may hold on to the event after this call.
        event.recycle();
        // One frame after each touch, so its effect is stepped and drawn.
        frames(1);
        return taken;
    }

    public void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    public void drag(float x1, float y1, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        touch(MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2);
        touch(MotionEvent.ACTION_MOVE, x2, y2);
        touch(MotionEvent.ACTION_UP, x2, y2);
    }

    /** A level's design x or y in screen pixels, as GameScreen maps touches back. */
    public float screenX(float x) {
        SpriteScreen s = level();
        // For example, with a base width of 800, a design width of 8, scale 1 and no offsets, x
        // 1.5 maps to 1.5 * 800 / 8 = 150.
        return x * s.getBaseWidth() / s.designWidth * screen().scale + s.screenOffsetX + screen().left;
    }

    public float screenY(float y) {
        SpriteScreen s = level();
        // The width ratio serves y too, so the level scales the same on both axes.
        return y * s.getBaseWidth() / s.designWidth * screen().scale + s.screenOffsetY + screen().top;
    }

    public void tapLevel(float x, float y) {
        tap(screenX(x), screenY(y));
    }

    public void dragLevel(float x1, float y1, float x2, float y2) {
        drag(screenX(x1), screenY(y1), screenX(x2), screenY(y2));
    }

    public void key(int keyCode) {
        // Only the key-down is sent; no key-up follows.
        game.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        frames(1);
    }

    /** True once the level has asked for the level menu (the level select is open). */
    public boolean levelMenuOpen() {
        // Idles first, so a menu opened from a posted task is seen.
        ShadowLooper.idleMainLooper();
        return Game.mainScene.panel(LevelSelectScene.class) != null;
    }

    /** What the screen holds: the level (type, id, title), the panels shown, the message text. */
    public String describe() {
        StringBuilder text = new StringBuilder();
        SpriteScreen s = level();
        if (s != null) {
            int[] row = screen().levelTable[screen().levelIndex];
            text.append("level type ").append(row[1]).append(" id ").append(row[2])
                    .append(" \"").append(s.getLevelTitle()).append("\"").append(s.active ? "" : " (inactive)");
            if (s instanceof SudokuScreen) {
                text.append("; last_sudoku ").append(Game.prefs.getInt("last_sudoku", 0));
            }
        }
        text.append("; panels:");
        for (com.fenmemex.SceneObject child : Game.mainScene.children) {
            // The game screen is always a child, so it is left out of the panel list.
            if (child != screen()) {
                text.append(' ').append(child.getClass().getSimpleName());
            }
        }
        if (MessageDialog.instance.isEnabled()) {
            text.append("; message: \"").append(MessageDialog.instance.messageText.text).append('"');
        }
        text.append("; surface ").append(AngleSurfaceView.screenWidth).append('x').append(AngleSurfaceView.screenHeight);
        if (game.isFinishing()) {
            text.append("; game finishing");
        }
        return text.toString();
    }
}
