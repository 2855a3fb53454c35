package com.calrovio.epub.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Runs the app as Android would: the permissions of the manifest granted as at install, activities
 * driven through their lifecycle on the main looper, and every activity that the app starts
 * followed, so the one in front is the one the user would see.
 */
public final class AppDriver {

	public final Application app = RuntimeEnvironment.getApplication();
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

	public AppDriver() throws Exception {
		// the device's shared storage, where the app keeps its books
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		if (info.requestedPermissions != null) {
			shadowOf(app).grantPermissions(info.requestedPermissions);
		}
	}

	/** Starts an activity from an intent that names its class, as the system would. */
	public Activity start(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
		if (!stack.isEmpty()) {
			Activity top = front();
			if (!top.isFinishing()) {
				stack.get(stack.size() - 1).pause();
			}
		}
		stack.add(controller);
		controller.setup();
		return controller.get();
	}

	public Activity front() {
		return stack.get(stack.size() - 1).get();
	}

	/**
	 * Lets time pass on the main looper (and real time for the app's threads), starting each
	 * activity the app asks for and dropping the ones that finish, until nothing moves.
	 */
	public Activity settle(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		int quiet = 0;
		while (System.currentTimeMillis() < end && quiet < 30) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			boolean moved = false;
			for (int i = stack.size() - 1; i >= 0; i--) {
				Activity a = stack.get(i).get();
				Intent next = shadowOf(a).getNextStartedActivity();
				if (next != null && next.getComponent() != null) {
					start(next);
					moved = true;
					break;
				}
			}
			while (stack.size() > 1 && front().isFinishing()) {
				ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
				done.pause().stop().destroy();
				stack.get(stack.size() - 1).resume();
				moved = true;
			}
			quiet = moved ? 0 : quiet + 1;
			Thread.sleep(50);
		}
		return front();
	}

	/** The texts of the visible views of the activity in front, one line each. */
	public List<String> visibleTexts() {
		List<String> out = new ArrayList<>();
		collect(front().getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				out.add(text.toString().trim());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}
