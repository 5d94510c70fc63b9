/*
 * Contract a page fulfils for its host: hooks around configuration changes, enter and leave
 * animation begin and end callbacks, resume and pause, root view and background resources, and
 * named-element visibility, plus inherited keyboard page callbacks.
 */
package com.torletro.layout;

import android.view.View;

import com.torletro.widget.KeyboardManager;

public interface PageController extends KeyboardManager.KeyboardPageController {
    void preConfigChanged();

    void postConfigChanged();

    void onAnimStartBegin();

    void onAnimStartEnd();

    void onAnimLeaveBegin();

    void onAnimLeaveEnd();

    void onResume();

    void onPause();

    int getRootID();

    View getRootView();

    int getBGDrawable();

    int getBGSamplingSize();

    int getHeadBGDrawable();

    void setDomVisibility(String domName, boolean isVisible);

    void onChangedBackground(boolean visible);
}
