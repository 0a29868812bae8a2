/*
 * Runs a grid puzzle in which figures are dragged between cells until the board matches a target
 * layout. loadProperties reads the board rows, rule flags and figure templates from properties. It
 * then builds the tiled background and places figures on and beside the board, while the state
 * array records which figure kind sits in each cell. onTouch picks a figure on press and previews
 * legality while dragging. On release it asks canMove, updates state, the attack mask and the move
 * count, then calls checkWin. checkWin either opens the level menu, resets through onBack, or arms
 * a timer that updateSprites counts down before resetting.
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

/**
 * Cell contents are held twice, as Figure sprites with positions and as kind values in state;
 * every path that moves or removes a figure (release, jump capture, onBack) updates both, and the
 * in-board checks of canMove and computeMoveMask read only state.
 */
public class FigureBoard extends SpriteScreen {
    // board arrays are indexed [x][y] and allocated in loadProperties once board size is known.
    byte[][] initState;
    /**
     * Layout to reach; checkWin also accepts it mirrored left-right, top-bottom or both when
     * mirrorCheck is set.
     */
    byte[][] targetState;
    /**
     * Nonzero marks a playable cell; canMove refuses any in-board target whose value is 0, and
     * loadProperties draws such cells with the ghost tiles.
     */
    byte[][] lines;
    /**
     * Live board: the kind of the figure in each cell, 0 for empty; starts as a copy of initState
     * and is restored from it by onBack.
     */
    byte[][] state;
    /**
     * Cells attacked by the figures now on the board, 1 or 0; null until computeMoveMask first
     * runs, which happens only on an accepted release with highlightTarget or checkEmptyFill set.
     */
    byte[][] moveMask;
    /**
     * When set, drag previews and releases refuse a target that a figure of the other group could
     * reach.
     */
    boolean underAttack;
    /**
     * When set, off-board cells are valid targets while no other figure is there, and in-board
     * moves skip the movement pattern except during the attack scan.
     */
    boolean moveOutside;
    boolean mirrorCheck;
    /**
     * When set, drawSprites marks every empty attacked cell.
     */
    boolean highlightTarget;
    /**
     * When set, the attack scan counts figures of both groups, not only the opposite one.
     */
    boolean underAllAttack;
    /**
     * When set, the level also counts as solved once every figure stands on the board.
     */
    boolean putAll;
    /**
     * When set, the level is solved when every empty cell is attacked and every figure is on the
     * board.
     */
    boolean checkEmptyFill;
    /**
     * 0, 1 or 2 from move_rules; picks the pattern of kinds 2 and 6 (any other value lets them
     * make no move), and 2 also turns on jump captures, the (2, 2) start rule, per-figure move
     * counting and the dead-end reset.
     */
    private int moveRules;
    /**
     * One template drawn many times per frame by moving it before each draw.
     */
    private Sprite targetSprite;
    /**
     * Figure moved last under moveRules 2; a move is counted only when a different figure is
     * picked.
     */
    private Figure lastFigure;
    com.fenmemex.TextLine movesText;
    /**
     * Cell under the finger at the previous ACTION_MOVE, so legality is recomputed only on
     * entering a new cell.
     */
    int prevX;
    int prevY;
    private boolean showMoves;
    /**
     * Position of the move counter in cells, scaled to screen units in drawSprites.
     */
    private float movesX;
    private float movesY;
    /**
     * Move limit; checkWin resets the level once moveCount passes it while showMoves is on.
     */
    private int minMoves;
    private int moveCount;
    /**
     * Stack of moves for the undo check, each row {fromX, fromY, moveOrder}; sized minMoves + 1,
     * enough because checkWin resets before moveCount can exceed minMoves at the next push.
     */
    private int[][] moveHistory;
    /**
     * Figure captured by a jump, kept until pendingTimer runs out; the 0.4 delay outlasts its 0.2
     * slide off the board.
     */
    private Sprite pendingSprite;
    private float pendingTimer;
    /**
     * Templates indexed by kind 1 to 12 from sprites fig_1 to fig_12; index 0 stays null, and any
     * kind used in init rows or out_figures needs its template.
     */
    Figure[] figureTypes = new Figure[13];
    /**
     * Every figure created at load, in moveOrder order; onBack rebuilds the board from this list.
     */
    ArrayList<Figure> figures = new ArrayList<Figure>();
    /**
     * Set by the first accepted press; under moveRules 2 it lifts the rule that the first figure
     * picked must stand at (2, 2).
     */
    public boolean started = false;
    /**
     * Counts down to an automatic onBack after checkWin finds no move left.
     */
    private float resetTimer;

    public FigureBoard(int type, int id, GameScreen scene, Properties properties) {
        super(type, id, 12, scene, properties);
    }

    /**
     * Tests against the board proper; the extra ring of tiles and the out-figure columns lie
     * outside it.
     */
    private boolean inBounds(int x, int y) {
        return x >= 0 && x < designWidth && y >= 0 && y < designHeight;
    }

    /**
     * Decides whether figure f may go from cell (x1, y1) to (x2, y2) in stages: off-board targets,
     * occupied or unplayable cells, the movement pattern, then the optional attack scan.
     * captureOnly makes the pattern apply even with moveOutside, which the scan itself relies on.
     */
    private boolean canMove(Figure f, int x1, int y1, int x2, int y2, boolean withAttackCheck, boolean captureOnly) {
        // Off the board only moveOutside matters, and the cell must hold no other figure; f itself
        // is excluded so dropping it back on its own off-board spot still works.
        if (!inBounds(x2, y2)) {
            if (moveOutside && findHitSpriteExcluding(x2 + 0.5f, y2 + 0.5f, f) != null) {
                return false;
            }
            return moveOutside;
        }
        // Releasing on the start cell is accepted so the figure simply stays; any other occupied
        // or unplayable cell is refused.
        if (state[x2][y2] != 0 || lines[x2][y2] == 0) {
            if (x1 == x2 && y1 == y2) {
                return true;
            }
            return false;
        }
        boolean moveRuleOk = true;
        // With moveOutside an ordinary move skips the pattern, so any empty playable cell is fine;
        // captureOnly restores the pattern for the attack scan.
        if (!moveOutside || captureOnly) {
            // layers 2 and 6 follow moveRules, layers 1 and 5 move diagonally, others cannot move
            switch (f.kind) {
                case 2:
                case 6:
                    switch (moveRules) {
                        // Rule 0: a straight step of one or two cells; (3, 3) to (3, 5) passes,
                        // (3, 3) to (4, 4) fails.
                        case 0:
                            if ((x1 == x2 || y1 == y2) && Math.abs(x1 - x2) <= 2 && Math.abs(y1 - y2) <= 2) {
                                moveRuleOk = true;
                            } else {
                                moveRuleOk = false;
                            }
                            break;
                        // Rule 2: a jump of exactly two cells, straight or diagonal, over its
                        // midpoint; from (2, 2) to (2, 4) the midpoint is (2, 3), and from (0, 0)
                        // to (2, 2) it is (1, 1).
                        case 2:
                            if ((x1 == x2 || y1 == y2) && (Math.abs(x1 - x2) == 2 || Math.abs(y1 - y2) == 2)) {
                                moveRuleOk = true;
                            } else {
                                moveRuleOk = false;
                            }
                            if (!moveRuleOk) {
                                moveRuleOk = Math.abs(x1 - x2) == Math.abs(y1 - y2) && Math.abs(y1 - y2) == 2;
                            }
                            if (moveRuleOk) {
                                // a jump is only allowed over an occupied cell
                                int mx = x1 == x2 ? x2 : Math.min(x1, x2) + 1;
                                int my = y1 == y2 ? y2 : Math.min(y1, y2) + 1;
                                moveRuleOk = state[mx][my] != 0;
                            }
                            break;
                        // Rule 1: straight moves of up to two cells, or a horizontal move of
                        // exactly three when the cells between are filled.
                        case 1:
                            if (x1 == x2 || y1 == y2) {
                                moveRuleOk = true;
                            } else {
                                moveRuleOk = false;
                            }
                            if (moveRuleOk) {
                                moveRuleOk = Math.abs(x1 - x2) <= 2 && Math.abs(y1 - y2) <= 2;
                                if (!moveRuleOk) {
                                    // Only a horizontal distance of three is tried; the target is
                                    // empty, so three hits among the four cells from min to max x
                                    // mean the source and both cells between are filled, while
                                    // vertical moves of three stay refused.
                                    if (Math.abs(x1 - x2) == 3) {
                                        int hits = 0;
                                        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
                                            if (state[x][y2] != 0) {
                                                hits++;
                                            }
                                        }
                                        moveRuleOk = hits == 3;
                                    }
                                }
                            }
                            break;
                        default:
                            moveRuleOk = false;
                            break;
                    }
                    break;

                case 1:
                case 5:
                    // Any diagonal distance with no check of the cells passed over; (1, 1) to (4,
                    // 4) passes.
                    moveRuleOk = Math.abs(x1 - x2) == Math.abs(y1 - y2);
                    break;
                default:
                    moveRuleOk = false;
                    break;
            }
        }
        if (!moveRuleOk) {
            return false;
        }
        // The target is refused if a figure of the other group could move onto it; kinds below 7
        // form one group and 7 and above the other.
        if (withAttackCheck) {
            return !canAnyFigureMove(f, x2, y2, f.kind < 7);
        }
        return moveRuleOk;
    }

    /**
     * Scans every cell for a figure other than attacker that could move to (targetX, targetY)
     * under its pattern. upperOnly selects figures of kind above 6, otherwise those below 7, and
     * underAllAttack lets every figure through; each candidate is tested with captureOnly so
     * moveOutside cannot skip the pattern.
     */
    private boolean canAnyFigureMove(Sprite attacker, int targetX, int targetY, boolean upperOnly) {
        for (int y = 0; y < designHeight; y++) {
            for (int x = 0; x < designWidth; x++) {
                Sprite hit = findHitSpriteExcluding(x + 0.5f, y + 0.5f, attacker);
                if (hit != null) {
                    Figure f = (Figure) hit;
                    if ((upperOnly && f.kind > 6) || (!upperOnly && f.kind < 7) || underAllAttack) {
                        if (canMove(f, x, y, targetX, targetY, false, true)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Rebuilds moveMask from scratch: every cell some figure attacks is set to 1, and with
     * highlightTarget drawSprites highlights those cells while they are empty. The two values of
     * each pair share one pattern, such as 2 and 8.
     */
    private void computeMoveMask() {
        // A fresh array each call, so attacks of figures that moved away do not linger in
        // drawSprites or checkWin.
        moveMask = new byte[designWidth][designHeight];
        for (int y = 0; y < designHeight; y++) {
            for (int x = 0; x < designWidth; x++) {
                if (state[x][y] != 0) {
                    // Values 1 and 7 match no case and mark nothing.
                    switch (state[x][y]) {
                        // Kinds 2 and 8: the whole row and column, empty cells only, passing over
                        // figures in between.
                        case 2:
                        case 8:
                            for (int i = 0; i < designWidth; i++) {
                                if (state[i][y] == 0) {
                                    moveMask[i][y] = 1;
                                }
                            }
                            for (int i = 0; i < designHeight; i++) {
                                if (state[x][i] == 0) {
                                    moveMask[x][i] = 1;
                                }
                            }
                            break;
                        // Kinds 3 and 9: the eight knight offsets kept inside the board, set
                        // whether or not the cell is occupied; at (0, 0) only (2, 1) and (1, 2)
                        // survive the bounds checks.
                        case 3:
                        case 9:
                            if (x + 2 < designWidth && y + 1 < designHeight) {
                                moveMask[x + 2][y + 1] = 1;
                            }
                            if (x + 2 < designWidth && y - 1 >= 0) {
                                moveMask[x + 2][y - 1] = 1;
                            }
                            if (x - 2 >= 0 && y + 1 < designHeight) {
                                moveMask[x - 2][y + 1] = 1;
                            }
                            if (x - 2 >= 0 && y - 1 >= 0) {
                                moveMask[x - 2][y - 1] = 1;
                            }
                            if (x + 1 < designWidth && y + 2 < designHeight) {
                                moveMask[x + 1][y + 2] = 1;
                            }
                            if (x + 1 < designWidth && y - 2 >= 0) {
                                moveMask[x + 1][y - 2] = 1;
                            }
                            if (x - 1 >= 0 && y + 2 < designHeight) {
                                moveMask[x - 1][y + 2] = 1;
                            }
                            if (x - 1 >= 0 && y - 2 >= 0) {
                                moveMask[x - 1][y - 2] = 1;
                            }
                            break;
                        // Kinds 4 and 10: all four diagonals to the board edge, not blocked by
                        // figures; i = 0 also marks the figure's own cell.
                        case 4:
                        case 10:
                            for (int i = 0; i < Math.min(designWidth, designHeight); i++) {
                                if (x + i < designWidth && y + i < designHeight)
                                    moveMask[x + i][y + i] = 1;
                                if (x + i < designWidth && y - i >= 0)
                                    moveMask[x + i][y - i] = 1;
                                if (x - i >= 0 && y - i >= 0)
                                    moveMask[x - i][y - i] = 1;
                                if (x - i >= 0 && y + i < designHeight)
                                    moveMask[x - i][y + i] = 1;
                            }
                            break;
                        // Kinds 5 and 11: the diagonals of 4 and 10 plus the row and column of 2
                        // and 8.
                        case 5:
                        case 11:
                            for (int i = 0; i < Math.min(designWidth, designHeight); i++) {
                                if (x + i < designWidth && y + i < designHeight)
                                    moveMask[x + i][y + i] = 1;
                                if (x + i < designWidth && y - i >= 0)
                                    moveMask[x + i][y - i] = 1;
                                if (x - i >= 0 && y - i >= 0)
                                    moveMask[x - i][y - i] = 1;
                                if (x - i >= 0 && y + i < designHeight)
                                    moveMask[x - i][y + i] = 1;
                            }
                            for (int i = 0; i < designWidth; i++) {
                                if (state[i][y] == 0) {
                                    moveMask[i][y] = 1;
                                }
                            }
                            for (int i = 0; i < designHeight; i++) {
                                if (state[x][i] == 0) {
                                    moveMask[x][i] = 1;
                                }
                            }
                            break;
                        case 6:
                        case 12:
                            // All eight surrounding cells, empty cells only.
                            for (int i = y - 1; i <= y + 1; i++) {
                                for (int j = x - 1; j <= x + 1; j++) {
                                    if (j >= 0 && j < designWidth && i >= 0 && i < designHeight && state[j][i] == 0) {
                                        moveMask[j][i] = 1;
                                    }
                                }
                            }
                            break;
                    }
                }
            }
        }
        // Forces a redraw so the highlight follows the new mask.
        needsRedraw = true;
    }

    /**
     * Judges the board after each accepted move. Past the move limit it resets at once; otherwise
     * the enabled tests (exact target, mirrors, empty-fill, putAll) are tried in turn while none
     * has passed, and a pass opens the level menu. Under moveRules 2 an unsolved board with no
     * legal move arms resetTimer with 2.
     */
    private void checkWin() {
        // With minMoves 5, the sixth counted move resets the level before any win test.
        if (showMoves && moveCount > minMoves) {
            GameScreen.playSound(GameScreen.evilSoundId);
            onBack();
            return;
        }
        int checkCount = 0;
        boolean isFilled = true;
        for (int y = 0; y < designHeight; y++) {
            for (int x = 0; x < designWidth; x++) {
                if (state[x][y] != targetState[x][y]) {
                    isFilled = false;
                    break;
                }
            }
        }
        // Left-right mirror: cell x is compared with designWidth - x - 1, so on an 8-wide board x
        // = 0 pairs with 7.
        if (!isFilled && mirrorCheck) {
            isFilled = true;
            for (int y = 0; y < designHeight; y++) {
                for (int x = 0; x < designWidth; x++) {
                    if (state[x][y] != targetState[designWidth - x - 1][y]) {
                        isFilled = false;
                        break;
                    }
                }
            }
        }
        // Top-bottom mirror, with the same pairing on rows.
        if (!isFilled && mirrorCheck) {
            isFilled = true;
            for (int y = 0; y < designHeight; y++) {
                for (int x = 0; x < designWidth; x++) {
                    if (state[x][y] != targetState[x][designHeight - y - 1]) {
                        isFilled = false;
                        break;
                    }
                }
            }
        }
        // Both axes flipped, which is the target turned half a turn.
        if (!isFilled && mirrorCheck) {
            isFilled = true;
            for (int y = 0; y < designHeight; y++) {
                for (int x = 0; x < designWidth; x++) {
                    if (state[x][y] != targetState[designWidth - x - 1][designHeight - y - 1]) {
                        isFilled = false;
                        break;
                    }
                }
            }
        }
        // moveMask is current here because the release path recomputes it whenever checkEmptyFill
        // is set; solved when no empty cell lies outside the mask and the occupied cells number
        // exactly figures.size(), so every figure is on the board.
        if (!isFilled && checkEmptyFill) {
            isFilled = true;
            checkCount = 0;
            for (int y = 0; y < designHeight; y++) {
                for (int x = 0; x < designWidth; x++) {
                    if (moveMask[x][y] == 0 && state[x][y] == 0) {
                        isFilled = false;
                        break;
                    }
                    if (state[x][y] != 0) {
                        checkCount++;
                    }
                }
            }
            if (isFilled && checkCount != figures.size()) {
                isFilled = false;
            }
        }
        // Reads only sprite positions, not state; each figure must lie in [0, designWidth) by [0,
        // designHeight).
        if (putAll && !isFilled) {
            isFilled = true;
            for (int i = 0; i < spriteCount; i++) {
                if (sprites[i] != null && sprites[i] instanceof Figure) {
                    if ((sprites[i].posX < 0 || sprites[i].posX >= this.designWidth) || sprites[i].posY < 0 || sprites[i].posY >= designHeight) {
                        isFilled = false;
                        break;
                    }
                }
            }
        }
        // Dead-end test: looks for any figure that canMove accepts toward a cell within two steps
        // in each direction; finding none plays the sound and arms resetTimer.
        if (!isFilled && moveRules == 2) {
            boolean canContinue = false;
            for (int y = 0; y < designHeight; y++) {
                for (int x = 0; x < designWidth; x++) {
                    if (state[x][y] != 0) {
                        for (int hy = y - 2; hy <= y + 2; hy++) {
                            for (int hx = x - 2; hx <= x + 2; hx++) {
                                if (x != hx || y != hy) {
                                    // The figure is looked up at the center of the source cell (x,
                                    // y), and canMove runs without the attack scan.
                                    Sprite p = findSpriteAtExcluding(x + 0.5f, y + 0.5f, null);
                                    if (p != null) {
                                        canContinue = canMove((Figure) p, x, y, hx, hy, false, false);
                                        if (canContinue) {
                                            break;
                                        }
                                    }
                                }
                            }
                            if (canContinue) {
                                break;
                            }
                        }
                    }
                    if (canContinue) {
                        break;
                    }
                }
                if (canContinue) {
                    break;
                }
            }
            if (!canContinue) {
                GameScreen.playSound(GameScreen.evilSoundId);
                resetTimer = 2;
            }
        }
        // Solved: play the sound and open the level menu.
        if (isFilled) {
            GameScreen.playSound(GameScreen.ouchSoundId);
            world.openLevelMenu();
        }
    }

    @Override
    public void updateSprites(float dt) {
        // A jump's captured figure is removed only after pendingTimer runs out, counted down by dt
        // each frame.
        if (pendingSprite != null && pendingTimer > 0) {
            pendingTimer -= dt;
            if (pendingTimer <= 0) {
                removeSprite(pendingSprite);
                pendingSprite = null;
            }
        }
        // checkWin's dead-end case resets the board here once its timer elapses.
        if (resetTimer > 0) {
            resetTimer -= dt;
            if (resetTimer <= 0) {
                onBack();
            }
        }
        super.updateSprites(dt);
    }

    @Override
    public void drawSprites(GL10 gl) {
        GlHelper.bindTexture(backdrop, gl, GL10.GL_LINEAR);
        gl.glColor4f(1f, 1f, 1f, 1f);
        super.drawSprites(gl);
        // The loop names are swapped: x walks rows and y walks columns, so moveMask[y][x] still
        // reads [column][row]; the one targetSprite is moved and drawn again for each empty
        // attacked cell.
        if (highlightTarget && moveMask != null) {
            for (int x = 0; x < designHeight; ++x) {
                for (int y = 0; y < designWidth; ++y) {
                    if (moveMask[y][x] != 0 && state[y][x] == 0) {
                        targetSprite.posX = y;
                        targetSprite.posY = x;
                        targetSprite.draw(gl);
                    }
                }
            }
        }
        // Places the counter: with base width 800 and designWidth 8 a cell is 100 units, at
        // world.scale 0.5 it is 50, so movesX 9 puts the text 450 right of screenOffsetX plus
        // world.left.
        if (showMoves) {
            float tileSize = getBaseWidth() / designWidth;
            float tileScale = tileSize * world.scale;
            movesText.position.x = screenOffsetX + world.left + movesX * tileScale;
            movesText.position.y = screenOffsetY + world.top + movesY * tileScale;
            // Dividing by font.size makes the drawn size follow getSpriteScale whatever the font
            // size.
            movesText.scale = getSpriteScale() / movesText.font.size;
            movesText.draw(gl);
        }
    }

    @Override
    public boolean onTouch(int actionType, float x, float y, float dx, float dy, int pointerIndex) {
        switch (actionType) {
            case MotionEvent.ACTION_DOWN: {
                // A new press drops the figure of the last gesture.
                pressedSprite = null;
                Sprite p = findSpriteAt(x, y);
                // ACTION_DOWN is press: it records where the figure started in lastX and lastY, and the
                // grab offset so dragging keeps the finger point.
                if (p != null && !p.isAnimating() && p instanceof Figure) {
                    Figure f = (Figure) p;

                    // the first move of this rule set must start from cell (2, 2)
                    if (moveRules == 2 && !started) {
                        // A wrong first pick vibrates for 50 and is ignored without setting
                        // started, so the next press is checked again.
                        if (p.posX != 2f || p.posY != 2f) {
                            Game.vibrate(50);
                            return false;
                        }
                    }
                    started = true;
                    placeSprite(p);
                    // lastX and lastY take the figure's current position, the cell every drag
                    // preview and the release measure from.
                    f.setGridPosition(p.posX, p.posY);
                    pressedSprite = p;
                    // geometryHelper keeps the finger's offset inside the figure; ACTION_MOVE
                    // subtracts it.
                    geometryHelper.set(x - p.posX, y - p.posY);
                    needsRedraw = true;
                    return true;
                }
                return false;
            }
            // ACTION_UP is release: the figure snaps to the floored cell if canMove agrees, or slides
            // back to its start.
            case MotionEvent.ACTION_UP: {
                // A release with no figure held, such as after a refused press, does nothing.
                if (pressedSprite == null) {
                    return false;
                }
                Figure f = (Figure) pressedSprite;
                // Clears the drag tint left by ACTION_MOVE whatever the outcome.
                f.scaleFactor = 1f;
                f.green = 1f;
                int lastX = (int) f.lastX;
                int lastY = (int) f.lastY;
                // The target is the cell under the finger, not the figure's drawn position; floor
                // keeps negative coordinates in the cell to the left, so -0.3 gives -1.
                int targetX = (int) Math.floor(x);
                int targetY = (int) Math.floor(y);
                // Refused: vibrate for 200 and slide back to lastX, lastY over 0.2.
                if (!canMove(f, lastX, lastY, targetX, targetY, underAttack, false)) {
                    Game.vibrate(200);
                    f.slideTo(f.lastX, f.lastY, 0.2f);
                } else {
                    targetX = (int) Math.floor(x);
                    targetY = (int) Math.floor(y);
                    f.posX = targetX;
                    f.posY = targetY;
                    // Dropping on the start cell records no move and skips checkWin.
                    if (f.posX == f.lastX && f.posY == f.lastY) {
                        needsRedraw = true;
                        return true;
                    }
                    // A figure coming from off the board has no cell to clear, and one leaving the
                    // board takes none.
                    if (inBounds((int) f.lastX, (int) f.lastY)) {
                        state[(int) f.lastX][(int) f.lastY] = 0;
                    }
                    if (inBounds(targetX, targetY)) {
                        state[targetX][targetY] = (byte) f.kind;
                    }
                    // The mask is rebuilt after state changes because checkEmptyFill reads it in
                    // checkWin.
                    if (highlightTarget || checkEmptyFill) {
                        computeMoveMask();
                    }
                    if (moveRules == 2) {
                        // Chained moves of one figure count as one: moves A, A, B, A end with a
                        // count of 2, since the first has no previous figure and the second
                        // repeats A.
                        if (lastFigure != null && lastFigure != pressedSprite)
                            moveCount++;
                        lastFigure = f;
                        // a jump over a figure removes the jumped figure
                        if (Math.abs(f.lastX - targetX) == 2 || Math.abs(f.lastY - targetY) == 2) {
                            // Midpoint found as in canMove; the figure there slides off the board
                            // in the mover's row, right past the edge when targetX is 2 or more,
                            // otherwise to column -1.
                            int hitX = (int) (f.lastX == targetX ? targetX : Math.min(f.lastX, targetX) + 1);
                            int hitY = (int) (f.lastY == targetY ? targetY : Math.min(f.lastY, targetY) + 1);
                            pendingSprite = findSpriteAtExcluding(hitX + 0.5f, hitY + 0.5f, null);
                            placeSprite(pendingSprite);
                            if (pendingSprite != null) {
                                pendingSprite.slideTo(targetX >= 2 ? this.designWidth + 1 : -1, f.posY, 0.2f);
                                // state is cleared at once so later moves and checkWin see the
                                // cell empty, while the sprite waits 0.4 for removal.
                                state[hitX][hitY] = 0;
                                pendingTimer = 0.4f;
                            }
                        }
                    } else if (showMoves) {
                        // moving the same figure straight back undoes the last move
                        if (moveCount > 0 && moveHistory[moveCount - 1][2] == f.moveOrder && moveHistory[moveCount - 1][0] == targetX && moveHistory[moveCount - 1][1] == targetY) {
                            --moveCount;
                        } else {
                            // Pushes the source cell and moveOrder; the index stays within
                            // minMoves because checkWin resets once moveCount passes minMoves.
                            moveHistory[moveCount][0] = (int) f.lastX;
                            moveHistory[moveCount][1] = (int) f.lastY;
                            moveHistory[moveCount][2] = f.moveOrder;
                            ++moveCount;
                        }
                    }
                    if (showMoves) {
                        movesText.setText("" + moveCount);
                    }
                    // Runs only after state, mask and counter all reflect the move.
                    checkWin();
                }
            }
            break;
            // ACTION_MOVE is drag: the figure follows the finger, and its scaleFactor and green are set to 0
            // over an illegal target, 1 over a legal one. This is computed only when the cell
            // changes.
            case MotionEvent.ACTION_MOVE: {
                if (pressedSprite == null) {
                    return false;
                }
                // Follows the finger minus the grab offset stored on ACTION_DOWN.
                pressedSprite.posX = x - geometryHelper.x;
                pressedSprite.posY = y - geometryHelper.y;
                Figure f = (Figure) pressedSprite;
                int targetX = (int) Math.floor(x);
                int targetY = (int) Math.floor(y);
                if (targetX != prevX || targetY != prevY) {
                    if (!canMove(f, (int) f.lastX, (int) f.lastY, (int) Math.floor(x), (int) Math.floor(y), underAttack, false)) {
                        f.scaleFactor = 0;
                        f.green = 0;
                    } else {
                        f.scaleFactor = 1f;
                        f.green = 1f;
                    }
                }
                prevX = targetX;
                prevY = targetY;
            }
            break;
            default:
                return false;
        }
        // Each handled case reaches here after its break; only the early returns above skip it.
        needsRedraw = true;
        return false;
    }

    @Override
    public boolean loadProperties() {
        backdrop = surfaceView.getTextureEngine().loadTexture(R.drawable.data_4);
        if (super.loadProperties()) {
            // A flag is on only for the exact text "true"; an absent key leaves it off.
            underAttack = "true".equals(properties.getProperty("under_atack"));
            moveOutside = "true".equals(properties.getProperty("move_outside"));
            mirrorCheck = "true".equals(properties.getProperty("mirror_check"));
            highlightTarget = "true".equals(properties.getProperty("highlight_target"));
            putAll = "true".equals(properties.getProperty("put_all"));
            underAllAttack = "true".equals(properties.getProperty("under_all_atack"));
            checkEmptyFill = "true".equals(properties.getProperty("check_empty_fill"));
            showMoves = "true".equals(properties.getProperty("show_moves"));
            // A missing move_rules gives 0; a non-number throws NumberFormatException.
            moveRules = Integer.parseInt(properties.getProperty("move_rules", "0"));

            if (showMoves) {
                movesText = new com.fenmemex.TextLine(Game.font, "0", 0, 0, 1);
                movesX = Float.parseFloat(properties.getProperty("moves_x", "0"));
                movesY = Float.parseFloat(properties.getProperty("moves_y", "0"));
                minMoves = Integer.parseInt(properties.getProperty("min_moves", "0"));
                moveHistory = new int[minMoves + 1][3];
            }

            // Tile templates looked up by name; black_g and white_g are drawn at half opacity as
            // the ghost tiles for unplayable or off-board cells.
            Sprite black = getSpriteByName("black");
            Sprite white = getSpriteByName("white");
            Sprite blackGhost = getSpriteByName("black_g");
            blackGhost.opacity = 0.5f;
            Sprite whiteGhost = getSpriteByName("white_g");
            whiteGhost.opacity = 0.5f;
            Sprite mid = getSpriteByName("mid");

            targetSprite = getSpriteByName("target");
            if (targetSprite != null) {
                targetSprite.additive = true;
            }
            initState = new byte[this.designWidth][designHeight];
            targetState = new byte[this.designWidth][designHeight];
            state = new byte[this.designWidth][designHeight];
            lines = new byte[this.designWidth][designHeight];
            byte[][] tiles = new byte[this.designWidth][designHeight];
            // Each row y comes from keys init_y, finish_y and line_y as comma-separated bytes, so
            // a missing key or a row shorter than designWidth throws; tile_y rows are read only
            // when tile_0 exists.
            for (int y = 0; y < designHeight; y++) {
                String[] init = properties.getProperty("init_" + y).split(",");
                String[] target = properties.getProperty("finish_" + y).split(",");
                String[] line = properties.getProperty("line_" + y).split(",");
                String[] tileLine = null;
                if (properties.getProperty("tile_0") != null) {
                    tileLine = properties.getProperty("tile_" + y).split(",");
                }
                for (int x = 0; x < this.designWidth; x++) {
                    initState[x][y] = Byte.parseByte(init[x].trim());
                    state[x][y] = initState[x][y];
                    targetState[x][y] = Byte.parseByte(target[x].trim());
                    lines[x][y] = Byte.parseByte(line[x].trim());
                    if (tileLine != null) {
                        tiles[x][y] = Byte.parseByte(tileLine[x].trim());
                    }
                }
            }
            // Only names fig_1 to fig_12 are tried; a missing name leaves that slot null.
            for (int i = 1; i < 13; i++) {
                Sprite figure = getSpriteByName("fig_" + i);
                if (figure != null)
                    figureTypes[i] = new Figure(figure, this, figure.kind, 0, 0);
            }

            // Background tiles cover the board plus four cells on every side, so a 6 by 4 board
            // gets 14 by 12 tiles.
            for (int y = -4; y < designHeight + 4; y++) {
                for (int x = -4; x < this.designWidth + 4; x++) {
                    Sprite newSprite = null;
                    // The || stops before lines[x][y] when x or y is off the board, so the index
                    // stays valid.
                    boolean outside = (y < 0 || y >= designHeight || x < 0 || x >= this.designWidth || lines[x][y] == 0);
                    // Tile values 1 to 5 pick a template; 0 or any other value falls back to the
                    // checkerboard.
                    if (tiles != null && inBounds(x, y) && tiles[x][y] != 0) {
                        switch (tiles[x][y]) {
                            case 1:
                                newSprite = black.copyAt(0, x, y);
                                break;
                            case 2:
                                newSprite = white.copyAt(0, x, y);
                                break;
                            case 3:
                                newSprite = blackGhost.copyAt(0, x, y);
                                break;
                            case 4:
                                newSprite = whiteGhost.copyAt(0, x, y);
                                break;
                            case 5:
                                newSprite = mid.copyAt(0, x, y);
                                break;
                            default:
                                break;
                        }
                    }
                    if (newSprite == null) {
                        // White where x and y share parity, black otherwise, with ghost versions
                        // outside; Java's % gives -1 for odd negatives, so the pattern still
                        // alternates across column and row -1.
                        if (x % 2 == 0 && y % 2 == 0 || x % 2 != 0 && y % 2 != 0) {
                            newSprite = outside ? whiteGhost.copyAt(0, x, y) : white.copyAt(0, x, y);
                        } else {
                            newSprite = outside ? blackGhost.copyAt(0, x, y) : black.copyAt(0, x, y);
                        }
                    }
                    // Off-board tiles grow more opaque with horizontal distance from the board
                    // center: on an 8-wide board x = -1 gives 0.2 + 5 * 0.07 = 0.55 and x = -4
                    // gives 0.76.
                    if (!inBounds((int) newSprite.posX, (int) newSprite.posY)) {
                        newSprite.opacity = 0.2f;
                        newSprite.opacity += Math.abs(this.designWidth / 2f - newSprite.posX) * 0.07f;
                    }
                    newSprite.setVisible(false);
                    addSprite(newSprite);
                }
            }
            // moveOrder numbers figures from 1 in row-major order of initState, then continues
            // through out_figures; the undo check tells figures apart by it.
            int counter = 1;
            for (int y = 0; y < designHeight; y++) {
                for (int x = 0; x < this.designWidth; x++) {
                    if (initState[x][y] != 0) {
                        Figure sprite = figureTypes[initState[x][y]].copyAt(initState[x][y], x, y);
                        sprite.moveOrder = counter++;
                        figures.add(sprite);
                        addSprite(sprite);
                    }
                }
            }
            // out_figures fill column -1 top to bottom, then column designWidth, then designWidth
            // + 1 and so on; with designHeight 3 and five entries they land at (-1, 0), (-1, 1),
            // (-1, 2), (designWidth, 0), (designWidth, 1).
            if (properties.getProperty("out_figures") != null) {
                String[] outFigures = properties.getProperty("out_figures").split(",");
                int x = -1;
                int y = 0;
                for (String f : outFigures) {
                    byte t = Byte.parseByte(f.trim());
                    Figure figure = figureTypes[t];
                    Figure sprite = figure.copyAt(t, x, y++);
                    sprite.moveOrder = counter++;
                    figures.add(sprite);
                    addSprite(sprite);
                    if (y == designHeight) {
                        y = 0;
                        if (x == -1) {
                            x = this.designWidth;
                        } else {
                            x++;
                        }
                    }
                }
            }
        }
        // Scroll and rest limits reach five cells past each edge, one more than the tile ring.
        dragMinX = -5;
        restMinX = -5;
        dragMinY = -5;
        restMinY = -5;
        extentX = designWidth + 5;
        extentY = designHeight + 5;
        fitMode = 0;
        zoom = 0.9f;
        world.setViewMode(ControlMode.FixedScreen);
        return true;
    }

    @Override
    public void onExit() {

    }

    @Override
    public void initLayout() {
        // Releases the backdrop texture; updateLayout loads it again.
        Game.instance.surfaceView.getTextureEngine().releaseTexture(backdrop);
    }

    @Override
    public void updateLayout() {
        backdrop = surfaceView.getTextureEngine().loadTexture(R.drawable.data_4);
    }

    /**
     * Restores the starting position: cancels both timers and any pending capture, copies
     * initState into state, clears the mask and move counter, and puts every figure back at
     * startX, startY.
     */
    @Override
    public void onBack() {
        pendingSprite = null;
        pendingTimer = 0;
        resetTimer = 0;
        if (state != null && initState != null) {
            for (int y = 0; y < designHeight; y++) {
                for (int x = 0; x < this.designWidth; x++) {
                    state[x][y] = initState[x][y];
                    if (moveMask != null) {
                        moveMask[x][y] = 0;
                    }
                }
            }
            moveCount = 0;
            if (movesText != null) {
                movesText.setText("0");
            }
            // Every figure is removed before any is added back, which also brings back figures a
            // jump took off the screen.
            for (Figure figure : figures) {
                figure.sliding = false;
                removeSprite(figure);
            }
            for (Figure figure : figures) {
                addSprite(figure);
                figure.posX = figure.startX;
                figure.posY = figure.startY;
            }
            needsRedraw = true;
        }
    }


    /**
     * A draggable piece copied from a template sprite; startX and startY keep its load position
     * for onBack, lastX and lastY the cell where the current drag began, and moveOrder its number
     * in the undo history.
     */
    class Figure extends Sprite {
        float startX;
        float startY;
        float lastX;
        float lastY;
        int moveOrder;

        public Figure(Sprite sprite, SpriteScreen scene, int layer, float x, float y) {
            super(sprite.sourceRect, sprite.name, sprite.cols, sprite.rows, sprite.width, sprite.height, layer, scene);
            this.posX = x;
            this.posY = y;
            this.startX = x;
            this.startY = y;
            this.lastX = x;
            this.lastY = y;
            // Layers above 6 draw additively.
            this.additive = layer > 6;
        }

        @Override
        public Figure copyAt(int kind, float x, float y) {
            return new Figure(this, scene, kind, x, y);
        }

        @Override
        public void draw(GL10 gl) {
            super.draw(gl);
        }

        /**
         * Updates only the drag origin; startX and startY keep the load position.
         */
        public void setGridPosition(float x, float y) {
            this.lastX = x;
            this.lastY = y;
        }
    }
}
