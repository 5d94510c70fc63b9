package com.torletro.util;

import java.io.InputStream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;

/**
 * Bitmap helpers: sampled decoding, rotation and the framed, square, reflected and shadowed
 * pictures of the browsers, the home page and the players. Each returns a new bitmap (or null).
 */
public final class BitmapUtil
{
    private static final String TAG = "BitmapUtil";

    private BitmapUtil() {}

    /** The power-of-two sample size that keeps the picture at least reqWidth x reqHeight, not below minSample. */
    private static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight, int minSample)
    {
        int sample = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            while ((options.outWidth / (sample * 2)) >= reqWidth
                    && (options.outHeight / (sample * 2)) >= reqHeight)
                sample *= 2;
        }
        return Math.max(sample, Math.max(minSample, 1));
    }

    private static InputStream openUri(Context context, String uri) throws Exception
    {
        if (uri.startsWith("content:") || uri.startsWith("file:") || uri.startsWith("android.resource:"))
            return context.getContentResolver().openInputStream(Uri.parse(uri));
        return new java.io.FileInputStream(uri);
    }

    private static Bitmap decodeUri(Context context, String uri, BitmapFactory.Options options)
    {
        InputStream in = null;
        try {
            in = openUri(context, uri);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            Logger.debug(TAG, "decode failed: " + uri + " " + e);
            return null;
        } finally {
            try { if (in != null) in.close(); } catch (Exception e) {}
        }
    }

    public static Bitmap decodeSampledBitmapFromUri(Context context, String uri, int reqWidth, int reqHeight)
    {
        return decodeSampledBitmapFromUri(context, uri, reqWidth, reqHeight, 1);
    }

    /**
     * Decodes a file path or a content/file uri no larger than needed for reqWidth x reqHeight,
     * with at least the given sample size; null when it cannot be decoded.
     */
    public static Bitmap decodeSampledBitmapFromUri(Context context, String uri, int reqWidth, int reqHeight, int sampleSize)
    {
        if (uri == null || uri.length() == 0)
            return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decodeUri(context, uri, options);
        if (options.outWidth <= 0 || options.outHeight <= 0)
            return null;
        options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight, sampleSize);
        options.inJustDecodeBounds = false;
        return decodeUri(context, uri, options);
    }

    public static Bitmap decodeSampledBitmapFromResource(Context context, int resId, int reqWidth, int reqHeight, int sampleSize)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight, sampleSize);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(context.getResources(), resId, options);
    }

    /** The bitmap turned by the degrees; the source is recycled when a new one is made. */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees)
    {
        if (bitmap == null || degrees % 360 == 0)
            return bitmap;
        Matrix m = new Matrix();
        m.setRotate(degrees, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        try {
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            if (rotated != bitmap)
                bitmap.recycle();
            return rotated;
        } catch (OutOfMemoryError e) {
            Logger.error(TAG, e);
            return bitmap;
        }
    }

    /** Source rectangle of the bitmap that fills dst's shape: the centre part (crop) or all of it. */
    private static Rect sourceRect(Bitmap bitmap, RectF dst, boolean crop)
    {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        if (!crop || dst.width() <= 0 || dst.height() <= 0)
            return new Rect(0, 0, w, h);
        float dstRatio = dst.width() / dst.height();
        if ((float) w / h > dstRatio) {
            int cw = Math.round(h * dstRatio);
            return new Rect((w - cw) / 2, 0, (w - cw) / 2 + cw, h);
        }
        int ch = Math.round(w / dstRatio);
        return new Rect(0, (h - ch) / 2, w, (h - ch) / 2 + ch);
    }

    /**
     * The drawable decoded at the sample size with the bitmap drawn into rect (given in the
     * drawable's own pixels; the whole drawable when rect is null or empty), with a reflection
     * below when asked. Without a drawable the picture is the rect's size.
     */
    private static Bitmap compose(Context context, Bitmap bitmap, boolean isOriginalRecycle, Rect rect,
            int drawable, boolean crop, boolean isReflection, int sampleSize)
    {
        int sample = Math.max(sampleSize, 1);
        Bitmap base = null;
        if (drawable != -1 && drawable != 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            options.inMutable = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            base = BitmapFactory.decodeResource(context.getResources(), drawable, options);
        }
        boolean hasRect = rect != null && rect.width() > 0 && rect.height() > 0;
        RectF dst;
        Bitmap result;
        if (base != null) {
            result = base.isMutable() ? base : base.copy(Bitmap.Config.ARGB_8888, true);
            if (result != base)
                base.recycle();
            dst = hasRect ? new RectF(rect.left / (float) sample, rect.top / (float) sample,
                    rect.right / (float) sample, rect.bottom / (float) sample)
                    : new RectF(0, 0, result.getWidth(), result.getHeight());
        } else {
            int w = hasRect ? rect.width() / sample : (bitmap != null ? bitmap.getWidth() : 1);
            int h = hasRect ? rect.height() / sample : (bitmap != null ? bitmap.getHeight() : 1);
            result = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
            dst = new RectF(0, 0, result.getWidth(), result.getHeight());
        }
        if (bitmap != null && !bitmap.isRecycled()) {
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
            canvas.drawBitmap(bitmap, sourceRect(bitmap, dst, crop), dst, paint);
            if (isOriginalRecycle)
                bitmap.recycle();
        }
        if (isReflection) {
            Bitmap reflected = createBitmapWithReflect(result, true, 0.25f);
            result.recycle();
            result = reflected;
        }
        return result;
    }

    /**
     * A list/grid thumbnail: the background drawable with the bitmap drawn into rect
     * (centre-cropped when isCrop), a reflection below when isReflection; null without a bitmap.
     */
    public static Bitmap createBitmapWithBackground(Context context, Bitmap bitmap, boolean isOriginalRecycle,
            Rect rect, int background, boolean isCrop, boolean isReflection, int sampleSize)
    {
        if (bitmap == null)
            return null;
        return compose(context, bitmap, isOriginalRecycle, rect, background, isCrop, isReflection, sampleSize);
    }

    /**
     * A framed thumbnail: the border drawable (-1: none) with the bitmap centre-cropped into
     * region; without a bitmap the border alone. A reflection below when isReflection.
     */
    public static Bitmap createBitmapWithBorder(Context context, Bitmap bitmap, boolean isOriginalRecycle,
            Rect region, int border, boolean isReflection, int sampleSize)
    {
        if (bitmap == null && (border == -1 || border == 0))
            return null;
        return compose(context, bitmap, isOriginalRecycle, region, border, true, isReflection, sampleSize);
    }

    /** The centre square of the bitmap scaled to size x size (the source is kept). */
    public static Bitmap createSquareBitmap(Bitmap bitmap, int size)
    {
        if (bitmap == null)
            return null;
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        RectF dst = new RectF(0, 0, size, size);
        new Canvas(result).drawBitmap(bitmap, sourceRect(bitmap, dst, true), dst,
                new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        return result;
    }

    /**
     * A mirror image of the bitmap's lower part, ratio of its height tall and fading out,
     * under the bitmap (withOriginal) or alone. The source is kept.
     */
    public static Bitmap createBitmapWithReflect(Bitmap bitmap, boolean withOriginal, float ratio)
    {
        if (bitmap == null)
            return null;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int rh = Math.max(1, (int) (h * ratio));
        int top = withOriginal ? h : 0;
        Bitmap result = Bitmap.createBitmap(w, top + rh, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        if (withOriginal)
            canvas.drawBitmap(bitmap, 0, 0, null);
        Matrix m = new Matrix();
        m.preScale(1, -1);
        m.postTranslate(0, top + h);
        canvas.save();
        canvas.clipRect(0, top, w, top + rh);
        canvas.drawBitmap(bitmap, m, null);
        canvas.restore();
        Paint fade = new Paint();
        fade.setShader(new LinearGradient(0, top, 0, top + rh, 0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
        fade.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawRect(0, top, w, top + rh, fade);
        return result;
    }

    /**
     * The bitmap with a soft oval shadow, shadowWidth wide and shadowHeight tall and blurred by
     * the radius, centred below it. The source is kept.
     */
    public static Bitmap createBitmapWithVerticalShadow(Bitmap bitmap, int shadowHeight, int shadowWidth, float radius)
    {
        if (bitmap == null)
            return null;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        Bitmap result = Bitmap.createBitmap(w, h + shadowHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadow.setColor(0x80000000);
        if (radius > 0)
            shadow.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));
        float left = (w - shadowWidth) / 2f;
        canvas.drawOval(new RectF(left, h, left + shadowWidth, h + shadowHeight), shadow);
        canvas.drawBitmap(bitmap, 0, 0, null);
        return result;
    }
}
