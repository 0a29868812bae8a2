/*
 * Runs a dice-path puzzle on a grid loaded from scene properties: each nonzero cell becomes a die
 * showing that face value, and the start and finish dice begin highlighted. Tapping an
 * unhighlighted neighbour of the cursor assigns the direction of that step to the current die's
 * face value, and each face value may own only one of the eight directions. When a reached die's
 * face value already owns a direction, moveDie follows it automatically, one step every 0.3
 * seconds through updateSprites. The walk ends at the finish (a win), or with an error and a reset
 * through onBack at a cell with no die or at a highlighted die that is not the finish.
 * usedDirections, selectedDie and the cursor are the state shared by touch handling, moving and
 * reset.
 */
package com.obnevo.worldpuzzlenmc.puzzle;

import android.view.MotionEvent;

import com.obnevo.worldpuzzlenmc.ControlMode;
import com.obnevo.worldpuzzlenmc.Game;
import com.obnevo.worldpuzzlenmc.GameScreen;
import com.obnevo.worldpuzzlenmc.GlHelper;
import com.obnevo.worldpuzzlenmc.R;

import java.util.ArrayList;
import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

public class DiceBoardScene extends SpriteScreen {
    /**
     * Last die on the path; its face value decides the next direction.
     */
    private Die selectedDie;
    /**
     * Die found by the last automatic step, which becomes the next step's destination while
     * moveTimer runs.
     */
    private Die targetDie;
    /**
     * Face values read from the field_ rows, indexed [x][y], where 0 means no die.
     */
    int[][] grid ;
    /**
     * Cell of the selected die in whole grid units; a tap must land within one cell of it on both
     * axes.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Start and finish cells as {x, y}, both highlighted from load on.
     */
    private int[] startCell;
    private int[] finishCell;
    /**
     * Seconds until the pending chained step to pendingX, pendingY runs.
     */
    private float moveTimer;
    private float winTimer;
    private int pendingX;
    private int pendingY;
    /**
     * Seconds until the board resets after a failed walk; touches are ignored while it is
     * positive.
     */
    private float errorTimer;
    public DiceBoardScene(int type, int id, GameScreen gameScreen, Properties properties) {
        super(type, id,13, gameScreen, properties);
    }
    // direction assigned to each face value, 0 while unused
    int[] usedDirections = new int[12];

    /**
     * Maps cell (x, y) to one of eight directions from the selected die, numbered 1 to 8 clockwise
     * from left with y growing downward, and returns 0 for the die's own cell. For a die at (3,3),
     * cell (4,2) gives 4 and cell (2,4) gives 8.
     */
    private int directionOf(int x, int y) {
        int dir = 0;
        int sx = (int)selectedDie.posX;
        int sy = (int)selectedDie.posY;
        if (x < sx && y == sy) {//left
            dir = 1;
        } else if (x < sx && y < sy) {//up-left
            dir = 2;
        } else if (x == sx && y < sy) {//up
            dir = 3;
        } else if (x > sx && y < sy) {//up-right
            dir = 4;
        } else if (x > sx && y == sy) {//right
            dir = 5;
        } else if (x > sx && y > sy) {//bottom-right
            dir = 6;
        } else if (x == sx && y > sy) {//down
            dir = 7;
        } else if (x < sx && y > sy) {//down-left
            dir = 8;
        }
        return dir;
    }
    /**
     * Extends the path from the selected die to die at cell (x, y), then resolves or schedules the
     * next automatic step when the new die's face value already owns a direction.
     */
    private void moveDie(Die die, int x, int y){
        int dir = directionOf(x, y);
        for (int i = 0; i<usedDirections.length; i++) {
            // Skipping the selected face's own entry lets a chained step, which reuses that face's
            // direction, pass. Example: face 3 owns 5 (right) and the selected die shows 2; a tap
            // to the right finds usedDirections[3] == 5 with 3 != 2, so dir becomes 0 and the move
            // is refused.
            if (usedDirections[i] == dir && i != selectedDie.face) {
                dir = 0;
                break;
            }
        }
        if (dir == 0) {
            Game.vibrate(100);
        }else {
            // Recorded before selectedDie moves on, so the direction belongs to the face of the
            // die being left.
            usedDirections[selectedDie.face] = dir;
            die.setFrame(1);
            selectedDie = die;
            cursorX = x;
            cursorY = y;
            // A face value that has no direction yet ends the move here, and the next step waits
            // for a tap.
            if (usedDirections[die.face] != 0) {
                // Shifts (x, y) one cell along the stored direction, using the same numbering as
                // directionOf.
                switch (usedDirections[die.face]) {
                    case 1:
                        x--;
                        break;
                    case 2:
                        x--; y--;
                        break;
                    case 3:
                        y--;
                        break;
                    case 4:
                        x++; y--;
                        break;
                    case 5:
                        x++;
                        break;
                    case 6:
                        x++; y++;
                        break;
                    case 7:
                        y++;
                        break;
                    case 8:
                        x--; y++;
                        break;
                }
                // Probes the centre of the next cell, which is its corner plus 0.5 on each axis.
                targetDie = (Die) findSpriteAtExcluding(x + 0.5f, y+0.5f, null);
                if (targetDie != null) {
                    // Walking into a die already on the path fails, but the finish die is exempt
                    // here because it is highlighted from the start.
                    if (targetDie.frame == 1
                        && (x != finishCell[0] || y != finishCell[1])) {
                        GameScreen.playSound(GameScreen.evilSoundId);
                        // The 3-second errorTimer blocks touches and then calls onBack to reset
                        // the board.
                        errorTimer = 3f;
                        needsRedraw = true;
                        return;
                    }
                    // Reaching the finish sets its face to 9, which draws all nine pips, and
                    // starts the 2-second win timer.
                    if (x == finishCell[0] && y == finishCell[1]) {
                        targetDie.face = 9;
                        needsRedraw = true;
                        winTimer = 2.0f;
                        GameScreen.playSound(GameScreen.ouchSoundId);
                    } else {
                        // Other steps wait 0.3 s; updateSprites then calls moveDie(targetDie,
                        // pendingX, pendingY), which repeats this logic from the new die.
                        moveTimer = 0.3f;
                        pendingX = x;
                        pendingY = y;
                    }
                }else {
                    // No die at the next cell, either empty or off the board, also fails the walk.
                    GameScreen.playSound(GameScreen.evilSoundId);
                    errorTimer = 3f;
                }
            }
            needsRedraw = true;
        }
    }

    /**
     * Every die created in loadProperties, kept so onBack can restore their highlights.
     */
    ArrayList<Die> dice = new ArrayList<Die> ();
    /**
     * Sprite named dice whose source rect, grid and size each Die copies.
     */
    private Sprite diceTemplate;
    @Override
    public void updateSprites(float delta) {
        // Each timer counts down only while positive and fires once, on the frame it reaches zero;
        // for example, moveTimer 0.3 with 0.016 s frames fires on the 19th frame.
        if (moveTimer > 0f
            && (moveTimer -= delta) <= 0f){
            moveDie(targetDie, pendingX, pendingY);
        }
        if (errorTimer > 0f
            && (errorTimer -= delta) <= 0f){
            // errorTimer is already at or below zero here, so touches are accepted again after the
            // reset.
            onBack();
        }
        if (winTimer > 0f
            && (winTimer -= delta) <= 0f) {
            world.openLevelMenu();
        }
        super.updateSprites(delta);
    }

    @Override
    public void drawSprites(GL10 gl) {
        // Binds the backdrop with linear filtering and resets the current colour to opaque white
        // before the base class draws.
        GlHelper.bindTexture(backdrop, gl, GL10.GL_LINEAR);
        gl.glColor4f(1f, 1f, 1f, 1f);
        super.drawSprites(gl);
    }

    @Override
    public boolean onTouch(int action, float x, float y, float dx, float dy, int pointerId) {
        // Input is frozen while an error reset or the win transition is pending.
        if (errorTimer > 0f) {
            return true;
        }
        if (winTimer > 0f) return true;
        switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Touch-down is consumed without effect; the move is decided on release.
                    return true;
                case MotionEvent.ACTION_UP:
                    Die die = (Die) findSpriteAtExcluding(x, y, null);
                    // Touch coordinates are in grid units, matching the cursor, so flooring gives
                    // the cell; for example, (2.7, 1.2) is cell (2, 1).
                    int tx = (int)Math.floor(x);
                    int ty = (int)Math.floor(y);
                    // Refused cases: no die, a die already highlighted (so the finish is reached
                    // only by an automatic step), a current face value that already owns a
                    // direction (true while a chained step is pending), the cursor's own cell, or
                    // a cell more than one step away. With the cursor at (2,2), (3,3) is allowed
                    // but (4,3) is not.
                    if (die == null || die.frame == 1
                            || usedDirections[selectedDie.face] != 0
                            || (tx == cursorX && ty == cursorY)
                            || Math.abs(cursorX - tx) > 1
                            || Math.abs(cursorY - ty) > 1) {
                        Game.vibrate(100);
                        return true;
                    } else {
                        moveDie(die, tx, ty);
                    }
                    needsRedraw = true;
                break;
            }
        // Handled releases and all other actions return false.
        return false;
    }

    @Override
    public boolean loadProperties() {
        backdrop = surfaceView.getTextureEngine().loadTexture(R.drawable.data_13);
        overlay = backdrop;
        overlayCrop = new int[]{123,384, 128, -128};
        // A failed base load aborts, and the dice template and board size are read only after it
        // succeeds.
        if (!super.loadProperties()) return false;
        diceTemplate = getSpriteByName("dice");
        grid = new int[designWidth][designHeight];
        // start and finish are "x,y" cell pairs with optional spaces; a missing key makes
        // getProperty return null, and the split throws.
        String[] startCoords = properties.getProperty("start").split(",");
        String[] finishCoords = properties.getProperty("finish").split(",");
        startCell = new int[]{Integer.parseInt(startCoords[0].trim()), Integer.parseInt(startCoords[1].trim())};
        finishCell = new int[]{Integer.parseInt(finishCoords[0].trim()), Integer.parseInt(finishCoords[1].trim())};
        cursorX = startCell[0];
        cursorY = startCell[1];
        // Row y comes from property field_y as comma-separated face values, at least designWidth
        // of them; field_0 = "0, 3, 1" gives no die at (0,0), a 3 at (1,0) and a 1 at (2,0).
        for (int y = 0; y < designHeight; y++){
            String[] states = properties.getProperty("field_" + y).split(",");
            for (int x = 0; x < designWidth; x++){
                grid[x][y] = Integer.parseInt(states[x].trim());
            }
        }
        // Face values must stay below 12 to index usedDirections, and only 1 to 6 and 9 draw pips.
        for (int y = 0; y < designHeight; y++)
            for (int x = 0; x < designWidth; x++)
                if (grid[x][y] != 0) {
                    Die die = new Die(diceTemplate, this, 0, x, y, grid[x][y]);
                    // Adds less than 1/15 of a cell of random offset on each axis, so the (int)
                    // casts elsewhere still return the die's grid cell.
                    die.posX += Math.random() / 15; die.posY += Math.random() / 15;
                    if (x == startCell[0] && y == startCell[1]) {
                        die.setFrame(1);
                        selectedDie = die;
                    } else if (x == finishCell[0] && y == finishCell[1]) {
                        die.setFrame(1);
                    }
                    addSprite(die);
                    dice.add(die);
                }
        // Leaves a 4-cell margin around the board on every side, from -4 to size + 4.
        dragMinX = -4;
        restMinX = -4;
        dragMinY = -4;
        restMinY = -4;
        extentX = designWidth + 4;

        extentY = designHeight + 4;
        zoom = 0.85f;
        backgroundScale = 0.5f;
        fitMode = 0;
        world.setViewMode(ControlMode.FixedScreen);
        return true;
    }

    @Override
    public void initLayout() {
        // Releases the backdrop texture and drops the overlay that shares it; updateLayout loads
        // both again.
        Game.instance.surfaceView.getTextureEngine().releaseTexture(backdrop);
        overlay = null;
    }

    @Override
    public void updateLayout() {
        // Reloads the texture released in initLayout and shares it with the overlay again.
        backdrop = surfaceView.getTextureEngine().loadTexture(R.drawable.data_13);
        overlay = backdrop;
    }

    @Override
    public void onBack() {
        // A step still pending from a chained walk is dropped with the walk.
        moveTimer = 0;
        // Restores the loaded state: cursor at start, no direction owned by any face value, and
        // only start and finish highlighted, with the start die selected again.
        cursorX = startCell[0];
        cursorY = startCell[1];
        for (int i = 0; i < usedDirections.length; i++)
            usedDirections[i] = 0;
        for (Die die : dice) {
            // The (int) casts drop the load-time offset, matching each die back to its grid cell.
            if ((int)die.posX == startCell[0] && (int)die.posY == startCell[1]) {
                die.setFrame(1);
                selectedDie = die;
            }
            else if ((int)die.posX == finishCell[0] && (int)die.posY == finishCell[1]) {
                die.setFrame(1);
            }
            else die.setFrame(0);
        }
        needsRedraw = true;
    }

    /**
     * Die sprite that draws its face value as pips over the body copied from the dice template.
     */
    class Die extends Sprite{
        /**
         * Pip texture rects; setFrame picks the second one, 37 pixels to the right, for
         * highlighted dice.
         */
        int[] normalUvs = new int[]{0, 293, 37, -37};
        int[] highlightUvs = new int[]{37, 293, 37, -37};
        float pipGap = 0.15f;
        /**
         * Pip size in cells, which scale does not change.
         */
        float pipSize = 0.15f;
        /**
         * Multiplies the pip offsets from the die's corner.
         */
        float scale = 1f;

        int[] currentUvs;
        int face;
        public Die(Sprite template, SpriteScreen scene, int kind, float x, float y, int face) {
            super(template.sourceRect, template.name, template.cols, template.rows,
                    template.width, template.height, kind, scene);
            posX = x;
            posY = y;
            currentUvs = normalUvs;
            this.face = face;
        }

        /**
         * Places n pips on a 3-by-3 layout at 0.2, 0.41 and 0.625 of a cell on each axis; with
         * 0.15-wide pips, 0.41 + 0.075 = 0.485 puts the middle pip near the cell centre. offY
         * shifts every pip vertically, and values other than 1 to 6 and 9 draw nothing.
         */
        private void drawFace(GL10 gl, int n, float offY) {
            switch (n){
                case 1:{
                    GlHelper.drawSprite(gl, scene, currentUvs,
                            posX + scale * 0.41f,
                            posY + scale * 0.41f + offY,
                            pipSize, pipSize);
                    break;
                }
                // Two pips on the diagonal between (0.625, 0.2) and (0.2, 0.625).
                case 2:{
                    GlHelper.drawSprite(gl, scene, currentUvs,
                            posX +scale* 0.625f,
                            posY +scale* 0.2f + offY,
                            pipSize, pipSize);
                    GlHelper.drawSprite(gl, scene, currentUvs,
                            posX +scale* 0.2f,
                            posY +scale* 0.625f + offY,
                            pipSize, pipSize);
                    break;
                }
                case 3:{
                    GlHelper.drawSprite(gl, scene, currentUvs,
                            posX +scale* 0.625f,
                            posY +scale* 0.2f + offY,
                            pipSize, pipSize);
                    GlHelper.drawSprite(gl, scene, currentUvs,
                            posX +scale* 0.41f,
                            posY +scale* 0.41f + offY,
                            pipSize, pipSize);
                    GlHelper.drawSprite(gl, scene, currentUvs,
                            posX +scale* 0.2f,
                            posY +scale* 0.625f + offY,
                            pipSize, pipSize);
                    break;
                }
                case 4:{
                    GlHelper.drawSprite(gl, scene, currentUvs,
                            posX +scale* 0.625f,
                            posY +scale* 0.2f + offY,
                            pipSize, pipSize);
                    GlHelper.drawSprite(gl, scene, currentUvs,
                            posX +scale* 0.625f,
                            posY +scale* 0.625f + offY,
                            pipSize, pipSize);
                    GlHelper.drawSprite(gl, scene, currentUvs,
                            posX +scale* 0.2f,
                            posY +scale* 0.625f + offY,
                            pipSize, pipSize);
                    GlHelper.drawSprite(gl, scene, currentUvs,
                            posX +scale* 0.2f,
                            posY +scale* 0.2f + offY,
                            pipSize, pipSize);
                    break;
                }
                case 5:{
                    GlHelper.drawSprite(gl, scene, currentUvs,
                            posX +scale* 0.41f,
                            posY +scale* 0.41f + offY,
                            pipSize, pipSize);
                    GlHelper.drawSprite(gl, scene, currentUvs,
                            posX +scale* 0.625f,
                            posY +scale* 0.2f + offY,
                            pipSize, pipSize);
                    GlHelper.drawSprite(gl, scene, currentUvs,
                            posX +scale* 0.625f,
                            posY +scale* 0.625f + offY,
                            pipSize, pipSize);
                    GlHelper.drawSprite(gl, scene, currentUvs,
                            posX +scale* 0.2f,
                            posY +scale* 0.625f + offY,
                            pipSize, pipSize);
                    GlHelper.drawSprite(gl, scene, currentUvs,
                            posX +scale* 0.2f,
                            posY +scale* 0.2f + offY,
                            pipSize, pipSize);
                    break;
                }
                // Two columns of three pips at 0.2 and 0.625 across.
                case 6:{
                    GlHelper.drawSprite(gl, scene, currentUvs,
                            posX +scale* 0.2f,
                            posY +scale* 0.41f + offY,
                            pipSize, pipSize);
                    GlHelper.drawSprite(gl, scene, currentUvs,
                            posX +scale* 0.625f,
                            posY +scale* 0.41f + offY,
                            pipSize, pipSize);
                    GlHelper.drawSprite(gl, scene, currentUvs,
                            posX +scale* 0.625f,
                            posY +scale* 0.2f + offY,
                            pipSize, pipSize);
                    GlHelper.drawSprite(gl, scene, currentUvs,
                            posX +scale* 0.625f,
                            posY +scale* 0.625f + offY,
                            pipSize, pipSize);
                    GlHelper.drawSprite(gl, scene, currentUvs,
                            posX +scale* 0.2f,
                            posY +scale* 0.625f + offY,
                            pipSize, pipSize);
                    GlHelper.drawSprite(gl, scene, currentUvs,
                            posX +scale* 0.2f,
                            posY +scale* 0.2f + offY,
                            pipSize, pipSize);
                    break;
                }
                // Face 9, set when the path reaches the finish, fills all nine positions.
                case 9:{
                    GlHelper.drawSprite(gl, scene, currentUvs,
                            posX +scale* 0.2f,
                            posY +scale* 0.41f + offY,
                            pipSize, pipSize);
                    GlHelper.drawSprite(gl, scene, currentUvs,
                            posX +scale* 0.2f,
                            posY +scale* 0.625f + offY,
                            pipSize, pipSize);
                    GlHelper.drawSprite(gl, scene, currentUvs,
                            posX +scale* 0.2f,
                            posY +scale* 0.2f + offY,
                            pipSize, pipSize);
                    GlHelper.drawSprite(gl, scene, currentUvs,
                            posX +scale* 0.625f,
                            posY +scale* 0.41f + offY,
                            pipSize, pipSize);
                    GlHelper.drawSprite(gl, scene, currentUvs,
                            posX +scale* 0.625f,
                            posY +scale* 0.2f + offY,
                            pipSize, pipSize);
                    GlHelper.drawSprite(gl, scene, currentUvs,
                            posX +scale* 0.625f,
                            posY +scale* 0.625f + offY,
                            pipSize, pipSize);
                    GlHelper.drawSprite(gl, scene, currentUvs,
                            posX +scale* 0.41f,
                            posY +scale* 0.41f + offY,
                            pipSize, pipSize);
                    GlHelper.drawSprite(gl, scene, currentUvs,
                            posX +scale* 0.41f,
                            posY +scale* 0.2f + offY,
                            pipSize, pipSize);
                    GlHelper.drawSprite(gl, scene, currentUvs,
                            posX +scale* 0.41f,
                            posY +scale* 0.625f + offY,
                            pipSize, pipSize);
                    break;
                }
            }
        }

        @Override
        public void draw(GL10 gl) {
            // The body is drawn first so the pips land on top of it.
            super.draw(gl);
            drawFace(gl, face, 0f);
        }

        @Override
        public void setFrame(int frame) {
            super.setFrame(frame);
            // Keeps the pip rect matched to the frame, so highlighted dice draw highlighted pips.
            currentUvs = frame == 1 ? highlightUvs : normalUvs;
        }
    }
}
