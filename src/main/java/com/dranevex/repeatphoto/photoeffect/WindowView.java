/*
 * Shows a picture fitted and centred in the view, with a chain of nested windows over it, each
 * built at half the size of the one before. The first and largest window is the active one:
 * touches move, resize or reshape it, and the other windows copy its relative position. The view
 * has two modes. Quad windows have four free corners; path windows take their outline from
 * ShapePaths. When animating, onDraw draws a repeating zoom into the active window and schedules
 * its own next redraw. saveFrames renders one full zoom cycle off-screen, adds a watermark, writes
 * the frames as JPEGs and announces them with broadcasts. setSourceBitmap must run before
 * resetRectShapes, because building the windows reads sourceBitmap.
 */
package com.dranevex.repeatphoto.photoeffect;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.RequiresApi;
import android.support.v4.content.FileProvider;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.dranevex.repeatphoto.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A custom View. The shown setup methods leave at most one of quadShapes and rectShapes non-null.
 * That list picks the mode, and rectShapes is checked first wherever both are tested.
 */
public class WindowView extends View {

    private Context context;
    /**
     * Counter added to saved file names. It keeps growing across calls to saveFrames and is never
     * reset here.
     */
    int frameIndex = 0;
    /**
     * Scales of the pictures drawn inside the window in the current zoom frame, largest first.
     * advanceScaleSteps grows them in place.
     */
    private ArrayList<ScaleStep> scaleSteps;
    /**
     * Largest quad window, the one the user edits. It is always element 0 of quadShapes when set.
     */
    private QuadWindow activeQuad;
    private PathWindow activeRect;
    private List<QuadWindow> quadShapes;
    private List<PathWindow> rectShapes;
    private Paint outlinePaint;
    private Paint handlePaint;
    private Bitmap sourceBitmap;
    /**
     * Set on ACTION_DOWN when the touch lands in the central half of the active window. A
     * following move then drags the whole window.
     */
    private boolean insideActive;
    /**
     * After initScaleSteps, holds the smallest step scale. advanceScaleSteps reuses it for each
     * step it appends.
     */
    private float baseScale;
    /**
     * Where the picture is drawn in view coordinates. Every move or resize that would push a
     * window outside it is undone.
     */
    private RectF imageBounds;
    private float overlayOffset = 0;
    private Bitmap watermarkBitmap;
    /**
     * Position of the previous touch event, so ACTION_MOVE can work with deltas instead of
     * absolute positions.
     */
    float lastTouchX;
    float lastTouchY;
    private ScaleStep currentStep;
    private boolean animating = false;
    /**
     * Set on ACTION_DOWN when the touch hits the bottom-right handle of the active path window. It
     * is only replaced on the next ACTION_DOWN.
     */
    private boolean isResizing;
    private List<Float> scaleValues = new ArrayList<>();
    /**
     * Corner returned by findTouchedCorner on ACTION_DOWN. It is offset in place while moving and
     * cleared on ACTION_UP.
     */
    PointF dragPoint;
    /**
     * getCameraDirectory only accepts a DCIM subfolder holding more entries than this.
     */
    private int minFileCount;

    public WindowView(Context context) {
        super(context);
        this.context = context;
    }

    public WindowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public WindowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public WindowView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
    }

    /**
     * Scales rect by z about its own centre, then shifts it by x and y times the original width
     * and height. With (0, 0, 0.5) a 400×300 rect keeps its centre and becomes 200×150.
     */
    private RectF scaleAndOffsetRect(RectF rect, float x, float y, float z) {
        RectF result = new RectF(rect);
        Matrix matrix = new Matrix();
        matrix.postScale(z, z, rect.centerX(), rect.centerY());
        matrix.mapRect(result);
        result.offset(rect.width() * x, rect.height() * y);
        return result;
    }

    /**
     * Largest rect with the image's aspect ratio that fits viewRect, centred in it. For a
     * 1080×1920 view and a 4000×3000 image: ratio 0.75, width 1080, height 810, top 960 − 405 =
     * 555. A taller image hits the height limit and is narrowed instead.
     */
    private RectF fitBitmapInRect(RectF viewRect, Bitmap image) {
        float aspectRatio = (float) image.getHeight() / image.getWidth();
        float width = viewRect.width();
        float height = width * aspectRatio;
        if (height > viewRect.height()) {
            height = viewRect.height();
            width = height / aspectRatio;
        }
        RectF fitted = new RectF(0.0F, 0.0F, width, height);
        fitted.offsetTo(viewRect.centerX() - fitted.centerX(), viewRect.centerY() - fitted.centerY());
        return fitted;
    }

    /**
     * Announces a saved file with two new-picture broadcasts and a media-scanner request. Each
     * carries the read-URI grant flag.
     */
    private void broadcastNewPicture(Context context, File file) {
        Uri providerUri = Uri.fromFile(file);
        // Above Android M the file is shared through a FileProvider content URI. Older versions
        // use the plain file URI.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
            providerUri = FileProvider.getUriForFile(context, "com.km.photowindow.fileprovider", file);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Intent intent =
                    new Intent("android.hardware.action.NEW_PICTURE", providerUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.sendBroadcast(intent);
        }
        context.sendBroadcast(new Intent("com.android.camera.NEW_PICTURE", providerUri).
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        scanIntent.setData(providerUri);
        context.sendBroadcast(scanIntent);
    }

    /**
     * Always returns null; isActive is not read.
     */
    public String getLabel(boolean isActive) {
        return null;
    }

    /**
     * Turning animation on makes the next onDraw start the self-repeating animation redraw.
     * Turning it off makes the next onDraw draw the static view, which posts nothing more.
     */
    public void toggleAnimating() {
        animating = !animating;
        invalidate();
    }

    /**
     * Switches to path-window mode. The quad list is cleared, so touch and drawing handling route
     * to rectShapes. The paints are rebuilt, and the windows and zoom steps are rebuilt from
     * sourceBitmap and currentStyle.
     */
    public void resetRectShapes(int currentStyle) {
        quadShapes = null;
        activeQuad = null;
        rectShapes = null;
        activeRect = null;
        outlinePaint = new Paint();
        outlinePaint.setAlpha(127);
        outlinePaint.setStrokeWidth(4);
        outlinePaint.setStyle(Paint.Style.STROKE);
        handlePaint = new Paint();
        handlePaint.setColor(Color.WHITE);
        handlePaint.setStyle(Paint.Style.FILL);
        // activeRect was nulled just above, so initRectShapes makes the new largest window the
        // active one.
        initRectShapes(currentStyle);
        if (!animating) {
            invalidate();
        }
        initScaleSteps();
    }

    /**
     * Takes a new picture and returns to quad mode with freshly built windows and zoom steps. The
     * watermark resource is decoded again on every call.
     */
    public void setSourceBitmap(Bitmap bitmap) {
        watermarkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.watermarklogo);
        quadShapes = null;
        activeQuad = null;
        rectShapes = null;
        activeRect = null;
        sourceBitmap = bitmap;
        outlinePaint = new Paint();
        outlinePaint.setAlpha(127);
        outlinePaint.setStrokeWidth(4);
        outlinePaint.setStyle(Paint.Style.STROKE);
        handlePaint = new Paint();
        handlePaint.setColor(Color.WHITE);
        handlePaint.setStyle(Paint.Style.FILL);
        initQuadShapes();
        if (!animating) {
            invalidate();
        }
        initScaleSteps();
    }

    /**
     * Rebuilds quad windows only when quad mode is not current, that is after resetRectShapes. In
     * quad mode it just redraws, keeping the user's edits.
     */
    public void refreshQuadShapes() {
        if (quadShapes == null) {
            rectShapes = null;
            activeRect = null;
            activeQuad = null;
            quadShapes = null;
            initQuadShapes();
        }
        if (!animating) {
            invalidate();
        }
    }

    /**
     * Prefers DCIM/Camera. Otherwise it takes the last DCIM subfolder in listing order that has
     * more than minFileCount entries and is not named .thumbnails or Facebook, ignoring case. If
     * none qualifies it falls back to the public Pictures folder.
     */
    public File getCameraDirectory() {
        File dcimFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File cameraFolder = new File(dcimFolder, "Camera");
        File picFolder;
        if ((cameraFolder.exists()) && (cameraFolder.isDirectory())) {
            picFolder = cameraFolder;
        } else {
            File[] subfolders = dcimFolder.listFiles();
            picFolder = null;
            if ((subfolders != null) && (subfolders.length > 0)) {
                int count = subfolders.length;
                int index = 0;
                File foundFolder = null;
                while (index < count) {
                    File candidate = subfolders[index];
                    if ((candidate.isDirectory()) && (candidate.listFiles().length > minFileCount) && (!candidate.getName().equalsIgnoreCase(".thumbnails")) && (!candidate.getName().equalsIgnoreCase("Facebook"))) {
                        // This folder becomes the one found so far.
                    } else {
                        // A folder that fails the test keeps the earlier match, so foundFolder
                        // ends as the last match seen.
                        candidate = foundFolder;
                    }
                    index++;
                    foundFolder = candidate;
                }
                picFolder = foundFolder;
            }
            if (picFolder == null) {
                picFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            }
        }
        return picFolder;
    }

    /**
     * Writes one zoom cycle of the current windows as JPEG files into getCameraDirectory(),
     * announces each with broadcastNewPicture and returns the folder's path. The names carry the
     * save's time and frameIndex, so no earlier picture is overwritten.
     */
    public String saveFrames() throws IOException {
        File folder = getCameraDirectory();
        // Path windows take precedence. All frames of the cycle are rendered into memory before
        // any file is written.
        List<Bitmap> frames = rectShapes != null ? getFinalBitmapListShape() : collectQuadBitmaps(false);
        long savedAt = System.currentTimeMillis();
        for (Bitmap frame : frames) {
            File file = new File(folder, "RepeatPhoto_" + savedAt + "_" + frameIndex++ + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            // The finally block closes the stream even if compress throws. The IOException then
            // leaves saveFrames, and the files written before it remain.
            try {
                frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            broadcastNewPicture(context, file);
        }
        return folder.getPath();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until a picture is set and its bounds have been computed.
        if ((sourceBitmap == null) || (imageBounds == null)) {
            return;
        }
        if (!animating) {
            canvas.drawBitmap(sourceBitmap, null, imageBounds, null);
            if (rectShapes != null) {
                // Each save is left open, so every window's clip intersects the clips of the
                // windows before it.
                for (PathWindow rsp : rectShapes) {
                    canvas.save();
                    canvas.clipPath(rsp.getPath());
                    rsp.drawClipped(canvas, sourceBitmap);
                }
                // Pops exactly as many saves as the loop above pushed, one per window.
                for (PathWindow rsp : rectShapes) {
                    canvas.restore();
                }
            }
            if (quadShapes != null) {
                for (QuadWindow qsp : quadShapes) {
                    canvas.save();
                    canvas.clipPath(qsp.getPath());
                    qsp.drawClipped(canvas, sourceBitmap);
                }
                for (QuadWindow qsp : quadShapes) {
                    canvas.restore();
                }
            }
            // The only resize handle of a path window sits at its bottom-right corner, with radius
            // touchSlop.
            if (activeRect != null) {
                canvas.drawCircle(activeRect.getBounds().right,
                        activeRect.getBounds().bottom, activeRect.touchSlop, handlePaint);
            }
            if (activeQuad != null) {
                canvas.drawPath(activeQuad.getPath(), outlinePaint);
                canvas.drawCircle(activeQuad.firstCorner.x, activeQuad.firstCorner.y,
                        activeQuad.touchSlop, handlePaint);
                canvas.drawCircle(activeQuad.secondCorner.x, activeQuad.secondCorner.y,
                        activeQuad.touchSlop, handlePaint);
                canvas.drawCircle(activeQuad.thirdCorner.x, activeQuad.thirdCorner.y,
                        activeQuad.touchSlop, handlePaint);
                canvas.drawCircle(activeQuad.fourthCorner.x, activeQuad.fourthCorner.y,
                        activeQuad.touchSlop, handlePaint);
            }
        } else {
            if (rectShapes != null) {
                drawRectAnimation(canvas);
            } else if (quadShapes != null) {
                drawQuadAnimation(canvas);
            }
        }
    }

    /**
     * The zoom frame for path mode. The active window is scaled so its width fills the canvas,
     * with its centre at the canvas centre. Inside the window the picture is drawn again, squeezed
     * into the window's bounds, once per scale step about the centre of the smallest window. This
     * gives the repeating picture-in-picture. Each frame then advances the steps and schedules the
     * next redraw 60 ms later.
     */
    private void drawRectAnimation(Canvas canvas) {
        RectF bounds = activeRect.getBounds();
        // Example: canvas width 1080 and window width 400 give a zoom of 2.7.
        float bW = canvas.getWidth() / bounds.width();
        float dX = canvas.getWidth() / 2 - bounds.centerX();
        float dY = canvas.getHeight() / 2 - bounds.centerY();
        int sX = (int) rectShapes.get(rectShapes.size() - 1).getBounds().centerX();
        int sY = (int) rectShapes.get(rectShapes.size() - 1).getBounds().centerY();

        Path adjustedPath = activeRect.getPath();
        Log.e("center", sX + " " + sY);
        Log.e("screenF", "" + bW);
        canvas.save();
        canvas.translate(dX, dY);
        // The scale pivots on the window centre, so the centre stays fixed by the scale and the
        // translate above then moves it to the canvas centre.
        canvas.scale(bW, bW, bounds.centerX(), bounds.centerY());
        // The original picture behind the window shows only inside the window's bounding box.
        canvas.clipRect(bounds);
        canvas.drawBitmap(sourceBitmap, null, imageBounds, null);

        for (int i = 0; i < scaleSteps.size(); ++i) {
            float stepScale = scaleSteps.get(i).scale;
            canvas.save();
            // Pivoting on the innermost window's centre makes the copies shrink toward that point.
            canvas.scale(stepScale, stepScale, sX, sY);
            canvas.clipPath(adjustedPath);
            canvas.drawBitmap(sourceBitmap, null, bounds, null);
            canvas.restore();
        }
        canvas.restore();
        advanceScaleSteps();
        postInvalidateDelayed(60);
    }

    /**
     * The same zoom frame as drawRectAnimation, for the active quad window, with 40 ms between
     * frames.
     */
    private void drawQuadAnimation(Canvas canvas) {
        RectF bounds = activeQuad.getBounds();
        float bW = canvas.getWidth() / bounds.width();
        float dX = canvas.getWidth() / 2 - bounds.centerX();
        float dY = canvas.getHeight() / 2 - bounds.centerY();
        int sX = (int) quadShapes.get(quadShapes.size() - 1).getBounds().centerX();
        int sY = (int) quadShapes.get(quadShapes.size() - 1).getBounds().centerY();

        Path adjustedPath = activeQuad.getPath();
        canvas.save();
        canvas.translate(dX, dY);
        canvas.scale(bW, bW, bounds.centerX(), bounds.centerY());
        canvas.clipRect(bounds);
        canvas.drawBitmap(sourceBitmap, null, imageBounds, null);

        for (int i = 0; i < scaleSteps.size(); ++i) {
            float stepScale = scaleSteps.get(i).scale;
            canvas.save();
            canvas.scale(stepScale, stepScale, sX, sY);
            canvas.clipPath(adjustedPath);
            canvas.drawBitmap(sourceBitmap, null, bounds, null);
            canvas.restore();
        }
        canvas.restore();
        advanceScaleSteps();
        postInvalidateDelayed(40);
    }

    /**
     * initQuadShapes reads the view size to fit the picture. A size change therefore rebuilds quad
     * windows and imageBounds, discarding the user's edits. Path windows are kept as they are.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        if ((sourceBitmap != null) && (rectShapes == null)) {
            initQuadShapes();
        }
    }

    /**
     * Returning true claims the gesture; otherwise the later move and up events would not arrive.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (rectShapes != null) {
            handleRectTouch(event);
        } else if (quadShapes != null) {
            handleQuadTouch(event);
        }
        if (!animating) {
            invalidate();
        }
        return true;
    }

    /**
     * Path-window gestures. A drag that starts in the window's central half moves it. A drag that
     * starts on the bottom-right handle resizes it. Each change is undone if the window would
     * leave imageBounds, and the smaller windows are then repositioned.
     */
    private void handleRectTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Square of side touchSlop centred on the bottom-right corner.
                RectF touchRect = new RectF(activeRect.getBounds().right - activeRect.touchSlop / 2,
                        activeRect.getBounds().bottom - activeRect.touchSlop / 2,
                        activeRect.getBounds().right + activeRect.touchSlop / 2,
                        activeRect.getBounds().bottom + activeRect.touchSlop / 2);
                isResizing = touchRect.contains(event.getX(), event.getY());

                // The central half of the window. Example: a 400×300 window at (100,100) gives a
                // 200×150 area starting at (200,175).
                RectF touchSlopRectF = new RectF(activeRect.getBounds());
                Matrix matrix = new Matrix();
                matrix.postScale(0.5f, 0.5f, touchSlopRectF.centerX(), touchSlopRectF.centerY());
                matrix.mapRect(touchSlopRectF);
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                insideActive = touchSlopRectF.contains(lastTouchX, lastTouchY);
                break;
            case MotionEvent.ACTION_UP:
                insideActive = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving takes precedence when both a move and a resize were armed on ACTION_DOWN.
                if (insideActive) {
                    activeRect.getPath().offset(event.getX() - lastTouchX, event.getY() - lastTouchY);
                    activeRect.updateBounds();
                    if (!imageBounds.contains(activeRect.getBounds())) {
                        activeRect.getPath().offset(-(event.getX() - lastTouchX), -(event.getY() - lastTouchY));
                        activeRect.updateBounds();
                    }
                    propagateRectOffset();
                } else if (isResizing) {
                    Matrix resizeMatrix = new Matrix();
                    // Uses the larger of the width and height growth ratios. Example: width 200
                    // dragged +20 gives 1.1, and height 100 dragged −10 gives 0.9, so the scale is
                    // 1.1.
                    float newScale = Math.max((activeRect.getBounds().width() + (event.getX() - lastTouchX)) / activeRect.getBounds().width(), (activeRect.getBounds().height() + (event.getY() - lastTouchY)) / activeRect.getBounds().height());
                    RectF originalRect = new RectF(activeRect.getBounds());
                    // The pivot sits in the window at the same relative spot as the window's
                    // centre sits in the picture. A window centred at 25% of the picture width
                    // grows mostly to the right.
                    float offsetX = (originalRect.centerX() - imageBounds.left) / imageBounds.width();
                    float offsetY = (originalRect.centerY() - imageBounds.top) / imageBounds.height();
                    resizeMatrix.postScale(newScale, newScale, originalRect.left + offsetX * originalRect.width(), originalRect.top + offsetY * originalRect.height());
                    activeRect.getPath().transform(resizeMatrix);
                    activeRect.updateBounds();
                    // Applying the inverse scale about the same pivot returns the path to its size
                    // before this move.
                    if (!imageBounds.contains(activeRect.getBounds())) {
                        resizeMatrix.reset();
                        resizeMatrix.postScale(1f / newScale, 1f / newScale, originalRect.left + offsetX * originalRect.width(), originalRect.top + offsetY * originalRect.height());
                        activeRect.getPath().transform(resizeMatrix);
                        activeRect.updateBounds();
                    }
                    propagateRectOffset();
                }
                // Updated on every move, handled or not, so the next delta starts from this event.
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                break;
            default:
                break;
        }
    }

    /**
     * Quad-window gestures. A touch on a corner drags only that corner; otherwise a touch in the
     * central half drags all four corners. Each change is undone if it leaves imageBounds, and the
     * other windows are then refitted.
     */
    private void handleQuadTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragPoint = activeQuad.findTouchedCorner(event);
                RectF touchSlopRectF = new RectF(activeQuad.getBounds());
                Matrix matrix = new Matrix();
                matrix.postScale(0.5f, 0.5f, touchSlopRectF.centerX(), touchSlopRectF.centerY());
                matrix.mapRect(touchSlopRectF);
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                insideActive = touchSlopRectF.contains(lastTouchX, lastTouchY);
                break;
            case MotionEvent.ACTION_UP:
                dragPoint = null;
                insideActive = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragPoint != null) {
                    dragPoint.offset(event.getX() - lastTouchX, event.getY() - lastTouchY);
                    activeQuad.updatePath();
                    // Prevent Out Of ImageView
                    if (!imageBounds.contains(dragPoint.x, dragPoint.y)) {
                        dragPoint.offset(-(event.getX() - lastTouchX), -(event.getY() - lastTouchY));
                        activeQuad.updatePath();
                    }
                    propagateQuadScale();
                } else if (insideActive) {
                    // All four corners move by the same delta, so the quad keeps its shape.
                    activeQuad.fourthCorner.offset(event.getX() - lastTouchX, event.getY() - lastTouchY);
                    activeQuad.thirdCorner.offset(event.getX() - lastTouchX, event.getY() - lastTouchY);
                    activeQuad.secondCorner.offset(event.getX() - lastTouchX, event.getY() - lastTouchY);
                    activeQuad.firstCorner.offset(event.getX() - lastTouchX, event.getY() - lastTouchY);
                    activeQuad.updatePath();
                    if (!imageBounds.contains(activeQuad.getBounds())) {
                        activeQuad.fourthCorner.offset(-(event.getX() - lastTouchX), -(event.getY() - lastTouchY));
                        activeQuad.thirdCorner.offset(-(event.getX() - lastTouchX), -(event.getY() - lastTouchY));
                        activeQuad.secondCorner.offset(-(event.getX() - lastTouchX), -(event.getY() - lastTouchY));
                        activeQuad.firstCorner.offset(-(event.getX() - lastTouchX), -(event.getY() - lastTouchY));
                        activeQuad.updatePath();
                    }
                    propagateQuadScale();
                }
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                break;
            default:
                break;
        }
    }

    /**
     * Builds the path windows. Six passes (factor 50, 25, 12.5, 6.25, 3.125, 1.5625) each halve
     * the previous rect about its centre, so the first window is half the picture's size. Windows
     * under one pixel wide or high are skipped.
     */
    private void initRectShapes(int currentStyle) {
        rectShapes = new ArrayList<>();
        RectF curRect = fitBitmapInRect(new RectF(0, 0, getWidth(), getHeight()), sourceBitmap);
        imageBounds = curRect;
        // Handle size and hit size: 10 density-independent pixels in screen pixels.
        int touchSlop = (int) (getResources().getDisplayMetrics().density * 10);
        float factor = 50f;
        while (factor >= 1) {
            curRect = scaleAndOffsetRect(curRect, 0, 0, 0.5f);
            if ((curRect.width() >= 1) && (curRect.height() >= 1)) {
                PathWindow currentWindow = new PathWindow();
                // The rect is truncated to whole pixels before the shape path is made.
                currentWindow.setPath(ShapePaths.createShapePath(currentStyle, new Rect((int) curRect.left, (int) curRect.top, (int) curRect.right, (int) curRect.bottom)));
                currentWindow.setTouchSlop(touchSlop);
                rectShapes.add(currentWindow);
                if (activeRect == null) {
                    activeRect = currentWindow;
                }
            }
            factor /= 2.0f;
        }
    }

    /**
     * Builds six nested quad windows, with corners in the order top-left, top-right, bottom-right,
     * bottom-left. Unlike the path windows, no minimum size is enforced.
     */
    private void initQuadShapes() {
        activeQuad = null;
        quadShapes = new ArrayList<>();
        RectF curRect = fitBitmapInRect(new RectF(0, 0, getWidth(), getHeight()), sourceBitmap);
        Log.e("view w h", getWidth() + " " + getHeight());
        imageBounds = curRect;
        int touchSlop = (int) (getResources().getDisplayMetrics().density * 10);
        float initialFactor = 50;

        for (float factor = initialFactor; factor >= 1; factor /= 2.00f) {
            curRect = scaleAndOffsetRect(curRect, 0, 0, 0.5f);
            QuadWindow currentWindow = new QuadWindow();
            currentWindow.setCorners(new PointF(curRect.left, curRect.top),
                    new PointF(curRect.right, curRect.top),
                    new PointF(curRect.right, curRect.bottom),
                    new PointF(curRect.left, curRect.bottom));
            currentWindow.setTouchSlop(touchSlop);
            quadShapes.add(currentWindow);
            if (activeQuad == null) {
                activeQuad = currentWindow;
            }
        }
    }

    /**
     * Expresses each corner of the active quad as a fraction of imageBounds. Each later window
     * then puts its corners at those same fractions of the bounds of the window before it. The
     * loop runs in order, so window i − 1 is already updated when window i reads it.
     */
    private void propagateQuadScale() {
        float firstX = (activeQuad.firstCorner.x - imageBounds.left) / imageBounds.width();
        float firstY = (activeQuad.firstCorner.y - imageBounds.top) / imageBounds.height();
        float secondX = (activeQuad.secondCorner.x - imageBounds.left) / imageBounds.width();
        float secondY = (activeQuad.secondCorner.y - imageBounds.top) / imageBounds.height();
        float thirdX = (activeQuad.thirdCorner.x - imageBounds.left) / imageBounds.width();
        float thirdY = (activeQuad.thirdCorner.y - imageBounds.top) / imageBounds.height();
        float fourthX = (activeQuad.fourthCorner.x - imageBounds.left) / imageBounds.width();
        float fourthY = (activeQuad.fourthCorner.y - imageBounds.top) / imageBounds.height();
        Log.e("scale", firstX + " " + firstY + " " + secondX + " " + secondY + " " + thirdX + " " + thirdY + " " + fourthX + " " + fourthY + " ");
        // Each window takes the active window's relative corner positions inside the previous one
        for (int i = 1; i < quadShapes.size(); ++i) {
            // Example: previous bounds (100,100,500,400) and firstX 0.25 give x = 100 + 400 × 0.25
            // = 200.
            quadShapes.get(i).setCorners(new PointF(quadShapes.get(i - 1).getBounds().left + (quadShapes.get(i - 1).getBounds().width() * firstX),
                            quadShapes.get(i - 1).getBounds().top + (quadShapes.get(i - 1).getBounds().height() * firstY)),
                    new PointF(quadShapes.get(i - 1).getBounds().left + (quadShapes.get(i - 1).getBounds().width() * secondX),
                            quadShapes.get(i - 1).getBounds().top + (quadShapes.get(i - 1).getBounds().height() * secondY)),
                    new PointF(quadShapes.get(i - 1).getBounds().left + (quadShapes.get(i - 1).getBounds().width() * thirdX),
                            quadShapes.get(i - 1).getBounds().top + (quadShapes.get(i - 1).getBounds().height() * thirdY)),
                    new PointF(quadShapes.get(i - 1).getBounds().left + (quadShapes.get(i - 1).getBounds().width() * fourthX),
                            quadShapes.get(i - 1).getBounds().top + (quadShapes.get(i - 1).getBounds().height() * fourthY)));
        }
    }

    /**
     * Only translates each later window so its top-left sits at the active window's relative
     * top-left inside the window before it. Their sizes stay as built, so resizing the active
     * window moves the others without resizing them. rightX and bottomY only feed the log line.
     */
    private void propagateRectOffset() {
        float leftX = (activeRect.getBounds().left - imageBounds.left) / imageBounds.width();
        float topY = (activeRect.getBounds().top - imageBounds.top) / imageBounds.height();
        float rightX = (activeRect.getBounds().right - imageBounds.left) / imageBounds.width();
        float bottomY = (activeRect.getBounds().bottom - imageBounds.top) / imageBounds.height();
        Log.e("scale", leftX + " " + topY + " " + rightX + " " + topY + " " + rightX + " " + bottomY + " " + leftX + " " + bottomY + " ");
        for (int i = 1; i < rectShapes.size(); ++i) {
            PathWindow rs = rectShapes.get(i);
            rs.getPath().offset((rectShapes.get(i - 1).getBounds().left + (rectShapes.get(i - 1).getBounds().width() * leftX)) - rs.getBounds().left, (rectShapes.get(i - 1).getBounds().top + (rectShapes.get(i - 1).getBounds().height() * topY)) - rs.getBounds().top);
            rs.updateBounds();
        }
    }

    /**
     * Unlike toggleAnimating this does not invalidate, so the change shows only on the next
     * redraw.
     */
    public void setAnimating(boolean animating) {
        this.animating = animating;
    }

    /**
     * Starts at scale 2 and divides by 1.05 repeatedly. Every 14th division adds a step, so each
     * step is about 1.05^14 ≈ 1.98 times smaller than the one before. This stops once the factor
     * falls below about 1/1024.
     */
    private void initScaleSteps() {
        scaleSteps = new ArrayList<>();
        ScaleStep scaleStep = new ScaleStep();
        baseScale = 2;
        scaleStep.scale = baseScale;
        scaleSteps.add(scaleStep);
        float factor = 2;
        int stepCount = 0;
        while (factor >= 0.000976562f) {
            factor = factor / 1.05f;
            ++stepCount;
            if (stepCount == 14) {
                ScaleStep nextStep = new ScaleStep();
                nextStep.scale = factor;
                scaleSteps.add(nextStep);
                baseScale = factor;
                stepCount = 0;
            }
        }
        Log.e("size", "" + scaleSteps.size());
    }

    /**
     * Grows every step by 5%. Once the largest passes 3.9598, which 2 × 1.05^14 ≈ 3.96 reaches on
     * the 14th call, that step is dropped and a new smallest one at baseScale is appended. The
     * spacing between steps is kept, so the cycle repeats seamlessly. The method returns true only
     * on that call.
     */
    private boolean advanceScaleSteps() {
        for (ScaleStep scaleStep : scaleSteps) {
            scaleStep.scale = scaleStep.scale * 1.05f;
        }
        if (scaleSteps.get(0).scale > 3.9598f) {

            Log.e("scale last", "" + scaleSteps.get(0).scale);
            scaleSteps.remove(0);
            currentStep = new ScaleStep();
            currentStep.scale = baseScale;
            scaleSteps.add(currentStep);
            return true;
        }
        return false;
    }

    /**
     * Renders one zoom cycle of path mode off-screen, as in drawRectAnimation, with a watermark on
     * each frame. Each frame is cropped to the band the window fills. initScaleSteps restarts the
     * cycle, and the loop ends when advanceScaleSteps wraps, so a cycle gives 14 frames.
     */
    private List<Bitmap> getFinalBitmapListShape() {
        Bitmap bmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        List<Bitmap> frameBitmaps = new ArrayList<Bitmap>();
        RectF bounds = activeRect.getBounds();
        float bW = cv.getWidth() / bounds.width();
        float dX = cv.getWidth() / 2 - bounds.centerX();
        float dY = cv.getHeight() / 2 - bounds.centerY();
        int sX = (int) rectShapes.get(rectShapes.size() - 1).getBounds().centerX();
        int sY = (int) rectShapes.get(rectShapes.size() - 1).getBounds().centerY();

        Path adjustedPath = activeRect.getPath();
        // Where the transform below puts the window: the full width at the centre, cut to the canvas.
        RectF shown = new RectF(0, cv.getHeight() / 2 - bounds.height() * bW / 2, cv.getWidth(), cv.getHeight() / 2 + bounds.height() * bW / 2);
        // Example: a 1080×1920 canvas and a 400×300 window give zoom 2.7 and a band 810 high, from
        // 555 to 1365.
        shown.intersect(0, 0, cv.getWidth(), cv.getHeight());

        initScaleSteps();
        do {
            cv.drawColor(0, PorterDuff.Mode.CLEAR);
            cv.save();

            cv.translate(dX, dY);
            cv.scale(bW, bW, bounds.centerX(), bounds.centerY());
            cv.clipRect(bounds);

            cv.drawBitmap(sourceBitmap, null, imageBounds, null);

            for (int i = 0; i < scaleSteps.size(); ++i) {
                float stepScale = scaleSteps.get(i).scale;
                cv.save();
                cv.scale(stepScale, stepScale, sX, sY);
                cv.clipPath(adjustedPath);
                cv.drawBitmap(sourceBitmap, null, bounds, null);
                cv.restore();
            }
            cv.restore();

            drawWatermark(cv, shown);
            // Each frame is cut out as its own bitmap, because bmp is cleared and reused for the
            // next frame.
            frameBitmaps.add(Bitmap.createBitmap(bmp, (int) shown.left, (int) shown.top, (int) shown.width(), (int) shown.height()));
        } while (!advanceScaleSteps());
        return frameBitmaps;
    }

    /**
     * The quad-mode counterpart of getFinalBitmapListShape. With shouldStore true the frames are
     * left without the watermark.
     */
    private List<Bitmap> collectQuadBitmaps(boolean shouldStore) {
        Bitmap bmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        List<Bitmap> frameBitmaps = new ArrayList<Bitmap>();
        RectF bounds = activeQuad.getBounds();
        float bW = cv.getWidth() / bounds.width();
        float dX = cv.getWidth() / 2 - bounds.centerX();
        float dY = cv.getHeight() / 2 - bounds.centerY();
        int sX = (int) quadShapes.get(quadShapes.size() - 1).getBounds().centerX();
        int sY = (int) quadShapes.get(quadShapes.size() - 1).getBounds().centerY();

        Path adjustedPath = activeQuad.getPath();
        // The band the zoomed window fills: full width, its scaled height centred vertically,
        // clipped to the canvas.
        RectF shown = new RectF(0, cv.getHeight() / 2 - bounds.height() * bW / 2, cv.getWidth(), cv.getHeight() / 2 + bounds.height() * bW / 2);
        shown.intersect(0, 0, cv.getWidth(), cv.getHeight());
        initScaleSteps();
        do {
            cv.drawColor(0, PorterDuff.Mode.CLEAR);
            cv.save();

            cv.translate(dX, dY);
            cv.scale(bW, bW, bounds.centerX(), bounds.centerY());
            cv.clipRect(bounds);

            cv.drawBitmap(sourceBitmap, null, imageBounds, null);

            for (int i = 0; i < scaleSteps.size(); ++i) {
                float stepScale = scaleSteps.get(i).scale;
                cv.save();
                cv.scale(stepScale, stepScale, sX, sY);
                cv.clipPath(adjustedPath);
                cv.drawBitmap(sourceBitmap, null, bounds, null);
                cv.restore();
            }
            cv.restore();
            if (!shouldStore) {
                drawWatermark(cv, shown);
            }
            frameBitmaps.add(Bitmap.createBitmap(bmp, (int) shown.left, (int) shown.top, (int) shown.width(), (int) shown.height()));
        } while (!advanceScaleSteps());
        return frameBitmaps;
    }

    /**
     * Draws the watermark half as wide as bounds, keeping its aspect ratio. Its left edge is 5 px
     * left of the centre and its bottom 8 px above the bottom of bounds. For a 1080-wide band it
     * is 540 wide, starting at x = 535.
     */
    private void drawWatermark(Canvas canvas, RectF bounds) {
        float halfWidth = bounds.width() / 2;
        RectF watermarkRect = new RectF(0, 0, halfWidth, (float) watermarkBitmap.getHeight() / watermarkBitmap.getWidth() * halfWidth);
        watermarkRect.offsetTo(bounds.centerX() - 5, bounds.bottom - watermarkRect.height() - 8);
        canvas.drawBitmap(watermarkBitmap, null, watermarkRect, null);
    }

    /**
     * A mutable holder, so advanceScaleSteps can grow each scale in place inside the list.
     */
    private class ScaleStep {
        public float scale;

    }
}
