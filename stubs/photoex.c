/*
 * Stand-in for libphotoex, the native photo-effects library of mdcore.PhotoFx (not to be had here).
 * It does simple real pixel adjustments: a handle keeps a copy of the original pixels (read with
 * Bitmap.getPixels), autoAdjustFx writes the adjusted pixels into the given Bitmap (setPixels) and
 * keeps them, and saveAdjustedJPG writes the kept pixels as JPEG through the Java APIs
 * (Bitmap.createBitmap + Bitmap.compress into a FileOutputStream).
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define MAX_HANDLES 64

typedef struct {
    int used;
    int width;
    int height;
    jint *orig;
    jint *adjusted;
} FxHandle;

static FxHandle handles[MAX_HANDLES];

static FxHandle *get_handle(jint h) {
    if (h <= 0 || h > MAX_HANDLES || !handles[h - 1].used)
        return NULL;
    return &handles[h - 1];
}

static int clamp(int v) {
    return v < 0 ? 0 : (v > 255 ? 255 : v);
}

/* Adjust types by ordinal: 0 brightness, 1 contrast, 2 white balance, 3 fix lighting, 4 fix all. */
static void adjust(const jint *src, jint *dst, int count, int type) {
    long sum[3] = {0, 0, 0};
    int i, c;
    double gain[3] = {1.0, 1.0, 1.0};
    if (type == 2 || type == 4) {
        for (i = 0; i < count; i++) {
            sum[0] += (src[i] >> 16) & 0xff;
            sum[1] += (src[i] >> 8) & 0xff;
            sum[2] += src[i] & 0xff;
        }
        double gray = (sum[0] + sum[1] + sum[2]) / 3.0;
        for (c = 0; c < 3; c++)
            gain[c] = sum[c] > 0 ? gray / sum[c] : 1.0;
    }
    for (i = 0; i < count; i++) {
        int a = (src[i] >> 24) & 0xff;
        int ch[3] = {(src[i] >> 16) & 0xff, (src[i] >> 8) & 0xff, src[i] & 0xff};
        for (c = 0; c < 3; c++) {
            int v = ch[c];
            switch (type) {
            case 0: /* brightness */
                v = v + 32;
                break;
            case 1: /* contrast */
                v = (v - 128) * 5 / 4 + 128;
                break;
            case 2: /* white balance (gray world) */
                v = (int) (v * gain[c]);
                break;
            case 3: /* lighting: lift the shadows */
                v = v + (255 - v) / 4;
                break;
            default: /* fix all: white balance, then contrast and brightness */
                v = (int) (v * gain[c]);
                v = (v - 128) * 5 / 4 + 128 + 16;
                break;
            }
            ch[c] = clamp(v);
        }
        dst[i] = (jint) (((unsigned) a << 24) | (ch[0] << 16) | (ch[1] << 8) | ch[2]);
    }
}

JNIEXPORT void JNICALL Java_com_torletro_mdcore_PhotoFx_createFxHandle(JNIEnv *env, jclass cls,
        jobject bmp, jint width, jint height, jintArray anH) {
    int slot;
    for (slot = 0; slot < MAX_HANDLES && handles[slot].used; slot++)
        ;
    if (slot == MAX_HANDLES || width <= 0 || height <= 0)
        return;
    jintArray pixels = (*env)->NewIntArray(env, width * height);
    jclass bmpClass = (*env)->GetObjectClass(env, bmp);
    jmethodID getPixels = (*env)->GetMethodID(env, bmpClass, "getPixels", "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bmp, getPixels, pixels, 0, width, 0, 0, width, height);
    if ((*env)->ExceptionCheck(env))
        return;
    FxHandle *fx = &handles[slot];
    fx->used = 1;
    fx->width = width;
    fx->height = height;
    fx->orig = malloc(sizeof(jint) * width * height);
    fx->adjusted = malloc(sizeof(jint) * width * height);
    (*env)->GetIntArrayRegion(env, pixels, 0, width * height, fx->orig);
    memcpy(fx->adjusted, fx->orig, sizeof(jint) * width * height);
    jint h = slot + 1;
    (*env)->SetIntArrayRegion(env, anH, 0, 1, &h);
}

JNIEXPORT void JNICALL Java_com_torletro_mdcore_PhotoFx_closeFxHandle(JNIEnv *env, jclass cls, jint h) {
    FxHandle *fx = get_handle(h);
    if (fx == NULL)
        return;
    free(fx->orig);
    free(fx->adjusted);
    memset(fx, 0, sizeof(*fx));
}

JNIEXPORT void JNICALL Java_com_torletro_mdcore_PhotoFx_getImageWidthHeight(JNIEnv *env, jclass cls,
        jint h, jintArray anSize) {
    FxHandle *fx = get_handle(h);
    jint size[2] = {0, 0};
    if (fx != NULL) {
        size[0] = fx->width;
        size[1] = fx->height;
    }
    (*env)->SetIntArrayRegion(env, anSize, 0, 2, size);
}

JNIEXPORT void JNICALL Java_com_torletro_mdcore_PhotoFx_autoAdjustFx(JNIEnv *env, jclass cls,
        jint h, jobject bmp, jint type) {
    FxHandle *fx = get_handle(h);
    if (fx == NULL)
        return;
    int count = fx->width * fx->height;
    adjust(fx->orig, fx->adjusted, count, type);
    jintArray pixels = (*env)->NewIntArray(env, count);
    (*env)->SetIntArrayRegion(env, pixels, 0, count, fx->adjusted);
    jclass bmpClass = (*env)->GetObjectClass(env, bmp);
    jmethodID setPixels = (*env)->GetMethodID(env, bmpClass, "setPixels", "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bmp, setPixels, pixels, 0, fx->width, 0, 0, fx->width, fx->height);
}

JNIEXPORT void JNICALL Java_com_torletro_mdcore_PhotoFx_saveAdjustedJPG(JNIEnv *env, jclass cls,
        jint h, jstring srcPath, jstring destPath) {
    FxHandle *fx = get_handle(h);
    if (fx == NULL)
        return;
    int count = fx->width * fx->height;
    jintArray pixels = (*env)->NewIntArray(env, count);
    (*env)->SetIntArrayRegion(env, pixels, 0, count, fx->adjusted);

    jclass configClass = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    jfieldID argb = (*env)->GetStaticFieldID(env, configClass, "ARGB_8888", "Landroid/graphics/Bitmap$Config;");
    jobject config = (*env)->GetStaticObjectField(env, configClass, argb);
    jclass bmpClass = (*env)->FindClass(env, "android/graphics/Bitmap");
    jmethodID create = (*env)->GetStaticMethodID(env, bmpClass, "createBitmap",
            "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
    jobject bmp = (*env)->CallStaticObjectMethod(env, bmpClass, create, pixels, fx->width, fx->height, config);
    if ((*env)->ExceptionCheck(env) || bmp == NULL)
        return;

    jclass fosClass = (*env)->FindClass(env, "java/io/FileOutputStream");
    jmethodID fosInit = (*env)->GetMethodID(env, fosClass, "<init>", "(Ljava/lang/String;)V");
    jobject fos = (*env)->NewObject(env, fosClass, fosInit, destPath);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return;
    }
    jclass formatClass = (*env)->FindClass(env, "android/graphics/Bitmap$CompressFormat");
    jfieldID jpeg = (*env)->GetStaticFieldID(env, formatClass, "JPEG", "Landroid/graphics/Bitmap$CompressFormat;");
    jobject format = (*env)->GetStaticObjectField(env, formatClass, jpeg);
    jmethodID compress = (*env)->GetMethodID(env, bmpClass, "compress",
            "(Landroid/graphics/Bitmap$CompressFormat;ILjava/io/OutputStream;)Z");
    (*env)->CallBooleanMethod(env, bmp, compress, format, 100, fos);
    jmethodID close = (*env)->GetMethodID(env, fosClass, "close", "()V");
    (*env)->CallVoidMethod(env, fos, close);
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionClear(env);
}
