/*
 * Tests the photo window screen on the picked 200x100 photo. It draws WindowView into bitmaps,
 * reads pixels at points given in view widths, and sends drags to the view. Each window shows the
 * whole scene shrunk into itself, so nested copies of the photo appear, and white marks the active
 * window's handles. Further tests cover the shape buttons, the switch and Done, saving from the
 * menu, and ShapePaths, PathWindow and QuadWindow directly.
 */
package com.dranevex.repeatphoto.photoeffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dranevex.repeatphoto.PhotoPick;
import com.dranevex.repeatphoto.R;
import com.dranevex.repeatphoto.activity.ImageEditingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * The photo is 200x100, blue with a red band across its second tenth. Points are given in view
 * widths from the photo's top-left: the photo spans x 0 to 1 and y 0 to 0.5, the active window
 * starts at x 0.25 to 0.75, y 0.125 to 0.375, and the next one inside it at x 0.375 to 0.625.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhotoPick.DecodingMedia.class)
public class PhotoWindowActivityTest {

    private PhotoWindowActivity activity;
    private WindowView view;
    private float width;
    private float top;

    @Before
    public void openOnPickedPhoto() throws Exception {
        activity = PhotoPick.openPhotoWindow();
        view = activity.findViewById(R.id.windowview);
        width = view.getWidth();
        // The photo is scaled to the view's width, so it is width/2 tall, and it is centred
        // vertically: in a 400x700 view it is 400x200 and top is (700 - 200) / 2 = 250.
        top = (view.getHeight() - width / 2) / 2;
    }

    private Bitmap frame() {
        Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(frame));
        return frame;
    }

    private int pixel(float x, float y) {
        // Both axes scale by width, so y 0.5 is the photo's bottom edge. With width 400 and top
        // 250, the point (0.15, 0.25) reads view pixel (60, 350), which is photo pixel (30, 50)
        // inside the red band.
        return frame().getPixel((int) (x * width), (int) (top + y * width));
    }

    private MotionEvent event(int action, float x, float y) {
        return MotionEvent.obtain(0, 0, action, x * width, top + y * width, 0);
    }

    private void drag(float fromX, float fromY, float toX, float toY) {
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, fromX, fromY));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, toX, toY));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, toX, toY));
    }

    private void turnSwitchOn() {
        activity.findViewById(R.id.switchbtn).performClick();
        // Idling runs what the click posted to the main looper before the test looks at the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensStillWithPhotoAndNestedWindowsAndActiveHandles() {
        // Each window holds the whole photo at half scale. The outer one maps x to 0.25 + 0.5x,
        // which puts its red band at 0.3 to 0.35 and leaves 0.28 blue. The inner one applies that
        // map twice, which puts its band at 0.4 to 0.425.
        assertEquals(Color.RED, pixel(0.15f, 0.25f));
        assertEquals(Color.BLUE, pixel(0.28f, 0.25f));
        assertEquals(Color.RED, pixel(0.325f, 0.25f));
        assertEquals(Color.RED, pixel(0.41f, 0.25f));
        assertEquals(Color.WHITE, pixel(0.25f, 0.125f));
        assertEquals(Color.WHITE, pixel(0.75f, 0.375f));
        // Two draws in a row match, so nothing animates before the switch is on.
        assertTrue(frame().sameAs(frame()));
    }

    @Test
    public void draggingMovesWindowOrCornerOnThePhotoOnly() {
        // Dragging from inside the active window moves it 0.05 to the right, so its top-left
        // handle goes from 0.25 to 0.3.
        drag(0.5f, 0.25f, 0.55f, 0.25f);
        assertEquals(Color.WHITE, pixel(0.3f, 0.125f));
        assertNotEquals(Color.WHITE, pixel(0.25f, 0.125f));
        // The inner window is the outer one mapped through itself. With x mapped to 0.3 + 0.5x, it
        // spans 0.45 to 0.7 and its red band 0.475 to 0.5, while 0.41 now shows the outer copy's
        // blue.
        assertEquals(Color.RED, pixel(0.4875f, 0.25f));
        assertEquals(Color.BLUE, pixel(0.41f, 0.25f));
        // A drag that would push the window off the photo's left edge is refused outright: the
        // handle stays at 0.3 instead of being clamped to 0.
        drag(0.55f, 0.25f, -0.2f, 0.25f);
        assertEquals(Color.WHITE, pixel(0.3f, 0.125f));

        // Starting on the bottom-right handle moves that corner alone to the drop point.
        drag(0.8f, 0.375f, 0.85f, 0.4f);
        assertEquals(Color.WHITE, pixel(0.85f, 0.4f));
        assertNotEquals(Color.WHITE, pixel(0.8f, 0.375f));
        // y 0.55 is below the photo's bottom at 0.5, so the corner stays put.
        drag(0.85f, 0.4f, 0.85f, 0.55f);
        assertEquals(Color.WHITE, pixel(0.85f, 0.4f));
    }

    @Test
    public void shapeButtonsRebuildWindowsAndMarkTheirIcon() {
        int[] buttons = {R.id.imageview_heart, R.id.imageview_circle, R.id.imageview_bricks,
                R.id.imageview_oval, R.id.imageview_triangle, R.id.imageview_rectangle};
        int[] icons = {R.drawable.ic_heart, R.drawable.ic_circle, R.drawable.ic_bricks,
                R.drawable.ic_oval, R.drawable.ic_triangle, R.drawable.ic_rectangle};
        int[] selected = {R.drawable.ic_heart_selected, R.drawable.ic_circle_selected,
                R.drawable.ic_bricks_selected, R.drawable.ic_oval_selected,
                R.drawable.ic_triangle_selected, R.drawable.ic_rectangle_selected};
        for (int clicked = 0; clicked < buttons.length; clicked++) {
            activity.findViewById(buttons[clicked]).performClick();
            for (int i = 0; i < buttons.length; i++) {
                ImageView button = activity.findViewById(buttons[i]);
                assertEquals(i == clicked ? selected[i] : icons[i],
                        shadowOf(button.getDrawable()).getCreatedFromResId());
            }
            if (buttons[clicked] == R.id.imageview_circle) {
                // The circle is the only shape checked inside the loop: with it, the outer copy's
                // red band no longer shows at 0.325.
                assertEquals(Color.BLUE, pixel(0.325f, 0.25f));
            }
        }
        // The rectangle, clicked last, brings back the red band and the bottom-right handle at the
        // default windows' places.
        assertEquals(Color.RED, pixel(0.325f, 0.25f));
        assertEquals(Color.WHITE, pixel(0.75f, 0.375f));

        drag(0.5f, 0.25f, 0.55f, 0.25f);
        assertEquals(Color.WHITE, pixel(0.8f, 0.375f));
        // A corner drag of (0.1, 0.05) leaves the rectangle's corner at (0.845, 0.39), not at the
        // drop point.
        drag(0.8f, 0.375f, 0.9f, 0.425f);
        assertEquals(Color.WHITE, pixel(0.845f, 0.39f));
        assertNotEquals(Color.WHITE, pixel(0.8f, 0.375f));
        // A target beyond the photo's edges leaves the corner where it was.
        drag(0.845f, 0.39f, 1.4f, 0.9f);
        assertEquals(Color.WHITE, pixel(0.845f, 0.39f));

        // Restore removes the selection mark and returns the active window's top-left handle to
        // 0.25, 0.125.
        activity.findViewById(R.id.imageview_restore).performClick();
        assertEquals(R.drawable.ic_rectangle, shadowOf(((ImageView) activity.findViewById(
                R.id.imageview_rectangle)).getDrawable()).getCreatedFromResId());
        assertEquals(Color.WHITE, pixel(0.25f, 0.125f));
    }

    @Test
    public void switchOnStartsZoomAndSwapsItselfForDone() {
        turnSwitchOn();
        assertEquals(View.GONE, activity.findViewById(R.id.switchbtn).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.done).getVisibility());
        // Once the zoom runs, white is no longer drawn at the starting handle position, and
        // successive frames differ.
        assertNotEquals(Color.WHITE, pixel(0.25f, 0.125f));
        assertFalse(frame().sameAs(frame()));
    }

    @Test
    public void doneNeedsTheSwitchThenOpensTheCapturedFrame() {
        // Done before the switch only shows a toast and starts nothing.
        activity.findViewById(R.id.done).performClick();
        assertEquals("Please Turn on Button... ", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        turnSwitchOn();
        activity.findViewById(R.id.done).performClick();
        View main = activity.findViewById(R.id.frm_Main);
        Bitmap captured = PhotoWindowActivity.EditedImage;
        assertEquals(main.getWidth(), captured.getWidth());
        assertEquals(main.getHeight(), captured.getHeight());
        assertEquals(Color.BLUE, captured.getPixel(main.getWidth() - 5, main.getHeight() / 2));
        ImageEditingActivity editing = Robolectric.buildActivity(ImageEditingActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ImageView shown = (ImageView) ((ViewGroup) editing.findViewById(android.R.id.content)).getChildAt(0);
        // The very same bitmap object is shown, so the edit screen gets no copy.
        assertSame(captured, ((BitmapDrawable) shown.getDrawable()).getBitmap());
    }

    @Test
    public void backClosesTheScreen() {
        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveWritesOneZoomCycleOfAnnouncedJpegsForQuadsAndShapes() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // External storage is pointed at the Pictures folder's parent, so the activity's saves
        // land in the folder that is listed below.
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
        // Runs AsyncTask work inline, so the first save has written all its files when they are
        // counted.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(activity).clickMenuItem(R.id.action_save);
        // One save writes 14 JPEGs; after the rectangle shape is chosen, a second save adds 14
        // more.
        assertEquals(14, pictures.listFiles().length);
        activity.findViewById(R.id.imageview_rectangle).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_save);
        shadowOf(Looper.getMainLooper()).idle();

        File[] saved = pictures.listFiles();
        assertEquals(28, saved.length);
        for (File file : saved) {
            try (InputStream in = new FileInputStream(file)) {
                Bitmap picture = BitmapFactory.decodeStream(in);
                // Every picture is as large as the photo on screen: the view's width by half of
                // it.
                assertEquals((int) width, picture.getWidth());
                assertEquals((int) (width / 2), picture.getHeight());
            }
        }
        int announced = 0;
        for (Intent broadcast : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(broadcast.getAction())) {
                // Each saved file is announced to the media scanner with a FileProvider Uri under
                // this authority, one broadcast per file.
                assertEquals("com.km.photowindow.fileprovider", broadcast.getData().getAuthority());
                announced++;
            }
        }
        assertEquals(saved.length, announced);
    }

    @Test
    public void shapeCodesGiveTheirPathsAndUnknownCodesNull() {
        Rect rect = new Rect(0, 0, 100, 60);
        for (int code = 1; code <= 6; code++) {
            RectF bounds = new RectF();
            ShapePaths.createShapePath(code, rect).computeBounds(bounds, true);
            assertTrue(new RectF(rect).contains(bounds));
            // Every shape fits inside the 100x60 rectangle; code 2 alone spans 60 across, and the
            // others span the full 100, within half a pixel.
            assertEquals(code == 2 ? 60 : 100, bounds.width(), 0.5f);
        }
        assertNull(ShapePaths.createShapePath(0, rect));
        assertNull(ShapePaths.createShapePath(7, rect));
    }

    @Test
    public void windowsDrawNothingBeforeTheirShapeIsSet() {
        Bitmap drawn = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        new PathWindow().drawClipped(new Canvas(drawn), PhotoPick.photo());
        new QuadWindow().drawClipped(new Canvas(drawn), PhotoPick.photo());
        // The canvas stays fully transparent: a window with no shape or corners draws nothing, and
        // a PathWindow without a shape reports empty bounds.
        assertTrue(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).sameAs(drawn));
        assertTrue(new PathWindow().getBounds().isEmpty());
    }

    @Test
    public void quadCornerHitTestTakesTheFirstCornerWithinSlop() {
        QuadWindow quad = new QuadWindow();
        quad.setCorners(new PointF(0, 0), new PointF(30, 0), new PointF(100, 100), new PointF(0, 100));
        // (45, 15) is 21.2 from (30, 0) and still hits it, while (121, 100), only 21 from (100,
        // 100), misses. So the hit area is a square checked per axis, not a circle, and its
        // half-side is at least 15 and under 21.
        assertSame(quad.secondCorner, quad.findTouchedCorner(MotionEvent.obtain(0, 0, 0, 45, 15, 0)));
        // (15, 5) lies within the squares of both the first and the second corner; the first
        // corner wins.
        assertSame(quad.firstCorner, quad.findTouchedCorner(MotionEvent.obtain(0, 0, 0, 15, 5, 0)));
        assertNull(quad.findTouchedCorner(MotionEvent.obtain(0, 0, 0, 50, 50, 0)));
        assertNull(quad.findTouchedCorner(MotionEvent.obtain(0, 0, 0, 121, 100, 0)));
    }
}
