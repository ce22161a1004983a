/*
 * Lets the user pick a photo from the system gallery and hands it on to PhotoWindowActivity.
 * onClickGallery checks the storage read permission on API 23 and up, then either requests it or
 * calls openGallery, which starts the picker with request code RESULT_LOAD_IMAGE. onActivityResult
 * decodes the chosen Uri into a Bitmap and keeps both in public static fields, so they are shared
 * through the class and not passed in the intent. onCreate picks the layout from isPro, which
 * starts false; in the non-pro case it also binds to the Play in-app billing service.
 */
package com.dranevex.repeatphoto;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.dranevex.repeatphoto.photoeffect.PhotoWindowActivity;

public  class MainActivity2  extends AppCompatActivity
{
    static public Uri selectedImage;
    static public Bitmap bitmapselectedImage;
    /**
     * Index-aligned with featureTitles and featurePackages, which have 11 entries each; for
     * example, entry 0 of all three describes the cutpaste feature and its title "Cut Paste
     * Photos".
     */
    private static String features[]={"cutpaste","callerlocation","focusnfilter","multiphoto","faceswap","ghostcamera","cuteditor","nameart","quotes","waterfalls","wildanimal"};
    /**
     * Request code for the storage permission request, kept apart from RESULT_LOAD_IMAGE (1),
     * which is used for the gallery pick.
     */
    private static final int MY_REQUEST_CODE = 3;
   static  private String featureTitles[]={"Cut Paste Photos", "Caller Location", "Focus n Filter","Multi Photo Camera", "Face Swap","Ghost Camera", "Cut Paste Easy", "Name Art","Picture Quotes", "Waterfall Frames","Animal Frames"};
    private static String featurePackages[]={"com.km.cutpaste.util", "com.mah.calldetailscreen",
            "com.km.focusnfilters", "com.km.multiphoto.camera","com.km.faceswap",
            "com.km.ghostcameraphoto", "com.km.cutpasteeasy", "com.km.nameart", "com.km.picturequotes",
            "com.km.waterfallframes", "com.km.wildandimalsframes"};
    /**
     * Percent-encoded so the nested utm key/value pairs stay inside the single referrer parameter;
     * it ends with utm_medium left empty.
     */
    final String referrerParams = "&referrer=utm_source%3Dsocialsharehome%26utm_medium%3D";

    /**
     * Opens this app's own details page in system settings, addressed by a package: Uri built from
     * the activity's package name; both listener classes below route their clicks here.
     */
    public static void openAppSettings(Activity activity) {
        Intent localIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", activity.getPackageName(), null));
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(localIntent);

    }

    class SettingsButtonListener implements View.OnClickListener {

        final MainActivity2 activity;

        SettingsButtonListener(final MainActivity2 activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(final View view) {
            openAppSettings(this.activity);
        }
    }



    class SettingsLinkListener implements View.OnClickListener {

        final MainActivity2 activity;

        SettingsLinkListener(final MainActivity2 activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(final View view) {
            openAppSettings(this.activity);
        }
    }



    /**
     * Created with the activity and passed to bindService in onCreate; both callbacks are empty,
     * so the bound binder is never used.
     */
    ServiceConnection billingConnection = new BillingServiceConnection(this);
    class BillingServiceConnection implements ServiceConnection {

        final MainActivity2 activity;

        BillingServiceConnection(final MainActivity2 activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
        }


    }

    boolean isPro = false;
            private static int RESULT_LOAD_IMAGE = 1;


    /**
     * Not calling super means the back key does not finish this activity.
     */
    @Override
    public void onBackPressed() {

    }
    public void onInAppPurchase(final View view) {
    }




    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only a successful gallery pick that returns data is handled; a cancelled pick or any
        // other request code leaves selectedImage unchanged.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK && null != intent)
        {

            selectedImage = intent.getData();
            // If decoding fails, PhotoWindowActivity is not started and the user is told so, but
            // selectedImage already holds the new Uri.
            try
            {
                // Decodes the full image synchronously on the UI thread; the result goes only into
                // the static field, and the started intent carries no extras.
                bitmapselectedImage=MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImage);
                Intent cropint=new Intent(this,PhotoWindowActivity.class);
                            startActivity(cropint);
            }catch(Exception e)
            {
                Toast.makeText(this, "Could not open this photo", Toast.LENGTH_LONG).show();
            }

        }
    }
   public void  onClickGallery(View v)
   {
       // Below API 23 the storage permission is granted at install time, so the gallery opens
       // directly.
       if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
           if(checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE")== PackageManager.PERMISSION_GRANTED)
           {
               openGallery();
           }
           else if (checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") !=PackageManager.PERMISSION_GRANTED) {

               // Only the request is made here; the gallery is not opened from this call, whatever
               // the user answers.
               requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE",}, MY_REQUEST_CODE);
           }

       }
       else
       {
         openGallery();
       }

   }

    private void openGallery() {
        Intent i = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, RESULT_LOAD_IMAGE);
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);



       if(isPro)
       {
           setContentView(R.layout.activity_mainpro);
       }
       else
       {


           setContentView(R.layout.activity_maindecode);

           Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
           serviceIntent.setPackage("com.android.vending");
           // Flags of 0 omit BIND_AUTO_CREATE, so the connection only comes up if the service is
           // already running.
           this.bindService(serviceIntent, this.billingConnection, 0);

       }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
