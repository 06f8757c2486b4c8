/*
 * Stand-in for the JS engine library libv8.810.so (the maker's V8 build with the AbstractLayer
 * natives), which can't be had here. It binds every native method of
 * com.solvetra.jsi.AbstractLayer.AbstractLayer and keeps the handles the Java side works with:
 * a context handle per global context (with its declared classes and its event loop) and a V8
 * context handle beside it. It runs no script: a script or file is accepted (a file must be
 * readable), and a JS function call returns at once without a reply. Like the engine, creating a
 * context calls back PlatformInitGlobal and destroying it PlatformDeinitGlobal.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define ERR_NOT_FOUND (-2)
#define ERR_CLASS_NOT_FOUND (-9)
#define ERR_CONTEXT_NOT_FOUND (-11)

struct context {
    long v8;                 /* the V8 context handle is the address of this member */
    pthread_mutex_t lock;
    pthread_cond_t cond;
    int exit_requested;
    char **classes;
    int class_count;
};

static char *g_preset[4];
static char *g_inspector;
static int g_v8cache;
static int g_log_level;

static char *dup_string(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static void set_string(char **slot, JNIEnv *env, jstring s) {
    free(*slot);
    *slot = dup_string(env, s);
}

static int has_class(struct context *ctx, const char *name) {
    for (int i = 0; i < ctx->class_count; i++) {
        if (strcmp(ctx->classes[i], name) == 0) return 1;
    }
    return 0;
}

static jint call_extra(JNIEnv *env, const char *method, const char *sig, jlong handle, jboolean flag, int with_flag) {
    jclass extra = (*env)->FindClass(env, "com/solvetra/jsi/AbstractLayer/AbstractLayer$Extra");
    if (extra == NULL) return ERR_CLASS_NOT_FOUND;
    jmethodID id = (*env)->GetStaticMethodID(env, extra, method, sig);
    if (id == NULL) return ERR_NOT_FOUND;
    jint ret = with_flag ? (*env)->CallStaticIntMethod(env, extra, id, handle, flag)
                         : (*env)->CallStaticIntMethod(env, extra, id, handle);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    return ret;
}

/* ErrCode */
JNIEXPORT jstring JNICALL Java_com_solvetra_jsi_AbstractLayer_AbstractLayer_00024ErrCode_NativeToString(JNIEnv *env, jclass c, jint code) {
    static const char *names[] = {"OK", "Unknown", "NotFound", "BadArguments", "ExceptionThrew",
        "InstantiationFailed", "InstantiationRepeat", "FunctionNotFound", "FunctionInvokeFailed",
        "ClassNotFound", "EvaluateFailed", "ContextNotFound", "ObjectNotFound", "RepetitionError",
        "UserCanceled", "IOFailed", "BadStatus", "NetFailed"};
    int i = -code;
    return (*env)->NewStringUTF(env, i >= 0 && i < (int) (sizeof(names) / sizeof(names[0])) ? names[i] : "Unknown");
}

/* Log */
JNIEXPORT void JNICALL Java_com_solvetra_jsi_AbstractLayer_AbstractLayer_00024Log_NativeSetLevel(JNIEnv *env, jclass c, jint level) {
    g_log_level = level;
}

/* Initiator */
JNIEXPORT void JNICALL Java_com_solvetra_jsi_AbstractLayer_AbstractLayer_00024Initiator_NativePreset(JNIEnv *env, jclass c,
        jstring context, jstring executablePath, jstring resourceRoot, jstring flags) {
    set_string(&g_preset[0], env, context);
    set_string(&g_preset[1], env, executablePath);
    set_string(&g_preset[2], env, resourceRoot);
    set_string(&g_preset[3], env, flags);
}

JNIEXPORT void JNICALL Java_com_solvetra_jsi_AbstractLayer_AbstractLayer_00024Initiator_NativeSetV8Cache(JNIEnv *env, jclass c, jboolean enable) {
    g_v8cache = enable;
}

JNIEXPORT void JNICALL Java_com_solvetra_jsi_AbstractLayer_AbstractLayer_00024Initiator_NativeSetInspectorInfo(JNIEnv *env, jclass c, jstring json) {
    set_string(&g_inspector, env, json);
}

/* JSCore */
JNIEXPORT jlong JNICALL Java_com_solvetra_jsi_AbstractLayer_AbstractLayer_00024JSCore_NativeCreateGlobalContext(JNIEnv *env, jclass c,
        jstring basePath, jstring dataPath) {
    struct context *ctx = calloc(1, sizeof(struct context));
    pthread_mutex_init(&ctx->lock, NULL);
    pthread_cond_init(&ctx->cond, NULL);
    jlong handle = (jlong) (intptr_t) ctx;
    call_extra(env, "PlatformInitGlobal", "(JZ)I", handle, JNI_FALSE, 1);
    return handle;
}

JNIEXPORT void JNICALL Java_com_solvetra_jsi_AbstractLayer_AbstractLayer_00024JSCore_NativeDestroyGlobalContext(JNIEnv *env, jclass c, jlong handle) {
    struct context *ctx = (struct context *) (intptr_t) handle;
    if (ctx == NULL) return;
    call_extra(env, "PlatformDeinitGlobal", "(J)I", handle, JNI_FALSE, 0);
    for (int i = 0; i < ctx->class_count; i++) free(ctx->classes[i]);
    free(ctx->classes);
    pthread_cond_destroy(&ctx->cond);
    pthread_mutex_destroy(&ctx->lock);
    free(ctx);
}

/* Blocks until NativeExitLoop; an exit asked for before the loop ends the next loop at once. */
JNIEXPORT jint JNICALL Java_com_solvetra_jsi_AbstractLayer_AbstractLayer_00024JSCore_NativeEnterLoop(JNIEnv *env, jclass c, jlong handle) {
    struct context *ctx = (struct context *) (intptr_t) handle;
    if (ctx == NULL) return ERR_CONTEXT_NOT_FOUND;
    pthread_mutex_lock(&ctx->lock);
    while (!ctx->exit_requested) pthread_cond_wait(&ctx->cond, &ctx->lock);
    ctx->exit_requested = 0;
    pthread_mutex_unlock(&ctx->lock);
    return 0;
}

JNIEXPORT void JNICALL Java_com_solvetra_jsi_AbstractLayer_AbstractLayer_00024JSCore_NativeExitLoop(JNIEnv *env, jclass c, jlong handle) {
    struct context *ctx = (struct context *) (intptr_t) handle;
    if (ctx == NULL) return;
    pthread_mutex_lock(&ctx->lock);
    ctx->exit_requested = 1;
    pthread_cond_broadcast(&ctx->cond);
    pthread_mutex_unlock(&ctx->lock);
}

JNIEXPORT jint JNICALL Java_com_solvetra_jsi_AbstractLayer_AbstractLayer_00024JSCore_NativeRunJavaScript(JNIEnv *env, jclass c,
        jlong handle, jstring source, jstring file) {
    return handle == 0 ? ERR_CONTEXT_NOT_FOUND : 0;
}

JNIEXPORT jint JNICALL Java_com_solvetra_jsi_AbstractLayer_AbstractLayer_00024JSCore_NativeRunJavaScriptFromFile(JNIEnv *env, jclass c,
        jlong handle, jstring file, jstring hint) {
    if (handle == 0) return ERR_CONTEXT_NOT_FOUND;
    char *path = dup_string(env, file);
    FILE *f = path != NULL ? fopen(path, "rb") : NULL;
    free(path);
    if (f == NULL) return ERR_NOT_FOUND;
    fclose(f);
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_solvetra_jsi_AbstractLayer_AbstractLayer_00024JSCore_NativeGetV8ContextHandle(JNIEnv *env, jclass c, jlong handle) {
    struct context *ctx = (struct context *) (intptr_t) handle;
    return ctx == NULL ? 0 : (jlong) (intptr_t) &ctx->v8;
}

/* Extra */
JNIEXPORT jint JNICALL Java_com_solvetra_jsi_AbstractLayer_AbstractLayer_00024Extra_NativeDeclareGlobalClass(JNIEnv *env, jclass c,
        jlong handle, jstring objectName, jstring className, jobjectArray initArgv) {
    struct context *ctx = (struct context *) (intptr_t) handle;
    if (ctx == NULL) return ERR_CONTEXT_NOT_FOUND;
    char *parent = dup_string(env, className);
    int known = parent == NULL || has_class(ctx, parent);
    free(parent);
    if (!known) return ERR_CLASS_NOT_FOUND;
    ctx->classes = realloc(ctx->classes, sizeof(char *) * (ctx->class_count + 1));
    ctx->classes[ctx->class_count++] = dup_string(env, objectName);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_solvetra_jsi_AbstractLayer_AbstractLayer_00024Extra_NativeDeclareGlobalProperty(JNIEnv *env, jclass c,
        jlong handle, jstring objectName, jstring value) {
    struct context *ctx = (struct context *) (intptr_t) handle;
    if (ctx == NULL) return ERR_CONTEXT_NOT_FOUND;
    char *name = dup_string(env, objectName);
    int known = name != NULL && has_class(ctx, name);
    free(name);
    return known ? 0 : ERR_CLASS_NOT_FOUND;
}

JNIEXPORT jint JNICALL Java_com_solvetra_jsi_AbstractLayer_AbstractLayer_00024Extra_NativeDisclaimGlobalProperty(JNIEnv *env, jclass c,
        jlong handle, jlong clientHandle) {
    return handle == 0 ? ERR_CONTEXT_NOT_FOUND : 0;
}

JNIEXPORT jint JNICALL Java_com_solvetra_jsi_AbstractLayer_AbstractLayer_00024Extra_NativeCallFunction(JNIEnv *env, jclass c,
        jlong handle, jlong clientHandle, jobject function, jobjectArray argv, jobject reply, jint action) {
    return handle == 0 ? ERR_CONTEXT_NOT_FOUND : 0;
}

JNIEXPORT jint JNICALL Java_com_solvetra_jsi_AbstractLayer_AbstractLayer_00024Extra_NativeEvaluate(JNIEnv *env, jclass c,
        jlong handle, jstring source, jstring hint, jint action) {
    return handle == 0 ? ERR_CONTEXT_NOT_FOUND : 0;
}
