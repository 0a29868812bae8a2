/*
 * Runs a sliding-block puzzle on a board of rows by cols whole units. loadProperties builds Cell
 * sprites and target positions from the properties, and layoutCells puts each cell at its starting
 * spot. On touch-down a cell is picked and movableSides records how far it may slide. Move events
 * drag it inside those bounds, locked to one axis. Touch-up snaps it to whole units, and
 * checkSolved compares the board with the targets. The fields minX to maxY, dragged, grabOffset
 * and dragAxis carry state from one touch event to the next, so each drag needs a touch-down
 * before its moves and its release.
 */
package com.obnevo.worldpuzzlenmc.puzzle;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.fenmemex.Vector2;
import com.obnevo.worldpuzzlenmc.ControlMode;
import com.obnevo.worldpuzzlenmc.Game;
import com.obnevo.worldpuzzlenmc.GameScreen;
import com.obnevo.worldpuzzlenmc.GlHelper;
import com.obnevo.worldpuzzlenmc.R;

import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

public class SlidingPuzzleScreen extends SpriteScreen {
	private int minX;
	private int minY;
	private int maxX;
	private int maxY;
	Cell[] cells;
	private int rows;
	private int cols;
	/**
	 * Touch point minus the cell's position at touch-down, so the grabbed spot stays under the
	 * finger while moving.
	 */
	private Vector2 grabOffset = new Vector2();
	private float touchStartX;
	private float touchStartY;
	/**
	 * 0 until the gesture picks a direction, then 1 for horizontal or 2 for vertical for the rest
	 * of the drag.
	 */
	private int dragAxis;
	private int dragMovableSides;
	private Cell dragged;
	/**
	 * One row per target: cell kind, required x, required y.
	 */
	int[][] finals;
	private Sprite grayTile;
	private Sprite greenTile;
	Sprite background;
	
	public SlidingPuzzleScreen(int type, int id, GameScreen gameScreen,
			Properties properties) {
		super(type, id, 9, gameScreen, properties);
	}

	// Bit mask of the directions the cell can move in; also computes the
	// bounds of that movement.
	private int movableSides(Cell dragged) {
		// The bounds start at the cell's own position and only widen along its current row and
		// column. Example: a 1x1 cell at x=3 on a 4-wide empty row gets minX 0 and maxX 3.
		int movable = 0;
		minX = (int) dragged.posX;
		maxX = (int) dragged.posX;
		minY = (int) dragged.posY;
		maxY = (int) dragged.posY;

		// left
		if (!isBlocked(dragged, dragged.posX - 1, dragged.posY)) {
			// Bits are left 1, right 2, up 4 and down 8, so 0 means the cell cannot move at all.
			movable += 1;
			// The adjacent step is already known to be free, so the scan starts two steps out and
			// walks until blocked. The increment afterwards steps back to the last free position.
			for (minX = (int) (dragged.posX - 2); !isBlocked(dragged, minX,
					dragged.posY); minX--)
				;
			minX++;
		}
		// right
		if (!isBlocked(dragged, dragged.posX + 1, dragged.posY)) {
			movable += 2;
			for (maxX = (int) (dragged.posX + 2); !isBlocked(dragged, maxX,
					dragged.posY); maxX++)
				;
			maxX--;

		}
		// top
		if (!isBlocked(dragged, dragged.posX, dragged.posY - 1)) {
			movable += 4;
			for (minY = (int) (dragged.posY - 2); !isBlocked(dragged,
					dragged.posX, minY); minY--)
				;
			minY++;
		}
		// bottom
		if (!isBlocked(dragged, dragged.posX, dragged.posY + 1)) {
			movable += 8;
			for (maxY = (int) (dragged.posY + 2); !isBlocked(dragged,
					dragged.posX, maxY); maxY++)
				;
			maxY--;
		}

		return movable;
	}

	// True when the cell placed at (x, y) would leave the board or overlap
	// another cell.
	private boolean isBlocked(Cell dragged, float x, float y) {
		// Positions are truncated to int for the overlap test. Rect.intersects needs a shared
		// area, so cells that only touch edges do not block each other.
		boolean blocked = true;
		if (x < 0)
			return blocked;
		if (x + dragged.width > cols)
			return blocked;
		if (y < 0)
			return blocked;
		if (y + dragged.height > rows)
			return blocked;

		Rect area = new Rect((int) x, (int) y, (int) (x + dragged.width),
				(int) (y + dragged.height));
		for (Cell cell : cells) {
			if (cell == dragged)
				continue;
			Rect otherArea = new Rect((int) cell.posX, (int) cell.posY,
					(int) (cell.posX + cell.width),
					(int) (cell.posY + cell.height));
			if (Rect.intersects(area, otherArea))
				return blocked;

		}
		return false;
	}

	/**
	 * A tile sprite spanning width by height board units. Anything larger than 1x1 is drawn in
	 * nine slices, so the border keeps its thickness however large the block is.
	 */
	class Cell extends Sprite {
		int gapSize = 16;
		int tileSize = 122;
		/**
		 * 122 - 16 = 106. The edge and centre slices are 90 wide, which is tileSize minus two
		 * gaps.
		 */
		int innerSize = tileSize - gapSize;
		/**
		 * The border thickness in board units: 16/122 ≈ 0.131. edgeRatio is 90/122 ≈ 0.738, so
		 * edgeRatio - 1 equals -2 * cornerRatio.
		 */
		float cornerRatio = (float) gapSize / tileSize;
		float edgeRatio = (float) (tileSize - gapSize * 2) / tileSize;
		int[] topLeftRect;
		int[] bottomLeftRect;
		int[] topRightRect;
		int[] bottomRightRect;
		int[] leftEdgeRect;
		int[] rightEdgeRect;
		int[] topEdgeRect;
		int[] bottomEdgeRect;
		int[] centerRect;
		float originX;
		float originY;

		public Cell(Sprite tile, SpriteScreen scene, int kind, float x,
				float y, int width, int height) {
			super(tile.sourceRect, tile.name, tile.cols, tile.rows, width, height,
					kind, scene);
			posX = x;
			posY = y;
			originX = x;
			originY = y;

			// Every slice rectangle is cut from the first frame of the tile's texture.
			int[] src = frameRects[0];

			topLeftRect = new int[] { src[0], src[1] - innerSize, gapSize,
					-gapSize };
			bottomLeftRect = new int[] { src[0], src[1], gapSize, -gapSize };
			topRightRect = new int[] { src[0] + src[2] - gapSize,
					src[1] - innerSize, gapSize, -gapSize };
			bottomRightRect = new int[] { src[0] + src[2] - gapSize, src[1],
					gapSize, -gapSize };

			leftEdgeRect = new int[] { src[0], src[1] - gapSize, gapSize, -90 };
			rightEdgeRect = new int[] { src[0] + innerSize, src[1] - gapSize,
					gapSize, -90 };
			topEdgeRect = new int[] { src[0] + gapSize, src[1] - innerSize, 90,
					-gapSize };
			bottomEdgeRect = new int[] { src[0] + gapSize, src[1], 90, -gapSize };

			centerRect = new int[] { src[0] + gapSize, src[1] - gapSize, 90, -90 };
		}

		@Override
		public void draw(GL10 gl) {

			// A single-unit cell needs no stretching, so the plain sprite drawing is used.
			if (width == 1 && height == 1) {
				super.draw(gl);
				return;
			}

			// Example for width 2: the left corner covers 0 to 0.131, the centre starts at 0.131
			// and is 2 + 0.738 - 1 = 1.738 wide, ending at 1.869, where the right corner begins.
			gl.glColor4f(red, green, blue, opacity);
			// centers
			GlHelper.drawSprite(gl, scene, centerRect, posX + cornerRatio, posY
					+ cornerRatio, width + edgeRatio - 1, height + edgeRatio
					- 1);

			// left and right edges
			GlHelper.drawSprite(gl, scene, leftEdgeRect, posX, posY + cornerRatio,
					cornerRatio, height + edgeRatio - 1);
			// This x simplifies to posX + width - cornerRatio, the same place as the right
			// corners.
			GlHelper.drawSprite(gl, scene, rightEdgeRect, posX + width + edgeRatio
					+ cornerRatio - 1, posY + cornerRatio, cornerRatio, height
					+ edgeRatio - 1);

			// top and bottom edges
			GlHelper.drawSprite(gl, scene, topEdgeRect, posX + cornerRatio, posY,
					width + edgeRatio - 1, cornerRatio);
			GlHelper.drawSprite(gl, scene, bottomEdgeRect, posX + cornerRatio,
					posY + height + edgeRatio + cornerRatio - 1, width
							+ edgeRatio - 1, cornerRatio);

			// corners

			GlHelper.drawSprite(gl, scene, topLeftRect, posX, posY, cornerRatio,
					cornerRatio);

			GlHelper.drawSprite(gl, scene, bottomLeftRect, posX,
					posY + height - cornerRatio, cornerRatio, cornerRatio);

			// The corners are drawn last, so they sit on top of the edge and centre slices.
			GlHelper.drawSprite(gl, scene, topRightRect, posX + width
					- cornerRatio, posY, cornerRatio, cornerRatio);

			GlHelper.drawSprite(gl, scene, bottomRightRect, posX + width
					- cornerRatio, posY + height - cornerRatio, cornerRatio,
					cornerRatio);

		}

	}

	private void layoutCells() {
		for (Cell cell : cells) {
			// Every cell goes back to the origin read from its properties, which is the puzzle's
			// start state.
			cell.moveTo(cell.originX, cell.originY);
		}
		SlidingPuzzleScreen.this.needsRedraw = true;

	}

	@Override
	public void updateSprites(float tic) {
		super.updateSprites(tic);
	}

	@Override
	public void drawSprites(GL10 gl) {
		// Resets the colour to white so that a tint set by a cell's draw does not carry into the
		// sprites drawn after it.
		GlHelper.bindTexture(this.backdrop, gl, GL10.GL_LINEAR);
		gl.glColor4f(1, 1, 1, 1);
		super.drawSprites(gl);
	}

	private void checkSolved() {
		boolean solved = true;
		// For each target, every cell of that kind must sit exactly on it. Positions are whole
		// numbers here because ACTION_UP rounds before calling this.
		for (int j = 0; j < finals.length; j++) {
			for (int i = 0; i < cells.length; i++) {
				if (cells[i].kind == finals[j][0]) {
					solved = solved  && (int)cells[i].posX == finals[j][1] && (int)cells[i].posY == finals[j][2];
				}
			}
		}
		if (solved) {
			// On a solved board, a sound plays and the level menu opens.
			GameScreen.playSound(GameScreen.ouchSoundId);
			world.openLevelMenu();
		}

	}

	@Override
	public boolean onTouch(int action, float x, float y,
			float dx, float dy, int pointerId) {
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			int cellX = (int) Math.floor(x);
			int cellY = (int) Math.floor(y);
			// Touches outside the board return false without picking a cell.
			if (cellX < 0 || cellY < 0 || cellX >= cols || cellY >= rows)
				return false;
			// A touch on an empty square still consumes the event but starts no drag.
			dragged = (Cell) findSpriteAtExcluding(x, y, null);
			if (dragged == null)
				return true;

			placeSprite(dragged);

			dragMovableSides = movableSides(dragged);
			// A fully boxed-in cell is dropped at once, so later move and up events ignore it.
			if (dragMovableSides == 0) {
				dragged = null;
				return true;
			}

			this.needsRedraw = true;

			dragged.startPos.set(dragged.posX, dragged.posY);
			// startPos is kept so the axis lock in ACTION_MOVE can pin the other coordinate back
			// to it.
			grabOffset.set(x - dragged.posX, y - dragged.posY);

			touchStartX = x;
			touchStartY = y;
			dragAxis = 0;

			return true;
		case MotionEvent.ACTION_UP:
			if (dragged == null)
				return false;

			// Adding 0.5 before floor rounds to the nearest unit: 2.6 gives 3 and 2.4 gives 2.
			dragged.posX = (int) Math.floor(dragged.posX + 0.5f);
			dragged.posY = (int) Math.floor(dragged.posY + 0.5f);

			checkSolved();

			dragged = null;
			break;
		case MotionEvent.ACTION_MOVE:

			if (dragged == null)
				return false;

			cellX = (int) Math.floor(x);
			cellY = (int) Math.floor(y);

			// The cell follows the finger minus grabOffset, then is clamped to the bounds from
			// touch-down.
			dragged.posX = x - grabOffset.x;
			dragged.posY = y - this.grabOffset.y;

			// Clamping uses the bounds that movableSides computed at touch-down. They are not
			// refreshed while dragging.
			if (dragged.posX < minX) {
				dragged.posX = minX;
			}

			if (dragged.posX > maxX) {
				dragged.posX = maxX;
			}

			if (dragged.posY < minY) {
				dragged.posY = minY;
			}

			if (dragged.posY > maxY) {
				dragged.posY = maxY;
			}

			// The axis is fixed by the first movement past 0.1 units along the dominant direction.
			// Example: from (1.2, 1.5) to (1.5, 1.55), dx = 0.3 beats dy = 0.05, so the drag
			// becomes horizontal.
			if (dragAxis == 0) {
				if (Math.abs(x - touchStartX) > 0.1
						&& Math.abs(x - touchStartX) > Math.abs(y
								- touchStartY)) {
					dragAxis = 1;
				} else if (Math.abs(y - touchStartY) > 0.1
						&& Math.abs(y - touchStartY) > Math.abs(x
								- touchStartX)) {
					dragAxis = 2;
				}

			}
			// Without this pin, a cell whose bounds span both axes could move diagonally between
			// rows and columns.
			if (dragAxis == 1) {
				dragged.posY = dragged.startPos.y;
			} else if (dragAxis == 2){
				dragged.posX = dragged.startPos.x;
			}

			break;
		default:
			return false;

		}
		this.needsRedraw = true;
		return false;
	}

	@Override
	public boolean loadProperties() {
		// The texture must be loaded before super.loadProperties, which reads overlayCrop against
		// it.
		overlay = backdrop = surfaceView.getTextureEngine().loadTexture(
				R.drawable.data_1);
		overlayCrop = new int[]{0,640,120,-120};

		if (!super.loadProperties())
			return false;
		// Both board dimensions default to 4; parseInt throws on a value that is not an integer.
		rows = Integer.parseInt(properties.getProperty("rows", "4"));
		cols = Integer.parseInt(properties.getProperty("cols", "4"));
		background = getSpriteByName("bg");
		background.moveTo(-0.4f, -0.4f);
		background.setVisible(false);
		addSprite(background);
		grayTile = getSpriteByName("tileGray");
		greenTile = getSpriteByName("tileGreen");

		getSpriteByName("digits");

		int numCells = Integer.parseInt(properties.getProperty("num_cells", "0"));
		int numFinals = Integer.parseInt(properties.getProperty("num_finals", "0"));
		
		cells = new Cell[numCells];
		finals = new int[numFinals][3];

		Sprite template;
		for (int i = 0; i < cells.length; i++) {
			String cellDescription = properties.getProperty("cell_"+i);
			String[] cellParameter = cellDescription.split(",");
			int layer = Integer.parseInt(cellParameter[0].trim()); 
			int x = Integer.parseInt(cellParameter[1].trim());
			int y = Integer.parseInt(cellParameter[2].trim());
			int w = Integer.parseInt(cellParameter[3].trim());
			int h = Integer.parseInt(cellParameter[4].trim());

			// The first cell listed uses the green tile and all others use the gray one.
			if (i == 0)
				template = greenTile;
			else
				template = grayTile;
			
			// The cell_i fields in order are layer (used as the cell's kind), x, y, width and
			// height in board units.
			cells[i] = new Cell(template, this, layer, x, y, w, h);
			addSprite(cells[i]);
		}
		
		for (int i = 0; i < finals.length; i++) {
			String finalDescription = properties.getProperty("final_" + i);
			String[] finalParameter = finalDescription.split(",");
			// Each final_i entry lists kind, x and y, the same values checkSolved compares.
			finals[i] = new int[] {Integer.parseInt(finalParameter[0].trim()),
					Integer.parseInt(finalParameter[1].trim()),
					Integer.parseInt(finalParameter[2].trim())};
		}

		// Cells were created at their origins already. This call also sets needsRedraw.
		layoutCells();
		dragMinX = -4.0f;
		restMinX = -4.0f;
		dragMinY = -4.0f;
		restMinY = -4.0f;

		extentX = designWidth + 4;
		extentY = designHeight + 4;
		zoom = 0.85f;
		backgroundScale = 0.5f;

		fitMode = 0;
		world.setViewMode(ControlMode.FixedScreen);
		return true;
	}

	@Override
	public void initLayout() {
		// Releases the backdrop texture; updateLayout loads it again and restores overlay.
		Game.instance.surfaceView.getTextureEngine().releaseTexture(backdrop);
		this.overlay = null;
	}

	@Override
	public void updateLayout() {
		overlay = backdrop = surfaceView.getTextureEngine().loadTexture(
				R.drawable.data_1);
	}

	@Override
	public void onBack() {
		// cells is null until loadProperties has built the board, so there is nothing to reset
		// yet.
		if (cells == null)
			return;
		layoutCells();
	}

}
