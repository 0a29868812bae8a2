/*
 * Hosts one puzzle level at a time inside a pannable, zoomable camera, draws a tiled background
 * behind it, and plays effects and random background music. Levels come from a table of three
 * numbers per row: the second number picks the puzzle class and the third its properties. Touches
 * go first to the parent panel, then to the level in design units, and only then drive the camera
 * gestures. Gestures set the camera offset left/top, scale and velocities, which update() advances
 * each frame through clampCamera() and the animateTo() glide. draw() clears the dirty flag that
 * isBusy() reports.
 */
package com.obnevo.worldpuzzlenmc;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.fenmemex.AngleSurfaceView;
import com.fenmemex.MusicTrack;
import com.fenmemex.Vector2;
import com.obnevo.worldpuzzlenmc.puzzle.CheckerBoard;
import com.obnevo.worldpuzzlenmc.puzzle.CoinPuzzleLevel;
import com.obnevo.worldpuzzlenmc.puzzle.DiceBoardScene;
import com.obnevo.worldpuzzlenmc.puzzle.DominoBoard;
import com.obnevo.worldpuzzlenmc.puzzle.FigureBoard;
import com.obnevo.worldpuzzlenmc.puzzle.FireScene;
import com.obnevo.worldpuzzlenmc.puzzle.PuzzleBoard2;
import com.obnevo.worldpuzzlenmc.puzzle.PuzzleBoard3;
import com.obnevo.worldpuzzlenmc.puzzle.PuzzleBoard;
import com.obnevo.worldpuzzlenmc.puzzle.PuzzleLevel2;
import com.obnevo.worldpuzzlenmc.puzzle.PuzzleLevel;
import com.obnevo.worldpuzzlenmc.puzzle.PuzzleLevelType4;
import com.obnevo.worldpuzzlenmc.puzzle.PuzzleScreen2;
import com.obnevo.worldpuzzlenmc.puzzle.PuzzleScreen3;
import com.obnevo.worldpuzzlenmc.puzzle.PuzzleScreen;
import com.obnevo.worldpuzzlenmc.puzzle.RingPuzzle;
import com.obnevo.worldpuzzlenmc.puzzle.ShuffleBoard;
import com.obnevo.worldpuzzlenmc.puzzle.SlidingPuzzle;
import com.obnevo.worldpuzzlenmc.puzzle.SlidingPuzzleScreen;
import com.obnevo.worldpuzzlenmc.puzzle.SpriteScreen;
import com.obnevo.worldpuzzlenmc.puzzle.SudokuScreen;
import com.obnevo.worldpuzzlenmc.puzzle.Type11Puzzle;

import java.util.ArrayList;
import java.util.Properties;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

/**
 * Main game screen: hosts the current puzzle level, handles camera panning and
 * zooming, routes touch and key input, and plays sound effects and background music.
 */
public class GameScreen extends TouchPanel implements ButtonListener {

    /**
     * Static so that playSound() can be called without a screen reference. It is created by the
     * constructor, so playSound() must not run before a GameScreen exists. With one stream, only
     * one effect plays at a time.
     */
    private static SoundPool soundPool;

    /**
     * One row per level: {code, type, id}. The code is matched by findLevelIndex() and the
     * level-number check in advanceLevel(). All three numbers form the "started" preference key.
     */
    int[][] levelTable;
    SpriteScreen currentLevel;
    /**
     * The level that accepted the current ACTION_DOWN. It is non-null from that accept until
     * ACTION_UP or ACTION_CANCEL.
     */
    SpriteScreen touchOwnerLevel;

    /**
     * Ids returned by soundPool.load(), to be passed to playSound().
     */
    public static int evilSoundId;
    public static int ouchSoundId;
    public static int poolSoundId;
    public static int poolDoneSoundId;
    /**
     * Per-frame scale change used to spring the zoom back inside the thresholds after a pinch. It
     * is set when a pinch hits a scale limit.
     */
    private float zoomStep;
    private boolean panning;
    private int retryCount;
    private Thread musicThread;

    public float scale = 1f;
    /**
     * Content-space point kept under pinchCenter while the scale changes, so that left =
     * pinchCenter - anchor * scale holds that point in place on screen.
     */
    private Vector2 scaleAnchor = new Vector2();
    private float scaleVelocity = 0;
    private float panVelocityX = 0;
    private float panVelocityY = 0;
    /**
     * -1 means no animated zoom target, and update() then uses the gesture and glide branch.
     */
    private float targetScale = -1;
    /**
     * Frames left in the animateTo() glide on each axis. A value of 0 means no glide is pending.
     */
    private float moveFramesX = 0;
    private float moveFramesY = 0;
    private boolean zooming = false;
    /**
     * Time of the last tap-like touch, in System.currentTimeMillis() units. It starts the 1000 ms
     * double-tap window.
     */
    private long lastTapTime = 0;
    private Vector2 tapPoint = new Vector2();
    private Vector2 pinchCenter = new Vector2();
    private int tapCount = 0;
    /**
     * Only indices 2 and 3 are read, in draw(), as the background tile width and the negated tile
     * height before scaling.
     */
    int[]backgroundTile = new int[]{0, 512, 512, -512};
    /**
     * Pinch limits. A pinch that hits minScale sets zoomStep so update() raises the scale back to
     * at least zoomOutThreshold.
     */
    private float minScale=0.5f;
    private float maxScale = 3.0f;
    private float zoomOutThreshold = 0.7f;
    private float zoomInThreshold = 3.0f;

    private ControlMode viewMode = ControlMode.Default;

    ArrayList<MusicTrack> musicTracks = new ArrayList<MusicTrack>();
    Random random = new Random();
    /**
     * Index of the level last loaded through loadLevel(). It is -1 until the first success, and
     * advanceLevel() compares it with the next index.
     */
    int levelIndex = -1;
    /**
     * Fling speed in pixels per update frame. It is set on a quick single-finger release and
     * decays in update().
     */
    private float flingVelocityX;
    private float flingVelocityY;
    private float scaleAtTouchStart = 1;
    private boolean multiTouch;
    private long touchDownTime;
    private float touchStartX;
    private float touchStartY;
    private boolean dragging;
    private double pinchStartDistance;
    private float pinchStartScale;
    /**
     * Five-slot ring buffer of recent pointer-0 positions. Slots holding 0 count as empty when the
     * average is taken.
     */
    float touchHistoryX[] = new float[5];
    float touchHistoryY[] = new float[5];
    int touchHistoryIndex;

    /**
     * Creates the screen, loads the level table and the audio resources.
     */
    public GameScreen() {
        // Seeding with uptime makes track selection differ between launches.
        random.setSeed(SystemClock.elapsedRealtime());
        loadLevelTable();
        musicTracks.add(new MusicTrack(Game.instance, R.raw.track1));
        musicTracks.add(new MusicTrack(Game.instance, R.raw.track2));
        musicTracks.add(new MusicTrack(Game.instance, R.raw.track3));
        musicTracks.add(new MusicTrack(Game.instance, R.raw.track4));
        musicTracks.add(new MusicTrack(Game.instance, R.raw.track5));
        musicTracks.add(new MusicTrack(Game.instance, R.raw.track6));
        musicTracks.add(new MusicTrack(Game.instance, R.raw.track7));
        musicTracks.add(new MusicTrack(Game.instance, R.raw.track8));
        // Tracks become children of the panel, in addition to being kept in musicTracks for random
        // selection.
        for (MusicTrack track : musicTracks) {
            addChild(track);
        }
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        evilSoundId = soundPool.load(Game.instance, R.raw.evilaff, 1);
        ouchSoundId = soundPool.load(Game.instance, R.raw.ouch, 1);
        poolSoundId = soundPool.load(Game.instance, R.raw.pool, 1);
        poolDoneSoundId = soundPool.load(Game.instance, R.raw.pool_done, 1);
    }

    /**
     * Each list entry must be "a,b,c". An entry with fewer than three parts throws
     * ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException, so one
     * bad entry aborts construction.
     */
    private void loadLevelTable() {
        String[] levels = LevelStore.loadLevelList();
        levelTable = new int[levels.length][3];
        int i = 0;
        for (String level : levels) {
            String[] parts = level.split(",");
            levelTable[i++] = new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])};
        }
    }

    /**
     * Keeps the camera within the level's bounds in screen pixels. Offsets are hard-capped by the
     * drag bounds during gestures. When idle, the camera glides to the tighter rest bounds through
     * animateTo().
     */
    private void clampCamera() {
        if (currentLevel == null) {
            return;
        }
        // Screen pixels per design unit. For example, base width 1080, design width 540 and scale
        // 1.5 give 3.
        float unitScale = currentLevel.getBaseWidth() / currentLevel.designWidth * scale;
        float maxLeft = -currentLevel.dragMinX * unitScale;
        float maxTop = -currentLevel.dragMinY * unitScale;
        float settleMaxLeft = -currentLevel.restMinX * unitScale;
        float settleMaxTop = -currentLevel.restMinY * unitScale;
        float contentWidth = currentLevel.extentX * unitScale;
        float contentHeight = currentLevel.extentY * unitScale;

        // The hard cap applies at all times: with dragMinX = -50 and unitScale 3, left can never
        // exceed 150.
        if (left > maxLeft) left = maxLeft;
        if (top > maxTop) top = maxTop;

        // Position the camera should settle at once the current gesture ends.
        float targetLeft = left;
        float targetTop = top;
        // The rest bound is applied to a target, not to left/top, so a drag may sit past it until
        // the gesture ends.
        if (left > settleMaxLeft) targetLeft = settleMaxLeft;
        if (top > settleMaxTop) targetTop = settleMaxTop;

        // This applies only when the horizontal target was not moved by the previous step, and a
        // non-zero extent is set. It stops the content's far edge from leaving the
        // AngleSurfaceView.screenWidth extent, without crossing the bound computed above.
        if (contentWidth != 0 && targetLeft == left && left + contentWidth < AngleSurfaceView.screenWidth) {
            left = AngleSurfaceView.screenWidth - contentWidth;
            if (left > settleMaxLeft) left = settleMaxLeft;
        }
        if (contentHeight != 0 && targetTop == top && top + contentHeight < AngleSurfaceView.screenHeight) {
            top = AngleSurfaceView.screenHeight - contentHeight;
            if (top > settleMaxTop) top = settleMaxTop;
        }
        // The glide starts only when no fling or drag is active and no earlier glide is still
        // running. This stops each frame's clamp from restarting the 5-frame glide.
        if (!panning && !dragging)
            if (targetLeft != left || targetTop != top)
                if (moveFramesX == 0 && moveFramesY == 0) {
                    animateTo(targetLeft, targetTop, 5.0f);
                }

    }

    /**
     * Returns null when the properties for (type, id) cannot be loaded, or when the type has no
     * case below. The first column of the row is not used here.
     */
    private SpriteScreen createLevel(int levelKey[]) {
        int type = levelKey[1];
        int id = levelKey[2];
        Properties properties = new Properties();
        if (!LevelStore.loadLevelProperties(properties, type, id)) {
            return null;
        }
        SpriteScreen level = null;
        // The type number selects the puzzle class. Every class receives the same type, id, this
        // screen and the loaded properties.
        switch (type) {
            case 0:
                level = new ShuffleBoard(type, id, this, properties);
                break;
            case 1:
                level = new PuzzleScreen2(type, id, this, properties);
                break;
            case 2:
                level = new CoinPuzzleLevel(type, id, this, properties);
                break;
            case 3:
                level = new PuzzleBoard2(type, id, this, properties);
                break;
            case 4:
                level = new PuzzleLevelType4(type, id, this, properties);
                break;
            case 5:
                level = new FireScene(type, id, this, properties);
                break;
            case 6:
                level = new CheckerBoard(type, id, this, properties);
                break;
            case 7:
                level = new PuzzleScreen3(type, id, this, properties);
                break;
            case 8:
                level = new PuzzleScreen(type, id, this, properties);
                break;
            case 9:
                level = new SlidingPuzzleScreen(type, id, this, properties);
                break;
            case 10:
                level = new DominoBoard(type, id, this, properties);
                break;
            case 11:
                level = new Type11Puzzle(type, id, this, properties);
                break;
            case 12:
                level = new FigureBoard(type, id, this, properties);
                break;
            case 13:
                level = new DiceBoardScene(type, id, this, properties);
                break;
            case 14:
                level = new SudokuScreen(type, id, this, properties);
                break;
            case 15:
                level = new PuzzleBoard(type, id, this, properties);
                break;
            case 16:
                level = new PuzzleBoard3(type, id, this, properties);
                break;
            case 17:
                level = new PuzzleLevel2(type, id, this, properties);
                break;
            case 18:
                level = new PuzzleLevel(type, id, this, properties);
                break;
            case 19:
                level = new SlidingPuzzle(type, id, this, properties);
                break;
            case 20:
                level = new RingPuzzle(type, id, this, properties);
                break;
            default:
                break;
        }
        return level;
    }

    /**
     * Converts the primary and, if present, the secondary pointer from screen pixels to level
     * design units, and passes the raw action and pointer count on. The level's answer decides
     * whether it keeps the touch.
     */
    private boolean handleLevelTouch(MotionEvent event) {
        float widthScale = currentLevel.getBaseWidth() / currentLevel.designWidth * scale;
        float absoluteX = event.getX() - currentLevel.screenOffsetX - left;
        float absoluteY = event.getY() - currentLevel.screenOffsetY - top;

        float secondaryX = event.getPointerCount() > 1 ? event.getX(1) - currentLevel.screenOffsetX - left : 0;
        float secondaryY = event.getPointerCount() > 1 ? event.getY(1) - currentLevel.screenOffsetY - top : 0;

        // Worked case: x 300, screenOffsetX 20 and left 80 give 200 pixels. With a unit scale of
        // 2, that is 100 design units.
        float scaledX = absoluteX / widthScale;
        float scaledY = absoluteY / widthScale;
        float secondaryScaledX = secondaryX / widthScale;
        float secondaryScaledY = secondaryY / widthScale;
        if (currentLevel.onTouch(event.getAction(), scaledX, scaledY, secondaryScaledX, secondaryScaledY, event.getPointerCount())) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing when sound is off in settings. The id must come from the load() calls in the
     * constructor.
     */
    public static void playSound(int soundId) {
        if (Settings.useSound) {
            soundPool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
        }
    }

    /**
     * Looks up a level by its code.
     *
     * @param levelCode encoded level identifier
     * @return index in {@code levelTable}, or 0 when no entry matches
     */
    public int findLevelIndex(int levelCode) {
        // Linear search on the code column. A missing code returns 0, the same as a code found in
        // the first row.
        for (int i = 0; i < levelTable.length; i++) {
            if (levelTable[i][0] == levelCode) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void requestRedraw() {
        dirty = true;
        super.requestRedraw();
    }

    @Override
    public void update(float dt) {
        // Fling momentum runs only after the finger is up. The pan moves by the velocity each
        // frame while either component stays above 0.2 pixels.
        if (!dragging && (Math.abs(flingVelocityX) > 0.2f || Math.abs(flingVelocityY) > 0.2f)) {
            panning = true;
            // Decay of 0.94 per frame: a speed of 10 falls below 0.2 after about 64 frames.
            flingVelocityX *= 0.94f;
            flingVelocityY *= 0.94f;
            float oldLeft = left;
            float oldTop = top;
            left += flingVelocityX;
            top += flingVelocityY;
            clampCamera();
            // If clampCamera() held an axis in place, that axis has hit a bound, so its momentum
            // is dropped instead of pushing against the edge.
            if (oldLeft == left) {
                flingVelocityX = 0;
            }
            if (oldTop == top) {
                flingVelocityY = 0;
            }
            if (!(Math.abs(flingVelocityX) > 0.2f) && !(Math.abs(flingVelocityY) > 0.2f)) {
                panning = false;
                clampCamera();
            }
            dirty = true;
        } else {
            panning = false;
        }

        // Zoom springback and the animateTo() glide run only while no targetScale animation is
        // active, or while a gesture is in progress.
        if (targetScale == -1 || zooming) {
            if (!dragging && scale > zoomInThreshold && zoomStep != 0) {
                scale -= zoomStep;
                // Re-anchors the pan so the pinch point stays put while the scale springs back.
                left = pinchCenter.x - scaleAnchor.x * scale;
                top = pinchCenter.y - scaleAnchor.y * scale;
                clampCamera();
            } else if (!dragging && scale < zoomOutThreshold && zoomStep != 0) {
                scale += zoomStep;
                left = pinchCenter.x - scaleAnchor.x * scale;
                top = pinchCenter.y - scaleAnchor.y * scale;
                clampCamera();
            } else {
                // The glide waits while a gesture is in progress. Each axis steps its own frame
                // count down to zero.
                if (!zooming) {
                    if (moveFramesX > 0 || moveFramesY > 0) {
                        if (moveFramesX > 0) {
                            left += panVelocityX;
                            moveFramesX--;
                        }
                        if (moveFramesY > 0) {
                            top += panVelocityY;
                            moveFramesY--;
                        }
                        dirty = true;
                    }
                }
            }
        } else {

            // Flips the zoom speed so it always points toward targetScale, whichever side the
            // scale starts on.
            if (targetScale < scale && scaleVelocity > 0 || targetScale > scale && scaleVelocity < 0) {
                scaleVelocity = -scaleVelocity;
            }

            scale += scaleVelocity;
            // Snaps out of the animation within 0.01 of the target, without setting the scale to
            // the target exactly.
            if (Math.abs(scale - targetScale) <= 0.01f) {
                targetScale = -1;
            }
            clampCamera();

            dirty = true;
        }
        if (currentLevel != null) {
            currentLevel.updateSprites(dt);
        }
        super.update(dt);
    }

    /**
     * Glides the camera to (dx, dy) in a fixed number of update frames and cancels any fling. For
     * example, left 0, dx 100 and 5 frames give 20 pixels per frame.
     */
    public void animateTo(float dx, float dy, float frames) {
        flingVelocityX = 0;
        flingVelocityY = 0;
        panVelocityX = -(left - dx) / frames;
        panVelocityY = -(top - dy) / frames;
        moveFramesX = frames;
        moveFramesY = frames;
        dirty = true;
    }

    @Override
    public void onButtonPressed(int which, GameButton button) {
    }

    /**
     * Sets the view mode; the fixed-screen mode also fits the level to the screen.
     *
     * @param viewMode new view mode
     */
    public void setViewMode(ControlMode viewMode) {
        this.viewMode = viewMode;
        if (viewMode == ControlMode.FixedScreen) {
            fitLevelToScreen();
        }
    }

    @Override
    public void draw(GL10 gl) {
        if (hidden) {
            return;
        }
        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        // Tile size in screen pixels: 512 times the scale, times the level's background scale when
        // a level is loaded.
        float tileWidth = backgroundTile[2] * scale;
        float tileHeight = -backgroundTile[3] * scale;
        if (currentLevel != null) {
            tileWidth *= currentLevel.backgroundScale;
            tileHeight *= currentLevel.backgroundScale;
        }
        int offsetX;
        int offsetY;
        int startX;
        int startY;
        // Java's % keeps the sign of left. With tile width 512, left 100 gives 100 and left -700
        // gives -188.
        offsetX = (int) (left % tileWidth);
        offsetY = (int) (top % tileHeight);
        // A positive remainder is moved back one tile, so the first tile always starts at or
        // before the screen edge. In the example, 100 becomes -412.
        startX = offsetX > 0 ? (int) (offsetX - tileWidth) : offsetX;
        startY = offsetY > 0 ? (int) (offsetY - tileHeight) : offsetY;

        // Covers the whole screen with the level's overlay texture, using the level's crop
        // rectangle for each tile.
        if (currentLevel != null && currentLevel.overlay != null) {
            int[] overlayFrame = currentLevel.overlayCrop;
            GlHelper.bindTexture(currentLevel.overlay, gl, GL10.GL_NEAREST);
            for (int y = startY; y < AngleSurfaceView.screenHeight; y = (int) (y + tileHeight)) {
                for (int x = startX; x < AngleSurfaceView.screenWidth; x = (int) (x + tileWidth)) {
                    GlHelper.drawRect(gl, overlayFrame, x, y, tileWidth, tileHeight);
                }
            }
        }
        if (currentLevel != null && currentLevel.active) {
            currentLevel.drawSprites(gl);
        }
        super.draw(gl);

        // Cleared after the frame so isBusy() only reports changes made after this draw.
        dirty = false;
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        if (currentLevel != null) {
            return currentLevel.onKeyEvent(event, null);
        }
        return super.onKeyEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dirty = true;
        // The parent panel gets first refusal. A consumed touch never reaches the level or the
        // camera.
        if (super.onTouchEvent(event)) {
            return true;
        } else {
            if (currentLevel != null) {
                // Once a level has accepted an ACTION_DOWN, it receives every event up to
                // ACTION_UP or ACTION_CANCEL. The camera gesture code below does not run for those
                // events.
                if (touchOwnerLevel != null) {
                    boolean levelResult;
                    int eventAction = event.getAction();
                    levelResult = handleLevelTouch(event);
                    if (eventAction == MotionEvent.ACTION_UP || eventAction == MotionEvent.ACTION_CANCEL) {
                        touchOwnerLevel = null;
                    }
                    return levelResult;
                } else {
                    // A level is offered only the ACTION_DOWN until it claims a gesture. The
                    // ACTION_DOWN itself still continues to the camera code below.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (handleLevelTouch(event)) {
                            touchOwnerLevel = currentLevel;
                        }
                    }
                }
            }
            // In fixed-screen mode touches never move or zoom the camera.
            if (viewMode == ControlMode.FixedScreen) {
                return false;
            }


            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                // ACTION_POINTER_2_UP means the second finger lifted. The drag restarts from the
                // remaining first finger, so the pan does not jump.
                case MotionEvent.ACTION_POINTER_2_UP:
                    moveFramesX = moveFramesY = 0;
                    dragging = true;
                    flingVelocityX = 0;
                    flingVelocityY = 0;
                    for (int i = 0; i < touchHistoryX.length; i++) {
                        touchHistoryX[i] = 0;
                        touchHistoryY[i] = 0;
                    }
                    // Tap timing, tap position and the pinch flag are reset only on a real first
                    // touch, not when a second finger lifts.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        multiTouch = false;
                        touchDownTime = SystemClock.uptimeMillis();
                        scaleAtTouchStart = scale;
                        tapPoint.set(event.getX(), event.getY());
                    }
                    touchStartX = event.getX() - getOffsetX();
                    touchStartY = event.getY() - getOffsetY();
                    // Opens a new double-tap window when the last one is over a second old.
                    if (System.currentTimeMillis() - lastTapTime > 1000) {
                        lastTapTime = System.currentTimeMillis();
                        tapCount = 0;
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_POINTER_2_DOWN:
                    // Start of a two-finger pinch.
                    multiTouch = true;
                    // The finger distance and scale at pinch start form the baseline for every
                    // later pinch scale.
                    pinchStartDistance = Math.sqrt(Math.pow(event.getX(0) - event.getX(1), 2) + Math.pow(event.getY(0) - event.getY(1), 2));
                    pinchStartScale = getScale();
                    float x = (int) ((event.getX(0) + event.getX(1)) / 2);
                    float y = (int) ((event.getY(0) + event.getY(1)) / 2);
                    // Midpoint converted to content coordinates. For example, left 0, scale 1 and
                    // midpoint 200 give anchor 200. At scale 2, left becomes 200 - 400 = -200,
                    // which keeps that point at 200.
                    scaleAnchor.set((x - left) / scale, (y - top) / scale);
                    pinchCenter.set(left + scaleAnchor.x * scale, top + scaleAnchor.y * scale);
                    break;
                // The plain action code matches the first finger lifting. The drag then continues
                // from the second finger, at index 1.
                case MotionEvent.ACTION_POINTER_UP:
                    for (int i = 0; i < touchHistoryX.length; i++) {
                        touchHistoryX[i] = 0;
                        touchHistoryY[i] = 0;
                    }
                    touchStartX = event.getX(1) - getOffsetX();
                    touchStartY = event.getY(1) - getOffsetY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Position is smoothed over up to five samples, which softens jitter in both
                    // the pan and the pinch distance.
                    touchHistoryX[touchHistoryIndex] = event.getX(0);
                    touchHistoryY[touchHistoryIndex] = event.getY(0);
                    touchHistoryIndex++;
                    if (touchHistoryIndex == touchHistoryY.length) {
                        touchHistoryIndex = 0;
                    }

                    float mX = 0;
                    float mY = 0;
                    int count = 0;
                    // Only non-zero slots are averaged, so after a reset the first move uses just
                    // one sample.
                    for (int i = 0; i < touchHistoryX.length; i++) {
                        if (touchHistoryX[i] != 0) {
                            mX += touchHistoryX[i];
                            mY += touchHistoryY[i];
                            count++;
                        }
                    }
                    mX /= count;
                    mY /= count;

                    try {
                        if (Math.sqrt(Math.pow(tapPoint.x - mX, 2) + Math.pow(tapPoint.y - mY, 2)) > 50) {
                        }
                    } catch (Exception e) {

                    }

                    if (event.getPointerCount() == 2) {
                        multiTouch = true;
                        zooming = true;
                        // Distance from the smoothed first finger to the second finger. For
                        // example, a start distance of 200, a start scale of 1 and a distance of
                        // 300 give scale 1.5.
                        double distance = Math.sqrt(Math.pow(mX - event.getX(1), 2) + Math.pow(mY - event.getY(1), 2));
                        setScale((float) (pinchStartScale * (distance / pinchStartDistance)));

                        // Clamps the pinch scale and arms the update() springback with a per-frame
                        // step.
                        if (scale > maxScale) {
                            scale = maxScale;
                            zoomStep = (maxScale - zoomInThreshold) / 10;
                        } else if (scale < minScale) {
                            scale = minScale;
                            zoomStep = (zoomInThreshold - minScale) / 40;
                        }
                        left = pinchCenter.x - scaleAnchor.x * scale;
                        top = pinchCenter.y - scaleAnchor.y * scale;
                        clampCamera();
                    } else if (event.getPointerCount() == 1) {
                        zooming = true;
                        // Keeps the content under the finger. For example, a down at 300 with left
                        // 50 stores 250, and a move to 400 sets left to 150.
                        setPosition(event.getX(0) - touchStartX, event.getY(0) - touchStartY);
                    }
                    // fall through
                case MotionEvent.ACTION_POINTER_3_DOWN:
                    // A move with three pointers also falls into this case, so a third finger
                    // resets the scale to 1 while it stays down.
                    if (event.getPointerCount() == 3) {
                        setScale(1.0f);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    for (int i = 0; i < touchHistoryX.length; i++) {
                        touchHistoryX[i] = 0;
                        touchHistoryY[i] = 0;
                    }
                    int sinceLastTap = (int) (System.currentTimeMillis() - lastTapTime);
                    // A touch counts as a tap only if the scale did not change and the finger
                    // ended within 20 pixels of where it went down. Two taps within a second refit
                    // the level.
                    if (scaleAtTouchStart == scale && tapPoint.distance(event.getX(), event.getY()) < 20) {
                        if (sinceLastTap < 1000) {
                            tapCount++;
                            if (tapCount == 2) {
                                fitLevelToScreen();
                                tapCount = 0;
                            }
                        } else {
                            tapCount = 0;
                        }
                    }
                    lastTapTime = System.currentTimeMillis();
                    dragging = false;

                    // A single-finger drag released within 500 ms becomes a fling. For example,
                    // 100 pixels in 200 ms gives 100 / 200 × 20 = 10 pixels per frame.
                    if (!multiTouch) {
                        int dt = ((int) (SystemClock.uptimeMillis() - touchDownTime));
                        if (dt < 500) {
                            float dx = event.getX() - tapPoint.x;
                            float dy = event.getY() - tapPoint.y;
                            flingVelocityX = dx / dt * 20;
                            flingVelocityY = dy / dt * 20;
                        }
                    }
                    clampCamera();
                    zooming = false;
                    break;
                default:
                    break;
            }

            return true;
        }
    }

    /**
     * Sets the scale without limits or re-anchoring. Callers clamp or re-fit afterwards.
     */
    public void setScale(float scale) {
        this.scale = scale;
        dirty = true;
    }

    @Override
    public void setPosition(float x, float y) {
        top = y;
        left = x;
        clampCamera();
        dirty = true;
    }

    /**
     * Loads a level and records it as started. When the level's properties could not
     * be loaded, the level menu is reopened after a delay (at most three times);
     * otherwise the level is fitted to the screen and music is started.
     *
     * @param level level index in {@code levelTable}
     * @return {@code true} when the level was created successfully
     */
    public boolean loadLevel(int level) {
        // Gives the outgoing level its initLayout() call before the reference is replaced.
        if (currentLevel != null) {
            currentLevel.initLayout();
        }
        Game.mainScene.onLevelLoading();
        Game.trackEvent("Следующий уровень", "Уровень: " + level, 1, "Игры Разума");
        boolean created = (currentLevel = createLevel(levelTable[level])) != null;
        if (created) {
            levelIndex = level;
            SharedPreferences.Editor editor = Game.prefs.edit();
            editor.putInt("current_level", level);
            int[] levelKey = levelTable[level];
            // Marks this row as started. advanceLevel() uses the key to skip it, and
            // "current_level" keeps the index.
            editor.putInt(levelKey[0] + "," + levelKey[1] + "," + levelKey[2], 1);
            editor.apply();
            // A level counts as active only if its properties loaded. update() and draw() rely on
            // this flag.
            currentLevel.active = currentLevel.loadProperties();
        }
        // A level whose file is missing is not created; it takes the same path as one whose
        // properties fail to load. Retry count is kept on the screen and is never reset here.
        // After three failed loads, a failing level falls through to the fit-and-music path even
        // though it is still inactive, or returns false when it was not created.
        if ((!created || !currentLevel.active) && retryCount < 3) {
            retryCount++;
            // Reopens the level menu after one second on a separate thread, so this call returns
            // at once.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                        openLevelMenu();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
            return created;
        }
        if (!created) {
            return false;
        }
        fitLevelToScreen();
        startMusicThread();
        return true;
    }

    /**
     * Entry point that skips progression logic and jumps directly to a level.
     *
     * @param level level index in {@code levelTable}
     * @return {@code true} when the level was created successfully
     */
    public boolean selectLevel(int level) {
        if (currentLevel != null) {
            currentLevel.initLayout();
        }
        // Unlike loadLevel(), this skips the progress preferences and the retry path.
        currentLevel = createLevel(levelTable[level]);
        if (currentLevel == null) {
            return false;
        }
        currentLevel.loadProperties();
        if (currentLevel instanceof SudokuScreen) {
            ((SudokuScreen) currentLevel).loadStoredLevel();
        }
        // The level is made active even if loadProperties() failed, since its result is ignored
        // here.
        currentLevel.active = true;
        fitLevelToScreen();
        startMusicThread();
        return true;
    }

    @Override
    public boolean isBusy() {
        // Reports work while a frame is pending, a gesture is in progress, the parent is busy, or
        // the level asks for a redraw.
        return dirty || zooming || super.isBusy() || (currentLevel != null && currentLevel.isNeedsRedraw());
    }

    @Override
    public void onStop() {
        // Refits the camera so the level is framed again when the screen stops.
        fitLevelToScreen();
        super.onStop();
    }

    public void onResume() {
    }


    public void release() {
        // Requires a loaded level, since initLayout() is called without a null check. After this,
        // soundPool is released and playSound() must not be used.
        currentLevel.initLayout();
        soundPool.release();
        if (musicThread != null) musicThread.interrupt();
        musicThread = null;
    }

    /**
     * Starts a randomly chosen music track.
     */
    public void playRandomTrack() {
        // nextDouble() is below 1, so the index ranges from 0 to size-1. With eight tracks, 0.99
        // picks index 7.
        musicTracks.get((int) (random.nextDouble() * musicTracks.size())).play(1.0f);
    }

    public float getScale() {
        return scale;
    }

    public float getOffsetX() {
        return left;
    }


    public float getOffsetY() {
        return top;
    }

    public void markDirty() {
        dirty = true;
    }


    public void openLevelMenu() {
        Game.mainScene.showMenu(true);
    }

    /**
     * Opens the first level that has not been started yet and shows its
     * description, or a final message when no such level is left.
     */
    public void advanceLevel() {
        Game.mainScene.onLevelAdvance();
        int nextLevelIndex = -1;
        for (int i = 0; i < levelTable.length; i++) {
            int[] levelKey = levelTable[i];
            // The first row with no "started" mark and a code below 264 is the next level, in
            // table order.
            if (Game.prefs.getInt(levelKey[0] + "," + levelKey[1] + "," + levelKey[2], 0) == 0 && levelKey[0] < 264) {
                nextLevelIndex = i;
                break;
            }
        }
        String message;
        String subtitle;
        float timeout;
        ButtonListener listener;
        if (nextLevelIndex != -1) {
            // When the next level does not follow the current index and its predecessor is below
            // the code limit, the predecessor is loaded instead. For example, levelIndex -1 and
            // next 5 load row 4, while levelIndex 4 and next 5 load row 5.
            if (!loadLevel(nextLevelIndex - levelIndex != 1 && nextLevelIndex != 0 && levelTable[nextLevelIndex - 1][0] < 264
                    ? nextLevelIndex - 1 : nextLevelIndex)) {
                // A level that cannot be created is left to loadLevel's error path, which reports
                // it and opens the level menu; searching again would stop at the same entry.
                return;
            }
            // The level button is disabled only on the first row.
            Game.mainScene.levelButton.setEnabled(levelIndex != 0);
            // Without a description the dialog is hidden and no message is shown.
            if (currentLevel.getDescription() == null || currentLevel.getDescription().length() <= 0) {
                MessageDialog.hideMessage();
                return;
            }
            message = currentLevel.getDescription();
            subtitle = currentLevel.getLevelTitle();
            timeout = 30.0f;
            listener = new ButtonListener() {
                @Override
                public void onButtonPressed(int which, GameButton button) {
                    MessageDialog.hideMessage();
                }
            };
        } else {
            message = Game.instance.getString(R.string.no_more_levels);
            subtitle = null;
            timeout = 20.0f;
            listener = new ButtonListener() {
                @Override
                public void onButtonPressed(int which, GameButton button) {
                    Game.instance.finish();
                }
            };
        }
        MessageDialog.showMessage(message, subtitle, timeout, listener);
    }

    public void startMusicThread() {
        // Only one music thread runs at a time. The field is cleared when the tracks or the screen
        // are released, so a later call starts it again.
        if (!Game.musicMuted && Settings.useSound && musicThread == null) {
            // Loops forever: it stops all tracks, plays one at random, and waits its duration plus
            // 5000 ms. Interrupting the thread during the sleep ends the loop.
            musicThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        MusicTrack track = null;
                        try {
                            // Stops every playing track first, so the new track never overlaps one
                            // started elsewhere.
                            stopPlayingTracks();
                            if (!Game.musicMuted && Settings.useSound) {
                                track = musicTracks.get((int) (random.nextDouble() * musicTracks.size()));
                                track.play(1.0f);
                                if (Game.mainScene != null)
                                    Game.mainScene.onMusicStarted();
                            }
                            // While sound is off the thread only waits 180000 ms, then checks the
                            // settings again.
                            if (track == null) {
                                Thread.sleep(180000);
                            } else {
                                Thread.sleep(track.getDuration() + 5000);
                            }
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
            });
            musicThread.start();
        }
    }

    public void fitLevelToScreen() {
        if (currentLevel == null) {
            return;
        }
        // The fit replaces any camera move still pending from an earlier fit.
        moveFramesX = moveFramesY = 0;

        // Per-axis scale that makes the level's base size fill the screen. For example, a
        // 1080×1920 screen and an 800×1000 level give 1.35 and 1.92.
        float widthRatio = (float) AngleSurfaceView.screenWidth / currentLevel.getBaseWidth();
        float heightRatio = (float) AngleSurfaceView.screenHeight / currentLevel.getBaseHeight();
        float zoomFactor = currentLevel.zoom;

        // Mode 0 uses the smaller ratio so the whole level fits, mode 1 fits the width and mode 2
        // fits the height. Each is multiplied by the level zoom, and any other mode keeps the
        // current scale.
        switch (currentLevel.fitMode) {
            case 0:
                widthRatio = Math.min(widthRatio, heightRatio);
                setScale(zoomFactor * widthRatio);
                break;
            case 1:
                setScale(widthRatio * zoomFactor);
                break;
            case 2:
                setScale(heightRatio * zoomFactor);
                break;
        }


        // Centers the scaled level. In the example with mode 0 and zoom 1, left = 540 - 800 × 1.35
        // / 2 = 0.
        left = (float) AngleSurfaceView.screenWidth / 2 - (currentLevel.getBaseWidth() * scale) / 2;
        top = (float) AngleSurfaceView.screenHeight / 2 - (currentLevel.getBaseHeight() * scale) / 2;
        // Applies the level's own scroll offset, scaled by its sprite scale, before the level is
        // entered and the camera is clamped.
        left += currentLevel.scrollX * currentLevel.getSpriteScale();
        top += currentLevel.scrollY * currentLevel.getSpriteScale();
        currentLevel.onEnter();
        clampCamera();
    }

    public void resetLevelState() {
        // Only an active level gets the back action.
        if (currentLevel != null && currentLevel.active) {
            currentLevel.onBack();
        }
    }

    public void onPaused() {

    }

    public void restartLevel() {
        // The music call does nothing if a music thread is already running.
        if (currentLevel != null)
            currentLevel.updateLayout();
        startMusicThread();
    }

    public void releaseTracks() {
        for (MusicTrack t : musicTracks) {
            t.stop();
        }
        // Clearing the field lets a later startMusicThread() create a new thread.
        if (musicThread != null) musicThread.interrupt();
        musicThread = null;
        if (currentLevel != null) {
            currentLevel.initLayout();
            System.gc();
        }
    }

    /**
     * Used by the music thread before each new track. Tracks that are not playing are left alone.
     */
    public void stopPlayingTracks() {
        for (MusicTrack t : musicTracks) {
            if (t.isPlaying()) {
                t.stop();
            }
        }
    }
}
