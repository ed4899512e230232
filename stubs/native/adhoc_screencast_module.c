/*
 * Stand-in for libadhoc_screencast_module.so, the ad-hoc SDK's screen cast module, which can't be had
 * here. It rides on the link of the adhoc_sdk stand-in (linked against libadhoc_sdk.so; frames as
 * adhoc_sdk/adhoc_sdk.h describes them): the teacher stand-in's cast, capture and mouse frames raise
 * NativeScreenCapture's static callbacks on the link's worker thread, and native_sendScreenVideoStream
 * sends this pad's encoded screen to the teacher.
 */
#include "adhoc_sdk.h"

#include <string.h>

#define CAPTURE(type, name, ...) \
    JNIEXPORT type JNICALL Java_com_nd_screen_nativesdk_NativeScreenCapture_native_1##name(JNIEnv *env, jclass cls, ##__VA_ARGS__)

#define MOUSE_EVENT_SIZE 20

static jclass capture;
static jmethodID video_prepared, video_data, video_stop, mouse, cast_start, cast_stop;

static uint32_t get32(const char *p) {
    const unsigned char *u = (const unsigned char *) p;
    return (uint32_t) u[0] << 24 | (uint32_t) u[1] << 16 | (uint32_t) u[2] << 8 | u[3];
}

static jint int_at(const char *data, uint32_t len, int i) {
    return 4 * (uint32_t) i + 4 <= len ? (jint) get32(data + 4 * i) : 0;
}

static void mouse_events(JNIEnv *env, const char *data, uint32_t len) {
    jsize n = (jsize) (len / MOUSE_EVENT_SIZE);
    jintArray buttons = (*env)->NewIntArray(env, n);
    jfloatArray xs = (*env)->NewFloatArray(env, n), ys = (*env)->NewFloatArray(env, n);
    jlongArray times = (*env)->NewLongArray(env, n);
    for (jsize i = 0; i < n; i++) {
        const char *e = data + i * MOUSE_EVENT_SIZE;
        uint32_t bits[2] = {get32(e + 4), get32(e + 8)};
        jint button = (jint) get32(e);
        jfloat xy[2];
        jlong time = (jlong) ((uint64_t) get32(e + 12) << 32 | get32(e + 16));
        memcpy(xy, bits, sizeof xy);
        (*env)->SetIntArrayRegion(env, buttons, i, 1, &button);
        (*env)->SetFloatArrayRegion(env, xs, i, 1, &xy[0]);
        (*env)->SetFloatArrayRegion(env, ys, i, 1, &xy[1]);
        (*env)->SetLongArrayRegion(env, times, i, 1, &time);
    }
    (*env)->CallStaticVoidMethod(env, capture, mouse, buttons, xs, ys, times);
}

/* Called by the link's worker for each screen cast frame. */
static void on_frame(JNIEnv *env, int type, const char *data, uint32_t len) {
    jbyteArray nal;
    switch (type) {
    case F_CAST_BEGIN:
        (*env)->CallStaticBooleanMethod(env, capture, video_prepared, int_at(data, len, 0), int_at(data, len, 1),
                                        int_at(data, len, 2));
        break;
    case F_SCREEN:
        nal = (*env)->NewByteArray(env, (jsize) len);
        (*env)->SetByteArrayRegion(env, nal, 0, (jsize) len, (const jbyte *) data);
        (*env)->CallStaticBooleanMethod(env, capture, video_data, nal);
        break;
    case F_CAST_END:
        (*env)->CallStaticVoidMethod(env, capture, video_stop);
        break;
    case F_CAPTURE_START:
        (*env)->CallStaticBooleanMethod(env, capture, cast_start, int_at(data, len, 0), int_at(data, len, 1),
                                        int_at(data, len, 2), int_at(data, len, 3));
        break;
    case F_CAPTURE_STOP:
        (*env)->CallStaticBooleanMethod(env, capture, cast_stop);
        break;
    case F_MOUSE:
        mouse_events(env, data, len);
        break;
    }
}

CAPTURE(void, screen_1capture_1class_1init) {
    capture = (*env)->NewGlobalRef(env, cls);
    video_prepared = (*env)->GetStaticMethodID(env, cls, "onVideoReceivePrepared", "(III)Z");
    video_data = (*env)->GetStaticMethodID(env, cls, "onVideoDataReceived", "([B)Z");
    video_stop = (*env)->GetStaticMethodID(env, cls, "stopPlayVideo", "()V");
    mouse = (*env)->GetStaticMethodID(env, cls, "onMouseEvent", "([I[F[F[J)V");
    cast_start = (*env)->GetStaticMethodID(env, cls, "startScreenCast", "(IIII)Z");
    cast_stop = (*env)->GetStaticMethodID(env, cls, "stopScreenCast", "()Z");
    adhoc_frame_hook = on_frame;
}

/* Returns the length sent, or -1 if there is no link. */
CAPTURE(jlong, sendScreenVideoStream, jbyteArray data, jint len) {
    if (!data || len < 0 || len > (*env)->GetArrayLength(env, data)) return -1;
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    int r = send_frame(F_SCREEN, 0, 0, NULL, 0, (const char *) bytes, (uint32_t) len);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return r == 0 ? len : -1;
}
