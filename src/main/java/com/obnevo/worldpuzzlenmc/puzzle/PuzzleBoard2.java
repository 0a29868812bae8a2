/*
 * Runs a sliding-tile level in which a drag moves a whole row or column of coloured tiles, and
 * tiles pushed past one edge come back on the other. loadProperties builds a cols-by-rows grid,
 * gives each row one colour and scrambles it with random cyclic shifts. While a drag is in
 * progress, onTouch moves tile positions freely. On release, wrapAndSnap rounds them back into
 * grid slots and reorders the tiles array, then checkSolved tests the result. Array indices give
 * each tile's logical cell and posX/posY its drawn place, and refreshCoordinates or wrapAndSnap
 * make the two agree again.
 */
package com.obnevo.worldpuzzlenmc.puzzle;

import com.obnevo.worldpuzzlenmc.ControlMode;
import com.obnevo.worldpuzzlenmc.Game;
import com.obnevo.worldpuzzlenmc.GameScreen;
import com.obnevo.worldpuzzlenmc.GlHelper;
import com.obnevo.worldpuzzlenmc.LevelStore;
import com.obnevo.worldpuzzlenmc.R;

import java.util.ArrayList;
import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

/**
 * Row/column sliding puzzle board (level type 7).
 * Dragging moves a whole row or column; tiles pushed off one edge
 * reappear on the opposite edge.
 */
public class PuzzleBoard2 extends SpriteScreen
{
	Sprite background;
	Sprite icon;
	/**
	 * Indexed [column][row]; entries are moved by reference, so a Tile's posX/posY may lag behind
	 * its index until they are resynced.
	 */
	Tile[][] tiles;
	/**
	 * Created only when an "icon" sprite exists; it keeps the tile references in their starting
	 * order, so solving then means restoring that exact order.
	 */
	Tile[][] goal;

	private int rows, cols;

	// Drag state
	private int    dragMode;              // 0=undecided, 1=horizontal (row drag), 2=vertical (col drag)
	private com.fenmemex.Vector2 grabOffset = new com.fenmemex.Vector2();
	private float  touchX, touchY;        // position where drag started

	// Wrap buffer
	private Tile[][] buffer;

	// Sprite templates for tile colours (tile1..tile10)
	private Sprite[] tileSprites = new Sprite[10];

	public PuzzleBoard2(int type, int id, GameScreen gameScreen, Properties props)
	{
		super(type, id, 7, gameScreen, props);
	}

	/**
	 * Cyclically shift the tile grid by one cell: direction 0/1 moves the tiles
	 * tiles[*][row] along x, direction 2/3 moves tiles[column][*] along y.
	 */
	private void shiftLine(int column, int row, int direction)
	{
		// Directions 0 and 1 read only row, and 2 and 3 read only column, so the other index
		// argument is ignored. Positions are not updated here.
		switch (direction)
		{
		case 0: // tiles[*][row] move one cell towards higher x
		{
			Tile temp = tiles[cols-1][row];
			for (int i = cols-1; i > 0; i--)
				tiles[i][row] = tiles[i-1][row];
			tiles[0][row] = temp;
			break;
		}
		case 1: // tiles[*][row] move one cell towards lower x
			Tile temp = tiles[0][row];
			for (int i = 0; i < cols-1; i++)
				tiles[i][row] = tiles[i+1][row];
			tiles[cols-1][row] = temp;
			break;
		case 2: // tiles[column][*] move one cell towards lower y
			Tile firstTile = tiles[column][0];
			for (int i = 0; i < rows-1; i++)
				tiles[column][i] = tiles[column][i+1];
			tiles[column][rows-1] = firstTile;
			break;
		case 3: // tiles[column][*] move one cell towards higher y
			Tile lastTile = tiles[column][rows-1];
			for (int i = rows-1; i > 0; i--)
				tiles[column][i] = tiles[column][i-1];
			tiles[column][0] = lastTile;
			break;
		}
	}

	/** Checks whether the puzzle is solved and finishes the level if so. */
	private void checkSolved()
	{
		// Any exception while scanning is logged and leaves solved false, so the level simply
		// stays open.
		boolean solved = false;
		try
		{
			boolean allSame = true;
			if (goal != null)
			{
				for (int y = 0; y < rows; y++)
					for (int x = 0; x < cols; x++)
						if (tiles[x][y] != goal[x][y]) { allSame = false; break; }
			}
			else
			{
				// Check every row
				int color = 0;
				// First test: every row holds one colour. If that fails, the columns are tested
				// the same way, so a board rotated into single-colour columns also counts as
				// solved.
				for (int y = 0; y < rows; y++)
				{
					color = tiles[0][y].kind;
					for (int x = 0; x < cols; x++)
						if (tiles[x][y].kind != color) { allSame = false; break; }
				}
				if (!allSame)
				{
					allSame = true;
					for (int x = 0; x < cols; x++)
					{
						color = tiles[x][0].kind;
						for (int y = 0; y < rows; y++)
							if (tiles[x][y].kind != color) { allSame = false; break; }
					}
				}
			}
			solved = allSame;
		}
		catch (Exception e)
		{
			LevelStore.logError(e);
		}

		if (solved)
		{
			// Plays a sound and opens the level menu only when one of the tests passed.
			GameScreen.playSound(GameScreen.ouchSoundId);
			world.openLevelMenu();
		}
	}

	/** Wrap all tiles into valid grid slots (modular arithmetic). */
	private void wrapAndSnap()
	{
		for (int y = 0; y < rows; y++)
			for (int x = 0; x < cols; x++)
			{
				// Rounds to the nearest cell and wraps it into range. With cols 4, posX -1.3 gives
				// floor(-0.8) = -1, then -1 % 4 + 4 = 3; posX 4.6 gives 5 % 4 = 1. The negative
				// branch must run first: -4 becomes 4, which the second branch then turns into 0.
				int snappedX = (int)Math.floor(tiles[x][y].posX + 0.5);
				if (snappedX < 0) snappedX = snappedX % cols + cols;
				if (snappedX >= cols) snappedX = snappedX % cols;

				int snappedY = (int)Math.floor(tiles[x][y].posY + 0.5);
				if (snappedY < 0) snappedY = snappedY % rows + rows;
				if (snappedY >= rows) snappedY = snappedY % rows;

				// Writes into the separate buffer so that tiles not yet read from the tiles array
				// are not overwritten. The posX/posY values are also snapped to the integer slot.
				buffer[snappedX][snappedY] = tiles[x][y];
				buffer[snappedX][snappedY].posX = snappedX;
				buffer[snappedX][snappedY].posY = snappedY;
			}

		// Copies the new arrangement back only after every tile has been placed.
		for (int y = 0; y < rows; y++)
			for (int x = 0; x < cols; x++)
				tiles[x][y] = buffer[x][y];

		needsRedraw = true;
	}

	private void shuffle()
	{
		// Applies 1000 random cyclic shifts; Math.random()*4.0 truncates to a direction from 0 to
		// 3. Shifts only permute the array, so refreshCoordinates must follow to move the tiles
		// visually.
		for (int i = 0; i < 1000; i++)
			shiftLine((int)(Math.random()*cols), (int)(Math.random()*rows), (int)(Math.random()*4.0));
		refreshCoordinates();
	}

	private void refreshCoordinates()
	{
		// Sets each tile's drawn position to its array indices, undoing any fractional drag
		// offsets.
		for (int y = 0; y < rows; y++)
			for (int x = 0; x < cols; x++)
			{
				tiles[x][y].posX = x;
				tiles[x][y].posY = y;
			}
		needsRedraw = true;
	}

	@Override
	public void updateSprites(float elapsedSeconds)
	{
		super.updateSprites(elapsedSeconds);
	}

	@Override
	public void drawSprites(GL10 gl)
	{
		// Binds the backdrop texture with linear filtering and resets the colour to opaque white
		// before the sprites draw.
		GlHelper.bindTexture(backdrop, gl, GL10.GL_LINEAR);
		gl.glColor4f(1,1,1,1);
		super.drawSprites(gl);
	}

	// ---- Touch ----

	@Override
	public boolean onTouch(int action, float x, float y,
			float velocityX, float velocityY, int pointerIndex)
	{
		switch (action)
		{
		case android.view.MotionEvent.ACTION_DOWN:
		{
			// Touch coordinates are in grid units, so flooring them gives the cell. A press
			// outside the grid returns false and leaves the previous drag state in place.
			int col = (int)Math.floor(x);
			int row = (int)Math.floor(y);

			// Only allow grab within the grid area
			if (col < 0 || row < 0 || col >= cols || row >= rows)
				return false;

			touchX = x;
			touchY = y;
			dragMode = 0; // undecided
			// Keeps the fraction inside the pressed cell. With x 2.3 and y 1.7 this gives cell
			// (2,1) and offset (0.3,0.7), so the row or column does not jump when dragging starts.
			grabOffset.set(x - col, y - row);
			needsRedraw = true;
			return true;
		}
		case android.view.MotionEvent.ACTION_MOVE:
		{
			// The axis is locked once movement along it exceeds 0.1 and is larger than movement
			// along the other axis. Until then no tile moves, and once chosen the axis stays fixed
			// for the rest of the gesture.
			if (dragMode == 0)
			{
				// Decide direction based on which axis has more movement
				if (Math.abs(x - touchX) > 0.1 && Math.abs(x - touchX) > Math.abs(y - touchY))
					dragMode = 1; // horizontal — drags all boxes in this row
				else if (Math.abs(y - touchY) > 0.1 && Math.abs(y - touchY) > Math.abs(x - touchX))
					dragMode = 2; // vertical — drags all boxes in this column
			}
			else if (dragMode == 1)
			{
				// Horizontal: drag all tiles in the grabbed row
				int row = (int)Math.floor(touchY);
				// Every tile in the pressed row gets the same offset from its column. With width
				// 1, touch at 2.3 and finger now at 3.0, the result is 3.0 - 0.3 + col - 2 = col +
				// 0.7, so the row slides 0.7 cells right.
				for (int col = 0; col < cols; col++)
					tiles[col][row].posX = x - grabOffset.x
							+ tiles[col][row].width * col
							- (int)Math.floor(touchX);
			}
			else if (dragMode == 2)
			{
				// Vertical: drag all tiles in the grabbed column
				int col = (int)Math.floor(touchX);
				// Same scheme as the row drag, applied along y to the pressed column.
				for (int row = 0; row < rows; row++)
					tiles[col][row].posY = y - grabOffset.y
							+ tiles[col][row].height * row
							- (int)Math.floor(touchY);
			}

			needsRedraw = true;
			return false;
		}
		case android.view.MotionEvent.ACTION_UP:
		{
			// Snapping must happen before the check, because checkSolved reads array order, which
			// wrapAndSnap only updates on release.
			wrapAndSnap();
			checkSolved();
			needsRedraw = true;
			return false;
		}
		}
		return false;
	}

	// ---- Setup ----

	@Override
	public boolean loadProperties()
	{
		// Loads the backdrop texture and sets the overlay crop before the base class reads
		// properties.
		overlay = backdrop = surfaceView.getTextureEngine().loadTexture(R.drawable.data_7);
		overlayCrop = new int[]{0, 448, 167, -128};
		if (!super.loadProperties()) return false;

		// Grid size comes from the level properties and defaults to 4 by 4.
		rows = Integer.parseInt(properties.getProperty("rows", "4"));
		cols = Integer.parseInt(properties.getProperty("cols", "4"));

		background = getSpriteByName("bg");
		addSprite(background);
		// Offsets the hidden background sprite further out on boards of five or more rows.
		background.moveTo(rows < 5 ? -0.24f : -0.29f,
				rows < 5 ? -0.24f : -0.29f);
		background.setVisible(false);

		// Templates are named tile1 to tile10 and are indexed here by colour index 0 to 9.
		for (int i = 0; i < 10; i++)
			tileSprites[i] = getSpriteByName("tile"+(i+1));

		icon = getSpriteByName("icon");
		if (icon != null)
			goal = new Tile[cols][rows];

		tiles  = new Tile[cols][rows];
		buffer = new Tile[cols][rows];

		// Build pool of colour indices 0-9
		ArrayList<Integer> available = new ArrayList<Integer>();
		// There are ten colour indices, drawn without replacement, so each row gets a distinct
		// colour and at most ten rows can be filled.
		for (int i = 0; i < 10; i++) available.add(i);

		// Optional fixed colours from "colors" property
		int[] fixedColors = null;
		if (properties.containsKey("colors"))
		{
			String[] parts = properties.getProperty("colors").split(",");
			// Sized by rows, so the "colors" list may not have more entries than rows; any rows it
			// leaves out keep colour index 0.
			fixedColors = new int[rows];
			for (int i = 0; i < parts.length; i++)
				fixedColors[i] = Integer.parseInt(parts[i]);
		}

		for (int y = 0; y < rows; y++)
		{
			// A random pick is still taken from the pool even when a fixed colour then overrides
			// it.
			int pick = (int)(Math.random() * available.size());
			int colorIdx = available.get(pick);
			available.remove(pick);
			if (fixedColors != null) colorIdx = fixedColors[y];

			for (int x = 0; x < cols; x++)
			{
				tiles[x][y] = new Tile(tileSprites[colorIdx], this, colorIdx, x, y, icon);
				if (goal != null) goal[x][y] = tiles[x][y];
				addSprite(tiles[x][y]);
			}
		}

		// Tiles are scrambled right after creation, so goal holds the unshuffled order.
		shuffle();

		// Lets the view extend 5 units beyond the design area on each side, at zoom 0.85, in a
		// fixed-screen control mode.
		dragMinX   = -5f;
		restMinX     = -5f;
		dragMinY      = -5f;
		restMinY  = -5f;
		extentX      = designWidth  + 5;
		extentY   = designHeight + 5;
		zoom         = 0.85f;
		fitMode = 0;
		world.setViewMode(ControlMode.FixedScreen);

		return true;
	}

	@Override
	public void initLayout()
	{
		// Releases the backdrop texture and clears the overlay; updateLayout loads the same
		// texture again.
		Game.instance.surfaceView.getTextureEngine().releaseTexture(backdrop);
		overlay = null;
	}

	@Override
	public void updateLayout()
	{
		overlay = backdrop = surfaceView.getTextureEngine().loadTexture(R.drawable.data_7);
	}

	@Override
	public void onBack()
	{
		// Going back reshuffles the current tiles instead of rebuilding the level.
		shuffle();
	}

	// ---- Tile ----

	class Tile extends Sprite
	{
		Sprite icon;
		int cellIndex;

		public Tile(Sprite template, SpriteScreen scene, int colorIndex, final float x, final float y, Sprite icon)
		{
			super(template.sourceRect, template.name, template.cols, template.rows, template.width, template.height, colorIndex, scene);

			posX = x;
			posY = y;
			this.icon = icon;
			// Row-major cell number: with cols 4, the tile at (1,2) gets 4*2 + 1 = 9. It is fixed
			// at creation, so each tile keeps its own piece of the icon wherever it moves.
			cellIndex = (int)(PuzzleBoard2.this.cols * y + x);

			if (icon != null)
			{
				// Changes only this cell's icon rectangle, adding 1 and -1 to the first two
				// entries and -2 and +2 to the last two. One Tile is built per cell, so each entry
				// is adjusted once per construction.
				icon.frameRects[cellIndex][0]++;
				icon.frameRects[cellIndex][1]--;
				icon.frameRects[cellIndex][2] -= 2;
				icon.frameRects[cellIndex][3] += 2;
			}
		}

		@Override
		public void draw(GL10 gl)
		{
			if (icon != null)
				drawWithIcon(gl);
			else
				drawPlain(gl);
		}

		/** Draw the color tile plus the icon decal, handling wraps. */
		public void drawWithIcon(GL10 gl)
		{
			// Uses one-minus-source-alpha blending while drawing, then restores source-alpha
			// blending at the end so later sprites draw as before.
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

			// Horizontal wrap is tested before vertical; only one line moves per drag, so only one
			// axis needs splitting. With cols 4, width 1 and posX 3.4, overflow is 4.4 % 4 - 1 =
			// -0.6, which draws 0.4 at x 0 and 0.6 at x 3.4. With posX 4.2, overflow is 0.2 and
			// the whole tile draws at 0.2.
			if (posX + width > PuzzleBoard2.this.cols)
			{
				float overflow = (posX + width) % PuzzleBoard2.this.cols - 1f;
				if (overflow < 0)
				{
					GlHelper.drawSprite(gl, scene, frameRects[frame], 0, posY, width + overflow, height);
					GlHelper.drawSprite(gl, scene, frameRects[frame], overflow + PuzzleBoard2.this.cols, posY, 1f - (width+overflow), height);
					// The icon decal is inset by 0.05 on every side of each piece, so both pieces
					// lose 0.1 in width and height.
					GlHelper.drawSprite(gl, scene, icon.frameRects[cellIndex], 0.05f, posY + 0.05f, width + overflow - 0.1f, height - 0.1f);
					GlHelper.drawSprite(gl, scene, icon.frameRects[cellIndex], overflow + PuzzleBoard2.this.cols + 0.05f, posY + 0.05f, 1f - (width+overflow) - 0.1f, height - 0.1f);
				}
				else
				{
					GlHelper.drawSprite(gl, scene, frameRects[frame], overflow, posY, width, height);
					GlHelper.drawSprite(gl, scene, icon.frameRects[cellIndex], overflow + 0.05f, posY + 0.05f, width - 0.1f, height - 0.1f);
				}
			}
			else if (posX < 0)
			{
				// With posX -0.3 and cols 4, wrapped is 3.7, which is above 3. The tile then
				// splits into 0.3 at x 3.7 and 0.7 at x 0; a value of 3 or below draws the tile
				// whole at wrapped.
				float wrapped = posX % PuzzleBoard2.this.cols + PuzzleBoard2.this.cols;
				if (wrapped > PuzzleBoard2.this.cols - 1)
				{
					GlHelper.drawSprite(gl, scene, frameRects[frame], wrapped, posY, PuzzleBoard2.this.cols - wrapped, height);
					GlHelper.drawSprite(gl, scene, frameRects[frame], 0, posY, wrapped - PuzzleBoard2.this.cols + width, height);
					GlHelper.drawSprite(gl, scene, icon.frameRects[cellIndex], wrapped + 0.05f, posY + 0.05f, PuzzleBoard2.this.cols - wrapped - 0.1f, height - 0.1f);
					GlHelper.drawSprite(gl, scene, icon.frameRects[cellIndex], 0.05f, posY + 0.05f, width + (wrapped - PuzzleBoard2.this.cols) - 0.1f, height - 0.1f);
				}
				else
				{
					GlHelper.drawSprite(gl, scene, frameRects[frame], wrapped, posY, width, height);
					GlHelper.drawSprite(gl, scene, icon.frameRects[cellIndex], wrapped + 0.05f, posY + 0.05f, width - 0.1f, height - 0.1f);
				}
			}
			else if (posY + height > PuzzleBoard2.this.rows)
			{
				// Same split as the right edge, applied along y with rows.
				float overflow = (posY + height) % PuzzleBoard2.this.rows - 1f;
				if (overflow < 0)
				{
					GlHelper.drawSprite(gl, scene, frameRects[frame], posX, 0, width, height + overflow);
					GlHelper.drawSprite(gl, scene, frameRects[frame], posX, overflow + PuzzleBoard2.this.rows, width, 1f - (height+overflow));
					GlHelper.drawSprite(gl, scene, icon.frameRects[cellIndex], posX + 0.05f, 0.05f, width - 0.1f, height + overflow - 0.1f);
					GlHelper.drawSprite(gl, scene, icon.frameRects[cellIndex], posX + 0.05f, overflow + PuzzleBoard2.this.rows + 0.05f, width - 0.1f, 1f - (height+overflow) - 0.1f);
				}
				else
				{
					GlHelper.drawSprite(gl, scene, frameRects[frame], posX, overflow, width, height);
					GlHelper.drawSprite(gl, scene, icon.frameRects[cellIndex], posX + 0.05f, overflow + 0.05f, width - 0.1f, height - 0.1f);
				}
			}
			else if (posY < 0)
			{
				// Same split as the left edge, applied along y with rows.
				float wrapped = posY % PuzzleBoard2.this.rows + PuzzleBoard2.this.rows;
				if (wrapped > PuzzleBoard2.this.rows - 1)
				{
					GlHelper.drawSprite(gl, scene, frameRects[frame], posX, wrapped, width, PuzzleBoard2.this.rows - wrapped);
					GlHelper.drawSprite(gl, scene, frameRects[frame], posX, 0, width, wrapped - PuzzleBoard2.this.rows + height);
					GlHelper.drawSprite(gl, scene, icon.frameRects[cellIndex], posX + 0.05f, wrapped + 0.05f, width - 0.1f, PuzzleBoard2.this.rows - wrapped - 0.1f);
					GlHelper.drawSprite(gl, scene, icon.frameRects[cellIndex], posX + 0.05f, 0.05f, width - 0.1f, height + (wrapped - PuzzleBoard2.this.rows) - 0.1f);
				}
				else
				{
					GlHelper.drawSprite(gl, scene, frameRects[frame], posX, wrapped, width, height);
					GlHelper.drawSprite(gl, scene, icon.frameRects[cellIndex], posX + 0.05f, wrapped + 0.05f, width - 0.1f, height - 0.1f);
				}
			}
			else
			{
				// A tile fully inside the grid draws through the base sprite, with the decal on
				// top.
				super.draw(gl);
				GlHelper.drawSprite(gl, scene, icon.frameRects[cellIndex], posX + 0.05f, posY + 0.05f, width - 0.1f, height - 0.1f);
			}

			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		}

		/** Draw the color tile with wrapping (no icon). */
		public void drawPlain(GL10 gl)
		{
			// Same edge-splitting arithmetic as drawWithIcon, without the icon decal or the blend
			// changes.
			if (posX + width > PuzzleBoard2.this.cols)
			{
				float overflow = (posX + width) % PuzzleBoard2.this.cols - 1f;
				if (overflow < 0)
				{
					GlHelper.drawSprite(gl, scene, frameRects[frame], 0, posY, width + overflow, height);
					GlHelper.drawSprite(gl, scene, frameRects[frame], overflow + PuzzleBoard2.this.cols, posY, 1f - (width+overflow), height);
				}
				else
					GlHelper.drawSprite(gl, scene, frameRects[frame], overflow, posY, width, height);
			}
			else if (posX < 0)
			{
				float wrapped = posX % PuzzleBoard2.this.cols + PuzzleBoard2.this.cols;
				if (wrapped > PuzzleBoard2.this.cols - 1)
				{
					GlHelper.drawSprite(gl, scene, frameRects[frame], wrapped, posY, PuzzleBoard2.this.cols - wrapped, height);
					GlHelper.drawSprite(gl, scene, frameRects[frame], 0, posY, width + (wrapped - PuzzleBoard2.this.cols), height);
				}
				else
					GlHelper.drawSprite(gl, scene, frameRects[frame], wrapped, posY, width, height);
			}
			else if (posY + height > PuzzleBoard2.this.rows)
			{
				float overflow = (posY + height) % PuzzleBoard2.this.rows - 1f;
				if (overflow < 0)
				{
					GlHelper.drawSprite(gl, scene, frameRects[frame], posX, 0, width, height + overflow);
					GlHelper.drawSprite(gl, scene, frameRects[frame], posX, overflow + PuzzleBoard2.this.rows, width, 1f - (height+overflow));
				}
				else
					GlHelper.drawSprite(gl, scene, frameRects[frame], posX, overflow, width, height);
			}
			else if (posY < 0)
			{
				float wrapped = posY % PuzzleBoard2.this.rows + PuzzleBoard2.this.rows;
				if (wrapped > PuzzleBoard2.this.rows - 1)
				{
					GlHelper.drawSprite(gl, scene, frameRects[frame], posX, wrapped, width, PuzzleBoard2.this.rows - wrapped);
					GlHelper.drawSprite(gl, scene, frameRects[frame], posX, 0, width, height + (wrapped - PuzzleBoard2.this.rows));
				}
				else
					GlHelper.drawSprite(gl, scene, frameRects[frame], posX, wrapped, width, height);
			}
			else
			{
				// A tile fully inside the grid draws through the base sprite.
				super.draw(gl);
			}
		}
	}
}
