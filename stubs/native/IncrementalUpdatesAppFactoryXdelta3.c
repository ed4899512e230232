/*
 * Stand-in for the native patch library libIncrementalUpdatesAppFactoryXdelta3, which the app loads
 * in com.nd.sdp.android.increment.AppFactoryApplyPatch. applyPatch(old, diff, new) hands the work on
 * to Debian's xdelta3 tool (package xdelta3, found on PATH): xdelta3 -d -f -s old diff new.
 * Returns xdelta3's exit status: 0 when the new file was written, non-zero when the patch can't be
 * applied (-1 when the tool can't be run).
 */
#include <jni.h>
#include <spawn.h>
#include <sys/wait.h>

extern char **environ;

JNIEXPORT jint JNICALL Java_com_nd_sdp_android_increment_AppFactoryApplyPatch_applyPatch(
        JNIEnv *env, jclass clazz, jstring oldPath, jstring diffPath, jstring newPath) {
    if (oldPath == NULL || diffPath == NULL || newPath == NULL) {
        return -1;
    }
    const char *oldFile = (*env)->GetStringUTFChars(env, oldPath, NULL);
    const char *diffFile = (*env)->GetStringUTFChars(env, diffPath, NULL);
    const char *newFile = (*env)->GetStringUTFChars(env, newPath, NULL);
    char *argv[] = {"xdelta3", "-d", "-f", "-s", (char *) oldFile, (char *) diffFile, (char *) newFile, NULL};
    int result = -1;
    int status;
    pid_t pid;
    if (posix_spawnp(&pid, "xdelta3", NULL, NULL, argv, environ) == 0
            && waitpid(pid, &status, 0) == pid && WIFEXITED(status)) {
        result = WEXITSTATUS(status);
    }
    (*env)->ReleaseStringUTFChars(env, oldPath, oldFile);
    (*env)->ReleaseStringUTFChars(env, diffPath, diffFile);
    (*env)->ReleaseStringUTFChars(env, newPath, newFile);
    return result;
}
