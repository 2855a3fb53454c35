/*
 * Runnable that makes the launcher start BookShelfMain; onResume posts it with a 1250 ms delay.
 */
package com.calrovio.epub.reader.app;

class LaunchBookShelfTask implements Runnable {
	final AppMainLauncher launcher;

	LaunchBookShelfTask(AppMainLauncher launcher) {
		this.launcher = launcher;
	}

	@Override
	public void run() {
		launcher.dismissLoadingOrRefresh();
	}
}
