package com.obnevo.worldpuzzlenmc.puzzle;

import android.view.MotionEvent;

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
 * Puzzle screen where chess-like figures are dragged between cells. A figure's kind is its piece
 * code: 2 to 6 are one side and 8 to 12 are the same pieces on the other side (code + 6). Grids
 * are indexed [x][y].
 */
public class PuzzleLevelType4 extends SpriteScreen {

	byte[][] initialGrid; // design grid
	byte[][] finalGrid; // expected final grid state
	byte[][] playableGrid; // slots avaulable for placement
	byte[][] board; // current state grid
	byte[][] highlightGrid; // dots to highlight avaulable for placement position
	/**
	 * Level rule flags, each read from a property that must be exactly "true".
	 */
	boolean underAttack, moveOutside, mirrorCheck, highlightTarget, underAllAttack, 
			putAll, arrangeAll, checkEmptyFill, moveRemove;
	
	
	int moveCount; // used in move remove
	
	Figure figures[] = new Figure[13]; // FIguress indexed by figure id
	ArrayList<Figure> figureList = new ArrayList<Figure>(); // FIgures available for current level
	
	private Sprite targetSprite, whiteGhost, blackGhost, whiteSprite, blackSprite;  // common sprites
	
	int lastCellX, lastCellY; // last touched game cell, used to bust move highlighting check each less than 1 game cell move
	
	
	public PuzzleLevelType4(int type, int id, GameScreen maingame,
			Properties properties) {
		super(type, id, 4, maingame, properties);
		
	}
	
	private boolean inBounds(int x, int y){
		return (x>=0 && x<designWidth && y>=0 && y<designHeight);
	}
	/**
	 * Checks if figure can move from position x, y to position xt, yt
	 * @param obj Figure to move
	 * @param x current position
	 * @param y	current position
	 * @param xt target position
	 * @param yt target position
	 * @param checkAtacked true, if other figures should be checked
	 * @param forceFieldRules true, if figure move rules apply even when moving outside is allowed
	 * @return true, if position is free
	 */
	private boolean canMove(Figure obj, int x, int y, int xt, int yt, boolean checkAtacked, boolean forceFieldRules){
		boolean canMove = false;
		
		// before all, check if move is in bounds
		if (!inBounds(xt, yt)){
			// Off the board, a cell is free only if no other figure already sits there. Sprites
			// are hit-tested at the cell centre (+0.5).
			if (moveOutside && findHitSpriteExcluding(xt + 0.5f, yt + 0.5f, obj) != null )
				return false;
			return moveOutside;
		}
			
		
		if (playableGrid[xt][yt] == 0) return false; // do now allow move
		
		// removed cells are marked with ghost tiles and cannot be entered
		if (moveRemove){
			Sprite tile = findSpriteIncludingDisabled(xt, yt, obj, true);
			if (tile == null || "black_g".equals(tile.name) || "white_g".equals(tile.name)
					|| (x == xt && y == yt))
				return false;
		}
		
		
		
		// An occupied target is allowed only when it is the figure's own cell, i.e. dropping it
		// back where it was.
		if (board[xt][yt] == 0){
			// analyze possible move, depends on figure
			if (moveOutside && !forceFieldRules)
				canMove = true;	
			else {
				switch (obj.kind) {
					case 2: // rook
					case 8: // white rook
						canMove = (x==xt || y==yt);
						break;
					case 6: // king
					case 12: // white king
						canMove = (Math.abs(x-xt) <= 1 && Math.abs(y-yt) <= 1);
						break;
					case 3: // knight
					case 9: // white knight
						canMove = ((Math.abs(x-xt) ==2  && Math.abs(y-yt) ==1 ) || (Math.abs(x-xt) == 1 && Math.abs(y-yt) ==2 ));
						break;
					case 4: // Bishop
					case 10: // white Bishop
						canMove = (Math.abs(x-xt) == Math.abs(y-yt) );
						break;
					case 5: // Queen
					case 11:// white
						canMove = ( (Math.abs(x-xt) == Math.abs(y-yt) ) || x==xt || y==yt);
						break;
				}
				
				
				if (!canMove) return false;
				
				// knights jump over other figures
				if (obj.kind == 3 || obj.kind==9) canMove = true;
				else if (obj.kind == 4 || obj.kind == 10) {
					// check obstructions
					try{
						// A zero dx or dy makes this integer division throw. The catch then leaves
						// canMove as already set by the diagonal test.
						int dirX = (int) ((xt-x ) / Math.abs(xt-x ));
						int dirY = (int) ((yt-y ) / Math.abs(yt-y ));
		
						// The step count is taken from x, the cell the move starts from. The target
						// cell is among the cells stepped over, and it is empty by this point.
						int dist = (int) Math.abs(x - xt);
						for (int mv = 0; mv < dist; mv++){
							x += dirX;
							y += dirY;
							if (x >= 0 && x < designWidth && y >= 0 && y < designHeight)
								if (board[x][y] != 0)
								{
									canMove = false;
									break;
								}
						}		
							
					}
					catch (Exception e){
						// zero-length move has no direction
					}
				}
				if (!canMove) return false;
			}
		}else {
			if (x==xt && y==yt) 
				return true;
			else
				return false;
		}
			
		// now check atacked
		if (checkAtacked  )
			if (isAttacked(obj, xt, yt, obj.kind < 7))
				return false;
		
		return canMove;
		
	}
	
	/**
	 * Verify od figure on target xy is atacked state a board.
	 * @param figure
	 * @param x target position
	 * @param y target position
	 * @param own if true, check attack from white side, otherwise - from black side
	 * @return true, if the position is attacked
	 */
	private boolean isAttacked(Sprite figure, int x, int y, boolean own){
		for (int yp = 0; yp < designHeight; yp++)
			for (int xp = 0; xp < designWidth; xp++){
				Sprite spr = findHitSpriteExcluding(xp + 0.5f, yp + 0.5f, figure);
				if (    spr != null && 
						(!own && ((Figure)spr).kind < 7 || own && (((Figure)spr).kind > 6) || underAllAttack)){
					if (canMove( (Figure) spr,(int)   xp, (int)yp, x, y, false, true)) return true;
				}
			}
		
		return false;
	}
	
	/** 
	 * Digs highlight matrix using current HO positions
	 */
	private void computeHighlights(){
		highlightGrid = new byte[designWidth][designHeight];
		for (int y=0; y<designHeight; y++)
			for (int x=0; x<designWidth; x++)
				if (board[x][y] != 0)
				switch (board[x][y]){
					case 3:
					case 9:
							if (x+2 < designWidth && y+1<designHeight) highlightGrid[x+2][y+1] = 1;
							if (x+2 < designWidth && y-1>=0) highlightGrid[x+2][y-1] = 1;
							if (x-2 >=0 && y+1<designHeight) highlightGrid[x-2][y+1] = 1;
							if (x-2 >=0 && y-1>=0) highlightGrid[x-2][y-1] = 1;
	
							if (x+1 < designWidth && y+2<designHeight) highlightGrid[x+1][y+2] = 1;
							if (x+1 < designWidth && y-2>=0) highlightGrid[x+1][y-2] = 1;
							if (x-1 >=0 && y+2<designHeight) highlightGrid[x-1][y+2] = 1;
							if (x-1 >=0 && y-2>=0) highlightGrid[x-1][y-2] = 1;
							break;
					case 6:
					case 12:
						// King codes mark all eight neighbours, but only empty ones.
						for (int yt=y-1; yt<=y+1; yt++)
							for (int xt=x-1; xt<=x+1; xt++)
								if (xt>=0 && xt<designWidth && yt>=0 && yt<designHeight)
									if (board[xt][yt] == 0) highlightGrid[xt][yt] = 1;
						break;
					case 4:
					case 10:
						try{
						int xt = x+1;
						int yt = y;
						// xt is post-incremented inside the condition, so the cell just tested is
						// xt-1. In the mirrored loops it is xt+1.
						while (xt < designWidth && ++yt<designHeight && board[xt++][yt] == 0)
								highlightGrid[xt-1][yt] = 1;
						xt = x+1;
						yt = y;
						while (xt < designWidth && --yt>=0 && xt < designWidth && board[xt++][yt] == 0)
								highlightGrid[xt-1][yt] = 1;
						xt = x-1;
						yt = y;
						while (xt >= 0 && ++yt<designHeight && board[xt--][yt] == 0)
								highlightGrid[xt+1][yt] = 1;
						xt = x-1;
						yt = y;
						while (xt >= 0 && --yt>=0 && board[xt--][yt] == 0)
							highlightGrid[xt+1][yt] = 1;
						}catch (Exception ex){
							LevelStore.logError(ex, "" + x + "," + y + " , " + levelNumber);
						}
						break;
					case 2:
					case 8:
						for (int xt = x+1; xt < designWidth && board[xt][y] == 0; xt++)
							highlightGrid[xt][y] = 1;
						for (int xt = x-1; xt >= 0 && board[xt][y] == 0; xt--)
							highlightGrid[xt][y] = 1;
						for (int yt = y+1; yt < designHeight && board[x][yt] == 0; yt++)
							highlightGrid[x][yt] = 1;
						for (int yt = y-1; yt >= 0 && board[x][yt] == 0; yt--)
							highlightGrid[x][yt] = 1;
						break;
					case 5:
					case 11:
						{
						int xt = x+1;
						int yt = y;
						while (xt < designWidth && ++yt<designHeight && board[xt++][yt] == 0)
								highlightGrid[xt-1][yt] = 1;
						xt = x+1;
						yt = y;
						while (xt < designWidth && --yt>=0 && board[xt++][yt] == 0)
								highlightGrid[xt-1][yt] = 1;
						xt = x-1;
						yt = y;
						while (xt >= 0 && ++yt<designHeight && board[xt--][yt] == 0)
								highlightGrid[xt+1][yt] = 1;
						xt = x-1;
						yt = y;
						while (xt >= 0 && --yt>=0 && board[xt--][yt] == 0)
								highlightGrid[xt+1][yt] = 1;
	
						for (int xx = x+1; xx < designWidth && board[xx][y] == 0; xx++)
							highlightGrid[xx][y] = 1;
						for (int xx = x-1; xx >= 0 && board[xx][y] == 0; xx--)
							highlightGrid[xx][y] = 1;
						for (int yy = y+1; yy < designHeight && board[x][yy] == 0; yy++)
							highlightGrid[x][yy] = 1;
						for (int yy = y-1; yy >= 0 && board[x][yy] == 0; yy--)
							highlightGrid[x][yy] = 1;
						break;
						}
				}
		
		needsRedraw = true;
	}
	
	/*	Puzzle complete logic.
	 * 1. Verify if all cells have same state
	 * 2. Verify if reversed cells has same stare
	 * 3. Verify all empty squares are marked
	 * 4. Check if all figures are placed on the board
	 * 5. In move remove mode, check the count of removed cells
	 */
	private void checkSolved(){
		boolean solved = true;
		
		// 1. Verify if all cells have same state
		for (int y=0; y<designHeight; y++){
			for (int x=0; x<designWidth; x++){
				if (board[x][y] != finalGrid[x][y]){
					solved = false;
					break;
				}
			}
		}
		
		// 2. Verify if reversed cells has same stare
		if (!solved && mirrorCheck){
			solved = true;
			for (int y=0; y<designHeight; y++)
				for (int x=0; x<designWidth; x++)
					if (board[x][y] != finalGrid[designWidth-x-1][y]) solved = false;
		}
		if (!solved && mirrorCheck){
			solved = true;
			for (int y=0; y<designHeight; y++)
				for (int x=0; x<designWidth; x++)
					if (board[x][y] != finalGrid[x][designHeight-y-1]) solved = false;
		}
		if (!solved && mirrorCheck){
			solved = true;
			for (int y=0; y<designHeight; y++)
				for (int x=0; x<designWidth; x++)
					if (board[x][y] != finalGrid[designWidth-x-1][designHeight-y-1]) solved = false;
		}
		
		
		// Verify all empty squares are marked
		if (!solved && checkEmptyFill){
			solved = true;
			int figCount = 0;
			for (int y=0; y<designHeight; y++)
				for (int x=0; x<designWidth; x++)
					if (highlightGrid[x][y] == 0 && board[x][y] == 0) solved = false;
					else if (board[x][y] != 0) figCount++;
			// Every empty cell must be marked and every figure in the level must stand on the
			// board. With 5 figures and only 4 on the board, the check fails.
			if (solved && figCount != figureList.size()) solved = false;
		}
		
		// Check all figures are on the board
		if (!solved && arrangeAll){
			solved = true;
			for (int i=0; i<=spriteCount; i++)
				if (sprites[i] != null && sprites[i] instanceof Figure)
					if (sprites[i].posX < 0 || sprites[i].posX >= designWidth
						|| sprites[i].posY < 0 || sprites[i].posY >= designHeight){
						solved = false; break;
					}
		}
		// All figures must be placed on the board
		if (solved && putAll)
			for (int i=0; i<=spriteCount; i++)
				if (sprites[i] != null && sprites[i] instanceof Figure)
					if (sprites[i].posX < 0 || sprites[i].posX >= designWidth
						|| sprites[i].posY < 0 || sprites[i].posY >= designHeight){
						solved = false; break;
					}
		
		if (moveRemove){
			// Every cell but the start must have been left once. On a 5x5 board that is 24 moves.
			if (moveCount == (designWidth * designHeight) - 1)
				solved = true;
			else
				solved = false;
			
			if (!solved){
				// Move-remove levels assume one figure. The level restarts when it has no legal
				// target left.
				Figure obj = figureList.get(0);
				boolean canMove = false;
				for (int y=0; y<designHeight; y++){
					for (int x=0; x<designWidth; x++)
						if (canMove(obj,(int) obj.posX, (int)obj.posY, x, y, false, false)){
							canMove = true;
							break;
						}
					if (canMove)
						break;
				}
				if (!canMove){
					// no move left: restart the level
					GameScreen.playSound(GameScreen.evilSoundId);
					onBack();
					return;
				}
				
			}
		}
			
		if (solved){
			
			GameScreen.playSound(GameScreen.ouchSoundId);
			world.openLevelMenu();
		}
	}
	
	

	@Override
	public void updateSprites(float delta) {
		super.updateSprites(delta);
	}
	
	
	@Override
	public void drawSprites(GL10 gl) {
		GlHelper.bindTexture(backdrop, gl, GL10.GL_LINEAR);
		gl.glColor4f(1,1,1,1);
		super.drawSprites(gl);

		if (highlightTarget && highlightGrid!=null)
			for (int y=0; y<designHeight; y++)
				for (int x=0; x<designWidth; x++)
					if (highlightGrid[x][y]!=0 && board[x][y]==0){
						targetSprite.posX = x;
						targetSprite.posY = y;
						targetSprite.draw(gl);
					}
		
	}

	@Override
	public boolean onTouch(int action, float x, float y, float movedX,
			float movedY, int pointerId) {
		
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			pressedSprite = null;
			// Grabbing a figure shows it in its enlarged frame and records its current cell as the
			// move origin for later canMove calls.
			Sprite objUnderControl = findSpriteAt(x,  y);
			if (objUnderControl!=null && !objUnderControl.isAnimating() && objUnderControl instanceof Figure) {
				placeSprite(objUnderControl);
				((Figure) objUnderControl).setRotated(true); 
				((Figure) objUnderControl).setCell(objUnderControl.posX, objUnderControl.posY);
				pressedSprite = objUnderControl;
				// Stores the grab offset, read back as a and b while dragging, so the figure does
				// not jump to the finger.
				geometryHelper.set(x - objUnderControl.posX , y - objUnderControl.posY);
				needsRedraw = true;
				return true;
			} else
				return false;

		case MotionEvent.ACTION_MOVE:
			if (pressedSprite != null) {
				pressedSprite.posX = x - geometryHelper.x;
				pressedSprite.posY = y - geometryHelper.y;
				Figure fig = (Figure) pressedSprite;
				int objCellX = (int) Math.floor(x);
				int objCellY = (int) Math.floor(y);
				// Legality is recomputed only when the finger enters a new cell. An illegal cell
				// tints the figure red by zeroing green and blue.
				if (objCellX != lastCellX || objCellY != lastCellY)
					if (canMove(fig, (int) fig.cellX, (int) fig.cellY, (int) Math.floor(x),(int) Math.floor(y),underAttack, false)) {
						fig.green = 1;
						fig.blue = 1;
					} else {
						fig.green = 0;
						fig.blue = 0;
					}
				lastCellX = objCellX;
				lastCellY = objCellY;
			} else 
				return false;
			
			
			 
			needsRedraw = true;
			break;
		case MotionEvent.ACTION_UP:
			
			
			if (pressedSprite == null)
				return false;
			
			((Figure) pressedSprite).setRotated(false);
			
			Figure obj = (Figure) pressedSprite;
			obj.green = 1; obj.blue = 1;
			int cellX = (int) obj.cellX;
			int cellY = (int) obj.cellY;
			
			// An illegal drop vibrates and returns the figure to its origin cell.
			if (!canMove(obj,cellX, cellY, (int) Math.floor(x),(int) Math.floor(y), underAttack, false)){
				Game.vibrate(200);
				obj.slideTo(obj.cellX , obj.cellY, 0.2f);
			} else {
				cellX = (int) Math.floor(x);
				cellY = (int) Math.floor(y);
				obj.posX = cellX;
				obj.posY = cellY;
				
				// The origin is cleared before the target is written. When both are the same cell,
				// the figure's code survives. Either cell may be off the board and is then
				// skipped.
				if (inBounds((int) obj.cellX, (int) obj.cellY))
					board[(int) obj.cellX][(int) obj.cellY] = 0;
				if (inBounds(cellX , cellY))
					board[cellX][cellY] = (byte) obj.kind;
				
				if (highlightTarget || checkEmptyFill) computeHighlights();
				
				if (moveRemove){
					// The tile under the cell just left is swapped for its half-transparent ghost
					// of the same colour. This marks the cell as used for canMove.
					Sprite sprite = findSpriteIncludingDisabled(obj.cellX + 0.5f,  obj.cellY + 0.5f, pressedSprite, true);
					removeSprite(sprite);
					Sprite spr = ("white".equals(sprite.name) ? whiteGhost : blackGhost).copy(0);
					spr.posX = sprite.posX;
					spr.posY = sprite.posY;
					addSprite(spr);
					moveCount++;
				}
				checkSolved();
			}
			needsRedraw = true;
			break;
		
		}
		return false;
	}

	@Override
	public boolean loadProperties() {
		// The backdrop is bound before the base load, so it exists even when that load fails. The
		// camera setup below runs in both cases.
		backdrop = surfaceView.getTextureEngine().loadTexture(R.drawable.data_4);
		if (super.loadProperties()){
			underAttack = "true".equals(properties.getProperty("under_atack"));
			moveOutside = "true".equals(properties.getProperty("move_outside"));
			mirrorCheck = "true".equals(properties.getProperty("mirror_check"));
			highlightTarget = "true".equals(properties.getProperty("highlight_target"));
			putAll = "true".equals(properties.getProperty("put_all"));
			underAllAttack = "true".equals(properties.getProperty("under_all_atack"));
			checkEmptyFill = "true".equals(properties.getProperty("check_empty_fill"));
			moveRemove = "true".equals(properties.getProperty("move_remove"));
			arrangeAll = "true".equals(properties.getProperty("arrange_all"));
			
			blackSprite = getSpriteByName("black");
			whiteSprite = getSpriteByName("white");
			
			blackGhost = getSpriteByName("black_g");
			blackGhost.opacity = 0.5f;
			whiteGhost = getSpriteByName("white_g");
			whiteGhost.opacity = 0.5f;
			
			
			
			Sprite mid = getSpriteByName("mid");
			targetSprite = getSpriteByName("target");
			if (targetSprite!=null) targetSprite.additive = true;
			
			// load design and board
			initialGrid = new byte[designWidth][designHeight];
			finalGrid = new byte[designWidth][designHeight];
			board = new byte[designWidth][designHeight];
			playableGrid = new byte[designWidth][designHeight];
			
			byte[][] tileGrid = new byte[designWidth][designHeight];
			
			for (int y=0; y<designHeight; y++){
				// Each row's init_, finish_ and line_ properties need at least designWidth
				// comma-separated numbers. Only tile_0 decides whether tile rows are read at all.
				String line[] = properties.getProperty("init_" + y).split(",");
				String finish[] = properties.getProperty("finish_" + y).split(",");
				String playabale[] = properties.getProperty("line_" + y).split(",");
				String tiles[] = null;
				if (properties.getProperty("tile_" + 0) != null)
					tiles = properties.getProperty("tile_" + y).split(",");
				
				for (int x=0; x<designWidth; x++){
					initialGrid[x][y] = Byte.parseByte(line[x].trim());
					board[x][y] = initialGrid[x][y];
					finalGrid[x][y] = Byte.parseByte(finish[x].trim());
					playableGrid[x][y] = Byte.parseByte(playabale[x].trim());
					
					if (tiles != null)
						tileGrid[x][y] = Byte.parseByte(tiles[x].trim());
				}
			}
			
			// locate pieiecs grid
			for (int i=1; i<13; i++){
				Sprite item = getSpriteByName("fig_" + i);
				// load piece
				if (item != null)
					figures[i] = new Figure(item, this, item.kind, 0, 0);
			}
			
			
			
			// Create grid tiles
			for (int yy=-4; yy<designHeight+4; yy++)
				for (int xx=-4; xx<designWidth+4; xx++){
					boolean disableSprite = xx < 0 || xx >= designWidth || yy < 0 || yy >= designHeight || playableGrid[xx][yy] == 0;
					
					
					Sprite stickySprite  = null;
					
					if (tileGrid != null && inBounds(xx, yy)) {
						// draw tile as set
						if (tileGrid[xx][yy] != 0 )
							switch (tileGrid[xx][yy]) {
							case 1: stickySprite = blackSprite.copyAt(0, xx, yy); break;
							case 2: stickySprite = whiteSprite.copyAt(0, xx, yy); break;
							case 3: stickySprite = blackGhost.copyAt(0, xx, yy); break;
							case 4: stickySprite = whiteGhost.copyAt(0, xx, yy); break;
							case 5: stickySprite = mid.copyAt(0, xx, yy); break;
							}
					}
					if (stickySprite == null){
						Sprite use;
						// Checkerboard: cells whose x and y have the same parity get the white
						// tile.
						if ((yy%2== 0 && xx%2== 0) || 
								(yy%2!= 0 && xx%2!= 0))
							use = (disableSprite ? whiteGhost : whiteSprite);
						else	use = (disableSprite ? blackGhost : blackSprite);
						stickySprite = use.copyAt(0, xx, yy);
					}
					
					if (!inBounds((int)stickySprite.posX, (int)stickySprite.posY)){
						//fade tiles outside figure
						stickySprite.opacity = 0.2f;
						// fade tiles very depending on distance to center
						stickySprite.opacity = 0.2f + 
							0.07f * Math.abs(designWidth / 2f - stickySprite.posX ) ;
					}
					
					stickySprite.setVisible(false);
					addSprite(stickySprite);
				}
			
			// add initial moves
			for (int y=0; y<designHeight; y++)
				for (int x=0; x<designWidth; x++)
					if (initialGrid[x][y] !=0){
						// Add figure as it is in grid
						Figure mine = figures[initialGrid[x][y]].copyAt(initialGrid[x][y], x, y);
						figureList.add(mine);
						addSprite(mine);
					}
			
			// add aditional figures if specified
			if (properties.getProperty("out_figures") != null){
				String ids[] = properties.getProperty("out_figures").split(",");
				// Extra figures are handed to copyAt as (yy, xx), so curY is the column and curX
				// the row. The first designHeight figures fill column -1. The next ones go to
				// column designWidth, then designWidth + 1.
				int curY = -1;
				int curX = 0;
				byte id;
				for (String idstr : ids){
					id = Byte.parseByte(idstr.trim());
					Figure f = figures[id];
					
					// place figure in block
					int xx = curX++;
					int yy = curY;
					if (curX == designHeight){
						curX=0;
						if (curY >= designWidth)
							curY++;
						else
							curY=designWidth;
					}
					Figure fig2 = f.copyAt(id, yy, xx);
					figureList.add(fig2);
					addSprite(fig2);
				}
			}
			
			
			
		}
		
		
		// Center camera according to design
		dragMinX = -5;
		restMinX = -5;
		dragMinY = -5;
		restMinY = -5;
		extentX = designWidth+5;
		extentY = designHeight+5;
		fitMode = 0;
		
		
		zoom = 0.9f;
		world.setViewMode(ControlMode.FixedScreen);
		
		
		return true;
	}
	
	
	@Override
	public void onExit() {
	}

	@Override
	public void initLayout() {
		
		Game.instance.surfaceView.getTextureEngine().releaseTexture(backdrop);
	}
	
	@Override
	public void updateLayout() {
		backdrop = surfaceView.getTextureEngine().loadTexture(R.drawable.data_4);
	}
	
	
	@Override
	public void onBack() {
		moveCount = 0;
		if (board!=null && initialGrid!=null){
			
			for (int y=0; y<designHeight; y++)
				for (int x=0; x<designWidth; x++){
					board[x][y] = initialGrid[x][y];
					if (highlightGrid!=null)highlightGrid[x][y] = 0;
				}
					
			
			for ( Figure fig : figureList){
				fig.posX = fig.startX;
				fig.posY = fig.startY;
			}
			
			
			if (moveRemove){
				// Restore tiles that were replaced by ghost tiles during moves
				for (int y=0; y<designHeight; y++)
					for (int x=0; x<designWidth; x++){
						Sprite sprite = findSpriteIncludingDisabled(x + 0.5f,  y + 0.5f, pressedSprite, true);
						if ("black_g".equals(sprite.name) || "white_g".equals(sprite.name)){
							// remove ghost tile
							removeSprite(sprite);
							// create solid tile
							Sprite spr = ("white_g".equals(sprite.name) ? whiteSprite : blackSprite).copy(0);
							spr.posX = sprite.posX;
							spr.posY = sprite.posY;
							addSprite(spr);
						}
					}
				
			}
		}
	}
	
	
	class Figure extends Sprite{

		float startX, startY, cellX, cellY;
		int landscape[], portrait[];
		
		/**
		 * startX and startY keep the spawn cell for onBack. Codes above 6 draw additively.
		 */
		public Figure(Sprite source, SpriteScreen scene, int layer, float x, float y) {
			super(source.sourceRect, source.name,
					source.cols, source.rows, source.width, source.height, layer,
					scene);
			posX = x;
			posY = y;
			startX = x;
			startY = y;
			cellX = x;
			cellY = y;
			additive = layer>6;
			landscape = frameRects[0];
			// The enlarged frame spans twice the width and height of the normal one, shifted by
			// one frame size in x and up by one frame size in y.
			portrait = new int[] {
					landscape[0] + landscape[2],
					landscape[1] + -landscape[3],
					landscape[2] * 2,
					landscape[3] * 2};
		}

		@Override
		public Figure copyAt(int layer, float x, float y) {
			return new Figure(this, scene, layer, x, y);
		}
		
		
		@Override
		public void draw(GL10 gl) {
			super.draw(gl);
		}
		
		/**
		 * Swaps to the 2x frame and scale while the figure is held, with a one-cell upward offset.
		 */
		public void setRotated(boolean onOff){
			frameRects[0] = onOff ? portrait : landscape;
			offsetY = onOff ? -1 : 0;
			width = onOff ? 2 : 1;
			height = !onOff ? 1 : 2;
			PuzzleLevelType4.this.needsRedraw = true;
		}
		
		public void setCell(float cellX, float cellY)
		{
			this.cellX = cellX;
			this.cellY = cellY;
		}
	
	}

}
