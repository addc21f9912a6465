/*
 * Stand-in for the app's JNI bridge libivlyrics_localai.so (shipped as
 * assets/localai/arm64-v8a/libivlyrics_localai.so.bin): the natives of LocalAiNative over the
 * stand-in libllama.so. Loads last, after the libraries it needs.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct llama_standin_model llama_standin_model;
llama_standin_model *llama_standin_load(const char *path, int use_mmap);
void llama_standin_free(llama_standin_model *model);
void llama_standin_abort(llama_standin_model *model, int abort);
char *llama_standin_complete(llama_standin_model *model, const char *prompt, int max_tokens,
                             int64_t *tokens, int64_t *micros, int *stopped);

JNIEXPORT jlong JNICALL Java_dev_soldafen_core_LocalAiNative_nativeLoad(
        JNIEnv *env, jclass type, jstring path, jint contextSize, jint batchSize, jint threads,
        jboolean useMmap) {
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    if (!file) return 0;
    llama_standin_model *model = llama_standin_load(file, useMmap);
    (*env)->ReleaseStringUTFChars(env, path, file);
    return (jlong) (intptr_t) model;
}

/* The reply, or null when aborted; stats receives {tokens, microseconds, stopped at limit}. */
JNIEXPORT jstring JNICALL Java_dev_soldafen_core_LocalAiNative_nativeComplete(
        JNIEnv *env, jclass type, jlong handle, jstring prompt, jint maxTokens, jlongArray stats) {
    const char *text = (*env)->GetStringUTFChars(env, prompt, NULL);
    if (!text) return NULL;
    int64_t tokens = 0, micros = 0;
    int stopped = 0;
    char *reply = llama_standin_complete((llama_standin_model *) (intptr_t) handle, text,
            maxTokens, &tokens, &micros, &stopped);
    (*env)->ReleaseStringUTFChars(env, prompt, text);
    if (!reply) return NULL;
    jlong values[3] = {tokens, micros, stopped};
    (*env)->SetLongArrayRegion(env, stats, 0, 3, values);
    jstring result = (*env)->NewStringUTF(env, reply);
    free(reply);
    return result;
}

JNIEXPORT void JNICALL Java_dev_soldafen_core_LocalAiNative_nativeAbort(
        JNIEnv *env, jclass type, jlong handle, jboolean abort) {
    llama_standin_abort((llama_standin_model *) (intptr_t) handle, abort);
}

JNIEXPORT void JNICALL Java_dev_soldafen_core_LocalAiNative_nativeFree(
        JNIEnv *env, jclass type, jlong handle) {
    llama_standin_free((llama_standin_model *) (intptr_t) handle);
}
