/*
 * Stand-in for libadhoc_sdk.so (see adhoc_sdk.h): the natives of com.nd.eci.sdk.lib.libsdk, on the
 * transport of transport.c. The arguments are read as NetSdkService passes them (where the declared
 * names say otherwise): sendCmd(sid, users, cmd, cmd length, timeout), sendData(sid, users,
 * payload, payload length, descriptor, descriptor length, timeout), sendFile(sid, users, path,
 * descriptor, descriptor length, timeout).
 */
#include "adhoc_sdk.h"

#define SDK(name) JNIEXPORT JNICALL Java_com_nd_eci_sdk_lib_libsdk_native_1##name

static struct adhoc_target sdk;

void SDK(class_1init)(JNIEnv *env, jclass cls) {
    adhoc_target_init(env, cls, &sdk);
}

/* The transport keeps no log of its own and does not broadcast. */
void SDK(setLogPathAndName)(JNIEnv *env, jclass cls, jstring path, jstring name) {}

void SDK(setBroadcastPort)(JNIEnv *env, jclass cls, jint port) {}

void SDK(pauseSession)(JNIEnv *env, jclass cls, jlong sid) {
    adhoc_hold(sid, 1);
}

void SDK(resumeSession)(JNIEnv *env, jclass cls, jlong sid) {
    adhoc_hold(sid, 0);
}

jint SDK(setRecvFilePath)(JNIEnv *env, jclass cls, jstring path) {
    return adhoc_set_recv_path(env, path);
}

jboolean SDK(start)(JNIEnv *env, jclass cls, jstring ip, jint port) {
    return adhoc_start(env, &sdk, ip, port);
}

jint SDK(stop)(JNIEnv *env, jclass cls) {
    return adhoc_stop();
}

jboolean SDK(join)(JNIEnv *env, jclass cls) {
    return adhoc_join();
}

jboolean SDK(disJoin)(JNIEnv *env, jclass cls) {
    return adhoc_disjoin();
}

void SDK(cancel)(JNIEnv *env, jclass cls, jlong sid) {
    adhoc_cancel(sid);
}

jint SDK(cancelReceive)(JNIEnv *env, jclass cls, jlong sid) {
    return adhoc_cancel_receive(sid);
}

jlong SDK(sendCmd)(JNIEnv *env, jclass cls, jlong sid, jobjectArray users, jbyteArray cmd, jint len, jint timeout) {
    return adhoc_send(env, F_CMD, sid, users, NULL, 0, cmd, len, NULL, timeout);
}

jlong SDK(sendCmdEx)(JNIEnv *env, jclass cls, jlong sid, jobjectArray ips, jbyteArray cmd, jint len, jint timeout) {
    return adhoc_send(env, F_CMD_EX, sid, ips, NULL, 0, cmd, len, NULL, timeout);
}

jlong SDK(sendData)(JNIEnv *env, jclass cls, jlong sid, jobjectArray users, jbyteArray payload, jint payload_len,
                    jbyteArray info, jint info_len, jint timeout) {
    return adhoc_send(env, F_DATA, sid, users, info, info_len, payload, payload_len, NULL, timeout);
}

jlong SDK(sendFile)(JNIEnv *env, jclass cls, jlong sid, jobjectArray users, jstring path, jbyteArray info,
                    jint info_len, jint timeout) {
    return adhoc_send(env, F_FILE, sid, users, info, info_len, NULL, 0, path, timeout);
}

jlong SDK(createSessionID)(JNIEnv *env, jclass cls) {
    return adhoc_create_session_id();
}

jlong SDK(getCurrentTimeStamp)(JNIEnv *env, jclass cls) {
    return adhoc_timestamp();
}
