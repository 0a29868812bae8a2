/*
 * Runs a peg-jumping puzzle on a grid loaded from level properties. A piece moves by jumping two
 * cells in a straight line, over an adjacent piece, into an empty playable cell. The jumped piece
 * then fades out and is removed. Board state lives in boardGrid, is checked against lineGrid for
 * playable cells and is restored from startGrid. Touches drag a piece, choose its target on
 * release, and update the grid and move history; updateSprites finishes the fade before
 * checkSolved judges the board. The back sprite undoes one recorded jump, and a dead end or a
 * wrong final layout starts a timed reset through onBack.
 */
package com.obnevo.worldpuzzlenmc.puzzle;

import android.view.MotionEvent;

import com.obnevo.worldpuzzlenmc.ControlMode;
import com.obnevo.worldpuzzlenmc.Game;
import com.obnevo.worldpuzzlenmc.GameScreen;
import com.obnevo.worldpuzzlenmc.GlHelper;
import com.obnevo.worldpuzzlenmc.R;

import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

public class PuzzleScreen extends SpriteScreen {

    private Sprite backSprite;
    private Sprite goldSprite;
    /**
     * All grids are indexed [x][y], sized designWidth by designHeight; startGrid holds the level's
     * initial pieces and is copied into boardGrid on every reset.
     */
    byte[][] startGrid;
    /**
     * Required final layout, allocated only when the level defines final_ rows; otherwise any
     * board with at most one piece counts as solved.
     */
    byte[][] goalGrid;
    /**
     * Cells with value 1 are playable holes; 0 cells can neither hold nor receive a moving piece.
     */
    byte[][] lineGrid;
    /**
     * Current pieces: 1 where a piece sits, 0 where empty.
     */
    byte[][] boardGrid;
    /**
     * Piece being faded out after a jump; while it is non-null, a new press is ignored.
     */
    private Piece jumpedPiece;
    // each step: from x, from y, to x, to y, jumped x, jumped y
    private int[][] moveHistory;
    /**
     * Number of recorded steps, which is also the next free row of moveHistory.
     */
    private int moveCount;
    /**
     * Seconds left in the jumped piece's fade; it starts at 0.5 and is also used directly as the
     * piece's opacity.
     */
    private float moveTimer;
    /**
     * Seconds until an automatic reset after a failed board; while positive, undo is refused.
     */
    private float resetDelay;
    /**
     * Cell under the finger at the previous move event, so the legality tint is only recomputed
     * when that cell changes.
     */
    private int lastCol;
    private int lastRow;

    public PuzzleScreen(int type,
                         int id, GameScreen screen, Properties properties) {
        super(type, id, 8, screen, properties);
    }

    /**
     * A move is legal only if both cells are in bounds, the source is a playable cell holding a
     * piece, the target is playable and empty, and the cell between them holds a piece.
     */
    private boolean canMove(int x, int y, int newX, int newY){
        if(x == newX && y == newY) return false;
        if(x < 0 || x >= designWidth || y < 0 || y >= designHeight||
            newX < 0 || newX >= designWidth || newY < 0 || newY >= designHeight) return false;
        if(lineGrid[newX][newY] == 0 || boardGrid[x][y] != 1 || lineGrid[x][y] != 1) return false;
        // Exactly two cells along one axis with a piece in the middle, e.g. (1,3) to (3,3) needs
        // boardGrid[2][3] == 1; anything else, including diagonals, falls to the else.
        if(x == newX && Math.abs(y-newY)==2 && boardGrid[newX][Math.min(y,newY)+1] == 1 ||
           y == newY && Math.abs(x-newX)==2 && boardGrid[Math.min(x, newX)+1][newY] == 1);
        else return false;
        return boardGrid[newX][newY] == 0;
    }

    /**
     * Counts remaining pieces on playable cells; more than one with no legal jump, or a solved
     * count that differs from goalGrid, plays the failure sound and schedules a reset in 3
     * seconds.
     */
    private void checkSolved() {
        int pieceCount = 0;
        for(int j = 0; j < designHeight; j++){
            for(int i = 0; i < designWidth; i++){
                if(boardGrid[i][j] != 0 && lineGrid[i][j] == 1) pieceCount++;
            }
        }

        boolean solved = pieceCount <=1;
        if(!solved && !hasAnyMove()){
            GameScreen.playSound(GameScreen.evilSoundId);
            resetDelay = 3;
        }
        if(solved && goalGrid != null){
            // The solved test in the outer loop condition stops the scan after the inner break at
            // the first mismatch, so the failure sound plays once.
            for(int j=0; solved && j < designHeight; j++){
                for(int i=0; i < designWidth; i++){
                    if(boardGrid[i][j] != goalGrid[i][j]){
                        solved = false;
                        GameScreen.playSound(GameScreen.evilSoundId);
                        resetDelay = 3;
                        break;
                    }
                }
            }
        }
        if(solved) {
            GameScreen.playSound(GameScreen.ouchSoundId);
            world.openLevelMenu();
        }
    }

    /**
     * Tries all four two-cell jumps from every cell; canMove rejects the off-board targets at the
     * edges.
     */
    private boolean hasAnyMove(){
        for(int j = 0; j < designHeight; j++){
            for(int i = 0; i < designWidth; i++){
                if(canMove(i,j,i+2,j)) return true;
                if(canMove(i,j,i-2,j)) return true;
                if(canMove(i,j,i,j+2)) return true;
                if(canMove(i,j,i,j-2)) return true;
            }
        }
        return false;
    }


    @Override
    public void updateSprites(float timeDelta) {
        // A pending reset takes priority, so no fade completes while it counts down.
        if(resetDelay > 0){
            resetDelay -=timeDelta;
            if(resetDelay <=0) onBack();
        } else if(moveTimer > 0 && jumpedPiece != null){
            // Opacity falls from 0.5 toward 0; when the timer runs out, the piece is removed, its
            // cell cleared, and only then is the board judged.
            jumpedPiece.opacity = (moveTimer -= timeDelta);
            needsRedraw = true;
            if(moveTimer <= 0){
                removeSprite(jumpedPiece);
                boardGrid[(int)jumpedPiece.posX][(int)jumpedPiece.posY] = 0;
                checkSolved();
                jumpedPiece = null;
            }
        }
        super.updateSprites(timeDelta);
    }

    @Override
    public void drawSprites(GL10 gl)
    {
        GlHelper.bindTexture(backdrop, gl, GL10.GL_LINEAR);
        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        super.drawSprites(gl);
    }

    @Override
    public boolean onTouch(int action, float worldX, float worldY, float screenX, float screenY, int id) {
        boolean result = false;
        needsRedraw = true;
        // A new touch completes any running fade at once, so the board is always settled before
        // the next drag begins.
        if(moveTimer > 0 && jumpedPiece != null){
            removeSprite(jumpedPiece);
            boardGrid[(int)jumpedPiece.posX][(int)jumpedPiece.posY] = 0;
            checkSolved();
            jumpedPiece = null;
        }
        switch (action) {
            case MotionEvent.ACTION_UP:
                if(moveCount != 0)
                    backSprite.opacity = 1;
                if (pressedSprite != null) {
                    Piece piece = (Piece) pressedSprite;
                    pressedSprite.green = 1;
                    pressedSprite.blue = 1;
                    int col = (int)piece.gridX;
                    int row = (int)piece.gridY;
                    // A drag shorter than half a cell on both axes leaves col and row at the
                    // origin, which canMove rejects as a non-move.
                    if(Math.abs(pressedSprite.posX - piece.gridX) > 0.5f ||
                            Math.abs(pressedSprite.posY - piece.gridY) > 0.5f){
                        // Only the dominant axis counts, e.g. from gridX 2 to posX 3.1 with posY
                        // off by 0.2 gives col 4.
                        if(Math.abs(pressedSprite.posX - piece.gridX) > Math.abs(pressedSprite.posY - piece.gridY)){
                            if(pressedSprite.posX > piece.gridX) col +=2;
                            else col-=2;
                        } else {
                            if(pressedSprite.posY > piece.gridY) row +=2;
                            else row -=2;
                        }
                    }
                    // An illegal drop buzzes for 200 ms and slides the piece back to the cell it
                    // was picked up from.
                    if(!canMove((int)piece.gridX, (int)piece.gridY, col, row)){
                        Game.vibrate(200);
                        piece.slideTo(piece.gridX, piece.gridY, 0.2f);
                        break;
                    }
                    // The piece snaps to the target cell while gridX and gridY still hold the
                    // origin, which the history row and the jumped-cell lookup below rely on.
                    piece.posX = col;
                    piece.posY = row;
                    boardGrid[(int)piece.gridX][(int)piece.gridY] = 0;
                    boardGrid[col][row] = 1;
                    jumpedPiece = null;
                    // The jumped piece is looked up at the centre of the middle cell, excluding
                    // the moving piece itself.
                    if(piece.gridX == piece.posX){
                        jumpedPiece = (Piece)findSpriteAtExcluding(piece.posX+0.5f,
                                Math.min(piece.gridY, piece.posY)+1+0.5f, piece);
                    } else if(piece.gridY == piece.posY){
                        jumpedPiece = (Piece)findSpriteAtExcluding(Math.min(piece.gridX, piece.posX)+1+0.5f,
                                piece.posY+0.5f, piece);
                    }
                    // Without a found sprite, no history row is written and no fade starts.
                    if(jumpedPiece == null) {
                        // no piece jumped over
                        return true;
                    }
                    // Each row stores origin, target and jumped cell so onEnter can reverse the
                    // step exactly.
                    moveHistory[moveCount][0] = (int)piece.gridX;
                    moveHistory[moveCount][1] = (int)piece.gridY;
                    moveHistory[moveCount][2] = col;
                    moveHistory[moveCount][3] = row;
                    moveHistory[moveCount][4] = (int)jumpedPiece.posX;
                    moveHistory[moveCount][5] = (int)jumpedPiece.posY;
                    if(moveCount == 0) backSprite.opacity = 1f;
                    moveCount++;
                    moveTimer = 0.5f;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                pressedSprite = null;
                if(jumpedPiece!=null)
                    return true;
                // Tapping the back sprite undoes one step and dims it until release, when it
                // returns to full opacity if steps remain.
                Sprite sprite = findSpriteAt(worldX, worldY);
                if(sprite == backSprite){
                    backSprite.opacity = 0.5f;
                    this.onEnter();
                    return true;
                }
                if (sprite != null && !sprite.isAnimating() && sprite instanceof Piece) {
                    Piece piece = (Piece) sprite;
                    // The press position becomes the piece's origin cell, and the finger's offset
                    // from the piece is kept so dragging does not make it jump under the finger.
                    placeSprite(piece);
                    piece.setGridPosition(sprite.posX, sprite.posY);
                    pressedSprite = sprite;
                    geometryHelper.set(worldX - sprite.posX, worldY - sprite.posY);
                    result = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressedSprite != null) {
                    pressedSprite.posX = worldX - geometryHelper.x;
                    pressedSprite.posY = worldY - geometryHelper.y;
                    Piece piece = (Piece) pressedSprite;
                    // Legality is tinted by the cell under the finger, with green and blue at 0
                    // giving a red tint for an illegal target.
                    int col = (int)Math.floor(worldX);
                    int row = (int)Math.floor(worldY);
                    if(col != lastCol || row != lastRow) {
                        if (!canMove((int) piece.gridX, (int) piece.gridY, col, row)) {
                            piece.green = 0;
                            piece.blue = 0;
                        } else {
                            piece.green = 1;
                            piece.blue = 1;
                        }
                    }
                    lastCol = col;
                    lastRow = row;
                }
                break;
        }
        return result;
    }

    @Override
    public void onEnter(){
        // Undo is blocked during a pending reset so the board is not altered just before it is
        // restored.
        if(moveCount != 0 && resetDelay <=0){
            int[] step = moveHistory[--moveCount];
            // The small offset keeps the lookup inside the target cell that the piece occupies.
            Piece piece = (Piece)findSpriteAt(step[2]+0.1f, step[3]+0.1f);
            piece.posX = step[0];
            piece.posY = step[1];
            // The removed piece is recreated as a fresh gold piece at the jumped cell.
            addSprite(new Piece(goldSprite.copy(0), this, 1, step[4], step[5]));
            boardGrid[step[0]][step[1]] = 1;
            boardGrid[step[2]][step[3]] = 0;
            boardGrid[step[4]][step[5]] = 1;
            if(moveCount == 0) backSprite.opacity=0.3f;
            needsRedraw = true;
        }
    }
    @Override
    public boolean loadProperties() {
        overlay = backdrop = surfaceView.getTextureEngine().loadTexture(R.drawable.data_8);
        this.overlayCrop = new int[]{576, 228, 100, -100};
        if (super.loadProperties()) {
            Sprite backSprite = getSpriteByName("bg");
            backSprite.setVisible(false);
            this.addSprite(backSprite);
            backSprite.moveTo(-1,-1);
            backSprite = getSpriteByName("back");
            this.backSprite = backSprite;
            backSprite.opacity = 0.3f;
            // The back sprite sits just right of the board and slightly above its top row.
            backSprite.posX = designWidth + 0.25f;
            backSprite.posY = -0.6f;
            this.addSprite(backSprite);


            Sprite holeSprite = getSpriteByName("hole");
            this.goldSprite=getSpriteByName("gold");
            startGrid = new byte[this.designWidth][designHeight];
            boardGrid = new byte[this.designWidth][designHeight];
            lineGrid = new byte[this.designWidth][designHeight];
            // One six-value row per recorded jump, with one more row than the board has cells.
            moveHistory = new int[this.designWidth *designHeight + 1][6];
            // The presence of final_0 alone decides whether every final_ row is read.
            if(properties.containsKey("final_0")) {
                goalGrid = new byte[this.designWidth][designHeight];
            }
            Sprite newSprite;
            for(int y = 0; y < designHeight; y++){
                // Each row y supplies comma-separated values, the x-th entry being column x; init_
                // and line_ must exist for every row.
                String[] initLine = properties.getProperty("init_"+y).split(",");
                String[] line = properties.getProperty("line_"+y).split(",");
                String[] finalLine = null;
                if(goalGrid!=null){
                    finalLine = properties.getProperty("final_"+y).split(",");
                }
                for(int x = 0; x < designWidth; x++) {
                    startGrid[x][y] = Byte.parseByte(initLine[x].trim());
                    boardGrid[x][y] = startGrid[x][y];
                    lineGrid[x][y] = Byte.parseByte(line[x].trim());
                    if(goalGrid!=null && finalLine!=null)
                        goalGrid[x][y] = Byte.parseByte(finalLine[x].trim());
                }
            }
            // A hidden hole sprite is added for each playable cell.
            for(int y = 0; y < designHeight; y++){
                for(int x = 0; x < designWidth; x++){
                    if(lineGrid[x][y] == 0) continue;
                    newSprite = holeSprite.copyAt(0, x, y);
                    newSprite.setVisible(false);
                    addSprite(newSprite);
                }
            }
        }
        // Drag and rest limits reach five cells past the board on every side, matching the
        // extents.
        dragMinX = -5f;
        restMinX = -5f;

        dragMinY = -5f;
        restMinY = -5;

        extentX = designWidth + 5;
        extentY = designHeight + 5;
        backgroundScale = 0.5f;
        fitMode = 0;
        zoom = 0.8f;
        scrollX = -1;
        world.setViewMode(ControlMode.FixedScreen);
        // Builds the initial pieces from startGrid; it needs backSprite and the grids set above.
        onBack();

        return true;
    }

    @Override
    public void onExit() {
    }

    @Override
    public void initLayout(){
        // Releases the backdrop texture; updateLayout loads it again and reassigns both overlay
        // and backdrop.
        Game.instance.surfaceView.getTextureEngine().releaseTexture(backdrop);
        overlay = null;
    }
    @Override
    public void updateLayout(){
        overlay = backdrop = surfaceView.getTextureEngine().loadTexture(R.drawable.data_8);
    }

    @Override
    public void onBack(){
        // Clears any pending reset and fade, empties the history and restores boardGrid from
        // startGrid.
        resetDelay = 0;
        jumpedPiece = null;
        backSprite.opacity = 0.3f;
        moveCount = 0;
        for(int y = 0; y < designHeight; y++){
            for(int x = 0; x < designWidth; x++){
                boardGrid[x][y] = startGrid[x][y];
            }
        }
        // Every Piece sprite from slot 1 onward is detached by zeroing its slot and clearing the
        // array entry.
        for(int i = 1; i < sprites.length; i++) {
            if (sprites[i] instanceof Piece) {
                sprites[i].slot = 0;
                sprites[i] = null;
            }
        }
        // A fresh gold piece is created for each occupied start cell, so pieces removed earlier
        // come back.
        for(int y = 0; y < designHeight; y++){
            for(int x = 0; x < designWidth; x++){
                if(boardGrid[x][y] ==0) continue;
                addSprite(new Piece(goldSprite.copy(0), this, 1, x, y));
            }
        }
    }

    /**
     * A movable piece: posX and posY follow the drag, while gridX and gridY keep the cell it left
     * until a move is committed.
     */
    class Piece extends Sprite{
        float gridX;
        float gridY;
        public Piece(Sprite template, SpriteScreen scene, int layer, float x, float y) {
            super(template.sourceRect, template.name, template.cols, template.rows,
                    template.width, template.height, layer, scene);
            posX = x;
            posY = y;
            gridX = x;
            gridY = y;
        }

        /**
         * Copies stay Piece instances, built from this piece's own sprite data.
         */
        @Override
        public Piece copyAt(int layer, float x, float y){
            return new Piece(this, this.scene, layer, x, y);
        }

        @Override
        public void draw(GL10 gl)
        {
            super.draw(gl);
        }

        /**
         * Called on press to mark the cell the drag starts from.
         */
        public void setGridPosition(float x, float y) {
            gridX = x;
            gridY = y;
        }
    }

}
