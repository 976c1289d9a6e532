package com.brarinor.saintgobain;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import com.brarinor.standin.StandInServer;
import com.squareup.picasso.PicassoProvider;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
        // Robolectric installs no manifest providers by itself; Picasso's gives Picasso.get() its context.
        Robolectric.setupContentProvider(PicassoProvider.class);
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
    public static String awaitDialog() throws InterruptedException {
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

    /** Types into a text field of the activity. */
    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The main looper is paused under Robolectric: idle it until the background work has posted its result. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out; the stand-in saw " + StandInServer.requests);
            }
            Thread.sleep(20);
        }
    }
}
