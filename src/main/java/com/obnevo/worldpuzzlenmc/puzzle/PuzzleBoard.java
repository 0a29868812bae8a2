/*
 * Runs a tile-matching puzzle on a cols-by-rows board whose layout comes from the screen
 * properties. loadProperties creates one Tile per cell of type 1 and lines them up in a half-scale
 * tray right of the background. shuffleTiles then gives every shared corner matching values, turns
 * the tiles and swaps their tray slots. onTouch handles pick-up, drag and drop, swaps, and
 * rotation by a tap. Each release arms solveDelay, so updateSprites later calls checkSolved, which
 * reads the tiles back by position and opens the level menu once every corner matches.
 */
package com.obnevo.worldpuzzlenmc.puzzle;

import android.view.MotionEvent;

import com.fenmemex.Vector2;
import com.obnevo.worldpuzzlenmc.ControlMode;
import com.obnevo.worldpuzzlenmc.Game;
import com.obnevo.worldpuzzlenmc.GameScreen;
import com.obnevo.worldpuzzlenmc.GlHelper;
import com.obnevo.worldpuzzlenmc.R;

import java.lang.reflect.Array;
import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

/**
 * Tile puzzle: drag the tiles onto the board so that the touching corners
 * match; a quick tap on a tile rotates it.
 */
public class PuzzleBoard extends SpriteScreen {
	/**
	 * Offset, in board units, of the shadow drawn under the tile being dragged.
	 */
	private final static float shadowOffX = 0.2f;
	private final static float shadowOffY = 0.2f;
	Tile tiles[];
	/**
	 * Indexed [column][row]; a cell holds the tile whose solution lies there and is null wherever
	 * cellTypes is not 1. checkSolved ignores it and finds tiles by their position instead.
	 */
	Tile grid[][];
	/**
	 * Cell codes from the field_<y> properties; only 1 marks a cell that takes a tile.
	 */
	int cellTypes[][];
	private int rows, cols;
	/**
	 * Tile under the finger from ACTION_DOWN until ACTION_UP, otherwise null.
	 */
	private Tile selected;
	/**
	 * Time of the last ACTION_DOWN, so the tap test on release measures how long the press lasted.
	 */
	private long lastTapTime;
	private float downX;
	private float downY;
	private int colorCount;
	private boolean rotateEnabled;
	/**
	 * Grab point inside the tile, so the tile does not jump under the finger while dragged.
	 */
	private Vector2 touchOffset = new Vector2();

	private Sprite digitSheet;
	/**
	 * True when the sprite set has a "digits" sheet; corners then show digits that must sum to 10
	 * rather than colours that must be equal.
	 */
	private boolean useDigits;

	/**
	 * Draggable tile with four corner values; the inner class reads useDigits, colorCount,
	 * digitSheet, selected and rotateEnabled from the board.
	 */
	class Tile extends Sprite {
		float lastX, lastY;
		public boolean placed;
		private float scale;
		/**
		 * Corner values clockwise from top-left: 0 top-left, 1 top-right, 2 bottom-right, 3
		 * bottom-left, as placed in draw.
		 */
		int faces[] = new int[4];
		float baseSize = .26f;
		float size = baseSize;
		/**
		 * Tray slot the tile returns to when it is rejected or when the player goes back.
		 */
		float homeX, homeY;
		float baseWidth, baseHeight;
		Sprite shadowSprite;
		Sprite dotSprite;
		float digitWidth, digitHeight;

		/**
		 * Copies the box sprite's frames and size and starts the tile at its tray slot. The random
		 * faces set here are overwritten, because shuffleTiles assigns all four corners of every
		 * tile in grid.
		 */
		public Tile(Sprite boxSprite, Sprite dotSprite, Sprite shadowSprite,
				SpriteScreen scene, int kind, float posX, float posY) {
			super(boxSprite.sourceRect, boxSprite.name, boxSprite.cols,
					boxSprite.rows, boxSprite.width, boxSprite.height, kind,
					scene);
			this.posX = posX;
			this.posY = posY;
			this.homeX = posX;
			this.homeY = posY;
			this.baseWidth = width;
			this.baseHeight = height;
			this.shadowSprite = shadowSprite;
			this.dotSprite = dotSprite;
			if (useDigits) {
				faces[0] = (int) (10 * Math.random());
				faces[1] = (int) (10 * Math.random());
				faces[2] = (int) (10 * Math.random());
				faces[3] = (int) (10 * Math.random());
			} else {
				faces[0] = (int) (Math.random() * colorCount);
				faces[1] = (int) (Math.random() * colorCount);
				faces[2] = (int) (Math.random() * colorCount);
				faces[3] = (int) (Math.random() * colorCount);
			}
			if (digitSheet != null) {
				digitWidth = digitSheet.width;
				digitHeight = digitSheet.height;
			}
		}

		/**
		 * The selected tile draws its shadow first and then itself on top, so it looks lifted. The
		 * corner marks are offset by scale, so they stay in the corners at both tray size (0.5)
		 * and board size (1).
		 */
		@Override
		public void draw(GL10 gl) {
			if (selected != this)
				super.draw(gl);
			else {
				gl.glColor4f(red, green, blue, opacity);
				GlHelper.drawSprite(gl, scene, shadowSprite.frameRects[0],
						posX + shadowOffX, posY + shadowOffY, width, height);
				GlHelper.drawSprite(gl, scene, frameRects[frame], posX
						+ offsetX, posY + offsetY, width, height);
			}
			// The corner marks use premultiplied-alpha blending; the normal function is restored
			// at the end so later sprites are unaffected.
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
			if (useDigits) {
				try {
					GlHelper.drawSprite(gl, scene,
							digitSheet.frameRects[faces[0]], posX + 0.125f
									* scale, posY + 0.125f * scale, digitWidth,
							digitHeight);
					GlHelper.drawSprite(gl, scene,
							digitSheet.frameRects[faces[1]], posX + 0.7f
									* scale, posY + 0.125f * scale, digitWidth,
							digitHeight);
					GlHelper.drawSprite(gl, scene,
							digitSheet.frameRects[faces[2]], posX + 0.7f
									* scale, posY + 0.63f * scale, digitWidth,
							digitHeight);
					GlHelper.drawSprite(gl, scene,
							digitSheet.frameRects[faces[3]], posX + 0.125f
									* scale, posY + 0.63f * scale, digitWidth,
							digitHeight);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				GlHelper.drawSprite(gl, scene,
						dotSprite.frameRects[faces[0]], posX + 0.125f * scale,
						posY + 0.125f * scale, size, size);
				GlHelper.drawSprite(gl, scene,
						dotSprite.frameRects[faces[1]], posX + 0.63f * scale,
						posY + 0.125f * scale, size, size);
				GlHelper.drawSprite(gl, scene,
						dotSprite.frameRects[faces[2]], posX + 0.63f * scale,
						posY + 0.63f * scale, size, size);
				GlHelper.drawSprite(gl, scene,
						dotSprite.frameRects[faces[3]], posX + .125f * scale,
						posY + 0.63f * scale, size, size);
			}
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		}

		/**
		 * Resizes the tile, its dot size and its digit size together; for example a scale of 0.5
		 * gives a dot size of 0.26 × 0.5 = 0.13. The scale field stays 0 until this is called,
		 * which loadProperties does at once for every tile.
		 */
		public void setScale(float scale) {
			this.scale = scale;
			this.width = baseWidth * scale;
			this.height = baseHeight * scale;
			this.size = baseSize * scale;
			if (digitSheet != null) {
				this.digitWidth = digitSheet.width * scale;
				this.digitHeight = digitSheet.height * scale;
			}
		}

		/*
		 * rotate faces
		 */
		public void rotateFaces() {
			// Moves each corner value one place clockwise (top-left to top-right, and the last
			// back to index 0); when do_rotate is false it does nothing.
			if (rotateEnabled) {
				int temp = faces[faces.length - 1];
				for (int i = faces.length - 1; i > 0; i--) {
					faces[i] = faces[i - 1];
				}
				faces[0] = temp;
			}
		}
	}

	public PuzzleBoard(int type, int id, GameScreen screen,
			Properties properties) {
		super(type, id, 15, screen, properties);
	}

	/*
	 * check whether card is in bounds
	 */
	private boolean inBounds(int x, int y) {
		// Checks cell indices; shuffleTiles needs it because its windows run one cell past every
		// edge.
		return x >= 0 && x < cols && y >= 0 && y < rows;
	}

	/**
	 * True only when the whole tile, at its current size, lies inside the board; for example a
	 * 1-wide tile at posX 4 fits a 5-column board because 4 + 1 = 5.
	 */
	private boolean fitsInBounds(Tile tile) {
		return tile.posX >= 0 && tile.posX + tile.width <= cols
				&& tile.posY >= 0 && tile.posY + tile.height <= rows;
	}

	/**
	 * Seconds left before the next solve check; 0 or less means none is pending.
	 */
	float solveDelay = 0;

	/*
	 * Check whether every tile lies on the board and all touching corners
	 * match; if so, the puzzle is solved
	 */
	private void checkSolved() {
		// Samples the centre of each cell, so a tile counts for the cell it mostly covers,
		// whatever its exact position.
		Tile cellTiles[][] = new Tile[cols][rows];
		int coveredCells = 0;
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < cols; x++) {
				cellTiles[x][y] = (Tile) findSpriteAtExcluding(x + 0.5f,
						y + 0.5f, null);
				if (cellTiles[x][y] != null)
					coveredCells++;
			}
		}
		// Every tile has to sit in a cell before any corner is compared.
		if (coveredCells != tiles.length)
			return;
		// Digit mode looks only at the inner grid points where at least two tiles could meet; a
		// corner with no tile counts as 0.
		if (useDigits)
			for (int y = 0; y < rows - 1; y++) {
				for (int x = 0; x < cols - 1; x++) {
					Tile topLeft = cellTiles[x][y];
					Tile bottomLeft = cellTiles[x][y + 1];
					Tile topRight = cellTiles[x + 1][y];
					Tile bottomRight = cellTiles[x + 1][y + 1];
					if (((topLeft != null) ? 1 : 0) + ((bottomLeft != null) ? 1 : 0)
							+ ((bottomRight != null) ? 1 : 0) + ((topRight != null) ? 1 : 0) > 1) {
						int cornerValues[] = { (topLeft != null) ? topLeft.faces[2] : 0,
								(bottomLeft != null) ? bottomLeft.faces[1] : 0,
								(topRight != null) ? topRight.faces[3] : 0,
								(bottomRight != null) ? bottomRight.faces[0] : 0 };
						int sum = 0;
						for (int sideA : cornerValues) {
							sum += sideA;
						}
						// For example, two tiles meeting with 3 and 7 give 10 and pass, while 3
						// and 6 stop the check.
						if (sum != 10)
							return;

					}
				}
			}
		else
			for (int y = 0; y < rows; y++) {
				for (int x = 0; x < cols; x++) {
					Tile topLeft = cellTiles[x][y];
					Tile bottomLeft = y < rows - 1 ? cellTiles[x][y + 1] : null;
					Tile topRight = x < cols - 1 ? cellTiles[x + 1][y] : null;

					Tile bottomRight = (x < cols - 1 && y < rows - 1) ? cellTiles[x + 1][y + 1]
							: null;

					// Colour mode looks at every grid point right of and below each cell; -1 marks
					// a corner with no tile, and all the others must agree, so 2, 2, -1, 2 passes
					// and 2, 3 fails. A point touched by one tile always passes.
					int sides[] = { (topLeft != null) ? topLeft.faces[2] : -1,
							(bottomLeft != null) ? bottomLeft.faces[1] : -1,
							(topRight != null) ? topRight.faces[3] : -1,
							(bottomRight != null) ? bottomRight.faces[0] : -1 };
					int color = -1;
					for (int side : sides) {
						if (side != -1) {
							if (color != -1 && color != side)
								return;
							color = side;
						}
					}
				}
			}

		// Reached only when every corner check passed.
		GameScreen.playSound(GameScreen.ouchSoundId);
		world.openLevelMenu();
	}

	/*
	 * Generate random positions and rotations
	 */
	private void shuffleTiles() {
		// Visits the 2×2 window at every grid point, including those on the outer edge, so every
		// corner of every tile gets a value; aa is the top-left cell, ab the one below it, ba the
		// one to the right, and bb the diagonal one.
		for (int y = -1; y < rows + 1; y++) {
			for (int x = -1; x < cols + 1; x++) {
				Tile aa = inBounds(x, y) ? grid[x][y] : null;
				Tile ab = inBounds(x, y + 1) ? grid[x][y + 1] : null;
				Tile ba = inBounds(x + 1, y) ? grid[x + 1][y] : null;
				Tile bb = inBounds(x + 1, y + 1) ? grid[x + 1][y + 1] : null;
				if (useDigits) {

					// Every digit starts at 9 and is reduced one step at a time at random until
					// the corner sums to 10. With two tiles, 18 falls to 10; with four, 36 falls
					// to 10. A 1 is only lowered to 0 about 20% of the time, so zeros stay rare.
					// This gives the sum of 10 that checkSolved checks.
					int sideCount = (aa != null ? 1 : 0)
							+ (ba != null ? 1 : 0) + (ab != null ? 1 : 0)
							+ (bb != null ? 1 : 0);
					int values[] = new int[sideCount];
					for (int i = 0; i < values.length; i++) {
						values[i] = 9;
					}
					// Starts above 10 so the loop runs at least once. The sum falls by at most one
					// per pass, so it stops at exactly 10; for example, three tiles start at 27
					// and are lowered to 10.
					int goal = 100;
					while (goal > 10 && values.length > 1) {
						int index = (int) (Math.random() * sideCount);

						if (values[index] > 0 &&
								(values[index] != 1 || Math.random() > 0.8f))
							values[index]--;
						goal = 0;
						for (int i : values) {
							goal += i;
						}
					}
					// A corner that touches only one tile never needs to match anything, so it
					// gets a random value from 0 to 8.
					if (values.length == 1)
						values[0] = (int) (Math.random() * 9);
					int index = 0;
					if (aa != null)
						aa.faces[2] = values[index++];
					if (ab != null)
						ab.faces[1] = values[index++];
					if (ba != null)
						ba.faces[3] = values[index++];
					if (bb != null)
						bb.faces[0] = values[index++];
				} else {
					// Every corner at this point gets the same colour, so the solved layout
					// matches.
					int color = (int) (Math.random() * colorCount);

					if (aa != null)
						aa.faces[2] = color;
					if (ab != null)
						ab.faces[1] = color;
					if (ba != null)
						ba.faces[3] = color;
					if (bb != null)
						bb.faces[0] = color;
				}
			}
		}
		this.needsRedraw = true;
		// Scrambles tiles only after the values have been set, so the solution stays reachable by
		// rotating and moving tiles back.
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < cols; x++) {
				if (grid[x][y] == null)
					continue;
				// The bound is drawn again on each pass, so the number of turns is random; when
				// rotation is off the tiles keep their solved orientation.
				for (int i = 0; i < Math.random() * 6; i++)
					grid[x][y].rotateFaces();
				// Swaps tray slots with random tiles; the other tile moves at once, while this
				// tile moves to its final slot after the loop.
				for (int i = 0; i < Math.random() * 20; i++) {
					int dx = (int) (Math.random() * cols);
					int dy = (int) (Math.random() * rows);
					Tile other = grid[dx][dy];
					if (other == null)
						continue;
					float posX = grid[x][y].homeX;
					float posY = grid[x][y].homeY;
					grid[x][y].homeX = other.homeX;
					grid[x][y].homeY = other.homeY;
					other.homeX = posX;
					other.homeY = posY;
					other.posX = posX;
					other.posY = posY;
				}
				grid[x][y].posX = grid[x][y].homeX;
				grid[x][y].posY = grid[x][y].homeY;
			}
		}
	}

	/**
	 * Update sprites: runs the delayed solve check once it has expired
	 * */
	@Override
	public void updateSprites(float elapsedTime) {
		// Each release sets the delay back to 0.3 s, so a run of quick moves leads to a single
		// check.
		if (solveDelay > 0) {
			solveDelay -= elapsedTime;
			if (solveDelay <= 0)
				checkSolved();
		}
		super.updateSprites(elapsedTime);
	}

	@Override
	public void drawSprites(GL10 gl) {
		// Binds the backdrop with linear filtering and resets the colour to white before the
		// sprites draw.
		GlHelper.bindTexture(this.backdrop, gl, GL10.GL_LINEAR);
		gl.glColor4f(1, 1, 1, 1);
		super.drawSprites(gl);
	}

	@Override
	public boolean onTouch(int event, float worldX, float worldY,
			float touchX, float touchY, int pointer) {
		switch (event) {
		case MotionEvent.ACTION_DOWN:
			// Keeps the press position and start time for the tap test, plus the tile's pickup
			// position so it can be put back.
			selected = (Tile) findSpriteAtExcluding(worldX, worldY, null);
			if (selected == null)
				return true;
			placeSprite(selected);
			// placed records whether the tile started on the board; only then can a drop on
			// another board tile swap the two.
			selected.placed = fitsInBounds(selected);
			selected.lastX = selected.posX;
			selected.lastY = selected.posY;
			// A picked tile grows to full size, so it can be lined up with the cells.
			selected.setScale(1f);
			lastTapTime = System.currentTimeMillis();
			needsRedraw = true;
			selected.startPos.set(selected.posX, selected.posY);
			downX = worldX;
			downY = worldY;
			touchOffset.set(worldX - selected.posX, worldY - selected.posY);
			return true;
		case MotionEvent.ACTION_UP: {
				if(selected == null)
					return false;
				// The cell under the finger; floor keeps negative coordinates outside the board.
				int x = (int) Math.floor(worldX);
				int y = (int) Math.floor(worldY);
				Tile target = (Tile) findSpriteAtExcluding(worldX, worldY, selected);
				// Dropping on a board tile either swaps with it (when both started on the board)
				// or takes its cell and sends it back to the tray; dropping on a tray tile sends
				// the dragged tile home.
				if (target != null) {
					// collision detected
					if (selected.placed && fitsInBounds(target)) {
						// both tiles are on the board: exchange positions
						target.slideTo(selected.lastX,
								selected.lastY, .1f);
						selected.slideTo(x, y, .1f);
					} else if (fitsInBounds(target)) {
						// take the slot, the other tile goes back home
						selected.slideTo(x, y, .1f);
						target.setScale(0.5f);
						target.slideTo(target.homeX, target.homeY, .1f);
					} else {
						selected.setScale(0.5f);
						selected.slideTo(selected.homeX,
								selected.homeY, .1f);
					}
				} else {
					// A press shorter than 500 ms that moved less than 0.05 units on each axis
					// counts as a tap: the tile turns and returns to where it was picked up.
					long time = System.currentTimeMillis();
					if (time - lastTapTime < 500
							&& Math.abs(downX - worldX) < 0.05
							&& Math.abs(downY - worldY) < 0.05) {
						selected.rotateFaces();
						selected.posX = selected.lastX;
						selected.posY = selected.lastY;
						if(!fitsInBounds(selected))
							selected.setScale(0.5f);
					} else if (x < 0 || y < 0 || y >= rows || x >= cols
							|| (x >= 0 && x < cols && y >= 0 && y < rows && cellTypes[x][y] != 1)) {
						// Drops outside the board or onto a cell that takes no tile send the tile
						// back to its tray slot at tray size.
						selected.setScale(0.5f);
						selected.slideTo(selected.homeX,
								selected.homeY, .1f);
					} else {
						selected.slideTo(x, y, .1f);
					}
				}
				// Each release arms the delayed solve check, whether the tile was dropped,
				// swapped, sent back or turned.
				solveDelay = 0.3f;
				selected = null;
				needsRedraw = true;
				return false;
			}
		case MotionEvent.ACTION_MOVE:
			if (selected == null)
				return false;
			// Keeps the grab point under the finger.
			selected.posX = worldX - touchOffset.x;
			selected.posY = worldY - touchOffset.y;
			needsRedraw = true;
			return false;
		}
		return false;
	}

	@Override
	public boolean loadProperties() {

		// The texture is loaded before super.loadProperties, which returns false on failure and
		// ends loading.
		overlay = backdrop = surfaceView.getTextureEngine()
				.loadTexture(R.drawable.data_15);
		overlayCrop = new int[] { 515, 142, 166, -142 };
		if (!super.loadProperties())
			return false;
		Sprite bg = getSpriteByName("bg");
		bg.setVisible(false);
		this.addSprite(bg);
		bg.moveTo(-0.2f, -0.2f);

		// rows and cols default to 4 and 5 when the properties leave them out.
		rows = Integer.parseInt(properties.getProperty("rows", "4"));
		cols = Integer.parseInt(properties.getProperty("cols", "5"));

		Sprite box = getSpriteByName("box");
		Sprite shadow = getSpriteByName("shadow");
		Sprite bgHole = getSpriteByName("bghole");
		Sprite dot = getSpriteByName("dot");
		digitSheet = getSpriteByName("digits");
		useDigits = (digitSheet != null);
		colorCount = Integer.parseInt(properties.getProperty("num_colors", "0"));
		rotateEnabled = properties.getProperty("do_rotate", "true").equals(
				"true");
		// Both arrays are indexed [column][row], like grid.
		cellTypes = new int[cols][rows];
		grid = new Tile[cols][rows];

		float bgRight = bg.posX + bg.width;
		int tileCount = 0;
		int trayX = 0, trayY = 0;
		// Read level desctiption
		for (int y = 0; y < rows; y++) {
			// Get data from properties
			String line = properties.getProperty("field_" + y);
			// Each field_<y> line must exist and hold at least cols comma-separated integers.
			String[] values = line.split(",");
			for (int x = 0; x < cols; x++) {
				cellTypes[x][y] = Integer.parseInt(values[x].trim());
				if (cellTypes[x][y] == 1) {
					tileCount++;
					// Add hole decoration to the background
					Sprite hole = bgHole.copy(0);
					hole.additive = true;
					hole.setFrame((int) (hole.frameRects.length * Math
							.random()));
					hole.setVisible(false);
					hole.moveTo(x, y);
					this.addSprite(hole);
					// Add a tile to the board
					grid[x][y] = new Tile(box, dot, shadow, this, 0,
							trayX / 2f + bgRight + 0.5f, trayY / 2f);
					// Each tile gets a random box frame and starts at tray size.
					grid[x][y].setFrame((int) (box.frameRects.length * Math
							.random()));
					grid[x][y].setScale(0.5f);
					this.addSprite(grid[x][y]);
					// Tray slots are half a unit apart and a column wraps after rows×2 tiles; with
					// rows = 4, the ninth tile starts a new column at bgRight + 1.0.
					trayY++;
					if (trayY >= rows * 2) {
						trayX++;
						trayY = 0;
					}
				}
			}
		}

		// Fills tiles in row-major order; its length is the number of occupied cells that
		// checkSolved needs.
		tiles = new Tile[tileCount];
		{
			int i = 0;
			for (int y = 0; y < rows; y++) {
				for (int x = 0; x < cols; x++) {
					if (grid[x][y] != null)
						tiles[i++] = grid[x][y];
				}
			}
		}

		// Runs after grid and tiles are complete, because shuffling reads every neighbour and
		// swaps tray slots between tiles.
		shuffleTiles();
		dragMinX = -4;
		restMinX = -4;
		dragMinY = -4;
		restMinY = -4;
		extentX = this.designWidth + 4;
		extentY = this.designHeight + 4;
		zoom = 0.85f;
		backgroundScale = 0.5f;
		fitMode = 0;
		world.setViewMode(ControlMode.FixedScreen);
		return true;
	}

	@Override
	public void initLayout() {
		// Frees the backdrop texture and drops the overlay reference; updateLayout loads it again.
		Game.instance.surfaceView.getTextureEngine().releaseTexture(backdrop);
		overlay = null;
	}

	@Override
	public void updateLayout() {
		overlay = backdrop = surfaceView.getTextureEngine()
				.loadTexture(R.drawable.data_15);
	}

	@Override
	public void onBack() {
		// Puts every tile back in its tray slot at once and at tray size; corner values and
		// rotations stay as they are.
		for (Tile t : tiles) {
			t.moveTo(t.homeX, t.homeY);
			t.setScale(0.5f);
		}

	}

}
