/*
 * Engine stand-in for libRSEngineShared.so (see README): every native method that
 * the Java layer declares outside com.caldavo.crosspromo. Each call is recorded as one line with
 * its arguments; the stand-in calls nothing of the Java API by itself.
 */
#include "record.h"

JNIEXPORT void JNICALL Java_com_lanmenix_RSEngine_NativeInterface_nativeAccelerometerEvent(JNIEnv *env, jobject self, jlong time, jfloat x, jfloat y, jfloat z, jboolean isShake)
{
    engine_line line;
    line_begin(&line, "nativeAccelerometerEvent");
    arg_long(&line, time);
    arg_float(&line, x);
    arg_float(&line, y);
    arg_float(&line, z);
    arg_bool(&line, isShake);
    line_end(env, &line);
}

JNIEXPORT void JNICALL Java_com_lanmenix_RSEngine_NativeInterface_nativeAddResourceContainer(JNIEnv *env, jobject self, jint containerId, jstring path, jint priority, jint platform)
{
    engine_line line;
    line_begin(&line, "nativeAddResourceContainer");
    arg_long(&line, containerId);
    arg_string(env, &line, path);
    arg_long(&line, priority);
    arg_long(&line, platform);
    line_end(env, &line);
}

JNIEXPORT void JNICALL Java_com_lanmenix_RSEngine_NativeInterface_nativeAvailableProductsFailed(JNIEnv *env, jobject self, jstring requestId, jstring errorMessage)
{
    engine_line line;
    line_begin(&line, "nativeAvailableProductsFailed");
    arg_string(env, &line, requestId);
    arg_string(env, &line, errorMessage);
    line_end(env, &line);
}

JNIEXPORT void JNICALL Java_com_lanmenix_RSEngine_NativeInterface_nativeAvailableProductsFinished(JNIEnv *env, jobject self, jobjectArray infos, jobjectArray productIds)
{
    engine_line line;
    line_begin(&line, "nativeAvailableProductsFinished");
    arg_object(env, &line, infos);
    arg_object(env, &line, productIds);
    line_end(env, &line);
}

JNIEXPORT void JNICALL Java_com_lanmenix_RSEngine_NativeInterface_nativeCharacter(JNIEnv *env, jobject self, jchar character)
{
    engine_line line;
    line_begin(&line, "nativeCharacter");
    arg_char(&line, character);
    line_end(env, &line);
}

JNIEXPORT void JNICALL Java_com_lanmenix_RSEngine_NativeInterface_nativeComposingText(JNIEnv *env, jobject self, jstring text)
{
    engine_line line;
    line_begin(&line, "nativeComposingText");
    arg_string(env, &line, text);
    line_end(env, &line);
}

JNIEXPORT void JNICALL Java_com_lanmenix_RSEngine_NativeInterface_nativeCreate(JNIEnv *env, jobject self, jobject act, jobject context, jstring dataPath)
{
    engine_line line;
    line_begin(&line, "nativeCreate");
    arg_object(env, &line, act);
    arg_object(env, &line, context);
    arg_string(env, &line, dataPath);
    line_end(env, &line);
}

JNIEXPORT void JNICALL Java_com_lanmenix_RSEngine_NativeInterface_nativeDestroy(JNIEnv *env, jobject self, jobject act)
{
    engine_line line;
    line_begin(&line, "nativeDestroy");
    arg_object(env, &line, act);
    line_end(env, &line);
}

JNIEXPORT void JNICALL Java_com_lanmenix_RSEngine_NativeInterface_nativeGameCenterAuthCallback(JNIEnv *env, jobject self, jboolean success, jstring username, jstring requestId)
{
    engine_line line;
    line_begin(&line, "nativeGameCenterAuthCallback");
    arg_bool(&line, success);
    arg_string(env, &line, username);
    arg_string(env, &line, requestId);
    line_end(env, &line);
}

JNIEXPORT void JNICALL Java_com_lanmenix_RSEngine_NativeInterface_nativeGameCenterRankCallback(JNIEnv *env, jobject self, jboolean success, jstring errorText, jstring resultText, jlong rank, jint total)
{
    engine_line line;
    line_begin(&line, "nativeGameCenterRankCallback");
    arg_bool(&line, success);
    arg_string(env, &line, errorText);
    arg_string(env, &line, resultText);
    arg_long(&line, rank);
    arg_long(&line, total);
    line_end(env, &line);
}

JNIEXPORT void JNICALL Java_com_lanmenix_RSEngine_NativeInterface_nativeGameOnShareDoneResult(JNIEnv *env, jobject self, jstring requestId, jstring ResultText, jboolean isError, jboolean isCancelled, jstring ErrorText)
{
    engine_line line;
    line_begin(&line, "nativeGameOnShareDoneResult");
    arg_string(env, &line, requestId);
    arg_string(env, &line, ResultText);
    arg_bool(&line, isError);
    arg_bool(&line, isCancelled);
    arg_string(env, &line, ErrorText);
    line_end(env, &line);
}

JNIEXPORT void JNICALL Java_com_lanmenix_RSEngine_NativeInterface_nativeHttpRequestHandler(JNIEnv *env, jobject self, jboolean success, jstring reqId, jint httpResultCode, jstring resultText, jbyteArray resultData, jstring filePath)
{
    engine_line line;
    line_begin(&line, "nativeHttpRequestHandler");
    arg_bool(&line, success);
    arg_string(env, &line, reqId);
    arg_long(&line, httpResultCode);
    arg_string(env, &line, resultText);
    arg_bytes(env, &line, resultData);
    arg_string(env, &line, filePath);
    line_end(env, &line);
}

JNIEXPORT void JNICALL Java_com_lanmenix_RSEngine_NativeInterface_nativeInAppPurchaseResult(JNIEnv *env, jobject self, jstring requestId, jstring purchaseData, jstring signature, jstring restoredUnixTimeStamp)
{
    engine_line line;
    line_begin(&line, "nativeInAppPurchaseResult");
    arg_string(env, &line, requestId);
    arg_string(env, &line, purchaseData);
    arg_string(env, &line, signature);
    arg_string(env, &line, restoredUnixTimeStamp);
    line_end(env, &line);
}

JNIEXPORT void JNICALL Java_com_lanmenix_RSEngine_NativeInterface_nativeKey(JNIEnv *env, jobject self, jint key, jboolean isPressed)
{
    engine_line line;
    line_begin(&line, "nativeKey");
    arg_long(&line, key);
    arg_bool(&line, isPressed);
    line_end(env, &line);
}

JNIEXPORT void JNICALL Java_com_lanmenix_RSEngine_NativeInterface_nativeMessageBoxCallback(JNIEnv *env, jobject self, jint buttonIndex, jlong nativePointer)
{
    engine_line line;
    line_begin(&line, "nativeMessageBoxCallback");
    arg_long(&line, buttonIndex);
    arg_long(&line, nativePointer);
    line_end(env, &line);
}

JNIEXPORT void JNICALL Java_com_lanmenix_RSEngine_NativeInterface_nativeOGLCreated(JNIEnv *env, jobject self)
{
    engine_line line;
    line_begin(&line, "nativeOGLCreated");
    line_end(env, &line);
}

JNIEXPORT void JNICALL Java_com_lanmenix_RSEngine_NativeInterface_nativePause(JNIEnv *env, jobject self)
{
    engine_line line;
    line_begin(&line, "nativePause");
    line_end(env, &line);
}

JNIEXPORT void JNICALL Java_com_lanmenix_RSEngine_NativeInterface_nativeReceivedNotification(JNIEnv *env, jobject self, jstring data, jstring userData)
{
    engine_line line;
    line_begin(&line, "nativeReceivedNotification");
    arg_string(env, &line, data);
    arg_string(env, &line, userData);
    line_end(env, &line);
}

JNIEXPORT void JNICALL Java_com_lanmenix_RSEngine_NativeInterface_nativeRender(JNIEnv *env, jobject self)
{
    engine_line line;
    line_begin(&line, "nativeRender");
    line_end(env, &line);
}

JNIEXPORT void JNICALL Java_com_lanmenix_RSEngine_NativeInterface_nativeResize(JNIEnv *env, jobject self, jint new_width, jint new_height, jint screen_orientation)
{
    engine_line line;
    line_begin(&line, "nativeResize");
    arg_long(&line, new_width);
    arg_long(&line, new_height);
    arg_long(&line, screen_orientation);
    line_end(env, &line);
}

JNIEXPORT void JNICALL Java_com_lanmenix_RSEngine_NativeInterface_nativeResume(JNIEnv *env, jobject self)
{
    engine_line line;
    line_begin(&line, "nativeResume");
    line_end(env, &line);
}

JNIEXPORT void JNICALL Java_com_lanmenix_RSEngine_NativeInterface_nativeSaveImageToMediaStoreResult(JNIEnv *env, jobject self, jboolean isSuccessful, jstring url, jstring taskId)
{
    engine_line line;
    line_begin(&line, "nativeSaveImageToMediaStoreResult");
    arg_bool(&line, isSuccessful);
    arg_string(env, &line, url);
    arg_string(env, &line, taskId);
    line_end(env, &line);
}

JNIEXPORT void JNICALL Java_com_lanmenix_RSEngine_NativeInterface_nativeSaveInstanceState(JNIEnv *env, jobject self)
{
    engine_line line;
    line_begin(&line, "nativeSaveInstanceState");
    line_end(env, &line);
}

JNIEXPORT void JNICALL Java_com_lanmenix_RSEngine_NativeInterface_nativeSetWindowVisibleDisplayFrame(JNIEnv *env, jobject self, jint left, jint top, jint right, jint bottom)
{
    engine_line line;
    line_begin(&line, "nativeSetWindowVisibleDisplayFrame");
    arg_long(&line, left);
    arg_long(&line, top);
    arg_long(&line, right);
    arg_long(&line, bottom);
    line_end(env, &line);
}

JNIEXPORT void JNICALL Java_com_lanmenix_RSEngine_NativeInterface_nativeStart(JNIEnv *env, jobject self)
{
    engine_line line;
    line_begin(&line, "nativeStart");
    line_end(env, &line);
}

JNIEXPORT void JNICALL Java_com_lanmenix_RSEngine_NativeInterface_nativeStop(JNIEnv *env, jobject self)
{
    engine_line line;
    line_begin(&line, "nativeStop");
    line_end(env, &line);
}

JNIEXPORT void JNICALL Java_com_lanmenix_RSEngine_NativeInterface_nativeTouch(JNIEnv *env, jobject self, jint touchType, jint pointerId, jint x, jint y, jboolean isPenInput)
{
    engine_line line;
    line_begin(&line, "nativeTouch");
    arg_long(&line, touchType);
    arg_long(&line, pointerId);
    arg_long(&line, x);
    arg_long(&line, y);
    arg_bool(&line, isPenInput);
    line_end(env, &line);
}

JNIEXPORT void JNICALL Java_com_lanmenix_RSEngine_OfferwallManager_nativeOnReceiveReward(JNIEnv *env, jobject self, jint type, jint value)
{
    engine_line line;
    line_begin(&line, "OfferwallManager.nativeOnReceiveReward");
    arg_long(&line, type);
    arg_long(&line, value);
    line_end(env, &line);
}

JNIEXPORT void JNICALL Java_com_lanmenix_RSEngine_OfferwallManager_nativeOnVideoClosed(JNIEnv *env, jobject self, jboolean ok)
{
    engine_line line;
    line_begin(&line, "OfferwallManager.nativeOnVideoClosed");
    arg_bool(&line, ok);
    line_end(env, &line);
}

JNIEXPORT void JNICALL Java_com_lanmenix_RSEngine_OfferwallManager_nativeOnVideoOpened(JNIEnv *env, jobject self)
{
    engine_line line;
    line_begin(&line, "OfferwallManager.nativeOnVideoOpened");
    line_end(env, &line);
}

JNIEXPORT void JNICALL Java_com_lanmenix_RSUtils_RSUtilsAmazonAd_nativeCallback(JNIEnv *env, jobject self, jstring command)
{
    engine_line line;
    line_begin(&line, "RSUtilsAmazonAd.nativeCallback");
    arg_string(env, &line, command);
    line_end(env, &line);
}

JNIEXPORT void JNICALL Java_com_lanmenix_RSUtils_RSUtilsBradeRoPromotion_nativeCallback(JNIEnv *env, jobject self, jstring event)
{
    engine_line line;
    line_begin(&line, "RSUtilsBradeRoPromotion.nativeCallback");
    arg_string(env, &line, event);
    line_end(env, &line);
}

JNIEXPORT void JNICALL Java_com_lanmenix_RSUtils_RSUtilsChartboost_onChartboostEvent(JNIEnv *env, jobject self, jint event, jstring location, jstring error, jint reward)
{
    engine_line line;
    line_begin(&line, "RSUtilsChartboost.onChartboostEvent");
    arg_long(&line, event);
    arg_string(env, &line, location);
    arg_string(env, &line, error);
    arg_long(&line, reward);
    line_end(env, &line);
}

JNIEXPORT void JNICALL Java_com_lanmenix_RSUtils_RSUtilsMopubBanner_nativeBannerOnPresentAd(JNIEnv *env, jobject self)
{
    engine_line line;
    line_begin(&line, "RSUtilsMopubBanner.nativeBannerOnPresentAd");
    line_end(env, &line);
}

JNIEXPORT void JNICALL Java_com_lanmenix_RSUtils_RSUtilsMopubBanner_nativeCallback(JNIEnv *env, jobject self, jstring type)
{
    engine_line line;
    line_begin(&line, "RSUtilsMopubBanner.nativeCallback");
    arg_string(env, &line, type);
    line_end(env, &line);
}

JNIEXPORT void JNICALL Java_com_lanmenix_RSUtils_RSUtilsMopubInterstitial_nativeCallback(JNIEnv *env, jobject self, jstring type)
{
    engine_line line;
    line_begin(&line, "RSUtilsMopubInterstitial.nativeCallback");
    arg_string(env, &line, type);
    line_end(env, &line);
}

JNIEXPORT void JNICALL Java_com_lanmenix_RSUtils_RSUtilsTapjoy_nativeCallback(JNIEnv *env, jobject self, jstring type, jboolean success, jint value)
{
    engine_line line;
    line_begin(&line, "RSUtilsTapjoy.nativeCallback");
    arg_string(env, &line, type);
    arg_bool(&line, success);
    arg_long(&line, value);
    line_end(env, &line);
}

JNIEXPORT void JNICALL Java_com_pellazo_WebViewHelper_nativeOnCloseClick(JNIEnv *env, jobject self)
{
    engine_line line;
    line_begin(&line, "WebViewHelper.nativeOnCloseClick");
    line_end(env, &line);
}

JNIEXPORT void JNICALL Java_com_pellazo_WebViewHelper_nativeOnUrlLoad(JNIEnv *env, jobject self, jstring url)
{
    engine_line line;
    line_begin(&line, "WebViewHelper.nativeOnUrlLoad");
    arg_string(env, &line, url);
    line_end(env, &line);
}
