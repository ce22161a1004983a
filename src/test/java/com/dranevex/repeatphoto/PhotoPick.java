/*
 * Plays the system's part in a gallery pick for tests. It grants storage, taps Gallery, writes
 * photo() to the cache as a PNG and answers the pending pick request with that file's Uri. The
 * DecodingMedia shadow then lets MainActivity2 decode the real file. openPhotoWindow builds the
 * next screen from the intent the home screen started.
 */
package com.dranevex.repeatphoto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;

import com.dranevex.repeatphoto.photoeffect.PhotoWindowActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** The host's side of a gallery pick: a photo on disk, the home screen's Gallery tap and the answer. */
public final class PhotoPick {

    /** Decodes the picked Uri, as a device does; Robolectric's own answers a blank bitmap. */
    @Implements(MediaStore.Images.Media.class)
    public static class DecodingMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            // For the file Uri that pick sends, this opens the cached PNG; try-with-resources
            // closes the stream after decoding.
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /** A 200x100 blue photo with a red band across x 20 to 40. */
    public static Bitmap photo() {
        Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // Covers columns 20 to 39 over the full height, which is the second tenth of the width.
        new Canvas(photo).drawRect(20, 0, 40, 100, red);
        return photo;
    }

    /** Taps Gallery with storage granted and answers the pick with photo() and resultCode. */
    public static MainActivity2 pick(int resultCode) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before the activity is set up, so the Gallery tap goes
        // straight to the pick and not to a permission request.
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        MainActivity2 home = Robolectric.buildActivity(MainActivity2.class).setup().get();
        home.findViewById(R.id.gallery).performClick();
        File file = new File(app.getCacheDir(), "photo.png");
        try (OutputStream out = new FileOutputStream(file)) {
            photo().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // peek leaves the pick request queued for callers to inspect; receiveResult answers it
        // with resultCode and the file Uri.
        shadowOf(home).receiveResult(shadowOf(home).peekNextStartedActivityForResult().intent, resultCode,
                new Intent().setData(Uri.fromFile(file)));
        return home;
    }

    /** The photo window screen as the home screen opens it on a picked photo, laid out; the pick is consumed. */
    public static PhotoWindowActivity openPhotoWindow() throws IOException {
        MainActivity2 home = pick(Activity.RESULT_OK);
        Intent opened = shadowOf(home).getNextStartedActivity();
        // Discards the pick request, which getNextStartedActivity returns after the newer photo
        // window intent.
        shadowOf(home).getNextStartedActivity();
        // Building from the opened intent gives the window exactly what the home screen sent.
        return Robolectric.buildActivity(PhotoWindowActivity.class, opened).setup().get();
    }
}
