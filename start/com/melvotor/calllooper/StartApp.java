/*
 * Launches the activity named by the package's launch intent, walks the decor view depth-first to
 * list the app's own views, then draws that same decor view into a bitmap saved as a PNG. Both the
 * listing and the screenshot read the view tree only after setup has laid it out, so the window
 * already has a real size.
 */
package com.melvotor.calllooper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import host.AppRunner;

/**
 * Starts the app under Robolectric as the phone's launcher does (the package's launch intent),
 * prints each visible view of the home screen with its id and text, and writes a screenshot to
 * target/home.png. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The manifest must declare a launcher activity; getLaunchIntentForPackage gives null
		// otherwise, and the next step then fails.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// setup() runs create, start, postCreate and resume and makes the window visible, which is
		// what gives the decor view the width and height the bitmap uses below.
		Activity home = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		View screen = home.getWindow().getDecorView();
		System.out.println("Screen: " + home.getTitle());
		print(screen);

		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		// The target directory must already exist, or the stream fails to open.
		try (FileOutputStream out = new FileOutputStream("target/home.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/home.png");
	}

	private static void print(View view) {
		// isShown is false when this view or any ancestor is not visible, so a hidden subtree is
		// skipped whole.
		if (!view.isShown()) {
			return;
		}
		// Framework ids live in package 0x01, so only ids above 0x01ffffff, such as the app's 0x7f
		// ones, are printed; children are walked either way.
		if (view.getId() != View.NO_ID && view.getId() > 0x01ffffff) {
			String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
			System.out.println(view.getResources().getResourceEntryName(view.getId()) + " ("
					+ view.getClass().getSimpleName() + ")" + text);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
