/*
 * Drives one Home page button: it loads an image, optionally frames it, and swaps it into the
 * button's image views on the UI thread. Images come from a drawable, a content URI, an asset path
 * or a file path, and all of these end in setNewBitmap. With a border drawable set, the image is
 * framed within the region rectangle, and a second view gets the framed thumbnail's reflection.
 * The previously shown bitmaps are recycled only after the new ones are in place, under the same
 * lock that recycle() uses. The button can be detached and attached again, so it can be moved into
 * another layout.
 */
package com.torletro.layout;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.HPP130219_01.R;
import com.torletro.util.BitmapUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * One Home page button with its thumbnail and, when a second image view is given, the thumbnail's
 * reflection below it. The button view is kept across configuration changes, so it can be moved
 * into the new layout. It stays usable after recycle().
 */
class HomeThumbnail {
    private static final String TAG = "HomeThumbnail";
    private HufHost mActivity = null;
    private View mButton = null;
    /**
     * Parallel arrays: index 0 is the thumbnail and index 1, when present, the reflection;
     * mBitmaps holds what each view currently shows.
     */
    private ImageView[] mViews = null;
    private Bitmap[] mBitmaps = null;
    /**
     * Stays null until setRegionRect is called.
     */
    private Rect mRegionRect = null;
    /**
     * -1 means no border, and then images are shown without framing or reflection.
     */
    private int mDrawableBorder = -1;

    public HomeThumbnail(HufHost activity, int resButton, int resImgView, int resImgReflectView) {
        mActivity = activity;
        mButton = mActivity.findViewById(resButton);
        // -1 for the reflection view means a single view; otherwise both views are looked up
        // inside the button.
        int size = resImgReflectView == -1 ? 1 : 2;
        mViews = new ImageView[size];
        mBitmaps = new Bitmap[size];
        mViews[0] = (ImageView) mButton.findViewById(resImgView);
        if (size > 1) {
            mViews[1] = (ImageView) mButton.findViewById(resImgReflectView);
        }
    }

    /**
     * The array is read as left, top, right, bottom, e.g. {0, 0, 120, 90}, and must have at least
     * four elements.
     */
    public void setRegionRect(int[] rect) {
        mRegionRect = new Rect(rect[0], rect[1], rect[2], rect[3]);
    }

    public void setBorderDrawable(int drawable) {
        mDrawableBorder = drawable;
    }

    synchronized public void setNewDrawableRes(final int drawable) {
        setNewBitmap(BitmapFactory.decodeResource(mActivity.getResources(), drawable));
    }

    /**
     * When nothing can be decoded the bitmap stays null, and the views are then cleared.
     */
    synchronized public void setNewImagePath(String path) {
        Bitmap bitmap = null;
        // Same sources as PlayToDMRThumbnail: content URIs, "images" assets, else a file path.
        if (path.startsWith("content")) {
            ContentResolver cr = mActivity.getContentResolver();
            try {
                InputStream inputStream = cr.openInputStream(Uri.parse(path));
                bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (path.startsWith("images")) {
            try {
                bitmap = BitmapFactory.decodeStream(mActivity.getAssets().open(path));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            bitmap = BitmapFactory.decodeFile(path);
        }
        setNewBitmap(bitmap);
    }

    private void setNewBitmap(Bitmap bitmap) {
        // A new array is built off the UI thread so the bitmaps now shown stay untouched until the
        // swap.
        final Bitmap[] bitmaps = new Bitmap[mViews.length];
        if (mDrawableBorder == -1) {
            // No border and no region: the image is shown as it is.
            bitmaps[0] = bitmap;
        } else {
            bitmaps[0] = createThumbBitmap(bitmap);
            if (bitmaps.length > 1) {
                // The second view shows the thumbnail's reflection alone.
                bitmaps[1] = BitmapUtil.createBitmapWithReflect(bitmaps[0], false, 0.25f);
            }
        }
        Log.i(TAG, "setNewBitmap");
        // The old bitmap is recycled only after its view has the new one, so a view is never left
        // holding a recycled bitmap.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Takes the same lock as the synchronized methods, so a swap and recycle() never
                // interleave.
                synchronized (HomeThumbnail.this) {
                    for (int i = 0; i < mViews.length; i++) {
                        mViews[i].setImageBitmap(bitmaps[i]);
                        recycleBitmap(mBitmaps[i]);
                        mBitmaps[i] = bitmaps[i];
                    }
                }
            }
        });
    }

    /**
     * Drops the shown bitmaps. Must run on the UI thread.
     */
    synchronized public void recycle() {
        // Clears each view before recycling its bitmap; a later image call fills the views again.
        Log.i(TAG, "recycle");
        for (int i = 0; i < mViews.length; i++) {
            mViews[i].setImageBitmap(null);
            recycleBitmap(mBitmaps[i]);
            mBitmaps[i] = null;
        }
    }

    /**
     * Detaches the button only if it has a parent; call this before addToParent, since addView
     * throws when the view already has a parent.
     */
    public void removeFromParent() {
        if (mButton.getParent() != null) {
            ((ViewGroup) mButton.getParent()).removeView(mButton);
        }
    }

    public void addToParent(ViewGroup parent) {
        parent.addView(mButton);
    }

    /**
     * Skips null and already-recycled bitmaps, so it is safe to call on empty slots.
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Frames the image using the border drawable and region; the sample size comes from the
     * BitmapSampleSize integer resource.
     */
    private Bitmap createThumbBitmap(Bitmap img) {
        return BitmapUtil.createBitmapWithBorder(mActivity, img, true, mRegionRect, mDrawableBorder, false, mActivity.getResources().getInteger(R.integer.BitmapSampleSize));
    }
}
