/*
 * Starts the activity named by the screen system property through its manifest LAUNCHER intent and
 * lets its services run for three seconds. It then draws the window at a fixed 720 by 1280 into a
 * PNG under target/screens and prints each shown, non-empty text in the view tree.
 */
package com.mivorio.dev842139.app998839;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts one LAUNCHER screen, as the launcher does, and shows it:
 * mvn -B test -Dtest=Launch -Dscreen=Website755572
 * The window is written to target/screens/SCREEN.png and its texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void launch() throws Exception {
		String screen = System.getProperty("screen", "Website755572");
		ScreenHost host = new ScreenHost();
		// Class.forName throws when the package holds no class of that simple name.
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + screen);
		final Activity activity = host.launch(cls, host.launcherIntent(cls)).get();
		// Gives the screen's services time to bring its content, as on a device.
		long end = System.currentTimeMillis() + 3000;
		// A wall-clock loop: each step forwards started services and idles the main looper, and
		// the sleep leaves time to their worker threads.
		while (System.currentTimeMillis() < end) {
			host.step();
			Thread.sleep(10);
		}

		View decor = activity.getWindow().getDecorView();
		// EXACTLY specs fix the size at 720 by 1280 whatever the display metrics, unlike
		// ScreenHost.layout, which reads them.
		decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 720, 1280);
		Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File out = new File("target/screens/" + screen + ".png");
		out.getParentFile().mkdirs();
		try (FileOutputStream stream = new FileOutputStream(out)) {
			// PNG is lossless, so the quality value has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("Screen " + screen + " drawn to " + out);
		printTexts(decor);
	}

	/**
	 * A depth-first walk; isShown also requires every ancestor to be visible, so texts inside
	 * hidden containers are skipped.
	 */
	private static void printTexts(View view) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
