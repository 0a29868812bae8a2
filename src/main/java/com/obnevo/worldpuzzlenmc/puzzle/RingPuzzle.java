/*
 * Runs a puzzle of two rings of coloured balls that share two balls where they cross. The player
 * turns a ring by dragging one of its balls around it or by tapping a quadrant of the backdrop
 * sprite. loadProperties builds both rings from the line_0 and line_1 colour lists into tiles,
 * where each slot index maps to a fixed angle on its circle. A turn goes through rotateRow, which
 * records each ball's start angle, shifts the ring array and copies the shared balls into the
 * other ring; updateSprites animates the spin and placeBalls snaps balls to their slots. After
 * each turn checkSolved scores colour runs, and a countdown or onBack scrambles the rings with
 * shuffle.
 */
package com.obnevo.worldpuzzlenmc.puzzle;

import android.view.MotionEvent;

import com.obnevo.worldpuzzlenmc.ControlMode;
import com.obnevo.worldpuzzlenmc.Game;
import com.obnevo.worldpuzzlenmc.GameScreen;
import com.obnevo.worldpuzzlenmc.GlHelper;
import com.obnevo.worldpuzzlenmc.R;
import com.obnevo.worldpuzzlenmc.support.CellCheck;

import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

/**
 * Ring puzzle: 2 linked rings of 20 balls.
 * Ring centres are (347, 293) and (667, 293), ball radius 226, one step is 18 degrees.
 */
public class RingPuzzle extends SpriteScreen implements CellCheck{

    public RingPuzzle(int type, int id, GameScreen screen, Properties properties) {
        super(type, id, 20, screen, properties);
    }

    /**
     * Number of entries of each colour 0..3 across both colour lists, counted in loadProperties.
     */
    int [] colorTotals;
    /**
     * Replaced by the colors property on load; checkSolved only declares a win when it is 2 or 4.
     */
    int colorCount = 3;
    /**
     * Seconds left before the first automatic shuffle; it counts down in updateSprites, and a
     * touch cuts it to almost zero.
     */
    float timer = 10;
    float moveDelay;
    /**
     * Spin animation remaining duration.
     */
    float spinTimeLeft;
    /**
     * Length in seconds of an animated turn; spinTimeLeft starts at this value and the spin
     * fraction is measured against it.
     */
    float spinDuration = 0.3f;

    /**
     * 0 - front side, 1 - back side
     */
    int activeRow;
    /**
     * Total angle of the current spin animation
     */
    float spinAngle;
    /**
     * 2x20 Balls , [0..1][0..19]
     */
    private Ball [][] tiles;
    private byte [][] colorGrid;
    /**
     * Per-colour run counts used by the win check
     */
    private int [] runCounts;
    /**
     * Balls per ring, read from the length property; the shared slots at indices 4 and 19 rely on
     * it being at least 20.
     */
    private int length;

    com.fenmemex.Vector2 touch = new com.fenmemex.Vector2();

    /**
     * A ball sprite placed on a circle of the given radius around a ring centre; angle holds the
     * base angle in degrees of its current slot, set by updateAngles, and side names the ring it
     * is moved with, which for the two shared balls changes with each turn.
     */
    class Ball extends Sprite{
        private float angle;
        int color;
        int side;
        float radius;

        /**
         *
         * @param index line index 0..1
         * @param color 0-3
         */
        public Ball(Sprite sprite, int index, int color, int kind, SpriteScreen screen) {

            // Copies the template's source rectangle, frame grid and size so every ball draws from
            // the same sheet; setFrame then picks the frame by colour.
            super(sprite.sourceRect, sprite.name, sprite.cols, sprite.rows, sprite.width, sprite.height, kind, screen);
            this.color = color;
            side = index;
            setFrame(color);
        }

        public void setAngle(float angle) {
            this.angle = angle;
        }

        public void setPosition(float cx, float cy, float angle){
            // Angle 0 puts the ball's centre at (cx, cy + radius); subtracting half the size turns
            // that centre into the top-left posX/posY. Example, ring 0 slot 0: angle 476 acts as
            // 116 degrees, so x = 347 + sin 116° * 226 ≈ 550.
            posX = (float) (cx + Math.sin((float) (angle * (Math.PI / 180)))* radius) - width/2f;
            posY = (float) (cy + Math.cos((float) (angle * (Math.PI / 180)))* radius) - height/2f;
        }

    }

    /**
     * Gives each ball its slot's base angle, 476 - 18*i on ring 0 and 657 - 18*i on ring 1, plus
     * its ring number. The shared balls are written twice, so the ring handled last keeps them:
     * side 1 handles ring 1 last, and any other value handles ring 0 last, so the ring about to
     * move claims both.
     */
    private void updateAngles(int side){
        if(side == 1){
            for(int row = 0; row < 2; row++){
                for(int i = 0; i < length; i++){
                    if(row == 0){
                        tiles[row][i].setAngle(360 - i * 18  + 180 - 64);
                        tiles[row][i].side = 0;
                    } else {
                        tiles[row][i].setAngle(360 - i * 18  + 180 + 117);
                        tiles[row][i].side = 1;
                    }
                }
            }
        }else {
            for(int row = 1; row >= 0; row--){
                for(int i = 0; i < length; i++){
                    if(row == 0){
                        tiles[row][i].setAngle(360 - i * 18  + 180 - 64);
                        tiles[row][i].side = 0;
                    } else {
                        tiles[row][i].setAngle(360 - i * 18  + 180 + 117);
                        tiles[row][i].side = 1;
                    }
                }
            }
        }
    }

    /**
     * ring 0 is front, 1 is back
     * @param ring
     * @param length 1 - clockwise
     */
    private void rotateRow(int ring, int steps, boolean useDelay){
        // The spin animation turns ring activeRow by spinAngle; one step up the array is -18
        // degrees, because slot angles fall by 18 per index.
        activeRow = ring;
        spinAngle = - steps * 18f;
        // Angles are set before the shift, so each moved ball still holds its old slot angle and
        // the animation starts from where it is drawn.
        updateAngles(ring);
        int size = this.length;
        Ball[]newRow = new Ball[size];
        int dest;
        // Moves each ball by steps with a single wrap, so steps must stay within -size..size: with
        // size 20, steps 1 sends the ball at 19 to 0, and steps -2 sends the ball at 1 to 19.
        for(int i = 0; i < size; i++){
            dest = i + steps;
            if(dest < 0)dest += size;
            if(dest > size - 1)dest -= size;
            newRow[dest] = tiles[ring][i];
        }
        tiles[ring] = newRow;
        // the two rings share the balls at these positions
        if(ring == 1){
            // Ring 1 index 19 and ring 0 index 4 hold one ball, as do ring 1 index 4 and ring 0
            // index 19, so the turned ring's new occupants of those slots are written into the
            // other ring.
            tiles[0][4] = tiles[1][19];
            tiles[0][19] = tiles[1][4];
        }else{
            tiles[1][4] = tiles[0][19];
            tiles[1][19] = tiles[0][4];
        }
        // Only animated turns start the timer; shuffle and drag releases pass false and rely on
        // placeBalls to snap the balls.
        if(useDelay) {
            spinTimeLeft = spinDuration;
        }

    }

    /**
     * Move sprites to true positions
     */
    private void placeBalls(){
        // The ring named by activeRow is placed last, so the shared balls sit on its circle, a few
        // pixels from where the other ring would put them.
        if(activeRow == 1)
        {
            for(int row = 0; row < 2; row++){
                for(int i = 0; i < length; i++){
                    if(row == 0){
                        tiles[row][i].setPosition(347f, 293f, 360 -  i * 18  + 180 - 64);
                    } else {
                        tiles[row][i].setPosition(667f, 293f, 360 -  i * 18  + 180 + 117);
                    }
                }
            }
        }else {
            for(int row = 1; row >= 0; row--){
                for(int i = 0; i < length; i++){
                    if(row == 0){
                        tiles[row][i].setPosition(347f, 293f, 360 -  i * 18  + 180 - 64);
                    } else {
                        tiles[row][i].setPosition(667f, 293f, 360 -  i * 18  + 180 + 117);
                    }
                }
            }
        }
    }

    /**
     * Makes 1000 unanimated turns alternating ring 1 and ring 0, each of -2..1 steps because the
     * floored random value 0..3 has 2 subtracted; a 0 step leaves the ring in place but still
     * resyncs the shared slots.
     */
    private void shuffle(){
        int steps;
        for(int i= 0; i< 1000; i++) {
            steps = (int) (Math.random() * 4) - 2;
            rotateRow((i%2 == 0) ? 1 : 0, steps, false);
        }
        placeBalls();
        needsRedraw = true;
    }

    private void checkSolved(){
        runCounts = new int[4];
        for(int i = 0; i < runCounts.length; i++){
            runCounts[i] = 0;
        }
        int lastColor;
        // For each colour this leaves the length of its last run scanned, row 0 then row 1, over
        // indices 0..length-2; a colour change resets that colour to 1, but a row's first ball
        // adds to the earlier count. Example: row 0 slots 0..18 all colour 2 give runCounts[2] =
        // 19.
        for(int row = 0; row < 2; row++){
            lastColor = -1;
            for(int i = 0; i < length - 1; i++){
                if(lastColor != -1) {
                    if (lastColor != tiles[row][i].color) {
                        runCounts[tiles[row][i].color] = 1;
                    }else {
                        runCounts[tiles[row][i].color]++;
                    }
                }else {
                    runCounts[tiles[row][i].color]++;
                }
                lastColor = tiles[row][i].color;
            }
        }
        boolean won = false;
        // With 2 colours the runs of colours 2 and 3 must each be 19 long; with 4 colours the runs
        // must be 9, 10, 9 and 10 for colours 0..3.
        if(colorCount == 2){
            if(runCounts[2] == 19 && runCounts[3] == 19) won = true;
        }
        if(colorCount == 4){
            if(runCounts[0] == 9 && runCounts[1] == 10 && runCounts[2] == 9 && runCounts[3] == 10) won = true;
        }
        if(won){
            GameScreen.playSound(GameScreen.ouchSoundId);
            world.openLevelMenu();
        }
    }

    @Override
    public void updateSprites(float secondsSinceLastFrame) {
        if(timer > 0){
            timer -= secondsSinceLastFrame;
            // Once the countdown crosses zero, onBack scrambles the rings; timer then stays at or
            // below zero, so this happens only once.
            if(timer <= 0){
                onBack();
            }
        }
        if(spinTimeLeft > 0 ){
            spinTimeLeft -= secondsSinceLastFrame;
            // The finished fraction grows from 0 to 1 as spinTimeLeft falls: with spinAngle -18
            // and 0.15 of 0.3 seconds left, balls sit 9 degrees from their base angle. Only
            // activeRow's balls move.
            float angle = spinAngle * (1 - spinTimeLeft / spinDuration);
            for (int i = 0; i < length; i++) {
                tiles[activeRow][i].setPosition(activeRow == 0 ? 347f : 667f, 293f, tiles[activeRow][i].angle + angle);
            }
            // The last frame can overshoot slightly, so placeBalls snaps every ball to its exact
            // slot.
            if(spinTimeLeft <= 0){
                placeBalls();
            }
            needsRedraw = true;
        }
        super.updateSprites(secondsSinceLastFrame);
    }


    /**
     * Drag angles, measured in degrees
     */
    private double dragOffset;
    /**
     * Angle in degrees from the touched ring's centre to the finger at touch down, taken from
     * atan2 of the offsets.
     */
    private double dragStartAngle;

    @Override
    public void drawSprites(GL10 gl) {
        GlHelper.bindTexture(backdrop, gl, GL10.GL_LINEAR);
        needsRedraw = false;
        // Draws sprites 0 through spriteCount inclusive, skipping empty entries and those not
        // marked clickable.
        for(int index =0; index<= spriteCount; index++) if(sprites[index] != null && sprites[index].clickable) sprites[index].draw(gl);
    }


    /**
     * The bg sprite from the layout, a tap target whose quadrant picks the ring and direction.
     */
    Sprite rotateButton;

    @Override
    public boolean test(int action, float rawX, float rawY, float viewX, float viewY, int index, Sprite sprite) {
        // Any touch during the opening countdown sets timer just above zero so the next frame
        // shuffles, and the touch is consumed.
        if(timer > 0){
            timer = 0.001f;
            return true;
        }
        if(moveDelay > 0)return false;
        // action: 0 - down, 1 - up, 2 - move
        if(action == MotionEvent.ACTION_DOWN){
            touch.set(rawX, rawY);
            if(sprite instanceof Ball){
                Ball ball = (Ball)sprite;
                // Hands the shared balls to the touched ball's ring and resets base angles before
                // the drag begins.
                updateAngles(ball.side);
                dragStartAngle = Math.atan2(293f - rawY, (ball.side == 1 ? 667f : 347f) - rawX) / Math.PI * 180f;
                dragOffset = 0;
            }
            needsRedraw = true;
            return true;
        }if(action == MotionEvent.ACTION_UP) {
            if(sprite == rotateButton){
                if(spinTimeLeft <= 0 && moveDelay <= 0){
                    // Left half (x < 512) turns ring 0 and right half ring 1; top (y < 300) moves
                    // balls one index up, bottom one index down. Ignored while a spin is running.
                    rotateRow(rawX < 512 ? 0 : 1, rawY < 300 ? 1 : -1, true);
                    checkSolved();
                }
                return true;
            }
            if (sprite instanceof Ball) {
                int side = ((Ball)sprite).side;
                // Converts swept degrees into steps of opposite sign, rounding half away from
                // zero: dragOffset -40 gives 2.22 and turns 2 steps, 27 gives -1.5 and turns -2.
                // Under half a step turns nothing, and placeBalls snaps the balls back.
                double offset = -(dragOffset/18);
                if(Math.abs(offset) >= 0.5) {
                    rotateRow(side, (int) (offset + (offset > 0 ? 0.5 : -0.5)), false);
                }
                placeBalls();
                checkSolved();
            }
        }else if(action == MotionEvent.ACTION_MOVE){
            if(sprite instanceof Ball){
                int side = ((Ball)sprite).side;
                float centerX = (side == 1 ? 667f : 347f);
                double touchAngle = Math.atan2(293f - rawY, centerX - rawX) / Math.PI * 180f;
                // The cast applies to the difference before integer division, so the count
                // truncates towards zero; when it differs from the count at the last move, an 18
                // degree boundary was crossed and a short vibration plays.
                int offset = (int) (dragStartAngle - touchAngle) / 18;
                int prevOffset = (int)dragOffset / 18;
                if(offset != prevOffset){
                    Game.vibrate(20);
                }
                for (int i = 0; i < length; i++) {
                    // Draws each ball at its base angle plus the swept angle, following the finger
                    // without changing the array.
                    tiles[side][i].setPosition(centerX, 293f, (float) (tiles[side][i].angle + (dragStartAngle - touchAngle)));
                }
                dragOffset = (dragStartAngle - touchAngle);
                return true; // consume & do not redraw screen
            }
        }else return false;
        needsRedraw = true;
        return false;
    }


    @Override
    public boolean loadProperties(){
        if(super.loadProperties()){
            backdrop = overlay = surfaceView.getTextureEngine().loadTexture(R.drawable.data_20);
            overlayCrop = new int[]{618, 1017, 400, -400};
            colorCount = Integer.parseInt(properties.getProperty("colors"));
            length = Integer.parseInt(properties.getProperty("length"));
            colorTotals = new int[4];
            rotateButton = getSpriteByName("bg");
            addSprite(rotateButton);
            rotateButton.setListener(this);
            Sprite ball = getSpriteByName("balls");
            tiles = new Ball[2][length];
            colorGrid = new byte[2][length];
            for (int i = 0; i < 2; i++) {
                String line = properties.getProperty("line_" + i);
                String[] split = line.split(",");
                for (int j = 0; j < length; j++) {
                    // Each colour must be 0..3, since it indexes colorTotals and picks the ball
                    // frame.
                    byte color = Byte.parseByte(split[j].trim());
                    colorGrid[i][j] = color;
                    colorTotals[color]++;
                    // Ring 1 slots 4 and 19 reuse ring 0's balls at 19 and 4, which exist because
                    // ring 0 is built first; they are not added as sprites again and keep ring 0's
                    // colour.
                    if(i == 1 && j == 4){
                        tiles[i][j] = tiles[0][19];
                    }else if(i == 1 && j == 19){
                        tiles[i][j] = tiles[0][4];
                    }else {
                        tiles[i][j] = new Ball(ball, i, color, 0, this);
                        tiles[i][j].radius = 226f;
                        tiles[i][j].setListener(this);
                        if (i == 0) {
                            tiles[i][j].setPosition(347f, 293f, 360 - j * 18 + 180 - 64);
                        } else {
                            tiles[i][j].setPosition(667f, 293f, 360 - j * 18 + 180 + 117);
                        }
                        addSprite(tiles[i][j]);
                    }
                }
            }
        }

        // These view limits and the mode are set even when the base load fails, and the method
        // always returns true.
        dragMinX = -40;  restMinX = -40;  dragMinY = -40;  restMinY = -40; extentX = designWidth + 40; extentY = designHeight +40;

        zoom = 0.95f;
        backgroundScale = 0.5f;

        fitMode = 0;
        world.setViewMode(ControlMode.FixedScreen);
            return true;
        }

    @Override
    public void initLayout() {
        // Frees the backdrop texture; updateLayout loads it again, so the two work as a pair.
        Game.instance.surfaceView.getTextureEngine().releaseTexture(backdrop);
    }

    @Override
    public void updateLayout() {
        backdrop = overlay = surfaceView.getTextureEngine().loadTexture(R.drawable.data_20);
    }

    /**
     * Shuffle option
     */
    @Override
    public void onBack(){
        shuffle();
    }

}
