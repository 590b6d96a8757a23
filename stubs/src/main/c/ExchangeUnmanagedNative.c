/* Stands in for the Windows library ExchangeUnmanagedNative (ExchangeUnmanagedNative): each function forwards to the static Java
   method of the same name on com.calvodex.winhost.ExchangeUnmanagedNative, where the stand-in's work is done. */
#include "standin.h"
#include "com_calvodex_rmp_jni_ExchangeUnmanagedNative.h"

JNIEXPORT void JNICALL Java_com_calvodex_rmp_jni_ExchangeUnmanagedNative_initializeJNIIDs(JNIEnv *env, jclass c) {
    FORWARD_VOID("com/calvodex/winhost/ExchangeUnmanagedNative", "initializeJNIIDs", "()V");
}

JNIEXPORT jstring JNICALL Java_com_calvodex_rmp_jni_ExchangeUnmanagedNative_getGC(JNIEnv *env, jclass c) {
    FORWARD_OBJECT("com/calvodex/winhost/ExchangeUnmanagedNative", "getGC", "()Ljava/lang/String;");
}

JNIEXPORT jboolean JNICALL Java_com_calvodex_rmp_jni_ExchangeUnmanagedNative_getOrganizations(JNIEnv *env, jclass c, jobject a0, jobject a1) {
    FORWARD_BOOLEAN("com/calvodex/winhost/ExchangeUnmanagedNative", "getOrganizations", "(Ljava/util/Properties;Lcom/calvodex/rmp/office365/configuration/Organization;)Z", a0, a1);
}

JNIEXPORT jboolean JNICALL Java_com_calvodex_rmp_jni_ExchangeUnmanagedNative_getExchangeServers(JNIEnv *env, jclass c, jobject a0, jobject a1, jstring a2) {
    FORWARD_BOOLEAN("com/calvodex/winhost/ExchangeUnmanagedNative", "getExchangeServers", "(Ljava/util/Properties;Lcom/calvodex/rmp/office365/configuration/Organization;Ljava/lang/String;)Z", a0, a1, a2);
}

JNIEXPORT void JNICALL Java_com_calvodex_rmp_jni_ExchangeUnmanagedNative_getMailEnabledUsers(JNIEnv *env, jclass c, jobject a0, jobject a1) {
    FORWARD_VOID("com/calvodex/winhost/ExchangeUnmanagedNative", "getMailEnabledUsers", "(Ljava/util/Properties;Lcom/calvodex/rmp/office365/MailboxEnumerator;)V", a0, a1);
}
