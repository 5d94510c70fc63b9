/*
 * Stand-in for the native library libactivation-jni, the licence-key check behind
 * com.torletro.wonton.ProductActivation.validateActivationKey(productCode, productString, keyText).
 * The real check can't be had: this stand-in refuses every key, always (0: not activated).
 */
#include <jni.h>

JNIEXPORT jint JNICALL
Java_com_torletro_wonton_ProductActivation_validateActivationKey(JNIEnv *env, jobject self,
        jstring productCode, jstring productString, jstring keyText)
{
    (void) env; (void) self; (void) productCode; (void) productString; (void) keyText;
    return 0;
}
