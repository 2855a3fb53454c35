/*
 * Keeps one Application instance in a static field and builds a single AppComponent in onCreate,
 * which callers reach through getInstance().getDataManager().
 */
package com.calrovio.epub.reader.app;

import android.app.Application;

import com.calrovio.epub.reader.manager.AppComponent;

/**
 * @about 전역으로 사용될 클래스.
 */

public class CalrovioReaderApplication extends Application {
	/**
	 * Null until onCreate runs, so getInstance returns null if it is called earlier.
	 */
	private static CalrovioReaderApplication instance;
	private AppComponent dataManager;

	public static CalrovioReaderApplication getInstance() {
		return instance;
	}

	public AppComponent getDataManager() {
		return dataManager;
	}

	// initialize the corresponding application component
	protected void initDataManager() {
		dataManager = new AppComponent(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Runs after instance is set; because initDataManager is protected, a subclass can change
		// which component is built.
		instance.initDataManager();
	}
}
