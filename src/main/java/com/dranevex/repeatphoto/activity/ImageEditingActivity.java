/*
 * Shows a bitmap handed over through a static field, in a bare ImageView set as the whole content
 * view.
 */
package com.dranevex.repeatphoto.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.dranevex.repeatphoto.photoeffect.PhotoWindowActivity;

/**
 * Opened by Done on the photo window screen: shows the frame it captured into
 * PhotoWindowActivity.EditedImage.
 */
public class ImageEditingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        // The field is read when the screen opens, so EditedImage must be set before this activity
        // starts; while it is null the view stays empty.
        imageView.setImageBitmap(PhotoWindowActivity.EditedImage);
        setContentView(imageView);
    }
}
