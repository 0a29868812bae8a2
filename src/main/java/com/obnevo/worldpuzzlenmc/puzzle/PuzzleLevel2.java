/*
 * Runs a two-sided board game on a grid read from level properties, where cells hold 0 for empty,
 * 1 for the computer side and 2 for the touch player. A move either copies a piece into an empty
 * cell within one step or carries it up to two cells away, and every opposing piece around the
 * target then changes side through a one-second fade between swapped sprites. Touch input drives
 * side 2, and updateSprites runs side 1's move once no timer is counting down. After each move
 * endTurn and updateScore recount the pieces and decide when the game ends. onBack rebuilds the
 * board from the starting layout.
 */
package com.obnevo.worldpuzzlenmc.puzzle;

import android.view.MotionEvent;

import com.obnevo.worldpuzzlenmc.ControlMode;
import com.obnevo.worldpuzzlenmc.Game;
import com.obnevo.worldpuzzlenmc.GameScreen;
import com.obnevo.worldpuzzlenmc.GlHelper;
import com.obnevo.worldpuzzlenmc.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

// Board puzzle level: a piece clones into an adjacent cell or jumps two cells,
// converting neighbouring opponent pieces.
public class PuzzleLevel2 extends SpriteScreen {
    /**
     * Shows the count of side-1 pieces; otherText shows side 2's count. Both are drawn beside the
     * board.
     */
    com.fenmemex.TextLine movesText;
    com.fenmemex.TextLine otherText;
    /**
     * Current owner of each cell, indexed [x][y]. initGrid keeps the starting layout for onBack,
     * and a non-zero playableGrid value marks a real board cell.
     */
    byte cellGrid[][];
    byte initGrid[][];
    byte playableGrid[][];
    private Sprite greenTemplate;
    private Sprite blueTemplate;
    /**
     * The cell under the finger at the last drag event, so the tint is only rechecked when that
     * cell changes.
     */
    private int lastCellX;
    private int lastCellY;
    /**
     * Seconds left in the fade of converted pieces. The computer does not move while it is
     * positive.
     */
    private float resetTimer;
    /**
     * Seconds left before onBack restarts the board after a final score that is not a failure.
     */
    private float delayTimer;
    private float difficulty;
    private boolean finished;
    /**
     * Side whose move it is. The player is side 2 and moves first.
     */
    public int turn = 2;
    /**
     * Scratch result of bestNeighbor: {score, x, y}, with -1 in every slot when no target is
     * found.
     */
    private int[] bestMove = new int[3];
    private Comparator<? super int[]> moveOrder = new Comparator<int[]>() {
        @Override
        public int compare(int[] o1, int[] o2) {
            // Sorts move records in descending order of the score held at index 4.
            return o2[4] - o1[4];
        }
    };

    public PuzzleLevel2(int type, int id, GameScreen scene, Properties properties) {
        super(type, id, 5, scene, properties);

    }

    /**
     * Scans the 5x5 square around (x, y) for empty playable cells. A cell within one step starts
     * at 1 and a two-step cell starts at -2; each enemy around it adds 1. For example, an adjacent
     * cell next to 2 enemies scores 3, and a jump cell next to 3 enemies scores 1. The score must
     * beat the current best, so ties keep the first cell in row-major order, and scores below 0
     * never register.
     */
    private int bestNeighbor(int x, int y, int owner) {
        int i, j, score;
        bestMove[0] = -1;
        bestMove[1] = -1;
        bestMove[2] = -1;
        for (j = y - 2; j <= y + 2; j++)
            for (i = x - 2; i <= x + 2; i++) {
                if (j < 0 || j >= designHeight || i < 0 || i >= designWidth)
                    continue;
                if (cellGrid[i][j] != 0 || playableGrid[i][j] != 1)
                    continue;
                score = -2;
                if (Math.abs(x - i) <= 1 && Math.abs(y - j) <= 1) {
                    score = 1;
                }
                score += countEnemies(i, j, owner);
                if (score > bestMove[0]) {
                    bestMove[0] = score;
                    bestMove[1] = i;
                    bestMove[2] = j;
                }
            }
        return bestMove[0];
    }

    /**
     * Picks one move for the given side from the sorted list, plays it on both the sprites and
     * cellGrid, converts the neighbours and passes the turn. With no scored moves, it scores the
     * game as final instead.
     */
    private void makeAiMove(int owner) {
        ArrayList<int[]> list = collectMoves(owner);

        if (list.size() > 0) {
            // moves are sorted best first; a higher difficulty picks nearer the front
            int index = (int) (list.size() - (float) (difficulty + (Math.random() - 0.5) / 5) * list.size());

            if (index >= list.size())
                index = list.size() - 1;

            if (index < 0)
                index = 0;

            int move[] = list.get(index);
            int x1 = move[0];
            int y1 = move[1];
            int x2 = move[2];
            int y2 = move[3];

            if (x1 == -1 || y1 == -1 || x2 == -1 || y2 == -1) {
            } else {
                // Sprites sit with their centres at cell + 0.5, so the source piece is looked up
                // by its cell centre.
                Sprite sprite = findSpriteAt(x1 + 0.5f, y1 + 0.5f);
                Piece piece = (Piece) sprite;
                if (piece != null) {
                    // For a one-step move, a copy stays on the source cell and the original slides
                    // off. For a jump, the source cell is emptied.
                    if (Math.abs(x1 - x2) <= 1 && Math.abs(y1 - y2) <= 1) {
                        piece = piece.copyAt(piece.kind,
                                x1, y1);
                        addSprite(piece);
                    } else {
                        cellGrid[x1][y1] = 0;
                    }

                    piece.slideTo(x2,
                            y2, 1f);
                    cellGrid[x2][y2] = (byte) owner;
                    flipAround(x2, y2, piece.kind);

                }
            }

            // This flips the turn, so it must run before updateScore whenever a move was actually
            // made. When it has already scored the game as final, the reset is pending and the
            // score is not taken again.
            endTurn();
            if (delayTimer <= 0)
                updateScore(false);
        } else {
            updateScore(true);
        }
    }

    /**
     * Recounts pieces into the two text lines. The game becomes final when asked or when no empty
     * playable cell remains. In a final state, if side 2 has more pieces than side 1, it plays the
     * ouch sound, sets finished and opens the level menu. Otherwise it plays the other sound and
     * starts the 3-second delay that leads to onBack.
     */
    private void updateScore(boolean finalScore) {
        // Once finished is set, every later call returns here, so the failure path runs only once.
        if (finished)
            return;
        
        int emptyCount = 0;
        for (int j = 0; j < designHeight; j++)
            for (int i = 0; i < designWidth; i++) {
                if (cellGrid[i][j] == 0 && playableGrid[i][j] == 1)
                    emptyCount++;
            }

        if (emptyCount == 0)
            finalScore = true;

        int playerCount = 0;
        int otherCount = 0;
        for (int j = 0; j < designHeight; j++)
            for (int i = 0; i < designWidth; i++) {
                if (cellGrid[i][j] == 1)
                    playerCount++;
                if (cellGrid[i][j] == 2)
                    otherCount++;
            }
        movesText.setText(playerCount + "");
        otherText.setText(otherCount + "");

        if (finalScore) {
            boolean levelFailed = false;
            if (otherCount > playerCount)
                levelFailed = true;

            if (!levelFailed) {
                GameScreen.playSound(GameScreen.evilSoundId);
                delayTimer = 3f;

            }

            if (levelFailed) {
                finished = true;
                GameScreen.playSound(GameScreen.ouchSoundId);
                world.openLevelMenu();
            }
        }
    }

    private boolean isPlayable(int x, int y) {
        return x >= 0 && x < designWidth && y >= 0 && y < designHeight && playableGrid[x][y] != 0;
    }

    /**
     * A legal target differs from the source, lies within two cells on both axes, is on the board,
     * is playable and is empty.
     */
    private boolean canMoveTo(int x1, int y1, int x2, int y2) {
        if (x1 == x2 && y1 == y2)
            return false;

        if (Math.abs(x1 - x2) <= 2 && Math.abs(y1 - y2) <= 2) {

        } else {
            return false;
        }

        if (x2 < 0 || x2 >= designWidth || y2 < 0 || y2 >= designHeight || playableGrid[x2][y2] == 0 || cellGrid[x2][y2] != 0) {
            return false;
        }
        return true;
    }

    /**
     * Counts the occupied cells of the other side in the 3x3 square around (x, y), staying inside
     * the grid.
     */
    private int countEnemies(int x, int y, int owner) {

        int cnt = 0;
        for (int j = y - 1; j <= y + 1; j++)
            for (int i = x - 1; i <= x + 1; i++) {
                if (i < 0 || i >= designWidth || j < 0 || j >= designHeight)
                    continue;
                if (cellGrid[i][j] == 0 || cellGrid[i][j] == owner) continue;
                cnt++;
            }
        return cnt;

    }

    /**
     * Builds one record {fromX, fromY, toX, toY, score} for each piece of the owner, using only
     * that piece's best target, and only if that score is positive. A jump therefore needs at
     * least 3 enemies around the target. The list is then sorted best first.
     */
    private ArrayList<int[]> collectMoves(int owner) {
        ArrayList<int[]> list = new ArrayList<>();
        for (int j = 0; j < designHeight; j++)
            for (int i = 0; i < designWidth; i++) {
                if (cellGrid[i][j] == owner) {

                    int n;
                    n = bestNeighbor(i, j, owner);
                    if (n > 0) {
                        list.add(new int[]{i, j, bestMove[1], bestMove[2], n});
                    }
                }
            }
        Collections.sort(list, moveOrder);
        return list;
    }

    /**
     * Turns each opposing piece around (x, y) into the colour held at (x, y). The grid changes at
     * once, but each visible piece is hidden and gets a transparent replacement that keeps the old
     * sprite as its anchor. Setting resetTimer starts the fade that updateSprites runs.
     */
    private void flipAround(int x, int y, int owner) {
        for (int j = y - 1; j <= y + 1; j++)
            for (int i = x - 1; i <= x + 1; i++) {
                if (i < 0 || i >= designWidth || j < 0 || j >= designHeight)
                    continue;
                if (cellGrid[i][j] != 2 && cellGrid[i][j] != 1) continue;
                // The centre cell already holds the owner, so this test also skips it.
                if (cellGrid[i][j] == owner) continue;
                cellGrid[i][j] = (byte) (cellGrid[x][y] == 2 ? 2 : 1);
                float trigX, trigY;
                trigX = i + 0.5f;
                trigY = j + 0.5f;

                Piece piece = (Piece) findSpriteAt(trigX, trigY);

                if (piece != null) {
                    Piece pp;
                    if (owner == 1) {

                        pp = new Piece(greenTemplate.copy(0), this, 1, i, j);
                    } else {
                        pp = new Piece(blueTemplate.copy(0), this, 2, i, j);

                    }

                    piece.setVisible(false);
                    pp.anchor = piece;
                    pp.opacity = 0;
                    resetTimer = 1f;
                    addSprite(pp);

                    placeSprite(pp);
                }
            }

    }

    /**
     * Passes the turn. When it comes back to the player, and collectMoves finds no positive-scored
     * move for side 2, the game is scored as final.
     */
    private void endTurn() {
        turn = turn == 1 ? 2 : 1;
        if (turn == 2 && collectMoves(2).size() == 0)
            updateScore(true);
    }

    @Override
    public void updateSprites(float deltaTime) {

        // The timers take priority in this order: end-of-game delay, then fade, then the
        // computer's move. The computer waits until any conversion animation has finished.
        if (delayTimer > 0) {
            delayTimer -= deltaTime;
            if (delayTimer <= 0)
                onBack();
        } else if (resetTimer > 0) {
            resetTimer -= deltaTime;
            for (int k = 0; k <= spriteCount; k++) {
                if (sprites[k] != null) {
                    if (sprites[k] instanceof Piece) {
                        Piece piece = (Piece) sprites[k];
                        if (piece.opacity < 1 && piece.anchor != null) {
                            // Opacity rises from 0 to 1 as resetTimer counts down from 1 second.
                            piece.opacity = 1f - resetTimer;
                        }
                    }
                }
            }
            // When the fade ends, each replacement becomes fully opaque and the hidden piece it
            // anchored is removed.
            if (resetTimer <= 0) {
                for (int k = 0; k <= spriteCount; k++) {
                    if (sprites[k] != null) {
                        if (sprites[k] instanceof Piece) {
                            Piece piece = (Piece) sprites[k];
                            Piece anchor = piece.anchor;
                            {
                                if (anchor != null) {
                                    piece.opacity = 1f;
                                    removeSprite(anchor);
                                    piece.anchor = null;
                                }
                            }
                        }
                    }
                }
            }
            needsRedraw = true;
        } else if (turn == 1) {
            makeAiMove(1);
        }

        super.updateSprites(deltaTime);
    }

    @Override
    public void drawSprites(GL10 g) {

        GlHelper.bindTexture(backdrop, g, GL10.GL_LINEAR);
        g.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

        super.drawSprites(g);
        // Width of one cell on screen. Side 1's count is drawn 1.5 cells left of the board, and
        // side 2's count one cell past its right edge.
        float intW = this.getBaseWidth() / this.designWidth * world.scale;
        this.movesText.position.set(this.screenOffsetX + world.left - 1.5f * intW, this.screenOffsetY + world.top);
        this.movesText.scale = this.getSpriteScale() / this.movesText.font.size;
        this.movesText.draw(g);
        this.otherText.position.set(this.screenOffsetX + world.left + (1 + this.designWidth) * intW, this.screenOffsetY + world.top);
        this.otherText.scale = this.getSpriteScale() / this.otherText.font.size;
        this.otherText.draw(g);
    }

    /**
     * Touch coordinates are handled in cell units, so flooring them gives the cell index. Only
     * side 2's turn accepts drags.
     */
    @Override
    public boolean onTouch(int eventType, float touchX, float touchY,
                           float secondX, float secondY, int pointerId) {
        switch (eventType) {
            case MotionEvent.ACTION_DOWN:
                // A new press drops the piece of the last gesture.
                pressedSprite = null;
                Sprite sprite = findSpriteAt(touchX, touchY);
                if (sprite != null && !sprite.isAnimating() && sprite instanceof Piece) {
                    Piece piece = (Piece) sprite;
                    // Pieces of the other side, or any piece while the computer is to move, are
                    // refused with a short vibration.
                    if (piece.kind != turn || turn == 1) {
                        Game.vibrate(50);
                        break;
                    }

                    // A follower in the piece's colour stays on the starting cell as a marker
                    // while the piece is dragged.
                    if (piece.kind == 1)
                        piece.follower = new Piece(greenTemplate.copy(0), this, 1, piece.posX, piece.posY);
                    else
                        piece.follower = new Piece(blueTemplate.copy(0), this, 2, piece.posX, piece.posY);
                    addSprite(piece.follower);
                    placeSprite(piece);

                    piece.setHome(sprite.posX, sprite.posY);
                    pressedSprite = sprite;
                    // Stores the grab offset so the piece keeps its position relative to the
                    // finger instead of jumping its centre under it.
                    geometryHelper.set(touchX - sprite.posX, touchY - sprite.posY);
                    needsRedraw = true;
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressedSprite == null)
                    return false;
                pressedSprite.posX = touchX - geometryHelper.x;
                pressedSprite.posY = touchY - geometryHelper.y;

                Piece piece = (Piece) pressedSprite;
                int cellX = (int) Math.floor(touchX);
                int cellY = (int) Math.floor(touchY);

                if (cellX != lastCellX || cellY != lastCellY) {
                    if (canMoveTo((int) piece.homeX, (int) piece.homeY, cellX, cellY)) {
                        // Legal targets keep full green and blue. Illegal ones zero both channels.
                        piece.green = 1f;
                        piece.blue = 1f;
                    } else {
                        piece.green = 0f;
                        piece.blue = 0f;
                    }
                }

                if (piece.follower != null) {
                    // The follower is fully opaque while the finger is within one cell of it,
                    // which marks a copy move. It drops to half opacity when the finger is farther
                    // away, which marks a jump that empties the start cell.
                    piece.follower.opacity = Math.abs(cellX - piece.follower.posX) <= 1 && Math.abs(cellY - piece.follower.posY) <= 1 ? 1 : 0.5f;
                }

                lastCellX = cellX;
                lastCellY = cellY;
                needsRedraw = true;
                break;
            case MotionEvent.ACTION_UP:
                if (pressedSprite == null)
                    return false;
                piece = (Piece) pressedSprite;
                piece.green = 1f;
                piece.blue = 1f;
                cellX = (int) Math.floor(touchX);
                cellY = (int) Math.floor(touchY);
                // An illegal drop brings a long vibration and slides the piece back to the cell
                // where the drag began.
                if (!canMoveTo((int) piece.homeX, (int) piece.homeY, (int) Math.floor(touchX), (int) Math.floor(touchY))) {
                    Game.vibrate(200);
                    piece.slideTo(piece.homeX, piece.homeY, 0.2f);
                } else {
                    piece.posX = cellX;
                    piece.posY = cellY;

                    // Dropping within one cell of the start leaves a copy of the follower there. A
                    // longer drop clears the start cell instead.
                    if (Math.abs(piece.posX - piece.follower.posX) <= 1 && Math.abs(piece.posY - piece.follower.posY) <= 1) {
                        Piece follower = piece.follower;
                        addSprite(follower.copyAt(follower.kind, follower.posX, follower.posY));
                    } else {
                        if (isPlayable((int) piece.homeX, (int) piece.homeY))
                            cellGrid[(int) piece.homeX][(int) piece.homeY] = 0;
                    }
                    if (isPlayable((int) cellX, (int) cellY))
                        cellGrid[(int) cellX][(int) cellY] = (byte) piece.kind;
                    flipAround(cellX, cellY, piece.kind);
                    // The turn is passed before scoring so that a final result from endTurn is
                    // seen by updateScore's finished guard.
                    endTurn();
                    updateScore(false);

                }

                // The drag follower is removed on every release, legal or not.
                if (piece.follower != null) {
                    removeSprite(piece.follower);
                    piece.follower = null;
                }


                needsRedraw = true;

                break;
        }
        return false;
    }


    @Override
    public boolean loadProperties() {
        backdrop = surfaceView.getTextureEngine().loadTexture(R.drawable.data_5);

        if (super.loadProperties()) {

            // The difficulty is read from the level properties before it is assigned 1.1.
            difficulty = Float.parseFloat(this.properties.getProperty("difficulty"));
            difficulty = 1.1f;
            Sprite hole = getSpriteByName("hole");
            Sprite flat = getSpriteByName("flat");
            greenTemplate = getSpriteByName("green");
            blueTemplate = getSpriteByName("blue");
            int i, j;
            initGrid = new byte[designWidth][designHeight];
            cellGrid = new byte[designWidth][designHeight];
            playableGrid = new byte[designWidth][designHeight];

            // Each row j comes from comma-separated properties "init_j" (starting owners) and
            // "line_j" (playable flags), with one value per column.
            for (j = 0; j < designHeight; j++) {
                String s = this.properties.getProperty("init_" + j);
                String line = this.properties.getProperty("line_" + j);
                String[] array = s.split(",");
                String[] arr = line.split(",");
                for (i = 0; i < designWidth; i++) {
                    initGrid[i][j] = Byte.parseByte(array[i].trim());
                    cellGrid[i][j] = initGrid[i][j];
                    playableGrid[i][j] = Byte.parseByte(arr[i].trim());
                }

            }

            Sprite sprite;
            boolean outside;
            // Covers the board plus a 4-cell margin with tiles: "hole" copies on playable cells
            // and "flat" copies everywhere else.
            for (j = -4; j < designHeight + 4; j++)
                for (i = -4; i < designWidth + 4; i++) {
                    outside = !(j >= 0 && j < designHeight && i >= 0 && i < designWidth && playableGrid[i][j] != 0);
                    if (outside) {
                        sprite = flat.copyAt(0, i, j);
                    } else {
                        sprite = hole.copyAt(0, i, j);
                    }
                    sprite.setVisible(false);
                    addSprite(sprite);
                }

        }

        this.movesText = new com.fenmemex.TextLine(Game.font, "2", 0, 0, 1, 0f, 0.8f, 0f, 1f);
        this.otherText = new com.fenmemex.TextLine(Game.font, "2", 0, 0, 1, 0f, 0.1f, 1f, 1f);
        // Lets the view pan from -5 to 5 cells beyond the board on both axes.
        this.dragMinX = -5;
        this.restMinX = this.dragMinX;

        this.dragMinY = this.dragMinX;

        this.restMinY = this.dragMinX;
        extentX = designWidth + 5;
        extentY = designHeight + 5;

        fitMode = 0;
        this.zoom = 0.9f;
        world.setViewMode(ControlMode.FixedScreen);
        // Places the starting pieces once the grids and templates exist.
        onBack();
        return true;
    }

    @Override
    public void onExit() {
    }

    @Override
    public void initLayout() {
        // Releases the backdrop texture. updateLayout loads it again.
        Game.instance.surfaceView.getTextureEngine().releaseTexture(backdrop);

    }

    @Override
    public void updateLayout() {
        backdrop = surfaceView.getTextureEngine().loadTexture(R.drawable.data_5);
    }

    @Override
    public void onBack() {
        // Called before loadProperties has built the grids, there is nothing to reset.
        if (this.cellGrid == null) {
            return;
        }

        for (int j = 0; j < designHeight; j++)
            for (int i = 0; i < designWidth; i++) {
                cellGrid[i][j] = initGrid[i][j];
            }
        // The player moves first in every game.
        turn = 2;

        // Clears every Piece from sprite slot 1 onwards before the starting pieces are recreated
        // from the grid.
        for (int k = 1; k < sprites.length; k++)
            if (sprites[k] instanceof Piece) {
                (sprites[k]).slot = 0;
                (sprites[k]) = null;
            }

        Piece piece;

        for (int j = 0; j < designHeight; j++)
            for (int i = 0; i < designWidth; i++) {
                piece = null;

                if (cellGrid[i][j] == 1) {

                    piece = new Piece(greenTemplate.copy(0), this, 1, i, j);
                } else if (cellGrid[i][j] == 2) {
                    piece = new Piece(blueTemplate.copy(0), this, 2, i, j);
                } else continue;

                addSprite(piece);
            }

        if (movesText != null) {
            movesText.setText("2");
            otherText.setText("2");
        }
    }

    /**
     * A board piece sprite. The home fields hold the cell a drag started from, follower is the
     * marker left there during a drag, and anchor is the old sprite being faded out after a
     * conversion.
     */
    class Piece extends Sprite {
        Piece follower;
        float homeX;
        float homeY;
        Piece anchor;

        public Piece(Sprite sprite, SpriteScreen scene, int layer, float centerX, float centerY) {
            super(sprite.sourceRect, sprite.name, sprite.cols, sprite.rows, sprite.width, sprite.height, layer, scene);
            posX = centerX;
            posY = centerY;
            homeX = centerX;
            homeY = centerY;

        }

        @Override
        public void draw(GL10 g) {
            super.draw(g);
        }

        @Override
        public Piece copyAt(int layer, float centerX, float centerY) {


            // Copies keep this piece's image, and their home is set to the new position.
            return new Piece(this, this.scene, layer, centerX, centerY);
        }

        public void setHome(float posX, float posY) {
            this.homeX = posX;
            this.homeY = posY;
        }
    }
}
