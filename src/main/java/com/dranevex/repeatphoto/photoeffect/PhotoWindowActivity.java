/*
 * Screen where the user picks a window shape for the selected photo, switches on its animation,
 * then captures the result for the editing screen. The source bitmap reaches the WindowView on the
 * first layout pass, the shape icons call into that view, and a switch gates the done button
 * through the btnclick flag. Pressing done copies the visible frame layout into the static
 * EditedImage before ImageEditingActivity starts. An interstitial is rebuilt on each resume and
 * shown when the switch is turned on, if it has loaded; the save menu item writes frames through a
 * background task.
 */
package com.dranevex.repeatphoto.photoeffect;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.dranevex.repeatphoto.R;
import com.dranevex.repeatphoto.activity.ImageEditingActivity;
import com.dranevex.repeatphoto.MainActivity2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PhotoWindowActivity extends AppCompatActivity implements View.OnClickListener {

	ImageView back, done;
	private WindowView windowView;
    private String imageUrl;
    /**
     * EXIF orientation converted to degrees by loadBitmap: 0, 90, 180 or 270, with any other tag
     * or an unreadable file giving 0.
     */
    private int rotation;
    private ImageView restoreImage;
	private ImageView circleImage;
	private ImageView heartImage;
	private ImageView bricksImage;
	private ImageView ovalImage;
	private ImageView rectangleImage;
	private ImageView triangleImage;
	/**
	 * Static, so it outlives this activity instance; holds the uncropped capture of frm_Main from
	 * the last done press.
	 */
	public static Bitmap EditedImage;
	ImageView imageview;
	private InterstitialAd interstitialAdFB;

	FrameLayout frm_Main;
	SwitchCompat switchCompat;
    /**
     * True only while a switch is on; the done button refuses to continue while it is false.
     */
    boolean btnclick = false;

	/**
	 * A new interstitial is created and loaded on every resume, so one may be ready by the time
	 * the switch is turned on. The one it replaces, and the last one at destroy, is destroyed.
	 */
	protected void onResume() {
		super.onResume();
		this.loadFBInterstitialAd();
	}

	@Override
	protected void onDestroy() {
		if (this.interstitialAdFB != null) {
			this.interstitialAdFB.destroy();
		}
		super.onDestroy();
	}

	/**
	 * Any earlier ad is destroyed before a new one is built and requested, so at most one instance
	 * is held. The listener callbacks do nothing, so a failed load just leaves isAdLoaded false
	 * and showFBInterstitial skips it.
	 */
	private void loadFBInterstitialAd() {
		if (this.interstitialAdFB != null) {
			this.interstitialAdFB.destroy();
		}
		this.interstitialAdFB = new InterstitialAd(this, getResources().getString(R.string.fb_interstitial));
		this.interstitialAdFB.setAdListener(new InterstitialAdListener() {
			public void onError(Ad ad, AdError adError) {
			}

			public void onAdLoaded(Ad ad) {
			}

			public void onAdClicked(Ad ad) {
			}

			public void onLoggingImpression(Ad ad) {
			}

			public void onInterstitialDisplayed(Ad ad) {
			}

			public void onInterstitialDismissed(Ad ad) {
			}
		});
		this.interstitialAdFB.loadAd();
	}

	/**
	 * Nothing waits for the ad: if it is missing or still loading, this call does nothing.
	 */
	private void showFBInterstitial() {
		if (this.interstitialAdFB != null && this.interstitialAdFB.isAdLoaded()) {
			this.interstitialAdFB.show();
		}
	}

    /**
     * Decodes the file at a power-of-two reduction near the screen's shorter side and turns it
     * upright from its EXIF tag; the first pass reads only the dimensions. Example: a 4000x3000
     * photo on a 1080x1920 screen gives max 1080; 2000x1500 still fits both sides but 1000x750
     * does not, so inSampleSize is 2 and the decoded bitmap is 2000x1500.
     */
    private Bitmap loadBitmap(String imgpath) throws FileNotFoundException {
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        File bitmapFile = new File(imgpath);
        BitmapFactory.Options option1 = new BitmapFactory.Options();
        option1.inJustDecodeBounds = true;
        FileInputStream fis = new FileInputStream(bitmapFile);
        BitmapFactory.decodeStream(fis, null, option1);
        try {
            ExifInterface exif = new ExifInterface(imgpath);
            this.rotation = exif.getAttributeInt("Orientation", ExifInterface.ORIENTATION_NORMAL);
            switch (this.rotation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    this.rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    this.rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    this.rotation = 270;
                    break;
                default:
                    this.rotation = 0;
                    break;
            }
        } catch (IOException e) {
            this.rotation = 0;
        }
        int max = screenWidth >= screenHeight ? screenHeight:screenWidth;

        int originalWidth = option1.outWidth;
        int originalHeight = option1.outHeight;
        int scaleTime = 1;
        // Halving stops as soon as either side would drop below max, so both decoded sides stay at
        // least max; an image already smaller than max keeps scaleTime at 1.
        while(originalWidth/2 >= max && originalHeight/2 >= max){
            originalWidth = originalWidth/2;
            originalHeight = originalHeight/2;
            scaleTime = scaleTime*2;
        }

        BitmapFactory.Options option2 = new BitmapFactory.Options();
        option2.inSampleSize = scaleTime;

        // A second stream is opened because the bounds pass has already read the first one.
        fis = new FileInputStream(bitmapFile);
        Bitmap loadedBitmap = BitmapFactory.decodeStream(fis, null, option2);
        // The rotated copy replaces the decoded bitmap, which is recycled to free its pixels at
        // once; the final true argument filters the resampling.
        if(this.rotation != 0){
            Matrix matrix = new Matrix() ;
            matrix.postRotate(rotation);
            int w = loadedBitmap.getWidth();
            int h = loadedBitmap.getHeight();
            Bitmap rotated = Bitmap.createBitmap(loadedBitmap, 0,0,w,h,matrix,true);
            loadedBitmap.recycle();
            loadedBitmap = rotated;
        }

        return loadedBitmap;
    }

	private void bindViews() {
		this.restoreImage = this.findViewById(R.id.imageview_restore);
		this.circleImage = this.findViewById(R.id.imageview_circle);
		this.heartImage = this.findViewById(R.id.imageview_heart);
		this.bricksImage = this.findViewById(R.id.imageview_bricks);
		this.ovalImage = this.findViewById(R.id.imageview_oval);
		this.rectangleImage = this.findViewById(R.id.imageview_rectangle);
		this.triangleImage = this.findViewById(R.id.imageview_triangle);
	}

	/**
	 * The work runs on a background thread through SaveTask, whose non-cancelable dialog blocks
	 * input until saving ends.
	 */
	private void saveImage() {
		new SaveTask(this).execute(new String[0]);
	}

	/**
	 * Every icon goes back to its plain drawable so the caller can then mark exactly one as
	 * selected.
	 */
	private void resetShapeIcons() {
		this.restoreImage.setImageResource(R.drawable.reset_shape);
		this.circleImage.setImageResource(R.drawable.ic_circle);
		this.heartImage.setImageResource(R.drawable.ic_heart);
		this.bricksImage.setImageResource(R.drawable.ic_bricks);
		this.ovalImage.setImageResource(R.drawable.ic_oval);
		this.rectangleImage.setImageResource(R.drawable.ic_rectangle);
		this.triangleImage.setImageResource(R.drawable.ic_triangle);
	}

    @Override
    public void onBackPressed() {
            PhotoWindowActivity.super.onBackPressed();
    }

    /**
     * Each shape handler passes its own code to resetRectShapes, clears the icons and only then
     * highlights its own; marking first would be undone by resetShapeIcons.
     */
    public void onClickBricks(View v) {
		this.windowView.resetRectShapes(3);
		this.resetShapeIcons();
		this.bricksImage.setImageResource(R.drawable.ic_bricks_selected);
	}

	public void onClickCircle(View v) {
		this.windowView.resetRectShapes(2);
		this.resetShapeIcons();
		this.circleImage.setImageResource(R.drawable.ic_circle_selected);
	}

	public void onClickHeart(View v) {
		this.windowView.resetRectShapes(1);
		this.resetShapeIcons();
		this.heartImage.setImageResource(R.drawable.ic_heart_selected);
	}

	public void onClickOval(View v) {
		this.windowView.resetRectShapes(4);
		this.resetShapeIcons();
		this.ovalImage.setImageResource(R.drawable.ic_oval_selected);
	}

	public void onClickRectangle(View v) {
		this.windowView.resetRectShapes(6);
		this.resetShapeIcons();
		this.rectangleImage.setImageResource(R.drawable.ic_rectangle_selected);
	}

	/**
	 * Calls refreshQuadShapes instead of passing a shape code; the restore icon ends with the same
	 * drawable the reset gave it.
	 */
	public void onClickRestore(View v) {
		this.windowView.refreshQuadShapes();
		this.resetShapeIcons();
		this.restoreImage.setImageResource(R.drawable.reset_shape);
	}

	public void onClickTriangle(View v) {
		this.windowView.resetRectShapes(5);
		this.resetShapeIcons();
		this.triangleImage.setImageResource(R.drawable.ic_triangle_selected);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_window);

        getSupportActionBar().hide();

		frm_Main = findViewById(R.id.frm_Main);

		back =  findViewById(R.id.back);
		back.setOnClickListener(this);
		done =  findViewById(R.id.done);
		done.setOnClickListener(this);
		Intent intent = getIntent();

        this.imageUrl = intent.getStringExtra("imgUrl") ;

		this.windowView =  findViewById(R.id.windowview) ;
        // HONEYCOMB is API 11, so software rendering is forced from API 12 on.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            this.windowView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
		// Shape views must be bound before any icon handler runs, because resetShapeIcons
		// dereferences all seven.
		bindViews();
		// Setup a listener on the layout
		windowView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(this));


		switchCompat = findViewById(R.id.switchbtn);
		// Unchecked is set before the listener is attached, so this initial state triggers no
		// callback.
		switchCompat.setChecked(false);

		windowView.toggleAnimating();
		switchCompat.setOnCheckedChangeListener(new AnimateSwitchListener(this));


	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.back:
				onBackPressed();
				break;
			case R.id.done:
				// getMainFrameBitmap has to run before startActivity, since it is the call that
				// fills EditedImage.
				if (btnclick) {
				    getMainFrameBitmap();
					Intent intent = new Intent(PhotoWindowActivity.this, ImageEditingActivity.class);
					startActivity(intent);

				} else {
					Toast.makeText(this, "Please Turn on Button... ", Toast.LENGTH_LONG).show();

				}

				break;

		}
	}

	/**
	 * Captures frm_Main as drawn into a copied bitmap, keeps the full copy in EditedImage, then
	 * finds the box around pixels whose ARGB value is not 0 and returns that crop.
	 */
	private Bitmap getMainFrameBitmap() {
		frm_Main.setDrawingCacheEnabled(true);
		// The cache is copied because disabling caching below discards the cache bitmap, while the
		// copy stays valid.
		Bitmap bitmap = Bitmap.createBitmap(frm_Main.getDrawingCache());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			bitmap.setConfig(Bitmap.Config.ARGB_8888);
		}
		frm_Main.setDrawingCacheEnabled(false);

		EditedImage=bitmap;

		int imgHeight = bitmap.getHeight();
		int imgWidth  = bitmap.getWidth();

		// With smallX and smallY at 0 and largeX and largeY at full size, left and top become the
		// smallest x and y of a non-zero pixel, and right and bottom the smallest width-x and
		// height-y. Example: a 100x100 bitmap with non-zero pixels in columns 10..89 and rows
		// 20..79 gives left 10, right 11, top 20, bottom 21, so the crop is 79x59 starting at
		// (10,20).
		int smallX=0, largeX=imgWidth, smallY=0, largeY=imgHeight;
		int left=imgWidth, right=imgWidth, top=imgHeight, bottom=imgHeight;

		// smallest distance from any non-transparent pixel to each edge
		for(int i=0; i<imgWidth; i++){
			for(int j=0; j<imgHeight; j++){
				if(bitmap.getPixel(i,j)!=0){
					if(i-smallX<left){
						left=i-smallX;
					}
					if(largeX-i<right){
						right=largeX-i;
					}
					if(j-smallY<top){
						top=j-smallY;
					}
					if(largeY-j<bottom){
						bottom=largeY-j;
					}
				}
			}
		}

		Log.d("Trimed bitmap", "left:"+left+" right:"+right+" top:"+top+" bottom:"+bottom);

		// If every pixel is 0, all four values keep their starting sizes, the requested width
		// becomes imgWidth-2*imgWidth, and createBitmap throws IllegalArgumentException.
		return Bitmap.createBitmap(bitmap, left, top, imgWidth-left-right, imgHeight-top-bottom);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_photo_window, menu);

		// The menu switch is checked before its listener is set, so no callback fires for it;
		// toggleAnimating is called directly instead.
		menu.findItem(R.id.action_animate)	.setActionView(R.layout.layout_switch);
		SwitchCompat sw = menu.findItem(R.id.action_animate) .getActionView().findViewById(R.id.switchbutton);
		sw.setChecked(true);

		windowView.toggleAnimating();
		sw.setOnCheckedChangeListener(new AnimateSwitchListener(this));

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_save) {
			saveImage();
		}

		// Saving does not consume the event; the superclass result is returned for every item.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * As an inner class it reads and writes the enclosing activity's btnclick, switchCompat and
	 * done, whichever switch it is attached to.
	 */
	class AnimateSwitchListener implements CompoundButton.OnCheckedChangeListener {
		final PhotoWindowActivity activity;

		AnimateSwitchListener(PhotoWindowActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			// Turning on hides the layout switch and reveals done, then toggles animation and
			// shows the interstitial only if it has loaded.
			if (isChecked)
            {
                btnclick=true;

				switchCompat.setVisibility(View.GONE);
				done.setVisibility(View.VISIBLE);

				activity.windowView.toggleAnimating();
				showFBInterstitial();
            }
          else
			{
                // Turning off forces animation off with setAnimating rather than toggling it.
                btnclick=false;
				activity.windowView.setAnimating(false);

			}
		}
	}
	class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		final PhotoWindowActivity activity;

		LayoutListener(PhotoWindowActivity activity) {
			this.activity = activity;
		}

		public void onGlobalLayout() {
			// The listener removes itself so the source bitmap is set on the first layout pass
			// only. The bitmap comes from MainActivity2's static field.
			activity.windowView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

			this.activity.windowView.setSourceBitmap(MainActivity2.bitmapselectedImage);
			this.activity.windowView.invalidate();
		}
	}
	/**
	 * Shows a non-cancelable progress dialog while the background step runs, then dismisses it.
	 * The background step saves the frames of the current windows and returns their folder, or
	 * null when writing fails.
	 */
	class SaveTask extends AsyncTask<String, String, String> {

		final PhotoWindowActivity activity;
		ProgressDialog progressDialog;

		SaveTask (PhotoWindowActivity activity) {
			this.activity = activity;
		}

		/**
		 * Any IOException becomes a null result; onSaveFinished only dismisses the dialog and
		 * never looks at the result.
		 */
		protected String saveInBackground(String... file) {
			try {
				return activity.windowView.saveFrames();
			} catch (IOException e) {
				return null;
			}
		}

		protected void onSaveFinished(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
		}

		@Override
		protected String doInBackground(String... params) {
			return saveInBackground(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onSaveFinished(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is created here on the UI thread before the background step starts, so
			// onSaveFinished always finds it set.
			progressDialog = new ProgressDialog(this.activity);
			progressDialog.setMessage("saving...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

	}
}
