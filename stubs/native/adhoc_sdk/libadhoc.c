/*
 * Stand-in for libadhoc_sdk.so (see adhoc_sdk.h): the natives of com.nd.eci.sdk.lib.libadhoc, the
 * servant side that AdhocImplement drives, on the transport of transport.c. A servant start
 * (re)starts the one link to the first address of its list, with libadhoc taking the callbacks;
 * while the link is up, a heartbeat with libadhoc.GetHeartBeatInfo's figures goes to the teacher
 * every two seconds. The arguments are read as AdhocImplement passes them (where the declared names
 * say otherwise): sendCmd(sid, users, cmd, cmd length, timeout), sendData(sid, users, payload,
 * payload length, descriptor, descriptor length, timeout), sendFile(sid, users, path, descriptor,
 * descriptor length, timeout). The master, turn, multicast and screen natives, which nothing calls,
 * refuse with false, -1 or null.
 */
#include "adhoc_sdk.h"

#include <stddef.h>

#define ADHOC(type, name, ...) \
    JNIEXPORT type JNICALL Java_com_nd_eci_sdk_lib_libadhoc_native_1##name(JNIEnv *env, jclass cls, ##__VA_ARGS__)

#define HEARTBEAT_MILLIS 2000

static struct adhoc_target servant;
static jmethodID heartbeat_info;
static int64_t next_heartbeat;

static void put_int(char *p, jint v) {
    for (int i = 0; i < 4; i++) p[i] = (char) ((uint32_t) v >> (24 - 8 * i));
}

/* Called by the worker while linked: every HEARTBEAT_MILLIS, the DeviceInfo's figures to the teacher. */
static void heartbeat(JNIEnv *env) {
    static const char *const fields[] = {"cpu_rate", "memory_free_mb", "upload_rate", "download_rate", "link_speed"};
    char data[4 * 5];
    int64_t now = adhoc_timestamp();
    if (now < next_heartbeat) return;
    int first = next_heartbeat == 0;
    next_heartbeat = now + HEARTBEAT_MILLIS;
    if (first) return; /* the figures are rates over the last second */
    jobject info = (*env)->CallStaticObjectMethod(env, servant.cls, heartbeat_info);
    if ((*env)->ExceptionCheck(env) || !info) {
        (*env)->ExceptionClear(env);
        return;
    }
    jclass type = (*env)->GetObjectClass(env, info);
    for (int i = 0; i < 5; i++)
        put_int(data + 4 * i, (*env)->GetIntField(env, info, (*env)->GetFieldID(env, type, fields[i], "I")));
    send_frame(F_HEARTBEAT, 0, 0, NULL, 0, data, sizeof data);
}

ADHOC(void, class_1init) {
    adhoc_target_init(env, cls, &servant);
    servant.linked = heartbeat;
    heartbeat_info = (*env)->GetStaticMethodID(env, cls, "GetHeartBeatInfo", "()Lcom/nd/eci/sdk/data/DeviceInfo;");
}

/* The transport keeps no log of its own and does not broadcast. */
ADHOC(void, setLogPathAndName, jstring path, jstring name) {}
ADHOC(void, setBroadcastPort, jint port) {}

/* 0, or -1 if no send has that id. */
ADHOC(jint, pauseSession2, jlong sid) { return adhoc_hold(sid, 1); }
ADHOC(jint, resumeSession2, jlong sid) { return adhoc_hold(sid, 0); }

ADHOC(jint, setRecvFilePath, jstring path) { return adhoc_set_recv_path(env, path); }
ADHOC(jboolean, join) { return adhoc_join(); }
ADHOC(jboolean, disJoin) { return adhoc_disjoin(); }
ADHOC(jint, stop) { return adhoc_stop(); }
ADHOC(void, cancel, jlong sid) { adhoc_cancel(sid); }
ADHOC(jint, cancelReceive, jlong sid) { return adhoc_cancel_receive(sid); }
ADHOC(jlong, createSessionID) { return adhoc_create_session_id(); }
ADHOC(jlong, getCurrentTimeStamp) { return adhoc_timestamp(); }

ADHOC(jint, startServantWithIpList, jobjectArray ips, jintArray ports) {
    jint port = 0;
    if (!ips || !ports || (*env)->GetArrayLength(env, ips) < 1 || (*env)->GetArrayLength(env, ports) < 1) return -1;
    (*env)->GetIntArrayRegion(env, ports, 0, 1, &port);
    adhoc_stop(); /* one link: a link started before, by either class, ends here */
    next_heartbeat = 0;
    return adhoc_start(env, &servant, (*env)->GetObjectArrayElement(env, ips, 0), port) ? 0 : -1;
}

ADHOC(jlong, sendCmd, jlong sid, jobjectArray users, jbyteArray cmd, jint len, jint timeout) {
    return adhoc_send(env, F_CMD, sid, users, NULL, 0, cmd, len, NULL, timeout);
}

ADHOC(jlong, sendCmdEx, jlong sid, jobjectArray ips, jbyteArray cmd, jint len, jint timeout) {
    return adhoc_send(env, F_CMD_EX, sid, ips, NULL, 0, cmd, len, NULL, timeout);
}

ADHOC(jlong, sendData, jlong sid, jobjectArray users, jbyteArray payload, jint payload_len, jbyteArray info,
      jint info_len, jint timeout) {
    return adhoc_send(env, F_DATA, sid, users, info, info_len, payload, payload_len, NULL, timeout);
}

ADHOC(jlong, sendFile, jlong sid, jobjectArray users, jstring path, jbyteArray info, jint info_len, jint timeout) {
    return adhoc_send(env, F_FILE, sid, users, info, info_len, NULL, 0, path, timeout);
}

ADHOC(jint, setClassCode, jstring code) { return -1; }
ADHOC(jboolean, bindClient, jstring server, jstring method) { return JNI_FALSE; }
ADHOC(jint, restartMaster, jstring server) { return -1; }
ADHOC(jstring, getUserIpById, jstring user) { return NULL; }
ADHOC(jint, cancelReceiveWithErr, jlong sid, jint code) { return -1; }
ADHOC(jlong, setBroadcastData, jlong sid, jint method, jint size, jbyteArray payload, jint len) { return -1; }
ADHOC(jint, setTurnId, jstring turn) { return -1; }
ADHOC(jint, startServant, jstring ip, jint port) { return -1; }
ADHOC(jint, startMaster, jstring local_ip, jstring turn_ip, jint turn_port) { return -1; }
ADHOC(jint, stopMaster) { return -1; }
ADHOC(jlong, startMulticastScreen, jlong sid, jobjectArray users, jint client, jint a, jint b, jint c, jint d, jint e,
      jint f) { return -1; }
ADHOC(jint, stopMulticastScreen) { return -1; }
ADHOC(jint, startReceiveScreenCast, jbyteArray out, jint size, jlong address, jint a, jint b, jint c) { return -1; }
ADHOC(jint, stopReceivingScreenCast, jbyteArray out, jint size) { return -1; }
ADHOC(jint, addMulticastReceiver, jlong sid, jstring address) { return -1; }
