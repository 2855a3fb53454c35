package com.calrovio.epub.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.TextView;

import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.database.DatabaseHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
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
		// a new process: the app's shared database and preference caches from an earlier test are dropped
		Field db = DatabaseHelper.class.getDeclaredField("instance");
		db.setAccessible(true);
		db.set(null, null);
		Field prefs = AppPrefs.class.getDeclaredField("prefsByName");
		prefs.setAccessible(true);
		((Map<?, ?>) prefs.get(null)).clear();
		// the device's shared storage, where the app keeps its books
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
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
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			// an instance already in the task comes to the front, the ones above it finish
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).get().getClass() == type && !stack.get(i).get().isFinishing()) {
					// only the one in front is resumed
					stack.get(stack.size() - 1).pause();
					while (stack.size() > i + 1) {
						stack.remove(stack.size() - 1).stop().destroy();
					}
					if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
						stack.get(i).newIntent(intent);
						if (!front().isFinishing()) {
							stack.get(i).resume();
						}
						return front();
					}
					stack.remove(i).stop().destroy();
					break;
				}
			}
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
		if (!stack.isEmpty()) {
			Activity top = front();
			if (!top.isFinishing()) {
				stack.get(stack.size() - 1).pause();
			}
		}
		stack.add(controller);
		controller.create();
		watchWebViews(controller.get());
		controller.start().postCreate(null).resume().visible().topActivityResumed(true);
		return controller.get();
	}

	/** Gives the web views of the activity's window a device's engine once they are attached (see below). */
	private static void watchWebViews(Activity activity) {
		// after the views are attached (which renews their engines), before their first layout
		final View decor = activity.getWindow().getDecorView();
		decor.getViewTreeObserver().addOnWindowAttachListener(new ViewTreeObserver.OnWindowAttachListener() {
			@Override
			public void onWindowAttached() {
				giveWebViewsScale(decor);
			}

			@Override
			public void onWindowDetached() {
			}
		});
	}

	/**
	 * This host's WebView engine is a stub (made anew when a web view is attached or its visibility
	 * changes, so settle() gives them again): it answers 0 to
	 * getScale() and leaves the view's frame unset, so every web view stays 0x0. On a device the
	 * engine answers the screen density (times the zoom), sets the frame and takes the touches on
	 * the page (so the page gets the whole tap); this one is wrapped to do these.
	 */
	private static void giveWebViewsScale(View view) {
		if (view instanceof WebView) {
			try {
				giveEngine((WebView) view);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				giveWebViewsScale(group.getChildAt(i));
			}
		}
	}

	private static final Set<Object> GIVEN = Collections.newSetFromMap(new IdentityHashMap<>());

	private static void giveEngine(WebView view) throws ReflectiveOperationException {
		Object engine = ReflectionHelpers.getField(view, "mProvider");
		if (GIVEN.contains(engine)) {
			return;
		}
		Object delegate = engine.getClass().getMethod("getViewDelegate").invoke(engine);
		Object access = Class.forName("android.webkit.WebView$PrivateAccess").getConstructor(WebView.class).newInstance(view);
		Method setFrame = access.getClass().getMethod("super_setFrame", int.class, int.class, int.class, int.class);
		float density = view.getResources().getDisplayMetrics().density;
		Object frames = wrap(delegate, (method, args) -> method.getName().equals("setFrame") ? setFrame.invoke(access, args)
				: method.getName().equals("onTouchEvent") ? (Object) true : method.invoke(delegate, args));
		Object given = wrap(engine, (method, args) -> method.getName().equals("getScale") ? (Object) density
				: method.getName().equals("getViewDelegate") ? frames : method.invoke(engine, args));
		GIVEN.add(given);
		ReflectionHelpers.setField(view, "mProvider", given);
	}

	private interface Call {
		Object invoke(Method method, Object[] args) throws Exception;
	}

	/** A proxy of the interface that target (a proxy itself) implements, answering through call. */
	private static Object wrap(Object target, Call call) {
		Class<?> type = target.getClass().getInterfaces()[0];
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> call.invoke(method, args));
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
			for (ActivityController<? extends Activity> shown : stack) {
				giveWebViewsScale(shown.get().getWindow().getDecorView());
			}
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
				ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
				Configuration had = ReflectionHelpers.getField(below.get(), "mCurrentConfig");
				if (had.orientation != app.getResources().getConfiguration().orientation) {
					// the device turned while it was below: it gets the configuration as it comes back
					reconfigure(below);
				}
				below.resume();
				moved = true;
			}
			quiet = moved || requestRunning() ? 0 : quiet + 1;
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
		reconfigure(stack.get(stack.size() - 1));
		return front();
	}

	/** Gives the activity the device's configuration: it gets the change, or is recreated. */
	private void reconfigure(ActivityController<? extends Activity> controller) {
		Activity before = controller.get();
		controller.configurationChange(app.getResources().getConfiguration());
		if (controller.get() != before) {
			// recreated: the new one still hands its result to the activity that started the old one
			Integer requestCode = requestCodes.remove(before);
			if (requestCode != null) {
				requestCodes.put(controller.get(), requestCode);
			}
			// the new window is shown as start() shows a new one
			watchWebViews(controller.get());
			controller.visible();
		}
	}

	/**
	 * True while one of the app's HTTP requests (HttpRequestTask) or OPDS book downloads (BookDownloader)
	 * runs, each on a thread of its own.
	 */
	private static boolean requestRunning() {
		for (StackTraceElement[] frames : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : frames) {
				if (frame.getClassName().equals("com.calrovio.epub.request.HttpRequestTask")
						|| frame.getClassName().equals("com.calrovio.epub.opds.download.BookDownloader")) {
					return true;
				}
			}
		}
		return false;
	}

	/** The texts of the visible views of the activity in front, one line each. */
	public List<String> visibleTexts() {
		List<String> out = new ArrayList<>();
		collect(front().getWindow().getDecorView(), out);
		return out;
	}

	/** The texts of the dialog showing in front (title, message, button labels); none when no dialog shows. */
	public List<String> dialogTexts() {
		List<String> out = new ArrayList<>();
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			collect(dialog.getWindow().getDecorView(), out);
		}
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
