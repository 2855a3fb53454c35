/*
 * Drives two of the shelf drawer's items through the ShelfDrawer helpers: Contact us, checked by
 * the intent the shelf asks to start, and EPUB authoring, checked by filling and confirming its
 * AlertDialog and then reading what AppPrefs kept. Each test builds a new AppDriver and reaches
 * the shelf from the launcher in setUp. The authoring steps run in the order openAuthoring, fill,
 * connect, because fill and checked look views up in the dialog that was just shown.
 */
package com.calrovio.epub.store.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.start.AppDriver;
import com.compassmedia.epub.reader.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** The drawer's Contact us and EPUB authoring items. */
@RunWith(RobolectricTestRunner.class)
public class ShelfMailAndAuthoringTest {

	private AppDriver driver;
	private BookShelfMain shelf;

	@Before
	public void setUp() throws Exception {
		driver = new AppDriver();
		shelf = ShelfDrawer.start(driver);
	}

	@Test
	public void contactMailHandsAMailtoIntentWithTheDeviceDetailsToAMailApp() throws Exception {
		ShelfDrawer.tap(shelf, R.string.home_menu_send_contacts_mail);

		// tap has already idled the looper past the item's delay, so the mail intent is recorded
		// by the time it is read here.
		Intent mail = shadowOf(shelf).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals(shelf.getString(R.string.book_list_mail_uri), mail.getDataString());
		assertEquals(shelf.getString(R.string.book_list_mail_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The body must carry the device model and Android release as Robolectric's Build reports
		// them, joined as "model, Android release".
		assertTrue(text, text.contains(Build.MODEL + ", Android " + Build.VERSION.RELEASE));
		assertTrue(text, text.contains("version 1.0"));
	}

	private AlertDialog openAuthoring() {
		ShelfDrawer.tap(shelf, R.string.home_menu_epub_authoring);
		// This is the authoring dialog only because tap waited long enough for the item's action
		// to show it.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void fill(AlertDialog dialog, String name, String ip) {
		((TextView) dialog.findViewById(R.id.device_nick)).setText(name);
		((TextView) dialog.findViewById(R.id.device_ip)).setText(ip);
	}

	private static boolean checked(AlertDialog dialog, int box) {
		return ((CheckBox) dialog.findViewById(box)).isChecked();
	}

	/** Taps the dialog's Connect button; the dialog hands the tap on through the main looper. */
	private static void connect(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// idle runs what is already due on the main looper without moving the clock forward.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theAuthoringDialogStoresItsInputsAndARefusedConnectionLeavesTheShelfUsable() throws Exception {
		boolean registered = false;
		// Results are OR-ed, so a single receiver of the right class with the "authoring_tool"
		// action is enough.
		for (ShadowApplication.Wrapper wrapper : shadowOf(driver.app).getRegisteredReceivers()) {
			registered |= wrapper.broadcastReceiver instanceof AuthoringToolReceiver && wrapper.intentFilter.hasAction("authoring_tool");
		}
		assertTrue("AuthoringToolReceiver registered", registered);

		AlertDialog dialog = openAuthoring();
		assertTrue(checked(dialog, R.id.device_status_idle_chk));
		dialog.findViewById(R.id.device_status_ask_chk).performClick();
		// The status is stored as soon as the box is clicked, before Connect; the idle box
		// clearing shows the boxes act as one choice.
		assertEquals(2, AppPrefs.getEpubAuthoringServerLockStatus(shelf));
		assertFalse(checked(dialog, R.id.device_status_idle_chk));
		// the authoring PC: this machine, where nothing answers (the native stand-in refuses)
		fill(dialog, " tablet ", "127.0.0.1");
		connect(dialog);
		// Gives the refused connection time to fail and hand control back to the shelf.
		driver.settle(1000);

		// The name was entered as " tablet ", so it is stored trimmed.
		assertEquals("tablet", AppPrefs.getDeviceAliasName(shelf));
		assertEquals("127.0.0.1", AppPrefs.getEpubAuthoringIp(shelf));
		assertTrue(driver.front() == shelf);
		assertTrue(shelf.localListButton.isSelected());
		assertTrue(driver.visibleTexts().contains("Sample Book"));

		// Reopening reads the saved name, address and status back into a new dialog.
		AlertDialog again = openAuthoring();
		assertEquals("tablet", ((TextView) again.findViewById(R.id.device_nick)).getText().toString());
		assertEquals("127.0.0.1", ((TextView) again.findViewById(R.id.device_ip)).getText().toString());
		assertTrue(checked(again, R.id.device_status_ask_chk));
	}

	@Test
	public void anEmptyIpOrNameIsAskedForAgain() throws Exception {
		AlertDialog dialog = openAuthoring();
		// An address of blanks counts as empty, so it is refused and nothing is stored.
		fill(dialog, "tablet", " ");
		connect(dialog);
		assertEquals(shelf.getString(R.string.epub_authoring_device_ip_msg), ShadowToast.getTextOfLatestToast());
		assertEquals("", AppPrefs.getEpubAuthoringIp(shelf));

		// A refused input brings up a new dialog, so the old reference must not be reused.
		AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(again != dialog && again.isShowing());
		fill(again, "", "127.0.0.1");
		connect(again);
		assertEquals(shelf.getString(R.string.epub_authoring_device_name_msg), ShadowToast.getTextOfLatestToast());
		// The address is kept although the name is refused, so each value is saved once it passes
		// its check.
		assertEquals("127.0.0.1", AppPrefs.getEpubAuthoringIp(shelf));
		assertEquals("", AppPrefs.getDeviceAliasName(shelf));
		// No connection was started, so mEpubDrm is still null.
		assertTrue(shelf.mEpubDrm == null);
	}
}
