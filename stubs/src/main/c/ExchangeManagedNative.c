/* Stands in for the Windows library ExchangeManagedNative (ExchangeManagedNative): each function forwards to the static Java
   method of the same name on com.calvodex.winhost.ExchangeManagedNative, where the stand-in's work is done. */
#include "standin.h"
#include "com_calvodex_rmp_jni_ExchangeManagedNative.h"

JNIEXPORT void JNICALL Java_com_calvodex_rmp_jni_ExchangeManagedNative_initializeJNIIDs(JNIEnv *env, jclass c) {
    FORWARD_VOID("com/calvodex/winhost/ExchangeManagedNative", "initializeJNIIDs", "()V");
}

JNIEXPORT jobject JNICALL Java_com_calvodex_rmp_jni_ExchangeManagedNative_connectToOrganization(JNIEnv *env, jclass c, jobject a0, jstring a1, jlong a2, jint a3) {
    FORWARD_OBJECT("com/calvodex/winhost/ExchangeManagedNative", "connectToOrganization", "(Ljava/util/Properties;Ljava/lang/String;JI)Ljava/util/HashMap;", a0, a1, a2, a3);
}

JNIEXPORT jobject JNICALL Java_com_calvodex_rmp_jni_ExchangeManagedNative_syncFolders(JNIEnv *env, jclass c, jobject a0, jstring a1, jlong a2, jint a3, jboolean a4, jint a5) {
    FORWARD_OBJECT("com/calvodex/winhost/ExchangeManagedNative", "syncFolders", "(Ljava/util/Properties;Ljava/lang/String;JIZI)Ljava/util/HashMap;", a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jobject JNICALL Java_com_calvodex_rmp_jni_ExchangeManagedNative_syncItems(JNIEnv *env, jclass c, jobject a0, jstring a1, jlong a2, jint a3, jobject a4, jstring a5, jobject a6) {
    FORWARD_OBJECT("com/calvodex/winhost/ExchangeManagedNative", "syncItems", "(Ljava/util/Properties;Ljava/lang/String;JILjava/util/HashMap;Ljava/lang/String;Lcom/calvodex/rmp/office365/flowhandler/mailbox/FolderBackupThread;)Ljava/util/HashMap;", a0, a1, a2, a3, a4, a5, a6);
}

JNIEXPORT jobject JNICALL Java_com_calvodex_rmp_jni_ExchangeManagedNative_parseDataStream(JNIEnv *env, jclass c, jobject a0) {
    FORWARD_OBJECT("com/calvodex/winhost/ExchangeManagedNative", "parseDataStream", "(Ljava/util/ArrayList;)Ljava/util/ArrayList;", a0);
}

JNIEXPORT jobject JNICALL Java_com_calvodex_rmp_jni_ExchangeManagedNative_checkAndUpdateFolderStatus(JNIEnv *env, jclass c, jobject a0, jstring a1, jlong a2, jint a3, jobject a4) {
    FORWARD_OBJECT("com/calvodex/winhost/ExchangeManagedNative", "checkAndUpdateFolderStatus", "(Ljava/util/Properties;Ljava/lang/String;JILjava/util/ArrayList;)Ljava/util/ArrayList;", a0, a1, a2, a3, a4);
}

JNIEXPORT void JNICALL Java_com_calvodex_rmp_jni_ExchangeManagedNative_restoreItems(JNIEnv *env, jclass c, jobject a0, jstring a1, jlong a2, jint a3, jobject a4, jobject a5, jobject a6, jobject a7, jlong a8) {
    FORWARD_VOID("com/calvodex/winhost/ExchangeManagedNative", "restoreItems", "(Ljava/util/Properties;Ljava/lang/String;JILjava/util/ArrayList;Ljava/util/HashMap;Ljava/util/HashMap;Lcom/calvodex/rmp/office365/flowhandler/mailbox/MailboxRestoreThread;J)V", a0, a1, a2, a3, a4, a5, a6, a7, a8);
}

JNIEXPORT jboolean JNICALL Java_com_calvodex_rmp_jni_ExchangeManagedNative_checkAndSaveAttachment(JNIEnv *env, jclass c, jobject a0, jboolean a1) {
    FORWARD_BOOLEAN("com/calvodex/winhost/ExchangeManagedNative", "checkAndSaveAttachment", "(Ljava/util/HashMap;Z)Z", a0, a1);
}

JNIEXPORT jstring JNICALL Java_com_calvodex_rmp_jni_ExchangeManagedNative_getAttachmentContent(JNIEnv *env, jclass c, jobject a0) {
    FORWARD_OBJECT("com/calvodex/winhost/ExchangeManagedNative", "getAttachmentContent", "(Ljava/util/HashMap;)Ljava/lang/String;", a0);
}

JNIEXPORT jstring JNICALL Java_com_calvodex_rmp_jni_ExchangeManagedNative_getEmbeddedRtfBody(JNIEnv *env, jclass c, jobject a0) {
    FORWARD_OBJECT("com/calvodex/winhost/ExchangeManagedNative", "getEmbeddedRtfBody", "(Ljava/util/HashMap;)Ljava/lang/String;", a0);
}

JNIEXPORT jobject JNICALL Java_com_calvodex_rmp_jni_ExchangeManagedNative_testConnection(JNIEnv *env, jclass c, jstring a0, jstring a1, jstring a2, jint a3) {
    FORWARD_OBJECT("com/calvodex/winhost/ExchangeManagedNative", "testConnection", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)Lorg/json/JSONObject;", a0, a1, a2, a3);
}

JNIEXPORT jboolean JNICALL Java_com_calvodex_rmp_jni_ExchangeManagedNative_checkImpersonation(JNIEnv *env, jclass c, jstring a0, jstring a1, jstring a2, jint a3, jboolean a4) {
    FORWARD_BOOLEAN("com/calvodex/winhost/ExchangeManagedNative", "checkImpersonation", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;IZ)Z", a0, a1, a2, a3, a4);
}

JNIEXPORT jboolean JNICALL Java_com_calvodex_rmp_jni_ExchangeManagedNative_getMailboxes(JNIEnv *env, jclass c, jstring a0, jstring a1, jstring a2, jint a3, jobject a4) {
    FORWARD_BOOLEAN("com/calvodex/winhost/ExchangeManagedNative", "getMailboxes", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ILcom/calvodex/rmp/office365/MailboxEnumerator;)Z", a0, a1, a2, a3, a4);
}

JNIEXPORT jboolean JNICALL Java_com_calvodex_rmp_jni_ExchangeManagedNative_hasInternetConnection(JNIEnv *env, jclass c) {
    FORWARD_BOOLEAN("com/calvodex/winhost/ExchangeManagedNative", "hasInternetConnection", "()Z");
}

JNIEXPORT void JNICALL Java_com_calvodex_rmp_jni_ExchangeManagedNative_closeExchangePowerShellRunspaces(JNIEnv *env, jclass c) {
    FORWARD_VOID("com/calvodex/winhost/ExchangeManagedNative", "closeExchangePowerShellRunspaces", "()V");
}
