/*
 * Switches between the pages of a JavaScript-driven UI and fades between them. One controller per
 * page is created and registered as a JavaScript interface. The current and last view names and
 * controllers are tracked, page backgrounds are loaded through a bitmap cache, and lifecycle and
 * rotation events are forwarded to the controllers. setup must run first. Transitions then run as
 * setNewView followed by showHideViewWithAnim. Rotations call preConfigChanged before
 * postConfigChanged, and release ends the instance's use.
 */
package com.torletro.layout;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.torletro.browser.CLGLGridView;
import com.torletro.gridview.CLGLConfig;
import com.torletro.huf4android.HufHost;
import com.torletro.huf4android.PhotoPlayer;
import com.torletro.powerdvd.HPP130219_01.R;
import com.torletro.util.BitmapEx;
import com.torletro.widget.CLSurfaceView;
import com.torletro.widget.KeyboardManager;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves the keyboard manager the current controller and view name through the two overridden
 * getters.
 */
public class LayoutManager implements KeyboardManager.KeyboardPageControllerManager {
	private static final String TAG = "LayoutManager";
	private HufHost mActivity = null;
	/**
	 * Fade length in milliseconds for both the leave and the start animation.
	 */
	private static long ANIM_TIME = 200;
	/**
	 * The leave listener is kept in a field so animLastViewLeaveBegin can call its onAnimationEnd
	 * directly when no fade-out should play.
	 */
	private Animation mAnimLeave = null;
	private Animation.AnimationListener mAnimLeaveListener = null;
	private Animation mAnimStart = null;
	private Animation.AnimationListener mAnimStartListener = null;
	// cache of decoded background bitmaps, reused across orientation changes
	private ConcurrentHashMap<String, BitmapEx> mCacheBitmap = new ConcurrentHashMap<String, BitmapEx>();
    
    /**
     * Page names come from JavaScript through setNewView. The initial empty string maps to -1 in
     * getViewByString, so view lookups find nothing before the first transition.
     */
    private String mCurrView = "", mLastView = "";
    /**
     * mLastController is the page being left; it gets the onAnimLeave callbacks while
     * mCurrController gets the onAnimStart ones.
     */
    private PageController mCurrController = null, mLastController = null;
    /**
     * True from the start of preConfigChanged to the end of postConfigChanged. It is part of every
     * bitmap cache key and is passed to onChangedBackground.
     */
    private boolean mIsOrientating = false;
    
    private HomeController mHomeController = null;
    private AboutController mAboutController = null;
    private DMSSettingController mDMSSettingController = null;
    private PhotoBrowserController mPhotoBrowserController = null;
    private MusicBrowserController mMusicBrowserController = null;
    private VideoBrowserController mVideoBrowserController = null;
    private PhotoPlayerController mPhotoPlayerController = null;
    private VideoPlayerDMRController mVideoPlayerDMRController = null;
    private MusicPlayerController mMusicPlayerController = null;
    /**
     * Names accepted by setNewView; each one maps to one root view id in getViewByString and,
     * through that id, to one controller in getControllerById.
     */
    private static final String JS_VIEW_HOME = "Home";
    private static final String JS_VIEW_PHOTOBROWSER = "PhotoBrowser";
    private static final String JS_VIEW_VIDEOBROWSER = "VideoBrowser";
    private static final String JS_VIEW_MUSICBROWSER = "MusicBrowser";
    private static final String JS_VIEW_VIDEOPLAYERDMR = "VideoPlayerDMR";
    private static final String JS_VIEW_ABOUT = "About";
    private static final String JS_VIEW_DMSSETTING = "DMSSetting";
    private static final String JS_VIEW_PHOTOPLAYER = "PhotoPlayer";
    private static final String JS_VIEW_MUSICPLAYER = "MusicPlayer"; 
    
    /**
     * Static so code without a LayoutManager reference can read the current backgrounds;
     * reloadCurrBG updates both, and sets the head to null for pages without a head drawable.
     */
    private static BitmapEx mCurrHeadBG = null, mCurrBodyBG = null; 
    
    public static BitmapEx getCurrBG() { 
    	return mCurrBodyBG;
    }
    
    public static BitmapEx getCurrHeadBG() { 
    	return mCurrHeadBG;
    }
    
	public LayoutManager(HufHost activity) { 
		mActivity = activity;
	}
	
	/**
	 * Walks the view tree depth-first and drops each background's and ImageView drawable's
	 * callback, so drawables stop referencing their views. With needsRemoveView set, it also
	 * empties every visited group.
	 */
	private void unbindDrawables(View view, boolean needsRemoveView) { 
        if (view != null) {
          if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
          }
          if(view instanceof ImageView) { 
        	  ImageView imgview = (ImageView)view;
        	  if(imgview.getDrawable() != null) { 
        		  imgview.getDrawable().setCallback(null);
        	  }
          }
          // AdapterView is skipped because its removeAllViews throws
          // UnsupportedOperationException, and its children belong to its adapter.
          if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
              unbindDrawables(((ViewGroup) view).getChildAt(i), needsRemoveView);
            }
            if(needsRemoveView) { 
            	((ViewGroup) view).removeAllViews();
            }
          }
        }
    }
	
	@Override
	public PageController getCurrentController() { 
		return mCurrController;
	}
	
	@Override
	public String getCurrentViewName() { 
		return mCurrView;
	}
	
	/**
	 * compareTo == 0 is an exact, case-sensitive match, and a null name throws
	 * NullPointerException. Any unlisted name, such as the initial "", yields -1.
	 */
	private int getViewByString(String viewName) { 
		if(viewName.compareTo(JS_VIEW_HOME) == 0) { 
			return R.id.viewHome;
		} else if(viewName.compareTo(JS_VIEW_PHOTOBROWSER) == 0) { 
			return R.id.viewPhotoBrowser;
		} else if(viewName.compareTo(JS_VIEW_VIDEOBROWSER) == 0) { 
			return R.id.viewVideoBrowser;
		} else if(viewName.compareTo(JS_VIEW_MUSICBROWSER) == 0) { 
			return R.id.viewMusicBrowser;
		} else if(viewName.compareTo(JS_VIEW_VIDEOPLAYERDMR) == 0) { 
			return R.id.viewVideoPlayerDMR;
		} else if(viewName.compareTo(JS_VIEW_ABOUT) == 0) { 
			return R.id.viewAbout;
		} else if(viewName.compareTo(JS_VIEW_DMSSETTING) == 0) { 
			return R.id.viewDMSSetting;
		} else if(viewName.compareTo(JS_VIEW_PHOTOPLAYER) == 0) { 
			return R.id.viewPhotoPlayer;
		} else if(viewName.compareTo(JS_VIEW_MUSICPLAYER) == 0) { 
			return R.id.viewMusicPlayer;
		}
		return -1;
	}
	
	/**
	 * An id of -1 from an unknown name falls to the default branch, which logs and returns null.
	 * That null then becomes mCurrController.
	 */
	private PageController getControllerById(int id) { 
		PageController retController = null;
		switch(id) { 
		case R.id.viewHome: retController = mHomeController; break;
		case R.id.viewPhotoBrowser: retController = mPhotoBrowserController; break;
		case R.id.viewVideoBrowser: retController = mVideoBrowserController; break;
		case R.id.viewMusicBrowser: retController = mMusicBrowserController; break;
		case R.id.viewVideoPlayerDMR: retController = mVideoPlayerDMRController; break;
		case R.id.viewAbout: retController = mAboutController; break;
		case R.id.viewDMSSetting: retController = mDMSSettingController; break;
		case R.id.viewPhotoPlayer: retController = mPhotoPlayerController; break;
		case R.id.viewMusicPlayer: retController = mMusicPlayerController; break;
		default:  Log.e(TAG, "getControllerById: Error: No controller for id: " + id); break;
		}
		return retController;
	}
	
	/**
	 * Every controller is created here and exposed to page JavaScript under a fixed interface
	 * name; only the photo player controller receives the player and the GL surface.
	 */
	private void initPageController(PhotoPlayer photoplayer, CLSurfaceView glsurfaceview) { 
		Log.i(TAG, "initPageController");
		
		mHomeController = new HomeController(mActivity);
		mActivity.addJavascriptInterface(mHomeController, "HUFHOMECONTROLLER");
		
		mAboutController = new AboutController(mActivity);
		mActivity.addJavascriptInterface(mAboutController, "HUFABOUTCONTROLLER");
		
		mDMSSettingController = new DMSSettingController(mActivity);
		mActivity.addJavascriptInterface(mDMSSettingController, "HUFDMSSETTINGCONTROLLER");
		
		mPhotoBrowserController = new PhotoBrowserController(mActivity);
		mActivity.addJavascriptInterface(mPhotoBrowserController, "HUFPHOTOBROWSERCONTROLLER");
		
		mMusicBrowserController = new MusicBrowserController(mActivity);
		mActivity.addJavascriptInterface(mMusicBrowserController, "HUFMUSICBROWSERCONTROLLER");
		
		mVideoBrowserController = new VideoBrowserController(mActivity);
		mActivity.addJavascriptInterface(mVideoBrowserController, "HUFVIDEOBROWSERCONTROLLER");
		
		mPhotoPlayerController = new PhotoPlayerController(mActivity, photoplayer, glsurfaceview);
		mActivity.addJavascriptInterface(mPhotoPlayerController, "HUFPHOTOPLAYERCONTROLLER");
		
		mVideoPlayerDMRController = new VideoPlayerDMRController(mActivity);
		mActivity.addJavascriptInterface(mVideoPlayerDMRController, "HUFVIDEOPLAYERDMRCONTROLLER");
		
		mMusicPlayerController = new MusicPlayerController(mActivity);
		mActivity.addJavascriptInterface(mMusicPlayerController, "HUFMUSICPLAYERCONTROLLER");
	}
	
	/**
	 * Frees the GL temp area and every cached background, then strips and empties the current and
	 * last page views.
	 */
	public void release() { 
		Log.i(TAG, "release");
		CLGLGridView.removeGLTemp();
		if(mCacheBitmap != null) { 
			// Copies the values first so forceRelease runs over a fixed snapshot before the map is
			// cleared.
			BitmapEx[] bitmaps = mCacheBitmap.values().toArray(new BitmapEx[mCacheBitmap.size()]);
			for(int i=0; i<bitmaps.length; i++) { 
				if(bitmaps[i] != null) { 
					bitmaps[i].forceRelease();
				}
			}
			mCacheBitmap.clear();
			// With the map nulled, the null check above makes a second release skip the bitmap
			// step.
			mCacheBitmap = null;
		}
		Log.w(TAG, "start unbinddrawables...");
        // Both views are unbound with removal. A name still "" maps to -1, and that lookup is
        // expected to find no view, which unbindDrawables ignores.
        unbindDrawables(mActivity.findViewById(getViewByString(mCurrView)), true);
        unbindDrawables(mActivity.findViewById(getViewByString(mLastView)), true);
        System.gc();
	}
	
	/**
	 * Animations must exist before any transition, and the controllers before any rotation or
	 * lifecycle call, because those methods dereference the controller fields without null checks.
	 */
	public void setup(PhotoPlayer photoplayer, CLSurfaceView glsurfaceview) { 
		Log.i(TAG, "setup");
		initAnimation();
		initPageController(photoplayer, glsurfaceview);
		initGLValues();
		// Hands the R.id.gl_temp container to the grid view; release undoes this with
		// removeGLTemp.
		CLGLGridView.addGLTemp(mActivity, (ViewGroup)mActivity.findViewById(R.id.gl_temp));
	}
	
	/**
	 * Runs before a configuration change. Every controller is told, then the current page view is
	 * stripped and its backgrounds are cleared.
	 */
	public void preConfigChanged() { 
		Log.i(TAG, "preConfigChanged: do all views");
		// Set before anything else so the background work below and the controllers' background
		// callbacks see rotation mode.
		mIsOrientating = true;
		
		mHomeController.preConfigChanged();
		mAboutController.preConfigChanged();
		mDMSSettingController.preConfigChanged();
		mPhotoBrowserController.preConfigChanged();
		mVideoBrowserController.preConfigChanged();
		mPhotoPlayerController.preConfigChanged();
		mVideoPlayerDMRController.preConfigChanged();
		mMusicBrowserController.preConfigChanged();
		mMusicPlayerController.preConfigChanged();
		
		Log.i(TAG, "preConfigChanged: do all views - END");
		
		
		Log.w(TAG, "start unbinddrawables...");
        // Only the current page is unbound; the last page view is left untouched.
        unbindDrawables(mActivity.findViewById(getViewByString(mCurrView)), true);
        doSystemGC();
        // needreload false only clears the head and body backgrounds; the decoded bitmaps stay in
        // the cache.
        reloadCurrBG(mCurrController, false);
	}
	
	private void doSystemGC() { 
		// Requests garbage collection only below API 14 (Ice Cream Sandwich); newer systems skip
		// it.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) { 
			System.gc();
		}
	}
	
	/**
	 * Second half of a rotation: shows the current page again, reloads its background, notifies
	 * every controller, and only then leaves rotation mode.
	 */
	public void postConfigChanged() { 
		if(mActivity.findViewById(getViewByString(mCurrView)) != null) { 
			mActivity.findViewById(getViewByString(mCurrView)).setVisibility(View.VISIBLE);
		}
		// mIsOrientating is still true here, so the bitmap is looked up under a key ending in
		// "_true". onChangedBackground also receives true.
		reloadCurrBG(mCurrController, true);
		
		Log.i(TAG, "postConfigChanged: do all views");
		mHomeController.postConfigChanged();
		mAboutController.postConfigChanged();
		mDMSSettingController.postConfigChanged();
		mPhotoBrowserController.postConfigChanged();
		mVideoBrowserController.postConfigChanged();
		mPhotoPlayerController.postConfigChanged();
		mVideoPlayerDMRController.postConfigChanged();
		mMusicBrowserController.postConfigChanged();
		mMusicPlayerController.postConfigChanged();
		Log.i(TAG, "postConfigChanged: do all views - END");
		// Cleared last so controllers handling postConfigChanged still see the rotation state.
		mIsOrientating = false;
	}
	
	/**
	 * Posts the transition to the UI thread. The leave and start steps are caught separately, so
	 * an exception while leaving still lets the new page appear.
	 */
	public void showHideViewWithAnim() {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				Log.i(TAG, "showHideViewWithAnim");
				try { 
					animLastViewLeaveBegin();
				} catch(Throwable t) { 
					Log.e(TAG, "showViewWithAnim: Error Leave: " + t.getLocalizedMessage(), t);
				}
				
				try { 
					animCurrViewStartBegin();
				} catch(Throwable t) { 
					Log.e(TAG, "showViewWithAnim: Error Start: " + t.getLocalizedMessage(), t);
				}
			}
	    });
	}
	
	/**
	 * Forwards to the current page's controller on the UI thread. A null controller raises
	 * NullPointerException, which is caught and logged.
	 */
	public void setDomVisibility(final String dom, final boolean visibility) { 
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				try { 
					mCurrController.setDomVisibility(dom, visibility);
				} catch(Throwable t) { 
					Log.e(TAG, "setDomVisibility: Error: " + t.getLocalizedMessage(), t);
				}
			}
	    });
	}
	
	/**
	 * Posts a full background reload for the current page, for example after the page's background
	 * resource changes.
	 */
	public void reloadBG() { 
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				Log.i(TAG, "reloadBG");
				reloadCurrBG(mCurrController, true);
			}
	    });
	}
		
	// sets or clears the page's head and body background from the bitmap cache
	private void reloadCurrBG(PageController page, boolean needreload) {
		// With needreload true, it sets the head from cache when the page has a head drawable and
		// otherwise hides the head. It then sets the body from cache. With false, it only detaches
		// both backgrounds.
		Drawable drawHead = null, drawBody = null;
		BitmapEx bmpHead = null, bmpBody = null;
		// Does nothing if there is no page or its root view is not in the activity's hierarchy.
		if(page != null && mActivity.findViewById(page.getRootID()) != null) { 
			Log.i(TAG, "reloadCurrBG: " + needreload);
			if(needreload) { 
				// Requires a body drawable (not -1) and both placeholder views; otherwise the
				// backgrounds and static fields stay as they were.
				if(page.getBGDrawable() != -1 && page.getRootView().findViewById(R.id.PageHeadBG) != null && 
						page.getRootView().findViewById(R.id.PageBodyBG) != null) {
					if(page.getHeadBGDrawable() != -1) {
						// The head bitmap is decoded with the page's body sampling size; the cache
						// key keeps it apart from other sizes.
						bmpHead = getBitmapFromCache(page.getHeadBGDrawable(), page.getBGSamplingSize());
						mCurrHeadBG = bmpHead;
						drawHead = new BitmapDrawable(mActivity.getResources(), bmpHead.get());
						page.getRootView().findViewById(R.id.PageHeadBG).setBackgroundDrawable(mActivity.getResources().getDrawable(page.getHeadBGDrawable()));
						page.getRootView().findViewById(R.id.PageHeadBG).setVisibility(View.VISIBLE);
					} else { 
						page.getRootView().findViewById(R.id.PageHeadBG).setVisibility(View.GONE);
						mCurrHeadBG = null;
						drawHead = null;
					}
					// Leaves the head placeholder with drawHead: a drawable over the cached bitmap
					// when the page has a head drawable, or null when the head was hidden.
					page.getRootView().findViewById(R.id.PageHeadBG).setBackgroundDrawable(drawHead);
					
					bmpBody = getBitmapFromCache(page.getBGDrawable(), page.getBGSamplingSize());
					mCurrBodyBG = bmpBody;
					drawBody = new BitmapDrawable(mActivity.getResources(), bmpBody.get());
	
					page.getRootView().findViewById(R.id.PageBodyBG).setBackgroundDrawable(drawBody);
					
					// Lets the page react to its new background, for example by reading getCurrBG,
					// and tells it whether a rotation is in progress.
					page.onChangedBackground(mIsOrientating);
				}
			} else { 
				if(page.getRootView().findViewById(R.id.PageHeadBG) != null && 
						page.getRootView().findViewById(R.id.PageBodyBG) != null) { 
					// Drops the views' references while the cache keeps the bitmaps, so
					// postConfigChanged can reattach them without decoding again.
					page.getRootView().findViewById(R.id.PageHeadBG).setBackgroundDrawable(null);
					page.getRootView().findViewById(R.id.PageBodyBG).setBackgroundDrawable(null);
				}
			}
		}
	}
	
	// key holds resource id, sample size and orientation state
	private BitmapEx getBitmapFromCache(int resourceId, int sampleSize) { 
		// Example: resource 42, sample size 2, outside a rotation gives "42_2_false"; the same
		// lookup during a rotation gives "42_2_true" and decodes a separate copy.
		String key = resourceId+"_"+sampleSize+"_"+mIsOrientating;
		BitmapEx bitmap = mCacheBitmap.get(key);
		if(bitmap == null) { 
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// A sample size of 2 decodes at half width and height, a quarter of the pixels, each
			// stored at four bytes under ARGB_8888.
			options.inSampleSize = sampleSize;
			bitmap = new BitmapEx(BitmapFactory.decodeResource(mActivity.getResources(), resourceId, options));
			// Entries are never evicted; the cache only grows until release force-releases them
			// all.
			mCacheBitmap.put(key, bitmap);
		}
		return bitmap;
	}
	
	/**
	 * A null name is only logged, and the current and last state stay unchanged.
	 */
	public void setNewView(final String viewName) { 
		if(viewName == null) { 
			Log.e(TAG, "setNewView: viewName is null!");
		} else { 
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					Log.i(TAG, "setNewView: --- " + viewName);
					// The current page shifts into the last slot before being overwritten, so the
					// next showHideViewWithAnim fades from the old page to the new one.
					mLastView = mCurrView;
					mCurrView = viewName;
					mLastController = mCurrController;
					// An unmapped name leaves mCurrController null; mCurrView still holds the raw
					// name.
					mCurrController = getControllerById(getViewByString(viewName));
				}
		    });	
		}
	}
	
	/**
	 * Fades the current page in if its view exists, then notifies its controller and the page
	 * JavaScript.
	 */
	private void animCurrViewStartBegin() { 
		if(mActivity.findViewById(getViewByString(mCurrView)) != null) { 
			Log.i(TAG, "animCurrViewStartBegin");
			// The background is set before the view becomes visible, so the page does not appear
			// without it.
			reloadCurrBG(mCurrController, true);
			mActivity.findViewById(getViewByString(mCurrView)).setVisibility(View.VISIBLE);
			// bringToFront makes the new page draw over the last one while it fades from 0 to 1.
			mActivity.findViewById(getViewByString(mCurrView)).bringToFront();
			mActivity.findViewById(getViewByString(mCurrView)).startAnimation(mAnimStart);
			if(mCurrController != null) { 
				mCurrController.onAnimStartBegin();
			}
			mActivity.CallJSFunction("huf.LayoutManager.animBeginCallback", null);
		}
	}
	
	/**
	 * clearAnimation drops the fill-after alpha, so the view is shown at its own alpha again.
	 */
	private void animCurrViewStartEnd() { 
		if(mActivity.findViewById(getViewByString(mCurrView)) != null) { 
			Log.i(TAG, "animCurrViewStartEnd");
			mActivity.findViewById(getViewByString(mCurrView)).clearAnimation();
			if(mCurrController != null) { 
				mCurrController.onAnimStartEnd();
			}
			mActivity.CallJSFunction("huf.LayoutManager.animEndCallback", null);
		}
	}
	
	/**
	 * Three cases: leaving Home with no current controller ends the leave at once without a fade.
	 * Going to no controller from any other page, or to the photo player, fades the last view out.
	 * Any other target starts nothing here; mAnimStart's listener ends the last view instead.
	 */
	private void animLastViewLeaveBegin() { 
		if(mActivity.findViewById(getViewByString(mLastView)) != null) { 
			Log.i(TAG, "animLastViewLeaveBegin");
			if(mCurrController == null || mCurrController == mPhotoPlayerController) {/*如果是到下一個Browser，直接移除, 不做動畫*/
				if(mLastView.compareTo(JS_VIEW_HOME) == 0 && mCurrController == null) { 
					// Calls the listener directly, so animLastViewLeaveEnd runs synchronously
					// inside this method.
					mAnimLeaveListener.onAnimationEnd(mAnimLeave);
				} else { 
					mActivity.findViewById(getViewByString(mLastView)).startAnimation(mAnimLeave);
				}
			} 
			if(mLastController != null) { 
				mLastController.onAnimLeaveBegin();
			}
			mActivity.CallJSFunction("huf.LayoutManager.animBeginCallback", null);
		}
	}
	
	/**
	 * Hides the last page unless it is Home with no current controller, notifies its controller
	 * and the page JavaScript, then may request a collection.
	 */
	private void animLastViewLeaveEnd() {
		if(mActivity.findViewById(getViewByString(mLastView)) != null) {
			Log.i(TAG, "animLastViewLeaveEnd");
			mActivity.findViewById(getViewByString(mLastView)).clearAnimation();
			// Home stays visible when no current controller replaces it.
			if(!(mCurrController == null && mLastView.compareTo(JS_VIEW_HOME) == 0)) { /*如果是在Home，不做GONE的動作*/
				mActivity.findViewById(getViewByString(mLastView)).setVisibility(View.GONE);
			}
			if(mLastController != null) { 
				mLastController.onAnimLeaveEnd();
			}
			mActivity.CallJSFunction("huf.LayoutManager.animEndCallback", null);
			
			doSystemGC();
		}
	}
	
	/**
	 * Builds the two alpha animations once; both are reused for every transition.
	 */
	private void initAnimation() { 
		Log.i(TAG, "initAnimation");
		//Leave Last
		mAnimLeave = new AlphaAnimation(1.0f, 0.0f);
		mAnimLeave.setDuration(ANIM_TIME);
		// Fill-after keeps the left view at alpha 0 once the fade ends, until animLastViewLeaveEnd
		// clears the animation.
		mAnimLeave.setFillAfter(true);
		mAnimLeave.setFillBefore(true);
		mAnimLeaveListener = new Animation.AnimationListener() {
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				Log.d(TAG, "mAnimLeave");
				animLastViewLeaveEnd();
			}
			public void onAnimationStart(Animation animation) {}
		};
		mAnimLeave.setAnimationListener(mAnimLeaveListener);
		//Show Current
		mAnimStart = new AlphaAnimation(0.0f, 1.0f);
		mAnimStart.setDuration(ANIM_TIME);
		mAnimStart.setFillAfter(true);
		mAnimStart.setFillBefore(true);
		mAnimStartListener = new Animation.AnimationListener() {
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				Log.d(TAG, "mAnimStart");
				// Most transitions never start the leave animation (see animLastViewLeaveBegin),
				// so the last view is hidden here once the new view has faded in. When the leave
				// animation does run (into the photo player), its own listener ends the last view.
				if(mCurrController != mPhotoPlayerController) { 
					animLastViewLeaveEnd();
				}
				animCurrViewStartEnd();
			}
			public void onAnimationStart(Animation animation) {}
		};
		mAnimStart.setAnimationListener(mAnimStartListener);
	}
	
	/**
	 * Only the current page's controller is paused or resumed; other pages get no lifecycle calls.
	 */
	public void onPause() { 
		if(mCurrController != null) { 
			mCurrController.onPause();
		}
		doSystemGC();
	}
	
	public void onResume() { 
		if(mCurrController != null) { 
			mCurrController.onResume();
		}
	}
	
	/**
	 * Fills the shared album grid configuration: slot layouts for each browser kind, then three
	 * label styles.
	 */
	private void initGLValues() { 
		
		// Album setting
		Resources res = mActivity.getResources();
		CLGLConfig.AlbumSetPage config = CLGLConfig.AlbumSetPage.get(mActivity);
		
		//SlotSpec
		config.photoFileSlotViewSpec = new CLGLConfig.SlotSpec("photoSlotViewSpec");
		// Row counts come from resources separately for portrait and landscape.
		config.photoFileSlotViewSpec.rowsPort = res.getInteger(R.integer.browser_row_size_port);
		config.photoFileSlotViewSpec.rowsLand = res.getInteger(R.integer.browser_row_size_land);
		config.photoFileSlotViewSpec.vSlotGap = 0;
		config.photoFileSlotViewSpec.hSlotGap = 0;
		config.photoFileSlotViewSpec.borderDrawable = R.drawable.browser_photo_file_bg;
		// The four normalized values fill RectF as left, top, right and bottom.
		float[] photofilepos = config.getNormalizedArray(res, R.array.browser_photo_file_bordercontentpos, 1000);
		config.photoFileSlotViewSpec.borderContentPos = new RectF(photofilepos[0], photofilepos[1], photofilepos[2], photofilepos[3]);
		config.photoFileSlotViewSpec.borderPaddingLeft = 0.05f;
		config.photoFileSlotViewSpec.borderPaddingTop = 0.05f;
		config.photoFileSlotViewSpec.contentHeight = 0.6f;
		config.photoFileSlotViewSpec.labelPosition = 0.85f;
		
		config.photoFileSlotViewSpec.checkboxBGDrawable = R.drawable.checkbox_bg;
		config.photoFileSlotViewSpec.checkboxDrawable = R.drawable.checkbox_check;
		config.photoFileSlotViewSpec.checkboxLeft = 0.08f;
		config.photoFileSlotViewSpec.checkboxTop = 0.08f;
		
		//SlotSpec
		config.photoFolderSlotViewSpec = new CLGLConfig.SlotSpec(config.photoFileSlotViewSpec, "photoFolderSlotViewSpec");
		float[] photofolderpos = config.getNormalizedArray(res, R.array.browser_photo_folder_bordercontentpos, 1000);
		config.photoFolderSlotViewSpec.borderContentPos = new RectF(photofolderpos[0], photofolderpos[1], photofolderpos[2], photofolderpos[3]);
		config.photoFolderSlotViewSpec.borderDrawable = R.drawable.browser_photo_folder_bg;
		config.photoFolderSlotViewSpec.vSlotGap = 20;
		config.photoFolderSlotViewSpec.hSlotGap = 40;
		
		//SlotSpec
		config.photoDmsFileSlotViewSpec = new CLGLConfig.SlotSpec(config.photoFileSlotViewSpec, "photoDmsFileSlotViewSpec");
		// Sets coverSampligSize to 1 for the DMS photo slots, and their gaps to vertical 5 and
		// horizontal 55.
		config.photoDmsFileSlotViewSpec.coverSampligSize = 1;
		config.photoDmsFileSlotViewSpec.vSlotGap = 5;
		config.photoDmsFileSlotViewSpec.hSlotGap = 55;
		
		//SlotSpec
		config.videoFileSlotViewSpec = new CLGLConfig.SlotSpec(config.photoFileSlotViewSpec, "videoSlotViewSpec");
		float[] videofilepos = config.getNormalizedArray(res, R.array.browser_video_file_bordercontentpos, 1000);
		config.videoFileSlotViewSpec.borderContentPos = new RectF(videofilepos[0], videofilepos[1], videofilepos[2], videofilepos[3]);
		config.videoFileSlotViewSpec.borderDrawable = R.drawable.browser_video_file_bg;
		config.videoFileSlotViewSpec.vSlotGap = 5;
		config.videoFileSlotViewSpec.hSlotGap = 55;
		
		//SlotSpec
		config.videoFolderSlotViewSpec = new CLGLConfig.SlotSpec(config.photoFileSlotViewSpec, "videoFolderSlotViewSpec");
		float[] videofolderpos = config.getNormalizedArray(res, R.array.browser_video_folder_bordercontentpos, 1000);
		config.videoFolderSlotViewSpec.borderContentPos = new RectF(videofolderpos[0], videofolderpos[1], videofolderpos[2], videofolderpos[3]);
		config.videoFolderSlotViewSpec.borderDrawable = R.drawable.browser_video_folder_bg;
		config.videoFolderSlotViewSpec.vSlotGap = 20;
		config.videoFolderSlotViewSpec.hSlotGap = 40;
		
		//SlotSpec
		config.videoDmsFileSlotViewSpec = new CLGLConfig.SlotSpec(config.videoFileSlotViewSpec, "videoDmsFileSlotViewSpec");
		config.videoDmsFileSlotViewSpec.coverSampligSize = 1;
		config.videoDmsFileSlotViewSpec.vSlotGap = 5;
		config.videoDmsFileSlotViewSpec.hSlotGap = 55;
		
		//SlotSpec
		config.musicFolderSlotViewSpec = new CLGLConfig.SlotSpec(config.photoFileSlotViewSpec, "musicFolderSlotViewSpec");
		float[] musicfolderpos = config.getNormalizedArray(res, R.array.browser_music_grid_bordercontentpos, 1000);
		config.musicFolderSlotViewSpec.borderContentPos = new RectF(musicfolderpos[0], musicfolderpos[1], musicfolderpos[2], musicfolderpos[3]);
		config.musicFolderSlotViewSpec.borderDrawable = R.drawable.browser_music_grid;
		config.musicFolderSlotViewSpec.contentHeight = 1;
		config.musicFolderSlotViewSpec.labelPosition = 0.68f;
		// Music folders use their own row counts from resources, unlike the other photo-based
		// specs.
		config.musicFolderSlotViewSpec.rowsLand = res.getInteger(R.integer.browser_music_row_size_land);
		config.musicFolderSlotViewSpec.rowsPort = res.getInteger(R.integer.browser_music_row_size_port);
		config.musicFolderSlotViewSpec.vSlotGap = 40;
		config.musicFolderSlotViewSpec.hSlotGap = 50;

		//SlotSpec
		config.musicFileSlotViewSpec = new CLGLConfig.SlotSpec(config.photoFileSlotViewSpec, "musicFileSlotViewSpec");
		// Music files reuse the music folder content rectangle and border.
		config.musicFileSlotViewSpec.borderContentPos = new RectF(musicfolderpos[0], musicfolderpos[1], musicfolderpos[2], musicfolderpos[3]);
		config.musicFileSlotViewSpec.borderDrawable = R.drawable.browser_music_grid;
		
		//SlotSpec
		config.musicDmsFileSlotViewSpec = new CLGLConfig.SlotSpec(config.photoFileSlotViewSpec, "musicDmsFileSlotViewSpec");
		config.musicDmsFileSlotViewSpec.coverSampligSize = 1;
		float[] musicfilepos = config.getNormalizedArray(res, R.array.browser_music_file_bordercontentpos, 1000);
		config.musicDmsFileSlotViewSpec.borderContentPos = new RectF(musicfilepos[0], musicfilepos[1], musicfilepos[2], musicfilepos[3]);
		config.musicDmsFileSlotViewSpec.borderDrawable = R.drawable.browser_music_file_bg;
		config.musicDmsFileSlotViewSpec.checkboxLeft = 0.17f;
		config.musicDmsFileSlotViewSpec.checkboxTop = 0.05f;
		config.musicDmsFileSlotViewSpec.vSlotGap = 40;
		config.musicDmsFileSlotViewSpec.hSlotGap = 50;
		
		//SlotSpec
		config.dmsSlotViewSpec = new CLGLConfig.SlotSpec(config.photoFileSlotViewSpec, "dmsSlotViewSpec");
		config.dmsSlotViewSpec.borderDrawable = R.drawable.browser_dms;
		config.dmsSlotViewSpec.pressedDrawable = R.drawable.browser_dms_p;
		// The DMS spec also reuses the music folder content rectangle, with its own rows, padding
		// and 150 gaps.
		config.dmsSlotViewSpec.borderContentPos = new RectF(musicfolderpos[0], musicfolderpos[1], musicfolderpos[2], musicfolderpos[3]);
		config.dmsSlotViewSpec.rowsPort = res.getInteger(R.integer.browser_dms_row_size_port);
		config.dmsSlotViewSpec.rowsLand = res.getInteger(R.integer.browser_dms_row_size_land);
		config.dmsSlotViewSpec.borderPaddingLeft = 0.1f;
		config.dmsSlotViewSpec.borderPaddingTop = 0.1f;
		config.dmsSlotViewSpec.labelPosition = 0.85f;
		config.dmsSlotViewSpec.vSlotGap = 150;
		config.dmsSlotViewSpec.hSlotGap = 150;
		
		//SlotSpec
		config.dmsFolderSlotViewSpec = new CLGLConfig.SlotSpec(config.photoFolderSlotViewSpec, "dmsFolderSlotViewSpec");
		config.dmsFolderSlotViewSpec.borderDrawable = R.drawable.browser_folder;
		
		// These gaps are set only after every other spec has been constructed from the photo file
		// spec.
		config.photoFileSlotViewSpec.vSlotGap = 5;
		config.photoFileSlotViewSpec.hSlotGap = 55;
		
		// LabelSpec
		config.labelSpec = new CLGLConfig.LabelSpec();
		config.labelSpec.backgroundHeight = 0.25f;
		config.labelSpec.fontSize = res.getDimensionPixelSize(R.dimen.browser_label_fontsize);
		config.labelSpec.paddingLeft = 0.05f;
		config.labelSpec.paddingRight = 0.05f;
		config.labelSpec.backgroundColor = Color.TRANSPARENT;
		config.labelSpec.fontColor = Color.BLACK;
		config.labelSpec.marginLeft = 0.1f;
		config.labelSpec.marginRight = 0.1f;
		
		config.musicLabelSpec = new CLGLConfig.LabelSpec();
		config.musicLabelSpec.backgroundHeight = 0.25f;
		config.musicLabelSpec.fontSize = res.getDimensionPixelSize(R.dimen.browser_label_fontsize);
		config.musicLabelSpec.paddingLeft = 0.05f;
		config.musicLabelSpec.paddingRight = 0.05f;
		// "#88ffffff" is ARGB white with alpha 0x88 (136 of 255), a half-transparent strip behind
		// music labels.
		config.musicLabelSpec.backgroundColor = Color.parseColor("#88ffffff");
		config.musicLabelSpec.fontColor = Color.BLACK;
		config.musicLabelSpec.marginLeft = 0.05f;
		config.musicLabelSpec.marginRight = 0.055f;
		
		config.playedLabelSpec = new CLGLConfig.LabelSpec();
		config.playedLabelSpec.backgroundHeight = 0.25f;
		config.playedLabelSpec.fontSize = res.getDimensionPixelSize(R.dimen.browser_label_fontsize);
		config.playedLabelSpec.paddingLeft = 0.05f;
		config.playedLabelSpec.paddingRight = 0.05f;
		config.playedLabelSpec.backgroundColor = Color.TRANSPARENT;
		// Same layout as the default label, but the text is blue.
		config.playedLabelSpec.fontColor = Color.BLUE;
		config.playedLabelSpec.marginLeft = 0.1f;
		config.playedLabelSpec.marginRight = 0.1f;
	}
}
