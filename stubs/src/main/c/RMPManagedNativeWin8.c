/* Stands in for the Windows library RMPManagedNativeWin8 (RMPManagedNative): each function forwards to the static Java
   method of the same name on com.calvodex.winhost.RMPManagedNative, where the stand-in's work is done. */
#include "standin.h"
#include "com_calvodex_rmp_jni_RMPManagedNative.h"

JNIEXPORT void JNICALL Java_com_calvodex_rmp_jni_RMPManagedNative_JNIInitializeClassIDs(JNIEnv *env, jclass c) {
    FORWARD_VOID("com/calvodex/winhost/RMPManagedNative", "JNIInitializeClassIDs", "()V");
}

JNIEXPORT jint JNICALL Java_com_calvodex_rmp_jni_RMPManagedNative_GroupPolicy(JNIEnv *env, jclass c, jstring a0, jstring a1, jstring a2, jstring a3, jstring a4, jstring a5, jint a6) {
    FORWARD_INT("com/calvodex/winhost/RMPManagedNative", "GroupPolicy", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I", a0, a1, a2, a3, a4, a5, a6);
}

JNIEXPORT jint JNICALL Java_com_calvodex_rmp_jni_RMPManagedNative_RunRemotePsCmdlet(JNIEnv *env, jclass c, jstring a0, jstring a1, jstring a2, jstring a3, jstring a4) {
    FORWARD_INT("com/calvodex/winhost/RMPManagedNative", "RunRemotePsCmdlet", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I", a0, a1, a2, a3, a4);
}

JNIEXPORT jstring JNICALL Java_com_calvodex_rmp_jni_RMPManagedNative_runRemotePsCmdletAndReturnResults(JNIEnv *env, jclass c, jstring a0, jstring a1, jstring a2, jstring a3, jstring a4) {
    FORWARD_OBJECT("com/calvodex/winhost/RMPManagedNative", "runRemotePsCmdletAndReturnResults", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", a0, a1, a2, a3, a4);
}

JNIEXPORT jint JNICALL Java_com_calvodex_rmp_jni_RMPManagedNative_runRemotePsScriptAndReturnResults(JNIEnv *env, jclass c, jstring a0, jstring a1, jstring a2, jobjectArray a3, jstring a4) {
    FORWARD_INT("com/calvodex/winhost/RMPManagedNative", "runRemotePsScriptAndReturnResults", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;[Ljava/lang/String;Ljava/lang/String;)I", a0, a1, a2, a3, a4);
}

JNIEXPORT jobject JNICALL Java_com_calvodex_rmp_jni_RMPManagedNative_getHypervScvmmDetails(JNIEnv *env, jclass c, jstring a0, jstring a1, jstring a2) {
    FORWARD_OBJECT("com/calvodex/winhost/RMPManagedNative", "getHypervScvmmDetails", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/util/ArrayList;", a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_com_calvodex_rmp_jni_RMPManagedNative_performhvcheckpointbackup(JNIEnv *env, jclass c, jstring a0, jstring a1, jstring a2, jstring a3, jstring a4, jstring a5, jstring a6, jstring a7, jstring a8, jstring a9, jstring a10, jstring a11, jstring a12) {
    FORWARD_INT("com/calvodex/winhost/RMPManagedNative", "performhvcheckpointbackup", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I", a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12);
}

JNIEXPORT jint JNICALL Java_com_calvodex_rmp_jni_RMPManagedNative_performhvcheckpointrestore(JNIEnv *env, jclass c, jstring a0, jstring a1, jstring a2, jstring a3, jstring a4, jstring a5, jstring a6, jstring a7, jstring a8, jstring a9, jstring a10, jstring a11, jstring a12, jstring a13, jstring a14, jstring a15) {
    FORWARD_INT("com/calvodex/winhost/RMPManagedNative", "performhvcheckpointrestore", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I", a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13, a14, a15);
}

JNIEXPORT jint JNICALL Java_com_calvodex_rmp_jni_RMPManagedNative_performhvmovevm(JNIEnv *env, jclass c, jstring a0, jstring a1, jstring a2, jstring a3, jstring a4, jstring a5, jstring a6, jstring a7) {
    FORWARD_INT("com/calvodex/winhost/RMPManagedNative", "performhvmovevm", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I", a0, a1, a2, a3, a4, a5, a6, a7);
}

JNIEXPORT jboolean JNICALL Java_com_calvodex_rmp_jni_RMPManagedNative_updateProxySettings(JNIEnv *env, jclass c, jstring a0) {
    FORWARD_BOOLEAN("com/calvodex/winhost/RMPManagedNative", "updateProxySettings", "(Ljava/lang/String;)Z", a0);
}

JNIEXPORT jboolean JNICALL Java_com_calvodex_rmp_jni_RMPManagedNative_runRemotePSExecCommand(JNIEnv *env, jclass c, jstring a0, jstring a1, jstring a2, jstring a3, jstring a4, jstring a5, jboolean a6, jobject a7) {
    FORWARD_BOOLEAN("com/calvodex/winhost/RMPManagedNative", "runRemotePSExecCommand", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZLcom/calvodex/rmp/util/psexecutil/PSExecResponse;)Z", a0, a1, a2, a3, a4, a5, a6, a7);
}

JNIEXPORT jboolean JNICALL Java_com_calvodex_rmp_jni_RMPManagedNative_runRemotePSExecCopyCommand(JNIEnv *env, jclass c, jstring a0, jboolean a1, jobject a2) {
    FORWARD_BOOLEAN("com/calvodex/winhost/RMPManagedNative", "runRemotePSExecCopyCommand", "(Ljava/lang/String;ZLcom/calvodex/rmp/util/psexecutil/PSExecResponse;)Z", a0, a1, a2);
}
