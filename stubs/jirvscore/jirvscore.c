/*
 * Stand-in for libjirvscore, the native proxy engine behind Core (outside code that can't be had).
 * It runs no proxy: start keeps the config it is given and writes it to <home>/config.yaml, and the
 * other calls answer from that state. Built by scripts/prepare.sh with gcc.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *config; /* the running config; NULL while stopped */

static int running(void) {
    pthread_mutex_lock(&lock);
    int on = config != NULL;
    pthread_mutex_unlock(&lock);
    return on;
}

static jstring text(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s); }

JNIEXPORT jstring JNICALL Java_com_ralvevik_ai_Core_start(JNIEnv *env, jclass cls, jstring home, jstring cfg) {
    const char *h = (*env)->GetStringUTFChars(env, home, NULL);
    const char *y = (*env)->GetStringUTFChars(env, cfg, NULL);
    const char *err = "";
    char path[4096];
    snprintf(path, sizeof path, "%s/config.yaml", h);
    FILE *f = *y ? fopen(path, "w") : NULL;
    if (!*y) err = "config is empty";
    else if (!f) err = "cannot write config.yaml";
    else {
        fputs(y, f);
        fclose(f);
        pthread_mutex_lock(&lock);
        free(config);
        config = strdup(y);
        pthread_mutex_unlock(&lock);
    }
    (*env)->ReleaseStringUTFChars(env, home, h);
    (*env)->ReleaseStringUTFChars(env, cfg, y);
    return text(env, err);
}

JNIEXPORT jstring JNICALL Java_com_ralvevik_ai_Core_attachTun(JNIEnv *env, jclass cls, jint fd, jint mtu, jstring stack) {
    return text(env, running() && fd >= 0 ? "" : "core not started");
}

JNIEXPORT jstring JNICALL Java_com_ralvevik_ai_Core_updateProviders(JNIEnv *env, jclass cls) {
    return text(env, running() ? "" : "core not started");
}

/* {"proxies":[...]} with the name of every "{name: ..." entry of the running config; {} when stopped. */
JNIEXPORT jstring JNICALL Java_com_ralvevik_ai_Core_nodeStats(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    if (!config) {
        pthread_mutex_unlock(&lock);
        return text(env, "{}");
    }
    char *out = malloc(2 * strlen(config) + 32);
    char *o = out + sprintf(out, "{\"proxies\":[");
    int n = 0;
    for (const char *p = strstr(config, "{name: "); p; p = strstr(p, "{name: ")) {
        p += 7;
        if (n++) *o++ = ',';
        *o++ = '"';
        for (; *p && *p != ',' && *p != '}'; p++) {
            if (*p == '"' || *p == '\\') *o++ = '\\';
            *o++ = *p;
        }
        *o++ = '"';
    }
    pthread_mutex_unlock(&lock);
    strcpy(o, "]}");
    jstring s = text(env, n ? out : "{}");
    free(out);
    return s;
}

JNIEXPORT jint JNICALL Java_com_ralvevik_ai_Core_delay(JNIEnv *env, jclass cls, jint timeoutMs) {
    return running() ? 0 : -1;
}

/* Nothing to heal or to close: the running state stays. */
JNIEXPORT void JNICALL Java_com_ralvevik_ai_Core_heal(JNIEnv *env, jclass cls) {}

JNIEXPORT void JNICALL Java_com_ralvevik_ai_Core_closeConnections(JNIEnv *env, jclass cls) {}

JNIEXPORT void JNICALL Java_com_ralvevik_ai_Core_stop(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    free(config);
    config = NULL;
    pthread_mutex_unlock(&lock);
}
