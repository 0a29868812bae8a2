/*
 * Runs three tile puzzles on one sprite screen, picked by the gametype property. In mode 0 the
 * player marks dice until every row and column of unmarked dice holds six distinct values. In mode
 * 2 the player taps a path of orthogonally adjacent tiles counting from 1 up to track_max and
 * wrapping back to 1. Mode 1 is a 9x9 number grid filled in through a pop-up pad. loadProperties
 * builds the grid and camera, onTouch applies each release and then calls checkSolved, which
 * starts a short result pause; updateSprites counts it down and then loads the next stored puzzle
 * or opens the level menu.
 */
package com.obnevo.worldpuzzlenmc.puzzle;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.MotionEvent;

import com.fenmemex.AngleSurfaceView;
import com.buongiorno.wrapper.StartActivity;
import com.obnevo.worldpuzzlenmc.ControlMode;
import com.obnevo.worldpuzzlenmc.Game;
import com.obnevo.worldpuzzlenmc.GameScreen;
import com.obnevo.worldpuzzlenmc.GlHelper;
import com.obnevo.worldpuzzlenmc.LevelStore;
import com.obnevo.worldpuzzlenmc.R;

import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

/**
 * Holds one board in grid plus state for each mode; only the fields of the active mode are filled
 * in, e.g. moveHistory exists only in mode 2 and numberPad only in mode 1.
 */
public class SudokuScreen extends SpriteScreen {
    /**
     * Board tiles indexed [x][y], sized designWidth by designHeight; every scan over it tests each
     * entry for null.
     */
    Tile[][] grid;
    /**
     * One of the three MODE_ constants, read from gametype; it picks the branch taken in
     * loadProperties, onTouch, checkSolved and onBack.
     */
    private int mode;
    private Sprite diceSprite;
    private Tile[] numberPad;
    private Sprite bgSprite;
    /**
     * Blank mode 1 cell waiting for a digit; it is non-null exactly while bgSprite and the number
     * pad are on screen.
     */
    private Tile selectedTile;
    private static final int MODE_ALT_REPEAT = 0;
    private static final int MODE_NORMAL = 1;
    private static final int MODE_TRAIL = 2;
    /**
     * One row per accepted trail step: the tile's grid x and y, the lastValue before the step, and
     * the grid x and y of the tile taken before it.
     */
    private int[][] moveHistory;
    /**
     * Tile taken by the latest trail step, or null before the first; the next tap must be
     * orthogonally next to it.
     */
    Tile lastPlaced;
    /**
     * Number of recorded trail steps and the next free row of moveHistory; it only grows in mode
     * 2, so onEnter does nothing in the other modes.
     */
    private int moveCount;
    /**
     * Highest value of the trail sequence, from track_max; after it the next tile must be a 1,
     * e.g. with 3 the taps run 1,2,3,1,2,3.
     */
    private int maxTrack=0;
    /**
     * Value of the latest trail tile, 0 before the first step, which forces the first tap onto a
     * 1.
     */
    private int lastValue=0;

    /**
     * Positive while the solved pause runs, counted in the units of timePassed; onTouch ignores
     * releases until it runs out.
     */
    private float resultTimer;
    /**
     * Index of the stored puzzle on screen, mirrored in the last_sudoku preference.
     */
    private int savedIndex;
    /**
     * Set by loadStoredLevel; decides whether finishing a board loads the next stored puzzle or
     * opens the level menu.
     */
    private boolean fromSave;
    /**
     * Mode 1 tile that opens a store page when tapped; it is added only if promotions are enabled
     * and the package named in loadProperties is not installed.
     */
    private Tile promoTile;

    public SudokuScreen(int type, int id, GameScreen screen, Properties properties) {
        super(type, id, 1 + 3 + 5 + 5, screen, properties);
    }

    @Override
    public boolean loadProperties() {
        // The backdrop texture is loaded into both fields before the superclass reads the
        // properties; initLayout releases it and updateLayout loads it again.
        overlay = backdrop = surfaceView.getTextureEngine().loadTexture(R.drawable.data_13);
        overlayCrop = new int[]{123, 384, 128, -128};
        // A failed superclass load ends here; designWidth, designHeight and the named sprites are
        // read only after it.
        if (!super.loadProperties()) return false;
        // A missing gametype means mode 0; a non-numeric value throws NumberFormatException.
        mode = Integer.parseInt(properties.getProperty("gametype", "0"));
        diceSprite = getSpriteByName("dice");
        grid = new Tile[designWidth][designHeight];

        // Mode 0 reads one comma-separated property field_<row> per row, and each trimmed integer
        // becomes that tile's type.
        if (mode == MODE_ALT_REPEAT) {
            for (int j = 0; j < designHeight; j++) {
                String line[] = properties.getProperty("field_" + j).split(",");
                for (int i = 0; i < designWidth; i++) {
                    grid[i][j] = new Tile(diceSprite, this, 0, i, j, Integer.parseInt(line[i].trim()), i, j);
                    // The jitter is below 1/15 of a unit, so casting posX or posY to int still
                    // gives the grid column and row, which the trail adjacency test relies on.
                    grid[i][j].posX+=Math.random()/15;
                    grid[i][j].posY+=Math.random()/15;
                    addSprite(grid[i][j]);
                }
            }
        } else if (mode == MODE_TRAIL) {
            for (int j = 0; j < designHeight; j++) {
                String line[] = properties.getProperty("field_" + j).split(",");
                for (int i = 0; i < designWidth; i++) {
                    grid[i][j] = new Tile(diceSprite, this, 0, i, j, Integer.parseInt(line[i].trim()), i, j);
                    grid[i][j].posX+=Math.random()/15;
                    grid[i][j].posY+=Math.random()/15;
                    addSprite(grid[i][j]);
                }
            }
            // One history row per cell, enough for a path that takes every tile once.
            moveHistory = new int[designWidth*designHeight][5];
            maxTrack = Integer.parseInt(properties.getProperty("track_max","0"));
        } else if (mode == MODE_NORMAL) {
            promoTile = new Tile(diceSprite, this, 0, 0, 0, 0, -3, 0);
            promoTile.setFrame(2);
            promoTile.setBounds(-3, 4, 2, 2);
            boolean sudokuAppInstalled = false;
            // getApplicationInfo throws NameNotFoundException when the package is absent, so
            // reaching the next line means it is installed.
            try {
                Game.instance.getPackageManager().getApplicationInfo("com.obnevo.sudoku", 0);
                sudokuAppInstalled = true;
            } catch(PackageManager.NameNotFoundException ex) {
            }
            if (!Game.promoDisabled && !sudokuAppInstalled) {
                addSprite(promoTile);
            }

            // The puzzle must be 81 cells of two characters each; any other length makes
            // loadProperties fail.
            String savedGame = properties.getProperty("sudoku", "");
            if (savedGame == null || savedGame.length() != 81*2) return false;

            // bgSprite is the panel behind the number pad; onTouch adds and removes it together
            // with the pad buttons.
            bgSprite = getSpriteByName("bg");
            bgSprite.setVisible(false);
            // Ten pad buttons: values 1 to 9, and a last one with value 0 and frame 1 that clears
            // a cell.
            numberPad = new Tile[10];
            for (int i = 0; i < numberPad.length; i++) {
                numberPad[i] = new Tile(diceSprite, this, 0, 0, 0, i+1, 0, 0);
                // tag 99 marks the buttons of the number pad
                numberPad[i].tag = 99;
                // Buttons are 1.5 units wide, matching the 1.5 spacing onTouch lays them out on.
                numberPad[i].setScale(1.5f);
                if (i == 9) {
                    numberPad[i].type = 0;
                    numberPad[i].setFrame(1);
                }
            }

            buildBoard(savedGame);
        }

        // Leaves an 8-unit margin on every side of the board for dragging and resting, and shows
        // it in fixed-screen view.
        dragMinX = -8;
        restMinX = -8;
        dragMinY = -8;
        restMinY = -8;
        extentX = designWidth + 8;
        extentY = designHeight + 8;
        zoom = 0.9f;
        scrollY = -0.25f;
        backgroundScale = 0.5f;
        fitMode = 0;
        world.setViewMode(ControlMode.FixedScreen);

        return true;
    }

    @Override
    public void initLayout() {
        // Releases the backdrop texture and clears the overlay; updateLayout loads it again and
        // sets both fields, which drawSprites needs because it binds backdrop.
        Game.instance.surfaceView.getTextureEngine().releaseTexture(backdrop);
        overlay = null;
    }

    @Override
    public void updateLayout() {
        overlay = backdrop = surfaceView.getTextureEngine().loadTexture(R.drawable.data_13);
    }

    /**
     * Only a release changes the game: a press is consumed with no effect and a move returns
     * false. A release is ignored during the solved pause; otherwise it either opens the promo or
     * is handled by mode, and each accepted change ends in checkSolved.
     */
    @Override
    public boolean onTouch(int action, float x, float y, float secondX, float secondY, int pointerId) {
        Tile tile = null;
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                return true;
            }
            case MotionEvent.ACTION_MOVE: break;
            case MotionEvent.ACTION_UP: {
                needsRedraw = true;

                if (resultTimer > 0) return true;

                // Grid cell under the release point for modes 0 and 2, e.g. x 3.7 picks column 3;
                // a point off the board gives null and a vibration.
                int tileX = (int) Math.floor(x);
                int tileY = (int) Math.floor(y);

                Sprite hitSprite = findSpriteAtExcluding(x, y, null);
                if (hitSprite != null && hitSprite == promoTile) {
                    removeSprite(promoTile);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.obnevo.sudoku"));
                    StartActivity.startActivity(Game.instance, intent);
                    return true;
                }

                if (tileX >= 0 && tileX < designWidth && tileY >= 0 && tileY < designHeight) {
                    tile = grid[tileX][tileY];
                } else {
                    tile = null;
                }

                // Mode 1 finds the tile by sprite hit instead, since the 0.3 block gaps shift its
                // cells off whole-unit positions.
                if (mode == MODE_NORMAL) {
                    tile = (Tile) findSpriteAtExcluding(x, y, null);
                    // With the pad open, any release off a pad button closes it without changing
                    // the cell.
                    if (selectedTile != null && (tile == null || tile.tag != 99)) {
                        removeSprite(bgSprite);
                        for (Tile t : numberPad) {
                            removeSprite(t);
                        }
                        selectedTile = null;
                        return true;
                    }
                }

                if (tile == null) {
                    Game.vibrate(100);
                    return true;
                }

                if (mode == MODE_NORMAL) {
                    if (selectedTile != null && tile.tag != 99) {
                        Game.vibrate(100);
                        return true;
                    }

                    // A pad button copies its value into the selected cell; value 0 from the last
                    // button clears the cell and shows it in frame 1 like an unfilled one.
                    if (selectedTile != null && tile.tag == 99) {
                        selectedTile.type = tile.type;
                        selectedTile.setFrame(tile.type == 0 ? 1 : 0);
                        selectedTile = null;
                        removeSprite(bgSprite);
                        for (Tile t : numberPad) {
                            removeSprite(t);
                        }
                    } else {
                        // Cells with a given digit (solution non-zero) cannot be edited.
                        if (tile.solution != 0) {
                            Game.vibrate(100);
                            return true;
                        }

                        // The pad panel starts one unit right of and one unit below the tapped
                        // cell.
                        addSprite(bgSprite);
                        placeSprite(bgSprite);
                        bgSprite.posX = tile.posX + 1;
                        bgSprite.posY = tile.posY + 1;

                        // keep the number pad inside the visible screen
                        if (tileY * getSpriteScale() > AngleSurfaceView.screenHeight / 3.0f) {
                            // The panel flips above the cell, moving up by its height plus one,
                            // e.g. tileY 5 at sprite scale 100 on an 800 px screen gives 500 >
                            // 266.7.
                            bgSprite.posY -= 1 + bgSprite.height;
                        }
                        // Right and bottom edges are clamped by turning screen pixels back into
                        // board units, (screen size - world offset) / sprite scale, minus the
                        // panel size.
                        if ((bgSprite.posX + bgSprite.width) * getSpriteScale() + world.left > AngleSurfaceView.screenWidth) {
                            bgSprite.posX = (AngleSurfaceView.screenWidth - world.left) /
                                    getSpriteScale() - bgSprite.width;
                        }
                        if ((bgSprite.posY + bgSprite.height) * getSpriteScale() + world.top > AngleSurfaceView.screenHeight) {
                            bgSprite.posY = (AngleSurfaceView.screenHeight - world.top) /
                                    getSpriteScale() - bgSprite.height;
                        }

                        // Lays out the buttons in two rows of five at 1.5-unit steps: padY takes
                        // posY and posY+1.5, padX takes posX up to posX+6, and each button sits
                        // 0.5 in from its slot. The loop bounds must give exactly numberPad.length
                        // slots.
                        int padIdx = 0;
                        for (float padY = bgSprite.posY; padY < bgSprite.posY + 3; padY = padY + 1.5f) {
                            for (float padX = bgSprite.posX; padX < bgSprite.posX + 7.5; padX = padX + 1.5f) {
                                addSprite(numberPad[padIdx]);
                                placeSprite(numberPad[padIdx]);
                                numberPad[padIdx].posX = padX + 0.5f;
                                numberPad[padIdx].posY = padY + 0.5f;
                                padIdx++;
                            }
                        }

                        // Remembering the cell puts the screen in pad mode, which the next release
                        // resolves.
                        selectedTile = tile;
                    }
                } else if (mode == MODE_TRAIL) {
                    // A trail step must be orthogonally next to the previous tile: the grid
                    // distances must sum to 1, so diagonal or longer moves fail.
                    if (lastPlaced != null && Math.abs((int)tile.posX - (int) lastPlaced.posX) + Math.abs((int) tile.posY - (int) lastPlaced.posY) != 1) {
                        Game.vibrate(100);
                        return true;
                    }
                    // The first step must be a 1; after that the value must be lastValue + 1, or 1
                    // once lastValue equals maxTrack. E.g. with maxTrack 4 and lastValue 2, a 3
                    // passes and a 1 fails.
                    if (lastValue !=0 || tile.type != 1) {
                        if (!((lastValue>0 && lastValue == tile.type - 1) || (tile.type==1 && lastValue == maxTrack))) {
                            Game.vibrate(100);
                            return true;
                        }
                    }
                    // Tiles already on the path show frame 1 and cannot be taken again.
                    if (tile.frame != 0) {
                        Game.vibrate(100);
                        return true;
                    }
                    // The step is recorded before the state moves on, so onEnter can restore
                    // lastValue and lastPlaced; on the first step the previous position is not
                    // written, and onEnter uses null there instead.
                    moveHistory[moveCount][0] = (int) tile.posX;
                    moveHistory[moveCount][1] = (int) tile.posY;
                    moveHistory[moveCount][2] = lastValue;
                    if (lastPlaced != null) {
                        moveHistory[moveCount][3] = (int) lastPlaced.posX;
                        moveHistory[moveCount][4] = (int) lastPlaced.posY;
                    }
                    lastValue = tile.type;
                    moveCount++;
                    lastPlaced = tile;
                    tile.setFrame(1);
                } else {
                    // Mode 0 toggles a mark: frame 1 and type + 10, so a 4 becomes 14 and
                    // drawNumber draws no pips for it; a second tap restores it.
                    if (tile.frame == 0) {
                        tile.setFrame(1);
                        tile.type += 10;
                    } else {
                        tile.setFrame(0);
                        tile.type -= 10;
                    }
                }
                checkSolved();
            }
        }
        return false;
    }

    /**
     * Decides whether the board is finished and, if so, plays the sound and starts a 2.0 result
     * pause. Each mode branch either clears solved or returns early when a check fails.
     */
    private void checkSolved() {
        boolean solved = true;
        // Mode 0: each row, then each column, must hold six distinct values among its unmarked
        // (frame 0) tiles, skipping marked ones. repCount[v-1] flags a value already seen, so a
        // repeat ends that line at once.
        if (mode == MODE_ALT_REPEAT) {
            int repCount[] = new int[5+1];
            boolean inLine;
            solved = true;
            for (int j = 0; j < designHeight; j++) {
                for (int i = 0; i < 5 + 1; i++) {
                    repCount[i] = 0;
                }
                inLine = true;
                int counted = 0;
                for (int i = 0; i < designWidth; i++) {
                    if (grid[i][j] != null && grid[i][j].frame == 0) {
                        if (repCount[grid[i][j].type - 1] == 0) {
                            repCount[grid[i][j].type - 1] = 1;
                            counted++;
                        } else {
                            inLine = false;
                            break;
                        }
                    }
                }
                // A line fails if it has a repeat or fewer than six unmarked values, e.g. a row
                // left with 1,2,3,5,6 has counted 5.
                if (counted != 6) inLine = false;
                if (!inLine) {
                    solved = false;
                    break;
                }
            }

            // Columns are checked only when every row passed.
            if (solved) {
                for (int i = 0; i < designWidth; i++) {
                    for (int i1 = 0; i1 < 5 + 1; i1++) {
                        repCount[i1] = 0;
                    }
                    inLine = true;
                    int counted = 0;
                    for (int j = 0; j < designHeight; j++) {
                        if (grid[i][j] != null && grid[i][j].frame == 0) {
                            if (repCount[grid[i][j].type - 1] == 0) {
                                repCount[grid[i][j].type - 1] = 1;
                                counted++;
                            } else {
                                inLine = false;
                                break;
                            }
                        }
                    }
                    if (counted != 6) inLine = false;
                    if (!inLine) {
                        solved = false;
                        break;
                    }
                }
            }
        } else if (mode == MODE_TRAIL) {
            // Mode 2 is done when no tile is still in frame 0, i.e. every tile is on the path.
            for (int i = 0; i < designWidth; i++) {
                for (int j = 0; j < designHeight; j++) {
                    if (grid[i][j] != null && grid[i][j].frame == 0) return;
                }
            }
            solved = true;
        } else if (mode == MODE_NORMAL) {
            // Mode 1 runs the same distinct-count test with nine values over rows and columns.
            // Blank cells are in frame 1 and are skipped, so any blank leaves counted below 9.
            // Digits are compared only with each other, not with the digit kept in tag.
            int repCount[] = new int[9+1];
            boolean inLine;
            solved = true;
            for (int j = 0; j < designHeight; j++) {
                for (int i = 0; i < 9 + 1; i++) {
                    repCount[i] = 0;
                }
                inLine = true;
                int counted = 0;
                for (int i = 0; i < designWidth; i++) {
                    if (grid[i][j] != null && grid[i][j].frame == 0) {
                        if (repCount[grid[i][j].type - 1] == 0) {
                            repCount[grid[i][j].type - 1] = 1;
                            counted++;
                        } else {
                            inLine = false;
                            break;
                        }
                    }
                }
                if (counted != 9) inLine = false;
                if (!inLine) {
                    solved = false;
                    break;
                }
            }

            if (solved) {
                for (int i = 0; i < designWidth; i++) {
                    for (int i1 = 0; i1 < 9 + 1; i1++) {
                        repCount[i1] = 0;
                    }
                    inLine = true;
                    int counted = 0;
                    for (int j = 0; j < designHeight; j++) {
                        if (grid[i][j] != null && grid[i][j].frame == 0) {
                            if (repCount[grid[i][j].type - 1] == 0) {
                                repCount[grid[i][j].type - 1] = 1;
                                counted++;
                            } else {
                                inLine = false;
                                break;
                            }
                        }
                    }
                    if (counted != 9) inLine = false;
                    if (!inLine) {
                        solved = false;
                        break;
                    }
                }
            }

            if (solved) {
                // every 3x3 block must hold nine distinct digits
                for (int ti = 0; ti < 3; ti++) {
                    for (int tj = 0; tj < 3; tj++) {
                        for (int i1 = 0; i1 < 9 + 1; i1++) {
                            repCount[i1] = 0;
                        }
                        inLine = true;
                        int counted = 0;
                        // Block (ti, tj) covers rows ti*3 to ti*3+2 and columns tj*3 to tj*3+2,
                        // e.g. ti 1, tj 2 is rows 3-5 and columns 6-8; any failure returns at
                        // once, so no sound plays.
                        for (int j = ti * 3; j < ti * 3 + 3; j++) {
                            for (int i = tj * 3; i < tj * 3 + 3; i++) {
                                if (grid[i][j] != null && grid[i][j].frame == 0) {
                                    if (repCount[grid[i][j].type - 1] == 0) {
                                        repCount[grid[i][j].type - 1] = 1;
                                        counted++;
                                    } else {
                                        inLine = false;
                                        return;
                                    }
                                }
                            }
                        }
                        if (counted != 9) {
                            return;
                        }
                        if (!inLine) {
                            solved = false;
                            return;
                        }
                    }
                }
            }
        }

        if (solved) {
            // Success plays the sound and starts the pause that updateSprites counts down.
            GameScreen.playSound(GameScreen.ouchSoundId);
            resultTimer = 2.0f;
        }
    }

    @Override
    public void updateSprites(float timePassed) {
        // When the result timer crosses zero, the game moves on once. A board loaded through
        // loadStoredLevel goes to the next stored puzzle; otherwise the host ends the puzzle.
        if (resultTimer > 0 && (resultTimer -= timePassed) <= 0) {
            if (fromSave) advancePuzzle();
            else world.openLevelMenu();
        }
        super.updateSprites(timePassed);
    }

    @Override
    public void drawSprites(GL10 gl) {
        // Binds the backdrop texture with linear filtering and resets the color to opaque white
        // before the sprites draw.
        GlHelper.bindTexture(backdrop, gl, GL10.GL_LINEAR);
        gl.glColor4f(1f, 1f, 1f, 1f);
        super.drawSprites(gl);
    }

    /**
     * Puts the board back in its starting state for the current mode. Mode 0 clears every mark and
     * undoes the +10, mode 2 frees all tiles and empties the trail, and mode 1 restores the given
     * digits and blanks every other cell.
     */
    @Override
    public void onBack() {
        if (mode == MODE_ALT_REPEAT) {
            for (int j = 0; j < designHeight; j++) {
                for (int i = 0; i < designWidth; i++) {
                    if (grid[i][j] != null) {
                        grid[i][j].setFrame(0);
                        // Only marked tiles have a type above 9, so unmarked ones keep their
                        // value.
                        if (grid[i][j].type > 9) grid[i][j].type -= 10;
                    }
                }
            }
        } else if (mode == MODE_TRAIL) {
            for (int j = 0; j < designHeight; j++) {
                for (int i = 0; i < designWidth; i++) {
                    if (grid[i][j] != null) {
                        grid[i][j].setFrame(0);
                    }
                }
            }
            moveCount = 0;
            lastPlaced = null;
            lastValue = 0;
        } else if (mode == MODE_NORMAL) {
            for (int j = 0; j < designHeight; j++) {
                for (int i = 0; i < designWidth; i++) {
                    if (grid[i][j] != null) {
                        // Given cells (solution non-zero) go back to frame 0. Blank cells go to
                        // frame 1 and get type 0, since type takes solution.
                        if (grid[i][j].solution == 0) {
                            grid[i][j].setFrame(1);
                        } else {
                            grid[i][j].setFrame(0);
                        }
                        grid[i][j].type = grid[i][j].solution;
                    }
                }
            }
        }
        needsRedraw = true;
    }

    /**
     * Undoes the latest trail step from moveHistory: its tile returns to frame 0, and lastValue
     * and lastPlaced return to their values before the step.
     */
    @Override
    public void onEnter() {
        if (moveCount > 0) {
            moveCount--;
            int[] step = moveHistory[moveCount];
            Tile t = grid[step[0]][step[1]];
            // Undoing the first step leaves no earlier tile, and its row holds no stored previous
            // position, so lastPlaced becomes null.
            lastPlaced = moveCount == 0 ? null : grid[step[3]][step[4]];
            lastValue = step[2];
            t.setFrame(0);
            needsRedraw = true;
        }
    }

    /**
     * Loads the stored puzzle at the index kept in last_sudoku and shows it in its starting state.
     * It reuses diceSprite and grid, so loadProperties must have run first.
     */
    public void loadStoredLevel() {
        savedIndex = Game.prefs.getInt("last_sudoku", 0);
        String savedGame = LevelStore.getSudokuPuzzle(savedIndex);
        // When the saved index is past the end and getSudokuPuzzle returns null, the index is
        // reset to 0 and saved, so play starts again at the first puzzle.
        if (savedIndex > 0 && savedGame == null) {
            savedIndex = 0;
            SharedPreferences.Editor editor = Game.prefs.edit();
            editor.putInt("last_sudoku", savedIndex);
            editor.apply();
            savedGame = LevelStore.getSudokuPuzzle(savedIndex);
        }
        // Marks the board as stored, so finishing it advances to the next stored puzzle.
        fromSave = true;
        buildBoard(savedGame);

        // onBack resets the new board for the current mode before the next draw.
        onBack();
        needsRedraw = true;
    }

    /**
     * Saves the next index before loading it, so a restart resumes at the new puzzle. Running past
     * the last puzzle is caught by the fallback to 0 in loadStoredLevel.
     */
    private void advancePuzzle() {
        savedIndex++;
        SharedPreferences.Editor editor = Game.prefs.edit();
        editor.putInt("last_sudoku", savedIndex);
        editor.apply();
        loadStoredLevel();
    }

    private void buildBoard(String savedGame) {
        // Any tiles from an earlier board are taken off the screen first, so reloading through
        // loadStoredLevel does not stack two boards.
        for (int y=0; y<designHeight; y++) {
            for (int x=0; x<designWidth; x++) {
                if (grid[x][y] != null) {
                    removeSprite(grid[x][y]);
                }
            }
        }

        int x=0;
        int y=0;
        // two characters per cell: whether the digit is given, then the digit itself
        for (int i=0; i<81*2; i+=2) {
            // Each character is parsed as one digit, and the first only decides whether the cell
            // is given: characters 0 then 7 make a blank cell whose 7 is kept only in tag, and 1
            // then 7 make a given 7.
            int num = Integer.parseInt("" + savedGame.charAt(i));
            int solution = Integer.parseInt("" + savedGame.charAt(i + 1));
            grid[x][y] = new Tile(diceSprite, this, 0, x, y, num == 0 ? 0 : solution, x, y);
            grid[x][y].tag = solution;
            // solution copies type, so it holds the given digit or 0; onTouch and onBack use it to
            // tell given cells from blanks.
            grid[x][y].solution = grid[x][y].type;
            // Given cells get a warm tint; blank cells start in frame 1.
            if (grid[x][y].solution != 0) grid[x][y].setTint(1, 0.95f, 0.8f, 1f);
            if (grid[x][y].type == 0) grid[x][y].setFrame(1);
            // Adds 0.3 after each third column or row to open gaps between blocks, e.g. x 7 ends
            // at posX 7.6.
            if (x > 2) grid[x][y].posX += 0.3f;
            if (x > 5) grid[x][y].posX += 0.3f;
            if (y > 2) grid[x][y].posY += 0.3f;
            if (y > 5) grid[x][y].posY += 0.3f;
            addSprite(grid[x][y]);
            // Cells fill row by row, nine per row, so the 162 characters cover a 9x9 board and
            // grid must be at least that size.
            x++;
            if (x == 9) {
                x = 0;
                y++;
            }
        }

    }

    /**
     * Board, pad and promo piece: a copy of a template sprite's image that also draws its type as
     * dice pips. Frame 1 also switches the pips to highlightFrame.
     */
    class Tile extends Sprite {

        /**
         * Value drawn as pips; only 1 to 9 draw any, so 0 and marked values (type + 10) show a
         * bare tile.
         */
        int type;
        /**
         * In mode 1, the given digit, or 0 for a cell the player fills; set by buildBoard.
         */
        int solution;
        /**
         * Source rectangle used for the pips, normalFrame or highlightFrame as setFrame picks.
         */
        int[] pipFrame;
        /**
         * 99 for number pad buttons; board cells in mode 1 hold their digit from the puzzle string
         * here.
         */
        int tag;

        int[] normalFrame = new int[]{0, 293, 37, -37};
        int[] highlightFrame = new int[]{37, 293, 37, -37};
        /**
         * Pip size at scale 1; scaledSize is this times scale, and scale also stretches the pip
         * offsets, all updated by setScale.
         */
        float baseScale = 0.15f;
        float scaledSize = 0.15f;
        float scale = 1f;

        /**
         * Copies the template's image region, name, grid and size, and uses x and y as the
         * position.
         */
        public Tile(Sprite from, SpriteScreen scene, int kind, float x, float y, int type, int gridX, int gridY) {
            super(from.sourceRect, from.name, from.cols, from.rows, from.width, from.height, kind, scene);
            this.posX = x;
            this.posY = y;
            this.pipFrame = normalFrame;
            this.type = type;
        }

        @Override
        public void draw(GL10 gl) {
            super.draw(gl);
            // Pips are drawn after the tile itself so they appear over it.
            drawNumber(gl, type, 0);
        }

        // draws the dice pips for the given value
        private void drawNumber(GL10 gl, int num, float zOffset) {
            // Pips sit on a 3x3 lattice at offsets 0.20, 0.41 and 0.625 times scale from posX and
            // posY, each scaledSize wide, and zOffset is added to y only. E.g. at scale 1.5 the
            // center pip is at +0.615 with size 0.225.
            switch (num) {
                case 1:
                GlHelper.drawSprite(gl, scene, pipFrame,
                        posX + scale * 0.41f, posY + scale * 0.41f + zOffset,
                        scaledSize, scaledSize);
                break;
                case 2:
                GlHelper.drawSprite(gl, scene, pipFrame,
                        posX + scale * 0.625f, posY + scale * 0.20f + zOffset,
                        scaledSize, scaledSize);
                GlHelper.drawSprite(gl, scene, pipFrame,
                        posX + scale * 0.20f, posY + scale * 0.625f + zOffset,
                        scaledSize, scaledSize);
                break;
                case 3:
                GlHelper.drawSprite(gl, scene, pipFrame,
                        posX + scale * 0.625f, posY + scale * 0.20f + zOffset,
                        scaledSize, scaledSize);
                GlHelper.drawSprite(gl, scene, pipFrame,
                        posX + scale * 0.41f, posY + scale * 0.41f + zOffset,
                        scaledSize, scaledSize);
                GlHelper.drawSprite(gl, scene, pipFrame,
                        posX + scale * 0.20f, posY + scale * 0.625f + zOffset,
                        scaledSize, scaledSize);
                break;
                case 4:
                GlHelper.drawSprite(gl, scene, pipFrame,
                        posX + scale * 0.625f, posY + scale * 0.20f + zOffset,
                        scaledSize, scaledSize);
                GlHelper.drawSprite(gl, scene, pipFrame,
                        posX + scale * 0.625f, posY + scale * 0.625f + zOffset,
                        scaledSize, scaledSize);
                GlHelper.drawSprite(gl, scene, pipFrame,
                        posX + scale * 0.20f, posY + scale * 0.625f + zOffset,
                        scaledSize, scaledSize);
                GlHelper.drawSprite(gl, scene, pipFrame,
                        posX + scale * 0.20f, posY + scale * 0.20f + zOffset,
                        scaledSize, scaledSize);
                break;
                case 5:
                GlHelper.drawSprite(gl, scene, pipFrame,
                        posX + scale * 0.41f, posY + scale * 0.41f + zOffset,
                        scaledSize, scaledSize);
                GlHelper.drawSprite(gl, scene, pipFrame,
                        posX + scale * 0.625f, posY + scale * 0.20f + zOffset,
                        scaledSize, scaledSize);
                GlHelper.drawSprite(gl, scene, pipFrame,
                        posX + scale * 0.625f, posY + scale * 0.625f + zOffset,
                        scaledSize, scaledSize);
                GlHelper.drawSprite(gl, scene, pipFrame,
                        posX + scale * 0.20f, posY + scale * 0.625f + zOffset,
                        scaledSize, scaledSize);
                GlHelper.drawSprite(gl, scene, pipFrame,
                        posX + scale * 0.20f, posY + scale * 0.20f + zOffset,
                        scaledSize, scaledSize);
                break;
                case 6:
                GlHelper.drawSprite(gl, scene, pipFrame,
                        posX + scale * 0.20f, posY + scale * 0.41f + zOffset,
                        scaledSize, scaledSize);
                GlHelper.drawSprite(gl, scene, pipFrame,
                        posX + scale * 0.625f, posY + scale * 0.41f + zOffset,
                        scaledSize, scaledSize);
                GlHelper.drawSprite(gl, scene, pipFrame,
                        posX + scale * 0.625f, posY + scale * 0.20f + zOffset,
                        scaledSize, scaledSize);
                GlHelper.drawSprite(gl, scene, pipFrame,
                        posX + scale * 0.625f, posY + scale * 0.625f + zOffset,
                        scaledSize, scaledSize);
                GlHelper.drawSprite(gl, scene, pipFrame,
                        posX + scale * 0.20f, posY + scale * 0.625f + zOffset,
                        scaledSize, scaledSize);
                GlHelper.drawSprite(gl, scene, pipFrame,
                        posX + scale * 0.20f, posY + scale * 0.20f + zOffset,
                        scaledSize, scaledSize);
                break;
                case 7:
                GlHelper.drawSprite(gl, scene, pipFrame,
                        posX + scale * 0.41f, posY + scale * 0.41f + zOffset,
                        scaledSize, scaledSize);
                GlHelper.drawSprite(gl, scene, pipFrame,
                        posX + scale * 0.20f, posY + scale * 0.41f + zOffset,
                        scaledSize, scaledSize);
                GlHelper.drawSprite(gl, scene, pipFrame,
                        posX + scale * 0.625f, posY + scale * 0.41f + zOffset,
                        scaledSize, scaledSize);
                GlHelper.drawSprite(gl, scene, pipFrame,
                        posX + scale * 0.625f, posY + scale * 0.20f + zOffset,
                        scaledSize, scaledSize);
                GlHelper.drawSprite(gl, scene, pipFrame,
                        posX + scale * 0.625f, posY + scale * 0.625f + zOffset,
                        scaledSize, scaledSize);
                GlHelper.drawSprite(gl, scene, pipFrame,
                        posX + scale * 0.20f, posY + scale * 0.625f + zOffset,
                        scaledSize, scaledSize);
                GlHelper.drawSprite(gl, scene, pipFrame,
                        posX + scale * 0.20f, posY + scale * 0.20f + zOffset,
                        scaledSize, scaledSize);
                break;
                case 8:
                GlHelper.drawSprite(gl, scene, pipFrame,
                        posX + scale * 0.41f, posY + scale * 0.20f + zOffset,
                        scaledSize, scaledSize);
                GlHelper.drawSprite(gl, scene, pipFrame,
                        posX + scale * 0.41f, posY + scale * 0.625f + zOffset,
                        scaledSize, scaledSize);
                GlHelper.drawSprite(gl, scene, pipFrame,
                        posX + scale * 0.20f, posY + scale * 0.41f + zOffset,
                        scaledSize, scaledSize);
                GlHelper.drawSprite(gl, scene, pipFrame,
                        posX + scale * 0.625f, posY + scale * 0.41f + zOffset,
                        scaledSize, scaledSize);
                GlHelper.drawSprite(gl, scene, pipFrame,
                        posX + scale * 0.625f, posY + scale * 0.20f + zOffset,
                        scaledSize, scaledSize);
                GlHelper.drawSprite(gl, scene, pipFrame,
                        posX + scale * 0.625f, posY + scale * 0.625f + zOffset,
                        scaledSize, scaledSize);
                GlHelper.drawSprite(gl, scene, pipFrame,
                        posX + scale * 0.20f, posY + scale * 0.625f + zOffset,
                        scaledSize, scaledSize);
                GlHelper.drawSprite(gl, scene, pipFrame,
                        posX + scale * 0.20f, posY + scale * 0.20f + zOffset,
                        scaledSize, scaledSize);
                break;
                case 9:
                GlHelper.drawSprite(gl, scene, pipFrame,
                        posX + scale * 0.20f, posY + scale * 0.41f + zOffset,
                        scaledSize, scaledSize);
                GlHelper.drawSprite(gl, scene, pipFrame,
                        posX + scale * 0.20f, posY + scale * 0.625f + zOffset,
                        scaledSize, scaledSize);
                GlHelper.drawSprite(gl, scene, pipFrame,
                        posX + scale * 0.20f, posY + scale * 0.20f + zOffset,
                        scaledSize, scaledSize);
                GlHelper.drawSprite(gl, scene, pipFrame,
                        posX + scale * 0.41f, posY + scale * 0.41f + zOffset,
                        scaledSize, scaledSize);
                GlHelper.drawSprite(gl, scene, pipFrame,
                        posX + scale * 0.625f, posY + scale * 0.41f + zOffset,
                        scaledSize, scaledSize);
                GlHelper.drawSprite(gl, scene, pipFrame,
                        posX + scale * 0.625f, posY + scale * 0.20f + zOffset,
                        scaledSize, scaledSize);
                GlHelper.drawSprite(gl, scene, pipFrame,
                        posX + scale * 0.625f, posY + scale * 0.625f + zOffset,
                        scaledSize, scaledSize);
                GlHelper.drawSprite(gl, scene, pipFrame,
                        posX + scale * 0.41f, posY + scale * 0.625f + zOffset,
                        scaledSize, scaledSize);
                GlHelper.drawSprite(gl, scene, pipFrame,
                        posX + scale * 0.41f, posY + scale * 0.20f + zOffset,
                        scaledSize, scaledSize);
                break;
            }
        }

        /**
         * Sets width and height to scale and grows pip size and offsets with it; pad buttons use
         * 1.5.
         */
        public void setScale(float scale) {
            this.scale = scale;
            width = scale;
            height = scale;
            scaledSize = baseScale * scale;
        }

        @Override
        public void setFrame(int frame) {
            super.setFrame(frame);
            // Frame 1 selects highlightFrame for the pips, and any other frame selects
            // normalFrame.
            this.pipFrame = frame == 1 ? highlightFrame : normalFrame;
        }

        /**
         * Stores the color and opacity fields; buildBoard uses it to mark given cells.
         */
        public void setTint(float r, float g, float b, float a) {
            this.red = r;
            this.green = g;
            this.blue = b;
            this.opacity = a;
        }
    }
}
