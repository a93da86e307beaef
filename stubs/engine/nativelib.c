/*
 * Engine stand-in for libNativeLibAndroid.so (see README): the native side of the
 * "more games" screen, com.caldavo.crosspromo.CrossPromoActivity. It keeps a small list of games;
 * nativeUpdateInfo hands the list over through CrossPromoActivity.nativeInputInfo(titles, games,
 * banners), and each nativeGetModelID call reports the next game as ready (-1 once all were
 * reported) and makes it the current one, which the other getters describe. Its icon and banner are
 * <destination path>/<file name>.<image type>, files the real library downloads: a run or test puts
 * them there. Every call is recorded as one line.
 */
#include "record.h"

typedef struct {
    int id;
    const char *title, *file, *urlStore, *imageType, *bannerFile, *bannerImageType;
} model;

static const model models[] = {
    { 1, "Game A", "icon1", "market://details?id=com.example.gamea", "png", "banner1", "png" },
    { 2, "Game B", "icon2", "market://details?id=com.example.gameb", "png", "banner2", "png" },
};
/* the same list as nativeInputInfo wants it: comma-terminated titles, "[id,id]" games and banners */
static const char *titles = "Game A,Game B,", *games = "[1,2]", *banners = "[2]";

static const int count = sizeof(models) / sizeof(models[0]);
static int next = 0, current = -1;

static jstring field(JNIEnv *env, const char *name, const char *value)
{
    engine_record(env, "%s() = \"%s\"", name, value);
    return (*env)->NewStringUTF(env, value);
}

/* the getters describe the game the last nativeGetModelID reported, "" when there is none */
#define GETTER(name, member) \
    JNIEXPORT jstring JNICALL Java_com_caldavo_crosspromo_CrossPromoActivity_##name(JNIEnv *env, jclass cls) \
    { return field(env, #name, current < 0 ? "" : models[current].member); }

GETTER(nativeGetModelTitle, title)
GETTER(nativeGetUrlStore, urlStore)
GETTER(nativeGetModelFileName, file)
GETTER(nativeGetImageType, imageType)
GETTER(nativeGetBannerFileName, bannerFile)
GETTER(nativeGetBannerImgType, bannerImageType)

JNIEXPORT jint JNICALL Java_com_caldavo_crosspromo_CrossPromoActivity_nativeGetModelID(JNIEnv *env, jclass cls)
{
    current = next < count ? next++ : -1;
    int id = current < 0 ? -1 : models[current].id;
    engine_record(env, "nativeGetModelID() = %d", id);
    return id;
}

JNIEXPORT void JNICALL Java_com_caldavo_crosspromo_CrossPromoActivity_nativeUpdateInfo(JNIEnv *env, jclass cls)
{
    engine_record(env, "nativeUpdateInfo()");
    next = 0;
    current = -1;
    jmethodID input = (*env)->GetStaticMethodID(env, cls, "nativeInputInfo",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, cls, input, (*env)->NewStringUTF(env, titles),
            (*env)->NewStringUTF(env, games), (*env)->NewStringUTF(env, banners));
}

JNIEXPORT void JNICALL Java_com_caldavo_crosspromo_CrossPromoActivity_nativeSetDestinationPath(JNIEnv *env, jclass cls, jstring path)
{
    engine_line line;
    line_begin(&line, "nativeSetDestinationPath");
    arg_string(env, &line, path);
    line_end(env, &line);
}

JNIEXPORT void JNICALL Java_com_caldavo_crosspromo_CrossPromoActivity_nativeInit(JNIEnv *env, jclass cls)
{
    engine_record(env, "nativeInit()");
}
