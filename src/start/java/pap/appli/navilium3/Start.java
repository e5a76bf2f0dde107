/*
 * Starts a local AppServer on the port given by the system property server.port and points the
 * app's server and directions URLs at it. It then launches ActivityMain, waits for the home
 * gallery to finish loading, and runs seven more seconds of main-looper time. After that it prints
 * the toolbar title, the visible drawer items, the photo count, the splash state, the latest toast
 * and any activity opened over the screen. Finally it draws the window into target/start.png and
 * stops the server.
 */
package pap.appli.navilium3;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubserver.AppServer;

/**
 * The app's start under Robolectric, its host here (README: the start command): the server
 * stand-in on a free loopback port, then ActivityMain as the launcher starts it. Prints what the
 * first screen shows and writes it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        // Integer.getInteger gives 0 when the property is unset, and port 0 lets the server take
        // any free port, so the real address is always read back through server.url().
        AppServer server = new AppServer().start(Integer.getInteger("server.port", 0));
        // Set before Host.launch, so the first requests the screen sends already reach this
        // server.
        CONST.URL.SERVER = server.url();
        CONST.URL.DIRECTIONS = server.url() + "/directions";
        System.out.println("server stand-in: " + server.url());

        ActivityMain main = Host.launch(null).get();
        FragmentHome home = (FragmentHome) main.currentFragment;
        Host.idleUntil(() -> !home.gallery.isLoading);
        // Lets tasks posted with a delay of up to seven seconds run before the state below is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));

        System.out.println("toolbar: " + main.getSupportActionBar().getTitle());
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < main.navigation.getMenu().size(); i++) {
            MenuItem item = main.navigation.getMenu().getItem(i);
            // Hidden items are skipped; the checked one is bracketed and the others are followed
            // by " | ", e.g. checked Accueil then Recherche gives "[Accueil] Recherche | ".
            if (item.isVisible()) items.append(item.isChecked() ? "[" + item.getTitle() + "] " : item.getTitle() + " | ");
        }
        System.out.println("drawer: " + items);
        System.out.println("home gallery: " + home.gallery.images.size() + " photos");
        System.out.println("splash: " + (main.splashView.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        System.out.println("message: " + ShadowToast.getTextOfLatestToast());
        // Null when the app started no activity, which prints as "nothing".
        Object next = shadowOf(main).getNextStartedActivity();
        System.out.println("opened over it: " + (next == null ? "nothing" : next));

        View root = main.getWindow().getDecorView();
        // With the w360dp-h640dp-xhdpi qualifier and xhdpi's density of 2, the window is about 720
        // by 1280 pixels.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The path is relative to the working directory, and the target folder must already exist;
        // PNG is lossless, so the quality of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
        server.stop();
    }
}
