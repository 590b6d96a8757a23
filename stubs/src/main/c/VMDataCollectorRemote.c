/* Stands in for the Windows library VMDataCollectorRemote (VMNativeHandlerRemote, RMPMountManagerRemote): each function forwards to the static Java
   method of the same name on com.calvodex.winhost.VMNativeHandlerRemote / com.calvodex.winhost.RMPMountManagerRemote, where the stand-in's work is done. */
#include "standin.h"
#include "com_calvodex_rmp_virtual_VMNativeHandlerRemote.h"
#include "com_calvodex_rmp_virtual_RMPMountManagerRemote.h"

JNIEXPORT jstring JNICALL Java_com_calvodex_rmp_virtual_VMNativeHandlerRemote_getFullDiskInfo(JNIEnv *env, jclass c, jobject a0, jstring a1, jstring a2, jstring a3, jobject a4, jobject a5, jobject a6, jstring a7) {
    FORWARD_OBJECT("com/calvodex/winhost/VMNativeHandlerRemote", "getFullDiskInfo", "(Ljava/util/Hashtable;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lcom/calvodex/rmp/virtual/NativeException;Lcom/calvodex/rmp/virtual/progressbar/diskreadwrite/DiskReadWriteProgress;Lcom/calvodex/rmp/virtual/DiskReadWriteControl;Ljava/lang/String;)Ljava/lang/String;", a0, a1, a2, a3, a4, a5, a6, a7);
}

JNIEXPORT jstring JNICALL Java_com_calvodex_rmp_virtual_VMNativeHandlerRemote_setFullDiskInfo(JNIEnv *env, jclass c, jobject a0, jstring a1, jstring a2, jstring a3, jobject a4, jobject a5, jobject a6, jstring a7) {
    FORWARD_OBJECT("com/calvodex/winhost/VMNativeHandlerRemote", "setFullDiskInfo", "(Ljava/util/Hashtable;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lcom/calvodex/rmp/virtual/NativeException;Lcom/calvodex/rmp/virtual/progressbar/diskreadwrite/DiskReadWriteProgress;Lcom/calvodex/rmp/virtual/DiskReadWriteControl;Ljava/lang/String;)Ljava/lang/String;", a0, a1, a2, a3, a4, a5, a6, a7);
}

JNIEXPORT jstring JNICALL Java_com_calvodex_rmp_virtual_VMNativeHandlerRemote_getIncrementalInfo(JNIEnv *env, jclass c, jobject a0, jstring a1, jstring a2, jstring a3, jstring a4, jobject a5, jobject a6, jobject a7, jstring a8) {
    FORWARD_OBJECT("com/calvodex/winhost/VMNativeHandlerRemote", "getIncrementalInfo", "(Ljava/util/Hashtable;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lcom/calvodex/rmp/virtual/NativeException;Lcom/calvodex/rmp/virtual/progressbar/diskreadwrite/DiskReadWriteProgress;Lcom/calvodex/rmp/virtual/DiskReadWriteControl;Ljava/lang/String;)Ljava/lang/String;", a0, a1, a2, a3, a4, a5, a6, a7, a8);
}

JNIEXPORT jstring JNICALL Java_com_calvodex_rmp_virtual_VMNativeHandlerRemote_setIncrementalInfo(JNIEnv *env, jclass c, jobject a0, jstring a1, jstring a2, jstring a3, jstring a4, jobject a5, jobject a6, jobject a7, jstring a8) {
    FORWARD_OBJECT("com/calvodex/winhost/VMNativeHandlerRemote", "setIncrementalInfo", "(Ljava/util/Hashtable;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lcom/calvodex/rmp/virtual/NativeException;Lcom/calvodex/rmp/virtual/progressbar/diskreadwrite/DiskReadWriteProgress;Lcom/calvodex/rmp/virtual/DiskReadWriteControl;Ljava/lang/String;)Ljava/lang/String;", a0, a1, a2, a3, a4, a5, a6, a7, a8);
}

JNIEXPORT jstring JNICALL Java_com_calvodex_rmp_virtual_VMNativeHandlerRemote_writeRevertDiff(JNIEnv *env, jclass c, jobject a0, jstring a1, jstring a2, jstring a3, jstring a4, jobject a5, jobject a6, jobject a7, jstring a8) {
    FORWARD_OBJECT("com/calvodex/winhost/VMNativeHandlerRemote", "writeRevertDiff", "(Ljava/util/Hashtable;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lcom/calvodex/rmp/virtual/NativeException;Lcom/calvodex/rmp/virtual/progressbar/diskreadwrite/DiskReadWriteProgress;Lcom/calvodex/rmp/virtual/DiskReadWriteControl;Ljava/lang/String;)Ljava/lang/String;", a0, a1, a2, a3, a4, a5, a6, a7, a8);
}

JNIEXPORT jstring JNICALL Java_com_calvodex_rmp_virtual_VMNativeHandlerRemote_createSyntheticFullBackup(JNIEnv *env, jclass c, jobject a0, jstring a1, jstring a2, jstring a3, jstring a4, jstring a5, jobject a6, jobject a7, jobject a8, jstring a9) {
    FORWARD_OBJECT("com/calvodex/winhost/VMNativeHandlerRemote", "createSyntheticFullBackup", "(Ljava/util/Hashtable;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lcom/calvodex/rmp/virtual/NativeException;Lcom/calvodex/rmp/virtual/progressbar/diskreadwrite/DiskReadWriteProgress;Lcom/calvodex/rmp/virtual/DiskReadWriteControl;Ljava/lang/String;)Ljava/lang/String;", a0, a1, a2, a3, a4, a5, a6, a7, a8, a9);
}

JNIEXPORT jstring JNICALL Java_com_calvodex_rmp_virtual_VMNativeHandlerRemote_setDiskInfoEfficient(JNIEnv *env, jclass c, jobject a0, jstring a1, jstring a2, jstring a3, jstring a4, jstring a5, jstring a6, jobject a7, jobject a8, jobject a9, jstring a10) {
    FORWARD_OBJECT("com/calvodex/winhost/VMNativeHandlerRemote", "setDiskInfoEfficient", "(Ljava/util/Hashtable;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lcom/calvodex/rmp/virtual/NativeException;Lcom/calvodex/rmp/virtual/progressbar/diskreadwrite/DiskReadWriteProgress;Lcom/calvodex/rmp/virtual/DiskReadWriteControl;Ljava/lang/String;)Ljava/lang/String;", a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10);
}

JNIEXPORT jstring JNICALL Java_com_calvodex_rmp_virtual_VMNativeHandlerRemote_performSyntheticMigration(JNIEnv *env, jclass c, jobject a0, jstring a1, jstring a2, jstring a3, jstring a4, jstring a5, jstring a6, jstring a7, jobject a8, jobject a9, jobject a10, jstring a11) {
    FORWARD_OBJECT("com/calvodex/winhost/VMNativeHandlerRemote", "performSyntheticMigration", "(Ljava/util/Hashtable;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lcom/calvodex/rmp/virtual/NativeException;Lcom/calvodex/rmp/virtual/progressbar/diskreadwrite/DiskReadWriteProgress;Lcom/calvodex/rmp/virtual/DiskReadWriteControl;Ljava/lang/String;)Ljava/lang/String;", a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11);
}

JNIEXPORT jint JNICALL Java_com_calvodex_rmp_virtual_RMPMountManagerRemote_installRMPDriver(JNIEnv *env, jclass c, jobject a0, jstring a1) {
    FORWARD_INT("com/calvodex/winhost/RMPMountManagerRemote", "installRMPDriver", "(Ljava/util/Hashtable;Ljava/lang/String;)I", a0, a1);
}

JNIEXPORT jint JNICALL Java_com_calvodex_rmp_virtual_RMPMountManagerRemote_startRMPDriver(JNIEnv *env, jclass c, jobject a0) {
    FORWARD_INT("com/calvodex/winhost/RMPMountManagerRemote", "startRMPDriver", "(Ljava/util/Hashtable;)I", a0);
}

JNIEXPORT jint JNICALL Java_com_calvodex_rmp_virtual_RMPMountManagerRemote_checkDriverStatus(JNIEnv *env, jclass c, jobject a0) {
    FORWARD_INT("com/calvodex/winhost/RMPMountManagerRemote", "checkDriverStatus", "(Ljava/util/Hashtable;)I", a0);
}

JNIEXPORT jint JNICALL Java_com_calvodex_rmp_virtual_RMPMountManagerRemote_attachVolume(JNIEnv *env, jclass c, jobject a0, jstring a1) {
    FORWARD_INT("com/calvodex/winhost/RMPMountManagerRemote", "attachVolume", "(Ljava/util/Hashtable;Ljava/lang/String;)I", a0, a1);
}

JNIEXPORT jint JNICALL Java_com_calvodex_rmp_virtual_RMPMountManagerRemote_startUserMode(JNIEnv *env, jclass c, jobject a0, jstring a1, jstring a2, jstring a3, jstring a4, jstring a5, jstring a6, jstring a7, jstring a8) {
    FORWARD_INT("com/calvodex/winhost/RMPMountManagerRemote", "startUserMode", "(Ljava/util/Hashtable;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I", a0, a1, a2, a3, a4, a5, a6, a7, a8);
}

JNIEXPORT jint JNICALL Java_com_calvodex_rmp_virtual_RMPMountManagerRemote_terminateUserMode(JNIEnv *env, jclass c, jobject a0, jint a1) {
    FORWARD_INT("com/calvodex/winhost/RMPMountManagerRemote", "terminateUserMode", "(Ljava/util/Hashtable;I)I", a0, a1);
}

JNIEXPORT jint JNICALL Java_com_calvodex_rmp_virtual_RMPMountManagerRemote_stopRMPDriver(JNIEnv *env, jclass c, jobject a0) {
    FORWARD_INT("com/calvodex/winhost/RMPMountManagerRemote", "stopRMPDriver", "(Ljava/util/Hashtable;)I", a0);
}

JNIEXPORT jint JNICALL Java_com_calvodex_rmp_virtual_RMPMountManagerRemote_isProcessRunning(JNIEnv *env, jclass c, jobject a0, jint a1) {
    FORWARD_INT("com/calvodex/winhost/RMPMountManagerRemote", "isProcessRunning", "(Ljava/util/Hashtable;I)I", a0, a1);
}
