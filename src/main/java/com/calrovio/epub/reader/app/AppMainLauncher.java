package com.calrovio.epub.reader.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.manager.BookOpenTask;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.database.DatabaseHelper;
import com.calrovio.epub.reader.main.ReaderBaseActivity;
import com.calrovio.epub.reader.util.DeviceUtil;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.store.order.BookShelfMain;

/**
 * @about 시작 화면 담당 액티비티.
 * <ul>
 * <li> 최초 실행 여부에 따라 환경설정 값들을 초기화한다.
 * <li> 외부에서 열린 경우 파일 가져오기를, 아니면 책장 화면으로 이동한다.
 * </ul>
 */
public class AppMainLauncher extends ReaderBaseActivity {

	private ProgressCallback importListener;
	private boolean showSplash = true;
	private boolean initialized = false;
	private boolean openedExternally = false;
	private BookOpenTask importTask = null;

	/**
	 * Opens the shelf screen with no transition animation; this activity itself is not finished
	 * here.
	 */
	final void dismissLoadingOrRefresh() {
		Intent intent = new Intent(context, BookShelfMain.class);
		startActivity(intent);
		overridePendingTransition(0, 0);
	}

	/**
	 * Closes the shared database first, then moves the task back and finishes. On SDK 8 and later,
	 * a thread keeps killing the process once it is in the background.
	 */
	final void exitApp() {
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);
		if (db != null) {
			db.close();
		}

		moveTaskToBack(true);
		finish();

		if (DeviceUtil.getSdkInt() >= 8) {
			Thread t = new Thread(new ProcessKillerTask(this), "Process Killer");
			t.start();
		}
	}

	/**
	 * Marks first run as done, so onCreate and onNewIntent call this only while that flag is still
	 * unset.
	 */
	protected void initSettings(Context context) {
		// 최초 실행 설정
		AppPrefs.setFirstExec(context, true);

		// 어플 버전 설정
		AppPrefs.setVersionCode(context, DeviceUtil.getVersionCode(context));

		// 7인치 이상 여부에 따라 기본 페이지 설정 적용
		if (DeviceUtil.getScreenDiagonalInches(context) >= 7.0) {
			AppPrefs.setPageConfig(context, 3);
		} else {
			AppPrefs.setPageConfig(context, 2);
		}

		// 책장 배경 설정
		AppPrefs.setBookBackground(context, 3);
	}

	@Override
	public void onBackPressed() {
		// During an external import, Back only cancels a running task and does nothing once it has
		// stopped. Otherwise Back exits the app.
		if (openedExternally && importTask != null) {
			if (importTask.isRunning()) {
				importTask.cancel();
			}
		} else {
			exitApp();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this setup from running twice on the same instance.
		if (!initialized) {
			initialized = true;
			importListener = new NoOpProgressCallback();
			// The launch intent's scheme decides both the layout here and the import path in
			// onResume.
			openedExternally = BookOpenTask.isRemoteScheme(getIntent().getScheme());
			// 최초 실행이면 환경설정 초기화
			if (false == AppPrefs.isFirstExec(context)) {
				initSettings(context);
			}
	
			// An open-in stores the book under the company id too, so it is set on both paths.
			AppPrefs.setCompanyId(context, "AcmeBooks");
			if (openedExternally) {
				setContentView(R.layout.util_open_in);
			} else {
				// 시작 화면 설정
				if (DeviceUtil.getOrientation(context) == Configuration.ORIENTATION_PORTRAIT) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
					setContentView(R.layout.app_main_launcher_port);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					setContentView(R.layout.app_main_launcher_land);
				}
	
				// 존재하는 ID 라면 암호화 해제
				String loginId = AppPrefs.getLoginId(context);
				// An empty decrypted id is replaced by the default user id and stored.
				loginId = DrmUtil.decrypt(loginId);
	
				if ("AcmeBooks".equals("Samplemaker")) {
					if (loginId.equals("") || loginId.equals("samplemaker")) {
						loginId = "calrovio user";
						AppPrefs.setLoginId(context, loginId);
					}
				} else {
					// 로그인 값이 없으면 기본 아이디 설정
					if (loginId.equals("")) {
						loginId = "calrovio user";
						AppPrefs.setLoginId(context, loginId);
					}
				}
			}
			// 버전 값이 변경되면 새 버전을 저장하고 이전 버전을 콜백에 전달
			int preVersion = AppPrefs.getVersionCode(context);
			int currentVersion = DeviceUtil.getVersionCode(context);
			if (preVersion != currentVersion) {
				AppPrefs.setVersionCode(context, currentVersion);
				// On first run, initSettings has already saved the current code, so this branch
				// does not fire then. The callback set above does nothing.
				importListener.onProgress(context, preVersion);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Clears the resume target. APP_FINISH_ALL exits. APP_NEED_SPLASH decides the next
		// onResume: true reruns the launch, false exits.
		super.onNewIntent(intent);
		// 이어보기 책 ID 초기화
		AppPrefs.setContinueBookId(context, "");

		// 최초 실행 설정
		if (!AppPrefs.isFirstExec(context)) {
			initSettings(context);
		}
		// 어플 종료 플래그
		if (intent.getBooleanExtra("APP_FINISH_ALL", false)) {
			exitApp();
		}
		// 스플래시 여부
		showSplash = intent.getBooleanExtra("APP_NEED_SPLASH", false);
	}

	@Override
	protected void onResume() {
		// showSplash starts true, so the first resume launches. It is cleared after the shelf
		// starts, and a later resume with it false exits.
		super.onResume();
		// 외부에서 열린 경우 가져오기 시작, 아니면 책장 화면으로 이동
		if (showSplash) {
			if (openedExternally) {
				if (importTask == null) {
					OpenInHandler openHandler = new OpenInHandler(this);
					importTask = new BookOpenTask(context, openHandler, getIntent());
					importTask.start();
				}
			} else {
				// 마지막으로 봤던 읽기화면 정보
				String continueBookId = AppPrefs.getContinueBookId(context);
				String loginId = AppPrefs.getLoginId(context);
				loginId = DrmUtil.decrypt(loginId);

				if (continueBookId.equals("")) {
					// 잠시 후 책장 화면으로 이동
					if (loginId.equals("calrovio user")) {
						AppPrefs.setBookRoomKind(context, 1);
					}

					// The 1250 ms delay keeps the launch screen visible before the shelf opens.
					new Handler().postDelayed(new LaunchBookShelfTask(this), 1250L);
				} else {
					// 마지막 BookId 가 있으면 바로 책장 화면으로 이동
					if (loginId.equals("calrovio user")) {
						AppPrefs.setBookRoomKind(context, 1);
					}
					dismissLoadingOrRefresh();
				}
				showSplash = false;
			}
		} else if (!showSplash) {
			// 수신 플래그 초기화
			AppPrefs.setContinueBookId(context, "");
			exitApp();
		}
	}
}
