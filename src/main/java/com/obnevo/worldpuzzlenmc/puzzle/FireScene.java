/*
 * Runs a drag-and-drop puzzle. Pieces defined by "pz:" properties start at random screen
 * positions, are dragged by touch toward their target spots, and snap home when released within
 * 100 units. loadProperties builds the pieces and places the background, the right cover and four
 * flickering fire-shadow sprites. updateSprites animates the shadows' opacity each tick before the
 * base update, and drawSprites draws the sprite list, then the cover on top. The grabbed piece is
 * held in selected from ACTION_DOWN to ACTION_UP, and ACTION_MOVE repositions that piece, so it
 * expects a preceding ACTION_DOWN on a piece.
 */
package com.obnevo.worldpuzzlenmc.puzzle;

import android.view.MotionEvent;

import com.fenmemex.AngleSurfaceView;
import com.obnevo.worldpuzzlenmc.ControlMode;
import com.obnevo.worldpuzzlenmc.GameScreen;
import com.obnevo.worldpuzzlenmc.GlHelper;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

public class FireScene extends SpriteScreen {

    /**
     * A draggable piece: its hit point (position plus hit offset) is what must land on (targetX,
     * targetY), and gridRow and gridCol give its slot in grid.
     */
    class FireShadow extends Sprite{
        int hitOffsetX, hitOffsetY, targetX, targetY, gridRow, gridCol;

        public FireShadow(int[] sourceRect, String name, int imageCols, int imageRows, float scaleX, float scaleY, int instanceId, SpriteScreen scene) {
            super(sourceRect, name, imageCols, imageRows, scaleX, scaleY, instanceId, scene);
        }

        /**
         * Distance from the piece's hit point to its target; onTouch snaps the piece home when
         * this is under 100.
         */
        public float getHitDistance() {
            return com.fenmemex.Vector2.distance(posX +hitOffsetX, posY +hitOffsetY, targetX, targetY);
        }
    }

    ArrayList<Sprite> fireShadows;
    Sprite background, rightCover;
    /**
     * Per-shadow opacity and flicker direction, indexed like fireShadows; with four entries each,
     * the flicker loop handles at most four shadows.
     */
    private float[] flickerOpacities = new float[]{0.1f,0.2f,0f,0.4f};
    private int[] flickerDirections = new int[]{1,-1,1,1};
    /**
     * Pieces by the row and column read from their properties; both values must lie in 0 to 4.
     */
    FireShadow[][] grid = new FireShadow[5][5];
    private FireShadow selected;
    /**
     * Offset from the piece's origin to the touch point, kept so a dragged piece does not jump to
     * put its corner under the finger.
     */
    private com.fenmemex.Vector2 dragOffset = new com.fenmemex.Vector2();
    private float flickerTimer;

    public FireScene(int type, int id, GameScreen gameScreen, Properties properties) {
        super(type, id, 0, gameScreen, properties);
    }

    @Override
    public void updateSprites(float timeDelta) {
        // Every 0.01 s each shadow's opacity moves by a random step below 0.1 in its current
        // direction, is clamped to 0..0.3, and turns around at either bound. Example: 0.25 rising
        // plus 0.08 gives 0.33, which is clamped to 0.3, and the direction becomes falling.
        flickerTimer -= timeDelta;
        if (flickerTimer <= 0) {
            flickerTimer = 0.01f;
            for (int i = 0; i < fireShadows.size(); i++) {
                flickerOpacities[i] += (Math.random() / 10)*flickerDirections[i];
                if (flickerOpacities[i] < 0 || flickerOpacities[i] > 0.3f){
                    flickerOpacities[i] = flickerOpacities[i] < 0 ? 0 : flickerOpacities[i] > 0.3f ? 0.3f : flickerOpacities[i];
                    flickerDirections[i] = -flickerDirections[i];
                }
                fireShadows.get(i).opacity = flickerOpacities[i];
            }
        }
        super.updateSprites(timeDelta);
    }

    @Override
    public void drawSprites(GL10 gl) {
        // Binds the shared backdrop texture and resets the colour before the sprites draw from it.
        GlHelper.bindTexture(backdrop, gl, GL10.GL_LINEAR);
        gl.glColor4f(1, 1, 1, 1);
        super.drawSprites(gl);
        // rightCover is never added to the sprite list, so it is drawn only here, after everything
        // else, and covers pieces dragged over it.
        rightCover.draw(gl);
    }

    @Override
    public boolean onTouch(int action, float x, float y, float dX, float dY, int pointersNum) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Only fire-shadow pieces can be grabbed; anything else falls through and the
                // method returns false.
                Sprite sprite = findSpriteAt(x, y);
                if (!(sprite instanceof FireShadow)) break;
                placeSprite(sprite);
                selected = (FireShadow) sprite;
                dragOffset.set(x-selected.posX, y-selected.posY);
                needsRedraw = true;
                return true;

            case MotionEvent.ACTION_UP:
                if (selected != null) {
                    // Snap into place when released close to the target spot
                    if (selected.getHitDistance() < 100) {
                        // Slides so that the hit point, not the origin, ends exactly on the target
                        // within 0.1 s. Example: target (400, 300) with hit offset (20, 10) moves
                        // the origin to (380, 290).
                        selected.slideTo(selected.targetX - selected.hitOffsetX, selected.targetY - selected.hitOffsetY, 0.1f);

                    }
                    selected = null;
                }
            break;
            case MotionEvent.ACTION_MOVE:
                // Follows the finger, keeping the grab offset recorded at ACTION_DOWN.
                selected.posX = x - dragOffset.x;
                selected.posY = y - dragOffset.y;
            break;
        }
        return false;
    }

    @Override
    public boolean loadProperties() {
        if (super.loadProperties()){
            background = findSpritesByName("bg").get(0);
            addSprite(background);
            background.setVisible(false);
            rightCover = findSpritesByName("bg_r_cover").get(0);
            // The cover sits at x 787 and is drawn on its own in drawSprites.
            rightCover.moveTo(787, 0);
            fireShadows = findSpritesByName("fireshadow");
            for (int i = 0; i < fireShadows.size(); i++) {
                fireShadows.get(i).setVisible(false);
                addSprite(fireShadows.get(i));
            }
            // Fixed positions for four shadows; fewer than four "fireshadow" sprites throws here.
            fireShadows.get(0).moveTo(-50, 233);
            fireShadows.get(1).moveTo(148, 233);
            fireShadows.get(2).moveTo(314, 233);
            fireShadows.get(3).moveTo(680, 233);
            Enumeration<Object> keys = properties.keys();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement().toString();
                // Keys are matched case-insensitively on the "pz:" prefix; the text after the
                // first colon, up to any further colon, becomes the piece name.
                if (!key.toLowerCase().startsWith("pz:")) continue;
                // Value format is ten comma-separated integers (spaces ignored): source rect
                // x,y,w,h, hit offset x,y, target x,y, grid row,col. Fewer values throw on
                // parse.
                String[] values = this.properties.get(key).toString().replace(" ", "").split(",");
                String name = key.split(":")[1];
                FireShadow firesprite = new FireShadow(new int[]{Integer.parseInt(values[0]), Integer.parseInt(values[1]), Integer.parseInt(values[2]), Integer.parseInt(values[3])}, name, 1, 1, 0, 0, 0, this);
                firesprite.width = firesprite.sourceRect[2];
                firesprite.height = -firesprite.sourceRect[3];
                firesprite.hitOffsetX = Integer.parseInt(values[4]);
                firesprite.hitOffsetY = Integer.parseInt(values[5]);
                firesprite.targetX = Integer.parseInt(values[6]);
                firesprite.targetY = Integer.parseInt(values[7]);
                firesprite.gridRow = Integer.parseInt(values[8]);
                firesprite.gridCol = Integer.parseInt(values[9]);
                // Random start inside the screen: x in [0, screenWidth - width). Because height is
                // the negated source height, the y range is [0, screenHeight + h); for h = 100
                // that reaches up to screenHeight + 100.
                firesprite.posX = (float)(Math.random() * (AngleSurfaceView.screenWidth - firesprite.width));
                firesprite.posY = (float)(Math.random() * (AngleSurfaceView.screenHeight - firesprite.height));
                // A second piece with the same row and column replaces the first in grid, though
                // both stay in the sprite list.
                grid[firesprite.gridRow][firesprite.gridCol] = firesprite;
                spritesByName.put(name, firesprite);
                addSprite(firesprite);
            }
        }
        // These run even when the base load fails, and the method always reports success.
        fitMode = 1;
        world.setViewMode(ControlMode.FixedScreen);
        return true;
    }

    @Override
    public void initLayout() {

    }

    @Override
    public void updateLayout() {

    }
}
