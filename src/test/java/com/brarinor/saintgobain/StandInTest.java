package com.brarinor.saintgobain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import com.android.volley.NetworkDispatcher;
import com.brarinor.standin.StandInServer;
import com.squareup.picasso.PicassoProvider;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Base of the tests: the stand-in server runs once per JVM and is back at its seed data before each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

    /**
     * Retrofit takes its Android platform, which delivers callbacks on the main thread, only on a VM
     * named Dalvik; under Robolectric's JVM it would call back on OkHttp's thread. Let it load as on a device.
     */
    @BeforeClass
    public static void retrofitAsOnAndroid() throws Exception {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform");
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    @Before
    public void startStandIn() throws Exception {
        StandInServer.start();
        // Robolectric installs no manifest providers by itself: Picasso's gives Picasso.get() its context, and the
        // FileProvider serves the photos the screens take.
        Robolectric.setupContentProvider(PicassoProvider.class);
        Robolectric.buildContentProvider(FileProvider.class).create(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveContentProvider("com.brarinor.saintgobain.fileprovider", PackageManager.GET_META_DATA));
        // FileProvider keeps its roots in a static cache, which would point into an earlier test's storage.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Opens the screen that {@code from} started last, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    /** The message of the dialog shown last, or null when none is showing. */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Waits for a dialog and returns its message. */
    public static String awaitDialog() throws Exception {
        idleUntil(() -> dialogMessage() != null);
        return dialogMessage();
    }

    /** Lays a list out tall enough for every row and returns the row's view. */
    public static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Taps the screen's image control. The picker offers a gallery app, and the activity result
     * stands in for it: a picked image, or with {@code camera} a photo written where the capture
     * intent asked and a result without data. Waits until the screen has its compressed copy.
     */
    public static void pickImage(Activity screen, int viewId, boolean camera) throws Exception {
        offerGallery(screen);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.findViewById(viewId).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        Bitmap image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(screen.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        File photo = new File(screen.getExternalFilesDir(Environment.DIRECTORY_DCIM), "SG_Invoice.jpg");
        if (camera) {
            Files.write(photo.toPath(), png.toByteArray());
        }
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, camera ? null : new Intent().setData(picked));
        // compressImageFile writes a JPEG: over the photo, or as a new file in the cache for a picked image.
        File[] cache = screen.getCacheDir().listFiles((dir, name) -> name.startsWith("IMG_"));
        idleUntil(() -> screen.getCacheDir().listFiles((dir, name) -> name.startsWith("IMG_")).length > cache.length
                || camera && photo.length() > 0 && Files.readAllBytes(photo.toPath())[0] == (byte) 0xFF);
        idleUntil(() -> screen.findViewById(R.id.progressView).getVisibility() == View.GONE);
    }

    /** Installs a gallery app, which the image picker offers. */
    static void offerGallery(Activity screen) {
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "Gallery";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), gallery);
    }

    /** Takes the device off line: no active network. */
    public static void offline() {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    /** Volley's network dispatcher threads still running: each request queue starts four. */
    public static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
    }

    /** Lets answers that are on their way arrive: half a second of the main looper. */
    public static void settle() throws Exception {
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Taps the screen's image control without the permissions, then answers the request: granted,
     * the picker must open for its result; refused for good, "Yes" must open this app's settings.
     */
    public static void answerPermissions(Activity screen, int viewId) {
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        offerGallery(screen);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(asked);
        screen.findViewById(viewId).performClick();
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        screen.onRequestPermissionsResult(1, asked, new int[] {0, 0, 0});
        assertEquals(100, shadowOf(screen).getNextStartedActivityForResult().requestCode);

        screen.onRequestPermissionsResult(1, asked, new int[] {-1, -1, -1});
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", screen.getPackageName(), null), settings.getData());
    }

    /** Types into a text field of the activity. */
    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** A condition that may read files. */
    public interface Check {
        boolean done() throws Exception;
    }

    /** The main looper is paused under Robolectric: idle it until the background work has posted its result. */
    public static void idleUntil(Check done) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.done()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out; the stand-in saw " + StandInServer.requests);
            }
            Thread.sleep(20);
        }
    }
}
