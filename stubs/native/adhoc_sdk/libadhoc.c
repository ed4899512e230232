/*
 * Stand-in for libadhoc_sdk.so (see adhoc_sdk.h): the natives of com.nd.eci.sdk.lib.libadhoc, so
 * that the class loads from the same library. The adhoc service path (AdhocImplement) is not yet
 * run on the transport: each entry refuses, with false, -1 or null. To run it, its
 * native_class_init fills an adhoc_target and these entries call the adhoc_* functions, as
 * libsdk.c does.
 */
#include "adhoc_sdk.h"

#include <stddef.h>

#define ADHOC(type, name, ...) \
    JNIEXPORT type JNICALL Java_com_nd_eci_sdk_lib_libadhoc_native_1##name(JNIEnv *env, jclass cls, ##__VA_ARGS__)

ADHOC(void, class_1init) {}
ADHOC(void, setLogPathAndName, jstring path, jstring name) {}
ADHOC(void, setBroadcastPort, jint port) {}
ADHOC(void, cancel, jlong sid) {}
ADHOC(jint, setClassCode, jstring code) { return -1; }
ADHOC(jint, setRecvFilePath, jstring path) { return -1; }
ADHOC(jboolean, join) { return JNI_FALSE; }
ADHOC(jboolean, disJoin) { return JNI_FALSE; }
ADHOC(jboolean, bindClient, jstring server, jstring method) { return JNI_FALSE; }
ADHOC(jint, restartMaster, jstring server) { return -1; }
ADHOC(jint, pauseSession2, jlong sid) { return -1; }
ADHOC(jint, resumeSession2, jlong sid) { return -1; }
ADHOC(jstring, getUserIpById, jstring user) { return NULL; }
ADHOC(jint, cancelReceive, jlong sid) { return -1; }
ADHOC(jint, cancelReceiveWithErr, jlong sid, jint code) { return -1; }
ADHOC(jlong, sendCmd, jlong sid, jobjectArray users, jbyteArray cmd, jint len, jint timeout) { return -1; }
ADHOC(jlong, sendCmdEx, jlong sid, jobjectArray ips, jbyteArray cmd, jint len, jint timeout) { return -1; }
ADHOC(jlong, setBroadcastData, jlong sid, jint method, jint size, jbyteArray payload, jint len) { return -1; }
ADHOC(jlong, sendData, jlong sid, jobjectArray users, jbyteArray payload, jint payload_len, jbyteArray info,
      jint info_len, jint timeout) { return -1; }
ADHOC(jlong, sendFile, jlong sid, jobjectArray users, jstring path, jbyteArray info, jint info_len, jint timeout) {
    return -1;
}
ADHOC(jlong, createSessionID) { return -1; }
ADHOC(jlong, getCurrentTimeStamp) { return -1; }
ADHOC(jint, setTurnId, jstring turn) { return -1; }
ADHOC(jint, startServant, jstring ip, jint port) { return -1; }
ADHOC(jint, startMaster, jstring local_ip, jstring turn_ip, jint turn_port) { return -1; }
ADHOC(jint, startServantWithIpList, jobjectArray ips, jintArray ports) { return -1; }
ADHOC(jint, stopMaster) { return -1; }
ADHOC(jint, stop) { return -1; }
ADHOC(jlong, startMulticastScreen, jlong sid, jobjectArray users, jint client, jint a, jint b, jint c, jint d, jint e,
      jint f) { return -1; }
ADHOC(jint, stopMulticastScreen) { return -1; }
ADHOC(jint, startReceiveScreenCast, jbyteArray out, jint size, jlong address, jint a, jint b, jint c) { return -1; }
ADHOC(jint, stopReceivingScreenCast, jbyteArray out, jint size) { return -1; }
ADHOC(jint, addMulticastReceiver, jlong sid, jstring address) { return -1; }
