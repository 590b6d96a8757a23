/* Stands in for the Windows library VMDataCollector (VMNativeHandler): each function forwards to the static Java
   method of the same name on com.calvodex.winhost.VMNativeHandler, where the stand-in's work is done. */
#include "standin.h"
#include "com_calvodex_rmp_virtual_VMNativeHandler.h"

JNIEXPORT jboolean JNICALL Java_com_calvodex_rmp_virtual_VMNativeHandler_vixDiskInit(JNIEnv *env, jclass c, jobject a0) {
    FORWARD_BOOLEAN("com/calvodex/winhost/VMNativeHandler", "vixDiskInit", "(Lcom/calvodex/rmp/virtual/NativeException;)Z", a0);
}

JNIEXPORT jboolean JNICALL Java_com_calvodex_rmp_virtual_VMNativeHandler_validateConnectRepository(JNIEnv *env, jclass c, jobject a0, jstring a1, jobject a2) {
    FORWARD_BOOLEAN("com/calvodex/winhost/VMNativeHandler", "validateConnectRepository", "(Ljava/util/Hashtable;Ljava/lang/String;Lcom/calvodex/rmp/virtual/NativeException;)Z", a0, a1, a2);
}

JNIEXPORT jstring JNICALL Java_com_calvodex_rmp_virtual_VMNativeHandler_getFullDiskInfo(JNIEnv *env, jclass c, jobject a0, jstring a1, jobject a2, jobject a3, jobject a4, jobject a5) {
    FORWARD_OBJECT("com/calvodex/winhost/VMNativeHandler", "getFullDiskInfo", "(Ljava/util/Hashtable;Ljava/lang/String;Ljava/util/Hashtable;Lcom/calvodex/rmp/virtual/NativeException;Lcom/calvodex/rmp/virtual/progressbar/diskreadwrite/DiskReadWriteProgress;Lcom/calvodex/rmp/virtual/DiskReadWriteControl;)Ljava/lang/String;", a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jstring JNICALL Java_com_calvodex_rmp_virtual_VMNativeHandler_migrateDiskData(JNIEnv *env, jclass c, jobject a0, jobject a1, jstring a2, jstring a3, jobject a4, jobject a5, jobject a6) {
    FORWARD_OBJECT("com/calvodex/winhost/VMNativeHandler", "migrateDiskData", "(Ljava/util/Hashtable;Ljava/util/Hashtable;Ljava/lang/String;Ljava/lang/String;Lcom/calvodex/rmp/virtual/NativeException;Lcom/calvodex/rmp/virtual/progressbar/diskreadwrite/DiskReadWriteProgress;Lcom/calvodex/rmp/virtual/DiskReadWriteControl;)Ljava/lang/String;", a0, a1, a2, a3, a4, a5, a6);
}

JNIEXPORT jstring JNICALL Java_com_calvodex_rmp_virtual_VMNativeHandler_migrateIncrementalDiskData(JNIEnv *env, jclass c, jobject a0, jobject a1, jstring a2, jstring a3, jobject a4, jobject a5, jobject a6, jobject a7) {
    FORWARD_OBJECT("com/calvodex/winhost/VMNativeHandler", "migrateIncrementalDiskData", "(Ljava/util/Hashtable;Ljava/util/Hashtable;Ljava/lang/String;Ljava/lang/String;Ljava/util/ArrayList;Lcom/calvodex/rmp/virtual/NativeException;Lcom/calvodex/rmp/virtual/progressbar/diskreadwrite/DiskReadWriteProgress;Lcom/calvodex/rmp/virtual/DiskReadWriteControl;)Ljava/lang/String;", a0, a1, a2, a3, a4, a5, a6, a7);
}

JNIEXPORT jstring JNICALL Java_com_calvodex_rmp_virtual_VMNativeHandler_setFullDiskInfo(JNIEnv *env, jclass c, jobject a0, jstring a1, jobject a2, jobject a3, jobject a4, jobject a5) {
    FORWARD_OBJECT("com/calvodex/winhost/VMNativeHandler", "setFullDiskInfo", "(Ljava/util/Hashtable;Ljava/lang/String;Ljava/util/Hashtable;Lcom/calvodex/rmp/virtual/NativeException;Lcom/calvodex/rmp/virtual/progressbar/diskreadwrite/DiskReadWriteProgress;Lcom/calvodex/rmp/virtual/DiskReadWriteControl;)Ljava/lang/String;", a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jstring JNICALL Java_com_calvodex_rmp_virtual_VMNativeHandler_getIncrementalInfo(JNIEnv *env, jclass c, jobject a0, jstring a1, jobject a2, jobject a3, jobject a4, jobject a5, jobject a6) {
    FORWARD_OBJECT("com/calvodex/winhost/VMNativeHandler", "getIncrementalInfo", "(Ljava/util/Hashtable;Ljava/lang/String;Ljava/util/Hashtable;Ljava/util/ArrayList;Lcom/calvodex/rmp/virtual/NativeException;Lcom/calvodex/rmp/virtual/progressbar/diskreadwrite/DiskReadWriteProgress;Lcom/calvodex/rmp/virtual/DiskReadWriteControl;)Ljava/lang/String;", a0, a1, a2, a3, a4, a5, a6);
}

JNIEXPORT jstring JNICALL Java_com_calvodex_rmp_virtual_VMNativeHandler_setIncrementalInfo(JNIEnv *env, jclass c, jobject a0, jstring a1, jobject a2, jobject a3, jobject a4, jobject a5, jobject a6) {
    FORWARD_OBJECT("com/calvodex/winhost/VMNativeHandler", "setIncrementalInfo", "(Ljava/util/Hashtable;Ljava/lang/String;Ljava/util/Hashtable;Ljava/util/ArrayList;Lcom/calvodex/rmp/virtual/NativeException;Lcom/calvodex/rmp/virtual/progressbar/diskreadwrite/DiskReadWriteProgress;Lcom/calvodex/rmp/virtual/DiskReadWriteControl;)Ljava/lang/String;", a0, a1, a2, a3, a4, a5, a6);
}

JNIEXPORT jboolean JNICALL Java_com_calvodex_rmp_virtual_VMNativeHandler_writeRevertDiff(JNIEnv *env, jclass c, jobject a0, jstring a1, jobject a2, jobject a3, jobject a4, jobject a5, jobject a6) {
    FORWARD_BOOLEAN("com/calvodex/winhost/VMNativeHandler", "writeRevertDiff", "(Ljava/util/Hashtable;Ljava/lang/String;Ljava/util/Hashtable;Ljava/util/ArrayList;Lcom/calvodex/rmp/virtual/NativeException;Lcom/calvodex/rmp/virtual/progressbar/diskreadwrite/DiskReadWriteProgress;Lcom/calvodex/rmp/virtual/DiskReadWriteControl;)Z", a0, a1, a2, a3, a4, a5, a6);
}

JNIEXPORT jstring JNICALL Java_com_calvodex_rmp_virtual_VMNativeHandler_createSyntheticFullBackup(JNIEnv *env, jclass c, jobject a0, jstring a1, jobject a2, jobject a3, jobject a4, jobject a5, jobject a6, jobject a7) {
    FORWARD_OBJECT("com/calvodex/winhost/VMNativeHandler", "createSyntheticFullBackup", "(Ljava/util/Hashtable;Ljava/lang/String;Ljava/util/Hashtable;Ljava/util/ArrayList;Ljava/util/ArrayList;Lcom/calvodex/rmp/virtual/NativeException;Lcom/calvodex/rmp/virtual/progressbar/diskreadwrite/DiskReadWriteProgress;Lcom/calvodex/rmp/virtual/DiskReadWriteControl;)Ljava/lang/String;", a0, a1, a2, a3, a4, a5, a6, a7);
}

JNIEXPORT jstring JNICALL Java_com_calvodex_rmp_virtual_VMNativeHandler_setDiskInfoEfficient(JNIEnv *env, jclass c, jobject a0, jstring a1, jstring a2, jobject a3, jobject a4, jobject a5, jobject a6, jobject a7) {
    FORWARD_OBJECT("com/calvodex/winhost/VMNativeHandler", "setDiskInfoEfficient", "(Ljava/util/Hashtable;Ljava/lang/String;Ljava/lang/String;Ljava/util/ArrayList;Ljava/util/ArrayList;Lcom/calvodex/rmp/virtual/NativeException;Lcom/calvodex/rmp/virtual/progressbar/diskreadwrite/DiskReadWriteProgress;Lcom/calvodex/rmp/virtual/DiskReadWriteControl;)Ljava/lang/String;", a0, a1, a2, a3, a4, a5, a6, a7);
}

JNIEXPORT jboolean JNICALL Java_com_calvodex_rmp_virtual_VMNativeHandler_encryptFile(JNIEnv *env, jclass c, jstring a0, jstring a1, jobject a2) {
    FORWARD_BOOLEAN("com/calvodex/winhost/VMNativeHandler", "encryptFile", "(Ljava/lang/String;Ljava/lang/String;Lcom/calvodex/rmp/virtual/NativeException;)Z", a0, a1, a2);
}

JNIEXPORT jstring JNICALL Java_com_calvodex_rmp_virtual_VMNativeHandler_performFLR(JNIEnv *env, jclass c, jint a0, jstring a1, jstring a2, jstring a3, jstring a4, jstring a5, jstring a6, jobject a7) {
    FORWARD_OBJECT("com/calvodex/winhost/VMNativeHandler", "performFLR", "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lcom/calvodex/rmp/virtual/NativeException;)Ljava/lang/String;", a0, a1, a2, a3, a4, a5, a6, a7);
}

JNIEXPORT jboolean JNICALL Java_com_calvodex_rmp_virtual_VMNativeHandler_unmountDrives(JNIEnv *env, jclass c, jobject a0) {
    FORWARD_BOOLEAN("com/calvodex/winhost/VMNativeHandler", "unmountDrives", "(Lcom/calvodex/rmp/virtual/NativeException;)Z", a0);
}

JNIEXPORT jstring JNICALL Java_com_calvodex_rmp_virtual_VMNativeHandler_performSyntheticMigration(JNIEnv *env, jclass c, jobject a0, jstring a1, jobject a2, jstring a3, jobject a4, jobject a5, jobject a6, jobject a7, jobject a8, jobject a9) {
    FORWARD_OBJECT("com/calvodex/winhost/VMNativeHandler", "performSyntheticMigration", "(Ljava/util/Hashtable;Ljava/lang/String;Ljava/util/Hashtable;Ljava/lang/String;Ljava/util/ArrayList;Ljava/util/ArrayList;Ljava/util/Hashtable;Lcom/calvodex/rmp/virtual/NativeException;Lcom/calvodex/rmp/virtual/progressbar/diskreadwrite/DiskReadWriteProgress;Lcom/calvodex/rmp/virtual/DiskReadWriteControl;)Ljava/lang/String;", a0, a1, a2, a3, a4, a5, a6, a7, a8, a9);
}

JNIEXPORT jstring JNICALL Java_com_calvodex_rmp_virtual_VMNativeHandler_readRegistry(JNIEnv *env, jclass c, jobject a0, jstring a1, jstring a2, jstring a3, jobject a4) {
    FORWARD_OBJECT("com/calvodex/winhost/VMNativeHandler", "readRegistry", "(Ljava/util/Properties;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lcom/calvodex/rmp/virtual/NativeException;)Ljava/lang/String;", a0, a1, a2, a3, a4);
}
