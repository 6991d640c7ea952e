/*
 * Runs the app once under Robolectric with native graphics and keeps a record of where it lands.
 * The backend is started once for the class. The test then either registers a new user through the
 * screens or launches the launcher activity and follows it onward. It prints the final activity's
 * class and screen text, then draws the window's decor view into a PNG.
 */
package be.mt.fourtalk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as its host would (README: the start command): the backend stand-in, then the Application
 * named in the manifest, then the MAIN/LAUNCHER activity and whatever it leads to. Prints what the screen shows
 * and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @BeforeClass
    public static void backend() {
        Host.backend();
    }

    @Test
    public void start() throws Exception {
        Activity activity;
        // When the start.register system property is absent, the launch-and-follow branch runs
        // instead; start.phone falls back to a fixed number when only the e-mail is given.
        String email = System.getProperty("start.register");
        if (email != null) {
            // -Dstart.register=<email> -Dstart.phone=<digits>: a new user registers through the screens first
            Host.grantCallAndContactPermissions();
            activity = Host.registerToMainScreen(email, System.getProperty("start.phone", "32470000099"));
        } else {
            activity = Host.launch();
            System.out.println("launcher: " + activity.getClass().getName());
            // The activity Host.follow returns replaces the launcher, so the screen printed and
            // saved below is the one the launcher led to.
            activity = Host.follow(10000);
        }
        Host.idle(200);
        System.out.println("screen: " + activity.getClass().getName() + "\n" + Host.screen(activity));
        View v = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; Bitmap.createBitmap throws if the width
        // or height is zero.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        // FileOutputStream throws if the target directory does not exist, so the test fails rather
        // than skipping the PNG.
        try (FileOutputStream o = new FileOutputStream("target/screen.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("saved target/screen.png");
    }
}
