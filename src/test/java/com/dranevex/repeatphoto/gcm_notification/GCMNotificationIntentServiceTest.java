/*
 * Tests push notifications end to end under Robolectric. A local HTTP server, started before and
 * stopped after each test, serves PNGs of any requested size. push() sends a GCM-shaped broadcast
 * and checks the wake lock around the service run. tap() fires a notification's content intent.
 * Each test then checks the title, text, picture or custom layout, and where the tap leads.
 */
package com.dranevex.repeatphoto.gcm_notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.repeatphoto.MainActivity2;
import com.dranevex.repeatphoto.R;
import com.dranevex.repeatphoto.activity.BackActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GCMNotificationIntentServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String images;

    /** Serves /WxH.png, a PNG of that size, from 127.0.0.1. */
    @Before
    public void serveImages() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when images is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Slashes, lowercase letters and dots are blanked, then the result is trimmed and
            // split: /300x150.png becomes " 300 150    " and then 300 and 150. The extension is
            // ignored, so a .gif path still gets a PNG.
            String[] size = exchange.getRequestURI().getPath().replaceAll("[/a-z.]", " ").trim().split(" ");
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            Bitmap.createBitmap(Integer.parseInt(size[0]), Integer.parseInt(size[1]),
                    Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            // The length is known in advance because the PNG is built in memory first.
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream body = exchange.getResponseBody()) {
                png.writeTo(body);
            }
        });
        server.start();
        images = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Broadcasts a push with these fields, runs the service it starts and returns what was posted. */
    private List<Notification> push(String... fields) {
        // Shaped like a delivered push: the GCM receive action, with the app's package as
        // category.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        // fields alternate name and value; an odd count throws on the missing value.
        for (int i = 0; i < fields.length; i += 2) {
            push.putExtra(fields[i], fields[i + 1]);
        }
        app.sendBroadcast(push);
        // Broadcasts are delivered on the main looper, so idling runs the receiver before the wake
        // lock is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Intent started = shadowOf(app).getNextStartedService();
        // Calls onHandleIntent directly with the started intent, so the downloads and posting are
        // done when it returns.
        Robolectric.buildService(GCMNotificationIntentService.class, started).create().get().onHandleIntent(started);
        // A released lock shows the service let go of the receiver's wake lock.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private Intent tap(Notification notification) throws Exception {
        // Sending the PendingIntent starts its activity, which Robolectric records on the
        // application.
        notification.contentIntent.send();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void customMessageTapOpensBackActivityWhichGoesHome() throws Exception {
        // A custom push uses message as both the title and the text.
        Notification posted = push("isCustom", "true", "message", "Hello").get(0);
        assertEquals("Hello", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello", posted.extras.getString(Notification.EXTRA_TEXT));
        Intent opened = tap(posted);
        assertTrue(opened.getBooleanExtra("fromNotification", false));
        // Built from the tapped intent, BackActivity must start the home screen and finish.
        BackActivity back = Robolectric.buildActivity(BackActivity.class, opened).setup().get();
        assertEquals(MainActivity2.class.getName(), shadowOf(back).getNextStartedActivity().getComponent().getClassName());
        assertTrue(back.isFinishing());
    }

    @Test
    public void imageMessageTapOpensPlayLinkWithDownloadedPicture() throws Exception {
        // A .png image_url posts the downloaded picture; its 300x150 size matches what the server
        // sent, so the picture is not resized.
        Notification posted = push("isCustom", "false", "message", "New app", "image_url", images + "300x150.png",
                "icon", images + "40x30.png", "play_link", "market://details?id=app", "app_name", "App").get(0);
        assertEquals("App", posted.extras.getString(Notification.EXTRA_TITLE));
        Bitmap picture = (Bitmap) posted.extras.get(Notification.EXTRA_PICTURE);
        assertEquals(300, picture.getWidth());
        assertEquals(150, picture.getHeight());
        // The icon URL becomes the large icon, at its served size of 40x30.
        Bitmap largeIcon = ((BitmapDrawable) posted.getLargeIcon().loadDrawable(app)).getBitmap();
        assertEquals(40, largeIcon.getWidth());
        assertEquals(30, largeIcon.getHeight());
        Intent opened = tap(posted);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("market://details?id=app"), opened.getData());
    }

    @Test
    public void plainMessageShowsCustomLayoutAndTapOpensPlayLink() throws Exception {
        // Apart from the icon size, only image_url's extension differs from the previous test, and
        // the server still sends a PNG; yet the custom layout is posted here.
        Notification posted = push("isCustom", "false", "message", "New app", "image_url", images + "300x150.gif",
                "icon", images + "64x48.png", "play_link", "market://details?id=app", "app_name", "App").get(0);
        assertEquals(R.layout.notification_layout, posted.contentView.getLayoutId());
        View shown = posted.contentView.apply(app, new FrameLayout(app));
        assertEquals("App", ((TextView) shown.findViewById(R.id.title)).getText().toString());
        assertEquals("New app", ((TextView) shown.findViewById(R.id.text)).getText().toString());
        Bitmap icon = ((BitmapDrawable) ((ImageView) shown.findViewById(R.id.imagenotileft)).getDrawable()).getBitmap();
        assertEquals(64, icon.getWidth());
        assertEquals(48, icon.getHeight());
        // The right-hand image comes from the download mipmap, not from a fetched file.
        assertEquals(R.mipmap.download, shadowOf(((ImageView) shown.findViewById(R.id.imagenotiright)).getDrawable()).getCreatedFromResId());
        Intent opened = tap(posted);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("market://details?id=app"), opened.getData());
    }

    @Test
    public void pushWithoutMessageOrIsCustomIsHandledAndReleasesWakeLock() {
        // A custom push with no message posts nothing, and push() still confirms that the wake
        // lock was released.
        assertTrue(push("isCustom", "true").isEmpty());
        // Without isCustom and image_url the push still gets the custom layout; get(0) is this
        // push's notification because the first push posted none.
        assertEquals(R.layout.notification_layout, push("message", "Hello", "play_link", "market://details?id=app").get(0).contentView.getLayoutId());
    }
}
