/* Stands in for the Windows library HVNativeHandler (HVNativeHandler): each function forwards to the static Java
   method of the same name on com.calvodex.winhost.HVNativeHandler, where the stand-in's work is done. */
#include "standin.h"
#include "com_calvodex_rmp_virtual_HVNativeHandler.h"

JNIEXPORT jint JNICALL Java_com_calvodex_rmp_virtual_HVNativeHandler_jNIinstallandstartHypervdriver(JNIEnv *env, jclass c, jstring a0, jstring a1, jstring a2, jstring a3, jstring a4) {
    FORWARD_INT("com/calvodex/winhost/HVNativeHandler", "jNIinstallandstartHypervdriver", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I", a0, a1, a2, a3, a4);
}

JNIEXPORT jint JNICALL Java_com_calvodex_rmp_virtual_HVNativeHandler_jNIdoCBToperationsforschedule(JNIEnv *env, jclass c, jstring a0, jstring a1, jstring a2, jstring a3, jstring a4, jstring a5) {
    FORWARD_INT("com/calvodex/winhost/HVNativeHandler", "jNIdoCBToperationsforschedule", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I", a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jobject JNICALL Java_com_calvodex_rmp_virtual_HVNativeHandler_jNIHyperVBackup(JNIEnv *env, jclass c, jstring a0, jstring a1, jstring a2, jstring a3, jstring a4, jstring a5, jstring a6, jstring a7, jstring a8, jstring a9, jstring a10) {
    FORWARD_OBJECT("com/calvodex/winhost/HVNativeHandler", "jNIHyperVBackup", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/util/Properties;", a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10);
}

JNIEXPORT jobject JNICALL Java_com_calvodex_rmp_virtual_HVNativeHandler_jNIHyperVRestore(JNIEnv *env, jclass c, jstring a0, jstring a1, jstring a2, jstring a3, jstring a4, jstring a5, jstring a6, jstring a7, jstring a8, jstring a9, jstring a10, jstring a11, jstring a12, jstring a13, jstring a14, jstring a15, jstring a16, jstring a17) {
    FORWARD_OBJECT("com/calvodex/winhost/HVNativeHandler", "jNIHyperVRestore", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/util/Properties;", a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13, a14, a15, a16, a17);
}

JNIEXPORT jobject JNICALL Java_com_calvodex_rmp_virtual_HVNativeHandler_jNIHyperVHealthCheck(JNIEnv *env, jclass c, jstring a0, jstring a1, jstring a2, jstring a3, jstring a4, jstring a5) {
    FORWARD_OBJECT("com/calvodex/winhost/HVNativeHandler", "jNIHyperVHealthCheck", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/util/Properties;", a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jobject JNICALL Java_com_calvodex_rmp_virtual_HVNativeHandler_jNIcopyVMfilesfromVSSSnapshot(JNIEnv *env, jclass c, jstring a0, jstring a1, jstring a2, jstring a3, jstring a4, jstring a5, jstring a6, jstring a7, jstring a8, jstring a9, jstring a10, jstring a11, jstring a12, jstring a13) {
    FORWARD_OBJECT("com/calvodex/winhost/HVNativeHandler", "jNIcopyVMfilesfromVSSSnapshot", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/util/Properties;", a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13);
}

JNIEXPORT jint JNICALL Java_com_calvodex_rmp_virtual_HVNativeHandler_zlibHandler(JNIEnv *env, jclass c, jstring a0, jstring a1, jstring a2, jstring a3, jstring a4, jstring a5, jstring a6, jstring a7) {
    FORWARD_INT("com/calvodex/winhost/HVNativeHandler", "zlibHandler", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I", a0, a1, a2, a3, a4, a5, a6, a7);
}

JNIEXPORT jstring JNICALL Java_com_calvodex_rmp_virtual_HVNativeHandler_attachOrDetachVHD(JNIEnv *env, jclass c, jstring a0, jstring a1) {
    FORWARD_OBJECT("com/calvodex/winhost/HVNativeHandler", "attachOrDetachVHD", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", a0, a1);
}
