/*
 * A modal yes/no dialog drawn with OpenGL from regions of the shared UI texture. show() registers
 * it as the root's modal dialog and restarts a fade, update() advances the fade and lays out the
 * buttons, and draw() sizes and centers the panel before painting a full-screen backdrop, a framed
 * box and two text lines. A button press removes the dialog from its owner and then calls the
 * matching listener. Touches the buttons do not consume drag the dialog vertically.
 */
package com.obnevo.worldpuzzlenmc;

import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;

import com.fenmemex.AngleSurfaceView;

import javax.microedition.khronos.opengles.GL10;

public class YesNoDialog extends TouchPanel implements ButtonListener{
	private float touchStartY;
	private float scrollStartY;
	boolean visible = false;
	com.fenmemex.TextLine titleText;
	com.fenmemex.TextLine shadowText;
	/**
	 * Each region array is passed to GlHelper.drawRect together with a destination rectangle
	 * computed in draw().
	 */
	int topLeftCorner[] = {866, 586, 18, -18 };
	int topRightCorner[] = {885, 586, 18, -18 };
	int bottomLeftCorner[] = {866, 586+20, 18, -18 };
	int bottomRightCorner[] = {885, 586+20, 18, -18 };
	int topBorder[] = {883, 586, 1, -18 };
	int bottomBorder[] = {883, 586+20, 1, -18 };
	int centerFill[] = {864, 967-200, 1, -199 };
	int leftEdge[] = {866, 586, 4, -1 };
	int rightEdge[] = {897, 586, 6, -1 };
	int backdrop[] = {866, 586+35, 5, -5 };
	
	DialogInterface.OnClickListener yesListener;
	DialogInterface.OnClickListener noListener;
	
	int cornerSize = 18;
	
	com.fenmemex.SceneObject owner;
	private GameButton yesButton;
	private GameButton noButton;
	/**
	 * Rises by 0.1 per update from 0, so the backdrop fades in over roughly ten frames.
	 */
	float fadeAlpha = 0;

	public YesNoDialog(AngleSurfaceView view, Context context, com.fenmemex.SceneObject owner) {
		super();
		
		this.owner = owner;
		

		titleText = new com.fenmemex.TextLine(Game.font, "", 0, 0, 0);
		titleText.setColor(0, 0.2f, 0.5f, 1.0f);
		shadowText = new com.fenmemex.TextLine(Game.font, "", 0, 0, 0);
		shadowText.setColor(1.0f, 1.0f, 1.0f, 1.0f);
		
		width = AngleSurfaceView.screenWidth * 0.8f;
		height = 300;
		
		yesButton = new GameButton(0,0,"Да",this,true,5,1,Game.font, false);
		noButton = new GameButton(0,1,"Нет",this,true,5,1,Game.font, false);
		
		// These starting positions are overwritten by update() on every frame.
		yesButton.left = left + 30;
		yesButton.top = top + height - 80;
		noButton.left = left + width - 180;
		noButton.top = top + height - 80;
		
		addChild(yesButton);
		addChild(noButton);
	}

	@Override
	public void show() {
		getRoot().modalDialog = this;
		visible = true;
		fadeAlpha = 0;
		super.show();
	}
	
	@Override
	public void update(float dt) {
		if (fadeAlpha < 1.0f){
			fadeAlpha  += 0.1f;
			dirty = true;
		}
		
		// When the no button has been detached, only the yes button is laid out. With width 800
		// and left 100, yes ends at 300 minus its width and no starts at 700. Either is then
		// clamped back inside the panel.
		if (noButton.getParent() != null){
			yesButton.left = left + width / 2 - width / 4 - yesButton.width;
			yesButton.top = top + height - 40;
			noButton.left = left + width / 2 + width / 4 ;
			noButton.top = top + height - 40;
			
			if (yesButton.left < left){
				yesButton.left = left + 8;
			}
			
			if (noButton.left + noButton.width > left + width){
				noButton.left  = left + width - noButton.width - 4;
			}
			
		}else{
			// only the yes button is shown: center it
			yesButton.left = left + width / 2 - yesButton.width / 2;
			yesButton.top = top + height - 40;
		}
		super.update(dt);
	}

	@Override
	public void onButtonPressed(int id, GameButton b) {
		// The dialog is removed before the listener runs, so it closes even when the matching
		// listener is null. Listeners receive a null dialog and 0 for yes or 1 for no.
		owner.removeChild(this);
		switch (id){
			case 0:
				if (yesListener == null){
					return;
				}
				yesListener.onClick(null, 0);
				break;
			case 1:
				if (noListener == null){
					return;
				}
				noListener.onClick(null, 1);
				break;
		}
	}
	
	@Override
	public void draw(GL10 gl) {
		if (!this.visible || width == 0){
			return;
		}

		// The panel is re-centered horizontally on every draw. Adding 0.5 before the int cast
		// rounds to the nearest pixel.
		left = (int) (AngleSurfaceView.screenWidth/2.0f - width/2 + 0.5f);
		
		if (titleText.font.texture.textureId < 0){
			titleText.font.texture.load(gl);
		}
		
		// Height follows the text: one title line, two shadow-text heights, a 10 pixel gap and
		// half a button.
		height = titleText.getHeight() + 
				shadowText.getHeight() * 2 + 
				10 + yesButton.height/2;
		
		// -9999 marks a dialog not yet positioned: center it vertically
		if (top == -9999){
			top = (int) (AngleSurfaceView.screenHeight/2.0f - height / 2 + 0.5f);
			// Keeps a dialog taller than the screen anchored at the top edge.
			if (top < 0){
				top = 0;
			}
		}
		
		GlHelper.bindTexture(Game.uiTexture,gl,GL10.GL_NEAREST);
		// The backdrop is stretched over the whole screen with linear filtering and faded by
		// fadeAlpha. Nearest filtering and full opacity are then restored so the frame pieces stay
		// sharp.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR);
		
		gl.glColor4f(1.0f, 1.0f, 1.0f, fadeAlpha);
		GlHelper.drawRect(gl, backdrop, 0, 0, AngleSurfaceView.screenWidth, AngleSurfaceView.screenHeight);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_NEAREST);
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		
		// Nine-slice frame: the corners keep a fixed size while the borders and fill stretch
		// between them.
		GlHelper.drawRect(gl, topLeftCorner, left, top, cornerSize, cornerSize);
		GlHelper.drawRect(gl, topRightCorner, left + width -cornerSize, top, cornerSize, cornerSize);
		GlHelper.drawRect(gl, bottomLeftCorner, left, top + height -cornerSize, cornerSize, cornerSize);
		GlHelper.drawRect(gl, bottomRightCorner, left + width -cornerSize, top + height -cornerSize, cornerSize, cornerSize);
		GlHelper.drawRect(gl, topBorder, left+cornerSize, top, width - cornerSize * 2, cornerSize);
		GlHelper.drawRect(gl, bottomBorder, left+cornerSize, top + height - cornerSize, width - cornerSize * 2, cornerSize);
		GlHelper.drawRect(gl, leftEdge, left, top+cornerSize-1, leftEdge[2], height - cornerSize * 2 + 2);
		GlHelper.drawRect(gl, rightEdge, left + width -rightEdge[2], top + cornerSize, rightEdge[2], height - cornerSize * 2 + 2);
		GlHelper.drawRect(gl, centerFill, left + 4, top + cornerSize, width - rightEdge[2] - leftEdge[2], height - cornerSize * 2 + 1);
		
		// The shadow line is drawn dark at 0.6 alpha and then again in white, 2 pixels up and
		// left, which gives it a drop shadow. The colour is set again on every draw.
		shadowText.position.x = left + cornerSize;
		shadowText.position.y = top + shadowText.getHeight() + 10;
		shadowText.setColor(0.0f, 0.0f, 0.0f, 0.6f);
		shadowText.draw(gl);
		shadowText.position.x -= 2;
		shadowText.position.y -= 2;
		shadowText.setColor(1.0f, 1.0f, 1.0f, 1.0f);
		shadowText.draw(gl);
		
		titleText.position.x = left + cornerSize;
		titleText.position.y = top + shadowText.getHeight() * 2 + titleText.font.size;
		titleText.setColor(0.0f, 0.2f, 0.3f, 1.0f);
		titleText.draw(gl);
		
		// Cleared here because update() sets dirty again while the fade is still running.
		this.dirty = false;

		super.draw(gl);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		if (!visible){
			return false;
		}
		
		// Children get the event first. Returning true whenever the dialog is visible keeps
		// touches from reaching anything beneath it.
		if (!super.onTouchEvent(event)){
			if(event.getAction()==MotionEvent.ACTION_DOWN){
				touchStartY = event.getY();
				scrollStartY = top;
			}else if (event.getAction() == MotionEvent.ACTION_MOVE){
				top = scrollStartY + (event.getY() - touchStartY);
				
				// Limits dragging so the panel can go no further than just off the top or bottom
				// of the screen.
				if (top < -this.height){
					top = -this.height;
				}
				if (top > AngleSurfaceView.screenHeight){
					top = AngleSurfaceView.screenHeight;
				}
			}
		}
		return true;
	}

	@Override
	public void dismiss() {
		visible = false;
		getRoot().modalDialog = null;
		super.dismiss();
	}
	
	/**
	 * Reports the full screen rather than the drawn box. The frame layout uses the width and
	 * height fields instead.
	 */
	@Override
	public float getHeight() {
		return AngleSurfaceView.screenHeight;
	}


	@Override
	public float getWidth() {
		return AngleSurfaceView.screenWidth;
	}
}
