package com.obnevo.worldpuzzlenmc.puzzle;

import javax.microedition.khronos.opengles.GL10;

import com.obnevo.worldpuzzlenmc.GlHelper;

//made up of multiple sprites
public class CompositeTile extends Sprite {
	private Sprite[] tiles;
	// grid of cells covered by the tiles, indexed [x][y]
	int[][] occupancy;
	public boolean shadowed = false;
	
	public CompositeTile(String imagename, int layer,
			SpriteScreen scene, Sprite[] tiles) {
		super(new int[]{0,0,0,0}, imagename, 1, 1, 0, 0, layer, scene);
		setTiles(tiles);
	}
	@Override
	public CompositeTile copyFrame(int layer) {
		return copyAt(layer, posX, posY);
	}

	@Override
	public CompositeTile copyAt(int layer, float newX, float newY) {
		return copyWithVisibility(layer, newX, newY, true);
	}

	@Override
	public CompositeTile copyWithVisibility(int layer, float newX, float newY,
			boolean visible) {
		CompositeTile st =  new CompositeTile(this.name, layer, this.scene, this.tiles);
		st.setVisible(visible);
		st.posX = newX;
		st.posY = newY;
		st.opacity = this.opacity;
		st.red = this.red;
		st.green = this.green;
		st.blue = this.blue;
		st.additive = this.additive;
		// The tiles are copied per copy, so that setScale on the copy leaves the tiles of the
		// source unchanged.
		st.tiles = new Sprite[tiles.length];
		for(int i=0;i<tiles.length;i++){
			st.tiles[i] = tiles[i].copyFrame(layer);
		}
		 
		return st;
	}
	
	@Override 
	public void drawSprites(GL10 gl) {
		try{
			if(shadowed){
				gl.glColor4f(0.1f, 0.1f, 0.1f, 0.3f);
				for(Sprite tile : tiles){
					GlHelper.drawSprite(gl, scene, tile.frameRects[frame], tile.posX + posX + offsetX + 0.3f, tile.posY + posY + offsetY + 0.3f, tile.scaleX * tile.alpha, tile.scaleY * tile.alpha);
				}
			}
			// The halo and bevel passes draw with premultiplied blending, and the blend function
			// is set back to the usual alpha blending afterwards.
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
			gl.glColor4f(1.0f, 1.0f, 1.0f, 0.4f);
			for(Sprite tile : tiles){
				GlHelper.drawSprite(gl, scene, tile.frameRects[frame], tile.posX + posX + offsetX - 0.02f, tile.posY + posY + offsetY - 0.02f, tile.scaleX * tile.alpha, tile.scaleY * tile.alpha);
			}
			gl.glColor4f(0.3f, 0.3f, 0.3f, 1.0f);
			for(Sprite tile : tiles){
				GlHelper.drawSprite(gl, scene, tile.frameRects[frame], tile.posX + posX + offsetX + 0.02f, tile.posY + posY + offsetY + 0.02f, tile.scaleX * tile.alpha, tile.scaleY * tile.alpha);
			}
			gl.glColor4f(red, green, blue, opacity);
			for(Sprite tile : tiles){
				GlHelper.drawSprite(gl, scene, tile.frameRects[frame], tile.posX + posX + offsetX, tile.posY + posY + offsetY, tile.scaleX * tile.alpha, tile.scaleY * tile.alpha);
			}
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		}catch(Exception e){e.printStackTrace();}
	}
	public void setTiles(Sprite[] tiles) {
		this.tiles = tiles;
		scaleX = 0;
		scaleY = 0;
		for(Sprite tile : tiles){
			// The bounding size is the furthest tile edge, measured from the origin, so any empty
			// space before the first tile is included in it.
			if(tile.pivotX + tile.scaleX > scaleX){
				scaleX = tile.pivotX + tile.scaleX;
			}
			if(tile.pivotY + tile.scaleY > scaleY){
				scaleY = tile.pivotY + tile.scaleY;
			}
		}
		// Cells are whole units: the grid is sized from the truncated extent, so a fractional
		// extent, such as 2.5, gives 2 columns, and the fractional part is never marked.
		occupancy = new int[(int)scaleX][(int)scaleY];
		for(Sprite tile : tiles){
			for(int i=(int)tile.pivotY;i<(int)(tile.pivotY +tile.scaleY);i++){
				for(int j=(int)tile.pivotX;j<(int)(tile.pivotX +tile.scaleX);j++){
					occupancy[j][i] = 1;
				}
			}
		}
	}
	@Override 
	public boolean findClickableSpriteAt(float x, float y) {
		// Converts to unscaled cell units. With posX 10, alpha 2 and x 14, newX is 2. The alpha
		// must be non-zero.
		float newX = (x-posX)/alpha, newY = (y-posY)/alpha;
		if(newX < 0 || newX >= (int)scaleX || newY < 0 || newY >= (int)scaleY){
			return false;
		}
		// A click inside the bounding box can still miss, since only cells that a tile covers are
		// marked.
		return occupancy[(int)newX][(int)newY] != 0;
	}
	
	public void setScale(float coefficient) {
		this.alpha = coefficient;
		for(Sprite tile : tiles){
			tile.alpha = coefficient;
			// The tile offsets are rebuilt from the pivots, so calling this again with another
			// coefficient does not compound the scaling.
			tile.posX = tile.pivotX * coefficient;
			tile.posY = tile.pivotY * coefficient;
		}
	}
	public Sprite[] getTiles() {
		return tiles;
	}


}
