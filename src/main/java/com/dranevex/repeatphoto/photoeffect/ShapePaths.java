/*
 * Builds closed clip outlines scaled to fit a given integer rectangle: heart, circle, diamond,
 * oval, triangle and rectangle. Callers choose one by number through createShapePath, and every
 * builder returns a new Path, so no result is shared between calls.
 */
package com.dranevex.repeatphoto.photoeffect;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

public class ShapePaths {

    /**
     * The heart is drawn on a 130x120 grid and stretched to the rect separately on each axis. Six
     * cubic curves run from the top notch at (65,20) around the left lobe down to the tip at
     * (65,120), then back up the right lobe. Example: a rect at (0,0) sized 260x240 gives scale 2
     * on both axes, so the path starts at (130,40) and the tip lands at (130,240).
     */
    public static final Path heartPath(Rect rect) {
        float x1scale = rect.width()/130f;
        float y1scale = rect.height()/120f;

        float x1 = rect.left + x1scale*65.0F;
        float y1 = rect.top + y1scale*20.0F;

        Path path = new Path();
        path.moveTo(x1, y1);
        path.cubicTo(
                rect.left+x1scale*65.0F, rect.top+y1scale*17.0F,
                rect.left+x1scale*60.0F, rect.top+y1scale*5.0F,
                rect.left+x1scale*45.0F, rect.top+y1scale*5.0F);
        path.cubicTo(
                rect.left+x1scale*0.0F, rect.top+y1scale*5.0F,
                rect.left+x1scale*0.0F, rect.top+y1scale*42.5F,
                rect.left+x1scale*0.0F, rect.top+y1scale*42.5F);
        path.cubicTo(
                rect.left+x1scale*0.0F, rect.top+y1scale*80.0F,
                rect.left+x1scale*20.0F, rect.top+y1scale*102.0F,
                rect.left+x1scale*65.0F, rect.top+y1scale*120.0F);
        path.cubicTo(
                rect.left+x1scale*110.0F, rect.top+y1scale*102.0F,
                rect.left+x1scale*130.0F, rect.top+y1scale*80.0F,
                rect.left+x1scale*130.0F, rect.top+y1scale*42.5F);
        path.cubicTo(
                rect.left+x1scale*130.0F, rect.top+y1scale*42.5F,
                rect.left+x1scale*130.0F, rect.top+y1scale*5.0F,
                rect.left+x1scale*90.0F, rect.top+y1scale*5.0F);
        path.cubicTo(rect.left+x1scale*75.0F, rect.top+y1scale*5.0F, rect.left+x1scale*65.0F, rect.top+y1scale*17.0F, rect.left+x1scale*65.0F, rect.top+y1scale*20.0F);
        path.close();

        return path;
    }

    /**
     * The vertices are the edge midpoints; centerX and centerY halve with integer math, so odd
     * sizes round toward the top-left.
     */
    public static final Path diamondPath(Rect rect) {
        Path diamond = new Path();
        diamond.moveTo(rect.left, rect.centerY());
        diamond.lineTo(rect.centerX(), rect.top);
        diamond.lineTo(rect.right, rect.centerY());
        diamond.lineTo(rect.centerX(), rect.bottom);
        diamond.lineTo(rect.left, rect.centerY());
        diamond.close();
        return diamond;
    }

    public static final Path circlePath(Rect rect){
        // The radius is half the shorter side, using integer division, so the circle fits inside a
        // non-square rect. Example: a 101x60 rect gives radius 30.
        int radius = rect.width()<rect.height()? (rect.width()/2): (rect.height()/2);
        Path circle = new Path();
        circle.moveTo(rect.centerX(), rect.centerY());
        circle.addCircle(rect.centerX(), rect.centerY(), radius, Path.Direction.CW);
        circle.close();
        return circle;
    }

    public static final Path ovalPath(Rect rect){
        Path oval = new Path();
        // The oval touches all four sides, so unlike circlePath it stretches with the rect's
        // aspect ratio.
        oval.addOval(new RectF(rect), Path.Direction.CW);
        oval.close();
        return oval;
    }

    public static final Path trianglePath(Rect rect){
        Path triangle = new Path();
        // The apex sits at the top center and the base runs along the bottom edge.
        triangle.moveTo(rect.centerX(), rect.top);
        triangle.lineTo(rect.right, rect.bottom);

        triangle.lineTo(rect.left, rect.bottom);
        triangle.lineTo(rect.centerX(), rect.top);
        triangle.close();
        return triangle;
    }


    private static Path rectanglePath(Rect rect) {
        Path path = new Path();
        path.addRect(new RectF(rect), Path.Direction.CW);
        path.close();
        return path;
    }


    /**
     * Codes 1 to 6 select heart, circle, diamond, oval, triangle and rectangle, and code 6 is the
     * only route to the private rectanglePath. Any other value returns null, which callers must
     * handle.
     */
    public static final Path createShapePath(int shape, Rect rect) {
        Path retPath = null;
        switch (shape) {
            case 1:
                retPath = ShapePaths.heartPath(rect);
                break;
            case 2:
                retPath = ShapePaths.circlePath(rect);
                break;
            case 3:
                retPath = ShapePaths.diamondPath(rect);
                break;
            case 4:
                retPath = ShapePaths.ovalPath(rect);
                break;
            case 5:
                retPath = ShapePaths.trianglePath(rect);
                break;
            case 6:
                retPath = ShapePaths.rectanglePath(rect);
                break;
        }
        return retPath;
    }
}
