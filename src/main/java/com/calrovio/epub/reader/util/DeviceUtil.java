/*
 * Static helpers that read and adjust the Android display, window, power and locale state for the
 * reader's screens. Most methods query the default display through WindowManager, or read the
 * resource configuration, on each call. No state is cached, so results follow the current rotation
 * and window. Several methods build on one another. getNavBarWidthIfShown relies on
 * getDisplayAspect, which compares getRealScreenSize with the usable size. getScreenRotationAngle
 * combines getDeviceOrientation with the current rotation. The brightness setters cast the context
 * to an Activity, and getDisplayAspect takes one, because they act on its window. Wake locks are
 * created unheld and go through the paired acquire and release helpers.
 */
package com.calrovio.epub.reader.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.compassmedia.epub.reader.app.R;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

public class DeviceUtil
{

  /**
   * Converts pixels to density-independent pixels by dividing by densityDpi / 160. For example,
   * 300 px at 480 dpi gives 300 / 3 = 100 dp. The metrics are read fresh from the default display
   * on each call.
   */
  public static float pxToDp(float pixel, Context context)
  {
    DisplayMetrics metrics = new DisplayMetrics();
    ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

    int dpi = metrics.densityDpi;
    return pixel / (dpi / 160f);
  }

  /**
   * Reads the scale factor from the context's resources, such as 2.0 at 320 dpi. Unlike pxToDp, it
   * does not query the display.
   */
  public static float getDensity(Context context)
  {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();

    return metrics.density;
  }

  public static int getSdkInt()
  {
    return android.os.Build.VERSION.SDK_INT;
  }

  /**
   * Returns a color resource id, not a resolved color, so callers must still look it up through
   * resources. The value 1 gives white, 2 black and 3 sepia. Any other value falls back to white.
   */
  public static int getBackgroundColor(int backgroundType)
  {
    int color = R.color.white;
    switch (backgroundType)
    {
    case 1:
      color = R.color.white;
      break;
    case 2:
      color = R.color.black;
      break;
    case 3:
      color = R.color.sepia;
      break;
    }

    return color;
  }

  /**
   * compare the usable display size with the real screen size
   * 
   * @param activity
   * @param context
   * @return 1 if the widths match, 2 if only the heights match, 0 otherwise
   */
  public static int getDisplayAspect(Activity activity, Context context)
  {
    // getSize gives the area available to the app, which leaves out system bars such as a
    // navigation bar. getRealScreenSize includes them.
    Display display = activity.getWindowManager().getDefaultDisplay();
    Point screen1 = new Point();
    display.getSize(screen1);
    Point screen2 = getRealScreenSize(context);

    // With a bar along the side, only the widths differ and the result is 2. With the bar at the
    // bottom, the widths match and the result is 1 even though the heights differ.
    boolean b1 = screen2.y == screen1.y;
    boolean b2 = screen2.x == screen1.x;

    if (!b2)
    {
      if (b1)
      {
        return 2;
      }
      else
      {
        return 0;
      }
    }
    else
    {
      return 1;
    }
  }

  /**
   * set brightness directly on the screen.
   * 
   * 100 for max, 1 for min
   * 
   * @param percent
   */
  public static int setScreenBrightness(Context context, int percent)
  {

    // The value is clamped to 1..100 before use: 0 or a negative becomes 1, and 150 becomes 100.
    // The clamped value is both applied and returned, so callers learn what was really set. For
    // example, 50 becomes 0.5f.
    int result_percent = percent;
    if (percent <= 0)
    {
      result_percent = 1;
    }
    if (percent > 100)
    {
      result_percent = 100;
    }

    // The context must be an Activity; any other Context fails this cast with ClassCastException.
    // The change applies only to this window and leaves the system setting alone.
    Activity a = (Activity) context;
    Window w = a.getWindow();
    WindowManager.LayoutParams p = w.getAttributes();
    p.screenBrightness = (float) result_percent / 100.0f;
    w.setAttributes(p);
    return result_percent;
  }

  /**
   * null hands the window's brightness back to the system setting; a value works as above.
   */
  public static void setScreenBrightness(Context context, Integer percent)
  {
    // A non-null value is unboxed and passed to the int overload, so the same 1..100 clamping
    // applies. Callers passing a plain int reach that overload directly.
    if (percent != null)
    {
      setScreenBrightness(context, percent.intValue());
      return;
    }
    Window w = ((Activity) context).getWindow();
    WindowManager.LayoutParams p = w.getAttributes();
    // BRIGHTNESS_OVERRIDE_NONE clears the window override, so the system brightness applies again.
    p.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
    w.setAttributes(p);
  }

  /**
   * dimenValue must be a bare number such as "10"; a unit suffix like "10dp" makes
   * Float.parseFloat throw NumberFormatException. The number is taken as dp, converted, scaled,
   * then truncated. For example, "10" at 320 dpi with scale 1.5 gives 10 × 2 × 1.5 = 30.
   */
  public static int parseDimenToPx(String dimenValue, Context context, float scale)
  {
    return (int) (DeviceUtil.dpToPx(Float.parseFloat(dimenValue), context) * scale);
  }

  /**
   * create a full wake lock keeping the screen bright
   * 
   * @param activity
   */
  public static WakeLock newWakeLock2(Activity activity)
  {
    // The returned lock is not yet held; pass it to acquireWakeLock, and later to releaseWakeLock.
    final PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
    final WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Lumen");
    return wl;
  }

  public static void clearDirectory(Context context, File path)
  {
    // A null path means the app's cache directory.
    if (path == null)
    {
      path = context.getCacheDir();
    }
    if (path != null)
    {

      // Files are deleted and subdirectories emptied recursively, but the directories themselves
      // stay in place. If listFiles returns null, or a delete throws, the exception is swallowed
      // and the remaining entries of this directory are skipped.
      File[] files = path.listFiles();
      try
      {
        for (int i = 0; i < files.length; i++)
        {
          if (files[i].isDirectory())
          {
            clearDirectory(context, files[i]);
          }
          else
          {
            files[i].delete();
          }
        }
      }
      catch (Exception e)
      {
      }
    }
  }

  public static void acquireWakeLock(WakeLock wl)
  {
    if (wl != null)
    {
      wl.acquire();
    }
  }

  public static void setFullScreen(Window win, boolean mode)
  {
    // Acts only on KitKat or later, and only when the device reports no hardware back key.
    // Everywhere else the call does nothing.
    if ((android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && (!DeviceUtil.hasKey(KeyEvent.KEYCODE_BACK)))
    {
      if (mode)
      {
        // Hides the status and navigation bars. IMMERSIVE_STICKY lets a swipe reveal them briefly
        // without leaving this mode.
        win.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
      }
      else
      {
        // Shows the bars again but keeps the LAYOUT flags, so content stays laid out behind the
        // bars and does not shift when toggling.
        win.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
      }
    }
  }

  public static void recycleImage(ImageView imageView)
  {
    try
    {
      // After this call the drawable's bitmap is recycled and can no longer be drawn. Any
      // exception, including a null view, is ignored.
      Drawable d = imageView.getDrawable();
      if (d != null)
      {
        if (d instanceof BitmapDrawable)
          ((BitmapDrawable) d).getBitmap().recycle();

        // Clearing the callback stops the drawable from holding a reference back to the view.
        d.setCallback(null);
      }
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * The inverse of pxToDp: it multiplies by densityDpi / 160. For example, 100 dp at 480 dpi gives
   * 300 px.
   */
  public static float dpToPx(float dip, Context context)
  {
    DisplayMetrics metrics = new DisplayMetrics();
    ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

    int dpi = metrics.densityDpi;
    return (dpi / 160f) * dip;
  }

  /**
   * 
   * @param activity
   * @return orientation value that locks the current rotation: 0 landscape, 1 portrait, 8 reverse landscape, 9 reverse portrait, -1 unknown
   */
  public static int getScreenRotationAngle(Activity activity)
  {
    // Surface rotation is measured from the device's natural orientation, so the constant that
    // locks the current view depends on that orientation.
    int currentOrientation = getDeviceOrientation(activity);
    int screenRotation = 0;

    WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
    int rotation = windowManager.getDefaultDisplay().getRotation();

    // On a natural-portrait device, 90° shows landscape, 180° reverse portrait, 270° reverse
    // landscape, and 0° portrait.
    if (currentOrientation == 1)
    {
      switch (rotation)
      {
      case Surface.ROTATION_90:
        screenRotation = 0;
        break;
      case Surface.ROTATION_180:
        screenRotation = 9;
        break;
      case Surface.ROTATION_270:
        screenRotation = 8;
        break;
      default:
        screenRotation = 1;
        break;
      }

    }
    else if (currentOrientation == 2)
    {

      // On a natural-landscape device, the same rotation maps to a constant one step further
      // along. For example, ROTATION_270 gives 1 (portrait), and ROTATION_0 gives 0 (landscape).
      switch (rotation)
      {
      case Surface.ROTATION_90:
        screenRotation = 9;
        break;
      case Surface.ROTATION_180:
        screenRotation = 8;
        break;
      case Surface.ROTATION_270:
        screenRotation = 1;
        break;
      default:
        screenRotation = 0;
        break;
      }
    }
    else
    {
      screenRotation = -1;
    }

    return screenRotation;
  }

  /**
   * get navigation bar width if shown
   * 
   * @param activity
   * @param context
   * @return navigation bar width, 0 if not shown at the side
   */
  public static int getNavBarWidthIfShown(Activity activity, Context context)
  {
    // The result is non-zero only on KitKat or later, with no hardware back key, when
    // getDisplayAspect reports 2. The width then comes from the system dimension, not from
    // measuring the window.
    int result = 0;
    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && (!DeviceUtil.hasKey(KeyEvent.KEYCODE_BACK)))
    {
      int displayAspect = DeviceUtil.getDisplayAspect(activity, context);
      if (displayAspect == 2)
      {
        result = getNavigationBarSize(context).x;
      }
    }
    return result;
  }

  /**
   * get the real screen resolution.
   * 
   * use sparingly, not cached
   * 
   * @param context
   * @return full screen size including system decorations
   */
  public static Point getRealScreenSize(Context context)
  {
    Point result = new Point();
    // Starting values come from getMetrics, which may leave out system decorations. The
    // version-specific branches below overwrite them when their reflective call works. Any failure
    // keeps the previous values.
    final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    DisplayMetrics metrics = new DisplayMetrics();
    display.getMetrics(metrics);
    result.x = metrics.widthPixels;
    result.y = metrics.heightPixels;

    // includes window decorations (statusbar bar/menu bar)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
      try
      {
        // On API 14 to 16, getRawWidth and getRawHeight are looked up and invoked by reflection.
        result.x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
        result.y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
      }
      catch (Exception ignored)
      {
      }

    // includes window decorations (statusbar bar/menu bar)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
      try
      {
        Point realSize = new Point();
        // From API 17 on, getRealSize fills realSize with the full display size.
        Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
        result.x = realSize.x;
        result.y = realSize.y;
      }
      catch (Exception ignored)
      {
      }

    return result;
  }

  /**
   * Uses the JVM default locale, which can differ from the resource configuration read by
   * getLanguageCode.
   */
  public static String getSystemLanguage()
  {
    return Locale.getDefault().getLanguage();
  }

  /**
   * Values 1 and 3 give the same white page, and 2 gives a page with a black background. Any other
   * value gives an empty string.
   */
  public static String getBlankPageHtml(int pageTurn)
  {
    String html = "";
    if (pageTurn == 1)
    {
      html = "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head></head><body><div> </div></body></html>";
    }
    else if (pageTurn == 2)
    {
      html = "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head></head><body bgcolor=\"#000000\"><div> </div></body></html>";
    }
    else if (pageTurn == 3)
    {
      html = "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head></head><body><div> </div></body></html>";
    }

    return html;
  }

  /**
   * releaseWakeLock
   * 
   * @param wl
   */
  public static void releaseWakeLock(WakeLock wl)
  {
    // release throws on a lock that is not held, so the isHeld check makes repeated or early calls
    // harmless; null is ignored as well.
    if (wl != null && wl.isHeld())
    {
      wl.release();
    }
  }

  /**
   * Divides the real pixel size by the physical dpi on each axis to get inches, then takes the
   * hypotenuse. For example, 1080 × 1920 at 440 dpi gives 2.45 and 4.36 inches, about 5.0
   * diagonal.
   */
  public static double getScreenDiagonalInches(Context context)
  {
    Point p = getRealScreenSize(context);
    DisplayMetrics metrics = new DisplayMetrics();

    ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
    int px_x = p.x;
    int px_y = p.y;

    // The int pixel count is divided by the float dpi, so the division is floating point.
    double dp_xi = px_x / metrics.xdpi;
    double dp_yi = px_y / metrics.ydpi;

    double xSquared = Math.pow(dp_xi, 2);
    double ySquared = Math.pow(dp_yi, 2);

    return Math.sqrt(xSquared + ySquared);
  }

  public static int getSdkLevel()
  {
    return Build.VERSION.SDK_INT;
  }

  /**
   * natural orientation of the device
   * 
   * @param activity
   * @return 1 for a natural portrait device, 2 for a natural landscape device
   */
  public static int getDeviceOrientation(Activity activity)
  {
    final WindowManager windowManager = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE));
    final Configuration config = activity.getResources().getConfiguration();
    final int deviceOrientation = windowManager.getDefaultDisplay().getRotation();

    int orientation = 1;
    // At 0° or 180°, the current configuration matches the natural orientation; at 90° or 270°, it
    // is swapped. For example, a device at ROTATION_90 showing portrait is naturally landscape, so
    // the result is 2.
    switch (deviceOrientation)
    {
    case Surface.ROTATION_0:
    case Surface.ROTATION_180:
      if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
        orientation = 2;
      else
        orientation = 1;
      break;
    case Surface.ROTATION_90:
    case Surface.ROTATION_270:
      if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
        orientation = 2;
      else
        orientation = 1;
      break;
    // Any other rotation value counts as natural portrait.
    default:
      orientation = 1;
      break;
    }
    return orientation;
  }

  public static boolean hasKey(int keyCode)
  {
    return KeyCharacterMap.deviceHasKey(keyCode);
  }

  public static Point getScreenSize(Context context)
  {
    Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

    Point size = new Point();
    // getSize gives the usable size, the same measure getDisplayAspect compares against the real
    // size.
    display.getSize(size);

    return size;
  }

  public static int getOrientation(Context context)
  {
    int result;
    Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);

    // Reflects the current window, unlike the natural orientation from getDeviceOrientation. Wider
    // than tall gives 2; otherwise the result is 1, and a square size also counts as 1.
    if (size.x > size.y)
    {
      result = 2;
    }
    else
    {
      result = 1;
    }

    return result;
  }

  public static boolean isScreenOn2(Context context)
  {
    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

    // noinspection deprecation
    return pm.isScreenOn();
  }

  public static String getLanguageCode(Context context)
  {
    return context.getResources().getConfiguration().locale.getLanguage();
  }

  public static Locale getLocale(Context context)
  {
    return context.getResources().getConfiguration().locale;
  }

  public static String getSupportedLanguage(Context context)
  {
    // Only "ko" and "en" pass through; any other language, e.g. "fr", falls back to "en".
    String language = context.getResources().getConfiguration().locale.getLanguage();

    if (language.equals("ko") || language.equals("en"))
    {
      return language;
    }
    else
    {
      return "en";
    }
  }

  public static int getScreenBrightnessPercent(Context context)
  {
    int screenBrightness = 0;
    try
    {
      // The system setting runs 0..255. If the setting is missing, 50 is returned directly as a
      // percentage, skipping the scaling.
      screenBrightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
    }
    catch (Settings.SettingNotFoundException e)
    {
      screenBrightness = 50;
      return screenBrightness;
    }
    // The value is clamped to 1..255, then scaled and truncated. For example, 128 gives 50 and 255
    // gives 100, while 1 gives 0 because 0.39 truncates.
    if (screenBrightness <= 0)
    {
      screenBrightness = 1;
    }
    if (screenBrightness > 255)
    {
      screenBrightness = 255;
    }
    return (int) (screenBrightness / 255.0f * 100);
  }

  public static int getVersionCode(Context context)
  {
    int versionCode = 0;
    try
    {
      // If the package lookup fails, the version code stays 0 and the version name stays "0.0".
      versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }
    catch (PackageManager.NameNotFoundException e)
    {
    }

    return versionCode;
  }

  public static String getVersionName(Context context)
  {
    String versionName = "0.0";
    try
    {
      versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }
    catch (PackageManager.NameNotFoundException e)
    {
    }

    return versionName;
  }

  public static String getDeviceUuid(Context context)
  {
    final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    final String tmDevice, tmSerial, androidId;
    // The "" + prefix turns null values into the text "null", so hashCode is never called on null.
    // The Android id hash fills the high 64 bits of the UUID, and the device id and SIM serial
    // hashes fill the low 64. The same inputs always give the same string.
    tmDevice = "" + tm.getDeviceId();
    tmSerial = "" + tm.getSimSerialNumber();
    androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

    UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
    String deviceId = deviceUuid.toString();

    return deviceId;
  }

  /**
   * get navigation bar size from the system dimension resources
   * 
   * @param context
   * @return navigation bar width and height, 0 where not defined
   */
  public static Point getNavigationBarSize(Context context)
  {
    Point result = new Point(0, 0);
    // navigation_bar_width
    Resources resources = context.getResources();
    // getIdentifier returns 0 when the platform defines no such dimension, leaving that coordinate
    // 0. A non-zero value does not mean the bar is currently shown.
    int resourceId = resources.getIdentifier("navigation_bar_width", "dimen", "android");
    if (resourceId > 0)
    {
      result.x = resources.getDimensionPixelSize(resourceId);
    }

    resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
    if (resourceId > 0)
    {
      result.y = resources.getDimensionPixelSize(resourceId);
    }

    return result;
  }

  public static boolean isLargeScreen(Context context)
  {
    // True only for the large and xlarge size classes; small and normal screens give false.
    boolean result1 = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;

    boolean result2 = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;

    return result1 || result2;
  }

}
