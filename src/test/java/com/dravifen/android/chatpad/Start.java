/*
 * Launches the app as the launcher would, with MainService already started. The package's launch
 * intent names the first activity, which is built and set up. Without the account property it
 * stops at the login screen. With it, it signs in and waits until every buddy row has a state
 * icon. It then prints the title, the LED's resource name and each buddy, and renders the window's
 * decor view to a PNG.
 */
package com.dravifen.android.chatpad;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.googlecode.evtevik.panels.MainScreen;

import java.io.FileOutputStream;
import java.util.stream.IntStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does at launch, on Robolectric: the launcher activity of the
 * manifest, with MainService run by AppHost. Given -Daccount and -Dpassword, it signs in, prints
 * the buddy list and saves a screenshot of it in target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		host.startService();
		Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
		// The activity class comes from the launch intent, so the run follows whichever activity
		// the manifest marks as launcher.
		Activity login = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().get();
		String account = System.getProperty("account");
		if (account == null) {
			System.out.println("Started " + login.getLocalClassName() + "; give -Daccount and -Dpassword to sign in.");
			return;
		}
		((TextView) login.findViewById(R.id.etUsername)).setText(account);
		((TextView) login.findViewById(R.id.etPassword)).setText(System.getProperty("password", ""));
		login.findViewById(R.id.bLogin).performClick();
		MainScreen main = host.startedActivity(MainScreen.class);
		ListView buddies = (ListView) main.findViewById(R.id.ListViewBuddies);
		// Ready only when there is at least one buddy, every item has a child view and each row's
		// state icon has a drawable. The printout then covers every buddy with its state.
		host.waitUntil("the buddy list", () -> buddies.getCount() > 0 && buddies.getChildCount() == buddies.getCount()
				&& IntStream.range(0, buddies.getChildCount()).allMatch(i ->
						((ImageView) buddies.getChildAt(i).findViewById(R.id.ivBuddyState)).getDrawable() != null));
		System.out.println("Signed in as " + main.getTitle() + ", connection: "
				+ RuntimeEnvironment.getApplication().getResources().getResourceEntryName(Screens.led(main)));
		for (int i = 0; i < buddies.getChildCount(); i++) {
			View row = buddies.getChildAt(i);
			System.out.println("  " + ((TextView) row.findViewById(R.id.text_username)).getText() + " ["
					+ resourceName(((ImageView) row.findViewById(R.id.ivBuddyState)).getDrawable()) + "] "
					+ ((TextView) row.findViewById(R.id.tvStatus)).getText());
		}
		// The target directory must exist, or FileOutputStream throws. try-with-resources closes
		// the file even if compress fails.
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			Screens.render(main.getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screenshot.png");
		host.stop();
	}

	/**
	 * Maps a drawable back to its resource entry name, such as led_green, through the id its
	 * shadow recorded.
	 */
	private static String resourceName(Drawable drawable) {
		return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(Screens.drawableId(drawable));
	}
}
