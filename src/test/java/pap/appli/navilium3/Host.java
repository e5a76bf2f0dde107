package pap.appli.navilium3;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;

import com.android.volley.RequestQueue;
import com.facebook.AccessToken;
import com.facebook.internal.FacebookInitProvider;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The host's part of a start, as Android does it: the manifest's providers first, then the
 * launcher intent. Also clears the static state a previous test left in this class loader.
 */
final class Host {
    private Host() { }

    static void reset() {
        clear(WorkManagerImpl.class, "sDelegatedInstance", "sDefaultInstance");
        clear(Trackers.class, "sInstance"); // the network state an earlier test's app saw
        clear(AppInitializer.class, "sInstance");
        try {
            // requests of an earlier test must not answer into this one
            Field f = RequestManager.class.getDeclaredField("queue");
            f.setAccessible(true);
            RequestQueue queue = (RequestQueue) f.get(null);
            if (queue != null) {
                queue.cancelAll(request -> true);
                queue.stop();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        clear(RequestManager.class, "queue", "imageLoader");
        try { // FileProvider keeps the earlier test's directories
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        clear(Utils.class, "loadingDialog");
        SessionManager.instance = null;
        try {
            Field repeating = FragmentLogin.class.getDeclaredField("bRepeating");
            repeating.setAccessible(true);
            repeating.setBoolean(null, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        GPSManager.instance = null;
        GlobalEvents.PHOTO_DELETED.deleteObservers();
        GlobalEvents.PHOTO_MODIFIED.deleteObservers();
        SearchParams.global = new SearchParams();
        SearchParams.bFromSearch = SearchParams.bFromPhoto = false;
    }

    static void clear(Class<?> c, String... names) {
        try {
            for (String name : names) {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts ActivityMain with intent (null: the launcher's) after the providers. */
    static ActivityController<ActivityMain> launch(Intent intent) {
        reset();
        // as on a device, the app runs in the process named after its package
        ShadowApplication.setProcessName("pap.appli.navilium3");
        RuntimeEnvironment.getApplication().getApplicationInfo().processName = "pap.appli.navilium3";
        Robolectric.setupContentProvider(InitializationProvider.class, "pap.appli.navilium3.androidx-startup");
        Robolectric.setupContentProvider(FacebookInitProvider.class, "pap.appli.navilium3.FacebookInitProvider");
        AccessToken.setCurrentAccessToken(null); // the SDK keeps it in a static
        if (intent == null)
            intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage("pap.appli.navilium3");
        return Robolectric.buildActivity(ActivityMain.class, intent).setup();
    }

    /** Runs the main looper until condition holds (10 s at most). */
    static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // a frame's worth of clock: layout passes and short delays run as on a device
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(2); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
