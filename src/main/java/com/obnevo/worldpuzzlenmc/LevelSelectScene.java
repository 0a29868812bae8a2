/*
 * Shows a scrollable grid of level cells, five per row, inside a centred frame, and turns taps on
 * those cells into level loads through the main scene's level manager. onSizeChanged places the
 * sudoku button and rebuilds buttons from LevelStore.loadLevelList, so it has to run before draw
 * or onTouchEvent touch buttons. Each draw lays the cells out again and writes their on-screen
 * left, top, width and height back into the LevelButton objects, and onTouchEvent hit-tests
 * against those stored values. A drag moves scrollOffset directly, a quick flick sets
 * scrollVelocity for update to decay, and a press outside the frame removes the scene from its
 * parent.
 */
package com.obnevo.worldpuzzlenmc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.fenmemex.AngleSurfaceView;

import java.util.Calendar;

import javax.microedition.khronos.opengles.GL10;

public class LevelSelectScene extends TouchPanel implements ButtonListener {
    /**
     * Atlas rectangles are {x, y, width, negative height}; draw and hit tests scale them by
     * AngleSurfaceView.scaleX and 1.2.
     */
    int[] frameRect = new int[]{512, 384, 512, -384};
    int[] titleRect = new int[]{0, 582, 135, -87};
    int[] backRect = new int[]{30, 555, 10, -10};
    LevelButton[] buttons;
    /**
     * Vertical shift of the grid in pixels; clampScroll keeps it between a negative lower bound
     * and 0, so the grid only ever moves up from its resting place.
     */
    private float scrollOffset;
    /**
     * scrollOffset at ACTION_DOWN; each move sets the offset to this value plus the total finger
     * travel, rather than adding up per-event deltas.
     */
    private float scrollStartY;
    /**
     * Pixels added to scrollOffset per update call while coasting after a flick.
     */
    private float scrollVelocity;
    private boolean dragging;
    /**
     * Uptime in milliseconds at ACTION_DOWN, used on release to tell taps and flicks apart from
     * slow drags.
     */
    private long touchStartTime;
    private com.fenmemex.Vector2 touchTracker = new com.fenmemex.Vector2();
    private GameButton sudokuButton;

    /**
     * One level cell: the atlas frames, the chosen frame and tint come from setup, while left,
     * top, width and height are overwritten by each draw and then read by the touch hit test.
     */
    class LevelButton{
        public float left, top;
        public float width = 1, height = 1;
        int[] rect = null;
        int[][] frames;
        int frameIndex = 0;
        private int tableIndex;
        float tintRed = 1, tintGreen = 1, tintBlue = 1, tintAlpha = 1;
        public int levelCode;
        boolean unlocked;
        String label;

        com.fenmemex.TextLine overlay;

        /**
         * code becomes levelCode, the value handed to findLevelIndex on tap, while index is the
         * position in buttons, compared with the saved "current_level".
         */
        public LevelButton(int[] rect_, String text, int rows, int cols,
                           float width_, float height_, int code, int id, boolean open, boolean showOverlay, int index) {
            rect = rect_;
            label = text;
            levelCode = code;
            width = width_;
            height = height_;
            unlocked = open;
            tableIndex = index;
            if(showOverlay){
                overlay = new com.fenmemex.TextLine(Game.font, text, 0, 0, 1);
                overlay.setColor(0,0,0,0.8f);
            }
            // Splits rect into a rows by cols grid of atlas frames indexed row * cols + col; with
            // {512, 880, 448, -480}, 5 rows and 4 cols each cell is 112 by 96, giving 20 frames,
            // and row 0 gets y = 880 - 480 + 96 = 496 with height -96.
            int cellWidth = rect[2]/cols;
            int cellHeight = -rect[3]/rows;
            frames = new int[rows*cols][4];
            for(int i_ = 0; i_ < rows; i_++){
                for(int j_ = 0; j_ < cols; j_++){
                    frames[i_ * cols + j_] = new int[]{
                            rect[0] + j_ * cellWidth,
                            rect[1] + rect[3] + (i_ + 1) * cellHeight,
                            cellWidth,
                            -cellHeight,
                    };
                }
            }
            // Locked cells are drawn dark and translucent; a later setTint call, as
            // loadLevelButtons makes for the current level, replaces these values.
            if(!unlocked){
                tintAlpha = 0.3f;
                tintRed = 0.1f;
                tintGreen = 0.1f;
                tintBlue = 0.1f;
            }
        }

        public void setTint(float r, float g, float b, float a){
            tintRed = r;
            tintGreen = g;
            tintBlue = b;
            tintAlpha = a;
        }

        public void setFrame(int i){
            frameIndex = i;
        }

        @Override
        public String toString(){
            return label;
        }

    }

    public LevelSelectScene(AngleSurfaceView view, Context context){
        new LevelButton(new int[]{144, 528, 160, -32}, "digits", 1, 10, 16, 32, 0, 0, true, false, 0);
        // Id 0 is what onButtonPressed reacts to; the button's position is set later in
        // onSizeChanged, once the screen size is known.
        sudokuButton = new GameButton(0, 0, "Sudoku", this, true, 5, 1, Game.font, false);
        addChild(sudokuButton);
    }

    /**
     * Each list line must hold three comma-separated integers: the first becomes levelCode, the
     * second picks the name from level_names and the icon frame, and the third is shown plus one.
     * For "7,3,0" the cell reads name[3] + " 1", uses frame 4, and is unlocked only when the pref
     * "7,3,0" equals 1. A null list or a line with fewer than three numeric parts fails here.
     */
    private void loadLevelButtons() {
        String[] levelList = LevelStore.loadLevelList();
        int[][] levels = new int[levelList.length][3];
        int i = 0;
        for(String levelDefinition : levelList){
            String[] parts = levelDefinition.split(",");
            levels[i++] = new int[]{
                    Integer.parseInt(parts[0]),
                    Integer.parseInt(parts[1]),
                    Integer.parseInt(parts[2])};
        }
        buttons = new LevelButton[levels.length];
        for(i = 0; i < levels.length; i++){
            int[] levelKey = levels[i];
            buttons[i] = new LevelButton(new int[]{512, 880, 448, -480}, Game.resources.getStringArray(R.array.level_names)[levelKey[1]] + " " + (levelKey[2] + 1), 5, 4, 112, 96, levelKey[0], levelKey[2], Game.prefs.getInt(levelKey[0] + "," + levelKey[1] + "," + levelKey[2], 0) == 1, false, i);

            // The current level is tinted green, which also overrides the dimming of a locked
            // cell.
            if(i == Game.mainScene.levelManager.levelIndex) buttons[i].setTint(0.5f, 1f, 0.5f, 0.8f);
            // icon frame for each puzzle type
            switch (levelKey[1]){
                case 1:
                    buttons[i].setFrame(2);
                    break;
                case 12:
                    buttons[i].setFrame(11);
                    break;
                case 10:
                    buttons[i].setFrame(12);
                    break;
                case 2:
                    buttons[i].setFrame(6);
                    break;
                case 3:
                    buttons[i].setFrame(4);
                    break;
                case 4:
                    buttons[i].setFrame(5);
                    break;
                case 5:
                    buttons[i].setFrame(7);
                    break;
                case 6:
                    buttons[i].setFrame(8);
                    break;
                case 7:
                    buttons[i].setFrame(9);
                    break;
                case 8:
                    buttons[i].setFrame(10);
                    break;
                case 16:
                    buttons[i].setFrame(14);
                    break;
                case 17:
                    buttons[i].setFrame(15);
                    break;
                case 15:
                    buttons[i].setFrame(13);
                    break;
                case 20:
                    buttons[i].setFrame(18);
                    break;
                case 18:
                    buttons[i].setFrame(19);
                    break;
                case 19:
                    buttons[i].setFrame(17);
                    break;
                case 9:
                    buttons[i].setFrame(16);
                    break;
                case 11:
                    buttons[i].setFrame(1);
                    break;
                case 13:
                case 14:
                    buttons[i].setFrame(0);
                    break;
                default:
                    buttons[i].setFrame(3);
                    break;
            }
        }
        // Starts scrolled so the current level's row is at the top: levelIndex 12 lies in row 12 /
        // 5 = 2, giving -240 * scaleX before clamping.
        scrollOffset = -(Game.mainScene.levelManager.levelIndex / 5) * 120 * AngleSurfaceView.scaleX;
        clampScroll();
    }

    private void clampScroll() {
        if(scrollOffset > 0) scrollOffset = 0;
        // One 120-unit row step per full row of five; 23 buttons give 23 / 5 = 4, so the grid can
        // scroll at most 480 * scaleX upward.
        int lower = -(int)((buttons.length / 5) * (AngleSurfaceView.scaleX * 120));
        if(scrollOffset < lower) scrollOffset = lower;
    }

    @Override
    public void onSizeChanged(){
        width = AngleSurfaceView.screenWidth;
        height = AngleSurfaceView.screenHeight;
        // The sudoku button sits centred in the frame's bottom margin, below the level cells.
        float frameHeight = -frameRect[3]*AngleSurfaceView.scaleX*1.2f;
        sudokuButton.setPosition(AngleSurfaceView.screenWidth/2f - sudokuButton.getWidth()/2,
                AngleSurfaceView.screenHeight/2f + frameHeight/2 - 25*AngleSurfaceView.scaleX - sudokuButton.getHeight()/2);
        loadLevelButtons();
    }

    @Override
    public void update(float dt){
        // Coasts only after the finger lifts; each call multiplies the velocity by 0.94 regardless
        // of dt and stops once it drops to 0.2 pixels or below, so a velocity of 10 falls to 9.4,
        // then 8.84, and so on.
        if(!dragging && Math.abs(scrollVelocity) > 0.2f){
            scrollOffset += (scrollVelocity *= 0.94f);
            clampScroll();
            dirty = true;
        }
        super.update(dt);
    }

    @Override
    public void onButtonPressed(int id, GameButton b){
        if(id == 0){
            // Selects the level that findLevelIndex returns for 144, then closes this scene.
            Game.mainScene.levelManager.selectLevel(Game.mainScene.levelManager.findLevelIndex(144));
            getParent().removeChild(this);
        }
    }

    @Override
    public void draw(GL10 gl){
        // The frame geometry here must match onTouchEvent's copy, or the dismiss test would
        // disagree with what is drawn.
        float frameWidth = frameRect[2]*AngleSurfaceView.scaleX*1.2f;
        float frameHeight = -frameRect[3]*AngleSurfaceView.scaleX*1.2f;
        float frameLeft = AngleSurfaceView.screenWidth /2f - frameWidth/2;
        float frameTop = AngleSurfaceView.screenHeight /2f - frameHeight/2;
        GlHelper.drawRect(gl, backRect, 0, 0, AngleSurfaceView.screenWidth, AngleSurfaceView.screenHeight);
        GlHelper.drawRect(gl, titleRect, frameLeft + frameWidth/20, frameTop + frameHeight/10, frameWidth, frameHeight);
        GlHelper.drawRect(gl, frameRect, frameLeft, frameTop, frameWidth, frameHeight);

        float cellWidth = 112 * AngleSurfaceView.scaleX;
        float cellHeight = 96 * AngleSurfaceView.scaleX;
        float rowStep = 120 * AngleSurfaceView.scaleX;
        // Centres a five-cell-wide row in the frame; columns touch, while rows advance 120 units
        // for 96-unit cells, leaving a 24-unit gap.
        float leftAccum = frameLeft + frameWidth/2 - cellWidth*5/2;
        float topAccum = scrollOffset + frameTop + AngleSurfaceView.scaleX * 50;

        float topInset = frameTop + 50 * AngleSurfaceView.scaleX;
        float bottomInset = frameTop + frameHeight - 50 * AngleSurfaceView.scaleX;

        int col = 0;
        int row = 0;
        for(int i = 0; i < buttons.length; i++){
            float left = col* cellWidth+leftAccum;
            float top = topAccum + row * rowStep;
            buttons[i].left = left;
            buttons[i].top = top;
            buttons[i].width = cellWidth;
            buttons[i].height = cellHeight;
            // The column advances before the visibility test, so skipped cells still take their
            // grid slot.
            if(++col == 5){
                row++;
                col = 0;
            }
            // Cells wholly outside the 50-unit inset band are skipped, and their hit height is
            // zeroed so taps on the frame margin over them miss.
            if(top + cellHeight < topInset || top > bottomInset) {
                buttons[i].height = 0;
                continue;
            }
            gl.glColor4f(buttons[i].tintRed, buttons[i].tintGreen, buttons[i].tintBlue, buttons[i].tintAlpha);
            // A cell cut by the top inset has its stored top and height shrunk to the visible
            // part, so taps on the hidden part miss.
            if(top < topInset){
                buttons[i].top = topInset;
                buttons[i].height = cellHeight - (topInset - top);
                GlHelper.drawRect(gl, buttons[i].frames[buttons[i].frameIndex],buttons[i].left,buttons[i].top,cellWidth,buttons[i].height);
            }else if(top + cellHeight > bottomInset){
                buttons[i].top = top;
                buttons[i].height = bottomInset - top;
                GlHelper.drawRect(gl, buttons[i].frames[buttons[i].frameIndex],left,top,buttons[i].width,buttons[i].height);
            } else{
                GlHelper.drawRect(gl, buttons[i].frames[buttons[i].frameIndex],buttons[i].left,buttons[i].top,cellWidth,cellHeight);
            }
        }
        // Children such as the sudoku button draw after the grid, so they appear over it.
        super.draw(gl);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        // Children get the event first, so a press on the sudoku button never scrolls or picks a
        // cell.
        if(super.onTouchEvent(event)) return true;
        dirty = true;
        float frameWidth = frameRect[2]*AngleSurfaceView.scaleX*1.2f;
        float frameHeight = -frameRect[3]*AngleSurfaceView.scaleX*1.2f;
        float frameLeft = AngleSurfaceView.screenWidth /2f - frameWidth/2;
        float frameTop = AngleSurfaceView.screenHeight /2f - frameHeight/2;
        // Any non-DOWN action is handled here even outside the frame, so a drag may leave it; only
        // a DOWN outside the frame dismisses the scene.
        if((event.getX() >= frameLeft && event.getX() <= frameLeft + frameWidth && event.getY() >= frameTop && event.getY() <= frameTop + frameHeight) || event.getAction() != MotionEvent.ACTION_DOWN) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                dragging = false;
                int deltaTime = (int)(SystemClock.uptimeMillis() - touchStartTime);
                float yDiff = event.getY() - touchTracker.y;
                // A release within 500 ms after more than 5 pixels of travel is a flick: 100
                // pixels in 250 ms gives 100 / 250 * 40 = 16 pixels per update.
                if(deltaTime < 500 && Math.abs(yDiff) > 5){
                    scrollVelocity = yDiff / deltaTime * 40;
                }else if(Math.abs(yDiff) <= 5 && deltaTime < 500){
                    for (LevelButton button : buttons) {
                        // Strict bounds, so cells whose height draw set to 0 can never match.
                        if (event.getX() > button.left && event.getX() < button.left + button.width &&
                                event.getY() > button.top && event.getY() < button.top + button.height) {
                            // a locked level may be opened only once per day
                            if (!button.unlocked && Game.prefs.getInt("current_level", 0) != button.tableIndex) {
                                Calendar calendar = Calendar.getInstance();
                                String key = "open_" + calendar.get(Calendar.DAY_OF_MONTH) + "_" + calendar.get(Calendar.MONTH) + "_" + calendar.get(Calendar.YEAR);
                                int openCount = Game.prefs.getInt(key, 0);
                                if (openCount > 0) {
                                    Game.instance.showDialog(100);
                                    return true;
                                } else {
                                    SharedPreferences.Editor editor = Game.prefs.edit();
                                    editor.putInt(key, openCount + 1);
                                    editor.apply();
                                }
                            }
                            // The scene leaves its parent before loadLevel runs.
                            if (getParent() != null) getParent().removeChild(LevelSelectScene.this);
                            Game.mainScene.levelManager.loadLevel(Game.mainScene.levelManager.findLevelIndex(button.levelCode));
                            return true;
                        }
                    }
                    return true;
                }
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                dragging = true;
                scrollVelocity = 0;
                touchStartTime = SystemClock.uptimeMillis();
                touchTracker.set(event.getX(), event.getY());
                scrollStartY = scrollOffset;
            } else if(event.getAction() == MotionEvent.ACTION_MOVE){
                // Absolute drag: offset equals the value at press plus finger travel since the
                // press, then clamped.
                scrollOffset = scrollStartY + event.getY() - touchTracker.y;
                clampScroll();
            }
            return true;
        }else {
            if (getParent() != null) getParent().removeChild(this);
        }
        return true;
    }
}
