/*
 * Applies the saved reader preferences to the settings screen once, just before it is first drawn.
 * Line height, paragraph alignment, page turn style and background theme are read from AppPrefs
 * and selected in that order. The listener then removes itself from the settings layout's view
 * tree observer.
 */
package com.calrovio.epub.reader.epub;

import android.view.ViewTreeObserver;

import com.calrovio.epub.reader.database.AppPrefs;

class SettingsPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    final Settings settings;

    SettingsPreDrawListener(Settings settings) {
        this.settings = settings;
    }

    @Override
    public boolean onPreDraw() {
        // Running this in onPreDraw means the views are already laid out when the selections are
        // applied.
        settings.selectLineHeight(AppPrefs.getUserDefaultLineHeight(settings.m_context));
        settings.selectParagraphAlign(AppPrefs.getUserDefaultTextAlign(settings.m_context));
        settings.selectPageTurn(AppPrefs.getPageConfig(settings.m_context));
        settings.selectBackgroundTheme(AppPrefs.getBookBackground(settings.m_context));
        // Removing the listener makes this one-shot; if it stayed registered, the saved values
        // would be selected again on every frame and override the user's changes.
        settings.settingsLayout.getViewTreeObserver().removeOnPreDrawListener(this);
        // Returning true lets the current frame draw normally.
        return true;
    }
}
