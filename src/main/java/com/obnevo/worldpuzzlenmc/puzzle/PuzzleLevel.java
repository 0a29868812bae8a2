/*
 * Plays a game of Nim on a grid of coin sprites. loadProperties reads the stacks from the level
 * properties into cells and coinGrid, and keeps each stack's coin count in word 0 of a BitArray.
 * The player marks coins in a single stack by touch, then releases on the hand icon, which calls
 * endTurn. endTurn removes marked coins, recounts heights and, on the computer's turn, marks the
 * computer's reply using the nim sum. updateSprites animates those coins for one second and then
 * calls endTurn again, so awaitingInput flips on every call and play returns to the player. A
 * computer move that takes the whole last stack leads, after a two-second delay, to onBack, which
 * rebuilds the starting layout from coinGrid.
 */
package com.obnevo.worldpuzzlenmc.puzzle;

import android.view.MotionEvent;

import com.obnevo.worldpuzzlenmc.ControlMode;
import com.obnevo.worldpuzzlenmc.Game;
import com.obnevo.worldpuzzlenmc.GameScreen;
import com.obnevo.worldpuzzlenmc.GlHelper;
import com.obnevo.worldpuzzlenmc.R;
import com.obnevo.worldpuzzlenmc.support.BitArray;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

public class PuzzleLevel extends SpriteScreen {

    /**
     * Coin sprite cloned from the "coins" template, keeping its source rectangle, frame grid and
     * size but with its own kind and position; kind is the value onTouch decodes back into cell
     * indices.
     */
    class Coin extends Sprite {

        public Coin(Sprite template, SpriteScreen screen, int kind, float x, float y) {
            super(template.sourceRect, template.name, template.cols, template.rows, template.width, template.height, kind, screen);
            posX = x;
            posY = y;
        }

        @Override
        public void draw(GL10 gl) {
            super.draw(gl);
        }

        public void setStage(int i) {
        }
    }

    /**
     * stackCount is the number of stacks (second index of cells) and stackCapacity the cells per
     * stack (first index).
     */
    private int stackCount;
    private int stackCapacity;
    /**
     * Offsets added to every coin's position, read from the shiftx and shifty properties.
     */
    private float shiftX;
    private float shiftY;
    /**
     * Seconds left of the one-second coin drop; reaching zero ends the turn or, after a final
     * move, starts endTime.
     */
    private float dropTime;
    /**
     * Two-second countdown after the computer's final move; when it expires, onBack resets the
     * level.
     */
    private float endTime;

    // Sorts columns by height, tallest first
    private class ColumnComparator implements Comparator<int[]> {
        @Override
        public int compare(int[] a, int[] b) {
            return b[1] - a[1];
        }
    }

    private Comparator<? super int[]> columnSorter = new ColumnComparator();
    /**
     * Height of each stack, held in word 0 of an 8-bit BitArray so the nim sum can be taken with
     * xor and bits can be tested by index; rebuilt from cells after every turn.
     */
    BitArray[] columnStacks;

    /**
     * Cell state indexed [cell in stack][stack]: 0 empty, 1 coin, 2 coin marked for removal this
     * turn.
     */
    byte[][] cells;
    /**
     * Coins whose drop animation updateSprites must start on its next tick; set to null once
     * started.
     */
    private Coin[] fallingCoins;
    /**
     * Coin sprite for every cell that held 1 at load; entries stay non-null after removal so
     * onBack can restore them.
     */
    Coin[][] coinGrid;

    private Sprite handIcon;
    Sprite lastMoved;
    /**
     * Coin flashed red when the player touches a stack other than the one being taken from;
     * highlightTime times its fade back to white.
     */
    Sprite highlighted;
    Sprite background;
    float highlightTime;
    /**
     * Set when the computer takes the whole last stack, so the end of the drop starts the reset
     * delay instead of calling endTurn again.
     */
    private boolean finalMove;

    /**
     * True while the player may mark coins; endTurn toggles it, so its calls alternate between the
     * player's end of turn and the end of the computer's drop.
     */
    private boolean awaitingInput = true;

    public PuzzleLevel(int type, int id, GameScreen game, Properties properties) {
        super(type, id, 18, game, properties);
    }

    /**
     * Finishes whichever move is pending. The computer's reply is only marked here; updateSprites
     * animates it and calls endTurn again to remove the coins.
     */
    private void endTurn() {
        awaitingInput = !awaitingInput;

        for (int x = 0; x < stackCount; x++)
            for (int y = 0; y < stackCapacity; y++) {
                if (cells[y][x] == 2) {
                    coinGrid[y][x].setFrame(0);
                    removeSprite(coinGrid[y][x]);
                    cells[y][x] = 0;
                }
            }
        // Heights are recounted from cells rather than adjusted, which also replaces the bits the
        // nim-sum branch flips directly in columnStacks.
        for (int x = 0; x < stackCount; x++) {
            int i = 0;
            for (int y = 0; y < stackCapacity; y++) {
                i += cells[y][x] != 0 ? 1 : 0;
            }
            columnStacks[x].setWord(0, i);
        }
        // Dimmed because no coins remain marked.
        handIcon.opacity = 0.2f;

        needsRedraw = true;

        // Computer's turn
        if (!awaitingInput) {
            int col = -1;
            int nonEmptyCount = 0;
            for (int i = 0; i < stackCount; i++) {
                if (stackHeight(i) > 0) {
                    nonEmptyCount++;
                    col = i;
                }
            }

            // With no stack left, the player's move took the last coin; with one stack left, the
            // computer marks every coin in it and sets finalMove.
            if (nonEmptyCount == 0 || nonEmptyCount == 1) {
                if (nonEmptyCount == 0) {
                    GameScreen.playSound(GameScreen.ouchSoundId);
                    world.openLevelMenu();
                } else {
                    int remaining = stackHeight(col);
                    fallingCoins = new Coin[remaining];
                    // Scans the stack from its far end toward index 0, marking nonzero cells and
                    // filling fallingCoins from the back, and stops once the count reaches zero;
                    // the two loops below work the same way.
                    for (int row = stackCapacity - 1; row >= 0; row--) {
                        if (cells[row][col] != 0) {
                            fallingCoins[--remaining] = coinGrid[row][col];
                            cells[row][col] = 2;
                        }
                        if (remaining == 0) {
                            break;
                        }
                    }
                    finalMove = true;
                    dropTime = 1;
                }
            } else {
                // Nim sum of all column heights
                BitArray xor = columnStacks[0].copy();
                for (int cl = 1; cl < stackCount; cl++) {
                    xor.xor(columnStacks[cl]);
                }
                // A zero nim sum means any move leaves it nonzero; for heights 3, 5 and 6, 3^5 is
                // 6 and 6^6 is 0.
                boolean symmetric = xor.words[0] == 0;

                if (symmetric) {
                    // No winning move: take a random number of coins from a random tall column
                    int[][] heights = new int[stackCount][2];
                    int n = 0;
                    for (int i = 0; i < stackCount; i++) {
                        heights[i][0] = i;
                        heights[i][1] = stackHeight(i);
                        // n counts stacks with at least two coins; after the tallest-first sort
                        // these sit at indices 0 to n-1, so ndx picks one of them.
                        if (heights[i][1] > 1) {
                            n++;
                        }
                    }
                    Arrays.sort(heights, columnSorter);
                    int ndx = (int) (Math.random() * n);
                    int column = heights[ndx][0];
                    // Takes between 1 and height-1 coins, so the chosen stack is never emptied;
                    // for height 5 the result is 1 to 4. If n is 0, the tallest stack has one
                    // coin, the random term is multiplied by 0, and exactly one coin is taken.
                    int toRemove = (int) (Math.random() * (heights[ndx][1] - 1)) + 1;
                    fallingCoins = new Coin[toRemove];
                    for (int row = stackCapacity - 1; row >= 0; row--) {
                        if (cells[row][column] != 0) {
                            fallingCoins[--toRemove] = coinGrid[row][column];
                            cells[row][column] = 2;
                        }
                        if (toRemove == 0) {
                            break;
                        }
                    }
                    dropTime = 1;
                } else {
                    // Reduce the column holding the highest set bit so the nim sum becomes zero
                    int highestBit = 8;
                    while (highestBit >= 0) {
                        if (xor.isSet(highestBit)) {
                            break;
                        } else {
                            highestBit--;
                        }
                    }
                    int highestColumn = -1;
                    // The first stack with that bit set gets smaller when xored with the sum,
                    // because clearing that bit outweighs any lower bits turning on.
                    for (int column = 0; column < stackCount; column++) {
                        if (columnStacks[column].isSet(highestBit)) {
                            highestColumn = column;
                            break;
                        }
                    }
                    int num = columnStacks[highestColumn].words[0];
                    if (highestColumn >= 0) {
                        // Flipping each bit set in the sum turns height h into h xor sum. For
                        // heights 1, 2 and 4 the sum is 7; bit 2 picks the stack of 4, and 4 xor 7
                        // is 3, so one coin is taken, leaving 1, 2, 3 with sum 0.
                        for (int i = 8; i >= 0; i--) {
                            if (xor.isSet(i)) {
                                columnStacks[highestColumn].flip(i);
                            }
                        }
                    }
                    // Coins to mark: old height minus new height.
                    num = num - columnStacks[highestColumn].words[0];
                    fallingCoins = new Coin[num];
                    for (int row = stackCapacity - 1; row >= 0; row--) {
                        if (cells[row][highestColumn] != 0) {
                            fallingCoins[--num] = coinGrid[row][highestColumn];
                            cells[row][highestColumn] = 2;
                        }
                        if (num == 0) {
                            break;
                        }
                    }
                    dropTime = 1;
                    System.out.println();
                }
            }
        }
    }

    /**
     * Reads the count last stored by endTurn or loadProperties, not cells directly.
     */
    int stackHeight(int column) {
        return columnStacks[column].words[0];
    }

    @Override
    public void updateSprites(float time) {
        // highlightTime starts at 1, so the fade begins at once: green and blue rise as 1 -
        // highlightTime, giving (1, 0.75, 0.75) with 0.25 s left, and are set back to white at
        // zero.
        if (highlightTime > 0) {
            highlightTime -= time;
            if (highlightTime <= 1) {
                highlighted.setColor(1, 1 - highlightTime, 1 - highlightTime, 1);
            }
            if (highlightTime <= 0) {
                highlighted.setColor(1, 1, 1, 1);
            }
            needsRedraw = true;
        }
        // setAnimation is started once for the queued coins, and the list is cleared to avoid
        // restarting it. When the timer ends, the sweep in endTurn runs, or the computer's
        // winning move plays its sound and starts a 2-second delay before the reset.
        if (dropTime > 0) {
            dropTime -= time;
            if (fallingCoins != null) {
                for (Coin fallingCoin : fallingCoins) fallingCoin.setAnimation(0, 10, 0.05f);
                fallingCoins = null;
            }
            if (dropTime <= 0) {
                if (!finalMove) {
                    endTurn();
                } else {
                    GameScreen.playSound(GameScreen.evilSoundId);
                    endTime = 2;
                }
            }
        }
        if (endTime > 0) {
            endTime -= time;
            if (endTime <= 0) {
                onBack();
            }
        }
        super.updateSprites(time);
    }

    @Override
    public void drawSprites(GL10 gl) {
        if (backdrop != null) {
            GlHelper.bindTexture(backdrop, gl, GL10.GL_LINEAR);
            // Resets the GL color so drawing that follows starts from opaque white rather than the
            // last color set.
            gl.glColor4f(1, 1, 1, 1);
        }
        super.drawSprites(gl);
    }

    @Override
    public boolean onTouch(int event, float x, float y, float dx, float dy, int pointerId) {
        // During the computer's move, touches go only to the base screen, so the player can't mark
        // coins or end the turn.
        if (!awaitingInput) {
            return super.onTouch(event, x, y, dx, dy, pointerId);
        } else {
            // Finds the stack that already holds marked coins, or -1 if none. Only the inner loop
            // breaks, so the last such stack would be chosen, but onTouch lets marks exist in one
            // stack only.
            int column = -1;
            for (int i = 0; i < stackCount; i++) {
                for (int j = 0; j < stackCapacity; j++) {
                    if (cells[j][i] == 2) {
                        column = i;
                        break;
                    }
                }
            }
            switch (event) {
                case MotionEvent.ACTION_DOWN:
                    Sprite touched = findSpriteAt(x, y);
                    handIcon.opacity = column != -1 ? 1 : 0.2f;
                    // Pressing the icon only shows its pressed frame; the turn ends on release
                    // over it.
                    if (touched == handIcon) {
                        handIcon.setFrame(1);
                        return true;
                    } else if (touched != null && touched instanceof Coin) {
                        // A coin's kind encodes col + row*100, so 203 means column 3, row 2. This
                        // relies on fewer than 100 of whatever the col loop counts.
                        int coinCol = ((Coin) touched).kind / 100;
                        int coinRow = ((Coin) touched).kind - coinCol * 100;
                        // Touching a coin outside the marked stack flashes it red instead of
                        // marking it, first restoring the color of any earlier flash.
                        if (coinCol != column && column != -1) {
                            // Coins may only be taken from one column per turn
                            if (highlighted != null) {
                                highlighted.setColor(1, 1, 1, 1);
                            }
                            highlighted = touched;
                            touched.setColor(1, 0, 0, 1);
                            highlightTime = 1;
                        } else {
                            // Toggles the mark: an unmarked coin becomes 2 and animates frames 0
                            // to 10, and a marked one returns to 1 and plays 10 back to 0.
                            // Unmarking every coin lets the player switch stacks.
                            if (cells[coinRow][coinCol] == 1) {
                                cells[coinRow][coinCol] = 2;
                                ((Coin) touched).setAnimation(0, 10, 0.03f);
                                ((Coin) touched).setStage(2);
                            } else {
                                cells[coinRow][coinCol] = 1;
                                ((Coin) touched).setAnimation(10, 0, 0.03f);
                                ((Coin) touched).setStage(1);
                            }
                            lastMoved = touched;
                        }
                        needsRedraw = true;
                        return true;
                    }
                    // Touches on other sprites or on empty space aren't consumed.
                    return false;
                case MotionEvent.ACTION_UP:
                    handIcon.opacity = column != -1 ? 1 : 0.2f;
                    handIcon.setFrame(0);

                    // Ending the turn needs at least one marked coin and a release over the hand
                    // icon, so sliding off the icon cancels.
                    if (column != -1 && findSpriteAt(x, y) == handIcon) {
                        endTurn();
                        return true;
                    }
            }
            return false;
        }
    }

    @Override
    public boolean loadProperties() {
        if (Game.lowQuality) {
            // halveCrop is set here only in low-resolution mode.
            halveCrop = true;
            backdrop = surfaceView.getTextureEngine().loadTexture(R.drawable.data_2low);
        } else {
            backdrop = surfaceView.getTextureEngine().loadTexture(R.drawable.data_2);
        }
        overlay = surfaceView.getTextureEngine().loadTexture(R.drawable.coin_bg);
        overlayCrop = new int[]{
                0, 256,
                256, -256
        };

        if (super.loadProperties()) {
            Sprite ltc = getSpriteByName("ltcorn");
            Sprite lbc = getSpriteByName("lbcorn");
            Sprite rbc = getSpriteByName("rbcorn");
            Sprite rtc = getSpriteByName("rtcorn");
            ltc.additive = true;
            ltc.setVisible(false);
            lbc.additive = true;
            lbc.setVisible(false);
            rbc.additive = true;
            rbc.setVisible(false);
            rtc.additive = true;
            rtc.setVisible(false);
            ltc.moveTo(-1, 0);
            lbc.moveTo(-1, 8.5f);
            rbc.moveTo(11, 8.5f);
            rtc.moveTo(11, 0);

            addSprite(ltc);
            addSprite(lbc);
            addSprite(rbc);
            addSprite(rtc);
            background = getSpriteByName("bg");
            addSprite(background);
            background.setVisible(false);
            // Stretched over the whole design area but kept hidden.
            background.setBounds(0, 0, designWidth, designHeight);

            handIcon = getSpriteByName("handicon");
            handIcon.opacity = 0.2f;
            handIcon.posX = 6.5f;
            handIcon.posY = 4f;
            addSprite(handIcon);

            // The "rows" property gives the number of stacks and "cols" the cells per stack, 4
            // each by default. Stack i is read from property line_i, a comma list with one byte
            // per cell.
            stackCount = Integer.parseInt(properties.getProperty("rows", "4"));
            stackCapacity = Integer.parseInt(properties.getProperty("cols", "4"));
            shiftX = Float.parseFloat(properties.getProperty("shiftx", "0"));
            shiftY = Float.parseFloat(properties.getProperty("shifty", "0"));
            Sprite coin = getSpriteByName("coins");
            cells = new byte[stackCapacity][stackCount];
            coinGrid = new Coin[stackCapacity][stackCount];

            for (int row = 0; row < stackCount; row++) {
                String line = properties.getProperty("line_" + row);
                String[] blocks = line.split(",");
                for (int col = 0; col < stackCapacity; col++) {
                    cells[col][row] = Byte.parseByte(blocks[col]);
                    if (cells[col][row] == 1) {
                        // Stacks are laid out as screen rows: the cell index steps x by the coin
                        // width and the stack index steps y by the coin height. kind is cell index
                        // + stack * 100, so cell 3 of stack 2 gets 203.
                        coinGrid[col][row] = new Coin(coin, this, col + row * 100, coin.width * col + shiftX, row * coin.height + shiftY);
                        addSprite(coinGrid[col][row]);
                    }
                }
            }
        }
        // Runs whether or not the super call succeeded; on a first load where it fails, stackCount
        // is still 0 and the array stays empty.
        columnStacks = new BitArray[stackCount];
        for (int i = 0; i < stackCount; i++) {
            columnStacks[i] = new BitArray(8);
            int height = 0;
            for (int j = 0; j < stackCapacity; j++) {
                height += cells[j][i] != 0 ? 1 : 0;
            }
            columnStacks[i].setWord(0, height);
        }
        dragMinX = -5;
        restMinX = -5;
        fitMode = 0;
        world.setViewMode(ControlMode.FixedScreen);
        return true;
    }

    @Override
    public void onExit() {
        if (coinGrid != null && lastMoved == null) {
        }
    }

    /**
     * Releases both textures; updateLayout reloads them with the same quality choice as
     * loadProperties.
     */
    @Override
    public void initLayout() {
        Game.instance.surfaceView.getTextureEngine().releaseTexture(backdrop);
        Game.instance.surfaceView.getTextureEngine().releaseTexture(overlay);
    }

    @Override
    public void updateLayout() {
        if (Game.lowQuality) {
            backdrop = surfaceView.getTextureEngine().loadTexture(R.drawable.data_2low);
        } else {
            backdrop = surfaceView.getTextureEngine().loadTexture(R.drawable.data_2);
        }
        overlay = surfaceView.getTextureEngine().loadTexture(R.drawable.coin_bg);
    }

    @Override
    public void onBack() {
        // Restores the starting layout: each cell that had a coin at load gets it back unmarked at
        // frame 0, and every other cell, including cells loaded with a value other than 1, becomes
        // empty.
        for (int x = 0; x < stackCount; x++)
            for (int y = 0; y < stackCapacity; y++) {
                if (coinGrid[y][x] != null) {
                    coinGrid[y][x].setStage(0);
                    coinGrid[y][x].setFrame(0);
                    cells[y][x] = 1;
                    if (coinGrid[y][x].slot == 0) {
                        addSprite(coinGrid[y][x]);
                    }
                } else {
                    cells[y][x] = 0;
                }
            }
        // Clears turn and timer state so a pending drop or end delay can't fire after the reset,
        // and play resumes with the player.
        awaitingInput = true;
        lastMoved = null;
        finalMove = false;
        endTime = 0;
        dropTime = 0;
        needsRedraw = true;
    }

}
