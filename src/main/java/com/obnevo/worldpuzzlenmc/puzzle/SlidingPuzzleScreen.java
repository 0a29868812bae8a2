package com.obnevo.worldpuzzlenmc.puzzle;

import android.graphics.Rect;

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
	private Vector2 grabOffset = new Vector2();
	private float touchStartX;
	private float touchStartY;
	private int dragAxis;
	private int dragBlockedSides;
	private Cell dragged;
	int[][] finals;
	private Sprite grayTile;
	private Sprite greenTile;
	Sprite background;
	
	public SlidingPuzzleScreen(int w, int h, GameScreen surfaceView,
			Properties properties) {
		super(w, h, 9, surfaceView, properties);
	}

	// Bit mask of the directions the cell can move in; also computes the
	// bounds of that movement.
	private int blockedSides(Cell dragged) {
		// Bit 1 is left, 2 right, 4 top and 8 bottom; a bit is set when the cell can move one step
		// that way. For a blocked side the bound stays at the cell's current position, so a mask
		// of 0 means the cell cannot move at all.
		int blocked = 0;
		minX = (int) dragged.posX;
		maxX = (int) dragged.posX;
		minY = (int) dragged.posY;
		maxY = (int) dragged.posY;

		// left
		if (!canOccupy(dragged, dragged.posX - 1, dragged.posY)) {
			blocked += 1;
			// This scans outward while positions are still free and stops at the first position
			// that is not. For example, with posX 3 and columns 2, 1 and 0 free, it stops at -1
			// because that is off the board.
			for (minX = (int) (dragged.posX - 2); !canOccupy(dragged, minX,
					dragged.posY); minX--)
				;
			// This steps back from the first position that is not free, so minX is the farthest
			// free column. In the example above, minX becomes 0.
			minX++;
		}
		// right
		if (!canOccupy(dragged, dragged.posX + 1, dragged.posY)) {
			blocked += 2;
			for (maxX = (int) (dragged.posX + 2); !canOccupy(dragged, maxX,
					dragged.posY); maxX++)
				;
			maxX--;

		}
		// top
		if (!canOccupy(dragged, dragged.posX, dragged.posY - 1)) {
			blocked += 4;
			for (minY = (int) (dragged.posY - 2); !canOccupy(dragged,
					dragged.posX, minY); minY--)
				;
			minY++;
		}
		// bottom
		if (!canOccupy(dragged, dragged.posX, dragged.posY + 1)) {
			blocked += 8;
			for (maxY = (int) (dragged.posY + 2); !canOccupy(dragged,
					dragged.posX, maxY); maxY++)
				;
			maxY--;
		}

		return blocked;
	}

	// True when the cell placed at (x, y) would leave the board or overlap
	// another cell.
	private boolean canOccupy(Cell dragged, float x, float y) {
		boolean blocked = true;
		if (x < 0)
			return blocked;
		if (x + dragged.scaleX > cols)
			return blocked;
		if (y < 0)
			return blocked;
		if (y + dragged.scaleY > rows)
			return blocked;

		Rect r = new Rect((int) x, (int) y, (int) (x + dragged.scaleX),
				(int) (y + dragged.scaleY));
		for (Cell cell : cells) {
			// The cell is tested against its own target position, so its current footprint must
			// not count as an obstacle.
			if (cell == dragged)
				continue;
			Rect r2 = new Rect((int) cell.posX, (int) cell.posY,
					(int) (cell.posX + cell.scaleX),
					(int) (cell.posY + cell.scaleY));
			if (Rect.intersects(r, r2))
				return blocked;

		}
		return false;
	}

	class Cell extends Sprite {
		int gapSize = 16;
		int tileSize = 122;
		int innerSize = tileSize - gapSize;
		/**
		 * With gap 16 and tile 122, the corners take 16/122 ≈ 0.131 of a unit and the edges take
		 * 90/122 ≈ 0.738.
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

		public Cell(Sprite tile, SpriteScreen scene, int name, float x,
				float y, int cols, int rows) {
			super(tile.sourceRect, tile.name, tile.cols, tile.rows, cols, rows,
					name, scene);
			posX = x;
			posY = y;
			originX = x;
			originY = y;

			// Source rectangles use negative heights, so rows are read upward from src[1].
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
		public void drawSprites(GL10 g) {

			// A one-by-one cell uses the whole tile frame. Larger cells are stretched nine-slice,
			// so corners keep their size and only the edges and centre grow.
			if (scaleX == 1 && scaleY == 1) {
				super.drawSprites(g);
				return;
			}

			g.glColor4f(red, green, blue, opacity);
			// centers
			GlHelper.drawSprite(g, scene, centerRect, posX + cornerRatio, posY
					+ cornerRatio, scaleX + edgeRatio - 1, scaleY + edgeRatio
					- 1);

			// left and right edges
			GlHelper.drawSprite(g, scene, leftEdgeRect, posX, posY + cornerRatio,
					cornerRatio, scaleY + edgeRatio - 1);
			GlHelper.drawSprite(g, scene, rightEdgeRect, posX + scaleX + edgeRatio
					+ cornerRatio - 1, posY + cornerRatio, cornerRatio, scaleY
					+ edgeRatio - 1);

			// top and bottom edges
			GlHelper.drawSprite(g, scene, topEdgeRect, posX + cornerRatio, posY,
					scaleX + edgeRatio - 1, cornerRatio);
			GlHelper.drawSprite(g, scene, bottomEdgeRect, posX + cornerRatio,
					posY + scaleY + edgeRatio + cornerRatio - 1, scaleX
							+ edgeRatio - 1, cornerRatio);

			// corners

			GlHelper.drawSprite(g, scene, topLeftRect, posX, posY, cornerRatio,
					cornerRatio);

			GlHelper.drawSprite(g, scene, bottomLeftRect, posX,
					posY + scaleY - cornerRatio, cornerRatio, cornerRatio);

			GlHelper.drawSprite(g, scene, topRightRect, posX + scaleX
					- cornerRatio, posY, cornerRatio, cornerRatio);

			GlHelper.drawSprite(g, scene, bottomRightRect, posX + scaleX
					- cornerRatio, posY + scaleY - cornerRatio, cornerRatio,
					cornerRatio);

		}

	}

	private void layoutCells() {
		for (Cell cell : cells) {
			cell.findSpriteAt(cell.originX, cell.originY);
		}
		SlidingPuzzleScreen.this.needsRedraw = true;

	}

	@Override
	public void updateSprites(float tic) {
		super.updateSprites(tic);
	}

	@Override
	public void drawSprites(GL10 g) {
		GlHelper.bindTexture(this.backdrop, g, 9729);
		g.glColor4f(1, 1, 1, 1);
		super.drawSprites(g);
	}

	private void compactSprites() {
		boolean solved = true;
		for (int j = 0; j < finals.length; j++) {
			for (int i = 0; i < cells.length; i++) {
				// Only cells named in a final entry are checked. With no final entries the puzzle
				// counts as solved on the first release.
				if (cells[i].layer == finals[j][0]) {
					solved = solved  && (int)cells[i].posX == finals[j][1] && (int)cells[i].posY == finals[j][2];
				}
			}
		}
		if (solved) {
			GameScreen.playSound(GameScreen.ouchSoundId);
			world.openLevelMenu();
		}

	}

	@Override
	public boolean onTouch(int action, float x, float y,
			float x_velocity, float y_velocity, int pointer_id) {
		switch (action) {
		case 0:
			// The touch must fall inside the cols-by-rows board; otherwise it is not consumed.
			int r = (int) Math.floor(x);
			int c = (int) Math.floor(y);
			if (r < 0 || c < 0 || r >= cols || c >= rows)
				return false;
			dragged = (Cell) findSpriteAtExcluding(x, y, null);
			if (dragged == null)
				return true;

			placeSprite(dragged);

			dragBlockedSides = blockedSides(dragged);
			// A cell that cannot move in any direction is not grabbed.
			if (dragBlockedSides == 0) {
				dragged = null;
				return true;
			}

			this.needsRedraw = true;

			dragged.startPos.set(dragged.posX, dragged.posY);
			// The grab offset keeps the cell under the finger at the point where it was touched,
			// instead of snapping its corner to the touch.
			grabOffset.set(x - dragged.posX, y - dragged.posY);

			touchStartX = x;
			touchStartY = y;
			dragAxis = 0;

			return true;
		case 1:
			if (dragged == null)
				return false;

			// On release the cell snaps to the nearest whole cell, e.g. 2.6 becomes 3 and 2.4
			// becomes 2.
			dragged.posX = (int) Math.floor(dragged.posX + 0.5f);
			dragged.posY = (int) Math.floor(dragged.posY + 0.5f);

			compactSprites();

			dragged = null;
			break;
		case 2:

			if (dragged == null)
				return false;

			r = (int) Math.floor(x);
			c = (int) Math.floor(y);

			dragged.posX = x - grabOffset.x;
			dragged.posY = y - this.grabOffset.y;

			// Clamping uses the bounds that blockedSides computed at touch-down. They are not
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

			// The drag axis is chosen only once the finger has moved more than 0.1 units, taking
			// the dominant direction. Until then the cell may move on both axes within the clamp.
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
		// The texture must be loaded before super.loadProperties, which reads frameIndices against
		// it.
		overlay = backdrop = surfaceView.getTextureEngine().loadTexture(
				R.drawable.data_1);
		frameIndices = new int[]{0,640,120,-120};

		if (!super.loadProperties())
			return false;
		rows = Integer.parseInt(properties.getProperty("rows", "4"));
		cols = Integer.parseInt(properties.getProperty("cols", "4"));
		background = getSpriteByName("bg");
		background.findSpriteAt(-0.4f, -0.4f);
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
			// Each cell_i entry is "layer,x,y,w,h". A missing entry ends the load with an
			// exception. The first cell uses the green tile and all others use the gray tile.
			String[] cellParameter = cellDescription.split(",");
			int layer = Integer.parseInt(cellParameter[0].trim()); 
			int x = Integer.parseInt(cellParameter[1].trim());
			int y = Integer.parseInt(cellParameter[2].trim());
			int w = Integer.parseInt(cellParameter[3].trim());
			int h = Integer.parseInt(cellParameter[4].trim());

			if (i == 0)
				template = greenTile;
			else
				template = grayTile;
			
			cells[i] = new Cell(template, this, layer, x, y, w, h);
			addSprite(cells[i]);
		}
		
		for (int i = 0; i < finals.length; i++) {
			String finalDescription = properties.getProperty("final_" + i);
			// Each final_i entry is "layer,x,y": the whole-cell position the cell with that layer
			// must occupy.
			String[] finalParameter = finalDescription.split(",");
			finals[i] = new int[] {Integer.parseInt(finalParameter[0].trim()),
					Integer.parseInt(finalParameter[1].trim()),
					Integer.parseInt(finalParameter[2].trim())};
		}

		layoutCells();
		zoomOffset = -4.0f;
		pointerX = -4.0f;
		cameraY = -4.0f;
		touchDeltaX = -4.0f;

		cameraX = designWidth + 4;
		cameraZoom = designHeight + 4;
		zoom = 0.85f;
		spriteScale = 0.5f;

		selectedIndex = 0;
		world.setViewMode(ControlMode.FixedScreen);
		return true;
	}

	@Override
	public void initLayout() {
		// The texture freed here is loaded again in updateLayout.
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
		// Back can arrive before loadProperties has built the cells.
		if (cells == null)
			return;
		layoutCells();
	}

}
