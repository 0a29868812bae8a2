/*
 * Draws a group of child sprites as one tile and hit-tests it against a grid of the cells those
 * sprites cover. setTiles sizes the tile to the bounding box of the children's pivot plus size,
 * and marks each covered cell in occupancy. containsPoint reads that grid after undoing position
 * and scale. setScale keeps child offsets equal to pivot times scale, and draw adds those offsets
 * to the tile's own position. Copies get a fresh copy of each child on the new layer.
 */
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
		// The base sprite gets an all-zero frame rect and a 1x1 size, and setTiles then replaces
		// width and height.
		super(new int[]{0,0,0,0}, imagename, 1, 1, 0, 0, layer, scene);
		setTiles(tiles);
	}
	@Override
	public CompositeTile copy(int layer) {
		return copyAt(layer, posX, posY);
	}

	@Override
	public CompositeTile copyAt(int layer, float newX, float newY) {
		return copyWithVisibility(layer, newX, newY, true);
	}

	@Override
	public CompositeTile copyWithVisibility(int layer, float newX, float newY,
			boolean visible) {
		// The constructor builds occupancy from the source children, and the copied children
		// placed below keep the same pivots and sizes.
		CompositeTile copy =  new CompositeTile(this.name, layer, this.scene, this.tiles);
		copy.setVisible(visible);
		copy.posX = newX;
		copy.posY = newY;
		copy.opacity = this.opacity;
		copy.red = this.red;
		copy.green = this.green;
		copy.blue = this.blue;
		copy.additive = this.additive;
		copy.tiles = new Sprite[tiles.length];
		for(int i=0;i<tiles.length;i++){
			copy.tiles[i] = tiles[i].copy(layer);
		}
		 
		return copy;
	}
	
	@Override 
	public void draw(GL10 gl) {
		try{
			// The optional shadow pass draws every child in a dim, translucent color, shifted 0.3
			// down and right.
			if(shadowed){
				gl.glColor4f(0.1f, 0.1f, 0.1f, 0.3f);
				for(Sprite tile : tiles){
					GlHelper.drawSprite(gl, scene, tile.frameRects[frame], tile.posX + posX + offsetX + 0.3f, tile.posY + posY + offsetY + 0.3f, tile.width * tile.scaleFactor, tile.height * tile.scaleFactor);
				}
			}
			// A light pass at -0.02 and a dark pass at +0.02 go under the tinted pass at the true
			// position, which edges each child. The last step restores standard alpha blending.
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
			gl.glColor4f(1.0f, 1.0f, 1.0f, 0.4f);
			for(Sprite tile : tiles){
				GlHelper.drawSprite(gl, scene, tile.frameRects[frame], tile.posX + posX + offsetX - 0.02f, tile.posY + posY + offsetY - 0.02f, tile.width * tile.scaleFactor, tile.height * tile.scaleFactor);
			}
			gl.glColor4f(0.3f, 0.3f, 0.3f, 1.0f);
			for(Sprite tile : tiles){
				GlHelper.drawSprite(gl, scene, tile.frameRects[frame], tile.posX + posX + offsetX + 0.02f, tile.posY + posY + offsetY + 0.02f, tile.width * tile.scaleFactor, tile.height * tile.scaleFactor);
			}
			gl.glColor4f(red, green, blue, opacity);
			for(Sprite tile : tiles){
				GlHelper.drawSprite(gl, scene, tile.frameRects[frame], tile.posX + posX + offsetX, tile.posY + posY + offsetY, tile.width * tile.scaleFactor, tile.height * tile.scaleFactor);
			}
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		}catch(Exception e){e.printStackTrace();}
	}
	public void setTiles(Sprite[] tiles) {
		this.tiles = tiles;
		// For example, a child with pivot 0 and width 1 and another with pivot 1 and width 2 give
		// a width of 3.
		width = 0;
		height = 0;
		for(Sprite tile : tiles){
			if(tile.pivotX + tile.width > width){
				width = tile.pivotX + tile.width;
			}
			if(tile.pivotY + tile.height > height){
				height = tile.pivotY + tile.height;
			}
		}
		occupancy = new int[(int)width][(int)height];
		for(Sprite tile : tiles){
			// The outer loop walks y and the inner loop walks x, so cells are stored as [x][y].
			// Fractional pivots and sizes are truncated.
			for(int i=(int)tile.pivotY;i<(int)(tile.pivotY +tile.height);i++){
				for(int j=(int)tile.pivotX;j<(int)(tile.pivotX +tile.width);j++){
					occupancy[j][i] = 1;
				}
			}
		}
	}
	@Override 
	public boolean containsPoint(float x, float y) {
		// Converts to unscaled cell units. With posX 10, scaleFactor 2 and x 14, newX is 2. The
		// scaleFactor must be non-zero.
		float newX = (x-posX)/scaleFactor, newY = (y-posY)/scaleFactor;
		// The bounds use the truncated width and height, so the grid index never goes out of
		// range.
		if(newX < 0 || newX >= (int)width || newY < 0 || newY >= (int)height){
			return false;
		}
		return occupancy[(int)newX][(int)newY] != 0;
	}
	
	public void setScale(float coefficient) {
		this.scaleFactor = coefficient;
		for(Sprite tile : tiles){
			tile.scaleFactor = coefficient;
			// With pivotX 2 and coefficient 1.5, a child sits 3 units from the tile's origin.
			tile.posX = tile.pivotX * coefficient;
			tile.posY = tile.pivotY * coefficient;
		}
	}
	public Sprite[] getTiles() {
		return tiles;
	}


}
