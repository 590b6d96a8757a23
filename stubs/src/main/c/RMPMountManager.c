/* Stands in for the Windows library RMPMountManager (RMPMountManager): each function forwards to the static Java
   method of the same name on com.calvodex.winhost.RMPMountManager, where the stand-in's work is done. */
#include "standin.h"
#include "com_calvodex_rmp_jni_RMPMountManager.h"

JNIEXPORT void JNICALL Java_com_calvodex_rmp_jni_RMPMountManager_jniInitializeClassIDs(JNIEnv *env, jclass c) {
    FORWARD_VOID("com/calvodex/winhost/RMPMountManager", "jniInitializeClassIDs", "()V");
}

JNIEXPORT jint JNICALL Java_com_calvodex_rmp_jni_RMPMountManager_createSparseFile(JNIEnv *env, jclass c, jstring a0, jlong a1) {
    FORWARD_INT("com/calvodex/winhost/RMPMountManager", "createSparseFile", "(Ljava/lang/String;J)I", a0, a1);
}

JNIEXPORT void JNICALL Java_com_calvodex_rmp_jni_RMPMountManager_installRMPDriver(JNIEnv *env, jclass c, jstring a0) {
    FORWARD_VOID("com/calvodex/winhost/RMPMountManager", "installRMPDriver", "(Ljava/lang/String;)V", a0);
}

JNIEXPORT jint JNICALL Java_com_calvodex_rmp_jni_RMPMountManager_startRMPDriver(JNIEnv *env, jclass c) {
    FORWARD_INT("com/calvodex/winhost/RMPMountManager", "startRMPDriver", "()I");
}

JNIEXPORT jint JNICALL Java_com_calvodex_rmp_jni_RMPMountManager_deleteRMPDriver(JNIEnv *env, jclass c) {
    FORWARD_INT("com/calvodex/winhost/RMPMountManager", "deleteRMPDriver", "()I");
}

JNIEXPORT jint JNICALL Java_com_calvodex_rmp_jni_RMPMountManager_startVDDKDriver(JNIEnv *env, jclass c) {
    FORWARD_INT("com/calvodex/winhost/RMPMountManager", "startVDDKDriver", "()I");
}

JNIEXPORT jint JNICALL Java_com_calvodex_rmp_jni_RMPMountManager_checkDriverStatus(JNIEnv *env, jclass c) {
    FORWARD_INT("com/calvodex/winhost/RMPMountManager", "checkDriverStatus", "()I");
}

JNIEXPORT jint JNICALL Java_com_calvodex_rmp_jni_RMPMountManager_checkVDDKDriverStatus(JNIEnv *env, jclass c) {
    FORWARD_INT("com/calvodex/winhost/RMPMountManager", "checkVDDKDriverStatus", "()I");
}

JNIEXPORT jint JNICALL Java_com_calvodex_rmp_jni_RMPMountManager_attachVolume(JNIEnv *env, jclass c, jstring a0) {
    FORWARD_INT("com/calvodex/winhost/RMPMountManager", "attachVolume", "(Ljava/lang/String;)I", a0);
}

JNIEXPORT jint JNICALL Java_com_calvodex_rmp_jni_RMPMountManager_uninstallVdk(JNIEnv *env, jclass c, jstring a0) {
    FORWARD_INT("com/calvodex/winhost/RMPMountManager", "uninstallVdk", "(Ljava/lang/String;)I", a0);
}

JNIEXPORT jint JNICALL Java_com_calvodex_rmp_jni_RMPMountManager_chooseDriveLetter(JNIEnv *env, jclass c) {
    FORWARD_INT("com/calvodex/winhost/RMPMountManager", "chooseDriveLetter", "()I");
}

JNIEXPORT jint JNICALL Java_com_calvodex_rmp_jni_RMPMountManager_startUserMode(JNIEnv *env, jclass c, jstring a0, jstring a1, jstring a2, jstring a3) {
    FORWARD_INT("com/calvodex/winhost/RMPMountManager", "startUserMode", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I", a0, a1, a2, a3);
}

JNIEXPORT jint JNICALL Java_com_calvodex_rmp_jni_RMPMountManager_unmountFileLevelBackup(JNIEnv *env, jclass c, jstring a0) {
    FORWARD_INT("com/calvodex/winhost/RMPMountManager", "unmountFileLevelBackup", "(Ljava/lang/String;)I", a0);
}

JNIEXPORT jint JNICALL Java_com_calvodex_rmp_jni_RMPMountManager_stopRMPDriver(JNIEnv *env, jclass c) {
    FORWARD_INT("com/calvodex/winhost/RMPMountManager", "stopRMPDriver", "()I");
}

JNIEXPORT jobject JNICALL Java_com_calvodex_rmp_jni_RMPMountManager_getOsVersion(JNIEnv *env, jclass c) {
    FORWARD_OBJECT("com/calvodex/winhost/RMPMountManager", "getOsVersion", "()Ljava/util/Properties;");
}
