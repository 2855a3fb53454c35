/*
 * Static helpers that show one-off messages: information, titled or error alert dialogs with a
 * single confirm button, and toasts centered vertically. Each takes either a string resource id or
 * literal text. Nothing is kept between calls; each call builds and shows its own dialog or toast
 * on the given context. For the dialogs, that context must be able to host a window, such as an
 * Activity.
 */
package com.calrovio.epub.reader.util;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.compassmedia.epub.reader.app.R;

public class DialogUtil
{
  public static void showInfoDialog(Context context, int messageId)
  {
    // The confirm button has no listener, so pressing it only dismisses the dialog.
    new AlertDialog.Builder(context).setTitle(context.getString(R.string.alert_title_info)).setMessage(messageId).setPositiveButton(context.getString(R.string.alert_confirm), null).show();
  }

  public static void showLongToastText(Context context, String text)
  {
    final Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
    // CENTER_VERTICAL with zero offsets places the toast midway down the screen.
    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
    toast.show();
  }

  public static void showInfoDialogText(Context context, String text)
  {
    // String.valueOf makes a null text show as "null" instead of failing.
    new AlertDialog.Builder(context).setTitle(context.getString(R.string.alert_title_info)).setMessage(String.valueOf(text)).setPositiveButton(context.getString(R.string.alert_confirm), null).show();
  }

  public static void showTitledDialog(Context context, String title, int messageId)
  {
    new AlertDialog.Builder(context).setTitle(String.valueOf(title)).setMessage(messageId).setPositiveButton(context.getString(R.string.alert_confirm), null).show();
  }

  public static void showShortToast(Context context, int messageId)
  {
    // messageId must name a string resource; an unknown id makes getString throw
    // Resources.NotFoundException.
    final Toast toast = Toast.makeText(context, context.getString(messageId), Toast.LENGTH_SHORT);
    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
    toast.show();
  }
  
  public static void showErrorDialog(Context context, String text)
  {
	  // Unlike the other dialogs, the title is a fixed literal rather than a resource.
	  new AlertDialog.Builder(context).setTitle("Lumen Book Viewer: error message").setMessage(String.valueOf(text)).setPositiveButton(context.getString(R.string.alert_confirm), null).show();
  }

  public static void showLongToast(Context context, int messageId)
  {
    final Toast toast = Toast.makeText(context, context.getString(messageId), Toast.LENGTH_LONG);
    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
    toast.show();
  }

  public static void showShortToastText(Context context, String text)
  {
    final Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
    toast.show();
  }
}
