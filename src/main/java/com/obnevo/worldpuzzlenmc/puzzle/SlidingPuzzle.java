/*
 * Runs a packing puzzle in which shaped pieces start shrunk at their home spots and are dragged
 * onto a cols-by-rows board. The occupied grid marks the board cells covered by placed pieces. It
 * is rebuilt from every full-scale piece except the one being dragged, and drops are checked
 * against it. A drop snaps to the nearest cell: it stays on the board if it fits, is shrunk and
 * sent home if it overlaps, and is shrunk in place if it falls off the board. A quick tap instead
 * cycles the piece through its alternate shapes. Shortly after each release, the puzzle counts as
 * solved if every piece sits full-size on the board.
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

public class SlidingPuzzle extends SpriteScreen {
    private int rows;
    private int cols;
    /**
     * Indexed [x][y]. A value of 1 means a placed piece covers that board cell.
     */
    int[][] occupied;
    private Piece dragged;
    private ArrayList<Piece> pieces = new ArrayList<Piece>();
    private com.fenmemex.Vector2 dragOffset = new com.fenmemex.Vector2();
    /**
     * Set to 0.3 seconds on release, so the solved check runs after the snap slide has had time to
     * play.
     */
    float settleTimer = 0;
    private long pressTime;
    private float pressX;
    private float pressY;

    public SlidingPuzzle(int type, int id, GameScreen gameScreen, Properties prop) {
        super(type, id, 1 << 4, gameScreen, prop);
    }

    /**
     * Checks each board cell in the piece's bounding box and fails only where both the board and
     * the piece's occupancy are 1, so holes in a shape can overlap other pieces. The caller must
     * check inBounds first, or the loops index past the board.
     */
    private boolean fits(CompositeTile piece, int nx, int ny) {
        boolean ok = true;
        for (int y = ny; y < (int) (ny + piece.height); y++) {
            for (int x = nx; x < (int) (nx + piece.width); x++) {
                if (ok && occupied[x][y] == 1) { // occupied by other
                    if (piece.occupancy[x - nx][y - ny] == 1) ok = false;
                }
            }
        }
        return ok;
    }

    /**
     * Width and height are added before truncation. With cols 4 and a width-2 piece, x can be 0 to
     * 2.
     */
    private boolean inBounds(Sprite piece, float x, float y) {
        return x >= 0 && (int) (x + piece.width) <= cols && y >= 0 && (int) (y + piece.height) <= rows;
    }

    private void checkSolved() {
        boolean solved = true;
        for (Piece p : pieces) {
            // Pieces at full scale have passed the fits check, so all of them being in bounds
            // means the board holds every piece.
            if (p.scaleFactor != 1 || !inBounds(p, p.posX, p.posY)) {
                solved = false;
                break;
            }
        }
        if (solved) {
            GameScreen.playSound(GameScreen.ouchSoundId);
            world.openLevelMenu();
        }
    }

    private void reset() {
    }

    private void updateOccupancy() {
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                occupied[x][y] = 0;
            }
        }
        for (Piece p : pieces) {
            if (p.scaleFactor != 1 || p == dragged) continue;
            int x = (int) p.posX;
            int y = (int) p.posY;
            for (int y1 = y; y1 < (int) (y + p.height); y1++) {
                for (int x1 = x; x1 < (int) (x + p.width); x1++) {
                    // A cell the piece leaves empty keeps its current mark, so one piece's hole
                    // never clears a cell that another piece covers.
                    occupied[x1][y1] = p.occupancy[x1 - x][y1 - y] != 0 ? 1 : occupied[x1][y1];
                }
            }
        }
    }

    @Override
    public void updateSprites(float dt) {
        if (settleTimer > 0) {
            if ((settleTimer -= dt) <= 0) {
                checkSolved();
            }
        }
        super.updateSprites(dt);
    }

    @Override
    public void drawSprites(GL10 gl) {
        GlHelper.bindTexture(backdrop, gl, GL10.GL_LINEAR);
        gl.glColor4f(1f, 1f, 1f, 1f);
        super.drawSprites(gl);
    }

    @Override
    public boolean onTouch(int event, float x, float y, float dx, float dy, int pointerId) {
        if (event == MotionEvent.ACTION_DOWN) {
            dragged = (Piece) findSpriteAtExcluding(x, y, null);
            if (dragged == null) return false;
            // Grows the piece to full size on pickup. updateOccupancy then frees its cells,
            // because the dragged piece is skipped.
            dragged.setScale(1);
            dragged.shadowed = true;
            placeSprite(dragged);
            updateOccupancy();
            pressTime = System.currentTimeMillis();
            needsRedraw = true;
            dragged.startPos.set(dragged.posX, dragged.posY);
            pressX = x;
            pressY = y;
            // Keeps the grab point under the finger during ACTION_MOVE.
            dragOffset.set(x - dragged.posX, y - dragged.posY);
            return true;
        } else if (event == MotionEvent.ACTION_UP) {
            if (dragged == null) return false;
            // Rounds to the nearest cell: 2.4 becomes 2, 2.6 becomes 3, -0.4 becomes 0, and -0.6
            // becomes -1, which is off the board.
            float px = (int) Math.floor(dragged.posX + .5f);
            float py = (int) Math.floor(dragged.posY + .5f);
            // A release within 500 ms and under 0.05 of movement counts as a tap. The piece goes
            // back to its start position and shows its next shape. px and py were already rounded
            // from the pre-restore position and are still used below.
            if (System.currentTimeMillis() - pressTime < 500 && Math.abs(pressX - x) < .05 && Math.abs(pressY - y) < .05) {
                dragged.posX = dragged.startPos.x;
                dragged.posY = dragged.startPos.y;
                dragged.nextFrame();
            }
            if (!inBounds(dragged, px, py)) {
                dragged.setScale(0.5f);
            } else if (!fits(dragged, (int) px, (int) py)) {
                dragged.setScale(0.5f);
                dragged.slideTo(dragged.homeX, dragged.homeY, 0.2f);
            } else {
                dragged.slideTo(px, py, 0.2f);
            }
            updateOccupancy();
            settleTimer = .3f;
            dragged.shadowed = false;
            dragged = null;
            needsRedraw = true;
            return false;
        } else if (event == MotionEvent.ACTION_MOVE) {
            if (dragged == null) return false;
            needsRedraw = true;
            dragged.posX = x - dragOffset.x;
            dragged.posY = y - dragOffset.y;
        }
        return false;
    }

    @Override
    public boolean loadProperties() {
        // The backdrop is loaded before super.loadProperties(), and the overlay shares the same
        // texture.
        overlay = backdrop = surfaceView.getTextureEngine().loadTexture(R.drawable.data_16);
        overlayCrop = new int[]{640, 407, 300, -279};
        if (!super.loadProperties()) return false;

        Sprite bg = getSpriteByName("bg");
        bg.setVisible(false);
        addSprite(bg);
        bg.moveTo(-.5f, -.5f);
        rows = Integer.parseInt(properties.getProperty("rows", "4"));
        cols = Integer.parseInt(properties.getProperty("cols", "4"));
        getSpriteByName("t_0");
        // Each "piece_i" is "x,y,startFrame,name,name,...": the home position, the shape shown
        // first, then the sprite names of its alternate shapes. At least one name is needed.
        int count = Integer.parseInt(properties.getProperty("num_pieces", "0"));
        for (int i = 0; i < count; i++) {
            String[] datas = properties.getProperty("piece_" + i).split(",");
            float x = Float.parseFloat(datas[0].trim());
            float y = Float.parseFloat(datas[1].trim());
            int startFrame = Integer.parseInt(datas[2].trim());
            CompositeTile[] parts = new CompositeTile[datas.length - 3];
            for (int j = 3; j < datas.length; j++) {
                parts[j - 3] = (CompositeTile) getSpriteByName(datas[j]).copy(0);
            }
            Piece piece = new Piece(parts, "#" + i, this);
            piece.setHome(x, y);
            piece.showPart(startFrame);
            piece.setScale(0.5f);
            addSprite(piece);
            pieces.add(piece);

        }
        // Allocated after the pieces, sized to the board read above.
        occupied = new int[cols][rows];
        reset();
        dragMinX = -4;
        restMinX = -4;
        dragMinY = -4;
        restMinY = -4;
        extentX = designWidth + 14;
        extentY = designHeight + 14;
        scrollY = 0.4f;
        scrollX = -2;
        zoom = .9f;
        backgroundScale = 1f;
        fitMode = 0;
        world.setViewMode(ControlMode.FixedScreen);
        return true;
    }

    @Override
    public void initLayout() {
        Game.instance.surfaceView.getTextureEngine().releaseTexture(backdrop);
        overlay = null;
    }

    @Override
    public void updateLayout() {
        overlay = backdrop = surfaceView.getTextureEngine().loadTexture(R.drawable.data_16);
    }


    /**
     * Sends every piece home at half scale. Since no piece is then at full scale, updateOccupancy
     * leaves the board empty.
     */
    @Override
    public void onBack() {
        for (Piece p : pieces) {
            p.setScale(0.5f);
            p.slideTo(p.homeX, p.homeY, 0.2f);
        }
        updateOccupancy();
    }

    /**
     * A draggable piece that can show any of several CompositeTile shapes. It shows one at a time
     * by swapping in that shape's tiles.
     */
    class Piece extends CompositeTile {
        float homeX, homeY;
        CompositeTile parts[];
        private int partIndex;

        public Piece(CompositeTile[] parts, String name, SpriteScreen screen) {
            super(name, 0, screen, parts[0].getTiles());
            this.parts = parts;

        }

        @Override
        public void setScale(float v) {
            // The piece's scaleFactor holds the current scale, and that is what the placement and solved
            // checks test against 1.
            scaleFactor = v;
            for (CompositeTile p : parts) {
                p.setScale(v);
            }
        }

        /**
         * Also moves the piece to its home, which is where it starts and where it returns after a
         * failed drop or onBack.
         */
        public void setHome(float x, float y) {
            homeX = x;
            homeY = y;
            posX = x;
            posY = y;
        }

        public void showPart(int index) {
            partIndex = index;
            setTiles(parts[index].getTiles());
        }

        /**
         * Wraps to the first shape. With three parts, the order is 0, 1, 2, 0.
         */
        public void nextFrame() {
            partIndex++;
            if (partIndex == parts.length) partIndex = 0;
            setTiles(parts[partIndex].getTiles());
        }


    }
}
