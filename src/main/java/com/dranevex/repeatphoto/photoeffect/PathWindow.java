/*
 * Holds a clip path and its bounding box so a bitmap can be drawn stretched over the box and cut
 * to the path's shape. The box is recomputed only by setPath and updateBounds, so it lags any
 * direct edit to the path.
 */
package com.dranevex.repeatphoto.photoeffect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;

public class PathWindow
{
    private Path path;
	private RectF bounds;
	public float touchSlop;

    public PathWindow(){
		touchSlop = 20;
        path = new Path();
        bounds = new RectF();
    }

    /**
     * Returns the live path; after editing it, call updateBounds so drawClipped stretches the
     * bitmap over the new box.
     */
    public Path getPath(){
        return path;
    }

	public void setTouchSlop(float value){
		touchSlop = value;
	}

	public void drawClipped(Canvas canvas, Bitmap bitmap){
        canvas.save();
		canvas.clipPath(path);
		canvas.drawBitmap(bitmap, null, bounds, null);
		canvas.restore();
	}

    public void setPath(Path path){
        this.path = path;
        bounds = new RectF();
        this.path.computeBounds(bounds, true);
    }

    public RectF getBounds() {
        return bounds;
    }

    public void updateBounds(){
        bounds = new RectF();
        this.path.computeBounds(bounds, true);
    }

}
