/* Stand-in for the P2P streaming engine (native library vbyte-p2p-v7a, natives of com.lanrorex.p2p.p2pNativeInterface):
 * keeps what it is given and answers from it; it streams nothing. */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define SDK_VERSION "vbyte-p2p stand-in 1.0"

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int initialized;
static char *app_id, *app_key, *device_id, *app_name;
static char *fifo_path, *play_url;
static struct timespec opened_at;

/* Replaces *slot with a copy of the Java string (NULL for null). */
static void keep(JNIEnv *env, char **slot, jstring value)
{
    const char *chars;

    free(*slot);
    *slot = NULL;
    if (value == NULL)
        return;
    chars = (*env)->GetStringUTFChars(env, value, NULL);
    if (chars != NULL) {
        *slot = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
}

static void forget_stream(void)
{
    free(fifo_path);
    free(play_url);
    fifo_path = play_url = NULL;
}

JNIEXPORT void JNICALL Java_com_lanrorex_p2p_p2pNativeInterface_initSDK(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    forget_stream();
    initialized = 1;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_lanrorex_p2p_p2pNativeInterface_setAppInfo(JNIEnv *env, jclass cls,
        jstring appId, jstring appKey, jstring deviceId, jstring appName)
{
    pthread_mutex_lock(&lock);
    keep(env, &app_id, appId);
    keep(env, &app_key, appKey);
    keep(env, &device_id, deviceId);
    keep(env, &app_name, appName);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_lanrorex_p2p_p2pNativeInterface_openNative(JNIEnv *env, jclass cls,
        jstring fifopath, jstring url)
{
    pthread_mutex_lock(&lock);
    keep(env, &fifo_path, fifopath);
    keep(env, &play_url, url);
    clock_gettime(CLOCK_MONOTONIC, &opened_at);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_lanrorex_p2p_p2pNativeInterface_closeNative(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    forget_stream();
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_com_lanrorex_p2p_p2pNativeInterface_getSDKVersion(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, SDK_VERSION);
}

/* The path the player reads the stream from: the fifo given to openNative, or null when nothing is open. */
JNIEXPORT jstring JNICALL Java_com_lanrorex_p2p_p2pNativeInterface_getPlayPath(JNIEnv *env, jclass cls)
{
    jstring path = NULL;

    pthread_mutex_lock(&lock);
    if (fifo_path != NULL)
        path = (*env)->NewStringUTF(env, fifo_path);
    pthread_mutex_unlock(&lock);
    return path;
}

/* Seconds since openNative, 0 when nothing is open. */
JNIEXPORT jdouble JNICALL Java_com_lanrorex_p2p_p2pNativeInterface_getCurrentPlayTime(JNIEnv *env, jclass cls)
{
    struct timespec now;
    double seconds = 0;

    pthread_mutex_lock(&lock);
    if (fifo_path != NULL) {
        clock_gettime(CLOCK_MONOTONIC, &now);
        seconds = (now.tv_sec - opened_at.tv_sec) + (now.tv_nsec - opened_at.tv_nsec) / 1e9;
    }
    pthread_mutex_unlock(&lock);
    return seconds;
}
