/* Stands in for the Windows library HVManagedNativeWin8 (HVManagedNative): each function forwards to the static Java
   method of the same name on com.calvodex.winhost.HVManagedNative, where the stand-in's work is done. */
#include "standin.h"
#include "com_calvodex_rmp_virtual_HVManagedNative.h"

JNIEXPORT jobject JNICALL Java_com_calvodex_rmp_virtual_HVManagedNative_getallHypervVMs(JNIEnv *env, jclass c, jstring a0, jstring a1, jstring a2, jstring a3) {
    FORWARD_OBJECT("com/calvodex/winhost/HVManagedNative", "getallHypervVMs", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/util/ArrayList;", a0, a1, a2, a3);
}

JNIEXPORT jstring JNICALL Java_com_calvodex_rmp_virtual_HVManagedNative_getVHDpathofVM(JNIEnv *env, jclass c, jstring a0, jstring a1, jstring a2, jstring a3) {
    FORWARD_OBJECT("com/calvodex/winhost/HVManagedNative", "getVHDpathofVM", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", a0, a1, a2, a3);
}

JNIEXPORT jobject JNICALL Java_com_calvodex_rmp_virtual_HVManagedNative_getRegistryDetails(JNIEnv *env, jclass c, jstring a0) {
    FORWARD_OBJECT("com/calvodex/winhost/HVManagedNative", "getRegistryDetails", "(Ljava/lang/String;)Ljava/util/ArrayList;", a0);
}

JNIEXPORT jstring JNICALL Java_com_calvodex_rmp_virtual_HVManagedNative_getVMIPAddress(JNIEnv *env, jclass c, jstring a0, jstring a1, jstring a2, jstring a3) {
    FORWARD_OBJECT("com/calvodex/winhost/HVManagedNative", "getVMIPAddress", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", a0, a1, a2, a3);
}

JNIEXPORT jint JNICALL Java_com_calvodex_rmp_virtual_HVManagedNative_jNIHyperVHealthCheck2016(JNIEnv *env, jclass c, jstring a0, jstring a1) {
    FORWARD_INT("com/calvodex/winhost/HVManagedNative", "jNIHyperVHealthCheck2016", "(Ljava/lang/String;Ljava/lang/String;)I", a0, a1);
}

JNIEXPORT void JNICALL Java_com_calvodex_rmp_virtual_HVManagedNative_jNIHVInitializeClassIDs(JNIEnv *env, jclass c) {
    FORWARD_VOID("com/calvodex/winhost/HVManagedNative", "jNIHVInitializeClassIDs", "()V");
}

JNIEXPORT jint JNICALL Java_com_calvodex_rmp_virtual_HVManagedNative_generateHashforBackupFiles(JNIEnv *env, jclass c, jstring a0, jstring a1, jstring a2, jstring a3) {
    FORWARD_INT("com/calvodex/winhost/HVManagedNative", "generateHashforBackupFiles", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I", a0, a1, a2, a3);
}
