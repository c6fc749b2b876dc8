/*
 * Walks the app's screens breadth first under Robolectric: a queue of intents starts with the
 * splash screen, each polled intent is built into a live activity, and the intents that activity
 * starts are appended to the queue. At most ten screens are visited. The cloud server is started
 * and its URL handed to NetworkApi before any activity is built.
 */
package com.valbevan.vssmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cloudstub.CloudServer;

import com.valbevan.vssmobile.http.NetworkApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Starts the app as a phone would: the cloud stand-in runs on 127.0.0.1 and the app's server setting
 * points at it; SplashActivity is launched and every screen it opens is followed. Each screen's visible
 * texts are printed and a PNG of it is saved under target/screens/.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		// start() binds a port the system picks on each run, so the URL is only known after this
		// call.
		String url = CloudServer.start();
		NetworkApi.setServerUrls(url, url, "127.0.0.1");
		System.out.println("cloud stand-in at " + url);
		File dir = new File("target/screens");
		dir.mkdirs();
		Deque<Intent> toOpen = new ArrayDeque<Intent>();
		toOpen.add(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
		// n numbers screens from 1. The bound of 10 also ends the walk when screens keep opening
		// each other: two activities that start one another would otherwise never empty the queue.
		for (int n = 1; !toOpen.isEmpty() && n <= 10; n++) {
			Intent intent = toOpen.poll();
			// Every queued intent has a component, because intents without one are dropped below,
			// so getComponent() is never null here.
			Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// setup() runs create, start, postCreate, resume and visible, so the views exist
			// before the wait below.
			Activity screen = Robolectric.buildActivity(c, intent).setup().get();
			// For three seconds of wall-clock time the main looper is drained every 50 ms, so
			// posted work and callbacks from background threads run before the texts are read and
			// the screen is drawn.
			long end = System.currentTimeMillis() + 3000;
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
			System.out.println("== screen " + n + ": " + c.getSimpleName());
			View root = screen.getWindow().getDecorView();
			printTexts(root);
			// The decor view is measured and laid out by hand at exactly 480×800, so every PNG has
			// the same size.
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// For example, the first screen gives 1-SplashActivity.png.
			File png = new File(dir, n + "-" + c.getSimpleName() + ".png");
			FileOutputStream out = new FileOutputStream(png);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("   saved " + png.getPath());
			// Each call removes the intent it returns from the shadow's record, so this loop
			// collects every start made by this screen. Implicit intents have no component and
			// cannot be built, so they are skipped.
			for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
				if (next.getComponent() != null) {
					toOpen.add(next);
				}
			}
		}
		CloudServer.stop();
	}

	/**
	 * Depth first over the view tree. A view that is not VISIBLE returns at once, so no text
	 * inside a hidden or gone container is printed.
	 */
	private static void printTexts(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("   " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printTexts(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
