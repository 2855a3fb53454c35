/*
 * Main-thread handler that turns numbered status messages into UI on the detail view: progress
 * text, alert dialogs, dismissal of dialogs, or opening a book by id. It keeps two flags that
 * StopDialogListener reads. stopRequested is set by code 1 and cleared by code 14. dialogShowing
 * is true while an alert built here waits for its button.
 */
package com.calrovio.epub.opds.view;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;

import com.compassmedia.epub.reader.app.R;

class EntryMessageHandler extends Handler {

    final OpdsCatalogDetailedEntryView detailView;

    /**
     * When this is true at the moment an alert is confirmed, StopDialogListener shows the stopping
     * progress text.
     */
    boolean stopRequested = false;
    /**
     * Set in showAlert and cleared by StopDialogListener when the alert's confirm button is
     * pressed.
     */
    boolean dialogShowing = false;

    EntryMessageHandler(OpdsCatalogDetailedEntryView view) {
        detailView = view;
    }

    /**
     * Looks up the string resource and routes it through showAlert.
     */
    private void showAlertResource(int resId) {
        String errorMessage = detailView.getString(resId);
        showAlert(errorMessage);
    }

    /**
     * Open dialogs are dismissed first, so the alert is the only one up. The alert cannot be
     * cancelled, so its confirm button is the only way to close it.
     */
    private void showAlert(String errorMessage) {
        detailView.dismissDialogs();
        dialogShowing = true;
        new AlertDialog.Builder(detailView.context2).setTitle(detailView.getString(R.string.app_full_name)).
                setMessage(errorMessage).setCancelable(false).
                setPositiveButton(detailView.getString(R.string.alert_confirm), new StopDialogListener(this)).
                create().
                show();
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1: {
                stopRequested = true;
                break;
            }
            case 2: {
                showAlertResource(R.string.open_in_no_support_file_ext);
                break;
            }
            case 3: {
                showAlertResource(R.string.open_in_already_imported);
                break;
            }
            case 4: {
                showAlertResource(R.string.open_in_save_file);
                break;
            }
            case 5: {
                String title =
                        detailView.getString(R.string.open_in_downloading) + "  ";
                detailView.showOrUpdateProgress(title);
                break;
            }
            case 6: {
                // msg.obj must be a String; it is shown as the alert text as is.
                showAlert((String) msg.obj);
                break;
            }
            case 7: {
                // msg.obj must be a String; it goes on a new line inside square brackets under the
                // downloading text.
                String title =
                        detailView.getString(R.string.open_in_downloading) + "       " + "\n[ " + (String) msg.obj + " ]";
                detailView.showOrUpdateProgress(title);
                break;
            }
            case 8: {
                detailView.dismissDialogs();
                break;
            }
            case 9: {
                String title = detailView.getString(R.string.open_in_importing);
                detailView.showOrUpdateProgress(title);
                break;
            }
            case 10: {
                showAlertResource(R.string.open_in_sdcard_no_permission);
                break;
            }
            case 11: {
                showAlertResource(R.string.open_in_error_create_epub_pkg_folder);
                break;
            }
            case 12: {
                showAlertResource(R.string.open_in_importing_error);
                break;
            }
            case 13: {
                showAlertResource(R.string.book_list_msg_not_support_drm);
                break;
            }
            case 14: {
                detailView.dismissDialogs();
                // msg.obj must be a non-null String here. An empty id only closes dialogs and
                // clears the stop flag. Any other id is stored in pendingPath before the book is
                // opened.
                String bookId = (String) msg.obj;
                if (!bookId.isEmpty()) {
                    detailView.pendingPath = bookId;
                    detailView.openBookById(bookId);
                }
                stopRequested = false;
                break;
            }
        }
    }
}
