/*
 * Turns incoming GCM push intents into system notifications on the IntentService worker thread.
 * onHandleIntent passes non-empty extras to handleMessage, which reads the keys isCustom, message,
 * image_url, icon, app_name and play_link and posts one of three notification styles. Any images
 * are downloaded synchronously over HTTP through getBitmapFromURL, and after handling, the wake
 * lock held for the intent by GcmBroadcastReceiver is released. Each notification gets a random id
 * from 1 to 50, so a later message that draws the same id replaces the earlier one.
 */
package com.dranevex.repeatphoto.gcm_notification;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dranevex.repeatphoto.R;
import com.dranevex.repeatphoto.activity.BackActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class GCMNotificationIntentService extends IntentService {

    public static final String TAG = "GCMIntentService";
    public static int NOTIFICATION_ID = 1, REQUESTCODE = 111222;
    NotificationCompat.Builder builder;
    private NotificationManager mNotificationManager;
    private NotificationManager notificationManager;

    public GCMNotificationIntentService() {
        // The name is given to the IntentService worker thread, which runs onHandleIntent for one
        // intent at a time.
        super("GcmIntentService");
    }


    @SuppressLint("LongLogTag")
    @Override
    protected void onHandleIntent(Intent intent) {

        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        gcm.getMessageType(intent);

        if (!extras.isEmpty()) {

            // The notification is posted before the payload is logged, and system services are
            // taken from the application context.
            handleMessage(getApplicationContext(), extras);


            Log.i(TAG, "Received: " + extras.toString());

        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }


    /**
     * Picks the layout from the payload and posts it; each branch catches Throwable and only
     * prints it, so a bad payload yields no notification instead of a crash.
     */
    private void handleMessage(final Context mContext, final Bundle data) {
        int icon = R.mipmap.notification_icon;


        Random rand = new Random();
        // nextInt(50) yields 0 to 49, so the id runs from 1 to 50; for example, a draw of 49 gives
        // id 50.
        int notificationId = rand.nextInt(50) + 1;
        Log.i(TAG, "handleMessage:  DEVICE_ID");


        // There are three layouts. With isCustom "true", a text notification opens BackActivity.
        // Otherwise, isCustom missing included, a .png/.jpg image_url gives a big-picture
        // notification, and a message alone gives a custom RemoteViews layout.
        if ("true".equalsIgnoreCase(data.getString("isCustom"))) {

            // Without a message this branch posts nothing.
            if (data.getString("message") != null) {


                try {

                    notificationManager = (NotificationManager) mContext
                            .getSystemService(Context.NOTIFICATION_SERVICE);

                    // The extra fromNotification=true travels to BackActivity when the
                    // notification is tapped.
                    final Intent goToIntent = new Intent(GCMNotificationIntentService.this, BackActivity.class);

                    goToIntent.putExtra("fromNotification", true);
                    // (int)(Math.random()*100) gives a request code from 0 to 99; with
                    // FLAG_UPDATE_CURRENT, a PendingIntent whose code and intent match an existing
                    // one replaces that one's extras instead of creating a new one.
                    PendingIntent contentIntent = PendingIntent.getActivity(mContext,
                            (int) (Math.random() * 100), goToIntent, PendingIntent.FLAG_UPDATE_CURRENT);


                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(mContext);

                    // The message fills the title, the expanded big text and the collapsed content
                    // text; the large icon is the launcher image decoded from resources.
                    final Notification notification = mBuilder.setSmallIcon(icon)
                            .setTicker(getString(R.string.app_name)).setWhen(0)
                            .setAutoCancel(true)
                            .setContentTitle(data.getString("message"))
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(data.getString("message")))
                            .setContentIntent(contentIntent)
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setContentText(data.getString("message"))
                                .setColor(getResources().getColor(R.color.colorPrimary))
                                .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(),
                                       R.mipmap.ic_launcher))
                            .build();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mBuilder.setSmallIcon(R.mipmap.notification_icon);
                    } else {

                        mBuilder.setSmallIcon(R.mipmap.notification_icon);
                    }
                    // Assigning rather than OR-ing leaves FLAG_AUTO_CANCEL as the only flag bit,
                    // so tapping removes the notification.
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                    notificationManager.notify(notificationId, notification);


                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }

        } else {

            // The suffix test is case-sensitive: an image_url ending in ".JPG" fails here and, if
            // a message is present, falls through to the RemoteViews branch below.
            if (data.getString("message") != null && data.getString("image_url") != null && (data.getString("image_url").endsWith(".png") || data.getString("image_url").endsWith(".jpg"))) {
                try {

                    Log.v("TAG_IMAGE", "" + data.getString("message"));
                    Log.v("TAG_IMAGE", "" + data.getString("image_url"));
                    Log.v("TAG_IMAGE", "" + data.getString("play_link"));

                    String image_icon, url, app_name;

                    // icon is the URL of the large icon fetched by getBitmapFromURL; a failed
                    // fetch leaves bitmap null and the notification without a large icon.
                    image_icon = data.getString("icon");
                    app_name = data.getString("app_name");


                    NotificationCompat.BigPictureStyle notiStyle = new NotificationCompat.BigPictureStyle();
                    notiStyle.setSummaryText(data.getString("message"));
                    Bitmap bitmap = getBitmapFromURL(image_icon);

                    Bitmap bigPicture = null;
                    // If the big picture cannot be fetched, bigPicture stays null and the notification
                    // is still posted.
                    try {
                        URL url1 = new URL(data.getString("image_url"));
                        InputStream content = (InputStream) url1.getContent();
                        bigPicture = BitmapFactory.decodeStream(content);
                        content.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    notiStyle.bigPicture(bigPicture);


                    notificationManager = (NotificationManager) mContext
                            .getSystemService(Context.NOTIFICATION_SERVICE);


                    // Uri.parse throws on a null string, so a payload without play_link ends in
                    // the outer catch and posts nothing.
                    url = data.getString("play_link");
                    final Intent goToIntent1 = new Intent(Intent.ACTION_VIEW);

                    goToIntent1.setData(Uri.parse(url));
                    PendingIntent contentIntent1 = PendingIntent.getActivity(mContext,
                            (int) (Math.random() * 100), goToIntent1, PendingIntent.FLAG_UPDATE_CURRENT);


                    NotificationCompat.Builder mBuilder1 = new NotificationCompat.Builder(mContext);
                    // setStyle is called twice, and the second call with the BigPictureStyle
                    // replaces the BigTextStyle, so the expanded view shows the picture with the
                    // message as summary text; ticker and title both come from app_name.
                    final Notification notification1 = mBuilder1.setSmallIcon(R.mipmap.notification_icon)
                            .setTicker(app_name).setWhen(0)
                            .setAutoCancel(true)
                            .setContentTitle(app_name)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(data.getString("message")))
                            .setContentIntent(contentIntent1)
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setContentText(data.getString("message"))
                                .setColor(getResources().getColor(R.color.colorPrimary))
                                .setLargeIcon(bitmap)
                            .setStyle(notiStyle).build();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mBuilder1.setSmallIcon(R.mipmap.notification_icon);
                    } else {

                        mBuilder1.setSmallIcon(R.mipmap.notification_icon);
                    }

                    notification1.flags = Notification.FLAG_AUTO_CANCEL;
                    notificationManager.notify(notificationId, notification1);


                } catch (Throwable th) {
                    th.printStackTrace();

                }

            } else if (data.getString("message") != null) {
                String url;

                RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_layout);

                try {

                    Log.v("TAG_IMAGE", "" + data.getString("message"));
                    Log.v("TAG_IMAGE", "" + data.getString("icon"));
                    Log.v("TAG_IMAGE", "" + data.getString("play_link"));
                    Log.v("TAG_IMAGE", "" + data.getString("app_name"));

                    String image_icon, app_name, message;

                    image_icon = data.getString("icon");
                    app_name = data.getString("app_name");
                    message = data.getString("message");
                    Bitmap bitmap = getBitmapFromURL(image_icon);


                    // The left image is the downloaded icon, which may be null; the right image is
                    // always the bundled download resource.
                    remoteViews.setImageViewBitmap(R.id.imagenotileft, bitmap);
                    remoteViews.setImageViewResource(R.id.imagenotiright, R.mipmap.download);
                    remoteViews.setTextViewText(R.id.title, app_name);
                    remoteViews.setTextViewText(R.id.text, message);


                    url = data.getString("play_link");
                    final Intent goToIntent1 = new Intent(Intent.ACTION_VIEW);

                    goToIntent1.setData(Uri.parse(url));


                    // The request code is fixed at 0 here, but PendingIntents still stay distinct
                    // for different play_link values, because intent matching compares the data
                    // Uri.
                    PendingIntent pIntent = PendingIntent.getActivity(this, 0, goToIntent1, PendingIntent.FLAG_UPDATE_CURRENT);


                    // setContent makes the RemoteViews the collapsed view; unlike the other
                    // branches, no sound, colour or when value is set.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                            .setSmallIcon(R.mipmap.notification_icon)
                            .setTicker(app_name)
                            .setAutoCancel(true)
                            .setContentIntent(pIntent)
                            .setContent(remoteViews);

                    // A local manager is used here instead of the notificationManager field that
                    // the other branches set.
                    NotificationManager notificationmanager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationmanager.notify(notificationId, builder.build());


                } catch (Throwable th) {
                    th.printStackTrace();

                }


            }
        }
    }

    /**
     * Returns the bitmap decoded from the second of two requests to strURL; the first response is
     * decoded and dropped. Gives null on an IOException, which includes a malformed URL, or when
     * the body does not decode as an image.
     */
    public Bitmap getBitmapFromURL(String strURL) {
        try {
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();

            HttpURLConnection connection2 = (HttpURLConnection) url.openConnection();
            InputStream in = connection2.getInputStream();
            Bitmap bmp = BitmapFactory.decodeStream(in);
            in.close();
            connection2.disconnect();

            return bmp;

        } catch (IOException e) {
            Log.i("vv", "getBitmapFromURL: " + e);
            e.printStackTrace();

        }
        return null;
    }

}
