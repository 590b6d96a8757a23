/* Stands in for the Windows library RMPNativeManager (RMPNativeManager): each function forwards to the static Java
   method of the same name on com.calvodex.winhost.RMPNativeManager, where the stand-in's work is done. */
#include "standin.h"
#include "com_calvodex_rmp_jni_RMPNativeManager.h"

JNIEXPORT void JNICALL Java_com_calvodex_rmp_jni_RMPNativeManager_JNIInitializeClassIDs(JNIEnv *env, jclass c) {
    FORWARD_VOID("com/calvodex/winhost/RMPNativeManager", "JNIInitializeClassIDs", "()V");
}

JNIEXPORT jobject JNICALL Java_com_calvodex_rmp_jni_RMPNativeManager_GetDotNetFrameworkRegValue(JNIEnv *env, jclass c) {
    FORWARD_OBJECT("com/calvodex/winhost/RMPNativeManager", "GetDotNetFrameworkRegValue", "()Ljava/util/Properties;");
}

JNIEXPORT jstring JNICALL Java_com_calvodex_rmp_jni_RMPNativeManager_getRegistryValues(JNIEnv *env, jclass c, jstring a0, jstring a1) {
    FORWARD_OBJECT("com/calvodex/winhost/RMPNativeManager", "getRegistryValues", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", a0, a1);
}

JNIEXPORT jint JNICALL Java_com_calvodex_rmp_jni_RMPNativeManager_remoteFileAccessAdd(JNIEnv *env, jclass c, jstring a0, jstring a1, jstring a2, jstring a3) {
    FORWARD_INT("com/calvodex/winhost/RMPNativeManager", "remoteFileAccessAdd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I", a0, a1, a2, a3);
}

JNIEXPORT jint JNICALL Java_com_calvodex_rmp_jni_RMPNativeManager_RemoteFileAccessClose(JNIEnv *env, jclass c, jstring a0) {
    FORWARD_INT("com/calvodex/winhost/RMPNativeManager", "RemoteFileAccessClose", "(Ljava/lang/String;)I", a0);
}

JNIEXPORT jobject JNICALL Java_com_calvodex_rmp_jni_RMPNativeManager_getAllDCs(JNIEnv *env, jclass c, jstring a0, jstring a1, jstring a2, jstring a3, jstring a4) {
    FORWARD_OBJECT("com/calvodex/winhost/RMPNativeManager", "getAllDCs", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/util/ArrayList;", a0, a1, a2, a3, a4);
}

JNIEXPORT jobject JNICALL Java_com_calvodex_rmp_jni_RMPNativeManager_checkCredentials(JNIEnv *env, jclass c, jstring a0, jstring a1, jstring a2, jstring a3) {
    FORWARD_OBJECT("com/calvodex/winhost/RMPNativeManager", "checkCredentials", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/util/Properties;", a0, a1, a2, a3);
}
