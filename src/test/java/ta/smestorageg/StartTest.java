/*
 * Builds the splash activity as the launcher would, advances the main looper, and takes the login
 * screen it starts. The login view tree is laid out at 480 by 800, drawn into a bitmap saved as a
 * PNG, and its texts are printed and checked for the log-in label. Native graphics mode makes the
 * drawing produce real pixels.
 */
package ta.smestorageg;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import ta.smestorageg.forms.LoginForm;
import ta.smestorageg.forms.SplashForm;

/**
 * The README's start command: the launcher as a user meets it, the splash and then the login
 * screen, whose texts are printed and whose picture is saved as target/login-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestBase {

	@Test
	public void launcherShowsLoginScreen() throws Exception {
		SplashForm splash = Robolectric.buildActivity(SplashForm.class).setup().get();
		// Idling runs the work posted to the main looper that falls due within 3.6 seconds, which
		// must include starting the login screen for startNext to find it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
		LoginForm login = startNext(splash);

		View root = login.getWindow().getDecorView();
		// The decor view is never shown in a real window, so it is measured and laid out by hand
		// at exactly 480x800; without this it would draw at zero size.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/login-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		List<String> shown = texts(root);
		System.out.println("Server stand-in: " + serverAddress());
		System.out.println("Login screen shows: " + shown);
		System.out.println("Picture: " + png.getAbsolutePath());
		assertTrue(shown.contains(login.getString(R.string.LogIn)));
	}
}
