/*
 * Keeps full-size image layers keyed by a string idx inside one RelativeLayout and lets any thread
 * drive them. getUnUsed creates the layer for an idx, setImageView fills it, setTransform scales,
 * moves and fades layers, and deleteImageView removes one; each hands its work to the HufHost
 * context's runOnUiThread. addToLayout must run before getUnUsed, getWidth or getHeight, because
 * they use the layout it stores. removeAllImageView detaches every layer and cleanUp also forgets
 * them.
 */
package com.torletro.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torletro.huf4android.HufHost;
import com.torletro.layout.PhotoPlayerController;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * 
 * CLSurfaceView
 * 
 */
public class CLSurfaceView
{
    private final String TAG                                                = "CLSurfaceView";

    private Context mContext                                                = null;
    private RelativeLayout mRelativeLayout                                  = null;
    /**
     * Maps each idx to its layer; read and changed inside the posted UI work and directly by
     * addToLayout, removeAllImageView and cleanUp, which post nothing.
     */
    private HashMap<String, CLImageView> mImageViewHashMap                  = null;

    /**
     * Initial
     * 
     * @param context
     */
    public CLSurfaceView(Context context)
    {
        mContext = context;
        mImageViewHashMap = new HashMap<String, CLImageView>();
    }

    /**
     * Clears the given layout and re-parents every known layer into it; HashMap order is
     * unspecified, so the stacking of layers may differ from their creation order.
     */
    public void addToLayout(RelativeLayout relativeLayout)
    {
        mRelativeLayout = relativeLayout;
        mRelativeLayout.removeAllViews();

        Set<String> idxs = mImageViewHashMap.keySet();
        Iterator<String> iter = idxs.iterator();

        while (iter.hasNext())
        {
            ImageView imageView = mImageViewHashMap.get(iter.next());

            // A view can have only one parent, so it is detached from its old one first; the cast
            // assumes that parent is a RelativeLayout.
            if (imageView.getParent() != null)
            {
                ((RelativeLayout) imageView.getParent()).removeView(imageView);
            }

            mRelativeLayout.addView(imageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Needs mRelativeLayout from addToLayout; each layer fills the whole layout and is added last,
     * so it is drawn on top.
     */
    private void addImageView(ImageView imageView)
    {
        if (imageView.getParent() != null)
        {
            ((RelativeLayout) imageView.getParent()).removeView(imageView);
        }

        // add ImageView
        mRelativeLayout.addView(imageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * The callback runs on the UI thread and only when idx had a layer; an unknown idx does
     * nothing.
     */
    public void deleteImageView(final String idx, final Runnable callBack)
    {
        // run on UI thread
        ((HufHost) mContext).runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                ImageView imageView = mImageViewHashMap.get(idx);

                if (imageView != null)
                {
                    // remove from layout
                    if (imageView.getParent() != null)
                    {
                        ((RelativeLayout) imageView.getParent()).removeView(imageView);
                    }

                    mImageViewHashMap.remove(idx);

                    // release ImageView
                    imageView.setImageBitmap(null);

                    if (callBack != null)
                    {
                        callBack.run();
                    }
                }
            }
        });
    }

    /**
     * Does nothing, callback included, for an idx whose layer does not exist yet; hideBeforeLoad
     * sets alpha 0 so the new bitmap stays invisible until a later setTransform sets alpha.
     */
    public void setImageView(final boolean hideBeforeLoad, final String idx, final Bitmap bitmap, final Runnable callBack)
    {
        // run on UI thread
        ((HufHost) mContext).runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                ImageView imageView = mImageViewHashMap.get(idx);

                if (imageView != null)
                {
                    if (hideBeforeLoad)
                    {
                        imageView.setAlpha(0f);
                    }

                    imageView.setImageBitmap(bitmap);
                    imageView.invalidate();

                    if (callBack != null)
                    {
                        callBack.run();
                    }
                }
            }
        });

    }

    /**
     * IDXs and effects are parallel arrays, so effects needs at least IDXs.length entries; empty
     * idx strings mark unused slots and are skipped.
     */
    public void setTransform(final String[] IDXs, final PhotoPlayerController.ImageTransform[] effects)
    {
        // run on UI thread
        ((HufHost) mContext).runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                for (int i = 0; i < IDXs.length; i++)
                {
                    if (IDXs[i].length() > 0)
                    {
                        ImageView imageView = mImageViewHashMap.get(IDXs[i]);

                        if (imageView != null)
                        {
                            // Zoom applies equally on both axes, and moveX and moveY set absolute
                            // positions in the parent, not offsets.
                            imageView.setScaleX(effects[i].zoom);
                            imageView.setScaleY(effects[i].zoom);
                            imageView.setX(effects[i].moveX);
                            imageView.setY(effects[i].moveY);
                            imageView.setAlpha(effects[i].alpha);
                        }
                    }
                }
            }
        });
    }

    /**
     * Creates the layer for idx only when none exists, so repeated calls for the same idx add
     * nothing.
     */
    public void getUnUsed(final String idx)
    {
        // run on UI thread
        ((HufHost) mContext).runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mImageViewHashMap.get(idx) == null)
                {
                    // create CLImageView
                    CLImageView imageView = new CLImageView(mContext);

                    // use a hardware layer where available
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    {
                        // A hardware layer keeps the rendered view on the GPU, so the alpha, scale
                        // and position changes from setTransform need no redraw of the bitmap.
                        imageView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    }
                    else
                    {
                        Log.w(TAG, "API < 11, cannot use View.LAYER_TYPE_HARDWARE");
                    }

                    // add ImageView
                    addImageView(imageView);

                    // add to mImageViewHashMap
                    mImageViewHashMap.put(idx, imageView);
                }
            }
        });
    }

    /**
     * Runs on the calling thread, so callers should be on the UI thread; the map keeps its
     * entries, so addToLayout can add them back later.
     */
    public void removeAllImageView()
    {
        Set<String> idxs = mImageViewHashMap.keySet();
        Iterator<String> iter = idxs.iterator();

        while (iter.hasNext())
        {
            ImageView imageView = mImageViewHashMap.get(iter.next());

            if (imageView.getParent() != null)
            {
                ((RelativeLayout) imageView.getParent()).removeView(imageView);
            }
        }
    }

    /**
     * Afterwards each idx has to be created again through getUnUsed.
     */
    public void cleanUp()
    {
        // remove images
        removeAllImageView();

        // clear all reference
        mImageViewHashMap.clear();
    }

    /**
     * Requires addToLayout first, and gives 0 before the layout has been measured.
     */
    public int getWidth()
    {
        return mRelativeLayout.getWidth();
    }

    public int getHeight()
    {
        return mRelativeLayout.getHeight();
    }

    /**
     * Custom ImageView
     * 
     * 
     */
    private class CLImageView extends ImageView
    {

        /**
         * CLImageView constructor
         * 
         * @param context the Context the view is running in, through which it can access the current theme, resources, etc.
         */
        public CLImageView(Context context)
        {
            super(context);
        }

        /* (non-Javadoc)
         * @see android.widget.ImageView#onDraw(android.graphics.Canvas)
         */
        @Override
        protected void onDraw(Canvas canvas)
        {
            // An exception while drawing is printed and that frame is skipped instead of ending
            // the app.
            try
            {
                super.onDraw(canvas);
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            catch (RuntimeException e)
            {
                e.printStackTrace();
            }
        }
    }

}
