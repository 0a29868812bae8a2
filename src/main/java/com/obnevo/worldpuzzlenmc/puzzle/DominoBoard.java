/*
 * Runs a magic-square puzzle built from dominoes: the player drags dominoes from a tray right of
 * the grid onto a rows-by-cols board, with each half covering one cell. loadProperties reads the
 * board size, the target sum and each domino's values and tray slot, and adds the dominoes as
 * sprites. onTouch moves, snaps, swaps, flips or returns a domino and then starts a short
 * cooldown. When updateSprites runs the cooldown out, recomputeSums totals every row, column and
 * both diagonals. The board is solved when every cell is covered and all those totals equal the
 * target; drawSprites draws the dominoes, then the totals beside the grid.
 */
package com.obnevo.worldpuzzlenmc.puzzle;

import android.view.MotionEvent;

import com.fenmemex.Vector2;
import com.obnevo.worldpuzzlenmc.ControlMode;
import com.obnevo.worldpuzzlenmc.Game;
import com.obnevo.worldpuzzlenmc.GameScreen;
import com.obnevo.worldpuzzlenmc.GlHelper;
import com.obnevo.worldpuzzlenmc.R;

import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

public class DominoBoard extends SpriteScreen {
    /**
     * Row sums from the last recomputeSums; columnTotals and diagSums are filled at the same time,
     * and all three stay null until the first recompute.
     */
    private int[] rowTotals;
    Domino[] dominoes;
    private int[] columnTotals;
    private int cols;
    private int[] diagSums;
    Sprite digits;
    /**
     * The domino under the current drag, null between gestures; pressTime, pressX and pressY
     * record the press so that release can tell a tap from a drag.
     */
    private Domino selected;
    private long pressTime;
    private float pressX;
    private float pressY;
    private int rows;
    private Sprite verticalTemplate;
    private Sprite verticalSelectedTemplate;
    private Sprite horizontalTemplate;
    /**
     * Read from the "magic" property, default 0; every row, column and diagonal must reach it.
     */
    private int targetSum;
    /**
     * Seconds left before the sums are recomputed after a release; touches are ignored while it is
     * positive.
     */
    private float cooldown;
    /**
     * Finger position relative to the dragged domino's corner, so the domino keeps its grab point
     * while it follows the finger.
     */
    private Vector2 touchOffset = new Vector2();

    public DominoBoard(int type, int id, GameScreen host, Properties props) {
        super(type, id, 10, host, props);
    }

    /**
     * A draggable domino. Its two halves hold leftValue and rightValue, and the second half is
     * drawn below the first, or right of it on a horizontal piece.
     */
    class Domino extends Sprite {
        float scale = 1;
        /**
         * Texture rectangle of one pip, passed to GlHelper.drawSprite for every pip.
         */
        int[] pipUvs = {228, 92, 17, -17};
        /**
         * Current pip size; setScale derives it from basePipSize.
         */
        float pipSize = 0.23f;
        float basePipSize = 0.23f;

        float baseWidth;
        float baseHeight;
        /**
         * Tray slot that the domino returns to when it is reset or dropped off the board.
         */
        float homeX;
        float homeY;
        /**
         * Whether the domino lay fully on the board when the drag began; release uses it to choose
         * between swapping and bumping another domino.
         */
        public boolean fitsAtStart;
        float prevX;
        float prevY;
        int leftValue;
        int rightValue;

        /**
         * Starts the domino at its tray slot; w and h are its size in cells at scale 1, kept as
         * baseWidth and baseHeight.
         */
        public Domino(Sprite template, SpriteScreen host, int kind, float ox, float oy, float w, float h, int lv, int rv) {
            super(template.sourceRect, template.name, template.cols, template.rows, w, h, kind, host);
            posX = ox;
            posY = oy;
            homeX = ox;
            homeY = oy;
            baseWidth = w;
            baseHeight = h;
            leftValue = lv;
            rightValue = rv;
        }

        /**
         * Places val pips at fixed fractions of a cell, multiplied by scale, and shiftX/shiftY
         * move them onto the second half. Any value outside 1 to 6, such as 0, draws no pips and
         * leaves the half blank. For example, value 1 at tray scale 0.5 puts its pip at posX +
         * 0.185, posY + 0.205.
         */
        private void drawPips(GL10 gl, int val, float shiftX, float shiftY) {
            SpriteScreen host = scene;
            int[] uvs = pipUvs;
            final float pip = pipSize;
            float x = posX + shiftX;
            final float scale = this.scale;
            switch (val) {
                case 1:
                    GlHelper.drawSprite(gl, host, uvs, x + 0.37f * scale, posY + 0.41f * scale + shiftY, pip, pip);
                    break;
                case 2:
                    GlHelper.drawSprite(gl, host, uvs, x + 0.61f * scale, posY + 0.17f * scale + shiftY, pip, pip);
                    GlHelper.drawSprite(gl, host, uvs, x + 0.13f * scale, posY + 0.65f * scale + shiftY, pip, pip);
                    break;
                case 3:
                    GlHelper.drawSprite(gl, host, uvs, x + 0.61f * scale, posY + 0.17f * scale + shiftY, pip, pip);
                    GlHelper.drawSprite(gl, host, uvs, x + 0.37f * scale, posY + 0.41f * scale + shiftY, pip, pip);
                    GlHelper.drawSprite(gl, host, uvs, x + 0.13f * scale, posY + 0.65f * scale + shiftY, pip, pip);
                    break;
                case 4:
                    GlHelper.drawSprite(gl, host, uvs, x + 0.61f * scale, posY + 0.17f * scale + shiftY, pip, pip);
                    GlHelper.drawSprite(gl, host, uvs, x + 0.61f * scale, posY + 0.65f * scale + shiftY, pip, pip);
                    GlHelper.drawSprite(gl, host, uvs, x + 0.13f * scale, posY + 0.65f * scale + shiftY, pip, pip);
                    GlHelper.drawSprite(gl, host, uvs, x + 0.13f * scale, posY + 0.17f * scale + shiftY, pip, pip);
                    break;
                case 5:
                    GlHelper.drawSprite(gl, host, uvs, x + 0.37f * scale, posY + 0.41f * scale + shiftY, pip, pip);
                    GlHelper.drawSprite(gl, host, uvs, x + 0.61f * scale, posY + 0.17f * scale + shiftY, pip, pip);
                    GlHelper.drawSprite(gl, host, uvs, x + 0.61f * scale, posY + 0.65f * scale + shiftY, pip, pip);
                    GlHelper.drawSprite(gl, host, uvs, x + 0.13f * scale, posY + 0.65f * scale + shiftY, pip, pip);
                    GlHelper.drawSprite(gl, host, uvs, x + 0.13f * scale, posY + 0.17f * scale + shiftY, pip, pip);
                    break;
                case 6:
                    GlHelper.drawSprite(gl, host, uvs, x + 0.13f * scale, posY + 0.41f * scale + shiftY, pip, pip);
                    GlHelper.drawSprite(gl, host, uvs, x + 0.61f * scale, posY + 0.41f * scale + shiftY, pip, pip);
                    GlHelper.drawSprite(gl, host, uvs, x + 0.61f * scale, posY + 0.17f * scale + shiftY, pip, pip);
                    GlHelper.drawSprite(gl, host, uvs, x + 0.61f * scale, posY + 0.65f * scale + shiftY, pip, pip);
                    GlHelper.drawSprite(gl, host, uvs, x + 0.13f * scale, posY + 0.65f * scale + shiftY, pip, pip);
                    GlHelper.drawSprite(gl, host, uvs, x + 0.13f * scale, posY + 0.17f * scale + shiftY, pip, pip);
                    break;
            }
        }

        @Override
        public void draw(GL10 gl) {
            super.draw(gl);
            drawPips(gl, leftValue, 0, 0);
            // The second half starts 0.9 cells lower, or 0.9 cells to the right on a horizontal
            // piece. At tray scale 0.5 that is 0.45.
            drawPips(gl, rightValue, isVertical() ? 0 : scale * 0.9f, isVertical() ? scale * 0.9f : 0);
        }

        /**
         * Scale 1 is board size and 0.5 is tray size; width, height and pip size are always
         * recomputed from the base values, so repeated calls never compound.
         */
        public void setScale(float s) {
            scale = s;
            width = baseWidth * s;
            height = baseHeight * s;
            pipSize = basePipSize * s;
        }

        /**
         * Width and height scale together, so the orientation stays the same at any scale.
         */
        public boolean isVertical() {
            return height > width;
        }

        public void swapValues() {
            int v = leftValue;
            leftValue = rightValue;
            rightValue = v;
        }
    }

    /**
     * True only when the whole domino lies within the grid from 0 to cols and 0 to rows; a tray
     * domino starts at x of cols + 0.5 or more, so it is never inside.
     */
    private boolean isInside(Domino sprite) {
        return sprite.posX >= 0 && sprite.posX + sprite.width <= cols &&
                sprite.posY >= 0 && sprite.posY + sprite.height <= rows;
    }

    // Recomputes the row, column and diagonal sums and reports a solved board.
    private void recomputeSums() {

        // Every cell is probed. The domino covering it gives the cell its first half when the
        // cell is its top cell (left cell, if horizontal), and its second half otherwise.
        boolean hasAll = true;
        // Indexed [column][row]; a cell with no domino stays 0 but also clears hasAll.
        final int[][] cellValues = new int[cols][rows];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                // Probing the cell centre, 0.5 in from the corner, keeps neighbouring dominoes
                // that only touch a cell edge from being found.
                Domino domino = (Domino) findSpriteAtExcluding(c + 0.5f, r + 0.5f, null);
                if (domino == null) hasAll = false;
                if (domino != null) {
                    // Example: a vertical domino at posY 2 covers rows 2 and 3; at r = 2, posY < r
                    // is false so the cell gets leftValue, and at r = 3 it gets rightValue.
                    cellValues[c][r] = (domino.isVertical() ? domino.posY < r : domino.posX < c) ? domino.rightValue : domino.leftValue;
                }
            }
        }
        // columnTotals is the row of sums drawn above the columns, one a column; rowTotals is
        // drawn left of the rows, one a row.
        rowTotals = new int[rows];
        columnTotals = new int[cols];
        diagSums = new int[2];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                columnTotals[j] += cellValues[j][i];
                rowTotals[i] += cellValues[j][i];
                // Main diagonal, from the top-left corner.
                if (j == i) diagSums[0] += cellValues[j][i];
                // Anti-diagonal; on a 4 by 4 board it takes column 3 in row 0 down to column 0 in
                // row 3.
                if (j == rows - i - 1) diagSums[1] += cellValues[j][i];
            }
        }
        // The column totals are checked first, then the rows, then the diagonals, and each later
        // check runs only while every earlier one passed.
        boolean solved = hasAll;
        if (hasAll) {
            for (int j : columnTotals)
                if (j != targetSum) {
                    solved = false;
                    break;
                }
            if (solved) {
                for (int j : rowTotals)
                    if (j != targetSum) {
                        solved = false;
                        break;
                    }
                if (solved) {
                    for (int j : diagSums)
                        if (j != targetSum) {
                            solved = false;
                            break;
                        }
                }
            }
        }
        hasAll = solved;
        // On a solve the sound plays and the level menu opens in the same call, so it happens once
        // for each recompute that finds the board solved.
        if (hasAll) {
            GameScreen.playSound(GameScreen.ouchSoundId);
            world.openLevelMenu();
        }
        needsRedraw = true;
    }

    /**
     * Returns every domino to its tray slot at tray scale 0.5.
     */
    private void resetDominoes() {
        for (Domino sprite : dominoes) {
            sprite.moveTo(sprite.homeX, sprite.homeY);
            sprite.setScale(0.5f);
        }

        needsRedraw = true;
    }

    @Override
    public void updateSprites(float dt) {
        // The sums are recomputed only on the frame where the cooldown crosses zero, not on every
        // frame. The 0.3-second delay is longer than the 0.1 passed to each slideTo on release.
        if (cooldown > 0) if ((cooldown -= dt) <= 0) recomputeSums();


        super.updateSprites(dt);
    }

    @Override
    public void drawSprites(GL10 gl) {
        // The dominoes and the digit sprites are drawn from the backdrop texture.
        GlHelper.bindTexture(backdrop, gl, GL10.GL_LINEAR);
        gl.glColor4f(1, 1, 1, 1);
        super.drawSprites(gl);
        // rowTotals is null until the first recompute, so no sums are drawn before then.
        if (rowTotals != null) {
            for (int i = 0; i < columnTotals.length; i++) {
                if (columnTotals[i] < 10) {
                    // Column totals are drawn half a cell above the grid, with a single digit
                    // centred over its column.
                    GlHelper.drawSprite(gl, this, digits.frameRects[columnTotals[i]], i + 0.4f, screenOffsetY - 0.5f, digits.width, digits.height);
                } else {
                    // A total of 10 or more is split into a tens and a units digit drawn side by
                    // side, so 34 draws frame 3 then frame 4; the frames only cover totals below
                    // 100.
                    int dval = columnTotals[i] / 10;
                    GlHelper.drawSprite(gl, this, digits.frameRects[dval], i + 0.3f, screenOffsetY - 0.5f, digits.width, digits.height);
                    int val = columnTotals[i] - dval * 10;
                    GlHelper.drawSprite(gl, this, digits.frameRects[val], i + 0.5f, screenOffsetY - 0.5f, digits.width, digits.height);
                }
            }
            for (int i = 0; i < rowTotals.length; i++) {
                if (rowTotals[i] < 10) {
                    // Row totals are drawn half a cell left of the grid, level with each row.
                    GlHelper.drawSprite(gl, this, digits.frameRects[rowTotals[i]], screenOffsetX - 0.5f, i + 0.3f, digits.width, digits.height);
                } else {
                    int dval = rowTotals[i] / 10;
                    GlHelper.drawSprite(gl, this, digits.frameRects[dval], screenOffsetX - 0.6f, i + 0.3f, digits.width, digits.height);
                    int val = rowTotals[i] - dval * 10;
                    GlHelper.drawSprite(gl, this, digits.frameRects[val], screenOffsetX - 0.4f, i + 0.3f, digits.width, digits.height);
                }
            }

            for (int i = 0; i < diagSums.length; i++) {
                // The main-diagonal sum sits left of the column totals and the anti-diagonal sum
                // sits right of the grid, on the same line.
                float ox = (i == 0) ? (screenOffsetX - 0.4f) : (screenOffsetX + cols + 0.3f);
                if (diagSums[i] < 10) {
                    GlHelper.drawSprite(gl, this, digits.frameRects[diagSums[i]], ox - 0.1f, screenOffsetY - 0.5f, digits.width, digits.height);
                } else {
                    int dval = diagSums[i] / 10;
                    GlHelper.drawSprite(gl, this, digits.frameRects[dval], ox - 0.2f, screenOffsetY - 0.5f, digits.width, digits.height);
                    int val = diagSums[i] - dval * 10;
                    GlHelper.drawSprite(gl, this, digits.frameRects[val], ox, screenOffsetY - 0.5f, digits.width, digits.height);
                }
            }
        }
    }

    @Override
    public boolean onTouch(int action, float mx, float my, float ax, float ay, int pid) {
        // Returning true during the cooldown consumes the touch, so no drag can start while
        // dominoes are still settling.
        if (cooldown > 0) return true;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                selected = (Domino) findSpriteAtExcluding(mx, my, null);
                if (selected == null) return true;
                placeSprite(selected);
                // This is checked before setScale(1), so a tray domino at half size always records
                // false.
                selected.fitsAtStart = isInside(selected);
                selected.prevX = selected.posX;
                selected.prevY = selected.posY;
                // The domino grows to board size from its top-left corner while it is dragged.
                selected.setScale(1);
                pressTime = System.currentTimeMillis();
                needsRedraw = true;
                selected.startPos.set(selected.posX, selected.posY);
                pressX = mx;
                pressY = my;
                // This is set after the resize, but posX and posY do not change with scale, so the
                // offset stays valid.
                touchOffset.set(mx - selected.posX, my - selected.posY);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (selected == null) return false;
                selected.posX = mx - touchOffset.x;
                selected.posY = my - touchOffset.y;
                break;
            case MotionEvent.ACTION_UP:
                if (selected == null) return false;
                // Snap to the cell grid; a domino always starts on an even row or column.
                float cellX = (int) Math.floor(mx);
                float cellY = (int) Math.floor(my);
                // Example: releasing a vertical domino at (2.7, 3.4) gives cell (2, 3), and the
                // odd row moves it up to (2, 2) so that it covers rows 2 and 3.
                if (selected.isVertical() && (cellY % 2 != 0))
                    cellY -= 1;
                else if (!selected.isVertical() && (cellX % 2 != 0)) {
                    cellX -= 1;
                }
                // The other domino is found under the finger, not under the dragged domino's
                // outline.
                Domino sprite = (Domino) findSpriteAtExcluding(mx, my, selected);
                if (sprite != null) {
                    // Both dominoes are on the board, so they trade places: the other one takes
                    // the dragged domino's starting spot.
                    if (selected.fitsAtStart && isInside(sprite)) {
                        sprite.slideTo(selected.prevX, selected.prevY, 0.1f);
                        selected.slideTo(cellX, cellY, 0.1f);
                    } else if (isInside(sprite)) {
                        selected.slideTo(cellX, cellY, 0.1f);
                        sprite.setScale(0.5f);
                        sprite.slideTo(sprite.homeX, sprite.homeY, 0.1f);
                    } else {
                        selected.setScale(0.5f);
                        selected.slideTo(selected.homeX, selected.homeY, 0.1f);
                    }
                } else if (System.currentTimeMillis() - pressTime < 500
                        && Math.abs(pressX - mx) < 0.05
                        && Math.abs(pressY - my) < 0.05) {
                    // A quick tap flips the domino's halves.
                    selected.slideTo(selected.prevX, selected.prevY, 0.1f);
                    selected.swapValues();
                    // A tap that ends off the board flips the domino and also returns it to tray
                    // size.
                    if (cellX < 0 || cellY < 0 || cellY >= rows || cellX >= cols)
                        selected.setScale(0.5f);
                } else if (cellX < 0 || cellY < 0 || cellY >= rows || cellX >= cols) {
                    // A release outside the grid sends the domino back to its tray slot.
                    selected.setScale(0.5f);
                    selected.slideTo(selected.homeX, selected.homeY, 0.1f);
                } else selected.slideTo(cellX, cellY, 0.1f);
                // Every release starts the cooldown, so each change is scored once 0.3 seconds
                // later.
                cooldown = 0.3f;
                selected = null;
                break;
            default:
                return false;
        }
        needsRedraw = true;
        return false;
    }

    @Override
    public boolean loadProperties() {
        // The puzzle texture is loaded here and then released and reloaded by initLayout and
        // updateLayout.
        backdrop = surfaceView.getTextureEngine().loadTexture(R.drawable.data_10);
        overlay = backdrop;

        // The overlay texture and its crop are set before the super call, so they are in place
        // when it runs.
        overlayCrop = new int[]{0, 256, 219, -169};
        if (!super.loadProperties()) return false;
        // The board defaults to 4 by 4 when rows or cols is absent.
        rows = Integer.parseInt(properties.getProperty("rows", "4"));
        cols = Integer.parseInt(properties.getProperty("cols", "4"));
        targetSum = Integer.parseInt(properties.getProperty("magic", "0"));
        // These names must exist among the sprites that super.loadProperties loads.
        verticalTemplate = getSpriteByName("dom_v");
        verticalSelectedTemplate = getSpriteByName("dom_vs");
        horizontalTemplate = getSpriteByName("dom_h");
        getSpriteByName("dom_hs");
        digits = getSpriteByName("dig");
        // num_dom sets how many dom_i entries are read; with the default of 0 the board has no
        // dominoes.
        int count = Integer.parseInt(properties.getProperty("num_dom", "0"));
        Integer.parseInt(properties.getProperty("num_fields", "0"));
        // Hidden field cells, one per domino slot (two rows each).
        for (int i = 0; i < rows; i += 2) {
            for (int j = 0; j < cols; j++) {
                Sprite spr = verticalSelectedTemplate.copy(0);
                spr.setVisible(false);
                spr.moveTo(j, i);
                addSprite(spr);
            }
        }
        dominoes = new Domino[count];
        int ry = (rows - 4) / 2;
        for (int i = 0; i < dominoes.length; i++) {
            // Each entry is six comma-separated integers: frame, first value, second value, tray x
            // and tray y in half-cell units, and 1 for vertical.
            String data = properties.getProperty("dom_" + i);
            String[] flds = data.split(",");
            int frame = Integer.parseInt(flds[0].trim());
            int lvs = Integer.parseInt(flds[1].trim());
            int rvs = Integer.parseInt(flds[2].trim());
            // Example: with cols 4 and a tray x of 3, ox is 4 + 0.5 + 1.5 = 6.0, to the right of
            // the board.
            float ox = cols + 0.5f + Integer.parseInt(flds[3].trim()) / 2f;
            // ry centres the tray on taller boards: with rows 6, ry is 1; with rows 4 or 5,
            // integer division gives 0.
            float oy = ry + (Integer.parseInt(flds[4].trim())) / 2f;
            int vert = Integer.parseInt(flds[5].trim());
            // A vertical domino is 1 by 2 cells and any other flag gives a horizontal 2 by 1.
            if (vert == 1)
                dominoes[i] = new Domino(verticalTemplate, this, frame, ox, oy, 1, 2, lvs, rvs);
            else
                dominoes[i] = new Domino(horizontalTemplate, this, frame, ox, oy, 2, 1, lvs, rvs);
            dominoes[i].setScale(0.5f);
            addSprite(dominoes[i]);
        }
        // Every domino starts at its tray slot at half size.
        resetDominoes();

        // The allowed view area reaches four cells beyond the design size on every side, at a
        // fixed zoom of 0.85.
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
        // Releases the backdrop texture and clears the overlay; updateLayout reloads both, so the
        // two run as a pair.
        Game.instance.surfaceView.getTextureEngine().releaseTexture(backdrop);
        overlay = null;
    }

    @Override
    public void updateLayout() {
        backdrop = surfaceView.getTextureEngine().loadTexture(R.drawable.data_10);
        overlay = backdrop;
    }

    @Override
    public void onBack() {
        // Back sends every domino to its tray slot; the totals on screen are not recomputed here.
        resetDominoes();
    }
}
