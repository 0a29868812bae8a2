/*
 * Runs a sliding-ball puzzle in which each ball slides in a straight line across passable cells
 * and can drop into a hole of its own kind. A level is a pair of strings parsed by loadLevel into
 * three width-by-height grids (cell types, live cell states, initial states) and a set of sprites
 * kept in levelSprites. A touch picks a ball, a drag steers a translucent ghost one cell to show
 * the direction, and the release calls traceSlide on the live grid and then starts an animated
 * slide. Piece.onSlideEnd and checkComplete share remaining, targetPiece and moveLocked with the
 * touch handler. When no balls are left, updateSprites waits two seconds and then loads the next
 * stored level or opens the level menu.
 */
package com.obnevo.worldpuzzlenmc.puzzle;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.MotionEvent;

import com.buongiorno.wrapper.StartActivity;
import com.obnevo.worldpuzzlenmc.ControlMode;
import com.obnevo.worldpuzzlenmc.Game;
import com.obnevo.worldpuzzlenmc.GameScreen;
import com.obnevo.worldpuzzlenmc.GlHelper;
import com.obnevo.worldpuzzlenmc.LevelStore;
import com.obnevo.worldpuzzlenmc.R;

import java.util.ArrayList;
import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

public class PuzzleScreen3 extends SpriteScreen {

	private Sprite parts, holes, balls, shadows, marketButton;
	private Piece selected, targetPiece, dragPiece;
	private float downX, downY;
	private com.fenmemex.Vector2 dragOffset = new com.fenmemex.Vector2();
	
	private boolean moveLocked;
	private long lastMoveTime;
	private String[] levelData;

	/**
	 * Indexed [x][y]. A state of 0 is empty, an even value 2..12 is a ball and an odd value 3..13
	 * is a hole, matching the cases in loadLevel.
	 */
	int cellTypes[][], cellStates[][], initialStates[][];
	com.fenmemex.Vector2 tmpPoint = new com.fenmemex.Vector2();
	private boolean autoAdvance;
	private float delay;
	int remaining;
	private int cooldown, qgameIndex;
	ArrayList<Sprite> levelSprites = new ArrayList<Sprite>();

	public PuzzleScreen3(int type, int id, GameScreen gameScreen, Properties properties) {
		super(type, id, 17, gameScreen, properties);
	}

	/**
	 * Returns the shared tmpPoint, so a caller must read the result before the next call. Only the
	 * dominant axis of the drag counts, and a tie goes to the vertical branch. The ball advances
	 * over every cell of type 5 with state 0. At the first other cell it stops, except that it
	 * enters a cell whose state is ballState + 1. Example: ball at (2,3), target (5,3), with cells
	 * 3 and 4 passable and cell 5 holding the matching hole: x goes 3, 4, then 5, and the loop
	 * breaks.
	 */
	private com.fenmemex.Vector2 traceSlide(int selectedX, int selectedY, int targetX, int targetY, int ballState) {
		tmpPoint.x = selectedX;
		tmpPoint.y = selectedY;
		if (selectedX == targetX && selectedY == targetY)
			return tmpPoint;
		if (Math.abs(targetX - selectedX) > Math.abs(targetY - selectedY)) {
			if (targetX > selectedX)
				for (int i = selectedX + 1; i < designWidth; i++)
				{
					if (cellStates[i][selectedY] == 0 && cellTypes[i][selectedY] == 5){
						tmpPoint.x++;
						continue;
					}
					
					if (cellStates[i][selectedY] == ballState + 1)
						tmpPoint.x++;
					
					break;
				}
			else if (targetX < selectedX)
				for (int i = selectedX - 1; i >= 0; i--)
				{
					if (cellStates[i][selectedY] == 0 && cellTypes[i][selectedY] == 5){
						tmpPoint.x--;
						continue;
					}
					
					if (cellStates[i][selectedY] == ballState + 1)
						tmpPoint.x--;
					break;
				}
		} else {
			if (targetY > selectedY)
				for (int i = selectedY + 1; i < designHeight; i++)
				{
					if (cellStates[selectedX][i] == 0 && cellTypes[selectedX][i] == 5){
						tmpPoint.y++;
						continue;
					}
					
					if (cellStates[selectedX][i] == ballState + 1)
						tmpPoint.y++;
					break;
				}
			else if (targetY < selectedY)
				for (int i = selectedY - 1; i >= 0; i--)
				{
					if (cellStates[selectedX][i] == 0 && cellTypes[selectedX][i] == 5){
						tmpPoint.y--;
						continue;
					}
					if (cellStates[selectedX][i] == ballState + 1)
						tmpPoint.y--;
					
					break;
				}
		}
		return tmpPoint;
	}

	/**
	 * Each string holds a 4-digit size (two digits for width, then two for height) followed by two
	 * digits per cell in row-major order, x fastest. So a 3x2 level needs 4 + 12 characters. The
	 * same order is walked by each of the three passes below.
	 */
	private void loadLevel(String[] data) {
		remaining = 0;
		// Sprites from the previous level are removed first, so reloading does not stack them.
		for (Sprite sprite : levelSprites)
			removeSprite(sprite);
		levelSprites.clear();

		designWidth = Integer.parseInt(data[0].substring(0, 2));
		designHeight = Integer.parseInt(data[0].substring(2, 4));
		cellTypes = new int[designWidth][designHeight];
		cellStates = new int[designWidth][designHeight];
		initialStates = new int[designWidth][designHeight];
		
		int x = 0, y = 0;
		for (int i = 0; i < designWidth * designHeight; i++) {
			int shadow = Integer.parseInt(data[0].substring(i*2+4, i*2+6));
			if (shadow != 0)
			{
				Sprite sprite = shadows.copyWithVisibility(0, x+0.3f, y+0.3f, false);
				addSprite(sprite);
				levelSprites.add(sprite);
			}
			
			x++;
			if (x == designWidth) {
				x = 0;
				y++;
			}
		}
		
		x=0; y=0;
		for (int i = 0; i < designWidth * designHeight; i++) {
			// The same two-digit type read for the shadows picks the tile frame, so type 1 uses
			// frame 0.
			int cellType = Integer.parseInt(data[0].substring(i*2+4, i*2+6));
			int cellState = Integer.parseInt(data[1].substring(i*2+4, i*2+6));
			
			if (cellType != 0)
			{
				Sprite sprite = parts.copyWithVisibility(0, x, y, false);
				sprite.setFrame(cellType - 1);
				addSprite(sprite);
				levelSprites.add(sprite);
			}
			
			cellTypes[x][y] = cellType;
			cellStates[x][y] = cellState;
			// Kept apart from cellStates so onBack can restore the grid without reparsing.
			initialStates[x][y] = cellState;
			
			x++;
			if (x == designWidth) {
				x = 0;
				y++;
			}
		}

		x = 0; y = 0;
		for (int i = 0; i < designWidth * designHeight; i++) {
			int cell = Integer.parseInt(data[1].substring(i*2+4, i*2+6));
			
			if (cell != 0)
			{
				Sprite sprite;
				switch (cell) {
				case 3: case 5: case 7: case 9: case 11: case 13:
					sprite = holes.copyWithVisibility(cell, x, y, false);
					levelSprites.add(sprite);
					// Maps hole values 3, 5, ..., 13 to frames 0..5.
					sprite.setFrame((cell - 1)/2 - 1);
					
					addSprite(sprite); // hole
					break;
				case 2: case 4: case 6: case 8: case 10: case 12:
					// Balls sit 0.05 left of the cell. The same offset is used in onBack and in
					// the slide target, so positions stay consistent.
					sprite = new Piece(balls, this, cell, x-0.05f, y, x, y);
					levelSprites.add(sprite);
					// Maps ball values 2, 4, ..., 12 to frames 0..5.
					sprite.setFrame(cell / 2 - 1);
					
					addSprite(sprite); // ball
					remaining++;
					break;
				default:
				}
			}
			
			x++;
			if (x == designWidth) {
				x = 0;
				y++;
			}
		}
	}

	/**
	 * Only starts the two-second countdown that updateSprites consumes. Finishing the level
	 * happens there.
	 */
	private void checkComplete() {
		if (remaining == 0) {
			GameScreen.playSound(GameScreen.ouchSoundId);
			delay = 2f;
		}
	}

	private void advanceLevel() {
		qgameIndex++;
		SharedPreferences.Editor editor = Game.prefs.edit();
		// The level index is saved before loadStoredLevel reads it back from the same key.
		editor.putInt("last_qgame", qgameIndex);
		editor.apply();
		loadStoredLevel();
	}

	@Override
	public void updateSprites(float deltaTime){
		if(delay > 0){
			delay -= deltaTime;
			if(delay <= 0){
				// autoAdvance is set only by loadStoredLevel, so a level read from properties ends
				// at the level menu instead.
				if(autoAdvance) advanceLevel();
				else world.openLevelMenu();
			}
		}
		super.updateSprites(deltaTime);
	}
	
	@Override
	public void drawSprites(GL10 gl){
		GlHelper.bindTexture(backdrop, gl, GL10.GL_LINEAR);
		gl.glColor4f(1f, 1f, 1f, 1);
		super.drawSprites(gl);
	}
	
	@Override
	public boolean onTouch(int event, float x, float y, float velocityX,
			float velocityY, int index) {
		long time = System.currentTimeMillis();
		// Fallback unlock: if onSlideEnd has not cleared the lock within a second of the last
		// move, touches are accepted again.
		if(time - lastMoveTime > 1000)
			moveLocked = false;
		if(moveLocked)
			return false;
		switch(event){
		case MotionEvent.ACTION_DOWN:
			selected = null;
			Sprite found = findSpriteAtExcluding(x, y, null);
			// The market button is checked before ball picking and is removed once used.
			if(found != null && found == marketButton){
				removeSprite(marketButton);
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
	            intent.setData(Uri.parse("market://details?id=com.example.qgame"));
	            StartActivity.startActivity(Game.instance, intent);
	            return true;
			}
			found = findClosestSpriteWithin(x, y, 2);
			if(found != null && found instanceof Piece){
				selected = (Piece)found;
				// The ghost starts fully transparent on the ball. It only becomes visible at 0.4
				// opacity once a drag passes the threshold.
				dragPiece = selected.copy(0);
				dragPiece.setColor(1, 1, 1, 0);
				addSprite(dragPiece);
				placeSprite(selected);
				needsRedraw = true;
				selected.startPos.set(selected.posX, selected.posY);
				downX = x;
				downY = y;
				// Kept so the ghost follows the finger with the same grab point instead of jumping
				// to the touch position.
				dragOffset.set(x - selected.posX, y - selected.posY);
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			if(selected != null){
				// Drags shorter than 0.1 units leave the ghost where it is, so a plain tap causes
				// no move.
				if(com.fenmemex.Vector2.distance(downX, downY, x, y) > 0.1f){
					// The ghost follows only the dominant axis and is clamped to exactly one cell
					// (width or height) from the ball. Only the direction of the drag counts, not
					// its length.
					if(Math.abs(downX-x) > Math.abs(downY-y)){
						selected.moveTo(selected.startPos.x, selected.startPos.y);
						dragPiece.moveTo(selected.posX, selected.posY);
						dragPiece.posX = x - dragOffset.x;
						if(dragPiece.posX < selected.posX)
							dragPiece.posX = selected.posX - selected.width;
						if(dragPiece.posX > selected.posX)
							dragPiece.posX = selected.posX + selected.width;
					}
					else{
						selected.moveTo(selected.startPos.x, selected.startPos.y);
						dragPiece.moveTo(selected.posX, selected.posY);
						dragPiece.posY = y - dragOffset.y;
						if(dragPiece.posY < selected.posY)
							dragPiece.posY = selected.posY - selected.height;
						if(dragPiece.posY > selected.posY)
							dragPiece.posY = selected.posY + selected.height;
					}
					dragPiece.opacity = 0.4f;
				}
				needsRedraw = true;
			}
			break;
		case MotionEvent.ACTION_UP:
			needsRedraw = true;
			if(dragPiece != null)
				removeSprite(dragPiece);
			// Input is ignored during the end-of-level countdown, but the ghost is still removed
			// first.
			if(delay > 0)
				return true;
			x = (float) Math.floor(x);
			y = (float) Math.floor(y);

			if (selected == null)
				return true;

			// Adding 0.5 and truncating rounds the ghost position to the nearest cell for
			// non-negative values. Without a drag the ghost stays at col - 0.05, which gives
			// (int)(col + 0.45) = col, so the traced cell is the ball's own and nothing happens.
			com.fenmemex.Vector2 nextCell = traceSlide(selected.col, selected.row, (int) (dragPiece.posX + 0.5f), (int) (dragPiece.posY + 0.5f), selected.kind);

			if(nextCell.x != selected.col || nextCell.y != selected.row)
			{
				// Read the target before the origin is cleared, so a matching hole is still seen
				// as kind + 1.
				int filledCell = cellStates[(int)nextCell.x][(int)nextCell.y];
				targetPiece = null;
				// the ball reached a hole of its own kind
				if (filledCell != 0 && filledCell == selected.kind + 1)
					targetPiece = selected;

				cellStates[selected.col][selected.row] = 0;
				// Distance in cells. The duration is 0.04 per cell, so a three-cell slide takes
				// 0.12.
				float slideLength = nextCell.distance(selected.col, selected.row);
				selected.col = (int) nextCell.x;
				selected.row = (int) nextCell.y;

				// mark the new cell as occupied unless it is a hole
				if (cellStates[selected.col][selected.row] == 0)
					cellStates[selected.col][selected.row] = selected.kind;

				// Blocks further touches until onSlideEnd or the one-second fallback, so
				// targetPiece belongs to one slide at a time.
				moveLocked = true;
				lastMoveTime = time;
				selected.slideTo(nextCell.x - 0.05f, nextCell.y, slideLength * 0.04f);
				checkComplete();
			}
			break;
		}
		return false;
	}

	@Override
	public void onEnter(){
		if(cooldown > 0)
			cooldown--;
	}

	@Override
	public boolean loadProperties(){
		// Textures are assigned before the base properties load. initLayout releases them and
		// updateLayout loads them again.
		backdrop = surfaceView.getTextureEngine().loadTexture(R.drawable.data_17);
		overlay = surfaceView.getTextureEngine().loadTexture(R.drawable.bg_17);
		overlayCrop = new int[]{0 , 256, 256, -256};
		if(!super.loadProperties())
			return false;
		parts = getSpriteByName("parts");
		holes = getSpriteByName("holes");
		balls = getSpriteByName("balls");
		shadows = getSpriteByName("shadow");
		marketButton = getSpriteByName("market");
		
		boolean qgamePresent = false;
		
		try {
			// getApplicationInfo throws NameNotFoundException when the package is not installed,
			// which leaves qgamePresent false.
			Game.instance.getPackageManager().getApplicationInfo("com.example.qgame", 0);
			qgamePresent = true;
		} catch (PackageManager.NameNotFoundException exception) {}
		
		if (!Game.fullVersion && !qgamePresent)
			addSprite(marketButton);
		
		levelData = new String[]{properties.getProperty("qwall", ""), properties.getProperty("qaction", "")};
		
		loadLevel(levelData);
		
		// Places the button left of the grid, about halfway down.
		marketButton.moveTo(-2.5f, (float)designHeight / 2 - 1);
		// The view may extend four units past the grid on every side, which matches the extents of
		// designWidth + 4 and designHeight + 4.
		dragMinX = -4;
		restMinX = -4;
		dragMinY = -4;
		restMinY = -4;
		
		extentX = designWidth + 4;
		extentY = designHeight + 4;
		cropBorder = 1;
		zoom = 0.9f;
		scrollY = -0.25f;
		backgroundScale = 1;
		fitMode = 0;
		
		world.setViewMode(ControlMode.FixedScreen);
		
		return true;
	}

	@Override
	public void initLayout(){
		Game.instance.surfaceView.getTextureEngine().releaseTexture(backdrop);
		Game.instance.surfaceView.getTextureEngine().releaseTexture(overlay);
		overlay = null;
	}
	
	@Override
	public void updateLayout(){
		backdrop = surfaceView.getTextureEngine().loadTexture(R.drawable.data_17);
		overlay = surfaceView.getTextureEngine().loadTexture(R.drawable.bg_17);
	}
	
	/**
	 * A ball sprite. homeCol and homeRow are its starting cell, used by onBack; col and row track
	 * its current cell as moves update them.
	 */
	class Piece extends Sprite {

		int homeCol, homeRow, col, row;

		public Piece(Sprite baseSprite, SpriteScreen scene, int layer, float posX,
				float posY, int homeCol, int homeRow) {
			super(baseSprite.sourceRect, baseSprite.name, baseSprite.cols,
					baseSprite.rows, baseSprite.width, baseSprite.height, layer, scene);
			this.posX = posX;
			this.posY = posY;
			this.homeCol = homeCol;
			this.homeRow = homeRow;
			this.col = homeCol;
			this.row = homeRow;
		}

		@Override
		public Piece copy(int index){
			// The copy keeps the current cell and frame, so the drag ghost shows the same ball.
			Piece piece = new Piece(this, scene, index, posX, posY, col, row);
			piece.setFrame(frame);
			return piece;
		}
		
		
		@Override
		public void onSlideEnd() {
			moveLocked = false;
			// the ball was dropped into its matching hole, remove it
			if (targetPiece != null) {
				scene.removeSprite(targetPiece);
				GameScreen.playSound(GameScreen.poolDoneSoundId);
				targetPiece = null;
				remaining--;
				checkComplete();
			} else
				GameScreen.playSound(GameScreen.poolSoundId);

		}

		
	}

	@Override
	public void onBack() {
		// Resets the level by rebuilding the ball count, putting every Piece back at its home cell
		// and restoring all cell states from initialStates. Pieces whose slot is 0 are added
		// to the scene again.
		remaining = 0;
		// Counts every Piece again, including those already removed by reaching a hole, so
		// remaining returns to the full ball count.
		for (Sprite sprite : levelSprites)
		{
			if (!(sprite instanceof Piece))
				continue;
			
			Piece piece = (Piece) sprite;
			remaining++;
			if(piece.slot == 0)
				addSprite(piece);
			piece.col = piece.homeCol;
			piece.row = piece.homeRow;
			piece.posX = piece.homeCol - 0.05f;
			piece.posY = piece.homeRow;
		}
		for(int y = 0; y < designHeight; y++)
			for(int x = 0; x < designWidth; x++)
				cellStates[x][y] = initialStates[x][y];
		needsRedraw = true;		
	}

	/**
	 * Reads the saved index, and if no stored entry exists for a non-zero index, it wraps to 0 and
	 * saves that. For example, after the last level, advanceLevel stores one past the end, and
	 * this method starts over from the first level.
	 */
	public void loadStoredLevel() {
		this.qgameIndex = Game.prefs.getInt("last_qgame", 0);
		String[] nextLevel = LevelStore.getQgameEntry(qgameIndex);
		if (qgameIndex > 0 && nextLevel == null) {
			qgameIndex = 0;
			SharedPreferences.Editor editor = Game.prefs.edit();
			editor.putInt("last_qgame", qgameIndex);
			editor.apply();
			nextLevel = LevelStore.getQgameEntry(qgameIndex);
		}
		autoAdvance = true;
		
		loadLevel(nextLevel);
		
		// Reset after loading, so balls, counts and cell states start from their home positions.
		onBack();
		needsRedraw = true;
	}
}
