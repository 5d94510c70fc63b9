/*
 * Shows a bitmap in one ImageView found in the activity, after turning it into a bordered,
 * downsampled thumbnail. Callers set the region rectangle and border drawable first, then supply
 * an image as a resource, a path or a ready bitmap; the first two decode and pass through
 * createThumbBitmap, and all three end in setNewBitmap, which posts the change to the UI thread.
 * Once recycle has run, posted updates no longer touch the view. Public methods are synchronized
 * on the instance.
 */
package com.torletro.layout;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torletro.powerdvd.HPP130219_01.R;
import com.torletro.util.BitmapUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

class PlayToDMRThumbnail {
    private static final String TAG = "PlayToDMRThumbnail";
    /**
     * Iteration count for the recycle loop; at 1 the body runs once.
     */
    private static final int mSize = 1;
    private Activity mActivity = null;
    private ViewGroup mLayout = null;
    private ImageView mView = null;
    private Rect mRegionRect = null;
    private int mDrawableBorder = -1;
    private boolean mIsRecycled = false;

    public PlayToDMRThumbnail(Activity activity, int resLayout, int resImgView) {
        mActivity = activity;
        // findViewById returns null when the ID is not in the current content view, so both views
        // may be null.
        mLayout = (ViewGroup) mActivity.findViewById(resLayout);

        mView = (ImageView) mActivity.findViewById(resImgView);
    }

    public ViewGroup getLayout() {
        return mLayout;
    }

    public void setRegionRect(int[] rect) {
        // The array needs at least four values in left, top, right, bottom order; a shorter one
        // throws.
        mRegionRect = new Rect(rect[0], rect[1], rect[2], rect[3]);
    }

    public void setRegionRect(Rect rect) {
        mRegionRect = rect;
    }

    public void setBorderDrawable(int drawable) {
        mDrawableBorder = drawable;
    }

    synchronized public void setNewDrawableRes(final int drawable) {
        Bitmap bitmap = BitmapFactory.decodeResource(mActivity.getResources(), drawable);

        bitmap = createThumbBitmap(bitmap, true, false);

        setNewBitmap(bitmap);
    }

    synchronized public void setNewImagePath(String path) {
        Bitmap bitmap = null;

        // Source is chosen by prefix: content URIs through the ContentResolver, paths starting
        // with images from the app assets, anything else as a file path.
        if (path.startsWith("content")) {
            Uri uri = Uri.parse(path);
            ContentResolver cr = mActivity.getContentResolver();
            InputStream inputStream = null;
            try {
                inputStream = cr.openInputStream(uri);
                bitmap = BitmapFactory.decodeStream(inputStream);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else if (path.startsWith("images")) {
            // images folder
            try {
                bitmap = BitmapFactory.decodeStream(mActivity.getAssets().open(path));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            bitmap = BitmapFactory.decodeFile(path);
        }

        bitmap = createThumbBitmap(bitmap, true, false);

        setNewBitmap(bitmap);
    }

    synchronized public void setNewBitmap(final Bitmap newBmp) {
        Log.i(TAG, "setNewBitmap");
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked when the Runnable runs, not when it is posted, so a recycle between the
                // two drops the update.
                if (mView != null && !mIsRecycled) {
                    mView.setImageBitmap(newBmp);
                }
            }
        });
    }

    synchronized public void recycle() {
        Log.i(TAG, "recycle");
        mIsRecycled = true;
        for (int i = 0; i < mSize; i++) {
            if (mView != null && mView.getDrawingCache() != null) {
                // Recycles the bitmap behind the view's drawing cache when one exists.
                mView.getDrawingCache().recycle();
            }
        }
    }

    synchronized private Bitmap createThumbBitmap(Bitmap img, boolean isOriginalRecycle, boolean isReflection) {
        Log.i(TAG, "BitmapSampleSize " + mActivity.getResources().getInteger(R.integer.BitmapSampleSize));
        // Region and border are read at call time, and the sample size comes from the
        // BitmapSampleSize integer resource.
        return BitmapUtil.createBitmapWithBorder(mActivity, img, isOriginalRecycle, mRegionRect, mDrawableBorder, isReflection, mActivity.getResources().getInteger(R.integer.BitmapSampleSize));
    }
}
