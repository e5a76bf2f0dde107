package pap.appli.navilium3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import com.android.volley.RequestQueue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.AppServer;

/**
 * Tests of jobs that reach the server: each test gets its own server stand-in, and the app is
 * pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    AppServer server;
    ActivityMain main;

    @Before
    public void startServer() throws Exception {
        server = new AppServer().start(0);
        CONST.URL.SERVER = server.url();
        CONST.URL.DIRECTIONS = server.url() + "/directions";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    ActivityMain launch() {
        return main = Host.launch(null).get();
    }

    /** A server call made by another device (JSON in, JSON out). */
    JSONObject post(String path, Object... keysAndValues) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/" + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(js.make(keysAndValues).toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** A JPEG of w x h pixels of one colour, as a camera would give. */
    static byte[] jpeg(int w, int h, int rgb) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /**
     * Uploads a photo for the session msid, as the upload screen does; year "" leaves it undated,
     * loc "" unlocated. Returns the new image.
     */
    JSONObject upload(String msid, String caption, String year, String loc) throws Exception {
        String b = "----b" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String[] fields = {"MSID", msid, "caption", caption, "year", year, "month", "5", "loc", loc,
                "category", "paysage", "angle", "0", "credits", "", "filename", "image.jpg"};
        for (int i = 0; i < fields.length; i += 2)
            body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"userImage\"; filename=\"image.jpg\"\r\n"
                + "Content-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(jpeg(400, 300, 0x3366AA));
        body.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/map/uploadImage_mobile").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
        try (OutputStream out = c.getOutputStream()) { body.writeTo(out); }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Registers a mail account and returns its session. */
    JSONObject signUp(String first, String last, String email, String pass) throws Exception {
        post("login/register", "fname", first, "lname", last, "email", email, "pass", pass);
        return post("login/signin", "login", email, "pass", pass);
    }

    /** Ana's mail account, logged in on a started app. */
    void launchAsAna() throws Exception {
        signUp("Ana", "Dupont", "ana@example.org", "secret1");
        launch();
        logIn("ana@example.org", "secret1");
    }

    /** Logs in through the app's session, as the login screen does. */
    void logIn(String email, String pass) {
        SessionManager.instance.tryConnect(main, email, pass, null);
        Host.idleUntil(() -> SessionManager.instance.isLoggedIn());
    }

    void idle() {
        Host.idleUntil(() -> true);
    }

    void click(View v) {
        v.performClick();
        idle();
    }

    <T extends MainFragmentBase> T current(Class<T> type) {
        idle();
        return type.cast(main.currentFragment);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Runs action, then waits for the toast it leads to and returns it. */
    static String toastAfter(Runnable action) {
        int before = ShadowToast.shownToastCount();
        action.run();
        Host.idleUntil(() -> ShadowToast.shownToastCount() > before);
        return toast();
    }

    static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog ? (AlertDialog) d : null;
    }

    static void confirm() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> true);
    }

    /** Taps the dialog's positive button and runs only the tap: no reply to what it sends is handled yet. */
    static void confirmOnly() {
        AlertDialog ask = dialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        while (ask.isShowing()) shadowOf(Looper.getMainLooper()).runOneTask();
    }

    /** Runs the main looper until every request the app sent is answered and its reply handled. */
    static void allAnswered() {
        try {
            Field queue = RequestManager.class.getDeclaredField("queue");
            queue.setAccessible(true);
            Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
            current.setAccessible(true);
            Set<?> pending = (Set<?>) current.get(queue.get(null));
            Host.idleUntil(() -> { synchronized (pending) { return pending.isEmpty(); } });
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The first view of the type inside root. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** Waits for the gallery's items to be laid out, then taps item i. */
    void open(ImagesGallery gallery, int i) {
        Host.idleUntil(() -> gallery.images.size() > i && gallery.grid.findViewHolderForAdapterPosition(i) != null
                && gallery.grid.findViewHolderForAdapterPosition(i).getItemViewType() == 0);
        click(gallery.grid.findViewHolderForAdapterPosition(i).itemView);
    }

    /** The device's last known GPS position. */
    static void deviceAt(double lat, double lng) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    void select(int navItem) {
        main.navigation.getMenu().performIdentifierAction(navItem, 0);
        idle();
    }

}
