/*
 * Renders album labels into bitmaps. setLabelWidth fixes the bitmap size from the width and the
 * spec and creates a pool of reusable bitmaps of that size, and requestLabel returns a ThreadPool
 * job that draws one label. The job fills a background band inset by the spec's margins and draws
 * each newline-separated line of the title, ellipsized, centered in an equal share of the height.
 * recycleLabel returns bitmaps to the pool and clearRecycledLabels empties it. setLabelWidth must
 * run before a job runs or recycleLabel is called, since both use the pool it creates.
 */
package com.torletro.gridview.gl;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;

import com.torletro.gridview.CLGLConfig;
import com.torletro.gridview.CLMediaData;
import com.torletro.gridview.CLMediaDataRenderSlidingWindow;
import com.torletro.gridview.util.BitmapPool;
import com.torletro.gridview.util.ThreadPool;

public class AlbumLabelMaker {
    private int mLabelWidth;
    private CLGLConfig.LabelSpec mSpec = null;
    /**
     * Zero, so every border term in the size and position arithmetic adds nothing.
     */
    private static final int BORDER_SIZE = 0;
    private TextPaint mTitlePaint = null;
    private int mHeight = 0;
    private BitmapPool mBitmapPool;

    
    public AlbumLabelMaker(CLGLConfig.LabelSpec spec) {
    	mSpec = spec;
        mTitlePaint = getTextPaint(spec.fontSize,spec.fontColor, false);
    }

    public void setLabelSpec(CLGLConfig.LabelSpec spec) {
    	mSpec = spec;
    }
    
    public static int getBorderSize() {
        return (BORDER_SIZE);
    }

    private static TextPaint getTextPaint(int textSize, int color, boolean isBold) {
        TextPaint paint = new TextPaint();
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
        paint.setColor(color);
        if (isBold) {
            paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }
        return paint;
    }

    public synchronized void setLabelWidth(int width) {
        // The same width keeps the current pool; a new width replaces it, so bitmaps of the old
        // size are no longer reused.
        if (mLabelWidth == width) return;
        mLabelWidth = width;
        // backgroundHeight is a ratio of the width: 0.2 with a 200 px width gives a 40 px label.
        mHeight = (int) (mSpec.backgroundHeight * mLabelWidth) + 2 * getBorderSize();
        mBitmapPool = new BitmapPool(mLabelWidth + 2 * getBorderSize(), mHeight, 16);
    }

    public ThreadPool.Job<Bitmap> requestLabel(String title, 
    		Activity activity,
    		CLMediaDataRenderSlidingWindow.CLMediaDataEntry entry,
    		boolean needshighlight) {
        return new AlbumLabelJob(title,activity,entry,needshighlight);
    }

    private class AlbumLabelJob implements ThreadPool.Job<Bitmap> {
        private final String mTitle;
        private final Activity mActivity;
        private CLMediaDataRenderSlidingWindow.CLMediaDataEntry mEntry;
        private boolean mNeedsHighlight;

        public AlbumLabelJob(String title,
        					 Activity activity,
        					 CLMediaDataRenderSlidingWindow.CLMediaDataEntry entry,
        					 boolean needshighlight) {
            mTitle = title;
            mActivity = activity;
            mEntry = entry;
            mNeedsHighlight = needshighlight;
        }

        @Override
        public Bitmap run(ThreadPool.JobContext jc) {
        	// Each line of the title gets its own row, so "A\nB" draws two rows.
        	String[] mMultiLine = mTitle.split("\n");
            Bitmap bitmap = null;

            int labelWidth = 0;
            // Width and a pooled bitmap are read together; when the pool has none, a new bitmap of
            // the same size is created below.
            synchronized (this) {
                labelWidth = mLabelWidth;
                bitmap = mBitmapPool.getBitmap();
            }
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(labelWidth + 2
                        * getBorderSize(), mHeight, Bitmap.Config.ARGB_8888);
            }

	        // Padding and margins are fractions of the bitmap width: paddingLeft 0.05 on a 200 px
	        // bitmap gives 10 px.
	        int ipaddingL = (int)(mSpec.paddingLeft * bitmap.getWidth());
	        int ipaddingR = (int)(mSpec.paddingRight * bitmap.getWidth());
	        int imarginL = (int)(mSpec.marginLeft * bitmap.getWidth());
	        int imarginR = (int)(mSpec.marginRight * bitmap.getWidth());

            Rect backgroundRect = new Rect();
            backgroundRect.left = imarginL + BORDER_SIZE;
            backgroundRect.top = BORDER_SIZE;
            backgroundRect.right = bitmap.getWidth() - imarginR;
            backgroundRect.bottom = bitmap.getHeight() + BORDER_SIZE;
            Canvas canvas = new Canvas(bitmap);
            canvas.clipRect(backgroundRect);
            // SRC mode replaces the pixels inside the clip instead of blending, so old content of
            // a reused bitmap in the band is overwritten, alpha included.
            canvas.drawColor(mSpec.backgroundColor, PorterDuff.Mode.SRC);
            
	        int contentWidth = Math.abs(backgroundRect.right - backgroundRect.left) - ipaddingL - ipaddingR;
	        int contentHeight = Math.abs(backgroundRect.bottom - backgroundRect.top);
	        
	        // Integer division: 40 px shared by 3 lines gives 13 px rows.
	        contentHeight /= mMultiLine.length;
            // Cancellation is checked only once, after the background fill and before any text is
            // drawn.
            if (jc.isCancelled()) return null;

            TextPaint p = mTitlePaint;
            CLGLConfig.AlbumSetPage config = CLGLConfig.AlbumSetPage.get(mActivity);
            CLGLConfig.LabelSpec HighLightSpec = config.playedLabelSpec;
            CLMediaData HighLight = mEntry.album;
            
            // The played-label paint is used only when the entry's album has state 1 and
            // highlighting was requested; otherwise the shared title paint is used.
            if (HighLight != null && HighLight.state == 1 && mNeedsHighlight) {
            	p = getTextPaint(HighLightSpec.fontSize,HighLightSpec.fontColor,false);
            }
            for(int i = 0; i < mMultiLine.length; i++) {
	            int tx = imarginL + BORDER_SIZE + ipaddingL;
	            // Rows are stacked from the top, row i starting at i times the row height.
	            int ty = (i * contentHeight) + BORDER_SIZE;
	            String text = mMultiLine[i];
	            drawTextCenter(canvas, tx, ty, contentWidth, contentHeight, text, p);
            }
            return bitmap;
        }
    }

    static void drawTextCenter(Canvas canvas, int bx, int by, int bwidth, int bheight
    		,String str, TextPaint p) {
    	// Draws the ellipsized text centered in the given box
	    synchronized(p) {
            String s = TextUtils.ellipsize(str, p, bwidth, TextUtils.TruncateAt.END).toString();
            Rect bounds = new Rect();
            p.getTextBounds(s, 0, s.length(), bounds);
            // ascent is negative, so this is the distance from baseline to top; the baseline then
            // sits half the spare height lower, e.g. a 40 px box with ascent -20 gives y = 20 + 10
            // = 30.
            int height = -p.getFontMetricsInt().ascent;
            // Horizontal offset within the box: width 180 and text 100 give x = 40.
            int x = ((bwidth - bounds.width())/2);
            int y = height;
            y += (bheight - height) / 2;
            canvas.drawText(s, x + bx, y + by, p);
	    }
	}

    public void recycleLabel(Bitmap label) {
        // Uses the pool created by setLabelWidth.
        mBitmapPool.recycle(label);
    }

    public void clearRecycledLabels() {
        if (mBitmapPool != null) {
        	mBitmapPool.clear();
        }
    }
}
