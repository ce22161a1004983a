/*
 * Models a four-corner window whose outline can be dragged corner by corner and used to clip a
 * bitmap. setCorners stores the four points and builds a closed path through them in order, plus
 * its bounding box. findTouchedCorner returns one of those same PointF objects, so a caller can
 * move it and then call updatePath to rebuild the path and box. The corners start null, so
 * setCorners must run before hit testing or updatePath.
 */
package com.dranevex.repeatphoto.photoeffect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

public class QuadWindow
{
	public PointF firstCorner;
	private RectF bounds;
    private Path path;

	public PointF secondCorner;
	public PointF thirdCorner;
	public PointF fourthCorner;
	public float touchSlop;
	
	
	public  QuadWindow(){
		touchSlop = 20;
        path = new Path();
        bounds = new RectF();
	}

    public Path getPath(){
        return path;
    }

	/**
	 * A corner counts as hit when the touch lies within touchSlop of it on both axes, edges
	 * included; corners are tried first to fourth, the first match wins, and no match gives null.
	 * Example: a corner at (100,100) with slop 20 accepts x and y from 80 to 120.
	 */
	public PointF findTouchedCorner(MotionEvent event){
		
		if( event.getX() < firstCorner.x-touchSlop || event.getX() > firstCorner.x +touchSlop )
		{}
		else if( event.getY() < firstCorner.y-touchSlop || event.getY() > firstCorner.y +touchSlop )
		{}
		else{
			return firstCorner;
		}
		
		if( event.getX() < secondCorner.x-touchSlop || event.getX() > secondCorner.x +touchSlop )
		{}
		else if( event.getY() < secondCorner.y-touchSlop || event.getY() > secondCorner.y +touchSlop )
		{}
		else{
			return secondCorner;
		}
		
		if( event.getX() < thirdCorner.x-touchSlop || event.getX() > thirdCorner.x +touchSlop )
		{}
		else if( event.getY() < thirdCorner.y-touchSlop || event.getY() > thirdCorner.y +touchSlop )
		{}
		else{
			return thirdCorner;
		}
		
		if( event.getX() < fourthCorner.x-touchSlop || event.getX() > fourthCorner.x +touchSlop )
		{}
		else if( event.getY() < fourthCorner.y-touchSlop || event.getY() > fourthCorner.y +touchSlop )
		{}
		else{
			return fourthCorner;
		}
		
		return null;
	}
	
	public void setTouchSlop(float value){
		touchSlop = value;
	}
	
	/**
	 * The bitmap is stretched to the path's bounding box and clipped to the quad. save/restore
	 * keeps the clip from affecting later drawing. Until setCorners has run, path and bounds are
	 * empty and nothing is drawn.
	 */
	public void drawClipped(Canvas canvas, Bitmap bitmap){
        canvas.save();
		canvas.clipPath(this.path);
        canvas.drawBitmap(bitmap, null, bounds, null);
		canvas.restore();
	}
	
	/**
	 * The points are kept by reference, not copied, so later edits to them reshape this window
	 * once updatePath runs.
	 */
	public void setCorners(PointF a, PointF b, PointF c, PointF d){
		this.firstCorner = a;
		this.fourthCorner = d;
		this.thirdCorner = c;
		this.secondCorner = b;
        this.path.reset();
        path.moveTo(firstCorner.x, firstCorner.y);
        path.lineTo(secondCorner.x, secondCorner.y);
        path.lineTo(thirdCorner.x, thirdCorner.y);
        path.lineTo(fourthCorner.x, fourthCorner.y);
        path.lineTo(firstCorner.x, firstCorner.y);
        bounds = new RectF();
        path.computeBounds(bounds, true);
	}

    public RectF getBounds() {
        return bounds;
    }

    public void updatePath(){
        this.path.reset();
        path.moveTo(firstCorner.x, firstCorner.y);
        path.lineTo(secondCorner.x, secondCorner.y);
        path.lineTo(thirdCorner.x, thirdCorner.y);
        path.lineTo(fourthCorner.x, fourthCorner.y);
        path.lineTo(firstCorner.x, firstCorner.y);
        bounds = new RectF();
        path.computeBounds(bounds, true);
    }

}
