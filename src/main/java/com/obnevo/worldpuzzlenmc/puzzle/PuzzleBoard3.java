/*
 * Runs a colour-cycling tile puzzle: tapping a cell advances it and its neighbours to the next
 * colour, wrapping back to colour 0, and the level menu opens once every cell shows colour 0.
 * loadProperties pre-builds one Tile per colour per cell in tilePool, and resetBoard fills board
 * with the pool tiles named by initialColors. A tap in test fills incomingTiles with replacement
 * tiles, drawSprites fades them in, and updateSprites swaps them into board when moveTimer runs
 * out. Further taps are ignored until that swap finishes, since incomingTiles stays non-null while
 * a move is pending.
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

public class PuzzleBoard3 extends SpriteScreen implements CellCheck {

	/**
	 * A cell's tile for one colour; row, col and color fix which pool slot it occupies, and its
	 * frame index equals color.
	 */
	class Tile extends Sprite{
		int row, col, color;

		public Tile(Sprite template, int kind, SpriteScreen scene) {
			super(template.sourceRect, template.name, template.cols, template.rows, template.width, template.height, kind, scene);
		}
	}
	
	Sprite lights;
	/**
	 * Indexed [color][col + row * cols]; board cells are references into it, so a solved board is
	 * detected by identity.
	 */
	Tile[][] tilePool;
	int rows = 3;
	int cols = 3;
	int colorCount = 2;
	int tileType = 0;
	/**
	 * Both are indexed [col][row]; incomingTiles is non-null only while a tap's change is fading
	 * in.
	 */
	Tile[][] board, incomingTiles;
	/**
	 * Optional per-cell neighbour lists, indexed by col + row * cols, each entry a {col, row}
	 * pair.
	 */
	int[][][] neighborIndices;
	private float moveDuration = 0.16f;
	float moveTimer;
	private byte[][] initialColors;
	
	public PuzzleBoard3(int type, int id, GameScreen gameScreen, Properties properties) {
		super(type, id, 19, gameScreen, properties);
	}

	/**
	 * Returns a fixed five-slot array padded with nulls; the grid pattern includes the tapped cell
	 * itself. Example: with tileType 0 at corner (0, 0) of a 3 by 3 board it holds the cell, (1,
	 * 0) and (0, 1), then two nulls. A tileType other than 0 or 1 yields only the cell.
	 */
	private Tile[] getNeighbors(int col, int row) {
		Tile[] neighbors = new Tile[5];
		int index = 0;
		// Explicit neighbour lists take precedence over the grid pattern
		if (neighborIndices != null) {
			int[][] indices = neighborIndices[col + row * cols];
			for (int[] cellIndex : indices) if (cellIndex!=null) neighbors[index++] = board[cellIndex[0]][cellIndex[1]];
			return neighbors;
		}
		neighbors[index++] = board[col][row];
		if (tileType == 0) {
			if (col > 0) neighbors[index++] = board[col - 1][row];
			if (col < cols - 1) neighbors[index++] = board[col + 1][row];
			if (row > 0) neighbors[index++] = board[col][row - 1];
			if (row < rows - 1) neighbors[index++] = board[col][row + 1];
		} else if (tileType == 1) {
			if (col > 0 && row > 0) neighbors[index++] = board[col - 1][row - 1];
			if (col < cols - 1 && row < rows - 1) neighbors[index++] = board[col + 1][row + 1];
			if (row > 0 && col < cols - 1) neighbors[index++] = board[col + 1][row - 1];
			if (col > 0 && row < rows - 1) neighbors[index++] = board[col - 1][row + 1];
		}
		return neighbors;
	}
	
	/**
	 * Removes every pool tile from the sprite list first so no earlier state is left behind, then
	 * picks each cell's tile from initialColors and adds them row by row. Every initial colour
	 * must be below colorCount.
	 */
	private void resetBoard(){
		for (int c = 0; c < colorCount; c++) {
			for (int i = 0; i < rows * cols; i++) {
				removeSprite(tilePool[c][i]);
			}
		}
		for (int c = 0; c < cols; c++) {
			for (int i = 0; i < rows; i++) {
				board[c][i] = tilePool[initialColors[c][i]][c + i * cols];
			}
		}
		for (int c = 0; c < rows; c++) {
			for (int i = 0; i < cols; i++) {
				addSprite(board[i][c]);
			}
		}
		
	}
	
	private void checkSolved(){
		boolean solved = true;
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				if (board[c][r] != tilePool[0][c + r * cols]) {
					solved = false;
				}
			}
		}
		if (solved){
			world.openLevelMenu();
		}
	}

	@Override
	public void updateSprites(float timeDelta) {
		// While a move is pending the timer counts down; on the tick it crosses zero, each changed
		// cell's sprite is swapped for its incoming tile, the move is cleared so taps are accepted
		// again, and the win check runs.
		if (moveTimer > 0) {
			moveTimer -= timeDelta;
			if (moveTimer <= 0) {
				for (int c = 0; c < cols; c++) {
					for (int i = 0; i < rows; i++) {
						if (incomingTiles[c][i] != null) {
							removeSprite(board[c][i]);
							addSprite(incomingTiles[c][i]);
							board[c][i] = incomingTiles[c][i];
						}
					}
				}
				incomingTiles = null;
				checkSolved();
			}
			needsRedraw = true;
		}
		super.updateSprites(timeDelta);
	}

	@Override
	public void drawSprites(GL10 gl) {
		// Nothing is drawn until the board exists and the screen is active.
		if (board != null && board[0][0] != null && this.active) {
			GlHelper.bindTexture(backdrop, gl, GL10.GL_LINEAR);
			gl.glColor4f(1, 1, 1, 1);
			for (int r = 0; r < this.rows; r++) {
				for (int c = 0; c < this.cols; c++) {
					board[c][r].draw(gl);
				}
			}
			super.drawSprites(gl);
			if (incomingTiles != null) {
				for (int c = 0; c < this.cols; c++) {
					for (int i = 0; i < this.rows; i++) {
						if (incomingTiles[c][i] != null) {
							// Incoming tiles fade in over the move with opacity 1 - moveTimer /
							// moveDuration, so with 0.08 s left of 0.16 s they draw at 0.5.
							incomingTiles[c][i].opacity = 1f - moveTimer/moveDuration;
							// Drawn with normal blending during the fade, then additive is
							// restored to the pool rule that non-zero colours draw additively.
							incomingTiles[c][i].additive = false;
							incomingTiles[c][i].draw(gl);
							incomingTiles[c][i].additive = incomingTiles[c][i].color != 0;
						}
					}
				}
			}
		}
	}

	@Override
	public boolean test(int action, float x, float y, float dX, float dY, int pointersNum, Sprite sprite) {
		switch (action) {
		// Returning true claims the press; the move itself happens on release.
		case MotionEvent.ACTION_DOWN:
			return true;
		case MotionEvent.ACTION_UP:
			// A tap during a pending move is dropped.
			if (incomingTiles != null) return false;
			// The sprite is cast to Tile; loadProperties sets this listener only on pool tiles.
			Tile tile = (Tile) sprite;
			int col = tile.col, row = tile.row;
			incomingTiles = new Tile[this.cols][this.rows];
			for (Tile neighbor : getNeighbors(col, row)){
				if (neighbor != null) {
					// Each neighbour moves to the next colour, wrapping to 0: with three colours,
					// colour 2 becomes 3, which wraps to 0. The new tile comes from the pool
					// rather than being created.
					int newColor = board[neighbor.col][neighbor.row].color + 1;
					incomingTiles[neighbor.col][neighbor.row] = tilePool[newColor >= colorCount? 0 : newColor][neighbor.col + neighbor.row*cols];
				}
			}
			// Starting the timer lets updateSprites commit the change after moveDuration.
			moveTimer = moveDuration;
		}
		return false;
	}

	@Override
	public boolean loadProperties() {
		if (super.loadProperties()){
			overlay = backdrop = surfaceView.getTextureEngine().loadTexture(R.drawable.data_19);
			overlayCrop = new int[]{0, 1024, 512, -512};
			// Required properties are cols, rows, colors and init_0 to init_(rows-1), each a comma
			// list of at least cols colour indices; type is optional and defaults to 0.
			cols = Integer.parseInt(properties.getProperty("cols"));
			rows = Integer.parseInt(properties.getProperty("rows"));
			colorCount = Integer.parseInt(properties.getProperty("colors"));
			if (properties.containsKey("type")) {
				tileType = Integer.parseInt(properties.getProperty("type"));
			}
			tilePool = new Tile[colorCount][rows*cols+0*colorCount];
			board = new Tile[cols][rows];
			int[][] neighborData = new int[cols][rows];
			// The lights sprite is the template for every tile; its frame at each colour index
			// gives that colour's look.
			lights = getSpriteByName("lights");
			lights.additive = true;
			initialColors = new byte[cols][rows];
			for (int r = 0; r < rows; r++){
				String[] values = properties.getProperty("init_"+r).split(",");
				for (int i = 0; i < cols; i++) {
					initialColors[i][r] = Byte.parseByte(values[i].trim());
				}
			}
			for (int color = 0; color < colorCount; color++){
				for (int c = 0; c < cols; c++){
					for (int i = 0; i < rows; i++){
						tilePool[color][c + i*cols] = new Tile(lights, 0, this);
						// Tiles sit on a grid one template width and height apart, so cell (2, 1)
						// sits at (2 * width, 1 * height).
						tilePool[color][c + i*cols].posX = c*lights.width;
						tilePool[color][c + i*cols].posY = i*lights.height;
						tilePool[color][c + i*cols].col = c;
						tilePool[color][c + i*cols].row = i;
						tilePool[color][c + i*cols].color = color;
						tilePool[color][c + i*cols].setFrame(color);
						tilePool[color][c + i*cols].setListener(this);
						// Colours above 0 draw additively, the same rule drawSprites restores
						// after a fade.
						if (color > 0) tilePool[color][c + i*cols].additive = true;
					}
				}
			}
			resetBoard();
		}

		// Scroll limits leave a 4-unit margin around the design area; these run even if the base
		// load fails, and the method always returns true.
		dragMinX = -4;
		restMinX = -4;
        dragMinY = -4;
        restMinY = -4;
		extentX = designWidth+4;
		extentY = designHeight+4;
		zoom = 0.95f;
		backgroundScale = 0.5f;
		fitMode = 0;
        world.setViewMode(ControlMode.FixedScreen);
		return true;
	}

	@Override
	public void onBack() {
		// Going back resets the puzzle to its starting colours, dropping tiles still fading in.
		moveTimer = 0;
		incomingTiles = null;
		resetBoard();
	}

	@Override
	public void initLayout() {
        // Releases the backdrop texture; updateLayout loads it again and points both overlay and
        // backdrop at the new handle.
        Game.instance.surfaceView.getTextureEngine().releaseTexture(backdrop);
    }

	@Override
	public void updateLayout() {
		overlay = backdrop = surfaceView.getTextureEngine().loadTexture(R.drawable.data_19);
    }
}
