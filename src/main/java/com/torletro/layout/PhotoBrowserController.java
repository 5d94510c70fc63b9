/*
 * Photo page controller built on the shared content browser: it supplies its root view, background
 * resources and a cached top-bar description, and wires the camera button to the JavaScript side.
 * The camera listener is installed by initUI at each enter-animation start and again after every
 * configuration change. Clicks and media keys are not handled in Java; each is forwarded by
 * function name through the host's CallJSFunction with no arguments, and the media keys go to the
 * music player controller rather than a photo one.
 */
package com.torletro.layout;

import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.torletro.browser.ContentBrowserController;
import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.HPP130219_01.R;
import com.torletro.widget.TopBar;

public class PhotoBrowserController extends ContentBrowserController {
    /**
     * Null until the first getTopBarSpec call builds it, then reused for every later call.
     */
    private TopBar.TopBarSpec mTopBarSpec = null;

    @Override
    public int getRootID() {
        return R.id.RootPhotoBrowser;
    }

    @Override
    public View getRootView() {
        return mActivity.findViewById(R.id.RootPhotoBrowser);
    }

    @Override
    public int getBGDrawable() {
        return R.drawable.bg;
    }

    @Override
    public int getHeadBGDrawable() {
        return -1;
    }

    @Override
    public void onAnimStartBegin() {
        super.onAnimStartBegin();
        // Installs the camera button only after the base class has run its own entry handling.
        initUI();
    }

    @Override
    public void onAnimStartEnd() {
        super.onAnimStartEnd();
    }

    @Override
    public void onAnimLeaveBegin() {
        super.onAnimLeaveBegin();
    }

    @Override
    public void onAnimLeaveEnd() {
        super.onAnimLeaveEnd();
    }

    @Override
    public void preConfigChanged() {
        super.preConfigChanged();
    }

    @Override
    public void postConfigChanged() {
        super.postConfigChanged();
        // Sets the camera button up again once the base class has handled the new configuration.
        initUI();
    }

    @Override
    public void setDomVisibility(String domName, boolean isVisible) {
        Log.i(TAG, "setDomVisibility: " + domName + " " + isVisible);
        super.setDomVisibility(domName, isVisible);
    }

    public PhotoBrowserController(HufHost activity) {
        super(activity);
        // This message is logged under whatever TAG the superclass holds; only messages after the
        // next line carry this class's name.
        Log.i(TAG, "init");
        TAG = "PhotoBrowserController";
    }

    private void initUI() {
        Log.i(TAG, "initButton");
        // setCamera receives the photo camera drawable and a listener whose only work is calling
        // the JS cameraBtnClicked handler with no arguments.
        setCamera(R.drawable.state_btn_camera_photo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "clicked imageButtonCamera");
                mActivity.CallJSFunction("huf.PhotoBrowserController.cameraBtnClicked",null);
            }
        });
    }

    @Override
    public com.torletro.widget.TopBar.TopBarSpec getTopBarSpec() {
        // Built once and returned as the same object afterwards, so any changes a caller makes to
        // its fields persist across calls.
        if (mTopBarSpec == null) {
            mTopBarSpec = new com.torletro.widget.TopBar.TopBarSpec();
            // Keys are the top bar's option view IDs, each mapped to a label and sort type; local
            // browsing offers All, Date and Size.
            mTopBarSpec.viewBy = new SparseArray<TopBar.TopBarViewBy>();
            mTopBarSpec.viewBy.put(R.id.TopViewByAll, new TopBar.TopBarViewBy("All", TopBar.ViewByType.All));
            mTopBarSpec.viewBy.put(R.id.TopViewByDate, new TopBar.TopBarViewBy("Date", TopBar.ViewByType.Date));
            mTopBarSpec.viewBy.put(R.id.TopViewBySize, new TopBar.TopBarViewBy("Size", TopBar.ViewByType.Size));
            // Second table, with remote-prefixed labels, offers All under the same All ID plus
            // Folder.
            mTopBarSpec.viewByDMS = new SparseArray<TopBar.TopBarViewBy>();
            mTopBarSpec.viewByDMS.put(R.id.TopViewByAll, new TopBar.TopBarViewBy("remoteAll", TopBar.ViewByType.All));
            mTopBarSpec.viewByDMS.put(R.id.TopViewByFolder, new TopBar.TopBarViewBy("remoteFolder", TopBar.ViewByType.Folder));
            mTopBarSpec.jsController = "huf.PhotoBrowserController";
            mTopBarSpec.moduleNameResId = R.string.Photo;
            mTopBarSpec.moduleDrawableResId = R.drawable.top_module_switch_photo;
            mTopBarSpec.moduleButtonId = R.id.TopButtonModulePhoto;
            mTopBarSpec.viewByRootId = R.id.TopViewByPhotoVideoRoot;
            mTopBarSpec.viewByListGridId = R.id.TopViewByGrid;
            mTopBarSpec.viewByPopupLayoutId = R.layout.top_viewby_photo_popup;
            // getDimension returns pixels as a float and the int cast drops the fraction, so
            // 240.75 becomes 240.
            mTopBarSpec.viewByPopupSizeHeight = (int)mActivity.getResources().getDimension(R.dimen.top_viewby_photo_popupsize_height);
            mTopBarSpec.viewByPopupSizeWidth = (int)mActivity.getResources().getDimension(R.dimen.top_viewby_photo_popupsize_width);
        }

        return mTopBarSpec;
    }

    @Override
    public int getBGSamplingSize() {
        return 2;
    }

    @Override
    public void onMediaKeyPrevious() {
        // Each media key maps to the matching button-click handler of the music player's JS
        // controller.
        mActivity.CallJSFunction("huf.MusicPlayerController.onPreviousButtonClick", null);
    }

    @Override
    public void onMediaKeyNext() {
        mActivity.CallJSFunction("huf.MusicPlayerController.onNextButtonClick", null);
    }

    @Override
    public void onMediaKeyPlayPause() {
        mActivity.CallJSFunction("huf.MusicPlayerController.onPlayPauseButtonClick", null);
    }

    @Override
    public void onMediaKeyStop() {
        mActivity.CallJSFunction("huf.MusicPlayerController.onStopButtonClick", null);
    }

    @Override
    public void onMediaKeyPlay() {
        mActivity.CallJSFunction("huf.MusicPlayerController.onPlayButtonClick", null);
    }

    @Override
    public void onMediaKeyPause() {
        mActivity.CallJSFunction("huf.MusicPlayerController.onPauseButtonClick", null);
    }
}
