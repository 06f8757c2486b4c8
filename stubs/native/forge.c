/*
 * Stand-in for the renderer library libforge.so (the maker's native renderer), which can't be
 * had here. It binds every native method of com.seldanix.forge.NativeBridge.NativeBridge and
 * NativeBridge_TaskRunner and keeps a runtime handle per canvas so the Java side can go on. It
 * draws nothing: a draw asks for no further render pass, and touch, IME, inject and task-runner
 * calls are taken and dropped. NativeSample makes the round trip through PlatformSample.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

struct runtime {
    jlong canvas;
    jint width;
    jint height;
    int hidden;
};

static jlong g_uptime;

#define BRIDGE(name) Java_com_seldanix_forge_NativeBridge_NativeBridge_##name
#define RUNNER(name) Java_com_seldanix_forge_NativeBridge_NativeBridge_1TaskRunner_##name

JNIEXPORT void JNICALL BRIDGE(NativeOnTouchEvent)(JNIEnv *env, jclass c, jlong canvas, jint type, jfloat x, jfloat y, jfloat r, jfloat r2) {
}

JNIEXPORT void JNICALL BRIDGE(NativeOnImeEvent)(JNIEnv *env, jclass c, jlong canvas, jint type, jstring text) {
}

JNIEXPORT jint JNICALL BRIDGE(NativeSample)(JNIEnv *env, jclass c, jint input) {
    jmethodID id = (*env)->GetStaticMethodID(env, c, "PlatformSample", "(I)I");
    return id == NULL ? -1 : (*env)->CallStaticIntMethod(env, c, id, input);
}

JNIEXPORT jlong JNICALL BRIDGE(NativeCreateForgeRT)(JNIEnv *env, jclass c, jlong canvas, jint width, jint height) {
    struct runtime *rt = calloc(1, sizeof(struct runtime));
    rt->canvas = canvas;
    rt->width = width;
    rt->height = height;
    return (jlong) (intptr_t) rt;
}

JNIEXPORT jint JNICALL BRIDGE(NativeForgeRTOnDraw)(JNIEnv *env, jclass c, jlong handle, jint width, jint height, jlong context) {
    struct runtime *rt = (struct runtime *) (intptr_t) handle;
    if (rt == NULL) return 0;
    rt->width = width;
    rt->height = height;
    rt->hidden = 0;
    return 0;
}

JNIEXPORT void JNICALL BRIDGE(NativeReleaseForgeRT)(JNIEnv *env, jclass c, jlong handle) {
    free((struct runtime *) (intptr_t) handle);
}

JNIEXPORT void JNICALL BRIDGE(NativeForgeRTOnScreenHidden)(JNIEnv *env, jclass c, jlong handle) {
    struct runtime *rt = (struct runtime *) (intptr_t) handle;
    if (rt != NULL) rt->hidden = 1;
}

JNIEXPORT void JNICALL BRIDGE(NativeSetUptimeFromJava)(JNIEnv *env, jclass c, jlong uptime) {
    g_uptime = uptime;
}

JNIEXPORT void JNICALL BRIDGE(NativeJSCoreInject)(JNIEnv *env, jclass c, jlong contextHandle) {
}

JNIEXPORT void JNICALL RUNNER(NativeCleanup)(JNIEnv *env, jclass c, jlong runner) {
}

JNIEXPORT void JNICALL RUNNER(NativeRun)(JNIEnv *env, jclass c, jlong runtime, jlong pluginRes, jint task) {
}

JNIEXPORT void JNICALL RUNNER(NativeBenchmark)(JNIEnv *env, jclass c, jlong runtime) {
}

JNIEXPORT void JNICALL RUNNER(NativeBenchmark2)(JNIEnv *env, jclass c, jlong runtime) {
}
