/* Shared by the native stand-ins in this folder: a forwarder looks up the static Java method of the
   same name and signature on its stand-in class and calls it with the arguments it was given. A
   Java exception thrown there stays pending and is thrown to the native method's caller. */
#include <jni.h>

static inline jmethodID standIn(JNIEnv *env, const char *cls, const char *name, const char *sig, jclass *k) {
    *k = (*env)->FindClass(env, cls);
    return *k == NULL ? NULL : (*env)->GetStaticMethodID(env, *k, name, sig);
}

#define FORWARD(type, fail, cls, name, sig, ...) \
    jclass k; jmethodID m = standIn(env, cls, name, sig, &k); \
    if (m == NULL) return fail; \
    return (*env)->CallStatic##type##Method(env, k, m, ##__VA_ARGS__)
#define FORWARD_OBJECT(...) FORWARD(Object, NULL, __VA_ARGS__)
#define FORWARD_BOOLEAN(...) FORWARD(Boolean, JNI_FALSE, __VA_ARGS__)
#define FORWARD_INT(...) FORWARD(Int, 0, __VA_ARGS__)
#define FORWARD_LONG(...) FORWARD(Long, 0, __VA_ARGS__)
#define FORWARD_VOID(cls, name, sig, ...) \
    jclass k; jmethodID m = standIn(env, cls, name, sig, &k); \
    if (m != NULL) (*env)->CallStaticVoidMethod(env, k, m, ##__VA_ARGS__)
