/*
 * Runs a coin-taking puzzle on a grid read from level properties, where each tap takes a coin that
 * must lie in line with the last one taken. The cells array is the shared board state: onTouch
 * checks a tap with isPathClear, marks the cell taken and numbers the coin, then tests for a win
 * or for no legal move left. A loss starts a thread that plays the taken coins backwards and calls
 * onBack, which rebuilds the cells from the coins array. updateSprites fades an invalid tap's red
 * flash, and Coin.draw shows each coin's move number once its animation has finished.
 */
package com.obnevo.worldpuzzlenmc.puzzle;

import android.view.MotionEvent;

import com.obnevo.worldpuzzlenmc.ControlMode;
import com.obnevo.worldpuzzlenmc.Game;
import com.obnevo.worldpuzzlenmc.GameScreen;
import com.obnevo.worldpuzzlenmc.GlHelper;
import com.obnevo.worldpuzzlenmc.R;

import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

public class CoinPuzzleLevel extends SpriteScreen {

	/**
	 * coins and cells are indexed [column][row]; a coins entry is null wherever the cell started
	 * as 0.
	 */
	Coin[][] coins;
	Sprite background;

	/**
	 * selected is the last coin taken and previousSelected the one before it; the step between
	 * them gives the direction of the last move.
	 */
	Sprite selected;
	Sprite previousSelected;
	Sprite highlighted;
	/**
	 * Seconds left in the red flash on the coin named by highlighted.
	 */
	float flashTimer;
	
	private int rows;
	private int cols;
	/**
	 * Cell values: 0 means no coin, 1 means a coin still on the board, 2 means a taken coin.
	 */
	byte[][] cells;

	/**
	 * Counts coins taken so far; each taken coin shows the new value, so numbering starts at 1.
	 */
	int moveCount=0;
	
	public CoinPuzzleLevel(int type, int id, GameScreen gameScreen,
			Properties props) {
		super(type, id, 2, gameScreen, props);

	}

	@Override
	public boolean onTouch(int event, float x, float y, float dx, float dy, int id) {
		switch (event) {
		case MotionEvent.ACTION_DOWN:
			Sprite touched = findSpriteAt(x, y);
			if(touched==null || !(touched instanceof Coin)){
				return false;
			}
			Coin coin=(Coin) touched;
			// coin id encodes its cell as column + 100 * row
			int tappedId = coin.kind;
			int yy=tappedId/100;
			int xx=tappedId-100*yy;
			int px=-1;
			int py=-1;
			
			// With nothing selected yet, any coin may be taken; later taps must pass isPathClear
			// from the selected coin.
			boolean okay=true;
			if(selected != null){
				int cellId=selected.kind;
				int sy=cellId/100;
				int sx=cellId-100*sy;
				py=-1;
				px=-1;
				if(previousSelected!=null){
					cellId=previousSelected.kind;
					py=cellId/100;
					px=cellId-100*py;					
				}
				okay=isPathClear(px, py, sx, sy, xx,yy);
			}
			// Only one coin flashes at a time, so the earlier highlighted coin is set back to
			// white first.
			if(!okay && highlighted !=null){
				highlighted.setColor(1, 1, 1, 1);
			}
			if(!okay){
				highlighted=coin;
				coin.setColor(1, 0, 0, 1);
				flashTimer=1;
				break;
			}
			
			cells[xx][yy]=2;
			coin.setAnimation(0, 10, 0.03f);
			coin.setCount(++moveCount);
			previousSelected=selected;
			selected=coin;
			
			// Win and loss checks only start once a second coin has been taken.
			if(previousSelected==null || selected==null)
				break;
			
			// won stays true only when no cell still holds 1; the break ends only the scan of the
			// current column.
			boolean won=true;
			for(int ix=0; ix<cols; ix++){
				for(int iy=0; iy<rows; iy++){
					if(cells[ix][iy]==1){
						won=false;
						break;
					}
				}
			}
			
			if(won){
				GameScreen.playSound(GameScreen.ouchSoundId);
				world.openLevelMenu();
				return false;
			}
			
			
			
			// The coordinates are decoded again because selected and previousSelected have just
			// moved on by one coin.
			int cellId=selected.kind;
			int sy=cellId/100;
			int sx=cellId-100*sy;
			py=-1;
			px=-1;
			if(previousSelected!=null){
				cellId=previousSelected.kind;
				py=cellId/100;
				px=cellId-100*py;					
			}
			
			// look for any coin that can still be reached from the current one
			boolean anyReachable=false;
			// The outer loop walks rows and the inner loop walks columns, so the cell is read as
			// cells[iy][ix].
			for(int ix=0; ix<rows; ix++){
				for(int iy=0; iy<cols; iy++){
					if(cells[iy][ix]!=1){
						continue;
					}
					okay=isPathClear(px, py, sx, sy, iy,ix);
					if(okay){
						anyReachable=true;
						break;
					}
				}
			}
			
			// With no reachable coin the level is lost: after a sound and a pause, taken coins
			// play backwards one at a time and then onBack resets the board. This runs on its own
			// thread so the sleeps do not block touch handling; its changes hold the surface's lock,
			// as touch, update and drawing do.
			if(!anyReachable){
				new Thread(new Runnable() {
					public void run() {
						try {
							GameScreen.playSound(GameScreen.evilSoundId);
							Thread.sleep(3000L);
							for(int iy=0; iy<rows; iy++){
								for(int ix=0; ix<cols; ix++){
									if(cells[ix][iy]!=2){
										continue;
									}
									synchronized (surfaceView) {
										coins[ix][iy].setAnimation(10, 0, 0.03f);
									}
									Thread.sleep(100L);
								}
							}
							Thread.sleep(1000L);
							synchronized (surfaceView) {
								onBack();
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
			break;
		default:
			return false;
		}
		needsRedraw=true;
		return true;
	}
	
	/**
	 * Returns true when (x2,y2) holds an untaken coin in the same row or column as (x1,y1), the
	 * move does not turn back along the axis of the last move from (px,py), and no other untaken
	 * coin lies between. A px or py below 0 turns off the turn-back check.
	 */
	public boolean isPathClear(int px, int py, int x1, int y1, int x2, int y2){
		if( (x2!=x1 && y2!=y1) || cells[x2][y2]==0 || cells[x2][y2]==2){
			return false;
		}
		int coinsOnPath=0;
		
		if(y2==y1){
			// Example: previous (0,2), current (1,2) is a move to the right, so a target at x2=0
			// is refused.
			if(px>=0 && x1-px>0 && x2<x1)
				return false;
			if(px>=0 && x1-px<0 && x2>x1)
				return false;
			for(int i=Math.min(x2, x1); i<=Math.max(x2, x1); i++){
				if(cells[i][y2]==1)
					coinsOnPath++;
			}
		}else if(x2==x1){
			if(py>=0 && y1-py>0 && y2<y1)
				return false;
			if(py>=0 && y1-py<0 && y2>y1)
				return false;
			for(int i=Math.min(y2, y1); i<=Math.max(y2, y1); i++){
				if(cells[x2][i]==1)
					coinsOnPath++;
			}
		}
		// The count includes the target itself, so 1 means nothing was jumped: from (1,2) to (3,2)
		// with cells[2][2]==1 the count is 2 and the move fails.
		return coinsOnPath==1;
	}


	
	@Override
	public void updateSprites(float dt){
		if(flashTimer>0){
			flashTimer-=dt;
			// The colour goes from red back to white as the timer runs out: at 0.75 it is (1,
			// 0.25, 0.25, 1).
			if(flashTimer<=1){
				highlighted.setColor(1, 1-flashTimer, 1-flashTimer, 1);
			}
			if(flashTimer<=0){
				highlighted.setColor(1, 1, 1, 1);
			}
		}
		super.updateSprites(dt);
	}
	
	@Override
	public void drawSprites(GL10 gl) {
		// The backdrop texture is bound and the colour reset to white before the base class draws.
		if(backdrop!=null){
			GlHelper.bindTexture(backdrop, gl, GL10.GL_LINEAR);
			gl.glColor4f(1, 1, 1, 1);
		}
		super.drawSprites(gl);
	}

	@Override
	public boolean loadProperties() {
		if (Game.lowQuality) {
			halveCrop = true;
		}
		backdrop = Game.lowQuality ? surfaceView.getTextureEngine().loadTexture
				(R.drawable.data_2low) : surfaceView.getTextureEngine().loadTexture(
				R.drawable.data_2);
		overlay = surfaceView.getTextureEngine().loadTexture
				(R.drawable.coin_bg);
		overlayCrop = new int[] {
				0, 256,		256,-256
		};
		// The four corner sprites and bg are only set up when the base properties load.
		if (super.loadProperties()) {
			Sprite ltc = getSpriteByName("ltcorn");
			Sprite lbc = getSpriteByName("lbcorn");
			Sprite rbc = getSpriteByName("rbcorn");
			Sprite rtc = getSpriteByName("rtcorn");
			
			ltc.additive=true;
			ltc.setVisible(false);
			lbc.additive=true;
			lbc.setVisible(false);
			rbc.additive=true;
			rbc.setVisible(false);
			rtc.additive=true;
			rtc.setVisible(false);
			
			ltc.moveTo(-1, 0);
			
			lbc.moveTo(-1, 8.5f);
			
			rbc.moveTo(11, 8.5f);
			
			rtc.moveTo(11, 0);
			
			addSprite(ltc); addSprite(lbc); addSprite(rbc); addSprite(rtc);
			
			addSprite(background=getSpriteByName("bg"));
			background.setVisible(false);
			background.setBounds(0, 0, designWidth, designHeight);
			
			// Board size comes from the rows and cols properties and defaults to 4 by 4.
			rows=Integer.parseInt(properties.getProperty("rows", "4"));
			cols=Integer.parseInt(properties.getProperty("cols", "4"));
			
			Sprite coinTemplate= getSpriteByName("coins");
			Sprite digitTemplate=getSpriteByName("digits");
			cells=new byte[cols][rows];
			
			coins=new Coin[cols][rows];
			String line=null;
			// Each line_j property must list at least cols comma-separated cell values for row j.
			for(int j=0; j<rows; j++){
				line=properties.getProperty("line_"+j);
				String[] els=line.split(",");
				for(int i=0; i<cols; i++){
					cells[i][j]=Byte.parseByte(els[i]);
					if(cells[i][j]==1){
						// The value 100*j+i is the cell code that onTouch reads back: column 3 of
						// row 2 gives 203. The coin is drawn at (i+1, j+2).
						coins[i][j]=new Coin(coinTemplate, digitTemplate, this, 100*j+i, i+1, j+2);
						addSprite(coins[i][j]);
					}						
				}
			}
		}
		dragMinX=-5.0f;    	
		restMinX=-5.0f;
		fitMode=0;
		world.setViewMode(
				ControlMode.FixedScreen);
		return true;
	}
	
	@Override
	public void onExit(){
		if(coins!=null && selected==null){
		}
	}
	@Override
	public void initLayout(){
		Game.instance.surfaceView.getTextureEngine().releaseTexture(
				backdrop);
		Game.instance.surfaceView.getTextureEngine().releaseTexture(
				overlay);
	}
	@Override
	public void updateLayout(){
		backdrop = Game.lowQuality ? surfaceView.getTextureEngine().loadTexture
				(R.drawable.data_2low) : surfaceView.getTextureEngine().loadTexture(
				R.drawable.data_2);
		overlay = surfaceView.getTextureEngine().loadTexture
				(R.drawable.coin_bg);
	}
	
	class Coin extends Sprite{
		Sprite digits;
		int count=-1;
		public Coin(Sprite template, Sprite digitSprite, SpriteScreen scene, final int layer, final float x, final float y) {
			super(
					template.sourceRect,
					template.name,
					template.cols, template.rows,
					template.width,template.height,
					layer,
					scene);			
			this.posX=x;
			this.posY=y;
			digits=digitSprite;
		}
		
		public void setCount(int value){
			count = value;
		}
		
		@Override
		public void draw(GL10 gl){
			super.draw(gl);
			// The number only shows once the take animation has reached frame 10, and onBack sets
			// the frame back to 0, which hides it again.
			if(count>=0 && frame>=10){
				digits.posX=posX;
				digits.posY=posY+0.5f-digits.height/2-0.03f;
				if(count<10){
					
					digits.posX=posX+0.5f-digits.width/2;
					GlHelper.drawSprite(gl, scene, digits.frameRects[count], digits.posX, digits.posY, digits.width, digits.height );						
				}else{
					// Two digits sit side by side: count 13 draws digit frame 1 on the left and
					// digit frame 3 at posX+0.46.
					int tens=count/10;
					digits.posX=posX+0.5f-digits.width+0.04f;
					GlHelper.drawSprite(gl, scene, digits.frameRects[tens], digits.posX, digits.posY, digits.width, digits.height );
					digits.posX=posX+0.46f;
					GlHelper.drawSprite(gl, scene, digits.frameRects[count-10*tens], digits.posX, digits.posY, digits.width, digits.height );
				}
			}
		}
	}

	@Override
	public String getDescription() {
		return Game.instance.getString(R.string.coins_text);
	}

	@Override
	public void onBack(){
		// The board is rebuilt from the coins array, so every original coin returns as untaken and
		// its number stays hidden until it is taken again.
		for(int j=0; j<rows; j++){
			for(int i=0; i<cols; i++){
				if(coins[i][j]!=null){
					coins[i][j].setCount(0);
					coins[i][j].setFrame(0);
					cells[i][j]=1;
				}else{
					cells[i][j]=0;
				}
			}
		}
		moveCount=0;
		selected=null;
		previousSelected=null;
	}
}
