/*
 * Runs a tap puzzle on a cols-by-rows grid. Each position has variantCount prebuilt cells, one per
 * variant, stored in pieces, and grid holds the cell currently shown there. loadProperties reads
 * the size, textures and optional tap groups, builds every cell, and scrambles the board by
 * replaying 100 random taps from the solved state, so the board can always be undone. A tap
 * released on a cell advances each cell in its group to the next variant, wrapping to 0. The new
 * cells are staged in pendingCells and faded in by drawSprites while updateSprites counts animTime
 * down, and then they replace the grid's cells. The board is solved when every position shows its
 * variant-0 cell.
 */
package com.obnevo.worldpuzzlenmc.puzzle;

import android.view.MotionEvent;

import com.obnevo.worldpuzzlenmc.ControlMode;
import com.obnevo.worldpuzzlenmc.Game;
import com.obnevo.worldpuzzlenmc.GameScreen;
import com.obnevo.worldpuzzlenmc.GlHelper;
import com.obnevo.worldpuzzlenmc.R;
import com.obnevo.worldpuzzlenmc.support.CellCheck;

import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class ShuffleBoard extends SpriteScreen implements CellCheck {

    /**
     * A sprite that records its grid column, row and variant, so a tapped sprite can be traced
     * back to its slot in pieces and grid.
     */
    class Cell extends Sprite {
        int row, col;
        int variant;

        public Cell(Sprite template, int kind, SpriteScreen scene) {
            super(template.sourceRect, template.name, template.cols, template.rows, template.width, template.height, kind, scene);
        }
    }
    /**
     * Every cell ever shown, indexed [variant][col + row * cols].
     */
    Cell pieces[][];
    /**
     * Indexed [col][row]. Each entry is one of the cells in pieces for that position.
     */
    Cell grid[][];
    int rows = 3, cols = 3;
    /**
     * Non-null only while a tap animates. Entries for cells outside the tapped group stay null.
     */
    Cell pendingCells[][];
    /**
     * Seconds left in the fade. A tap sets it to 1.
     */
    float animTime;
    private boolean shuffled;
    int variantCount;
    int imageIndex;
    int[][][] rotationLinks;
    Sprite backgrounds[] = new Sprite[3];
    Sprite highlights[] = new Sprite[3];

    public ShuffleBoard(int type, int id, GameScreen gameScreen, Properties prop) {
        super(type, id, 1 | 1 << 1, gameScreen, prop);
        variantCount = 3;
    }

    /**
     * A variant without its own sprite reuses variants[0] and is tinted: variant 1 keeps only red
     * and variant 2 keeps only green. The method returns false only when variants[0] is null, and
     * that happens on the first cell, before pieces is changed. The frame index equals the cell's
     * slot, so on a 3x3 board cell (2,1) shows frame 5.
     */
    private boolean buildCells(Sprite variants[]) {
        for (int v = 0; v < variantCount; v++)
            for (int x = 0; x < cols; x++)
                for (int y = 0; y < rows; y++) {
                    Sprite background = variants[v] == null ? variants[0] : variants[v];
                    if (background== null) return false;
                    pieces[v][x + y * cols] = new Cell(background, 0, this);

                    pieces[v][x + y * cols].posX = x * background.width;
                    pieces[v][x + y * cols].posY = y * background.height;
                    pieces[v][x + y * cols].col = x;
                    pieces[v][x + y * cols].row = y;
                    pieces[v][x + y * cols].variant = v;
                    if (variants[v] == null) {
                        if (v == 1) {
                            pieces[v][x + y * cols].green =0.0f;
                            pieces[v][x + y * cols].blue =0.0f;
                        }
                        else if (v == 2) {
                            pieces[v][x + y * cols].red =0.0f;
                            pieces[v][x + y * cols].blue =0.0f;
                        }
                    }

                    pieces[v][x + y * cols].setFrame((x + y * cols));
                    pieces[v][x + y * cols].setListener(this);
                }
        return true;
    }

    /**
     * Returns up to five cells, with null padding. With rotationLinks set, only the listed cells
     * are returned, and a cell given no "rl:" key gets five nulls, so tapping it changes nothing.
     * Without links, the tapped cell is always included. A non-corner edge cell also gets the rest
     * of its edge line: on a 3x3 board, (0,1) gives (0,1), (0,0) and (0,2). Corners and inner
     * cells get their orthogonal neighbours, so (1,1) gives five cells and (0,0) gives three.
     */
    private Cell[] neighbours(int x, int y) {
        Cell[] group = new Cell[5];
        if (rotationLinks != null) {
            int[][] links = rotationLinks[x + y * cols];
            int i = 0;
            for (int[] link : links) {
                if (link != null)
                    group[i++] = grid[link[0]][link[1]];
            }
            return group;
        }
        group[0] = grid[x][y];
        int i;
        int next = 1;
        if (x == 0 && y < rows - 1 && y > 0)
            for (i = 0; i < rows; i++) {
                if (i != y) group[next++] = grid[0][i];
            }
        else if (x == cols - 1 && y < rows - 1 && y > 0)
            for (i = 0; i < rows; i++) {
                if (i != y) group[next++] = grid[cols - 1][i];
            }
        else if (y == 0 && x < cols - 1 && x > 0)
            for (i = 0; i < cols; i++) {
                if (i != x) group[next++] = grid[i][0];
            }
        else if (y == rows - 1 && x < cols - 1 && x > 0)
            for (i = 0; i < cols; i++) {
                if (i != x) group[next++] = grid[i][rows - 1];
            }
        else {
            if (x > 0) group[next++] = grid[x - 1][y];
            if (x < cols - 1) group[next++] = grid[x + 1][y];
            if (y > 0) group[next++] = grid[x][y - 1];
            if (y < rows - 1) group[next++] = grid[x][y + 1];
        }
        return group;
    }

    /**
     * The grid is reset to all variant 0 before the taps are replayed. Every position is removed
     * from the sprite list for each variant, so no stale cell stays listed. Afterward, only the
     * resulting grid cells are added back.
     */
    private void scramble() {
        for (int v = 0; v < variantCount; v++)
            for (int i = 0; i < rows * cols; i++)
                removeSprite(pieces[v][i]);
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++)
                grid[x][y] = pieces[0][x + y * cols];
        }
        // The seed comes from the clock, so each load gives a different layout.
        Random rnd = new Random((new Date()).getTime());
        for (int i = 0; i < 100; i++) {
            int x = rnd.nextInt(cols);
            int y = rnd.nextInt(rows);
            Cell[] group = neighbours(x, y);
            for (Cell cell : group) {
                if (cell==null) continue;
                int v = grid[cell.col][cell.row].variant + 1;
                if (v>=variantCount) v = 0;
                grid[cell.col][cell.row] = pieces[v][cell.col + cell.row * cols];
            }
        }
        for (int y = 0; y < rows; y++)
            for (int x = 0; x < cols; x++)
                addSprite(grid[x][y]);
    }

    /**
     * Solved means identity with the variant-0 cell in pieces for each slot. On success it opens
     * the level menu.
     */
    private void checkSolved() {
        boolean solved = true;
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++)
                if (grid[x][y] != pieces[0][x + y * cols]) {
                    solved = false;
                    break;
                }
            if (!solved) {
                break;
            }
        }
        if (solved) world.openLevelMenu();
    }

    @Override
    public void updateSprites(float dt) {
        if (animTime > 0) {
            animTime -= dt;
            // The staged cells are committed only when the fade ends. That keeps grid and the
            // sprite list unchanged while the old cells are still drawn under the fading new ones.
            if (animTime <= 0) {
                for (int x = 0; x < cols; x++)
                    for (int y = 0; y < rows; y++) {
                        if (pendingCells[x][y] != null) {
                            removeSprite(grid[x][y]);
                            addSprite(pendingCells[x][y]);
                            grid[x][y] = pendingCells[x][y];
                        }
                    }
                pendingCells = null;
                checkSolved();
            }
            needsRedraw = true;
        }
        super.updateSprites(dt);
    }

    @Override
    public void drawSprites(GL10 gl) {
        // Nothing is drawn until loadProperties has filled grid.
        if (grid == null || grid[0][0] == null || !active) return;
        GlHelper.bindTexture(backdrop, gl, GL10.GL_LINEAR);
        // This runs once on the first draw. With image 0 and a backdrop width of 2048, the cells
        // are rebuilt from the highlight sprites and the board is scrambled again.
        if (!shuffled) {
            if (imageIndex == 0 && backdrop.width == 2048) {
                // The cells in the sprite list are the grid's; they go before new ones are built.
                for (int y = 0; y < rows; y++)
                    for (int x = 0; x < cols; x++)
                        removeSprite(grid[x][y]);
                // If no highlight sprites were loaded, this returns false without changes, and
                // scramble below just reshuffles the existing cells.
                buildCells(highlights);
                scramble();
            }
            shuffled = true;
        }
        gl.glColor4f(1f, 1f, 1f, 1f);

        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                grid[x][y].draw(gl);
            }
        }
        super.drawSprites(gl);
        if (pendingCells != null) {
            for (int x = 0; x < cols; x++) {
                for (int y = 0; y < rows; y++) {
                    if (pendingCells[x][y] != null) {
                        // The staged cells fade in, with opacity going from 0 to 1 as animTime
                        // falls from 1 to 0.
                        pendingCells[x][y].opacity = 1-animTime;
                        pendingCells[x][y].draw(gl);
                    }
                }
            }
        }
    }

    @Override
    public boolean test(int action, float x, float y, float dx, float dy, int pointerId, Sprite sprite) {
        // Returning true for the press lets the release reach this listener.
        if (action == MotionEvent.ACTION_DOWN) {
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            // Taps during a running fade are ignored, so a group can never be advanced twice
            // against stale grid values.
            if (pendingCells != null) return false;
            Cell cell = (Cell) sprite;
            int ox = cell.col, oy = cell.row;
            pendingCells = new Cell[cols][rows];
            Cell[] group = neighbours(ox, oy);
            for (Cell member : group) {
                if (member==null) continue;
                int v = grid[member.col][member.row].variant + 1;
                if (v>=variantCount) v = 0;
                pendingCells[member.col][member.row] = pieces[v][member.col + member.row * cols];
            }
            animTime = 1;
        }
        return false;
    }

    @Override
    public boolean loadProperties() {
        if (super.loadProperties()) {
            try {
                // If the value does not parse, the exception is dropped and imageIndex keeps its
                // previous value. Values other than 0 or 1 load no backdrop here.
                imageIndex = properties.containsKey("DataImage") ? Integer.parseInt(properties.getProperty("DataImage")) : 0;
            } catch (Exception e) {
            }
            if (imageIndex == 0) backdrop = surfaceView.getTextureEngine().loadTexture(R.drawable.data_3);
            else if (imageIndex == 1)
                backdrop = surfaceView.getTextureEngine().loadTexture(R.drawable.data_3_1);


            String colsStr = properties.getProperty("cols");
            String rowsStr = properties.getProperty("rows");
            cols = colsStr != null ? Integer.parseInt(colsStr) : 3;
            rows = rowsStr != null ? Integer.parseInt(rowsStr) : 3;
            pieces = new Cell[variantCount][rows * cols];
            grid = new Cell[cols][rows];
            int[][] pairs = new int[cols][rows];
            backgrounds[0] = getSpriteByName("bg1");
            backgrounds[1] = getSpriteByName("bg2");
            backgrounds[2] = getSpriteByName("bg3");
            if (properties.containsKey("sp:bg1_high")) {
                highlights[0] = getSpriteByName("bg1_high");
                highlights[1] = getSpriteByName("bg2_high");
                highlights[2] = getSpriteByName("bg3_high");
            }
            if (!buildCells(backgrounds)) return false;

            Enumeration<Object> iterator = properties.keys();
            while (iterator.hasMoreElements()) {
                String key = iterator.nextElement().toString();
                // A key such as "rl:1,2" with the value "0,0;1,2" sets the tap group for cell
                // (1,2). The first five pairs are used; any more are ignored.
                if (key.toLowerCase().startsWith("rl:")) {
                    if (rotationLinks == null) {
                        // Allocated on the first link key with five null slots per cell, so from
                        // then on any cell without its own key has an empty group.
                        rotationLinks = new int[rows * cols][5][];
                    }

                    String[] parts = key.split(":")[1].split(",");
                    int x = Integer.parseInt(parts[0]);
                    int y = Integer.parseInt(parts[1]);
                    // Each pair is "col,row" and indexes grid[col][row].
                    parts = properties.get(key).toString().split(";");
                    for (int i = 0; i < 5; i++)
                        rotationLinks[x + y * cols][i] = null;
                    for (int i = 0; i < parts.length && i < 5; i++) {
                        String[] pair = parts[i].split(",");
                        int linkX = Integer.parseInt(pair[0]);
                        int linkY = Integer.parseInt(pair[1]);
                        rotationLinks[x + y * cols][i] = new int[]{linkX, linkY};
                    }
                }
            }
            scramble();
        }

        // These view settings run even when super.loadProperties() fails, and the method then
        // returns true.
        dragMinX = -10f;
        restMinX = -10f;
        dragMinY = -10f;
        restMinY = -10f;
        fitMode = 0;
        world.setViewMode(ControlMode.FixedScreen);
        return true;
    }

    @Override
    public void initLayout() {
        // The texture is released here and reloaded in updateLayout from imageIndex.
        Game.instance.surfaceView.getTextureEngine().releaseTexture(backdrop);
    }

    @Override
    public void updateLayout() {
        if (imageIndex == 0)
            backdrop = surfaceView.getTextureEngine().loadTexture(R.drawable.data_3);
        else if (imageIndex == 1)
            backdrop = surfaceView.getTextureEngine().loadTexture(R.drawable.data_3_1);
        else return;

    }
}
