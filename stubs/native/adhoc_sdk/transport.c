/*
 * Stand-in for libadhoc_sdk.so (see adhoc_sdk.h): the link to the teacher stand-in.
 *
 * One worker thread, attached to the JVM, connects while joined (retrying every second), reads
 * frames, sends data and files a chunk at a time (in turn, those not paused), expires sends and
 * ends cancelled receptions; every Java callback is raised from it and never from inside a
 * Java-to-native call. Java threads only write commands and change state.
 * Timeouts are in seconds (the app caps them at 2147483 so that they fit an int in milliseconds).
 * Receive paths under /sdcard are mapped to the directory of the setting adhoc.sdcard /
 * ADHOC_SDCARD, where one is given.
 */
#include "adhoc_sdk.h"

#include <limits.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define CHUNK_SIZE (64 * 1024)
#define MAX_FRAME (64 * 1024 * 1024)
#define HEAD_SIZE 21 /* type, session id, code and the two lengths */
#define ERROR_LINK_LOST (-1)
#define ERROR_TIMEOUT (-11)
#define ERROR_CREATE_FILE (-12)
#define ERROR_CANCEL (-18)

struct frame {
    int type;
    int64_t sid;
    int32_t code;
    uint32_t info_len, data_len;
    const char *info, *data;
    char *raw;
};

/* A send waiting for the teacher's answer; a data or file send keeps its bytes (payload) while
 * it has a head or chunks to go. */
struct pending {
    struct pending *next;
    int64_t sid, deadline;
    char *uid;
    int type, begun, paused;
    char *payload, *info, *name;
    uint32_t info_len, total, sent;
};

/* A data or file transfer from the teacher being received. */
struct incoming {
    struct incoming *next;
    int64_t sid;
    int type, cancelled;
    uint32_t total, got;
    char *buf;
    FILE *file;
    char name[PATH_MAX], path[2 * PATH_MAX];
};

static JavaVM *vm;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;  /* the state below */
static pthread_mutex_t wmu = PTHREAD_MUTEX_INITIALIZER; /* writing frames; taken before mu */
static struct adhoc_target *target;
static char host[256];
static int port, sock = -1, want_join, running;
static char recv_dir[PATH_MAX] = ".";
static pthread_t worker;
static int64_t last_sid;
static struct pending *pendings;
static struct incoming *incomings;

void (*adhoc_frame_hook)(JNIEnv *env, int type, const char *data, uint32_t data_len);

static const char *const method_table[M_COUNT][2] = {
    {"onConnectionAvaialble", "()V"},
    {"onConnectionClosed", "(I)V"},
    {"onSendException", "(JLjava/lang/String;ILjava/lang/String;)V"},
    {"onSendComplete", "(JLjava/lang/String;)V"},
    {"onBroadcastArrive", "(J[B)V"},
    {"onCmdArrive", "(JLjava/lang/String;[B)V"},
    {"onCmdArriveEx", "(JLjava/lang/String;[B)V"},
    {"onDataArriveBegin", "(JLjava/lang/String;[BI)I"},
    {"onDataArriveProgress", "(JII)V"},
    {"onDataArriveComplete", "(J[B)V"},
    {"onDataArriveException", "(JILjava/lang/String;)V"},
    {"onFileArriveBegin", "(JLjava/lang/String;Ljava/lang/String;[BI)I"},
    {"onFileArriveProgress", "(JII)V"},
    {"onFileArriveComplete", "(JLjava/lang/String;)V"},
    {"onFileArriveException", "(JILjava/lang/String;)V"},
    {"onSendProgress", "(J[Ljava/lang/String;[I)V"},
};

#define CALL_VOID(env, m, ...) \
    ((*env)->CallStaticVoidMethod(env, target->cls, target->methods[m], ##__VA_ARGS__), cleared(env))

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *java_vm, void *reserved) {
    vm = java_vm;
    return JNI_VERSION_1_6;
}

/* Logs and clears an exception a callback threw, so the worker goes on; returns 1 if there was one. */
static int cleared(JNIEnv *env) {
    if (!(*env)->ExceptionCheck(env)) return 0;
    (*env)->ExceptionDescribe(env);
    (*env)->ExceptionClear(env);
    return 1;
}

int adhoc_target_init(JNIEnv *env, jclass cls, struct adhoc_target *t) {
    t->cls = (*env)->NewGlobalRef(env, cls);
    for (int i = 0; i < M_COUNT; i++) {
        t->methods[i] = (*env)->GetStaticMethodID(env, cls, method_table[i][0], method_table[i][1]);
        if (!t->methods[i]) return -1;
    }
    return 0;
}

static int64_t now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    return (int64_t) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* A setting: the Java system property, else the environment variable, else "". */
static void setting(JNIEnv *env, const char *property, const char *variable, char *out, size_t size) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, property));
    const char *text = value ? (*env)->GetStringUTFChars(env, value, NULL) : getenv(variable);
    snprintf(out, size, "%s", text ? text : "");
    if (value) (*env)->ReleaseStringUTFChars(env, value, text);
}

static char *copy_string(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *text = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(text);
    (*env)->ReleaseStringUTFChars(env, s, text);
    return copy;
}

static int mkdirs(const char *dir) {
    char path[PATH_MAX];
    snprintf(path, sizeof path, "%s", dir);
    for (char *p = path + 1; *p; p++) {
        if (*p != '/') continue;
        *p = 0;
        mkdir(path, 0777);
        *p = '/';
    }
    mkdir(path, 0777);
    return access(path, W_OK);
}

static void put32(char *p, uint32_t v) {
    for (int i = 0; i < 4; i++) p[i] = (char) (v >> (24 - 8 * i));
}

static uint32_t get32(const char *p) {
    const unsigned char *u = (const unsigned char *) p;
    return (uint32_t) u[0] << 24 | (uint32_t) u[1] << 16 | (uint32_t) u[2] << 8 | u[3];
}

static int write_all(int fd, const char *p, size_t n) {
    while (n > 0) {
        ssize_t w = send(fd, p, n, MSG_NOSIGNAL);
        if (w <= 0) return -1;
        p += w;
        n -= (size_t) w;
    }
    return 0;
}

static int read_all(int fd, char *p, size_t n) {
    while (n > 0) {
        ssize_t r = recv(fd, p, n, 0);
        if (r <= 0) return -1;
        p += r;
        n -= (size_t) r;
    }
    return 0;
}

int send_frame(int type, int64_t sid, int32_t code, const char *info, uint32_t info_len,
               const char *data, uint32_t data_len) {
    size_t size = 4 + HEAD_SIZE + info_len + data_len;
    char *b = malloc(size);
    if (!b) return -1;
    put32(b, (uint32_t) (size - 4));
    b[4] = (char) type;
    put32(b + 5, (uint32_t) ((uint64_t) sid >> 32));
    put32(b + 9, (uint32_t) sid);
    put32(b + 13, (uint32_t) code);
    put32(b + 17, info_len);
    if (info_len) memcpy(b + 21, info, info_len);
    put32(b + 21 + info_len, data_len);
    if (data_len) memcpy(b + 25 + info_len, data, data_len);
    pthread_mutex_lock(&wmu);
    int r = sock < 0 ? -1 : write_all(sock, b, size);
    pthread_mutex_unlock(&wmu);
    free(b);
    return r;
}

static int read_frame(int fd, struct frame *f) {
    char len[4];
    if (read_all(fd, len, 4) < 0) return -1;
    uint32_t n = get32(len);
    if (n < HEAD_SIZE || n > MAX_FRAME || !(f->raw = malloc(n))) return -1;
    if (read_all(fd, f->raw, n) < 0) return free(f->raw), -1;
    f->type = (unsigned char) f->raw[0];
    f->sid = (int64_t) ((uint64_t) get32(f->raw + 1) << 32 | get32(f->raw + 5));
    f->code = (int32_t) get32(f->raw + 9);
    f->info_len = get32(f->raw + 13);
    f->info = f->raw + 17;
    if (f->info_len > n - HEAD_SIZE) return free(f->raw), -1;
    f->data_len = get32(f->raw + 17 + f->info_len);
    f->data = f->raw + 21 + f->info_len;
    if (f->data_len != n - HEAD_SIZE - f->info_len) return free(f->raw), -1;
    return 0;
}

static int connect_to(const char *h, int p) {
    struct addrinfo hints = {0}, *found;
    char service[16];
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof service, "%d", p);
    if (getaddrinfo(h, service, &hints, &found) != 0) return -1;
    int fd = socket(found->ai_family, SOCK_STREAM, 0);
    if (fd >= 0 && connect(fd, found->ai_addr, found->ai_addrlen) < 0) {
        close(fd);
        fd = -1;
    }
    freeaddrinfo(found);
    if (fd >= 0) setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &(int) {1}, sizeof(int));
    /* a small send buffer: the progress of a send stays near what the teacher has taken, and a pause
     * holds the send there */
    if (fd >= 0) setsockopt(fd, SOL_SOCKET, SO_SNDBUF, &(int) {2 * CHUNK_SIZE}, sizeof(int));
    return fd;
}

static void free_incoming(struct incoming *in, int keep_file) {
    if (in->file) {
        fclose(in->file);
        if (!keep_file) unlink(in->path);
    }
    free(in->buf);
    free(in);
}

static struct incoming *take_incoming(int64_t sid) {
    for (struct incoming **p = &incomings; *p; p = &(*p)->next) {
        if ((*p)->sid != sid) continue;
        struct incoming *in = *p;
        *p = in->next;
        return in;
    }
    return NULL;
}

static void free_pending(struct pending *s) {
    free(s->uid);
    free(s->payload);
    free(s->info);
    free(s->name);
    free(s);
}

static struct pending *take_pending(int64_t sid) {
    for (struct pending **p = &pendings; *p; p = &(*p)->next) {
        if ((*p)->sid != sid) continue;
        struct pending *s = *p;
        *p = s->next;
        return s;
    }
    return NULL;
}

/* Closes the link and drops what was being received on it. */
static void close_link(void) {
    pthread_mutex_lock(&wmu);
    pthread_mutex_lock(&mu);
    if (sock >= 0) close(sock);
    sock = -1;
    while (incomings) free_incoming(take_incoming(incomings->sid), 0);
    pthread_mutex_unlock(&mu);
    pthread_mutex_unlock(&wmu);
}

static void answer_send(JNIEnv *env, struct pending *s, int code, const char *message) {
    jstring uid = s->uid ? (*env)->NewStringUTF(env, s->uid) : NULL;
    if (code == 0) CALL_VOID(env, M_SEND_COMPLETE, (jlong) s->sid, uid);
    else CALL_VOID(env, M_SEND_EXCEPTION, (jlong) s->sid, uid, (jint) code, (*env)->NewStringUTF(env, message));
    free_pending(s);
}

static jbyteArray byte_array(JNIEnv *env, const char *p, uint32_t n) {
    jbyteArray a = (*env)->NewByteArray(env, (jsize) n);
    (*env)->SetByteArrayRegion(env, a, 0, (jsize) n, (const jbyte *) p);
    return a;
}

/* Ends a reception: the whole payload or file is there, or it was cancelled. */
static void end_incoming(JNIEnv *env, struct incoming *in) {
    int data = in->type == F_DATA;
    int64_t sid = in->sid;
    if (in->cancelled) { /* the partial file is gone before anyone hears of it */
        free_incoming(in, 0);
        send_frame(F_CANCEL, sid, ERROR_CANCEL, NULL, 0, NULL, 0);
        CALL_VOID(env, data ? M_DATA_EXCEPTION : M_FILE_EXCEPTION, (jlong) sid, (jint) ERROR_CANCEL,
                  (*env)->NewStringUTF(env, "cancelled"));
        return;
    }
    if (in->file) fclose(in->file);
    in->file = NULL;
    if (data) CALL_VOID(env, M_DATA_COMPLETE, (jlong) in->sid, byte_array(env, in->buf, in->total));
    else CALL_VOID(env, M_FILE_COMPLETE, (jlong) in->sid, (*env)->NewStringUTF(env, in->name));
    send_frame(F_ACK, in->sid, 0, NULL, 0, NULL, 0);
    free_incoming(in, 1);
}

static void begin_incoming(JNIEnv *env, const struct frame *f, jstring from) {
    struct incoming *in = calloc(1, sizeof *in);
    in->sid = f->sid;
    in->type = f->type;
    in->total = (uint32_t) (f->code < 0 ? 0 : f->code);
    jint verdict = 0;
    if (f->type == F_FILE) {
        snprintf(in->name, sizeof in->name, "%.*s", (int) f->data_len, f->data);
        snprintf(in->path, sizeof in->path, "%s/%s", recv_dir, in->name);
    } else if (!(in->buf = malloc(in->total ? in->total : 1))) {
        free(in);
        send_frame(F_REFUSE, f->sid, ERROR_CREATE_FILE, NULL, 0, NULL, 0);
        return;
    }
    /* Listed before the app hears of it, so that a cancelReceive right after finds it. */
    pthread_mutex_lock(&mu);
    in->next = incomings;
    incomings = in;
    pthread_mutex_unlock(&mu);
    jbyteArray info = byte_array(env, f->info, f->info_len);
    if (f->type == F_DATA) {
        verdict = (*env)->CallStaticIntMethod(env, target->cls, target->methods[M_DATA_BEGIN], (jlong) f->sid, from,
                                              info, (jint) in->total);
    } else {
        verdict = (*env)->CallStaticIntMethod(env, target->cls, target->methods[M_FILE_BEGIN], (jlong) f->sid, from,
                                              (*env)->NewStringUTF(env, in->name), info, (jint) in->total);
    }
    if (cleared(env)) verdict = 0;
    if (verdict > 0 && f->type == F_FILE) {
        char dir[sizeof in->path];
        snprintf(dir, sizeof dir, "%s", in->path);
        *strrchr(dir, '/') = 0;
        if (strstr(in->name, "..") || in->name[0] == '/' || mkdirs(dir) != 0 || !(in->file = fopen(in->path, "wb"))) {
            CALL_VOID(env, M_FILE_EXCEPTION, (jlong) f->sid, (jint) ERROR_CREATE_FILE,
                      (*env)->NewStringUTF(env, "CREATE_FILE_FAILED"));
            verdict = ERROR_CREATE_FILE;
        }
    }
    if (verdict <= 0) {
        pthread_mutex_lock(&mu);
        in = take_incoming(f->sid);
        pthread_mutex_unlock(&mu);
        if (in) free_incoming(in, 0);
        send_frame(F_REFUSE, f->sid, verdict, NULL, 0, NULL, 0);
    } else if (in->total == 0) {
        pthread_mutex_lock(&mu);
        in = take_incoming(f->sid);
        pthread_mutex_unlock(&mu);
        if (in) end_incoming(env, in);
    }
}

static void chunk_incoming(JNIEnv *env, const struct frame *f) {
    pthread_mutex_lock(&mu);
    struct incoming *in = incomings;
    while (in && in->sid != f->sid) in = in->next;
    int skip = !in || in->cancelled;
    pthread_mutex_unlock(&mu);
    if (skip) return; /* refused, cancelled or unknown: the rest of it is dropped */
    uint32_t n = f->data_len < in->total - in->got ? f->data_len : in->total - in->got;
    if (in->file) fwrite(f->data, 1, n, in->file);
    else memcpy(in->buf + in->got, f->data, n);
    in->got += n;
    CALL_VOID(env, in->type == F_DATA ? M_DATA_PROGRESS : M_FILE_PROGRESS, (jlong) in->sid, (jint) in->total,
              (jint) in->got);
    if (in->got < in->total) return;
    pthread_mutex_lock(&mu);
    in = take_incoming(f->sid);
    pthread_mutex_unlock(&mu);
    if (in) end_incoming(env, in);
}

static void handle_frame(JNIEnv *env, const struct frame *f, jstring from) {
    struct pending *s;
    switch (f->type) {
    case F_CMD:
    case F_CMD_EX:
        CALL_VOID(env, f->type == F_CMD ? M_CMD_ARRIVE : M_CMD_ARRIVE_EX, (jlong) f->sid, from,
                  byte_array(env, f->data, f->data_len));
        send_frame(F_ACK, f->sid, 0, NULL, 0, NULL, 0);
        break;
    case F_BROADCAST:
        CALL_VOID(env, M_BROADCAST_ARRIVE, (jlong) f->sid, byte_array(env, f->data, f->data_len));
        break;
    case F_DATA:
    case F_FILE:
        begin_incoming(env, f, from);
        break;
    case F_CHUNK:
        chunk_incoming(env, f);
        break;
    case F_ACK:
    case F_REFUSE:
        pthread_mutex_lock(&mu);
        s = take_pending(f->sid);
        pthread_mutex_unlock(&mu);
        if (s) answer_send(env, s, f->type == F_ACK ? 0 : (f->code ? f->code : -1), "refused");
        break;
    default: /* screen cast frames */
        if (adhoc_frame_hook) {
            adhoc_frame_hook(env, f->type, f->data, f->data_len);
            cleared(env);
        }
    }
}

/* Connects while joined, leaves after disJoin, and reports both. */
static void link_step(JNIEnv *env, int64_t *next_try) {
    char h[sizeof host];
    pthread_mutex_lock(&mu);
    int join = want_join, up = sock >= 0, p = port;
    memcpy(h, host, sizeof h);
    pthread_mutex_unlock(&mu);
    if (up && !join) {
        close_link();
        CALL_VOID(env, M_CONNECTION_CLOSED, (jint) 0);
    } else if (!up && join && now_ms() >= *next_try) {
        int fd = connect_to(h, p);
        if (fd < 0) {
            *next_try = now_ms() + 1000;
            return;
        }
        pthread_mutex_lock(&wmu);
        pthread_mutex_lock(&mu);
        if (want_join) sock = fd;
        pthread_mutex_unlock(&mu);
        pthread_mutex_unlock(&wmu);
        if (sock != fd) close(fd);
        else CALL_VOID(env, M_CONNECTION_AVAILABLE);
    }
}

/* Under mu: the first send with bytes to go and not paused, moved to the end of the list so that
 * the sends take turns; NULL if there is none. */
static struct pending *next_send(void) {
    struct pending **p = &pendings, *s;
    while (*p && (!(*p)->payload || (*p)->paused)) p = &(*p)->next;
    if (!(s = *p)) return NULL;
    *p = s->next;
    s->next = NULL;
    while (*p) p = &(*p)->next;
    *p = s;
    return s;
}

/* Writes the next piece of a send: its head, or one chunk, after which the app hears the bytes sent
 * so far and the total. If the link is gone, the send fails. */
static void send_step(JNIEnv *env) {
    char *info = NULL, *name = NULL, *chunk = NULL, *uid;
    pthread_mutex_lock(&mu);
    struct pending *s = next_send();
    if (!s) {
        pthread_mutex_unlock(&mu);
        return;
    }
    int64_t sid = s->sid;
    int head = !s->begun, type = s->type;
    uint32_t info_len = s->info_len, total = s->total, off = s->sent, n = 0;
    uid = s->uid ? strdup(s->uid) : NULL;
    if (head) { /* the worker takes the head's bytes over */
        s->begun = 1;
        info = s->info;
        name = s->name;
        s->info = s->name = NULL;
    } else {
        n = total - off < CHUNK_SIZE ? total - off : CHUNK_SIZE;
        if ((chunk = malloc(n))) memcpy(chunk, s->payload + off, n);
        s->sent += n;
    }
    if (s->sent == total) { /* nothing left to go */
        free(s->payload);
        s->payload = NULL;
    }
    pthread_mutex_unlock(&mu);
    int r = head ? send_frame(type, sid, (int32_t) total, info, info_len, name, name ? (uint32_t) strlen(name) : 0)
                 : chunk ? send_frame(F_CHUNK, sid, (int32_t) off, NULL, 0, chunk, n) : -1;
    if (r == 0 && !head) {
        jobjectArray users = (*env)->NewObjectArray(env, 1, (*env)->FindClass(env, "java/lang/String"),
                                                     uid ? (*env)->NewStringUTF(env, uid) : NULL);
        jintArray progress = (*env)->NewIntArray(env, 2);
        (*env)->SetIntArrayRegion(env, progress, 0, 2, (jint[]) {(jint) (off + n), (jint) total});
        CALL_VOID(env, M_SEND_PROGRESS, (jlong) sid, users, progress);
    } else if (r != 0) {
        pthread_mutex_lock(&mu);
        s = take_pending(sid);
        pthread_mutex_unlock(&mu);
        if (s) answer_send(env, s, ERROR_LINK_LOST, "link lost");
    }
    free(info);
    free(name);
    free(chunk);
    free(uid);
}

static void receive_step(JNIEnv *env) {
    pthread_mutex_lock(&mu);
    struct pollfd p = {sock, POLLIN, 0};
    for (struct pending *s = pendings; s && p.fd >= 0; s = s->next)
        if (s->payload && !s->paused) p.events = POLLIN | POLLOUT;
    pthread_mutex_unlock(&mu);
    if (p.fd < 0) {
        usleep(20000);
        return;
    }
    if (poll(&p, 1, 20) <= 0) return;
    if (p.revents & POLLOUT) send_step(env);
    if (!(p.revents & (POLLIN | POLLHUP | POLLERR))) return;
    struct frame f;
    if (read_frame(p.fd, &f) < 0) {
        pthread_mutex_lock(&mu);
        want_join = 0;
        pthread_mutex_unlock(&mu);
        close_link();
        CALL_VOID(env, M_CONNECTION_CLOSED, (jint) ERROR_LINK_LOST);
        return;
    }
    handle_frame(env, &f, (*env)->NewStringUTF(env, host));
    free(f.raw);
}

/* Answers sends whose time is up, and ends the receptions the app cancelled. */
static void expire_step(JNIEnv *env) {
    struct pending *late = NULL, **p = &pendings;
    struct incoming *cancelled = NULL, **q = &incomings;
    int64_t now = now_ms();
    pthread_mutex_lock(&mu);
    while (*p) {
        if ((*p)->deadline > now) {
            p = &(*p)->next;
            continue;
        }
        struct pending *s = *p;
        *p = s->next;
        s->next = late;
        late = s;
    }
    while (*q) {
        if (!(*q)->cancelled) {
            q = &(*q)->next;
            continue;
        }
        struct incoming *in = *q;
        *q = in->next;
        in->next = cancelled;
        cancelled = in;
    }
    pthread_mutex_unlock(&mu);
    while (late) {
        struct pending *s = late;
        late = s->next;
        answer_send(env, s, ERROR_TIMEOUT, "timeout");
    }
    while (cancelled) {
        struct incoming *in = cancelled;
        cancelled = in->next;
        end_incoming(env, in);
    }
}

static void *run(void *unused) {
    JNIEnv *env;
    int64_t next_try = 0;
    JavaVMAttachArgs name = {JNI_VERSION_1_6, "adhoc-receive", NULL};
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, &name);
    for (;;) {
        pthread_mutex_lock(&mu);
        int go = running;
        pthread_mutex_unlock(&mu);
        if (!go) break;
        (*env)->PushLocalFrame(env, 32);
        link_step(env, &next_try);
        receive_step(env);
        expire_step(env);
        if (target->linked && sock >= 0) target->linked(env);
        (*env)->PopLocalFrame(env, NULL);
    }
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

jboolean adhoc_start(JNIEnv *env, struct adhoc_target *t, jstring ip, jint p) {
    char conf[sizeof host] = "";
    if (!t->cls) return JNI_FALSE;
    char *given = copy_string(env, ip);
    if (!given) setting(env, "adhoc.teacher", "ADHOC_TEACHER", conf, sizeof conf);
    pthread_mutex_lock(&mu);
    target = t;
    port = p;
    snprintf(host, sizeof host, "%s", given ? given : conf[0] ? conf : "127.0.0.1");
    char *colon = given ? NULL : strrchr(host, ':');
    if (colon && colon == strchr(host, ':')) { /* host:port, not an IPv6 address */
        *colon = 0;
        port = atoi(colon + 1);
    }
    int ok = running || pthread_create(&worker, NULL, run, NULL) == 0;
    running = ok;
    pthread_mutex_unlock(&mu);
    free(given);
    return ok ? JNI_TRUE : JNI_FALSE;
}

jboolean adhoc_join(void) {
    pthread_mutex_lock(&mu);
    want_join = 1;
    int ok = running;
    pthread_mutex_unlock(&mu);
    return ok ? JNI_TRUE : JNI_FALSE;
}

jboolean adhoc_disjoin(void) {
    pthread_mutex_lock(&mu);
    want_join = 0;
    pthread_mutex_unlock(&mu);
    return JNI_TRUE;
}

jint adhoc_stop(void) {
    pthread_mutex_lock(&mu);
    int was_running = running;
    running = want_join = 0;
    pthread_mutex_unlock(&mu);
    if (was_running && !pthread_equal(pthread_self(), worker)) pthread_join(worker, NULL);
    close_link();
    pthread_mutex_lock(&mu);
    while (pendings) free_pending(take_pending(pendings->sid));
    pthread_mutex_unlock(&mu);
    return 0;
}

jint adhoc_set_recv_path(JNIEnv *env, jstring path) {
    char sdcard[PATH_MAX] = "", dir[PATH_MAX];
    char *given = copy_string(env, path);
    if (!given) return -1;
    setting(env, "adhoc.sdcard", "ADHOC_SDCARD", sdcard, sizeof sdcard);
    if (sdcard[0] && strncmp(given, "/sdcard", 7) == 0 && (given[7] == '/' || given[7] == 0))
        snprintf(dir, sizeof dir, "%s%s", sdcard, given + 7);
    else
        snprintf(dir, sizeof dir, "%s", given);
    free(given);
    if (mkdirs(dir) != 0) return -1;
    pthread_mutex_lock(&mu);
    memcpy(recv_dir, dir, sizeof dir);
    pthread_mutex_unlock(&mu);
    return 0;
}

jlong adhoc_create_session_id(void) {
    pthread_mutex_lock(&mu);
    jlong sid = ++last_sid;
    pthread_mutex_unlock(&mu);
    return sid;
}

jlong adhoc_timestamp(void) {
    return now_ms();
}

/* Copies up to len bytes of a Java array (len clamped to its length) into a new buffer. */
static char *array_bytes(JNIEnv *env, jbyteArray a, jint *len) {
    if (!a || *len < 0) *len = 0;
    if (a && *len > (*env)->GetArrayLength(env, a)) *len = (*env)->GetArrayLength(env, a);
    char *b = malloc(*len ? (size_t) *len : 1);
    if (b && *len) (*env)->GetByteArrayRegion(env, a, 0, *len, (jbyte *) b);
    return b;
}

static char *file_bytes(JNIEnv *env, jstring file, jint *len) {
    char *path = copy_string(env, file);
    FILE *in = path ? fopen(path, "rb") : NULL;
    char *b = NULL;
    *len = -1;
    if (in && fseek(in, 0, SEEK_END) == 0 && (*len = (jint) ftell(in)) >= 0 && (b = malloc(*len ? (size_t) *len : 1))) {
        rewind(in);
        if (fread(b, 1, (size_t) *len, in) != (size_t) *len) *len = -1;
    }
    if (in) fclose(in);
    free(path);
    return b;
}

jlong adhoc_send(JNIEnv *env, int type, jlong sid, jobjectArray users, jbyteArray info, jint info_len,
                 jbyteArray data, jint data_len, jstring file, jint timeout_seconds) {
    char *info_bytes = array_bytes(env, info, &info_len), *name = NULL;
    char *payload = file ? file_bytes(env, file, &data_len) : array_bytes(env, data, &data_len);
    struct pending *s = calloc(1, sizeof *s);
    jstring uid = users && (*env)->GetArrayLength(env, users) > 0 ? (*env)->GetObjectArrayElement(env, users, 0) : NULL;
    s->sid = sid;
    s->uid = copy_string(env, uid);
    s->deadline = timeout_seconds > 0 ? now_ms() + (int64_t) timeout_seconds * 1000 : INT64_MAX;
    if (file) {
        char *path = copy_string(env, file), *slash = strrchr(path, '/');
        name = strdup(slash ? slash + 1 : path);
        free(path);
    }
    int command = type == F_CMD || type == F_CMD_EX;
    if (!command) { /* the worker sends it */
        s->type = type;
        s->payload = payload;
        s->info = info_bytes;
        s->info_len = (uint32_t) info_len;
        s->name = name;
        s->total = (uint32_t) data_len;
    }
    pthread_mutex_lock(&mu);
    int up = sock >= 0 && payload && data_len >= 0;
    if (up) { /* listed before it goes out, so that an early answer finds it */
        s->next = pendings;
        pendings = s;
    }
    pthread_mutex_unlock(&mu);
    int r = up ? 0 : -1;
    if (up && command) r = send_frame(type, sid, 0, NULL, 0, payload, (uint32_t) data_len);
    if (command) {
        free(info_bytes);
        free(payload);
        free(name);
    }
    if (r == 0) return sid;
    pthread_mutex_lock(&mu);
    struct pending *mine = up ? take_pending(sid) : s; /* unless the worker has answered it */
    pthread_mutex_unlock(&mu);
    if (mine) free_pending(mine);
    return -1;
}

void adhoc_cancel(jlong sid) {
    pthread_mutex_lock(&mu);
    struct pending *s = take_pending(sid);
    pthread_mutex_unlock(&mu);
    if (!s) return;
    send_frame(F_CANCEL, sid, ERROR_CANCEL, NULL, 0, NULL, 0);
    free_pending(s);
}

jint adhoc_hold(jlong sid, int paused) {
    pthread_mutex_lock(&mu);
    struct pending *s = pendings;
    while (s && s->sid != sid) s = s->next;
    if (s) s->paused = paused;
    pthread_mutex_unlock(&mu);
    return s ? 0 : -1;
}

jint adhoc_cancel_receive(jlong sid) {
    pthread_mutex_lock(&mu);
    struct incoming *in = incomings;
    while (in && in->sid != sid) in = in->next;
    if (in) in->cancelled = 1;
    pthread_mutex_unlock(&mu);
    return in ? 0 : -1;
}
