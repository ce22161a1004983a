/*
 * Checks the home screen's Gallery button under Robolectric. Without the storage permission the
 * button only asks for it. With the permission, the answer to the pick decides whether
 * PhotoWindowActivity opens. PhotoPick drives the pick and supplies the photo.
 */
package com.dranevex.repeatphoto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

import com.dranevex.repeatphoto.photoeffect.PhotoWindowActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics and the decoding shadow let the picked PNG's real pixels reach
 * MainActivity2.bitmapselectedImage.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhotoPick.DecodingMedia.class)
public class MainActivity2Test {

    @Test
    public void galleryWithoutStorageAsksForItAndOpensNothing() {
        MainActivity2 home = Robolectric.buildActivity(MainActivity2.class).setup().get();
        home.findViewById(R.id.gallery).performClick();
        assertArrayEquals(new String[] {"android.permission.READ_EXTERNAL_STORAGE"},
                shadowOf(home).getLastRequestedPermission().requestedPermissions);
        // Robolectric records the permission request as a started activity with this action, so
        // finding nothing after it shows that the gallery pick never started.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(home).getNextStartedActivity().getAction());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void pickedPhotoOpensPhotoWindowWithIt() throws Exception {
        MainActivity2 home = PhotoPick.pick(Activity.RESULT_OK);
        // getNextStartedActivity hands back the latest start first, so the photo window comes out
        // ahead of the pick request that led to it.
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(PhotoWindowActivity.class.getName(), opened.getComponent().getClassName());
        Intent request = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, request.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, request.getData());
        // sameAs compares pixels, and they match because the photo passed through a lossless PNG
        // file.
        assertTrue(PhotoPick.photo().sameAs(MainActivity2.bitmapselectedImage));
    }

    @Test
    public void cancelledPickOpensNothing() throws Exception {
        MainActivity2 home = PhotoPick.pick(Activity.RESULT_CANCELED);
        // Only the pick request was started; a cancelled result opens no photo window.
        assertEquals(Intent.ACTION_PICK, shadowOf(home).getNextStartedActivity().getAction());
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
