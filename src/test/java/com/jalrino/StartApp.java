/*
 * start() follows a chain of at most three screens from the launcher activity. It builds each
 * screen from the previous one's next started intent and hands it to show(). show() prints the
 * screen's visible text tree and any dialog still showing, then renders its decor view to a
 * bitmap. print() walks the view tree depth first.
 */
package com.jalrino;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalrino.testsupport.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import standin.StandInServer;

/**
 * The app's start, as a tap on its icon: the stand-in server runs on a loopback port with the
 * app's server setting pointed at it, Robolectric creates the Application and launches the
 * manifest's MAIN/LAUNCHER activity (and any screen that opens on top of it), and each screen is
 * printed and saved as a PNG under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		StandInServer server = TestSupport.startServer();
		try {
			// Restricts resolution to this app's package; the first matching activity is launched.
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
			Intent intent = launch.setClassName(launchers.get(0).activityInfo.packageName, launchers.get(0).activityInfo.name);
			// Stops after three screens, or earlier when a screen starts nothing and the next
			// intent is null.
			for (int screen = 1; intent != null && screen <= 3; screen++) {
				// asSubclass fails at once if the component is not an Activity.
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				Activity activity = Robolectric.buildActivity(type, intent).setup().get();
				TestSupport.idle();
				show(activity, screen);
				intent = shadowOf(activity).getNextStartedActivity();
			}
		} finally {
			// Stops the server even when a screen fails to build.
			server.stop();
		}
	}

	private static void show(Activity activity, int screen) throws Exception {
		System.out.println("== Screen " + screen + ": " + activity.getClass().getName() + "  title: " + activity.getTitle());
		View root = activity.getWindow().getDecorView();
		print(root);
		// Only the latest dialog is checked, and only if it is still showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("  dialog:");
			print(dialog.getWindow().getDecorView());
		}
		File dir = new File("target/screens");
		dir.mkdirs();
		// Files are named "<screen number>-<activity simple name>.png", so screens of the same
		// class at different steps do not collide.
		File file = new File(dir, screen + "-" + activity.getClass().getSimpleName() + ".png");
		// Bitmap.createBitmap rejects a zero width or height, so an unlaid-out root still yields a
		// 1×1 image.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		try {
			// The quality argument has no effect on PNG, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		System.out.println("  saved " + file.getPath());
	}

	private static void print(View view) {
		// A view that is not VISIBLE is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Button is tested before TextView because Button extends TextView; TextViews with empty
		// text print nothing.
		if (view instanceof Button) {
			Button button = (Button) view;
			System.out.println("  [button" + (button.isEnabled() ? "" : ", disabled") + "] " + button.getText());
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
