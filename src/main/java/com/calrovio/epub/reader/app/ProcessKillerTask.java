/*
 * Runs on its own thread once the launcher exits. It repeatedly scans the running processes for
 * the one named after this app's process, and calls killBackgroundProcesses for the package
 * whenever that process's importance is 400 or higher.
 */
package com.calrovio.epub.reader.app;

import android.app.ActivityManager;
import android.content.Context;

class ProcessKillerTask implements Runnable {
	final AppMainLauncher launcher;

	ProcessKillerTask(AppMainLauncher launcher) {
		this.launcher = launcher;
	}

	@Override
	public void run() {
		ActivityManager am = (ActivityManager) launcher
				.getSystemService(Context.ACTIVITY_SERVICE);
		String myProcName = launcher.getApplicationInfo().processName;
		// The loop has no exit, so polling goes on until the process ends; Thread.yield after each
		// match gives other threads a turn.
		while (true) {
			for (ActivityManager.RunningAppProcessInfo runApp : am
					.getRunningAppProcesses()) {
				if (runApp.processName.equals(myProcName)) {
					if (runApp.importance >= 400) {
						am.killBackgroundProcesses(launcher.getPackageName());
					}
					Thread.yield();
					break;
				}
			}
		}
	}
}
