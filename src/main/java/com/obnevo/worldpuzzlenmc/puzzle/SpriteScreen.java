/*
 * Base for puzzle screens: loadProperties turns the level properties into a description, a design
 * size, offsets and a name map of sprite definitions, and subclasses put sprites into a slot array
 * with addSprite or placeSprite. updateSprites and drawSprites walk the slots upwards, so a higher
 * slot draws on top. The hit tests walk them downwards and test the topmost sprites first. onTouch
 * picks the sprite under ACTION_DOWN and forwards the rest of the gesture to it. For sprites
 * flagged dirty, the hit tests convert the touch into world coordinates using world.left,
 * world.top and world.scale.
 */
package com.obnevo.worldpuzzlenmc.puzzle;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import com.fenmemex.AngleSurfaceView;
import com.obnevo.worldpuzzlenmc.ButtonListener;
import com.obnevo.worldpuzzlenmc.Game;
import com.obnevo.worldpuzzlenmc.GameButton;
import com.obnevo.worldpuzzlenmc.GameScreen;
import com.obnevo.worldpuzzlenmc.MessageDialog;
import com.obnevo.worldpuzzlenmc.R;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TreeMap;

import javax.microedition.khronos.opengles.GL10;

/**
 * Holds the sprites of a puzzle screen loaded from the level properties, updates and draws them and
 * routes touch events to them.
 */
public abstract class SpriteScreen {

    protected com.fenmemex.Vector2 geometryHelper = new com.fenmemex.Vector2();

    /**
     * Definitions built by loadProperties, keyed by the name after "sp:" or "sc:". A sprite is
     * updated and drawn only after it is also put into sprites. Because this is a TreeMap,
     * findSpritesByName returns matches in name order.
     */
    TreeMap<String, Sprite> spritesByName = new TreeMap<>();
    /**
     * Slot 0 is never filled by addSprite or compaction; each sprite's slot field holds its
     * own slot index.
     */
    Sprite[] sprites = new Sprite[1500];
    /**
     * Upper bound of the slot scan: update, draw and the hit tests visit slots 0 through
     * spriteCount inclusive, and empty slots below it are skipped.
     */
    int spriteCount = 0;
    String description;
    public int[] overlayCrop = null;
    private boolean touchHandled;
    public boolean active;
    public int cropBorder;
    public boolean halveCrop;
    com.fenmemex.Texture backdrop;
    public float backgroundScale = 1;
    public int fitMode = 0;
    public float dragMinX = 0f;
    public float screenOffsetX;
    public float zoom = 1;
    public float screenOffsetY;
    public float scrollX = 0f;
    public float scrollY = 0f;
    public float extentX = 0f;
    public float dragMinY = 0f;
    public float extentY = 0f;
    public int levelIndex;
    public int levelNumber;
    public float restMinX = 0f;
    public float pointerY = 0f;
    /**
     * Design size of the level, replaced by the width and height properties when loadProperties
     * runs.
     */
    public int designWidth = 20;
    public int designHeight = 20;
    protected Properties properties;
    public float restMinY = 0f;
    public float touchDeltaY = 0f;
    public boolean needsRedraw;
    public com.fenmemex.Texture overlay;
    Context context;
    AngleSurfaceView surfaceView;
    public GameScreen world;
    /**
     * The sprite found under the pointer on ACTION_DOWN; the following touch events are sent to it
     * until ACTION_UP.
     */
    protected Sprite pressedSprite;

    /**
     * Reads the context and surface view from Game.instance, which must already exist. needsRedraw
     * starts true so the first frame is drawn.
     */
    public SpriteScreen(int levelType, int levelNumber, int levelIndex, GameScreen world, Properties properties) {
        this.levelIndex = levelIndex;
        this.levelNumber = levelNumber;
        context = Game.instance;
        surfaceView = Game.instance.surfaceView;
        this.world = world;
        this.needsRedraw = true;
        this.properties = properties;
        InputMethodManager imeManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Slides each sprite down over the empty slots before it, keeping their order; l counts the
     * holes passed so far. With A in slot 1, an empty slot 2 and B in slot 3, B moves to slot 2.
     * spriteCount then becomes the first empty slot, 3 in this case.
     */
    private void compactSprites() {
        for (int k = 1, l = 0; k < sprites.length; k++) {
            if (sprites[k] == null) {
                l++;
            } else {
                if (l > 0) {
                    sprites[k - l] = sprites[k];
                    sprites[k] = null;
                }
            }
        }
        int i;
        // Renumbers each sprite's slot field to its new slot so removeSprite and placeSprite clear
        // the right entry.
        for (i = 1; i < sprites.length && sprites[i] != null; i++) {
            sprites[i].slot = i;
        }
        // a completely filled array leaves the count unchanged
        if (i >= sprites.length) {
            return;
        }
        spriteCount = i;
    }

    /**
     * Base width divided by the design aspect ratio: a base of 480 and a design of 800 by 480 give
     * 288.
     */
    public float getBaseHeight() {
        return getBaseWidth() / ((float)designWidth / (float)designHeight);
    }

    public abstract void initLayout();

    public abstract void updateLayout();

    public boolean isNeedsRedraw() {
        return needsRedraw;
    }

    /**
     * Returns the shorter screen side, so 1280 by 720 gives 720 in either orientation.
     */
    public float getBaseWidth() {
        int screenWidth = AngleSurfaceView.screenWidth;
        int screenHeight = AngleSurfaceView.screenHeight;
        return screenWidth < screenHeight ? (float) AngleSurfaceView.screenWidth : (float)AngleSurfaceView.screenHeight;
    }

    /**
     * Topmost visible sprite under the point, with nothing excluded.
     */
    public Sprite findSpriteAt(float touchX, float touchY) {
        return findHitSpriteExcluding(touchX, touchY, null);
    }


    /**
     * Collects the sprites under the point that isVisible() rejects and returns the one whose
     * center is nearest to the point.
     */
    public Sprite findHiddenSpriteAt(float touchX, float touchY) {
        ArrayList<Sprite> spriteList = new ArrayList<>();
        // Gathers every hidden sprite hit rather than stopping at the first one, so the nearest
        // centre can decide between them.
        for (int k = spriteCount; k >= 0; k--) {
            Sprite sprite = sprites[k];
            if (sprite != null) {
                float cellWidth = sprite.width;
                float cellHeight = sprite.height;
                float scale = sprite.scaleFactor;
                // The hit box is the sprite's cell scaled by scaleFactor about its centre; a cell
                // 100 wide at scaleFactor 0.5 and x 0 spans 25 to 75.
                float spriteRealX = sprite.posX + cellWidth / 2 - cellWidth * scale / 2;
                float spriteRealY = sprite.posY + cellHeight / 2
                        - cellHeight * scale / 2;
                // For a dirty sprite, the touch is moved into world space first. With touch x 100,
                // world.left 50, a sprite scale of 2 and world.scale 1, realX is 125. Other
                // sprites are compared with the raw touch point.
                if (sprite.dirty) {
                    float scaled = getSpriteScale();
                    float realX = (touchX + world.left / scaled) * world.scale;
                    float realY = (touchY + world.top / scaled) * world.scale;
                    if (!sprite.isVisible() && realX >= spriteRealX && realX <= spriteRealX + cellWidth * scale
                            && realY >= spriteRealY && realY <= spriteRealY + cellHeight * scale) {
                        spriteList.add(sprite);
                    }
                } else {
                    if (!sprite.isVisible() && touchX >= spriteRealX && touchX <= spriteRealX + cellWidth * scale
                            && touchY >= spriteRealY && touchY <= spriteRealY + cellHeight * scale) {
                        spriteList.add(sprite);
                    }
                }
            }
        }
        if (spriteList.size() == 1) {
            return spriteList.get(0);
        }
        if (spriteList.size() > 1) {
            // The best distance starts at 1000, so a candidate farther than that from the point is
            // never picked.
            float dist = 1000;
            Sprite sp = null;
            for (Sprite s : spriteList) {
                float d = com.fenmemex.Vector2.distance(touchX, touchY, s.posX + s.width / 2,
                        s.posY + s.height / 2);
                if (dist > d) {
                    dist = d;
                    sp = s;
                }
            }
            return sp;
        }
        return null;
    }

    /**
     * Returns the sprite accepted by isVisible() whose scaled center is nearest to the point and
     * not farther than maxDist; a single such sprite is returned regardless of its distance.
     */
    public Sprite findClosestSpriteWithin(float touchX, float touchY, float maxDist) {
        ArrayList<Sprite> spriteList = new ArrayList<>();
        // Unlike the other lookups, this one does no bounds test: every visible sprite is a
        // candidate, and only maxDist filters them.
        for (int k = spriteCount; k >= 0; k--) {
            Sprite s = sprites[k];
            if (s != null && s.isVisible()) {
                spriteList.add(s);
            }
        }
        if (spriteList.size() == 1) {
            return spriteList.get(0);
        }
        if (spriteList.size() > 1) {
            float dist = 1000;
            Sprite sp = null;
            for (Sprite s : spriteList) {
                float d = com.fenmemex.Vector2.distance(touchX, touchY, s.posX + s.width * s.scaleFactor / 2,
                        s.posY + s.height * s.scaleFactor / 2);
                if (d > maxDist) {
                    continue;
                }
                if (dist > d) {
                    dist = d;
                    sp = s;
                }
            }
            return sp;
        }
        return null;
    }

    /**
     * Returns the topmost sprite under the point, skipping excludeSprite.
     */
    public Sprite findHitSpriteExcluding(float touchX, float touchY, Sprite excludeSprite) {
        // Scans from the highest slot down, so the first match is the sprite drawn on top.
        for (int k = spriteCount; k >= 0; k--) {
            Sprite sprite = sprites[k];
            if (sprite != null && (excludeSprite == null || sprite != excludeSprite)) {
                if (sprite.dirty) {
                    float cellWidth = sprite.width;
                    float cellHeight = sprite.height;
                    float scale = sprite.scaleFactor;
                    float spriteRealX = sprite.posX + cellWidth / 2 - cellWidth * scale / 2;
                    float spriteRealY = sprite.posY + cellHeight / 2
                            - cellHeight * scale / 2;
                    float scaled = getSpriteScale();
                    float realX = (touchX + world.left / scaled) * world.scale;
                    float realY = (touchY + world.top / scaled) * world.scale;
                    if (sprite.isVisible() && realX >= spriteRealX && realX <= spriteRealX + cellWidth * scale
                            && realY >= spriteRealY && realY <= spriteRealY + cellHeight * scale) {
                        return sprite;
                    }
                } else {
                    // For a sprite that is not dirty, the box starts at posX and spans the scaled
                    // size: posX 10, width 100 and scaleFactor 0.5 give 10 to 60. containsPoint
                    // must then also accept the point.
                    float spriteRealX = sprite.posX;
                    float spriteRealY = sprite.posY;
                    if (sprite.isVisible() && touchX >= spriteRealX && touchX <= spriteRealX + sprite.width * sprite.scaleFactor
                            && touchY >= spriteRealY && touchY <= spriteRealY + sprite.height * sprite.scaleFactor
                            && sprite.containsPoint(touchX, touchY)) {
                        return sprite;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Considers only sprites that isVisible() accepts.
     */
    public Sprite findSpriteAtExcluding(float touchX, float touchY, Sprite excludeSprite) {
        return findSpriteIncludingDisabled(touchX, touchY, excludeSprite, false);
    }

    /**
     * Returns the sprite under the point whose scaled center is nearest; with includeDisabled set,
     * sprites rejected by isVisible() are considered too.
     */
    public Sprite findSpriteIncludingDisabled(float touchX, float touchY, Sprite excludeSprite, boolean includeDisabled) {
        ArrayList<Sprite> spriteList = new ArrayList<>();
        for (int k = spriteCount; k >= 0; k--) {
            Sprite sprite = sprites[k];
            // Holes and the excluded sprite are skipped before any geometry is computed.
            if (sprite == null || excludeSprite != null && sprite == excludeSprite) {
                continue;
            }
            if (sprite.dirty) {
                float cellWidth = sprite.width;
                float cellHeight = sprite.height;
                float scale = sprite.scaleFactor;
                float spriteRealX = sprite.posX + cellWidth / 2 - cellWidth * scale / 2;
                float spriteRealY = sprite.posY + cellHeight / 2
                        - cellHeight * scale / 2;
                float scaled = getSpriteScale();
                float realX = (touchX + world.left / scaled) * world.scale;
                float realY = (touchY + world.top / scaled) * world.scale;
                if ((sprite.isVisible() || includeDisabled) && realX >= spriteRealX && realX <= spriteRealX + cellWidth * scale
                        && realY >= spriteRealY && realY <= spriteRealY + cellHeight * scale) {
                    spriteList.add(sprite);
                }
            } else {
                float spriteRealX = sprite.posX;
                float spriteRealY = sprite.posY;
                if ((sprite.isVisible() || includeDisabled) && touchX >= spriteRealX && touchX <= spriteRealX + sprite.width * sprite.scaleFactor
                        && touchY >= spriteRealY && touchY <= spriteRealY + sprite.height * sprite.scaleFactor
                        && sprite.containsPoint(touchX, touchY)) {
                    spriteList.add(sprite);
                }
            }
        }
        if (spriteList.size() == 1) {
            return spriteList.get(0);
        }
        if (spriteList.size() > 1) {
            float dist = 1000;
            Sprite sp = null;
            for (Sprite s : spriteList) {
                float d = com.fenmemex.Vector2.distance(touchX, touchY, s.posX + s.width * s.scaleFactor / 2,
                        s.posY + s.height * s.scaleFactor / 2);
                if (dist > d) {
                    dist = d;
                    sp = s;
                }
            }
            return sp;
        }
        return null;
    }


    /**
     * Looks up a loaded definition by exact name, and gives null when the name is absent.
     */
    protected Sprite getSpriteByName(String spriteName) {
        return spritesByName.get(spriteName);
    }

    /**
     * Matches a case-insensitive substring, so "tile" finds "Tile_3" and "bigtile".
     */
    protected ArrayList<Sprite> findSpritesByName(String spriteName) {
        ArrayList<Sprite> result = new ArrayList<>();
        for (Sprite sp : spritesByName.values()) {
            if (sp.name.toLowerCase().contains(spriteName.toLowerCase())) {
                result.add(sp);
            }
        }
        return result;
    }

    /**
     * Sets needsRedraw when any sprite's update returns true. An exception from one sprite ends
     * the pass for this frame and is dropped.
     */
    public void updateSprites(float timeDelta) {
        try {
            for (int k = 0; k <= spriteCount; k++) {
                if (sprites[k] != null) {
                    if (sprites[k].update(timeDelta)) {
                        needsRedraw = true;
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Takes the lowest empty slot from 1 upwards and raises spriteCount only when that slot lies
     * beyond it. A sprite added after removals can therefore land below older sprites. If all
     * slots are full, nothing is stored.
     */
    protected void addSprite(Sprite sprite) {
        for (int k = 1; k < sprites.length; k++) {
            if (sprites[k] == null) {
                sprites[k] = sprite;
                sprite.slot = k;
                spriteCount = (spriteCount >= k ? spriteCount : k);
                break;
            }
        }
    }

    /**
     * Leaves a hole and does not lower spriteCount. Later addSprite calls or compaction reuse the
     * slot.
     */
    protected void removeSprite(Sprite sprite) {
        // A sprite with slot 0 is not in the array, so clearing slot 0 is harmless.
        sprites[sprite.slot] = null;
        sprite.slot=0;
    }

    /**
     * Screen units per design unit times the world scale: a base of 720, a design width of 800 and
     * scale 1 give 0.9.
     */
    public float getSpriteScale() {
        float baseWidth = getBaseWidth();
        return baseWidth / designWidth * world.scale;
    }


    /**
     * Moves the sprite to the slot just above spriteCount, so it draws last and is hit first, and
     * clears its old slot. Compaction runs once spriteCount reaches 1490. A sprite never added has
     * slot 0, so the clear touches only that unused slot.
     */
    public Sprite placeSprite(Sprite sprite) {
        if (spriteCount >= sprites.length - 10) {
            compactSprites();
        }
        sprites[sprite.slot] = null;
        sprite.slot = ++spriteCount;
        sprites[spriteCount] = sprite;
        return null;
    }

    public void onEnter() {
    }

    public void onExit() {
    }

    public String getDescription() {
        return description;
    }

    /**
     * Uses levelIndex to pick a name from the level_names resource and appends the one-based
     * levelNumber, so index 2 and number 0 give the third name followed by " 1". An out-of-range
     * index falls back to the first name with no number.
     */
    public String getLevelTitle(){
        String[] locationNames = Game.resources.getStringArray(R.array.level_names);
        if(levelIndex<locationNames.length){
            return locationNames[levelIndex] + " " +(levelNumber+1);
        }else{
            return locationNames[0];
        }
    }

    /**
     * The description comes from the key for the current language, then from the Russian text when
     * the locale is Russian, otherwise from the English text. Width and height default to 800 and
     * 480, and the offsets to 0.
     */
    public boolean loadProperties() {
        if (properties.containsKey("description_" + Game.language)) {
            description = properties.getProperty("description_" + Game.language);
        } else if (Game.isRussian()) {
            description = properties.getProperty("description_ru");
        } else {
            description = properties.getProperty("description_en");
        }
        designWidth = Integer.parseInt(properties.getProperty("width", "800"));
        designHeight = Integer.parseInt(properties.getProperty("height", "480"));
        screenOffsetX = Float.parseFloat(properties.getProperty("x", "0"));
        screenOffsetY = Float.parseFloat(properties.getProperty("y", "0"));
        for (Enumeration<Object> e = properties.keys(); e.hasMoreElements(); ) {
            String key = e.nextElement().toString();
            // "sp:" keys match case-insensitively and need at least nine comma-separated fields.
            // Fields 4 to 7 form the int array, fields 1 and 0 and then fields 2 and 3 go in that
            // order, and field 8 comes last. The name is the text between the first and second
            // colon.
            if (key.toLowerCase().startsWith("sp:")) {
                String[] params = properties.get(key).toString().split(",");
                String name = key.split(":")[1];
                Sprite sp = new Sprite(new int[]{Integer.parseInt(params[4].trim()), Integer.parseInt(params[5].trim()),
                        Integer.parseInt(params[6].trim()),
                        Integer.parseInt(params[7].trim())}, name, Integer.parseInt(params[1].trim()), Integer.parseInt(params[0].trim()),
                        Float.parseFloat(params[2].trim()), Float.parseFloat(params[3].trim()), Integer.parseInt(params[8].trim()), this);
                spritesByName.put(name, sp);
            }
        }
        // Runs as a second pass so that "sc:" composites can refer to any "sp:" sprite, whatever
        // order the keys enumerate in. The value is a list of name, x, y triples, and names are
        // looked up untrimmed, so they must match exactly.
        for (Enumeration<Object> e = properties.keys(); e.hasMoreElements(); ) {
            String key = e.nextElement().toString();
            if (key.toLowerCase().startsWith("sc:")) {
                String[] params = properties.get(key).toString().split(",");
                String name = key.split(":")[1];
                ArrayList<Sprite> sprites = new ArrayList<>();
                for (int i = 0; i < params.length; i += 3) {
                    Sprite sprite = getSpriteByName(params[i]).copyAt(0,
                            Float.parseFloat(params[i + 1].trim()),
                            Float.parseFloat(params[i + 2].trim()));
                    // Each copy's pivot is set to its placed position inside the composite.
                    sprite.pivotX = sprite.posX;
                    sprite.pivotY = sprite.posY;
                    sprites.add(sprite);
                }
                CompositeTile sp = new CompositeTile(name, 0, this, sprites.toArray(new Sprite[sprites.size()]));
                spritesByName.put(name, sp);
            }
        }
        return true;
    }

    /**
     * Clears needsRedraw before drawing, then draws the slots in ascending order so that later
     * slots cover earlier ones.
     */
    public void drawSprites(GL10 iGl) {
        needsRedraw = false;
        for (int k = 0; k <= spriteCount; k++) {
            if (sprites[k] != null) {
                sprites[k].draw(iGl);
            }
        }
    }

    public boolean onTouch(int action, float touchX, float touchY, float touchXJoin, float touchYJoin, int pointerId) {
        if (action == MotionEvent.ACTION_DOWN) {
            // The hit test runs only on ACTION_DOWN, and the same event is then forwarded to the
            // found sprite below.
            pressedSprite = findSpriteAt(touchX, touchY);
        } else if (action == MotionEvent.ACTION_UP) {
            touchHandled = pressedSprite == null ? false : pressedSprite.onTouch(action, touchX,
                    touchY, touchXJoin, touchYJoin, pointerId);
            pressedSprite = null;
        }
        if (pressedSprite != null && pressedSprite.onTouch(action, touchX, touchY, touchXJoin, touchYJoin, pointerId)) {
            touchHandled = true;
        } else {
            touchHandled = false;
        }
        return touchHandled;
    }

    public boolean onKeyEvent(KeyEvent event, ArrayList<String> chars) {
        return onKeyEventIndexed(event, chars, -1);
    }

    /**
     * Consumes every key event by default. onKeyEvent passes -1 as the action index.
     */
    public boolean onKeyEventIndexed(KeyEvent event, ArrayList<String> chars, int actionIndex) {
        return true;
    }

    public void onBack() {

    }

    /**
     * Shown only when a description exists. The level title goes in the footer, and the message
     * closes after 60 units of update time or when tapped, both through the callback that hides
     * it.
     */
    public void showIntroMessage() {
        if (getDescription() != null)
            MessageDialog.showMessage(getDescription(),
                    getLevelTitle(), 60, new ButtonListener() {
                        @Override
                        public void onButtonPressed(int result, GameButton button) {
                            MessageDialog.hideMessage();
                        }
                    });
    }
}
