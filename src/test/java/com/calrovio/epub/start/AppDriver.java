package com.calrovio.epub.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Runs the app as Android would: the permissions of the manifest granted as at install, activities
 * driven through their lifecycle on the main looper, and every activity that the app starts
 * followed, so the one in front is the one the user would see.
 */
public final class AppDriver {

	public final Application app = RuntimeEnvironment.getApplication();
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	// request codes of the activities started for a result, to hand the result back when they finish
	private final Map<Activity, Integer> requestCodes = new HashMap<>();

	public AppDriver() throws Exception {
		// the device's shared storage, where the app keeps its books
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// with free space on it (1 GB of 4 KB blocks, half of them free)
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 131072, 131072);
		// with free space on it (4 KB blocks: 4 GB, half of it free)
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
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
				ShadowActivity.IntentForResult forResult = shadowOf(a).getNextStartedActivityForResult();
				if (next != null && next.getComponent() != null) {
					start(next);
					if (forResult != null && forResult.requestCode >= 0) {
						requestCodes.put(front(), forResult.requestCode);
					}
					moved = true;
					break;
				}
			}
			while (stack.size() > 1 && front().isFinishing()) {
				ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
				done.pause().stop().destroy();
				Integer requestCode = requestCodes.remove(done.get());
				if (requestCode != null) {
					ShadowActivity finished = shadowOf(done.get());
					shadowOf(front()).callOnActivityResult(requestCode, finished.getResultCode(), finished.getResultIntent());
				}
				stack.get(stack.size() - 1).resume();
				moved = true;
			}
			quiet = moved ? 0 : quiet + 1;
			Thread.sleep(50);
		}
		return front();
	}

	/**
	 * Turns the device to the orientation that the activity in front asks for, as the system would: the
	 * configuration and the display rotation change, and the activity gets the change (or is recreated).
	 */
	public Activity rotate() {
		int asked = front().getRequestedOrientation();
		boolean land = asked == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || asked == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(land ? Surface.ROTATION_90 : Surface.ROTATION_0);
		Activity before = front();
		ActivityController<? extends Activity> controller = stack.get(stack.size() - 1);
		controller.configurationChange(app.getResources().getConfiguration());
		if (front() != before) {
			// recreated: the new window is shown as setup() shows a new one
			controller.visible();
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
