/*
 * Runs a sliding-tile puzzle on a rows-by-cols grid with one empty cell. loadProperties builds the
 * board, creates one CountTile per occupied cell and shuffles the tiles with random legal slides.
 * Touch events drag a tile toward its empty neighbour and commit the slide on release. The board
 * array of tile ids is the game state: layoutTiles copies it into sprite positions, and in mode 1
 * it also rebuilds the per-row sum tiles, while checkSolved ends the level. In mode 0 tiles show
 * their own number and must return to order; in mode 1 tiles carry signed counts, and the level
 * also ends once every row sums to zero.
 */
package com.obnevo.worldpuzzlenmc.puzzle;

import android.view.MotionEvent;

import com.fenmemex.Vector2;
import com.obnevo.worldpuzzlenmc.ControlMode;
import com.obnevo.worldpuzzlenmc.Game;
import com.obnevo.worldpuzzlenmc.GameScreen;
import com.obnevo.worldpuzzlenmc.GlHelper;
import com.obnevo.worldpuzzlenmc.R;

import java.util.ArrayList;
import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

public class PuzzleScreen2 extends SpriteScreen {
    Sprite background;
    /**
     * Touch point minus the touched cell's origin, recorded on ACTION_DOWN so the dragged tile
     * keeps its grip point instead of jumping under the finger.
     */
    private final Vector2 dragOffset = new Vector2();
    /**
     * Indexed by tile id minus 1; only rows*cols-1 slots get tiles, so the last slot stays null.
     */
    CountTile[] tiles;
    /**
     * Mode 1 only: one sum tile per row, drawn at column cols+1; it stays null in mode 0, which
     * layoutTiles checks.
     */
    CountTile[] rowTiles;
    /**
     * Indexed column first as board[x][y]; holds tile ids 1..rows*cols-1, with 0 marking the
     * single empty cell.
     */
    int[][] board;
    /**
     * Ordered layout captured before shuffling: ids rise left to right, then top to bottom, with
     * the empty cell at bottom-right.
     */
    int[][] solution;

    private int rows;
    private int cols;
    /**
     * Read from the "type" property: 0 for numbered tiles, 1 for signed-count tiles.
     */
    private int mode;
    private boolean instantMove;
    /**
     * Tile being dragged between ACTION_DOWN and ACTION_UP; null when no drag is active.
     */
    private Sprite selected;
    private Sprite digitSprite;
    private Sprite blueTile;
    private Sprite redTile;
    private Sprite greenTile;
    private Sprite yellowTile;

    int[] rowCounts;

    public PuzzleScreen2(int type, int id, GameScreen screen, Properties properties) {
        super(type, id, 1, screen, properties);

    }

    /**
     * Checks only that both cells lie on the grid and differ; it does not check adjacency or that
     * the target is empty, so callers must pick the target.
     */
    private boolean isValidMove(int fromX, int fromY, int toX, int toY) {
        if (fromX < 0 || fromX > cols - 1 || fromY < 0 || fromY > rows - 1) return false;
        if (toX < 0 || toX > cols - 1 || toY < 0 || toY > rows - 1) return false;
        if (fromX == toX && fromY == toY) return false;
        return true;
    }

    /**
     * Returns count values that sum to zero. The first count-1 values alternate between positive
     * (1..max) and negative (-max..-1), and the last value cancels their total. Example with max 5
     * and count 3: draws 3 and -2, total 1, so the last value is -1. The last value can exceed max
     * in size: 5, -1, 5 gives -9. Twenty random swaps then mix the order.
     */
    private int[] randomSignedCounts(int max, int sum, int count) {
        int total = 0;
        int sign = 1;
        int[] arr = new int[count];
        for (int index = 0; index < count; index++) {
            if (index < count - 1) {
                // With sign -1 the product lies in (-max, 0]; the cast truncates toward zero to
                // -(max-1)..0, and adding sign gives -max..-1.
                arr[index] = (int) (Math.random() * max * sign) + sign;
                total += arr[index];
                sign = -sign;
            } else {
                arr[index] = -total;
            }
        }
        for (int index = 0; index < 20; index++) {
            int first = (int) (Math.random() * count);
            int second = (int) (Math.random() * count);
            int swap = arr[first];
            arr[first] = arr[second];
            arr[second] = swap;
        }
        return arr;
    }

    /**
     * Copies the id into the target cell and clears the source, overwriting whatever the target
     * held, so every caller passes the empty cell as the target; invalid cells leave the board
     * unchanged and return false.
     */
    private boolean moveTile(int fromX, int fromY, int toX, int toY) {
        if (!isValidMove(fromX, fromY, toX, toY)) return false;
        board[toX][toY] = board[fromX][fromY];
        board[fromX][fromY] = 0;
        return true;
    }


    // Completes the puzzle once the board matches the solution or, in mode 1, every row sums to zero.
    private void checkSolved() {
        // The break leaves only the inner loop; later rows are still scanned, but finished stays
        // false.
        boolean finished = true;
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                if (board[x][y] != solution[x][y]) {
                    finished = false;
                    break;
                }
            }
        }
        // The empty cell and any null tile add 0 to a row's sum.
        if (!finished && mode == 1) {
            int y = 0;
            finished = true;
            for (y = 0; y < rows; y++) {
                int count = 0;
                for (int x = 0; x < cols; x++) {
                    CountTile tile = null;
                    if (board[x][y] != 0) {
                        tile = tiles[board[x][y] - 1];
                    }
                    count += tile != null ? tile.count : 0;
                }
                if (count != 0) {
                    finished = false;
                    break;
                }
            }
        }
        // Either completion test plays the sound and opens the level menu.
        if (finished) {
            GameScreen.playSound(GameScreen.ouchSoundId);
            world.openLevelMenu();
        }
    }

    /**
     * Makes 1000 random attempts to slide a neighbour into the empty cell, so the result can
     * always be reached from the solution by legal moves. moveTile rejects off-grid neighbours,
     * and then the empty position stays put.
     */
    private void shuffle() {
        // These are only starting values; the scan below overwrites them with the position of the
        // board's single 0.
        int ex = 3;
        int ey = 3;
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                if (board[x][y] == 0) {
                    ey = y;
                    ex = x;
                }
            }
        }
        for (int r = 0; r < 1000; r++) {
            int direction = (int) (Math.random() * 4);
            switch (direction) {
                case 0:
                    if (moveTile(ex - 1, ey, ex, ey)) ex--;
                    break;
                case 1:
                    if (moveTile(ex + 1, ey, ex, ey)) ex++;
                    break;
                case 2:
                    if (moveTile(ex, ey - 1, ex, ey)) ey--;
                    break;
                case 3:
                    if (moveTile(ex, ey + 1, ex, ey)) ey++;
                    break;
            }
        }
        layoutTiles();
    }

    /**
     * Snaps each tile sprite to its board cell, then in mode 1 recomputes each row's sum for the
     * row tiles.
     */
    private void layoutTiles() {
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                if (board[x][y] != 0) {
                    if (tiles[board[x][y] - 1] != null) tiles[board[x][y] - 1].moveTo(x, y);
                }

            }
        }

        if (mode == 1 && rowTiles != null) {
            for (int y = 0; y < rows; y++) {
                int count = 0;
                for (int x = 0; x < cols; x++) {
                    CountTile tile = null;
                    if (board[x][y] != 0) {
                        tile = tiles[board[x][y] - 1];
                    }
                    count += tile != null ? tile.count : 0;
                }
                // An existing row tile is reused only if its sprite name matches the sign of the
                // sum (tileB for negative, tileR for positive, tileG for zero). For example, a row
                // sum that moves from 2 to 0 drops the tileR sprite and creates a green one.
                if (rowTiles[y] != null && count < 0 && "tileB".equalsIgnoreCase(rowTiles[y].name) ||
                        rowTiles[y] != null && count > 0 && "tileR".equalsIgnoreCase(rowTiles[y].name) ||
                        rowTiles[y] != null && count == 0 && "tileG".equalsIgnoreCase(rowTiles[y].name)
                ) {
                    rowTiles[y].setCount(count);
                } else {
                    if (rowTiles[y] != null) {
                        removeSprite(rowTiles[y]);
                    }
                    if (count > 0) {
                        // Row tiles get index 0 because they are never looked up by id in tiles.
                        rowTiles[y] = new CountTile(redTile, digitSprite, this, 0, count, cols + 1, y);
                    }
                    if (count < 0) {
                        rowTiles[y] = new CountTile(blueTile, digitSprite, this, 0, count, cols + 1, y);
                    }
                    if (count == 0) {
                        rowTiles[y] = new CountTile(greenTile, digitSprite, this, 0, count, cols + 1, y);
                    }
                    addSprite(rowTiles[y]);
                }
            }
        }

        needsRedraw = true;
    }

    @Override
    public void updateSprites(float deltaTime) {
        super.updateSprites(deltaTime);
    }

    @Override
    public void drawSprites(GL10 gl) {

        // Binds the backdrop and resets the colour to opaque white before the sprites draw, so a
        // tint left in GL state does not carry over.
        GlHelper.bindTexture(backdrop, gl, GL10.GL_LINEAR);
        gl.glColor4f(1, 1, 1, 1);
        super.drawSprites(gl);
    }

    @Override
    public boolean onTouch(final int eventType, float touchX, float touchY, float dx, float dy, int pointerId) {
        switch (eventType) {
            case MotionEvent.ACTION_DOWN:
                // The cast truncates toward zero, so a touch at -0.5 also maps to column 0.
                int fromX = (int) (touchX);
                int fromY = (int) (touchY);


                if (fromX >= 0 && fromY >= 0 && fromX < cols && fromY < rows) {
                    // Neighbours are tried in the order left, right, up, down, and the first empty
                    // one becomes the target. If none is empty, the target falls back to the
                    // tapped cell, which isValidMove then rejects.
                    int toX = fromX - 1;
                    int toY = fromY;
                    if (toX < 0 || board[toX][fromY] != 0) {
                        toX = fromX + 1;
                        toY = fromY;
                        if (toX >= cols || board[toX][fromY] != 0) {
                            toX = fromX;
                            toY = fromY - 1;
                            if (toY < 0 || board[toX][toY] != 0) {
                                toX = fromX;
                                toY = fromY + 1;
                                if (toY >= rows || board[toX][toY] != 0) {
                                    toX = fromX;
                                    toY = fromY;
                                }
                            }
                        }
                    }
                    needsRedraw = true;

                    // The id is read before moveTile clears the source cell, and then the sprite
                    // animates to the empty cell.
                    if (instantMove) {
                        int tileIndex = board[fromX][fromY];
                        if (moveTile(fromX, fromY, toX, toY)) {
                            tiles[tileIndex - 1].slideTo(toX, toY, 0.2f);
                            return true;
                        }
                        return false;
                    } else {
                        // With no empty neighbour the touch is consumed without selecting
                        // anything.
                        if (!isValidMove(fromX, fromY, toX, toY)) {
                            return true;
                        }
                        // Tapping the empty cell gives id 0, so the index is -1, the check fails
                        // and nothing is selected.
                        if (board[fromX][fromY] - 1 >= 0 && board[fromX][fromY] - 1 < tiles.length) {
                            selected = tiles[board[fromX][fromY] - 1];
                            if (selected == null) return true;
                            selected.startPos.set(fromX, fromY);
                            selected.targetPos.set(toX, toY);
                            dragOffset.set(touchX - fromX, touchY - fromY);
                        }

                        return true;
                    }
                }

                return false;
            case MotionEvent.ACTION_UP:
                if (selected == null) return false;
                // Adding 0.5 and truncating rounds to the nearest cell: posX 1.6 gives 2. If the
                // tile is released nearer its start, the target equals the start, moveTile rejects
                // the move and layoutTiles snaps the sprite back.
                int toX = (int) (selected.posX + 0.5);
                int toY = (int) (selected.posY + 0.5);

                moveTile((int) selected.startPos.x, (int) selected.startPos.y, toX, toY);
                layoutTiles();
                checkSolved();
                selected = null;
                needsRedraw = true;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (selected == null) return false;
                // The tile follows the finger minus the grip offset. The axis that does not change
                // is locked, and the other is clamped between startPos and targetPos. Example:
                // start (2,1) and target (1,1) keep y at 1 and x within 1..2.
                selected.posX = touchX - dragOffset.x;
                selected.posY = touchY - dragOffset.y;
                if (selected.targetPos.x == selected.startPos.x) selected.posX = selected.targetPos.x;
                if (selected.targetPos.y == selected.startPos.y) selected.posY = selected.targetPos.y;
                if (selected.posY > Math.max(selected.targetPos.y, selected.startPos.y))
                    selected.posY = Math.max(selected.targetPos.y, selected.startPos.y);
                if (selected.posY < Math.min(selected.targetPos.y, selected.startPos.y))
                    selected.posY = Math.min(selected.targetPos.y, selected.startPos.y);
                if (selected.posX > Math.max(selected.targetPos.x, selected.startPos.x))
                    selected.posX = Math.max(selected.targetPos.x, selected.startPos.x);
                if (selected.posX < Math.min(selected.targetPos.x, selected.startPos.x))
                    selected.posX = Math.min(selected.targetPos.x, selected.startPos.x);
                needsRedraw = true;
                return false;
        }

        return false;
    }

    @Override
    public boolean loadProperties() {
        // The backdrop texture is loaded before super.loadProperties runs.
        overlay = backdrop = surfaceView.getTextureEngine().loadTexture(R.drawable.data_1);
        overlayCrop = new int[]{
                512, 461, 256, -256
        };

        if (!super.loadProperties()) return false;
        // Both dimensions default to 4 when the properties are absent.
        rows = Integer.parseInt(properties.getProperty("rows", "4"));
        cols = Integer.parseInt(properties.getProperty("cols", "4"));
        background = getSpriteByName("bg");
        float bgOffset = -0.24f;
        // The background shifts by -0.24 for fewer than 5 rows and by -0.29 otherwise; it is
        // hidden here and added to the scene later in each mode branch.
        if (rows < 5) bgOffset = -0.24f;
        else bgOffset = -0.29f;
        background.moveTo(bgOffset, bgOffset);
        background.setVisible(false);
        greenTile = getSpriteByName("tileG");
        redTile = getSpriteByName("tileR");
        blueTile = getSpriteByName("tileB");
        yellowTile = getSpriteByName("tileY");
        digitSprite = getSpriteByName("digits");

        tiles = new CountTile[rows * cols];

        mode = properties.containsKey("type") ? Integer.parseInt(properties.getProperty("type")) : 0;
        board = new int[cols][rows];
        solution = new int[cols][rows];
        // For 4x4 this assigns ids 1..15. The inner break fires when val reaches 16, so
        // board[3][3] keeps 0 as the empty cell; the outer loop then ends because y reaches rows.
        for (int y = 0, val = 1; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                board[x][y] = val++;
                solution[x][y] = board[x][y];
                if (val == rows * cols) break;
            }
        }

        switch (mode) {
            case 1:
                // Each row gets two different wire sprites, because the first pick is removed from
                // the choices before the second pick.
                Sprite[] wires = new Sprite[]{getSpriteByName("wire1"), getSpriteByName("wire2"),
                        getSpriteByName("wire3")};
                ArrayList<Sprite> choices = null;
                for (int y = 0; y < rows; y++) {
                    choices = new ArrayList<Sprite>();
                    for (int i = 0; i < 3; i++) choices.add(wires[i]);
                    int pick = (int) (Math.random() * choices.size());
                    addSprite(choices.get(pick).copyAt(0, cols - 1, y));
                    choices.remove(pick);
                    addSprite(choices.get((int) (Math.random() * choices.size())).copyAt(0, cols - 1, y));
                }
                addSprite(background);
                rowTiles = new CountTile[rows];
                rowCounts = new int[rows];
                for (int y = 0; y < rows; y++) {
                    // Keys eq_0 through eq_(rows-1) and max_number must exist: getProperty returns
                    // null for a missing key, and trim then throws a NullPointerException.
                    rowCounts[y] = Integer.parseInt(properties.getProperty("eq_" + y).trim());
                }
                int maxNumber = Integer.parseInt(properties.getProperty("max_number").trim());

                for (int y = 0; y < rows; y++) {
                    // The last row draws only cols-1 counts because its last cell is empty; the
                    // index guard below skips that cell, so arr[cols-1] is never read for it.
                    // Every row starts at a sum of zero, and tile ids match solution.
                    int[] arr = randomSignedCounts(maxNumber, rowCounts[y], y == rows - 1 ? cols - 1 : cols);
                    for (int x = 0; x < cols; x++) {
                        if (x + y * cols < rows * cols - 1) {
                            // Colour follows sign: blue for negative, red for positive, green for
                            // zero, the same mapping layoutTiles uses.
                            if (arr[x] < 0) {
                                tiles[x + y * cols] = new CountTile(blueTile, digitSprite, this, x + y * cols + 1, arr[x], x, y);
                            } else if (arr[x] > 0) {
                                tiles[x + y * cols] = new CountTile(redTile, digitSprite, this, x + y * cols + 1, arr[x], x, y);
                            } else {
                                tiles[x + y * cols] = new CountTile(greenTile, digitSprite, this, x + y * cols + 1, arr[x], x, y);
                            }
                            addSprite(tiles[x + y * cols]);
                        }
                    }
                }

                for (int i = 0; i < 100; i++)
                    for (int y = 0; y < rows; y++) {
                        int[] arr = randomSignedCounts(maxNumber, rowCounts[y], y == rows - 1 ? cols - 1 : cols);
                        for (int x = 0; x < cols; x++) {
                            if (x + y * cols < rows * cols - 1) {
                                System.out.println();
                            }
                        }
                    }
                break;
            case 0:
                addSprite(background);

                // The loop runs column by column, but ids are still computed row-major; each
                // tile's count equals its id, so it shows its own number.
                for (int x = 0; x < cols; x++) {
                    for (int y = 0; y < rows; y++) {
                        if (x + y * cols < rows * cols - 1) {
                            tiles[x + y * cols] = new CountTile(yellowTile, digitSprite, this, x + y * cols + 1, x + y * cols + 1, x, y);
                            addSprite(tiles[x + y * cols]);
                        }
                    }
                }
                break;
        }


        // Shuffling comes after all tiles exist; its layoutTiles call also creates the mode 1 row
        // tiles, since rowTiles was allocated above.
        shuffle();


        // Allows a 5-unit margin around the design area for dragging and resting.
        dragMinX = -5f;
        restMinX = -5f;
        dragMinY = -5f;
        restMinY = -5f;

        extentX = designWidth + 5;
        extentY = designHeight + 5;
        zoom = 0.9f;
        fitMode = 0;

        world.setViewMode(ControlMode.FixedScreen);
        return true;
    }

    @Override
    public void initLayout() {
        // Releases the backdrop texture and clears the overlay; updateLayout reloads the backdrop
        // and reassigns the overlay.
        Game.instance.surfaceView.getTextureEngine().releaseTexture(backdrop);
        overlay = null;
    }

    @Override
    public void updateLayout() {
        overlay = backdrop = surfaceView.getTextureEngine().loadTexture(R.drawable.data_1);
    }

    @Override
    public void onBack() {
        // Back reshuffles the current board; the guard covers calls made before loadProperties has
        // built the board.
        if (board == null) return;
        shuffle();
    }

    /**
     * A sprite that copies another sprite's source rectangle, name and frame layout, placed at a
     * cell and carrying a signed count. Only the magnitude is drawn as digits; the sign is shown
     * by the tile colour chosen at creation.
     */
    class CountTile extends Sprite {
        int count;
        int absCount;
        Sprite countDisplay;

        public CountTile(Sprite sprite, Sprite digitSprite, SpriteScreen scene, int index, int count, float x, float y) {
            // Copying the name is what lets layoutTiles match row tiles by colour name.
            super(sprite.sourceRect, sprite.name, sprite.cols, sprite.rows, sprite.width, sprite.height, index, scene);
            posX = x;
            posY = y;
            this.count = count;
            this.absCount = Math.abs(count);
            countDisplay = digitSprite;
        }

        @Override
        public void draw(GL10 gl) {
            super.draw(gl);

            // The digits are drawn over the tile, vertically centred with a small downward nudge.
            countDisplay.posX = posX;
            countDisplay.posY = posY + 0.5f - countDisplay.height / 2 - 0.03f;


            // Digit frames are indexed directly by digit value. Example: 47 draws frames 4 and 7
            // side by side, and 147 takes the three-digit path as 1, 4, 7.
            if (absCount < 10) {
                countDisplay.posX = posX + 0.5f - countDisplay.width / 2;
                GlHelper.drawSprite(gl, scene, countDisplay.frameRects[absCount], countDisplay.posX, countDisplay.posY, countDisplay.width, countDisplay.height);
            } else if (absCount < 100) {
                countDisplay.posX = posX + 0.5f - countDisplay.width + 0.04f;
                int digit = absCount / 10;
                GlHelper.drawSprite(gl, scene, countDisplay.frameRects[digit], countDisplay.posX, countDisplay.posY, countDisplay.width, countDisplay.height);
                countDisplay.posX = posX + 0.46f;
                digit = absCount - digit * 10;
                GlHelper.drawSprite(gl, scene, countDisplay.frameRects[digit], countDisplay.posX, countDisplay.posY, countDisplay.width, countDisplay.height);
            } else {
                // For 100 to 999 the digits shrink to 0.7 of their width, and three are centred
                // around the tile's middle. For 147: offset 100, tensDigit (147-100)/10 = 4,
                // unitsDigit 147-40-100 = 7.
                float widthFactor = 0.7f;
                int digit = absCount / 100;
                int offset = digit * 100;
                int tensDigit = (absCount - offset) / 10;
                float width = countDisplay.width * widthFactor;

                countDisplay.posX = posX + 0.5f - width - width / 2;
                GlHelper.drawSprite(gl, scene, countDisplay.frameRects[digit], countDisplay.posX, countDisplay.posY, width, countDisplay.height);
                countDisplay.posX = posX + 0.5f - width / 2;
                GlHelper.drawSprite(gl, scene, countDisplay.frameRects[tensDigit], countDisplay.posX, countDisplay.posY, width, countDisplay.height);
                countDisplay.posX = posX + 0.5f + width / 2;

                int unitsDigit = absCount - tensDigit * 10 - offset;
                GlHelper.drawSprite(gl, scene, countDisplay.frameRects[unitsDigit], countDisplay.posX, countDisplay.posY, width, countDisplay.height);

            }
        }

        /**
         * absCount must stay in step with count because draw reads only absCount.
         */
        public void setCount(int count) {
            this.count = count;
            this.absCount = Math.abs(count);
        }
    }
}
