/*
 * Runs a two-colour piece-spreading game on an offset hexagonal board: the touch player moves red
 * pieces (2) and a built-in opponent moves yellow ones (1). loadProperties reads the starting
 * layout and the playable mask, builds hidden tile sprites that serve as drop targets, and onBack
 * places a Checker sprite for every piece in grid. grid is the board state that both the drag
 * handler and applyMove edit, always together with the matching sprites. A move to a neighbouring
 * cell clones the piece and a move two cells away relocates it; either way spreadColor turns
 * adjacent opponents to the mover's colour with a fade timed by flashTimer. updateSprites lets the
 * opponent move only after fades end and while turn is 1, and checkEnd declares a win when red
 * outnumbers yellow at the end, or a loss that resets the board once messageTimer runs out.
 */
package com.obnevo.worldpuzzlenmc.puzzle;

import android.view.MotionEvent;

import com.obnevo.worldpuzzlenmc.ControlMode;
import com.obnevo.worldpuzzlenmc.Game;
import com.obnevo.worldpuzzlenmc.GameScreen;
import com.obnevo.worldpuzzlenmc.GlHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

public class CheckerBoard extends SpriteScreen {
    /**
     * Starts at 2, so the player moves first; endTurn toggles it between 1 and 2 after
     * every move.
     */
    public int turn = 2;
    /**
     * Starting layout read from the init_ rows; onBack copies it back into grid on every reset.
     */
    byte[][] initialGrid;
    /**
     * 1 marks a playable cell and 0 a blocked one, read from the line_ rows. Most move checks test
     * for exactly 1, while canMove and inBounds accept any non-zero value.
     */
    byte[][] playableMask;
    /**
     * Live board indexed [x][y]: 0 empty, 1 yellow, 2 red. Checker sprites mirror it, so every
     * change here has to be matched by a sprite change.
     */
    byte[][] grid;
    private Sprite yellowSprite;
    private Sprite redSprite;
    /**
     * Cell hovered at the previous drag step, -1 when over no tile; the drag tint is recomputed
     * only when the hovered cell differs from this.
     */
    private int lastTargetX;
    private int lastTargetY;
    /**
     * Time left in the colour-flip fade; while it is above zero the opponent does not move and the
     * new checkers fade in.
     */
    private float flashTimer;
    /**
     * Shows the yellow count, drawn near the right end of the top row.
     */
    com.fenmemex.TextLine leftCounter;
    /**
     * Shows the red count, drawn at the left edge of the top row.
     */
    com.fenmemex.TextLine rightCounter;
    /**
     * Scratch board reused by buildPreview on every call, so a returned preview is overwritten by
     * the next call.
     */
    byte[][] previewGrid;
    /**
     * Countdown started by a lost game; when it runs out updateSprites resets the board through
     * onBack.
     */
    private float messageTimer;
    private Sprite holeSprite;
    private Sprite flatSprite;
    /**
     * Set once the player wins; applyMove and checkEnd do nothing after that.
     */
    private boolean finished = false;

    /**
     * Grid contents and sprites are set up later by loadProperties, not here.
     */
    public CheckerBoard(int type, int id, GameScreen aWorld, Properties aValue) {
        super(type, id, 6, aWorld, aValue);

    }

    /**
     * Returns the best score for player over every piece it owns on grid. With lookAhead it
     * subtracts the opponent's best single-ply reply. out receives {startX, startY, destX, destY}
     * of the best move and may be null. Returns -100 when player has no pieces or no move.
     */
    private int findBestMove(int player, int[] out, byte[][] grid, boolean lookAhead) {
        // A candidate must score strictly above this to be recorded, so without lookahead a piece
        // with no open destination (scored -100) is never chosen.
        int bestmoves = -100;
        for (int y = 0; y < designHeight; y++)
            for (int x = 0; x < designWidth; x++) {
                if (grid[x][y] == player) {
                    // Each piece is tried on its own copy, because placeAndCapture writes its
                    // chosen move into the grid it is given.
                    byte[][] newgrid = copyGrid(grid);
                    // Gives {score, destX, destY}; only this single best destination is weighed
                    // for the piece.
                    int[] result = placeAndCapture(x, y, player, newgrid);
                    int moves = result[0];
                    if (lookAhead) {

                        // The opponent's reply is measured on the board after this move. Example:
                        // a move scoring 3 followed by a best reply scoring 2 nets 1.
                        moves -= findBestMove(player == 2 ? 1 : 2, null, copyGrid(newgrid), false);
                    }
                    // Strict comparison keeps the first piece in row-by-row scan order when two
                    // score the same.
                    if (bestmoves < moves) {
                        bestmoves = moves;
                        if (out != null) {
                            out[0] = x;
                            out[1] = y;
                            out[2] = result[1];
                            out[3] = result[2];
                        }
                    }

                }
            }
        return bestmoves;
    }

    /**
     * Linear scan for the drop-target tile with those grid coordinates; returns null for a cell
     * that got no TargetCell, such as a blocked one or one outside the board.
     */
    private TargetCell findTarget(int x, int y) {
        for (Sprite sprite : sprites) {
            if (sprite == null) {
                continue;
            }
            if (sprite instanceof TargetCell) {
                TargetCell tc = (TargetCell) sprite;
                if (tc.targetX == x && tc.targetY == y) {
                    return tc;
                }
            }
        }
        return null;
    }

    /**
     * Lists moves for player as {x, y, destX, destY, score}, sorted by descending score. A null
     * outGrid means the live grid; in that case each score is reduced by the best red reply on a
     * preview board.
     */
    private ArrayList<int[]> listMoves(int player, byte[][] outGrid) {
        boolean isUserMove = false;
        if (outGrid == null) {
            isUserMove = true;
            // Pieces are then read from the live board.
            outGrid = grid;
        }
        ArrayList<int[]> result = new ArrayList<>();
        for (int y = 0; y < designHeight; y++)
            for (int x = 0; x < designWidth; x++) {
                if (outGrid[x][y] == player) {
                    // Returns {score, destX, destY}, or {-1, -1, -1} when the piece has no open
                    // cell. Only a score above 0 is listed, so a piece whose best option is a far
                    // move with no captures is left out.
                    int[] moves = findBestJump(x, y, player, null);
                    if (moves[0] > 0) {
                        if (isUserMove) {
                            // The preview writes the move as a yellow piece at the destination,
                            // empties the start cell and turns adjacent red pieces yellow.
                            byte[][] previewGrid = buildPreview(x, y, moves[1], moves[2]);

                            // The nested call gets a non-null grid, so it builds no preview of its
                            // own and the recursion stops after one level.
                            ArrayList<int[]> opponentMoves = listMoves(2, previewGrid);
                            if (opponentMoves != null && opponentMoves.size() > 0) {
                                // Lists are sorted by descending score, so element 0 carries the
                                // top reply score.
                                int opponentReduce = opponentMoves.get(0)[4];
                                moves[0] -= opponentReduce;
                                System.out.println();
                            }
                        }
                        // Layout of each entry: start cell, destination cell, then the score at
                        // index 4 used by movesComparator.
                        result.add(new int[]{x, y, moves[1], moves[2], moves[0]});
                    }
                }
            }
        // Collections.sort is stable, so equal scores keep their scan order.
        Collections.sort(result, movesComparator);
        return result;
    }

    /**
     * Plays the AI move for player. A best score of -50 or less means no move, which counts as a
     * possible end of game. Pieces on screen and the live grid are both updated.
     */
    private void applyMove(int player) {
        if (finished) {
            return;
        }
        // Filled by findBestMove as {startX, startY, destX, destY}.
        int[] moves = new int[4];
        // The search runs on a copy, so the live grid changes only in the steps below, together
        // with the sprites.
        if (findBestMove(player, moves, copyGrid(grid), true) > -50) {
            int startx = moves[0];
            int starty = moves[1];
            int dx = moves[2];
            int dy = moves[3];
            if (startx != -1 && starty != -1 && dx != -1 && dy != -1) {
                Checker source = findChecker(startx, starty);
                if (source != null) {
                    // A step to a neighbouring cell clones the checker; a jump moves it.
                    if (isAdjacent(startx, starty, dx, dy)) {
                        // Same placement rule as the tiles: odd rows are shifted half a tile right
                        // and rows are 0.75 apart. With a tile width of 1, cell (2,3) sits at
                        // (2.5, 2.25).
                        float targetx = startx * flatSprite.width + ((starty % 2) != 0 ? flatSprite.width / 2 : 0);
                        float targety = 0.75F * starty;
                        // The copy stays on the start cell while source slides away, so the start
                        // cell keeps its piece in grid.
                        source = source.copyAt(source.kind, targetx, targety, startx, starty);
                        addSprite(source);
                    } else {
                        // A jump vacates the start cell; the sprite itself is moved by slideTo
                        // below.
                        grid[startx][starty] = 0;
                    }
                    TargetCell target = findTarget(dx, dy);
                    if (target == null) {
                        // Returns without ending the turn, so turn stays 1 and updateSprites calls
                        // applyMove again on a later frame.
                        return;
                    }
                    source.slideTo(target.posX, target.posY, 1);
                    source.gridX = dx;
                    source.gridY = dy;
                    grid[dx][dy] = (byte) player;
                    spreadColor(dx, dy, source.kind);
                }
            }
            // Hands the turn to the player; endTurn may already call checkEnd(true), and
            // checkEnd(false) afterwards still refreshes the counters unless finished was set.
            endTurn();
            checkEnd(false);
        } else {
            // No usable move: the game is judged now. turn stays 1, but checkEnd(true) always sets
            // either finished or messageTimer, so the next frames do not retry the move.
            checkEnd(true);
        }
    }

    /**
     * Flips every adjacent opposing piece on the live grid to player. Each flipped sprite is
     * replaced by a new one that fades in from opacity 0, while the old sprite is kept hidden in
     * previousChecker until the fade ends in updateSprites.
     */
    private void spreadColor(int x, int y, int player) {
        // Scans the 3x3 box and keeps the six hex neighbours through isAdjacent; the centre also
        // passes but already holds player, so it is skipped.
        for (int dy = y - 1; dy <= y + 1; dy++) {
            for (int dx = x - 1; dx <= x + 1; dx++) {
                if (dy < 0 || dy >= designHeight || dx < 0 || dx >= designWidth) {
                    continue;
                }
                if (isAdjacent(x, y, dx, dy)) {
                    // Only pieces can flip; empty cells stay empty.
                    if (grid[dx][dy] == 1 || grid[dx][dy] == 2) {
                        if (grid[dx][dy] != player) {
                            grid[dx][dy] = (byte) player;
                            // If no sprite is found for the cell, the grid value is still flipped.
                            Checker old = findChecker(dx, dy);
                            if (old != null) {
                                Checker newChecker;
                                if (player == 2) {
                                    newChecker = new Checker(redSprite.copy(0), this, 2, old.posX, old.posY, dx, dy);
                                } else {
                                    newChecker = new Checker(yellowSprite.copy(0), this, 1, old.posX, old.posY, dx, dy);
                                }
                                // The old sprite is only hidden here; updateSprites removes it
                                // once flashTimer reaches 0, while the new one fades in over that
                                // time.
                                old.setVisible(false);
                                newChecker.previousChecker = old;
                                newChecker.opacity = 0;
                                // Every flip of one move sets the same shared timer to 1, so all
                                // of them fade together.
                                flashTimer = 1;
                                addSprite(newChecker);
                                placeSprite(newChecker);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Refreshes both counters and decides the game; winSoFar true means the game is over now, and
     * a full board forces it. Example: a full board with 4 yellow and 7 red is a win; 7 yellow and
     * 4 red, or a 5 to 5 tie, is a loss that starts messageTimer.
     */
    private void checkEnd(boolean winSoFar) {
        if (finished) return;
        boolean won = false;
        int emptyCells = 0;
        for (int y = 0; y < designHeight; y++) for (int x = 0; x < designWidth; x++) {
            // Only playable empty cells count, so blocked cells are never taken as room to move.
            if (grid[x][y] == 0 && playableMask[x][y] == 1) {
                emptyCells++;
            }
        }
        if (emptyCells == 0) {
            winSoFar = true;
        }
        int yellows = 0;
        int reds = 0;
        for (int y = 0; y < designHeight; y++) for (int x = 0; x < designWidth; x++) {
            if (grid[x][y] == 2) {
                reds++;
            }
            if (grid[x][y] == 1) {
                yellows++;
            }
        }
        leftCounter.setText("" + yellows);
        rightCounter.setText("" + reds);
        if (winSoFar) {
            if (yellows < reds) {
                won = true;
            }
            if (!won) {
                GameScreen.playSound(GameScreen.evilSoundId);
                messageTimer = 3;
            }
        }
        if (won) {
            finished = true;
            GameScreen.playSound(GameScreen.ouchSoundId);
            world.openLevelMenu();
        }
    }

    /**
     * Validates a drop: the target must differ from the source, lie on the board, be playable, be
     * empty and be within two hex steps. A drop on no tile arrives as -1 coordinates, which fail
     * the bounds test.
     */
    private boolean canMove(int srcx, int srcy, int dstx, int dsty) {
        if (srcx == dstx && srcy == dsty) {
            return false;
        }
        boolean isJump = isJumpReach(srcx, srcy, dstx, dsty);

        return dstx >= 0 && dstx < designWidth && dsty >= 0 && dsty < designHeight && playableMask[dstx][dsty] != 0 && grid[dstx][dsty] == 0 && isJump;
    }

    /**
     * Scores every empty playable cell within two steps of (x,y): the captures around it, plus 1
     * if it lies within one row and one column. Unlike placeAndCapture there is no penalty for far
     * cells. Example: a near cell with 2 captures scores 3, a far one with 2 scores 2. Returns
     * {score, destX, destY}; ties keep the first cell in scan order, and a piece with no open cell
     * gets {-1, -1, -1}.
     */
    private int[] findBestJump(int x, int y, int player, byte[][] outGrid) {
        int[] bestResult = new int[]{-1, -1, -1};
        if (outGrid == null) {
            outGrid = grid;
        }
        for (int dy = (y - 2); dy <= y + 2; dy++) {
            for (int dx = (x - 2); dx <= x + 2; dx++) {
                if (dy < 0 || dy >= designHeight || dx < 0 || dx >= designWidth) {
                    continue;
                }
                if (isJumpReach(x, y, dx, dy)) {
                    if (outGrid[dx][dy] == 0 && playableMask[dx][dy] == 1) {
                        int moves = ((Math.abs(x - dx) <= 1 && Math.abs(y - dy) <= 1) ? 1 : 0) + countCaptures(dx, dy, player, outGrid);
                        if (moves > bestResult[0]) {
                            bestResult[0] = moves;
                            bestResult[1] = dx;
                            bestResult[2] = dy;
                        }
                    }
                }

            }
        }
        return bestResult;
    }

    /**
     * Sizes the copy from the array but copies designWidth by designHeight cells; every grid in
     * this class is allocated with exactly those sizes.
     */
    private byte[][] copyGrid(byte[][] grid) {
        int xl = grid.length;
        int yl = grid[0].length;
        byte[][] result = new byte[xl][yl];
        for (int y = 0; y < designHeight; y++)
            for (int x = 0; x < designWidth; x++) {
                result[x][y] = grid[x][y];
            }
        return result;
    }

    /**
     * First Checker whose grid coordinates match. During a fade the hidden old checker and its
     * replacement share a cell, and during a drag so do the piece and its ghost, so the result
     * then depends on their order in sprites.
     */
    private Checker findChecker(int x, int y) {
        for (Sprite sprite : sprites) {
            if (sprite == null) {
                continue;
            }
            if (sprite instanceof Checker) {
                Checker ch = ((Checker) sprite);
                if (ch.gridX == x && ch.gridY == y) {
                    return ch;
                }
            }
        }
        return null;
    }

    /**
     * Picks the best destination for the piece at (x,y) and plays it into outGrid. A neighbour
     * step scores 1 plus captures, a two-step jump -2 plus captures, so a step with 2 captures (3)
     * beats a jump with 4 (2). Returns {score, bx, by}; with no open cell that is {-100, 0, 0} and
     * outGrid is left unchanged. A null outGrid returns null.
     */
    private int[] placeAndCapture(int x, int y, int player, byte[][] outGrid) {
        if (outGrid == null) {
            return null;
        }
        int bestMoves = -100;
        int bx = 0;
        int by = 0;
        boolean bestIsJump = false;
        for (int dy = (y - 2); dy <= y + 2; dy++) {
            for (int dx = (x - 2); dx <= x + 2; dx++) {
                if (dy < 0 || dy >= designHeight || dx < 0 || dx >= designWidth) {
                    continue;
                }
                if (isJumpReach(x, y, dx, dy)) {
                    if (outGrid[dx][dy] == 0 && playableMask[dx][dy] == 1) {
                        boolean isJump = false;
                        int jumpPenalty = 0;
                        if (isAdjacent(x, y, dx, dy)) {
                            isJump = true;
                            jumpPenalty = 1;
                        } else {
                            jumpPenalty = -2;
                        }
                        int moves = jumpPenalty + countCaptures(dx, dy, player, outGrid);
                        // isJump is true for a neighbour step here, so an equal score prefers the
                        // step that clones.
                        if (moves > bestMoves || (moves == bestMoves && isJump)) {
                            bx = dx;
                            by = dy;
                            bestMoves = moves;
                            bestIsJump = isJump;
                        }
                    }
                }

            }
        }
        if (bestMoves > -100) {
            flipOpponents(bx, by, player, outGrid);
            outGrid[bx][by] = (byte) player;
            // A neighbour step leaves the original piece in place; only a jump empties the start
            // cell.
            if (!bestIsJump) {
                outGrid[x][y] = 0;
            }
        }
        return new int[]{bestMoves, bx, by};
    }

    /**
     * Copies the live grid into the shared previewGrid, moves the piece from src to dst as a 1 and
     * turns each 2 next to dst into 1. The start cell is cleared whether the move is a step or a
     * jump, and the field itself is returned.
     */
    private byte[][] buildPreview(int srcx, int srcy, int dstx, int dsty) {
        if (previewGrid == null) {
            previewGrid = new byte[designWidth][designHeight];
        }
        for (int y = 0; y < designHeight; y++) {
            for (int x = 0; x < designWidth; x++) {
                previewGrid[x][y] = grid[x][y];
            }
        }
        previewGrid[dstx][dsty] = 1;
        previewGrid[srcx][srcy] = 0;
        for (int y = dsty - 1; y <= dsty + 1; y++) {
            for (int x = dstx - 1; x <= dstx + 1; x++) {
                if (y < 0 || y >= designHeight || x < 0 || x >= designWidth) {
                    continue;
                }
                if (isAdjacent(dstx, dsty, x, y)) {
                    if (previewGrid[x][y] == 2) {
                        previewGrid[x][y] = 1;
                    }
                }
            }
        }
        return previewGrid;
    }

    /**
     * Counts non-empty cells holding a value other than player among the hex neighbours of (x,y);
     * a null grid means the live one. Example: for an even y, the cells at x+1 in rows y-1 and y+1
     * are skipped, the same rule as isAdjacent.
     */
    private int countCaptures(int x, int y, int player, byte[][] outGrid) {
        if (outGrid == null) {
            outGrid = grid;
        }
        int total = 0;
        for (int dy = y - 1; dy <= y + 1; dy++) {
            for (int dx = (x - 1); dx <= x + 1; dx++) {
                if (dx < 0 || dx >= designWidth || dy < 0 || dy >= designHeight) {
                    continue;
                }
                boolean ignore = ((y % 2) == 0 ? dx == x + 1 && dy != y : dx == x - 1 && dy != y);
                if (outGrid[dx][dy] != 0 && outGrid[dx][dy] != player && !ignore) {
                    total++;
                }
            }
        }
        return total;
    }

    /**
     * Like canMove's bounds test, any non-zero mask value counts as playable here.
     */
    private boolean inBounds(int x, int y) {
        return x >= 0 && x < designWidth && y >= 0 && y < designHeight && playableMask[x][y] != 0;
    }

    // Neighbours on the offset hex grid: the excluded diagonal column depends on row parity.
    private boolean isAdjacent(int x1, int y1, int x2, int y2) {
        // Example: for (3,2), an even row, the neighbours are (2,1), (3,1), (2,2), (4,2), (2,3)
        // and (3,3). The cell itself also returns true, so callers either skip it or find it
        // occupied.
        boolean ignore = ((y1 % 2) == 0 ? x2 == x1 + 1 && y1 != y2 : x2 == x1 - 1 && y1 != y2);
        return !ignore && Math.abs(x1 - x2) <= 1 && Math.abs(y1 - y2) <= 1;
    }

    /**
     * Uses the same neighbour rule as countCaptures but writes player into each counted cell, so
     * the number of flips equals countCaptures on the same grid.
     */
    private void flipOpponents(int x, int y, int player, byte[][] outGrid) {
        for (int dy = y - 1; dy <= y + 1; dy++) {
            for (int dx = (x - 1); dx <= x + 1; dx++) {
                if (dx < 0 || dx >= designWidth || dy < 0 || dy >= designHeight) {
                    continue;
                }
                boolean ignore = ((y % 2) == 0 ? dx == x + 1 && dy != y : dx == x - 1 && dy != y);
                if (outGrid[dx][dy] != 0 && outGrid[dx][dy] != player && !ignore) {
                    outGrid[dx][dy] = (byte) player;
                }
            }
        }
    }

    // Cells within two steps on the offset hex grid.
    private boolean isJumpReach(int myX, int myY, int hx, int hy)
    {
        // Of the 25 cells in the 5x5 box, 6 are excluded: four in one far column on rows plus or
        // minus 1 and 2, and two in the other far column on rows plus or minus 2. That leaves 19:
        // the cell, its 6 neighbours and a ring of 12.
        boolean ignore = (myY % 2) == 0 ? (hy != myY && hx == myX + 2) || ((hy == myY - 2 || hy == myY + 2) && hx == myX - 2) : (hy != myY && hx == myX - 2) || ((hy == myY - 2 || hy == myY + 2) && hx == myX + 2);
        return !ignore && Math.abs(myX - hx) <= 2 && Math.abs(myY - hy) <= 2;
    }

    /**
     * Toggles turn and, when it passes to the player, ends the game if listMoves finds no move for
     * red.
     */
    private void endTurn() {
        turn = turn == 2 ? 1 : 2;
        if (turn == 2 && listMoves(2, null).size() == 0) {
            checkEnd(true);
        }
    }

    @Override
    public void updateSprites(float delta) {
        // Branch order matters: a pending loss message blocks everything, a running fade blocks
        // the opponent, and only otherwise does the opponent move.
        if (messageTimer > 0) {
            messageTimer -= delta;
            if (messageTimer <= 0) {
                onBack();
            }
        } else if (flashTimer > 0) {
            flashTimer -= delta;
            for (int i = 0; i <= spriteCount; i++) {
                if (sprites[i] == null) {
                    continue;
                }
                if (sprites[i] instanceof Checker) {
                    Checker ch = (Checker) sprites[i];
                    if (ch.opacity < 1 && ch.previousChecker != null) {
                        // Example: with flashTimer at 0.25 the new checker is drawn at 0.75
                        // opacity.
                        ch.opacity = 1 - flashTimer;
                    }
                }
            }
            if (flashTimer <= 0) {
                // Once the fade ends, each replacement becomes fully opaque and the hidden sprite
                // it replaced is removed.
                for (int i = 0; i <= spriteCount; i++) {
                    if (sprites[i] == null) {
                        continue;
                    }
                    if (sprites[i] instanceof Checker) {
                        Checker ch = (Checker) sprites[i];
                        if (ch.previousChecker != null) {
                            ch.opacity = 1;

                            removeSprite(ch.previousChecker);
                            ch.previousChecker = null;
                        }
                    }
                }
            }
            needsRedraw = true;
        } else {
            if (turn == 1) {
                // applyMove switches turn to 2 when it completes a move, so the opponent moves
                // once per player move.
                applyMove(1);
            }
        }
        super.updateSprites(delta);
    }

    @Override
    public void drawSprites(GL10 gl) {
        GlHelper.bindTexture(backdrop, gl, GL10.GL_LINEAR);
        gl.glColor4f(1, 1, 1, 1);
        super.drawSprites(gl);
        // qs is the on-screen size of one design column, used to place both counters on the top
        // row.
        float qs = this.getBaseWidth() / designWidth * world.scale;
        leftCounter.position.set(screenOffsetX + world.left + (designWidth - 1.5F) * qs, screenOffsetY + world.top + qs / 2);
        leftCounter.scale = getSpriteScale() / leftCounter.font.size;
        leftCounter.draw(gl);
        rightCounter.position.set(screenOffsetX + world.left, screenOffsetY + world.top + qs / 2);
        rightCounter.scale = getSpriteScale() / rightCounter.font.size;
        rightCounter.draw(gl);
    }

    @Override
    public boolean onTouch(int event, float x, float y, float secondX, float secondY, int pointer) {
        switch (event) {
            case MotionEvent.ACTION_DOWN:
                // A new press drops the piece of the last gesture, so only a piece picked up now
                // can be dragged and dropped.
                pressedSprite = null;
                Sprite sprte = findSpriteAtExcluding(x, y, null);
                if (sprte != null && !sprte.isAnimating() && sprte instanceof Checker) {
                    Checker chkr = (Checker) sprte;
                    // Only red pieces can be picked up, and only on the player's turn; a
                    // wrong-coloured piece or the opponent's turn gives a short vibration instead.
                    if (chkr.kind == turn && turn != 1) {
                        switch (chkr.kind) {
                            case 1:
                                // nextChecker is a ghost left on the start cell while the piece is
                                // dragged; on drop it becomes the clone for a neighbour step or is
                                // discarded.
                                chkr.nextChecker = new Checker(yellowSprite.copy(0), this, 1, chkr.posX, chkr.posY, chkr.gridX, chkr.gridY);
                                addSprite(chkr.nextChecker);
                                break;
                            default:
                                chkr.nextChecker = new Checker(redSprite.copy(0), this, 2, chkr.posX, chkr.posY, chkr.gridX, chkr.gridY);
                                addSprite(chkr.nextChecker);
                                break;
                        }
                        placeSprite(chkr);
                        // Remembers where to slide back if the drop is refused.
                        chkr.setDragPosition(sprte.posX, sprte.posY);
                        pressedSprite = sprte;
                        // Keeps the finger's offset within the sprite, so the piece does not snap
                        // to the touch point when it moves.
                        geometryHelper.set(x - sprte.posX, y - sprte.posY);
                        needsRedraw = true;
                        return true;
                    }
                    Game.vibrate(50);
                }
                return false;
            case MotionEvent.ACTION_UP:
                if (pressedSprite == null) {
                    return false;
                }
                Checker source = (Checker) pressedSprite;
                source.green = 1;
                source.blue = 1;
                // Drop targets are the hidden tile sprites made in loadProperties.
                Sprite activeSpite = findHiddenSpriteAt(x, y);
                int dx = -1;
                int dy = -1;
                float targetPosX = source.posX;
                float targetPosY = source.posY;
                if (activeSpite instanceof TargetCell) {
                    TargetCell tc = (TargetCell) activeSpite;
                    dx = tc.targetX;
                    dy = tc.targetY;
                    targetPosX = tc.posX;
                    targetPosY = tc.posY;
                }
                // With no tile under the finger dx and dy stay -1, so canMove refuses and the
                // piece slides home.
                if (!canMove(source.gridX, source.gridY, dx, dy)) {
                    Game.vibrate(200);
                    source.slideTo(source.dragStartX, source.dragStartY, 0.2F);
                } else {
                    source.posX = targetPosX;
                    source.posY = targetPosY;
                    // A neighbour drop leaves a lasting copy of the ghost behind, which is the
                    // clone; a farther drop vacates the start cell.
                    if (isAdjacent(source.nextChecker.gridX, source.nextChecker.gridY, dx, dy)) {
                        addSprite(source.nextChecker.copyAt(source.nextChecker.kind, source.nextChecker.posX, source.nextChecker.posY, source.nextChecker.gridX, source.nextChecker.gridY));
                    } else {
                        if (inBounds(source.gridX, source.gridY)) {
                            grid[source.gridX][source.gridY] = 0;
                        }
                    }
                    if (inBounds(dx, dy)) {
                        grid[dx][dy] = (byte) source.kind;
                        source.gridX = dx;
                        source.gridY = dy;
                    }
                    // Colour spread, turn handover and end check run in the same order as in
                    // applyMove.
                    spreadColor(dx, dy, source.kind);
                    endTurn();
                    checkEnd(false);
                }
                // The ghost is removed in every case; a kept clone was added as a separate copy.
                if (source.nextChecker != null) {
                    removeSprite(source.nextChecker);
                    source.nextChecker = null;
                }
                needsRedraw = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressedSprite == null) {
                    return false;
                }
                pressedSprite.posX = x - geometryHelper.x;
                pressedSprite.posY = y - geometryHelper.y;
                source = (Checker) pressedSprite;
                Sprite sprite = findHiddenSpriteAt(x, y);
                int nx = -1;
                int ny = -1;
                if (sprite instanceof TargetCell) {
                    TargetCell tc = (TargetCell) sprite;
                    nx = tc.targetX;
                    ny = tc.targetY;
                }

                // The tint changes only when a new cell is hovered: green and blue 0 leave the
                // piece red-tinted for a refused target, and 1 restores it for an allowed one.
                if (nx != lastTargetX || ny != lastTargetY) {
                    if (!canMove(source.gridX, source.gridY, nx, ny)) {
                        source.green = 0;
                        source.blue = 0;
                    } else {
                        source.green = 1;
                        source.blue = 1;
                    }
                }
                if (source.nextChecker != null) {
                    // A fully opaque ghost shows the start piece will stay (neighbour step); half
                    // opacity shows it will move away.
                    boolean apaque = isAdjacent(source.nextChecker.gridX, source.nextChecker.gridY, nx, ny);
                    source.nextChecker.opacity = apaque ? 1 : 0.5F;
                }
                lastTargetX = nx;
                lastTargetY = ny;
                break;
            default:
                return false;
        }
        needsRedraw = true;
        return false;
    }

    @Override
    public boolean loadProperties() {
        backdrop = surfaceView.getTextureEngine().loadTexture(com.obnevo.worldpuzzlenmc.R.drawable.data_6);
        if (super.loadProperties()) {
            Float.parseFloat(properties.getProperty("difficulty"));

            holeSprite = getSpriteByName("hole");
            flatSprite = getSpriteByName("flat");
            yellowSprite = getSpriteByName("yell");
            redSprite = getSpriteByName("reds");
            initialGrid = new byte[designWidth][designHeight];
            grid = new byte[designWidth][designHeight];
            playableMask = new byte[designWidth][designHeight];
            // Each row y needs both an init_y and a line_y key with at least designWidth
            // comma-separated numbers; a missing key, a short row or a non-number throws.
            for (int y = 0; y < designHeight; y++) {
                String values = properties.getProperty("init_" + y);
                String[] tokens = values.split(",");
                values = properties.getProperty("line_" + y);
                String[] slotTokens = values.split(",");
                for (int x = 0; x < designWidth; x++) {
                    initialGrid[x][y] = Byte.parseByte(tokens[x].trim());
                    grid[x][y] = initialGrid[x][y];
                    playableMask[x][y] = Byte.parseByte(slotTokens[x].trim());
                }
            }

            // Tiles cover a margin of four cells around the board: cells outside it or blocked get
            // a flat tile, playable cells a TargetCell carrying its grid coordinates.
            for (int y = -4; y < designHeight + 4; y++) {
                for (int x = -4; x < designWidth + 4; x++) {
                    Sprite tile = null;
                    boolean isCovered = y < 0 || y >= designHeight || x < 0 || x >= designWidth || playableMask[x][y] == 0;
                    if (isCovered) {
                        tile = flatSprite.copyAt(0, x * flatSprite.width + ((y % 2) != 0 ? flatSprite.width / 2 : 0), y * 0.75F);
                    } else {
                        tile = new TargetCell(holeSprite, this, 0, x * flatSprite.width + ((y % 2) != 0 ? flatSprite.width / 2 : 0), y * 0.75F, x, y);
                    }
                    if (isCovered) {
                        flatSprite.opacity = (float) ((Math.random() / 2) + 0.5);
                    }
                    // onTouch finds drop targets with findHiddenSpriteAt, which relies on these
                    // tiles being hidden.
                    tile.setVisible(false);
                    addSprite(tile);
                }
            }
        }

        // Both counters start at "3", the same text onBack writes on every reset.
        leftCounter = new com.fenmemex.TextLine(Game.font, "3", 0, 0, 1, 1, 0.85f, 0, 1);
        rightCounter = new com.fenmemex.TextLine(Game.font, "3", 0, 0, 1, 1, 0.10f, 0, 1);
        dragMinX = -10;
        restMinX = -10;
        dragMinY = -10;
        restMinY = -10;
        extentX = designWidth + 5;
        extentY = designHeight + 5;
        fitMode = 0;

        zoom = 1.2F;
        scrollX = 1;
        scrollY = 1;
        world.setViewMode(ControlMode.FixedScreen);
        // Places the checkers for the starting layout; the counters exist by now, so they are
        // reset too.
        onBack();
        return true;
    }

    @Override
    public void onExit() {
        ;
    }

    @Override
    public void initLayout() {
        // The backdrop is released here and loaded again in updateLayout.
        Game.instance.surfaceView.getTextureEngine().releaseTexture(backdrop);
    }

    @Override
    public void updateLayout() {
        backdrop = surfaceView.getTextureEngine().loadTexture(com.obnevo.worldpuzzlenmc.R.drawable.data_6);
    }

    @Override
    public void onBack() {
        // Nothing to reset before loadProperties has built the grids.
        if(grid == null){
            return;
        }
        for (int y = 0; y < designHeight; y++) for (int x = 0; x < designWidth; x++) {
            grid[x][y] = initialGrid[x][y];
        }
        // The player moves first in every game.
        turn = 2;
        // Drops every Checker, including drag ghosts and hidden old sprites, before fresh ones are
        // built from the restored grid.
        for (int i = 1; i < sprites.length; i++) {
            if (sprites[i] instanceof Checker) {
                sprites[i].slot = 0;
                sprites[i] = null;
            }
        }
        for (int y = 0; y < designHeight; y++) {
            for (int x = 0; x < designWidth; x++) {
                Sprite sprite;
                float px = x * flatSprite.width + ((y % 2) != 0 ? flatSprite.width / 2 : 0);
                float py = y * 0.75F;
                if (grid[x][y] == 1) {
                    sprite = new Checker(yellowSprite.copy(0), this, 1, px, py, x, y);
                } else if (grid[x][y] == 2) {
                    sprite = new Checker(redSprite.copy(0), this, 2, px, py, x, y);
                } else {
                    continue;
                }
                addSprite(sprite);
            }
        }
        if (leftCounter != null) {
            leftCounter.setText("3");
            rightCounter.setText("3");
        }
    }

    /**
     * Orders moves by descending score at index 4; scores stay small, so the subtraction cannot
     * overflow.
     */
    private Comparator<? super int[]> movesComparator = new Comparator<int[]>() {
        @Override
        public int compare(int[] left, int[] right) {
            return right[4] - left[4];
        }
    };

    /**
     * A piece sprite tied to one grid cell, with links to its drag ghost and to the sprite it
     * replaces during a fade.
     */
    class Checker extends Sprite {

        float dragStartX;
        float dragStartY;
        int gridX;
        int gridY;
        Checker nextChecker;
        Checker previousChecker;

        /**
         * The drag start is set to the creation position, so a refused drop returns there until
         * setDragPosition moves it.
         */
        public Checker(Sprite template, SpriteScreen scene, int color, float x, float y, int gx, int gy) {
            super(template.sourceRect, template.name, template.cols, template.rows, template.width, template.height, color, scene);
            posX = x;
            posY = y;
            dragStartX = x;
            dragStartY = y;
            gridX = gx;
            gridY = gy;
        }

        /**
         * Builds a new checker with this one's look; zindex fills the same constructor slot that
         * other callers fill with the piece kind.
         */
        public Checker copyAt(int zindex, float x, float y, int px, int py) {
            return new Checker(this, scene, zindex, x, y, px, py);
        }

        @Override
        public void draw(GL10 gl) {
            super.draw(gl);
        }

        public void setDragPosition(float x, float y) {
            this.dragStartX = x;
            this.dragStartY = y;
        }
    }

    ;

    /**
     * Drop-target tile for one playable cell: targetX and targetY are its grid coordinates, posX
     * and posY its screen position, which onTouch copies onto a dropped piece.
     */
    class TargetCell extends Sprite {
        int targetX;
        int targetY;

        public TargetCell(Sprite template, SpriteScreen scene, int color, float x, float y, int px, int py) {
            super(template.sourceRect, template.name, template.cols, template.rows, template.width, template.height, color, scene);
            posX = x;
            posY = y;
            targetX = px;
            targetY = py;
        }
    }

    ;
}
