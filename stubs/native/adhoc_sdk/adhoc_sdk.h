/*
 * Stand-in for libadhoc_sdk.so, the ad-hoc network SDK's native library, which can't be had here.
 * A small working transport: one TCP link to the teacher stand-in (stubs/java TeacherStandIn),
 * commands, data and files sent as frames, session ids, and callbacks raised from its own receive
 * thread, which also sends data and files chunk by chunk (each send can be paused and resumed). transport.c holds the link; libsdk.c and libadhoc.c hold the JNI entries of the two Java
 * classes that load this library.
 *
 * A frame, all numbers big-endian: u32 length of the rest | u8 type | i64 session id | i32 code |
 * u32 info length | info | u32 data length | data.
 *   CMD, CMD_EX, BROADCAST  data = the command (the app's NetworkMessageConverter bytes)
 *   DATA   code = payload size, info = descriptor; the payload follows in CHUNK frames
 *   FILE   code = file size, info = descriptor, data = file name; the file follows in CHUNK frames
 *   CHUNK  code = offset, data = bytes
 *   ACK    the receiver has the command, data or file; REFUSE (code = why) it won't take it;
 *   CANCEL the receiver cancelled a transfer under way.
 *   HEARTBEAT  data = the student's cpu %, free memory MB, upload and download KB/s, link Mbps (five u32)
 */
#ifndef ADHOC_SDK_H
#define ADHOC_SDK_H

#include <jni.h>
#include <stdint.h>

enum { F_CMD = 1, F_CMD_EX, F_BROADCAST, F_DATA, F_FILE, F_CHUNK, F_ACK, F_REFUSE, F_CANCEL, F_HEARTBEAT };

/* The Java callbacks the transport raises, in the order of adhoc_target_init's table. */
enum {
    M_CONNECTION_AVAILABLE, M_CONNECTION_CLOSED, M_SEND_EXCEPTION, M_SEND_COMPLETE,
    M_BROADCAST_ARRIVE, M_CMD_ARRIVE, M_CMD_ARRIVE_EX, M_DATA_BEGIN, M_DATA_PROGRESS,
    M_DATA_COMPLETE, M_DATA_EXCEPTION, M_FILE_BEGIN, M_FILE_PROGRESS, M_FILE_COMPLETE,
    M_FILE_EXCEPTION, M_SEND_PROGRESS, M_COUNT
};

/* A Java class that gets the callbacks, with its method ids, cached at its native_class_init. */
struct adhoc_target {
    jclass cls;
    jmethodID methods[M_COUNT];
    void (*linked)(JNIEnv *env); /* if set, called by the worker on each round while the link is up */
};

int adhoc_target_init(JNIEnv *env, jclass cls, struct adhoc_target *target);
/* ip NULL: the teacher is at the setting adhoc.teacher / ADHOC_TEACHER (host or host:port),
 * else at 127.0.0.1, on the port given. */
jboolean adhoc_start(JNIEnv *env, struct adhoc_target *target, jstring ip, jint port);
jboolean adhoc_join(void);
jboolean adhoc_disjoin(void);
jint adhoc_stop(void);
jint adhoc_set_recv_path(JNIEnv *env, jstring path);
jlong adhoc_create_session_id(void);
jlong adhoc_timestamp(void);
/* Sends a CMD/CMD_EX (data), DATA (info, data) or FILE (info, file); returns sid, or -1. A command
 * goes out at once; data and files are listed for the worker, which sends them a chunk at a time and
 * raises onSendProgress(sid, users, {bytes sent so far, total}) after each chunk. */
jlong adhoc_send(JNIEnv *env, int type, jlong sid, jobjectArray users, jbyteArray info,
                 jint info_len, jbyteArray data, jint data_len, jstring file, jint timeout_seconds);
void adhoc_cancel(jlong sid);
/* Holds (paused 1) or lets go on (0) the chunks of a send; 0, or -1 if no send has that sid. */
jint adhoc_hold(jlong sid, int paused);
jint adhoc_cancel_receive(jlong sid);
/* Writes one frame on the link; 0, or -1 if there is no link. */
int send_frame(int type, int64_t sid, int32_t code, const char *info, uint32_t info_len,
               const char *data, uint32_t data_len);

/* Screen cast frames, handled by the screen cast module (stubs/native/adhoc_screencast_module.c):
 *   CAST_BEGIN  teacher: data = width, height, frame rate (three i32); CAST_END teacher: the cast ends
 *   SCREEN      teacher: data = one H.264 NAL unit of the cast; student: one encoded buffer of its screen
 *   CAPTURE_START  teacher: data = width, height, frame rate, bit rate (four i32); CAPTURE_STOP
 *   MOUSE       teacher: data = per event button (i32), x, y (f32), timestamp (i64) */
enum { F_CAST_BEGIN = F_HEARTBEAT + 1, F_SCREEN, F_CAST_END, F_CAPTURE_START, F_CAPTURE_STOP, F_MOUSE };
/* If set, the worker hands it each frame of another type than the transport's own. */
extern void (*adhoc_frame_hook)(JNIEnv *env, int type, const char *data, uint32_t data_len);

#endif
