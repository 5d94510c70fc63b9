/*
 * Runs the full-screen photo viewer page. It inflates a control overlay and forwards button
 * presses, media keys and swipe results to named script functions through the host's
 * CallJSFunction. It also turns one-finger drags, taps and two-finger gestures into pan, zoom and
 * quarter-turn rotation of the current photo. Script calls create ImageEffect records, each
 * holding animatable alpha, scale, angle and offset values, and pick which ones are current,
 * previous, next and back. A 15 ms timer calls doDrawPhotoCanvas, which samples those values into
 * ImageTransform snapshots and hands them to the PhotoPlayer through a weakly held proxy. The
 * timer must be created (initDrawPhotoCanvas) before any animation is drawn, and it is cancelled
 * when the page leaves or the configuration changes.
 */
package com.torletro.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;

import com.torletro.huf4android.GestureDetector;
import com.torletro.huf4android.HufHost;
import com.torletro.huf4android.IGestureCallback;
import com.torletro.huf4android.PhotoPlayer;
import com.torletro.powerdvd.HPP130219_01.R;
import com.torletro.widget.CLSurfaceView;
import com.torletro.widget.SingleLineTextView;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Most public setters can be called from any thread. They record the new value in a field and,
 * only when it differs from the old one, post a runnable through runOnUiThread that reads the
 * field when it runs and applies it to the views.
 */
public class PhotoPlayerController implements PageController, PhotoPlayer.OnEnhanceCompleteListener {
    protected static final String TAG = "PhotoPlayerController";
    private HufHost mActivity = null;
    private CLSurfaceView mSurfaceView = null;
    /**
     * Built in the constructor with the no-argument Handler constructor, so it posts to the looper
     * of the thread that created the controller. Its only use is to delay and cancel the
     * single-tap action.
     */
    private Handler mHandler = null;

    /**
     * Zoom is measured against the photo's basic (fit-to-screen) scale, so 1.0 means fitted and
     * 20.0 means twenty times that. Both gestureScale and fitPhotoToScreen clamp to this range, so
     * the photo cannot be zoomed out below the fitted size.
     */
    protected static final float[] ZOOM_RANGE = { 1.0f, 20.0f };

    /**
     * Created lazily the first time the enhance popup is shown. The four auto-button fields below
     * stay null until then.
     */
    private PopupWindow mPopupPhotoEnhance = null;
    private View mPlayerUiView = null;
    /**
     * The auto-enhance button pressed most recently, or null after resetSelectedEnhancedButton. It
     * decides which button is highlighted and disabled when the enhance buttons are refreshed.
     */
    private View mSelectedEnhancedButton = null;
    private View mBtnAutoFix = null;
    private View mBtnAutoLighting = null;
    private View mBtnAutoContrast = null;
    private View mBtnAutoBalance = null;
    /**
     * Only created below Honeycomb, where the overlay is hosted in this popup instead of being
     * added to the layout. On newer platforms it stays null and is never touched.
     */
    private PopupWindow mPlayerUIViewPW = null;

    /**
     * True from the detector's begin status until its end status, or any unknown status. While it
     * is set, raw single-finger touch events are not routed to the touch handlers.
     */
    private boolean mIsGestureDetected = false;

    private boolean mShowControlBar = true;
    private boolean mShowLoading = false;
    private boolean mEnableMagicButton = false;
    private boolean mEnablePhotoEnhanceSaveButton = false;
    private boolean mEnablePhotoEnhanceSaveAsButton = false;
    private boolean mEnablePhotoEnhanceResetButton = false;
    private boolean mEnablePlayPauseButton = true;
    private boolean mEnablePreviousButton = true;
    private boolean mEnableNextButton = true;
    /**
     * The string "Stop" shows the play icon. Any other value shows the pause icon.
     */
    private String mStatePlayPauseButton = "Stop";
    /**
     * Cached display size. getDisplayWidth and getDisplayHeight refresh these on every call and
     * return the cached value only when no display is available.
     */
    private int mDisplayWidth = 0;
    private int mDisplayHeight = 0;

    /**
     * True between onAnimStartEnd and onAnimLeaveBegin. postConfigChanged rebuilds the page only
     * while this is set.
     */
    private boolean mStarted = false;
    /**
     * Set when the hide animation starts and cleared when the show animation ends, or when the
     * page finishes entering. While it is set, every click listener and the popup dismiss listener
     * do nothing.
     */
    private boolean mDisableButtons = false;

    /**
     * Makes the back button and control bar visible at the start of the slide so they are seen
     * moving in. Clicks are re-enabled only after the slide finishes.
     */
    private Animation.AnimationListener mShowAnimListener = new Animation.AnimationListener() {
        public void onAnimationStart(Animation animation) {
            mPlayerUiView.findViewById(R.id.TopBackButton).setVisibility(View.VISIBLE);
            mPlayerUiView.findViewById(R.id.layerControlBar).setVisibility(View.VISIBLE);
        }

        public void onAnimationRepeat(Animation animation) {
        };

        public void onAnimationEnd(Animation animation) {
            mDisableButtons = false;
        }
    };

    /**
     * Blocks clicks as soon as hiding begins. The views are set to GONE only at the end, so the
     * slide-out animation stays visible while it runs.
     */
    private Animation.AnimationListener mHideAnimListener = new Animation.AnimationListener() {
        public void onAnimationStart(Animation animation) {
            mDisableButtons = true;
        }

        public void onAnimationRepeat(Animation animation) {
        };

        public void onAnimationEnd(Animation animation) {
            mPlayerUiView.findViewById(R.id.TopBackButton).setVisibility(View.GONE);
            mPlayerUiView.findViewById(R.id.layerControlBar).setVisibility(View.GONE);
        }
    };

    /**
     * Chooses the show or hide pair of slide animations from mShowControlBar at the moment it
     * runs. The listener is attached only to the bottom animation, so that one set of callbacks
     * toggles both the top back button and the control bar.
     */
    protected Runnable mRunnableShowHideControlBar = new Runnable() {
        @Override
        public void run() {
            if (mShowControlBar) {
                Animation animSlideUI = AnimationUtils.loadAnimation(mActivity, R.anim.slide_show_from_bottom);
                animSlideUI.setAnimationListener(mShowAnimListener);
                mPlayerUiView.findViewById(R.id.layerTopUI).startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.slide_show_from_top));
                mPlayerUiView.findViewById(R.id.layerBottomUI).startAnimation(animSlideUI);
            } else {
                Animation animSlideUI = AnimationUtils.loadAnimation(mActivity, R.anim.slide_hide_to_bottom);
                animSlideUI.setAnimationListener(mHideAnimListener);
                mPlayerUiView.findViewById(R.id.layerTopUI).startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.slide_hide_to_top));
                mPlayerUiView.findViewById(R.id.layerBottomUI).startAnimation(animSlideUI);
            }
        }
    };

    /**
     * Reads mShowLoading when it runs, so if several toggles arrive before it runs, the latest
     * value wins.
     */
    protected Runnable mRunnableShowHideLoading = new Runnable() {
        @Override
        public void run() {
            mPlayerUiView.findViewById(R.id.layerLoading).setVisibility(mShowLoading ? View.VISIBLE : View.GONE);
        }
    };

    private Runnable mRunnableShowPhotoEnhancePopup = new Runnable() {
        @Override
        public void run() {
            // Building the popup also fills in the four auto-button fields, which the two update
            // calls below need to be non-null.
            if (mPopupPhotoEnhance == null)
                mPopupPhotoEnhance = createPhotoEhancePopupWindow();
            // With no button selected, all four auto buttons are shown unselected and enabled.
            // Otherwise only the selected one is highlighted and disabled.
            updateAllEnhancedButtonSelectedState(false);
            updateAllEnhancedButtonEnabledState(false);
            int pos[] = new int[2];
            View btnMagic = mPlayerUiView.findViewById(R.id.btnMagic);
            // The x value becomes the horizontal centre of the magic button, and the y value
            // becomes the distance from the overlay's bottom to the button's top. With BOTTOM|LEFT
            // gravity the popup's left edge starts at the button centre and its bottom sits on the
            // button's top. Example: a 100 px button at x=600 whose top is at 980 in a 1080 px
            // overlay places the popup at (650, 100).
            btnMagic.getLocationInWindow(pos);
            pos[0] += btnMagic.getWidth() / 2;
            pos[1] = mPlayerUiView.getHeight() - pos[1];
            View root = mActivity.findViewById(R.id.activity_main);
            mPopupPhotoEnhance.showAtLocation(root, Gravity.BOTTOM | Gravity.LEFT, pos[0], pos[1]);
        }
    };

    private Runnable mRunnableHidePhotoEnhancePopup = new Runnable() {
        @Override
        public void run() {
            // Dismissing fires mOnPhotoEhancePopupDismissListener, which in turn notifies the
            // script unless clicks are blocked.
            if (mPopupPhotoEnhance != null)
                mPopupPhotoEnhance.dismiss();
        }
    };

    private Runnable mRunnableEnableMagicButton = new Runnable() {
        @Override
        public void run() {
            ((ImageButton) mPlayerUiView.findViewById(R.id.btnMagic)).setEnabled(mEnableMagicButton);
        }
    };

    /**
     * Applies all three save, save-as and reset flags together, whichever one changed. If the
     * popup has not been built yet, nothing is done here, because createPhotoEhancePopupWindow
     * reads the same flags when it builds the popup. Each label is drawn black when its button is
     * enabled and gray when it is not.
     */
    private Runnable mRunnableEnablePhotoEnhanceButton = new Runnable() {
        @Override
        public void run() {
            if (mPopupPhotoEnhance != null) {
                View photoEnhanceView = mPopupPhotoEnhance.getContentView();
                ((LinearLayout) photoEnhanceView.findViewById(R.id.btnReset)).setEnabled(mEnablePhotoEnhanceResetButton);
                ((LinearLayout) photoEnhanceView.findViewById(R.id.btnSave)).setEnabled(mEnablePhotoEnhanceSaveButton);
                ((LinearLayout) photoEnhanceView.findViewById(R.id.btnSaveAs)).setEnabled(mEnablePhotoEnhanceSaveAsButton);
                if (mEnablePhotoEnhanceSaveAsButton)
                    ((SingleLineTextView) photoEnhanceView.findViewById(R.id.btnSaveAsText)).setTextColor(Color.BLACK);
                else
                    ((SingleLineTextView) photoEnhanceView.findViewById(R.id.btnSaveAsText)).setTextColor(Color.GRAY);
                if (mEnablePhotoEnhanceResetButton)
                    ((SingleLineTextView) photoEnhanceView.findViewById(R.id.btnResetText)).setTextColor(Color.BLACK);
                else
                    ((SingleLineTextView) photoEnhanceView.findViewById(R.id.btnResetText)).setTextColor(Color.GRAY);
                if (mEnablePhotoEnhanceSaveButton)
                    ((SingleLineTextView) photoEnhanceView.findViewById(R.id.btnSaveText)).setTextColor(Color.BLACK);
                else
                    ((SingleLineTextView) photoEnhanceView.findViewById(R.id.btnSaveText)).setTextColor(Color.GRAY);
            }
        }
    };

    /**
     * Values of mPlayState, set from the script's "Play" and "Stop" strings in updatePlayState.
     */
    public static final int PLAY_STATE_STOP = 0;
    public static final int PLAY_STATE_PLAY = 1;

    private Runnable mRunnableUpdatePlayPauseButton = new Runnable() {
        @Override
        public void run() {
            // Same mapping as updateUIViewState: "Stop" shows the play drawable, and anything else
            // shows the pause drawable.
            int resId = mStatePlayPauseButton.compareTo("Stop") == 0 ? R.drawable.state_controller_play : R.drawable.state_controller_pause;
            ImageButton playPauseButton = (ImageButton) mPlayerUiView.findViewById(R.id.btnPlayPause);
            playPauseButton.setImageResource(resId);
        }
    };

    /**
     * Each of the simple click listeners below only forwards the click to its named script
     * function, and drops it while mDisableButtons is set.
     */
    private OnClickListener mOnBackBtnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mDisableButtons)
                mActivity.CallJSFunction("huf.PhotoPlayerController.onBackButtonClick", null);
        }
    };

    private OnClickListener mOnPreviousBtnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mDisableButtons)
                mActivity.CallJSFunction("huf.PhotoPlayerController.onPreviousButtonClick", null);
        }
    };

    private OnClickListener mOnNextBtnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mDisableButtons)
                mActivity.CallJSFunction("huf.PhotoPlayerController.onNextButtonClick", null);
        }
    };

    private OnClickListener mOnPlayPauseBtnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mDisableButtons)
                mActivity.CallJSFunction("huf.PhotoPlayerController.onPlayPauseButtonClick", null);
        }
    };

    private OnClickListener mOnMaigcBtnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mDisableButtons)
                mActivity.CallJSFunction("huf.PhotoPlayerController.onMagicButtonClick", null);
        }
    };

    /**
     * The enhance buttons share one pattern: record the pressed view, highlight only it, then
     * disable all four until onEnhanceComplete re-enables the others. After that the script is
     * told which enhancement was chosen.
     */
    private OnClickListener mOnAutoFixBtnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mDisableButtons) {
                setSelectedEnhancedButton(v);
                updateAllEnhancedButtonSelectedState(false);
                setEnabledAllEnhancedButton(false);
                mActivity.CallJSFunction("huf.PhotoPlayerController.onAutoFixButtonClick", null);
            }
        }
    };

    private OnClickListener mOnAutoLightingBtnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mDisableButtons) {
                setSelectedEnhancedButton(v);
                updateAllEnhancedButtonSelectedState(false);
                setEnabledAllEnhancedButton(false);
                mActivity.CallJSFunction("huf.PhotoPlayerController.onAutoLightingButtonClick", null);
            }
        }
    };

    private OnClickListener mOnAutoContrastBtnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mDisableButtons) {
                setSelectedEnhancedButton(v);
                updateAllEnhancedButtonSelectedState(false);
                setEnabledAllEnhancedButton(false);
                mActivity.CallJSFunction("huf.PhotoPlayerController.onAutoContrastButtonClick", null);
            }
        }
    };

    private OnClickListener mOnAutoBalanceBtnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mDisableButtons) {
                setSelectedEnhancedButton(v);
                updateAllEnhancedButtonSelectedState(false);
                setEnabledAllEnhancedButton(false);
                mActivity.CallJSFunction("huf.PhotoPlayerController.onAutoBalanceButtonClick", null);
            }
        }
    };

    /**
     * Clears every highlight and enables all four buttons. mSelectedEnhancedButton is left
     * unchanged here; resetSelectedEnhancedButton is the call that clears it.
     */
    private OnClickListener mOnResetBtnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mDisableButtons) {
                updateAllEnhancedButtonSelectedState(true);
                updateAllEnhancedButtonEnabledState(true);
                mActivity.CallJSFunction("huf.PhotoPlayerController.onResetButtonClick", null);
            }
        }
    };

    private OnClickListener mOnSaveBtnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mDisableButtons)
                mActivity.CallJSFunction("huf.PhotoPlayerController.onSaveButtonClick", null);
        }
    };

    private OnClickListener mOnSaveAsBtnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mDisableButtons)
                mActivity.CallJSFunction("huf.PhotoPlayerController.onSaveAsButtonClick", null);
        }
    };

    /**
     * Runs for every dismissal, including taps outside the popup and
     * mRunnableHidePhotoEnhancePopup.
     */
    private OnDismissListener mOnPhotoEhancePopupDismissListener = new OnDismissListener() {
        @Override
        public void onDismiss() {
            if (!mDisableButtons)
                mActivity.CallJSFunction("huf.PhotoPlayerController.onPhotoEhancePopupDismissListener", null);
        }
    };

    private OnTouchListener mOnPhotoDisplayTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Every event reaches the gesture detector before mIsGestureDetected is checked. While
            // a two-finger gesture is active, the down, move and up handlers are skipped.
            mGestureDetector.updateMotion(event);
            if (!mIsGestureDetected) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        onPhotoDisplayTouchStart(event.getX(), event.getY());
                        break;
                    case MotionEvent.ACTION_MOVE:
                        onPhotoDisplayTouchMove(event.getX(), event.getY());
                        break;
                    case MotionEvent.ACTION_UP:
                        onPhotoDisplayTouchEnd(event.getX(), event.getY());
                        break;
                }
            }
            // Returning true consumes the whole event stream, which Android needs in order to keep
            // sending MOVE and UP events after DOWN.
            return true;
        }
    };

    private IGestureCallback mGestureDetectorCallback = new IGestureCallback() {
        @Override
        public void detectZoom(int status, float scale) {
        }

        @Override
        public void detectRotate(int status, float degree) {
        }

        @Override
        public void detectFingerDown(float x, float y) {
        }

        @Override
        public void detectFingerUp(float x, float y) {
        }

        @Override
        public void detectMove(float x, float y) {
        }

        @Override
        public void fingerTrace(float xPre, float yPre, float xCurr, float yCurr) {
        }

        @Override
        public void detectGesture(int status, float scale, float rotation, float mid_x, float mid_y) {
            // Status 0 starts a gesture, 1 updates it and 2 ends it. Any other status only clears
            // the flag, without calling an end handler.
            switch (status) {
                case 0: // gesture begins
                    mIsGestureDetected = true;
                    onPhotoDisplayGestureStart(scale, rotation, mid_x, mid_y);
                    break;
                case 1: // gesture changes
                    onPhotoDisplayGestureChange(scale, rotation, mid_x, mid_y);
                    break;
                case 2: // gesture ends
                    mIsGestureDetected = false;
                    onPhotoDisplayGestureEnd(scale, rotation, mid_x, mid_y);
                    break;
                default:
                    mIsGestureDetected = false;
                    break;
            }
        }
    };

    private PhotoPlayerProxy mPhotoPlayerProxy = null;
    /**
     * Updated only by updatePlayState. Tap handling and the media-key handlers branch on it.
     */
    private int mPlayState = PLAY_STATE_STOP;
    /**
     * Written on the UI thread by updatePhotoCount. The value 1 makes doDrawPhotoCanvas draw only
     * the current photo.
     */
    private int mPhotoCount = 0;
    /**
     * Keys come from createImageEffect and grow from the largest key present. setCurrImageEffect
     * prunes this map down to the four selected entries.
     */
    SparseArray<ImageEffect> mImageEffectMap = new SparseArray<ImageEffect>();

    // Touch and Gesture
    private boolean mIsGesture = false; // mIsGesture =
                                        // mIsGestureScale | mIsGestureRotate
    private boolean mIsTouchMove = false;
    private boolean mIsTouchClick = false; // Distinguish tap and double tab.
    private boolean mIsGestureScale = false;
    private boolean mIsGestureRotate = false;
    /**
     * Set on touch down and cleared on touch up. A null value means the down event was ignored,
     * which turns off pan and tap handling for that touch.
     */
    private PointF mTouchStartValue = null; // PointF(x, y)
    private PointF mTouchMoveNewPos = null; // PointF(x, y)
    private PointF mTouchMovePrevPos = null; // PointF(x, y)
    /**
     * Non-null from gesture start to gesture end. Its rotation is the baseline for the 10 and 30
     * degree rotation thresholds.
     */
    private GestureEvent mGestureStartValue = null;
    /**
     * Successive scale values from the detector. Their ratio is the step zoom factor applied in
     * gestureScale.
     */
    private float mGestureScaleNewDist = 0;
    private float mGestureScalePrevDist = 0;
    /**
     * The last zoom level applied, so gestureScale redraws only when the clamped zoom actually
     * changes.
     */
    private float mPrevZoom = 0;
    /**
     * Pinch midpoint captured when the scale gesture is recognised. Zooming is centred on it.
     */
    private PointF mGestureMidPos = null;
    /**
     * The photo's offsets at gesture start, subtracted in gestureScale's midpoint correction.
     */
    private PointF mGestureAdjPos = null;

    // Touch and Gesture
    private Runnable mRunnableDelayTouchClickEvent = new Runnable() { //Distinguish tap and double tap
        // Runs 300 ms after a lone tap. If the enhance popup is open it closes it; otherwise it
        // toggles the control bar. Clearing mIsTouchClick lets the next tap start a new
        // single-or-double cycle.
        @Override
        public void run() {
            if (isPhotoEhancePopupShowed())
                showHidePhotoEnhancePopup(false);
            else
                showHideControlBar(!mShowControlBar);
            mIsTouchClick = false;
        }
    };

    /**
     * The four effects selected by setCurrImageEffect. Prev is drawn together with the current
     * photo whenever present; next and back are placed beside it when it is dragged past its edges
     * and after animations finish.
     */
    private ImageEffect mCurrImageEffect = null;
    private ImageEffect mPrevImageEffect = null;
    private ImageEffect mNextImageEffect = null;
    private ImageEffect mBackImageEffect = null;
    /**
     * Created by initDrawPhotoCanvas and cancelled by cancelDrawPhotoCanvas. Its task runs on the
     * Timer's own background thread.
     */
    private Timer mTimerIntervalDraw = null;
    /**
     * Set by startDrawPhotoCanvas and recomputed each frame from whether the current or previous
     * effect is still animating. While it is true, new touch-downs are ignored.
     */
    private Boolean mIsIntervalDraw = false;
    /**
     * Requests one final non-simple draw, including the next and back photos at rest, once
     * animations end. Only a draw that finds the animation finished clears it.
     */
    private boolean mNeedRedrawAtEnd = false;

    private GestureDetector mGestureDetector;

    /**
     * Inflates the overlay right away, so the setters can reach its views before the page is first
     * shown. It also registers itself for enhance-complete callbacks from the player.
     */
    public PhotoPlayerController(HufHost activity, PhotoPlayer photoPlayer, CLSurfaceView photoSurfaceView) {
        mActivity = activity;
        mHandler = new Handler();
        mPhotoPlayerProxy = new PhotoPlayerProxy(photoPlayer);
        photoPlayer.setOnEnhanceCompleteListener(this);
        mSurfaceView = photoSurfaceView;
        mGestureDetector = new GestureDetector(mGestureDetectorCallback);

        initUIView();
    }

    @Override
    public int getRootID() {
        return R.id.viewPhotoPlayer;
    }

    @Override
    public View getRootView() {
        // Returns null when there is no host. showUIView and addSurfaceView dereference the result
        // without checking, so they need the page view to exist.
        return mActivity == null ? null : mActivity.findViewById(R.id.viewPhotoPlayer);
    }

    @Override
    public int getBGDrawable() {
        return -1;
    }

    @Override
    public int getHeadBGDrawable() {
        return -1;
    }

    /**
     * Refreshes the cached display size before anything is laid out, then inflates a fresh overlay
     * with layout defaults and attaches it.
     */
    @Override
    public void onAnimStartBegin() {
        Log.d(TAG, "onAnimStartBegin()");
        getDisplayWidth();
        getDisplayHeight();
        initUIView();
        showUIView();
    }

    /**
     * Order matters: the surface is added and the draw timer created before buttons are
     * re-enabled. On newer platforms showUIView does nothing when the overlay is already attached.
     */
    @Override
    public void onAnimStartEnd() {
        mStarted = true;
        showUIView();
        addSurfaceView();
        initDrawPhotoCanvas();
        mDisableButtons = false;
    }

    /**
     * Stops any slideshow, then cancels the timer before clearing the effects map and removing the
     * surface's image views, so no new periodic draw starts against them.
     */
    @Override
    public void onAnimLeaveBegin() {
        mStarted = false;
        stop();
        removeUIView();

        cancelDrawPhotoCanvas();
        mImageEffectMap.clear();
        removeSurfaceView();
    }

    /**
     * Resets the bar to shown so the next entry, which re-inflates the overlay, starts visible.
     * Removing the overlay a second time does nothing if it is already detached.
     */
    @Override
    public void onAnimLeaveEnd() {
        Log.d(TAG, "onAnimLeaveEnd()");
        mShowControlBar = true;
        removeUIView();
    }

    @Override
    public void onChangedBackground(boolean withBlurAnimation) {
    }

    @Override
    public void setDomVisibility(String id, boolean isVisible) {
    }

    /**
     * Tears down drawing, surface and overlay before the configuration change. postConfigChanged
     * rebuilds them.
     */
    @Override
    public void preConfigChanged() {
        cancelDrawPhotoCanvas();
        removeSurfaceView();
        removeUIView();
    }

    /**
     * Rebuilds only if the page is active. updateUIViewState reapplies the saved button, loading
     * and bar states to the re-attached overlay. reinitImageEffect recomputes fit scales for the
     * new display size.
     */
    @Override
    public void postConfigChanged() {
        if (mStarted) {
            showUIView();
            updateUIViewState();
            addSurfaceView();
            initDrawPhotoCanvas();
            reinitImageEffect();
        }
    }

    private void initUIView() {
        // Inflated with no parent. showUIView either adds it to layerPhotoPlayerUI or hosts it in
        // mPlayerUIViewPW.
        mPlayerUiView = ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.photo_player_ui, null, false);

        ((Button) mPlayerUiView.findViewById(R.id.TopBackButton)).setOnClickListener(mOnBackBtnClickListener);
        ((ImageButton) mPlayerUiView.findViewById(R.id.btnPrevious)).setOnClickListener(mOnPreviousBtnClickListener);
        ((ImageButton) mPlayerUiView.findViewById(R.id.btnPlayPause)).setOnClickListener(mOnPlayPauseBtnClickListener);
        ((ImageButton) mPlayerUiView.findViewById(R.id.btnNext)).setOnClickListener(mOnNextBtnClickListener);
        ((ImageButton) mPlayerUiView.findViewById(R.id.btnMagic)).setOnClickListener(mOnMaigcBtnClickListener);
        ((RelativeLayout) mPlayerUiView.findViewById(R.id.photoPlayerUI)).setOnTouchListener(mOnPhotoDisplayTouchListener);
        // Below Honeycomb the overlay lives in a non-focusable popup, which showUIView sizes to
        // the whole display.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            mPlayerUIViewPW = new PopupWindow(mPlayerUiView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        }
    }

    /**
     * Below Honeycomb the popup is resized to the current display and shown at the top-left of the
     * parent layer. Otherwise the overlay is added only when it has no parent, since addView
     * throws for a view that already has one.
     */
    private void showUIView() {
        RelativeLayout playerUIViewParent = (RelativeLayout) getRootView().findViewById(R.id.layerPhotoPlayerUI);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            int w = mActivity.getWindowManager().getDefaultDisplay().getWidth();
            int h = mActivity.getWindowManager().getDefaultDisplay().getHeight();
            mPlayerUIViewPW.setWidth(w);
            mPlayerUIViewPW.setHeight(h);
            mPlayerUIViewPW.showAtLocation(playerUIViewParent, Gravity.LEFT | Gravity.TOP, 0, 0);
        } else {
            if (mPlayerUiView.getParent() == null) {
                playerUIViewParent.addView(mPlayerUiView);
            }
        }
    }

    /**
     * Mirrors showUIView: dismisses the popup on old platforms, otherwise detaches the overlay if
     * attached. Calling it twice does nothing the second time.
     */
    private void removeUIView() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            mPlayerUIViewPW.dismiss();
        } else {
            if (mPlayerUiView.getParent() != null) {
                ((RelativeLayout) mPlayerUiView.getParent()).removeView(mPlayerUiView);
            }
        }
    }

    private void updateUIViewState() {
        ((ImageButton) mPlayerUiView.findViewById(R.id.btnPlayPause)).setImageResource(mStatePlayPauseButton.compareTo("Stop") == 0 ? R.drawable.state_controller_play : R.drawable.state_controller_pause);
        ((ImageButton) mPlayerUiView.findViewById(R.id.btnMagic)).setEnabled(mEnableMagicButton);
        mPlayerUiView.findViewById(R.id.layerLoading).setVisibility(mShowLoading ? View.VISIBLE : View.GONE);

        // When the bar should be hidden, both slide-out animations run with zero duration, so the
        // re-attached overlay shows the bars already in their hidden position without a visible
        // slide.
        if (!mShowControlBar) {
            Animation animSlideUI = AnimationUtils.loadAnimation(mActivity, R.anim.slide_hide_to_top);
            animSlideUI.setDuration(0);
            mPlayerUiView.findViewById(R.id.layerTopUI).startAnimation(animSlideUI);
            animSlideUI = AnimationUtils.loadAnimation(mActivity, R.anim.slide_hide_to_bottom);
            animSlideUI.setDuration(0);
            mPlayerUiView.findViewById(R.id.layerBottomUI).startAnimation(animSlideUI);
        }
    }

    /**
     * Clears the surface's image views before adding it to the photoDisplay layout, so repeated
     * calls from onAnimStartEnd and postConfigChanged do not stack views.
     */
    private void addSurfaceView() {
        removeSurfaceView();
        RelativeLayout photoPlayerLayout = (RelativeLayout) getRootView().findViewById(R.id.photoDisplay);
        mSurfaceView.addToLayout(photoPlayerLayout);
    }

    private void removeSurfaceView() {
        mSurfaceView.removeAllImageView();
    }

    protected PopupWindow createPhotoEhancePopupWindow() {
        final View photoEnhanceView = ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_photoenhance, null,
                false);

        // These fields are assigned only here, so the enhance-button update helpers need the popup
        // to have been built at least once.
        mBtnAutoFix = photoEnhanceView.findViewById(R.id.btnAutoFix);
        mBtnAutoLighting = photoEnhanceView.findViewById(R.id.btnAutoLighting);
        mBtnAutoContrast = photoEnhanceView.findViewById(R.id.btnAutoContrast);
        mBtnAutoBalance = photoEnhanceView.findViewById(R.id.btnAutoBalance);

        photoEnhanceView.findViewById(R.id.btnAutoFix).setOnClickListener(mOnAutoFixBtnClickListener);
        photoEnhanceView.findViewById(R.id.btnAutoLighting).setOnClickListener(mOnAutoLightingBtnClickListener);
        photoEnhanceView.findViewById(R.id.btnAutoContrast).setOnClickListener(mOnAutoContrastBtnClickListener);
        photoEnhanceView.findViewById(R.id.btnAutoBalance).setOnClickListener(mOnAutoBalanceBtnClickListener);
        photoEnhanceView.findViewById(R.id.btnReset).setOnClickListener(mOnResetBtnClickListener);
        photoEnhanceView.findViewById(R.id.btnSave).setOnClickListener(mOnSaveBtnClickListener);
        photoEnhanceView.findViewById(R.id.btnSaveAs).setOnClickListener(mOnSaveAsBtnClickListener);
        // Save, save-as and reset start in the enabled state the script last requested, even if it
        // asked before the popup existed.
        photoEnhanceView.findViewById(R.id.btnReset).setEnabled(mEnablePhotoEnhanceResetButton);
        photoEnhanceView.findViewById(R.id.btnSave).setEnabled(mEnablePhotoEnhanceSaveButton);
        photoEnhanceView.findViewById(R.id.btnSaveAs).setEnabled(mEnablePhotoEnhanceSaveAsButton);

        ((SingleLineTextView) photoEnhanceView.findViewById(R.id.btnResetText)).setTextColor(mEnablePhotoEnhanceResetButton ? Color.BLACK : Color.GRAY);
        ((SingleLineTextView) photoEnhanceView.findViewById(R.id.btnSaveText)).setTextColor(mEnablePhotoEnhanceSaveButton ? Color.BLACK : Color.GRAY);
        ((SingleLineTextView) photoEnhanceView.findViewById(R.id.btnSaveAsText)).setTextColor(mEnablePhotoEnhanceSaveAsButton ? Color.BLACK : Color.GRAY);

        // The popup is focusable. Setting a background drawable together with outside touchability
        // lets a tap outside the popup dismiss it.
        PopupWindow popup = new PopupWindow(photoEnhanceView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new BitmapDrawable(mActivity.getResources()));
        popup.setOutsideTouchable(true);
        popup.setOnDismissListener(mOnPhotoEhancePopupDismissListener);
        return popup;
    }

    protected Display getPhotoDisplay() {
        return mActivity.getWindowManager().getDefaultDisplay();
    }

    /**
     * Re-reads the display on every call, so values follow rotation. The cached field is only
     * returned as is when no display is available.
     */
    protected int getDisplayWidth() {
        if (getPhotoDisplay() != null)
            mDisplayWidth = getPhotoDisplay().getWidth();
        return mDisplayWidth;
    }

    protected int getDisplayHeight() {
        if (getPhotoDisplay() != null)
            mDisplayHeight = getPhotoDisplay().getHeight();
        return mDisplayHeight;
    }

    /**
     * Posts the animation only on a real change, so repeated calls with the same value do not
     * restart the slide.
     */
    public void showHideControlBar(boolean isShow) {
        if (mShowControlBar != isShow) {
            mShowControlBar = isShow;
            mActivity.runOnUiThread(mRunnableShowHideControlBar);
        }
    }

    public void showHideLoading(boolean isShow) {
        if (mShowLoading != isShow) {
            mShowLoading = isShow;
            mActivity.runOnUiThread(mRunnableShowHideLoading);
        }
    }

    public boolean isPhotoEhancePopupShowed() {
        return mPopupPhotoEnhance != null && mPopupPhotoEnhance.isShowing();
    }

    /**
     * Both paths go through the UI thread because they touch the popup window.
     */
    public void showHidePhotoEnhancePopup(boolean isShow) {
        if (isShow)
            mActivity.runOnUiThread(mRunnableShowPhotoEnhancePopup);
        else
            mActivity.runOnUiThread(mRunnableHidePhotoEnhancePopup);
    }

    /**
     * The enable setters below follow the same pattern. Save, save-as and reset share one runnable
     * that reapplies all three flags.
     */
    public void enableMagicButton(boolean isEnabled) {
        if (mEnableMagicButton != isEnabled) {
            mEnableMagicButton = isEnabled;
            mActivity.runOnUiThread(mRunnableEnableMagicButton);
        }
    }

    public void enablePhotoEnhanceSaveButton(boolean isEnabled) {
        if (mEnablePhotoEnhanceSaveButton != isEnabled) {
            mEnablePhotoEnhanceSaveButton = isEnabled;
            mActivity.runOnUiThread(mRunnableEnablePhotoEnhanceButton);
        }
    }

    public void enablePhotoEnhanceSaveAsButton(boolean isEnabled) {
        if (mEnablePhotoEnhanceSaveAsButton != isEnabled) {
            mEnablePhotoEnhanceSaveAsButton = isEnabled;
            mActivity.runOnUiThread(mRunnableEnablePhotoEnhanceButton);
        }
    }

    public void enablePhotoEnhanceResetButton(boolean isEnabled) {
        if (mEnablePhotoEnhanceResetButton != isEnabled) {
            mEnablePhotoEnhanceResetButton = isEnabled;
            mActivity.runOnUiThread(mRunnableEnablePhotoEnhanceButton);
        }
    }

    /**
     * Touches views directly, so it has to run on the UI thread. It is called only from the
     * runnable posted by updatePhotoCount.
     */
    private void enableBottomControlBar(boolean isEnabled) {
        Log.d(TAG, "enableBottomControlBar " + isEnabled);
        enablePlayPauseButton(isEnabled);
        enablePreviousButton(isEnabled);
        enableNextButton(isEnabled);
    }

    private void enablePlayPauseButton(boolean isEnabled) {
        Log.d(TAG, "enablePlayPauseButton " + isEnabled);
        mEnablePlayPauseButton = isEnabled;
        mPlayerUiView.findViewById(R.id.btnPlayPause).setEnabled(mEnablePlayPauseButton);
    }

    private void enablePreviousButton(boolean isEnabled) {
        Log.d(TAG, "enablePreviousButton " + isEnabled);
        mEnablePreviousButton = isEnabled;
        mPlayerUiView.findViewById(R.id.btnPrevious).setEnabled(mEnablePreviousButton);
    }

    private void enableNextButton(boolean isEnabled) {
        Log.d(TAG, "enableNextButton " + isEnabled);
        mEnableNextButton = isEnabled;
        mPlayerUiView.findViewById(R.id.btnNext).setEnabled(mEnableNextButton);
    }

    /**
     * Compared as strings; the runnable is posted only when the value changes.
     */
    public void setPlayPauseButton(String statePlayPauseButton) {
        if (mStatePlayPauseButton.compareTo(statePlayPauseButton) != 0) {
            mStatePlayPauseButton = statePlayPauseButton;
            mActivity.runOnUiThread(mRunnableUpdatePlayPauseButton);
        }
    }

    /**
     * Only "Play" and "Stop" change the state. Any other string leaves mPlayState unchanged.
     */
    public void updatePlayState(String state) {
        if ("Play".compareTo(state) == 0)
            mPlayState = PLAY_STATE_PLAY;
        else if ("Stop".compareTo(state) == 0)
            mPlayState = PLAY_STATE_STOP;
    }

    /**
     * The count is stored on the UI thread together with the button update. With one photo or
     * none, previous, play/pause and next are all disabled. With 2 or more they are enabled.
     */
    public void updatePhotoCount(final int count) {
        Log.d(TAG, "updatePhotoCount " + count);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPhotoCount = count;
                enableBottomControlBar(mPhotoCount > 1);
            }
        });
    }

    // ImageEffect
    public int createImageEffect(int ImageId) {
        // The ImageId passed in is the photo id used for size and draw queries. The returned key
        // is a separate handle used by the script.
        ImageEffect new_elem = new ImageEffect(ImageId);
        int key = 0;
        if (mImageEffectMap.size() > 0)
            key = mImageEffectMap.keyAt(mImageEffectMap.size() - 1) + 1;
        mImageEffectMap.append(key, new_elem);
        return key;
    }

    public void setCurrImageEffect(int curr, int next, int back, int prev) {
        Log.v(TAG, "setCurrImageEffect: " + curr + ", " + next + ", " + back + ", " + prev);
        // Missing keys give null, which the drawing and touch code check before use. Back and next
        // are not null-checked in reinitImageEffect.
        mCurrImageEffect = mImageEffectMap.get(curr);
        mNextImageEffect = mImageEffectMap.get(next);
        mPrevImageEffect = mImageEffectMap.get(prev);
        mBackImageEffect = mImageEffectMap.get(back);
        // Keeps only the four selected keys. i advances only when an entry is kept, because
        // removing shifts later entries down. Example: keys {0,1,2,3} while keeping {1,2,3,4}: key
        // 0 is removed, then 1, 2 and 3 are kept.
        for (int i = 0; i < mImageEffectMap.size();) {
            int key = mImageEffectMap.keyAt(i);
            if (key == curr || key == next || key == back || key == prev)
                i++;
            else
                mImageEffectMap.remove(key);
        }
    }

    /**
     * Applies one script command to the effect with key ID; unknown IDs and unknown element names
     * do nothing. It only changes values; drawing starts when startDrawPhotoCanvas is called.
     */
    public void procImageEffectCommand(int ID, String ElemName, String FuncName, long duration, String Value) {
        ImageEffect target = mImageEffectMap.get(ID);
        if (target != null) {
            ImageEffectElement elem = null;
            if ("alpha".compareTo(ElemName) == 0)
                elem = target.alpha;
            else if ("angle".compareTo(ElemName) == 0)
                elem = target.angle;
            else if ("scale".compareTo(ElemName) == 0)
                elem = target.scale;
            else if ("moveX".compareTo(ElemName) == 0)
                elem = target.moveX;
            else if ("moveY".compareTo(ElemName) == 0)
                elem = target.moveY;
            else if ("updateBasicScale".compareTo(ElemName) == 0)
                target.updateBasicScale(FuncName.compareTo("true") == 0);
            else if ("ResetToDefault".compareTo(ElemName) == 0)
                target.resetToDefault();

            if (elem != null) {
                float value;
                // The literal "BasicScale" stands for the target's current fit scale. Any other
                // Value is parsed as a float, and Float.valueOf throws on text that is not a
                // number.
                if ("BasicScale".compareTo(Value) == 0)
                    value = target.getBasicScale();
                else
                    value = Float.valueOf(Value);
                // "Reset" animates to the value over duration ms; a duration of 0 or less falls
                // back to an immediate assign. "Assign" jumps at once. Example: ("scale", "Reset",
                // 300, "BasicScale") animates back to the fitted size.
                if ("Reset".compareTo(FuncName) == 0)
                    elem.Reset(duration, value);
                else if ("Assign".compareTo(FuncName) == 0)
                    elem.Assign(value);
            }
        }

    }

    public void reinitImageEffect() {
        // Called after a configuration change, so the fit scale has to be recomputed for the new
        // display size.
        if (mCurrImageEffect != null) {
            // Check this is the first zoom level in orientation change.
            if (mCurrImageEffect.getBasicScale() == mCurrImageEffect.scale.QueryValue()) {
                // Unzoomed photos are snapped to the new fit scale.
                mBackImageEffect.updateBasicScale(true);
                mCurrImageEffect.updateBasicScale(true);
                mNextImageEffect.updateBasicScale(true);
            } else {
                // Zoomed photos keep their scale, and fitPhotoToScreen then clamps zoom and
                // offsets against the new fit and screen size.
                mBackImageEffect.updateBasicScale(false);
                mCurrImageEffect.updateBasicScale(false);
                mNextImageEffect.updateBasicScale(false);
                fitPhotoToScreen();
            }
            startDrawPhotoCanvas(true);
            Log.d(TAG, "mCurrImageEffect.getBasicScale()=" + mCurrImageEffect.getBasicScale() + "mCurrImageEffect.scale.QueryValue()=" + mCurrImageEffect.scale.QueryValue());
        }
    }

    // touch and gesture
    public void onPhotoDisplayTouchStart(float x, float y) {
        // Ignored while an animation is being drawn. mTouchStartValue then stays null, which turns
        // off pan and tap handling for this touch.
        if (!mIsIntervalDraw) {
            stop();
            mTouchStartValue = new PointF(x, y);
            // The new position starts at the touch-down point, so the first real move step is
            // measured from where the finger landed.
            mTouchMoveNewPos = mTouchStartValue;
        }
    }

    public void onPhotoDisplayTouchMove(float x, float y) {
        // Ignored during a two-finger gesture and when the touch-down was skipped.
        if (!mIsGesture && mTouchStartValue != null) {
            PointF touchMoveDist = new PointF(x - mTouchStartValue.x, y - mTouchStartValue.y);
            // Treat it as a move only once the finger travels more than 5px
            if (!mIsTouchMove && (Math.abs(touchMoveDist.x) > 5.f || Math.abs(touchMoveDist.y) > 5.f)) {
                mIsTouchMove = true;
            }
            if (mIsTouchMove) {
                // Keeps the last two positions. touchMove pans by their difference, and touch-up
                // reads them for swipe-to-rotate.
                mTouchMovePrevPos = mTouchMoveNewPos;
                mTouchMoveNewPos = new PointF(x, y);
                touchMove();
            }
        }
    }

    public void onPhotoDisplayTouchEnd(float x, float y) {
        // Everything below, including the state reset at the end, happens only when a current
        // effect exists.
        if (mCurrImageEffect != null) {
            if (mIsTouchMove) {
                float moveH = 0;
                // Vertical change of only the last move step, positive when the finger moved up.
                float moveY = (mTouchMovePrevPos.y - mTouchMoveNewPos.y);
                // Turns the stored offset into a screen-horizontal offset for the current quarter
                // turn, using the same mapping as doDrawPhotoCanvas. Example: an angle target of
                // 0.5 gives index 1, so moveH is -moveY.
                switch ((int) ((mCurrImageEffect.angle.getTarget() % 2.f) * 2.f)) {
                    case 0:
                        moveH = mCurrImageEffect.moveX.QueryValue();
                        break;
                    case 1:
                        moveH = -mCurrImageEffect.moveY.QueryValue();
                        break;
                    case 2:
                        moveH = -mCurrImageEffect.moveX.QueryValue();
                        break;
                    case 3:
                        moveH = mCurrImageEffect.moveY.QueryValue();
                        break;
                }
                MoveLimit limitH = mCurrImageEffect.getLimitMoveX();
                // Example: an image 400 px wider than the screen has limits -200..200, so dragging
                // it to moveH -240 gives 40 and moves to the next photo. At fit size the limits
                // are 0, so a drag past 30 px either way changes photos.
                if (limitH.min - moveH > 30) // Only swipe if this image is
                                             // over-scrolled by 30px
                    scrollToNextPhoto(1);
                else if (moveH - limitH.max > 30)
                    scrollToNextPhoto(-1);
                else {
                    // Swipe-to-rotate needs the photo at fit size, some vertical motion in the
                    // last step, and the CONFIG_ROTATE_PHOTO string resource to parse as 1.
                    if ((mCurrImageEffect.scale.QueryValue() == mCurrImageEffect.getBasicScale()) && (moveY != 0) && ((Integer.parseInt(mActivity.getString(R.string.CONFIG_ROTATE_PHOTO))) == 1)) {
                        int displayWidth = getDisplayWidth();
                        // The last step must stay in the left 45% or the right 45% of the screen.
                        // On a 1000 px screen that means x < 450 or x > 550; in between nothing
                        // rotates. moveY / |moveY| is ±1, and the right side reverses the
                        // direction, so an upward swipe turns opposite ways on the two sides.
                        if (mTouchMovePrevPos.x < 0.45 * displayWidth && mTouchMoveNewPos.x < 0.45 * displayWidth)
                            touchRotate((int) (moveY / Math.abs(moveY)));
                        else if (mTouchMovePrevPos.x > 0.55 * displayWidth && mTouchMoveNewPos.x > 0.55 * displayWidth)
                            touchRotate((int) (-moveY / Math.abs(moveY)));
                        // Every pan that does not change photos ends with the photo snapped back
                        // inside its limits.
                        fitPhotoToScreen();
                    } else {
                        fitPhotoToScreen();
                    }
                }
            } else if (mPlayState == PLAY_STATE_STOP && !mIsGesture && mTouchStartValue != null) { // stop
                                                                                                   // and
                                                                                                   // there
                                                                                                   // are
                                                                                                   // no
                                                                                                   // Touch-Move
                                                                                                   // nor
                                                                                                   // Gesture
                                                                                                   // events
                // Distinguish tap and double tab in 300 ms.
                if (!mIsTouchClick) {
                    // The first tap only arms the delayed single-tap action.
                    mHandler.postDelayed(mRunnableDelayTouchClickEvent, 300);
                    mIsTouchClick = true;
                } else {
                    // Double tap: cancel the pending single-tap action
                    mHandler.removeCallbacks(mRunnableDelayTouchClickEvent);
                    // A second tap within 300 ms cancels it and zooms. dbClickZoomPhoto reads
                    // mTouchStartValue, so it must run before that field is cleared below.
                    mIsTouchClick = false;
                    dbClickZoomPhoto();
                    fitPhotoToScreen();
                }
            }
            // Per-touch state is reset here, including the gesture flags, which are cleared only
            // on touch-up.
            mTouchStartValue = null;
            mIsTouchMove = false;
            mIsGestureScale = false;
            mIsGestureRotate = false;
            mIsGesture = false;
        }
    }

    /**
     * Stops any slideshow and marks a gesture, so one-finger panning is suppressed until touch-up.
     */
    public void onPhotoDisplayGestureStart(float scale, float rotation, float mid_x, float mid_y) {
        if (mCurrImageEffect != null) {
            stop();
            mIsGesture = true;
            mGestureStartValue = new GestureEvent(scale, rotation, mid_x, mid_y);
            mGestureScaleNewDist = scale;
            // Offsets at gesture start, used by gestureScale's midpoint correction.
            mGestureAdjPos = new PointF(mCurrImageEffect.moveX.QueryValue(), mCurrImageEffect.moveY.QueryValue());
        }
    }

    public void onPhotoDisplayGestureChange(float scale, float rotation, float mid_x_ori, float mid_y_ori) {
        // Ignored if a one-finger pan was already under way or the gesture-start handler did not
        // run.
        if (!mIsTouchMove && mGestureStartValue != null) {
            // The gesture is classified once, as either scale or rotate. Scale wins when the scale
            // value leaves 0.92..1.08. Rotate needs more than 10 degrees from the start angle and
            // rotation turned on in the config resource.
            if (!mIsGestureScale && !mIsGestureRotate) {
                if (scale > 1.08 || scale < 0.92) {
                    mIsGestureScale = true;
                    // Resetting the reference to 1 makes the first ratio equal the scale value
                    // itself. Successive ratios then multiply up to the latest value; for example
                    // 1.10 and then 1.21 each give a ratio of 1.1.
                    mGestureScaleNewDist = 1;// reference scale
                    mGestureMidPos = new PointF(mid_x_ori, mid_y_ori);
                } else if (Math.abs(rotation - mGestureStartValue.rotation) > 10.f && ((Integer.parseInt(mActivity.getString(R.string.CONFIG_ROTATE_PHOTO))) == 1))
                    mIsGestureRotate = true;
            }
            if (mIsGestureScale) {
                mGestureScalePrevDist = mGestureScaleNewDist;
                mGestureScaleNewDist = scale;
                gestureScale();
            }
        }
    }

    public void onPhotoDisplayGestureEnd(float scale, float rotation, float mid_x_ori, float mid_y_ori) {
        // A rotate gesture turns the photo one quarter only when the total twist passes 30
        // degrees, with the direction taken from its sign. A 20 degree twist is recognised as a
        // rotate but changes nothing.
        if (mIsGestureRotate && mGestureStartValue != null) {
            float gestureRotateDiff = rotation - mGestureStartValue.rotation;
            if (Math.abs(gestureRotateDiff) > 30) { // Only rotate if rotate
                                                    // over 30 degrees
                if (gestureRotateDiff > 0)
                    rotatePhoto(1);
                else if (gestureRotateDiff < 0)
                    rotatePhoto(-1);
            }
        } else {
            // Scale and unclassified gestures end with a redraw and a snap to valid zoom and
            // offsets.
            startDrawPhotoCanvas(false);
            fitPhotoToScreen();
        }
        // With the start value cleared, later change or end events are ignored until a new gesture
        // starts.
        mGestureStartValue = null;
    }

    /** Touch to rotate the photo */
    private void touchRotate(int direction) {
        // Recentres the photo over 150 ms before starting the quarter turn.
        if (mCurrImageEffect != null) {
            mCurrImageEffect.moveX.Reset(150, 0);
            mCurrImageEffect.moveY.Reset(150, 0);
            rotatePhoto(direction);
        }
    }

    /** Touch to move the photo */
    private void touchMove() {
        if (mCurrImageEffect != null && mTouchMoveNewPos != null && mTouchMovePrevPos != null) {
            // Movement since the previous move event, not since touch-down.
            PointF touchMoveDist = new PointF(mTouchMoveNewPos.x - mTouchMovePrevPos.x, mTouchMoveNewPos.y - mTouchMovePrevPos.y);
            // At fit size the vertical part is dropped, so the photo only slides sideways for
            // swiping between photos.
            if (mCurrImageEffect.scale.getTarget() == mCurrImageEffect.getBasicScale()) // current
                                                                                        // basicScale
                                                                                        // state
                touchMoveDist.y = 0; // Swipe protocol is only valid when zoom
                                     // along basicScale state
            PointF adjDiff = posConvertByAngle(mCurrImageEffect.angle.QueryValue(), touchMoveDist.x, touchMoveDist.y);
            mCurrImageEffect.moveX.Assign(mCurrImageEffect.moveX.QueryValue() + adjDiff.x);
            mCurrImageEffect.moveY.Assign(mCurrImageEffect.moveY.QueryValue() + adjDiff.y);
            // A direct draw does not depend on the interval flag, which is normally off while
            // panning.
            doDrawPhotoCanvas(true);
        }
    }

    private void gestureScale() {
        if (mCurrImageEffect != null) {
            float gestureScaleRatio = mGestureScaleNewDist / mGestureScalePrevDist;
            // Zoom is relative to the fit scale. Example: basic 0.5 and scale 1.0 give zoom 2. A
            // step ratio of 1.1 makes it 2.2, so scale becomes 1.1.
            float targetZoom = mCurrImageEffect.scale.QueryValue() / mCurrImageEffect.getBasicScale(); // current
                                                                                                      // zoom
                                                                                                      // level
            targetZoom = targetZoom * gestureScaleRatio;
            targetZoom = Math.max(ZOOM_RANGE[0], Math.min(targetZoom, ZOOM_RANGE[1]));
            mCurrImageEffect.scale.Assign(mCurrImageEffect.getBasicScale() * targetZoom);
            // At a clamp limit, repeated events produce the same zoom and skip the redraw.
            if (targetZoom != mPrevZoom) {
                mPrevZoom = targetZoom;
                // The offsets are shifted so that zoom grows around the pinch midpoint. This
                // happens only when not at fit size.
                if (mCurrImageEffect.scale.QueryValue() != mCurrImageEffect.getBasicScale()) {
                    // The change in the scale value for this step multiplies the midpoint's
                    // distance from screen centre, first turned into image axes. Example at angle
                    // 0 with start offsets 0: a midpoint 100 px right of centre and a step from
                    // 1.0 to 1.1 move moveX by -10.
                    float deltaDiff = mGestureScaleNewDist - mGestureScalePrevDist;
                    float deltaX = mGestureMidPos.x - getDisplayWidth() / 2;
                    float deltaY = mGestureMidPos.y - getDisplayHeight() / 2;
                    PointF adjDelta = posConvertByAngle(mCurrImageEffect.angle.getTarget(), deltaX, deltaY); // Always
                                                                                                             // zoom
                                                                                                             // to
                                                                                                             // 12
                                                                                                             // o'clock
                                                                                                             // direction
                    mCurrImageEffect.moveX.Assign(mCurrImageEffect.moveX.QueryValue() - (adjDelta.x - mGestureAdjPos.x) * deltaDiff);
                    mCurrImageEffect.moveY.Assign(mCurrImageEffect.moveY.QueryValue() - (adjDelta.y - mGestureAdjPos.y) * deltaDiff);
                }
                doDrawPhotoCanvas(true);
                updateZoomProgress();
            }
        }
    }

    public void dbClickZoomPhoto() {
        if (mCurrImageEffect != null) {
            float zoomto = 1;
            // This is a toggle: at fit size it zooms to 2x toward the tapped point; otherwise it
            // returns to fit size, centred.
            if (mCurrImageEffect.scale.QueryValue() == mCurrImageEffect.getBasicScale()) {
                zoomto = 2;
                // Ensure we can zoom at the edges
                float limitW, limitH;
                float scale = mCurrImageEffect.scale.QueryValue();
                // limitW and limitH are how far the photo can shift at the new size while still
                // covering the screen. The image's width and height are swapped for sideways
                // angles.
                if (mCurrImageEffect.angle.getTarget() % 1.f == 0) {
                    limitW = Math.max((mCurrImageEffect.getImageWidth() * zoomto * scale - getDisplayWidth()) / 2.f, 0);
                    limitH = Math.max((mCurrImageEffect.getImageHeight() * zoomto * scale - getDisplayHeight()) / 2.f, 0);
                } else {
                    limitW = Math.max((mCurrImageEffect.getImageHeight() * zoomto * scale - getDisplayWidth()) / 2.f, 0);
                    limitH = Math.max((mCurrImageEffect.getImageWidth() * zoomto * scale - getDisplayHeight()) / 2.f, 0);
                }
                // The tap's distance from screen centre is doubled and clamped to those limits.
                // Example: a 1000x600 screen with a photo fitted to 1000x500 zooms to 2000x1000,
                // giving limits 500 and 200. A tap at (800, 300) gives 600, clamped to 500, and 0.
                float deltaDiffW = (mTouchStartValue.x - getDisplayWidth() / 2) * zoomto;
                float deltaDiffH = (mTouchStartValue.y - getDisplayHeight() / 2) * zoomto;
                if (deltaDiffW > 0) // Zoom to align with mouse position
                    deltaDiffW = Math.min(deltaDiffW, limitW);
                else
                    deltaDiffW = Math.max(deltaDiffW, -limitW);
                if (deltaDiffH > 0)
                    deltaDiffH = Math.min(deltaDiffH, limitH);
                else
                    deltaDiffH = Math.max(deltaDiffH, -limitH);
                PointF adjDelta = posConvertByAngle(mCurrImageEffect.angle.getTarget(), deltaDiffW, deltaDiffH); // Always
                                                                                                                 // zoom
                                                                                                                 // to
                                                                                                                 // 12
                                                                                                                 // o'clock
                                                                                                                 // direction
                mCurrImageEffect.moveX.Reset(200l, -adjDelta.x);
                mCurrImageEffect.moveY.Reset(200l, -adjDelta.y);
            } else { // Reset position to center
                mCurrImageEffect.moveX.Reset(200l, 0);
                mCurrImageEffect.moveY.Reset(200l, 0);
            }
            // All three values animate over 200 ms, to 2x or 1x of the fit scale.
            mCurrImageEffect.scale.Reset(200l, mCurrImageEffect.getBasicScale() * zoomto);
            startDrawPhotoCanvas(true);
        }
    }

    public void rotatePhoto(int direction) {
        // Ignored while a rotation is still animating, so quick repeated requests do not stack.
        if (mCurrImageEffect != null && !mCurrImageEffect.angle.getIsRunning()) {
            if (mPlayState != PLAY_STATE_STOP)
                stop();

            // Checked before the angle changes, since getBasicScale depends on the angle.
            boolean atbasicScaleState = mCurrImageEffect.scale.getTarget() == mCurrImageEffect.getBasicScale();
            // Normalises into [2, 4) so both ends of the animation stay positive and the quadrant
            // index (angle % 2 * 2) is never negative. Example: 3.5 gives 3.5, and 0.5 gives 2.5.
            // One step of 0.5 is a quarter turn.
            float angle_from = mCurrImageEffect.angle.QueryValue() % 2 + 2;
            float angle_to = angle_from + 0.5f * direction;
            // Reset animates from the previous target, so assigning first makes the turn start
            // from the normalised angle.
            mCurrImageEffect.angle.Assign(angle_from);
            mCurrImageEffect.angle.Reset(150, angle_to, new Runnable() {
                public void run() {
                    fitPhotoToScreen();
                }
            });
            if (atbasicScaleState)
                mCurrImageEffect.scale.Reset(150, mCurrImageEffect.getBasicScale());
            startDrawPhotoCanvas(true);
        }
    }

    public void fitPhotoToScreen() {
        // Does nothing until the photo has loaded, because its sizes are not known before that.
        if (mCurrImageEffect != null && mCurrImageEffect.isImageComplete()) {
            boolean needRepaint = false;
            float zoom = mCurrImageEffect.scale.getTarget() / mCurrImageEffect.getBasicScale();
            float zoom_fit = Math.max(ZOOM_RANGE[0], Math.min(zoom, ZOOM_RANGE[1]));
            // Any zoom above fit size forces a redraw with a final full draw, even when nothing
            // needs clamping.
            if (zoom > 1)
                needRepaint = true;
            if (zoom != zoom_fit) {
                mCurrImageEffect.scale.Reset(500, mCurrImageEffect.getBasicScale() * zoom_fit);
                needRepaint = true;
            }

            // Uses animation targets, so the clamping is based on where running animations will
            // end.
            float width = mCurrImageEffect.getImageWidth() * mCurrImageEffect.scale.getTarget();
            float height = mCurrImageEffect.getImageHeight() * mCurrImageEffect.scale.getTarget();
            float targetWidth = getDisplayWidth();
            float targetHeight = getDisplayHeight();
            if (mCurrImageEffect.angle.getTarget() % 1 != 0) {
                targetHeight = getDisplayWidth();
                targetWidth = getDisplayHeight();
            }

            float moveX = mCurrImageEffect.moveX.getTarget();
            float moveX_fit = moveX;
            // A photo narrower than the screen is centred. A wider one may shift only as far as
            // still covers the screen. Example: a 1400 px width on a 1000 px screen limits moveX
            // to -200..200, so 300 animates back to 200 over 500 ms.
            if (width <= targetWidth)
                moveX_fit = 0;
            else {
                moveX_fit = Math.max(moveX_fit, (targetWidth - width) / 2);
                moveX_fit = Math.min(moveX_fit, (width - targetWidth) / 2);
            }
            if (moveX != moveX_fit) {
                mCurrImageEffect.moveX.Reset(500, moveX_fit);
                needRepaint = true;
            }

            float moveY = mCurrImageEffect.moveY.getTarget();
            float moveY_fit = moveY;
            if (height <= targetHeight)
                moveY_fit = 0;
            else {
                moveY_fit = Math.max(moveY_fit, (targetHeight - height) / 2);
                moveY_fit = Math.min(moveY_fit, (height - targetHeight) / 2);
            }
            if (moveY != moveY_fit) {
                mCurrImageEffect.moveY.Reset(500, moveY_fit);
                needRepaint = true;
            }

            if (needRepaint)
                startDrawPhotoCanvas(true);
        }
    }

    private void scrollToNextPhoto(int direction) {
        // Direction 1 means the photo was dragged past its left limit, and -1 past its right
        // limit.
        mActivity.CallJSFunction("huf.PhotoPlayerController.onScrollToNextPhoto", new String[] { String.valueOf(direction) });
    }

    private void stop() {
        mActivity.CallJSFunction("huf.PhotoPlayerController.onStop", null);
    }

    private void reloadImageCache() {
        // Called by doDrawPhotoCanvas after the frame in which animations finish.
        mActivity.CallJSFunction("huf.PhotoPlayerController.onReloadImageCache", null);
    }

    private void updateZoomProgress() {

    }

    public void initDrawPhotoCanvas() {
        Log.d(TAG, "initDrawPhotoCanvas() ");

        // Creates the timer only once, so repeated calls keep a single 15 ms task. Each tick
        // returns at once unless an animation draw was requested.
        if (mTimerIntervalDraw == null) {
            mTimerIntervalDraw = new Timer();
            mTimerIntervalDraw.schedule(new TimerTask() {

                @Override
                public void run() {
                    doDrawPhotoCanvas(false);
                }
            }, 15, 15);
        }
    }

    public void cancelDrawPhotoCanvas() {
        mIsIntervalDraw = false;
        if (mTimerIntervalDraw != null) {
            // A cancelled Timer cannot schedule again, so the field is cleared to let
            // initDrawPhotoCanvas build a new one.
            mTimerIntervalDraw.purge();
            mTimerIntervalDraw.cancel();
            mTimerIntervalDraw = null;
        }
    }

    public void startDrawPhotoCanvas(boolean needRedrawAtEnd) {
        Log.d(TAG, "startDrawPhotoCanvas(): ");

        // Without a timer the flag is still set, but nothing is drawn periodically until one is
        // created.
        if (mTimerIntervalDraw == null)
            Log.w(TAG, "Cannot start draw photo canvas, timer not created.");

        synchronized (mIsIntervalDraw) {
            mIsIntervalDraw = true;
        }

        // Once set, the final-draw request survives later calls with false and is cleared only by
        // the final draw.
        if (needRedrawAtEnd)
            mNeedRedrawAtEnd = true;
    }

    public void doDrawPhotoCanvas(Boolean mIsDirectDraw) {
        // Direct draws from panning and pinching run regardless of the interval flag.
        if (mIsIntervalDraw || mIsDirectDraw) {
            if (mCurrImageEffect != null) {
                // FIXME : add a lock to protect these states.
                synchronized (mIsIntervalDraw) {
                    // The flag is computed before the values are sampled. An element stops
                    // reporting running only when QueryValue sees its time is up, so the frame
                    // after an animation's last step is the one that takes the final branch below.
                    mIsIntervalDraw = ((mCurrImageEffect != null && mCurrImageEffect.getIsRunning()) || (mPrevImageEffect != null && mPrevImageEffect.getIsRunning()));
                }

                mPhotoPlayerProxy.beginRender();

                float moveH = 0, moveV = 0;
                // Swipe limit
                ImageTransform currEffect = new ImageTransform(mCurrImageEffect);
                // Turns the stored offsets into screen-horizontal (moveH) and screen-vertical
                // (moveV) amounts for the current quarter turn. posConvertByAngle is the reverse
                // mapping.
                switch ((int) (mCurrImageEffect.angle.getTarget() % 2.f * 2.f)) {
                    case 0:
                        moveH = currEffect.moveX;
                        moveV = currEffect.moveY;
                        break;
                    case 1:
                        moveH = -currEffect.moveY;
                        moveV = currEffect.moveX;
                        break;
                    case 2:
                        moveH = -currEffect.moveX;
                        moveV = -currEffect.moveY;
                        break;
                    case 3:
                        moveH = currEffect.moveY;
                        moveV = -currEffect.moveX;
                        break;
                }
                MoveLimit limitH = mCurrImageEffect.getLimitMoveX();

                // Neighbours are drawn at the same zoom relative to their own fit and placed one
                // display width (times that zoom) away. Example: zoom 1, width 1000 and moveH -100
                // put the next photo at x 900.
                float imgZoomRatio = currEffect.scale / mCurrImageEffect.getBasicScale();
                int displayWidth = getDisplayWidth();

                // While there is only a single photo, don't draw the image
                // effect twice.
                if (mPhotoCount == 1) {
                    drawEffectImage(new ImageTransform[] { currEffect }, true);
                } else {
                    // When a previous effect is set, it is drawn with the current one and takes
                    // priority over showing either neighbour.
                    if (mPrevImageEffect != null) {
                        ImageTransform prevEffect = new ImageTransform(mPrevImageEffect);
                        ImageTransform[] effectList = new ImageTransform[] { currEffect, prevEffect };
                        drawEffectImage(effectList, true);
                    } else if (mNextImageEffect != null && limitH.min - moveH >= 0 && mNextImageEffect.isImageComplete()) {
                        mNextImageEffect.scale.Assign(mNextImageEffect.getBasicScale() * imgZoomRatio);
                        PointF nextImgPos = posConvertByAngle(mNextImageEffect.angle.getTarget(), displayWidth * imgZoomRatio + moveH, moveV);
                        mNextImageEffect.moveX.Assign(nextImgPos.x);
                        mNextImageEffect.moveY.Assign(nextImgPos.y);
                        ImageTransform nextEffect = new ImageTransform(mNextImageEffect);
                        ImageTransform[] effectList = new ImageTransform[] { currEffect, nextEffect };
                        drawEffectImage(effectList, true);
                    } else if (mBackImageEffect != null && moveH - limitH.max > 0 && mBackImageEffect.isImageComplete()) {
                        mBackImageEffect.scale.Assign(mBackImageEffect.getBasicScale() * imgZoomRatio);
                        PointF backImgPos = posConvertByAngle(mBackImageEffect.angle.getTarget(), moveH - displayWidth * imgZoomRatio, moveV);
                        mBackImageEffect.moveX.Assign(backImgPos.x);
                        mBackImageEffect.moveY.Assign(backImgPos.y);
                        ImageTransform backEffect = new ImageTransform(mBackImageEffect);
                        ImageTransform[] effectList = new ImageTransform[] { currEffect, backEffect };
                        drawEffectImage(effectList, true);
                    } else { // curr
                        ImageTransform[] effectList = new ImageTransform[] { currEffect };
                        // Only here is the lone current photo drawn in non-simple mode during
                        // interval drawing.
                        drawEffectImage(effectList, false);
                    }
                }

                // Runs on the frame where animations are found finished: it asks the script to
                // reload the image cache, then optionally does one non-simple draw.
                if (!mIsIntervalDraw) {
                    reloadImageCache();
                    if (mNeedRedrawAtEnd) {
                        // While there is only a single photo, don't draw
                        // the image effect twice.
                        if (mPhotoCount == 1) {
                            ImageTransform[] effectList = new ImageTransform[] { currEffect };
                            drawEffectImage(effectList, false);
                        } else {
                            ImageTransform nextEffect = null, backEffect = null;
                            if (mNextImageEffect != null) {
                                mNextImageEffect.scale.Assign(mNextImageEffect.getBasicScale() * imgZoomRatio);
                                // In the final draw the neighbours sit at rest, one scaled width
                                // to either side of zero instead of following moveH.
                                PointF nextImgPos = posConvertByAngle(mNextImageEffect.angle.getTarget(), 0 + displayWidth * imgZoomRatio, moveV);
                                mNextImageEffect.moveX.Assign(nextImgPos.x);
                                mNextImageEffect.moveY.Assign(nextImgPos.y);
                                nextEffect = new ImageTransform(mNextImageEffect);
                            }
                            if (mBackImageEffect != null) {
                                mBackImageEffect.scale.Assign(mBackImageEffect.getBasicScale() * imgZoomRatio);
                                PointF backImgPos = posConvertByAngle(mBackImageEffect.angle.getTarget(), 0 - displayWidth * imgZoomRatio, moveV);
                                mBackImageEffect.moveX.Assign(backImgPos.x);
                                mBackImageEffect.moveY.Assign(backImgPos.y);
                                backEffect = new ImageTransform(mBackImageEffect);
                            }
                            // Entries for a missing next or back photo are null in this array and
                            // are passed on to drawImage as is.
                            ImageTransform[] effectList = new ImageTransform[] { currEffect, nextEffect, backEffect };
                            drawEffectImage(effectList, false);
                        }

                        mNeedRedrawAtEnd = false;
                    }
                }

                mPhotoPlayerProxy.endRender();
            }
        }
    }

    public void drawEffectImage(ImageTransform[] effects, boolean needSimpleImage) {
        // Batch mode is always off here, and an empty array is not sent.
        if (effects.length > 0)
            mPhotoPlayerProxy.drawImage(effects, needSimpleImage, false);
    }

    PointF posConvertByAngle(float angle, float adjX, float adjY) {
        PointF pos = new PointF();
        // The angle is counted in half-turns, so the index 0..3 picks the quarter turn. The
        // mapping turns a screen-space vector into offset-space; for example angle 0.5 maps (10,
        // 0) to (0, -10), which doDrawPhotoCanvas maps back to horizontal 10.
        switch ((int) ((angle % 2.f) * 2.f)) { // Always zoom to 12 o'clock
                                               // direction
        case 0:
            // X:0, Y:0
            pos.x = adjX;
            pos.y = adjY;
            break;
        case 1:
            // X:+90, Y:-90, Rotate 90 degree clockwise
            pos.x = adjY;
            pos.y = -adjX;
            break;
        case 2:
            // X:-180, Y:-180, Upset 180 degree
            pos.x = -adjX;
            pos.y = -adjY;
            break;
        case 3:
            // X:-270, Y:+270, Rotate 270 degree clockwise
            pos.x = -adjY;
            pos.y = adjX;
            break;
        }
        return pos;
    }

    /**
     * Per-photo animated transform addressed by the script through procImageEffectCommand. The
     * angle is in half-turns. Offsets are in pixels from the centred position.
     */
    public class ImageEffect
    {
        public ImageEffectElement alpha = new ImageEffectElement(0);
        /**
         * Starts at 1 and is replaced by the fit scale once the photo's size is known.
         */
        public ImageEffectElement scale = new ImageEffectElement(1);
        public ImageEffectElement angle = new ImageEffectElement(0);
        public ImageEffectElement moveX = new ImageEffectElement(0);
        public ImageEffectElement moveY = new ImageEffectElement(0);
        /**
         * Fit scales for upright (H) and sideways (V) orientations. They stay at 1 until the image
         * has loaded and initBasicScale runs.
         */
        float mBasicScaleH = 1, mBasicScaleV = 1;
        private int imageId;

        ImageEffect(int ImageId) {
            imageId = ImageId;
            // If the photo is not loaded yet, the fit scale must be set later with
            // updateBasicScale.
            if (isImageComplete()) {
                initBasicScale();
                scale.Assign(getBasicScale());
            }
        }

        boolean getIsRunning() {
            // This reflects mIsRunning flags, which only a QueryValue call or an Assign clears
            // after the duration passes.
            return alpha.getIsRunning() || scale.getIsRunning() || angle.getIsRunning() || moveX.getIsRunning() || moveY.getIsRunning();
        }

        public int getImageId() {
            return imageId;
        }

        void updateBasicScale(boolean needReset) {
            // Always recomputes for the current display. Scale is only snapped to the new fit
            // value when asked to and the image is loaded.
            initBasicScale();
            if (isImageComplete() && needReset)
                scale.Assign(getBasicScale());
        }

        int getImageWidth() {
            // The proxy returns -1 once the player has been garbage-collected.
            return mPhotoPlayerProxy.getImageWidth(imageId);
        }

        int getImageHeight() {
            return mPhotoPlayerProxy.getImageHeight(imageId);
        }

        boolean isImageComplete() {
            return mPhotoPlayerProxy.isImageComplete(imageId);
        }

        void initBasicScale() {
            float imgWidth = getImageWidth();
            float imgHeight = getImageHeight();
            float tgrWidth = getDisplayWidth();
            float tgrHeight = getDisplayHeight();
            // Fit scale is the smaller of the two screen-to-image ratios, with image sides swapped
            // for V. Example: a 1000x600 screen and a 2000x1000 image give H = min(0.5, 0.6) = 0.5
            // and V = min(1.0, 0.3) = 0.3. Zero sizes keep the previous values.
            if ((imgWidth != 0) && (imgHeight != 0)) {
                mBasicScaleH = Math.min(tgrWidth / imgWidth, tgrHeight / imgHeight);
                mBasicScaleV = Math.min(tgrWidth / imgHeight, tgrHeight / imgWidth);
            }
        }

        void resetToDefault() {
            alpha.Assign(0);
            // The angle is reset before scale, so getBasicScale picks the upright value.
            angle.Assign(0);
            moveX.Assign(0);
            moveY.Assign(0);
            scale.Assign(getBasicScale());
        }

        float getBasicScale() {
            // Uses the angle target, so during a rotation it already returns the destination
            // orientation's value. Quarter and three-quarter turns are the non-integer angles.
            return angle.getTarget() % 1.f == 0 ? mBasicScaleH : mBasicScaleV;
        }

        /**
         * The horizontal offset range that keeps the screen covered, compared against display
         * height for sideways angles. Example: a scaled width of 1400 against 1000 gives
         * -200..200. A photo no wider than the target gets 0..0.
         */
        MoveLimit getLimitMoveX() {
            float min, max;
            float width = getImageWidth() * scale.getTarget();
            float targetWidth = getDisplayWidth();
            if (angle.getTarget() % 1.f != 0)
                targetWidth = getDisplayHeight();

            if (width <= targetWidth)
                min = max = 0;
            else {
                min = (targetWidth - width) / 2;
                max = -min;
            }
            return new MoveLimit(min, max);
        }

        /**
         * Vertical counterpart of getLimitMoveX, using height and swapping to display width for
         * sideways angles.
         */
        MoveLimit getLimitMoveY() {
            float min, max;
            float height = getImageHeight() * scale.getTarget();
            float targetHeight = getDisplayHeight();
            if (angle.getTarget() % 1.f != 0)
                targetHeight = getDisplayWidth();

            if (height <= targetHeight)
                min = max = 0;
            else {
                min = (targetHeight - height) / 2;
                max = -min;
            }
            return new MoveLimit(min, max);
        }
    }

    /**
     * A linear tween from mFrom to mTo over mDurationMS, timed with the wall clock from mStartMS.
     * It is sampled from both the UI thread and the draw timer's thread.
     */
    public class ImageEffectElement
    {
        /// Set value immediately and stop any running transition
        void Assign(float value)
        {
            mTo        = value;
            mFrom      = value;
            mIsRunning = false;
        }

        /// Start a transition to target lasting t milliseconds
        void Reset(long t, float target, Runnable onend)
        {
            if(t <= 0)
            {
                Log.w(TAG, "ImageEffectElement.Reset(): parameter error, the duration should great than 0!!");
                Assign(target);
            }
            else
            {
                mDurationMS   = t;
                mStartMS      = System.currentTimeMillis();
                // Starts from the previous target, not from the value currently shown. rotatePhoto
                // assigns first for that reason.
                mFrom         = mTo;
                mTo           = target;
                mFromToDelta = mTo - mFrom;
                mIsRunning    = true;
                mOnEnd        = onend;
            }
        }

        void Reset(long t, float target)
        {
            Reset(t, target, null);
        }

        /// Query the current value of the transition
        public float QueryValue()
        {
            // Progress is clamped to 0..1, so a clock stepping backwards gives mFrom. Example: 0
            // to 2 over 200 ms, sampled at 50 ms, gives 0.5. The first sample at or after the end
            // clears mIsRunning and returns mFrom plus the full delta.
            if(!mIsRunning)
                return mTo;
            else
            {
                long  now = System.currentTimeMillis();
                float pos = (  now
                             - mStartMS);
                pos = pos / mDurationMS;
                pos = Math.max(pos, 0);
                pos = Math.min(pos, 1);

                if(pos >= 1)
                    mIsRunning = false;

                return (  mFrom
                             + (pos * mFromToDelta));
            }
        }

        /// Check this item is running.
        boolean getIsRunning()
        {
            return mIsRunning;
        }

        /// Target value of the transition.
        float getTarget()
        {
            return mTo;
        }

        float    mFrom;
        float    mTo;
        float    mFromToDelta;
        long     mDurationMS;
        long     mStartMS;
        boolean  mIsRunning;
        Runnable mOnEnd;

        ImageEffectElement(float init_value)
        {
            mFrom      = mTo = init_value;
            mFromToDelta = 0;
            mDurationMS = mStartMS = 0;
            mIsRunning = false;
            mOnEnd     = null;
        }

    }

    /**
     * Snapshot of one effect for a single frame, so each draw uses one consistent set of values.
     * Building it calls QueryValue, which can mark finished animations as stopped. zoom is scale
     * relative to fit, and index is the photo id.
     */
    public class ImageTransform
    {
        public float scale;
        public float zoom;
        public float moveX;
        public float moveY;
        public float alpha;
        public int index;

        public ImageTransform(ImageEffect effect) {
            scale = effect.scale.QueryValue();
            zoom = scale / effect.getBasicScale();
            moveX = effect.moveX.QueryValue();
            moveY = effect.moveY.QueryValue();
            alpha = effect.alpha.QueryValue();
            index = effect.getImageId();
        }
    }

    class MoveLimit {
        float min, max;

        MoveLimit(float min, float max) {
            this.max = max;
            this.min = min;
        }
    }

    /**
     * Only rotation is read later, as the baseline for rotate thresholds.
     */
    class GestureEvent {
        float scale;
        float rotation;
        float mid_x;
        float mid_y;

        public GestureEvent(float scale, float rotation, float mid_x, float mid_y) {
            this.scale = scale;
            this.rotation = rotation;
            this.mid_x = mid_x;
            this.mid_y = mid_y;
        }
    }

    /**
     * Holds the player weakly so the controller does not keep it alive. Once it is collected, size
     * queries return -1, completeness returns false and render calls do nothing.
     */
    class PhotoPlayerProxy {
        WeakReference<PhotoPlayer> mPhotoPlayerRef = null;

        public PhotoPlayerProxy(PhotoPlayer target) {
            mPhotoPlayerRef = new WeakReference<PhotoPlayer>(target);
        }

        public int getImageWidth(int photo_id) {
            PhotoPlayer player = mPhotoPlayerRef.get();
            // The player is queried by the photo id converted to a string.
            return player == null ? -1 : player.getImageWidth(String.valueOf(photo_id));
        }

        public int getImageHeight(int photo_id) {
            PhotoPlayer player = mPhotoPlayerRef.get();
            return player == null ? -1 : player.getImageHeight(String.valueOf(photo_id));
        }

        public boolean isImageComplete(int photo_id) {
            PhotoPlayer player = mPhotoPlayerRef.get();
            return player == null ? false : player.isImageComplete(String.valueOf(photo_id));
        }

        public void beginRender() {
            PhotoPlayer player = mPhotoPlayerRef.get();
            if (player != null)
                player.beginRender();
        }

        public void endRender() {
            PhotoPlayer player = mPhotoPlayerRef.get();
            if (player != null)
                player.endRender();
        }

        public void clearCanvas() {
            PhotoPlayer player = mPhotoPlayerRef.get();
            if (player != null)
                player.clearCanvas();
        }

        public void drawImage(ImageTransform[] effects, boolean simple_mode, boolean batchMode) {
            PhotoPlayer player = mPhotoPlayerRef.get();
            if (player != null)
                player.drawImage(effects, simple_mode, batchMode);
        }
    }

    @Override
    public int getBGSamplingSize() {
        return 2;
    }

    @Override
    public void onPause() {
        // On newer platforms the overlay is only detached, so its view state survives until
        // onResume re-attaches it.
        removeUIView();
    }

    @Override
    public void onResume() {
        showUIView();
        // Forces the bar visible after resume; the animation is posted only if it was hidden.
        showHideControlBar(true);
    }

    @Override
    public void onMediaKeyPrevious() {
        // When stopped, the key navigates directly. During a slideshow it first stops playback and
        // reveals the bar.
        if (mPlayState == PLAY_STATE_STOP)
            mActivity.CallJSFunction("huf.PhotoPlayerController.onPreviousButtonClick", null);
        else {
            stop();
            showHideControlBar(true);
            mActivity.CallJSFunction("huf.PhotoPlayerController.onPreviousButtonClick", null);
        }
    }

    @Override
    public void onMediaKeyNext() {
        if (mPlayState == PLAY_STATE_STOP)
            mActivity.CallJSFunction("huf.PhotoPlayerController.onNextButtonClick", null);
        else {
            stop();
            showHideControlBar(true);
            mActivity.CallJSFunction("huf.PhotoPlayerController.onNextButtonClick", null);
        }
    }

    @Override
    public void onMediaKeyPlayPause() {
        // When stopped, the key toggles through the script. During a slideshow it only stops and
        // shows the bar, without asking the script to toggle.
        if (mPlayState == PLAY_STATE_STOP)
            mActivity.CallJSFunction("huf.PhotoPlayerController.onPlayPauseButtonClick", null);
        else {
            stop();
            showHideControlBar(true);
        }
    }

    @Override
    public void onMediaKeyStop() {
        stop();
        showHideControlBar(true);
    }

    @Override
    public void onMediaKeyPlay() {
        // Play and pause keys are forwarded regardless of mPlayState.
        mActivity.CallJSFunction("huf.PhotoPlayerController.onPlayButtonClick", null);
    }

    @Override
    public void onMediaKeyPause() {
        mActivity.CallJSFunction("huf.PhotoPlayerController.onPauseButtonClick", null);
    }

    private void updateAllEnhancedButtonSelectedState(boolean isReset) {
        // Needs the popup to have been built, since it dereferences the four button fields. A
        // reset or an empty selection clears every highlight; otherwise only the selected button
        // is highlighted.
        if (mSelectedEnhancedButton == null || isReset) {
            mBtnAutoFix.setSelected(false);
            mBtnAutoLighting.setSelected(false);
            mBtnAutoContrast.setSelected(false);
            mBtnAutoBalance.setSelected(false);
        } else {
            checkSelectedButton(mBtnAutoFix);
            checkSelectedButton(mBtnAutoLighting);
            checkSelectedButton(mBtnAutoContrast);
            checkSelectedButton(mBtnAutoBalance);
        }
    }

    private void updateAllEnhancedButtonEnabledState(boolean isReset) {
        // Reset or no selection enables all four. Otherwise the enhancement just applied is
        // disabled and the others enabled.
        if (mSelectedEnhancedButton == null || isReset) {
            setEnabledAllEnhancedButton(true);
        } else {
            checkEnhancedButton(mBtnAutoFix);
            checkEnhancedButton(mBtnAutoLighting);
            checkEnhancedButton(mBtnAutoContrast);
            checkEnhancedButton(mBtnAutoBalance);
        }
    }

    private void setEnabledAllEnhancedButton(boolean isEnabled) {
        mBtnAutoFix.setEnabled(isEnabled);
        mBtnAutoLighting.setEnabled(isEnabled);
        mBtnAutoContrast.setEnabled(isEnabled);
        mBtnAutoBalance.setEnabled(isEnabled);
    }

    private void checkSelectedButton(View v) {
        // The caller guarantees the selection is non-null. The match is against the exact button
        // instance stored by setSelectedEnhancedButton.
        if (mSelectedEnhancedButton.equals(v))
            v.setSelected(true);
        else
            v.setSelected(false);
    }

    public void resetSelectedEnhancedButton() {
        // With the selection cleared, the next popup show or enhance refresh leaves all four
        // buttons unselected and enabled.
        setSelectedEnhancedButton(null);
    }

    private void setSelectedEnhancedButton(View v) {
        mSelectedEnhancedButton = v;
    }

    private void checkEnhancedButton(View v) {
        if (mSelectedEnhancedButton.equals(v))
            v.setEnabled(false);
        else
            v.setEnabled(true);
    }

    @Override
    public void onEnhanceComplete() {
        // Re-enables the buttons disabled by an enhance click, leaving the applied one disabled
        // and highlighted. With no selection it only logs, and the buttons stay as they are.
        if (mSelectedEnhancedButton == null) {
            Log.w(TAG, "onEnhanceComplete mSelectedEnhancedButton == null");
        } else {
            updateAllEnhancedButtonSelectedState(false);
            updateAllEnhancedButtonEnabledState(false);
        }
    }
}
