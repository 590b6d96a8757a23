/* Stands in for the Windows library ADSNativeHandler (ADSNativeHandler): each function forwards to the static Java
   method of the same name on com.calvodex.winhost.ADSNativeHandler, where the stand-in's work is done. */
#include "standin.h"
#include "com_calvodex_ads_fw_jni_ADSNativeHandler.h"

JNIEXPORT jobject JNICALL Java_com_calvodex_ads_fw_jni_ADSNativeHandler_getDomainDetails(JNIEnv *env, jclass c, jobject a0) {
    FORWARD_OBJECT("com/calvodex/winhost/ADSNativeHandler", "getDomainDetails", "(Ljava/util/Properties;)Ljava/util/Properties;", a0);
}

JNIEXPORT jobject JNICALL Java_com_calvodex_ads_fw_jni_ADSNativeHandler_GetDCName(JNIEnv *env, jclass c, jstring a0) {
    FORWARD_OBJECT("com/calvodex/winhost/ADSNativeHandler", "GetDCName", "(Ljava/lang/String;)Ljava/util/ArrayList;", a0);
}

JNIEXPORT jobject JNICALL Java_com_calvodex_ads_fw_jni_ADSNativeHandler_DomainUserADAuth(JNIEnv *env, jclass c, jstring a0, jstring a1, jstring a2, jstring a3) {
    FORWARD_OBJECT("com/calvodex/winhost/ADSNativeHandler", "DomainUserADAuth", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/util/Properties;", a0, a1, a2, a3);
}

JNIEXPORT jint JNICALL Java_com_calvodex_ads_fw_jni_ADSNativeHandler_getTimezone(JNIEnv *env, jclass c) {
    FORWARD_INT("com/calvodex/winhost/ADSNativeHandler", "getTimezone", "()I");
}

JNIEXPORT jboolean JNICALL Java_com_calvodex_ads_fw_jni_ADSNativeHandler_pingIP(JNIEnv *env, jclass c, jstring a0) {
    FORWARD_BOOLEAN("com/calvodex/winhost/ADSNativeHandler", "pingIP", "(Ljava/lang/String;)Z", a0);
}

JNIEXPORT void JNICALL Java_com_calvodex_ads_fw_jni_ADSNativeHandler_forceReplicate(JNIEnv *env, jclass c, jobject a0, jstring a1, jstring a2) {
    FORWARD_VOID("com/calvodex/winhost/ADSNativeHandler", "forceReplicate", "(Ljava/util/Properties;Ljava/lang/String;Ljava/lang/String;)V", a0, a1, a2);
}

JNIEXPORT jboolean JNICALL Java_com_calvodex_ads_fw_jni_ADSNativeHandler_preservePropertyOnDelete(JNIEnv *env, jclass c, jobject a0, jstring a1, jstring a2, jboolean a3) {
    FORWARD_BOOLEAN("com/calvodex/winhost/ADSNativeHandler", "preservePropertyOnDelete", "(Ljava/util/Properties;Ljava/lang/String;Ljava/lang/String;Z)Z", a0, a1, a2, a3);
}

JNIEXPORT jobject JNICALL Java_com_calvodex_ads_fw_jni_ADSNativeHandler_executeADQuery__Ljava_util_Properties_2_3Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2(JNIEnv *env, jclass c, jobject a0, jobjectArray a1, jstring a2, jstring a3) {
    FORWARD_OBJECT("com/calvodex/winhost/ADSNativeHandler", "executeADQuery", "(Ljava/util/Properties;[Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/util/ArrayList;", a0, a1, a2, a3);
}

JNIEXPORT jobject JNICALL Java_com_calvodex_ads_fw_jni_ADSNativeHandler_executeADQuery__Ljava_lang_String_2_3Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2(JNIEnv *env, jclass c, jstring a0, jobjectArray a1, jstring a2, jstring a3) {
    FORWARD_OBJECT("com/calvodex/winhost/ADSNativeHandler", "executeADQuery", "(Ljava/lang/String;[Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/util/ArrayList;", a0, a1, a2, a3);
}

JNIEXPORT jint JNICALL Java_com_calvodex_ads_fw_jni_ADSNativeHandler_getObjectCount(JNIEnv *env, jclass c, jobject a0, jstring a1, jstring a2, jstring a3) {
    FORWARD_INT("com/calvodex/winhost/ADSNativeHandler", "getObjectCount", "(Ljava/util/Properties;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I", a0, a1, a2, a3);
}

JNIEXPORT jobject JNICALL Java_com_calvodex_ads_fw_jni_ADSNativeHandler_getObjectsWithOutListener(JNIEnv *env, jclass c, jobject a0, jstring a1, jobject a2, jstring a3) {
    FORWARD_OBJECT("com/calvodex/winhost/ADSNativeHandler", "getObjectsWithOutListener", "(Ljava/util/Properties;Ljava/lang/String;Ljava/util/ArrayList;Ljava/lang/String;)Ljava/util/ArrayList;", a0, a1, a2, a3);
}

JNIEXPORT jobject JNICALL Java_com_calvodex_ads_fw_jni_ADSNativeHandler_getObjectFromGUID(JNIEnv *env, jclass c, jobject a0, jstring a1, jobject a2) {
    FORWARD_OBJECT("com/calvodex/winhost/ADSNativeHandler", "getObjectFromGUID", "(Ljava/util/Properties;Ljava/lang/String;Ljava/util/ArrayList;)Ljava/util/Properties;", a0, a1, a2);
}

JNIEXPORT jobject JNICALL Java_com_calvodex_ads_fw_jni_ADSNativeHandler_GetDeletedObjectsWithOutListener(JNIEnv *env, jclass c, jobject a0, jobject a1, jstring a2) {
    FORWARD_OBJECT("com/calvodex/winhost/ADSNativeHandler", "GetDeletedObjectsWithOutListener", "(Ljava/util/Properties;Ljava/util/ArrayList;Ljava/lang/String;)Ljava/util/ArrayList;", a0, a1, a2);
}

JNIEXPORT jobject JNICALL Java_com_calvodex_ads_fw_jni_ADSNativeHandler_getWindowsDirectory(JNIEnv *env, jclass c, jstring a0, jstring a1, jstring a2, jstring a3, jobjectArray a4, jstring a5, jstring a6, jint a7, jint a8) {
    FORWARD_OBJECT("com/calvodex/winhost/ADSNativeHandler", "getWindowsDirectory", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;[Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;II)Ljava/util/ArrayList;", a0, a1, a2, a3, a4, a5, a6, a7, a8);
}

JNIEXPORT jobject JNICALL Java_com_calvodex_ads_fw_jni_ADSNativeHandler_searchAndModifyUser(JNIEnv *env, jclass c, jobject a0, jstring a1, jstring a2, jstring a3, jobject a4, jobject a5, jobject a6, jobject a7, jobject a8) {
    FORWARD_OBJECT("com/calvodex/winhost/ADSNativeHandler", "searchAndModifyUser", "(Ljava/util/Properties;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/util/ArrayList;Ljava/util/ArrayList;Ljava/util/ArrayList;Ljava/util/ArrayList;Ljava/util/ArrayList;)Lcom/calvodex/ads/fw/ldap/ad/ADSADErrorHandler;", a0, a1, a2, a3, a4, a5, a6, a7, a8);
}

JNIEXPORT jobject JNICALL Java_com_calvodex_ads_fw_jni_ADSNativeHandler_searchAndModifyOU(JNIEnv *env, jclass c, jobject a0, jstring a1, jstring a2, jobject a3) {
    FORWARD_OBJECT("com/calvodex/winhost/ADSNativeHandler", "searchAndModifyOU", "(Ljava/util/Properties;Ljava/lang/String;Ljava/lang/String;Ljava/util/ArrayList;)Lcom/calvodex/ads/fw/ldap/ad/ADSADErrorHandler;", a0, a1, a2, a3);
}

JNIEXPORT jobject JNICALL Java_com_calvodex_ads_fw_jni_ADSNativeHandler_searchAndModifyContact(JNIEnv *env, jclass c, jobject a0, jstring a1, jstring a2, jobject a3, jobject a4) {
    FORWARD_OBJECT("com/calvodex/winhost/ADSNativeHandler", "searchAndModifyContact", "(Ljava/util/Properties;Ljava/lang/String;Ljava/lang/String;Ljava/util/ArrayList;Ljava/util/ArrayList;)Lcom/calvodex/ads/fw/ldap/ad/ADSADErrorHandler;", a0, a1, a2, a3, a4);
}

JNIEXPORT jobject JNICALL Java_com_calvodex_ads_fw_jni_ADSNativeHandler_searchAndModifyComputer(JNIEnv *env, jclass c, jobject a0, jstring a1, jstring a2, jobject a3, jobject a4) {
    FORWARD_OBJECT("com/calvodex/winhost/ADSNativeHandler", "searchAndModifyComputer", "(Ljava/util/Properties;Ljava/lang/String;Ljava/lang/String;Ljava/util/ArrayList;Ljava/util/ArrayList;)Lcom/calvodex/ads/fw/ldap/ad/ADSADErrorHandler;", a0, a1, a2, a3, a4);
}

JNIEXPORT jobject JNICALL Java_com_calvodex_ads_fw_jni_ADSNativeHandler_searchAndModifyGroup(JNIEnv *env, jclass c, jobject a0, jstring a1, jstring a2, jobject a3, jobject a4) {
    FORWARD_OBJECT("com/calvodex/winhost/ADSNativeHandler", "searchAndModifyGroup", "(Ljava/util/Properties;Ljava/lang/String;Ljava/lang/String;Ljava/util/ArrayList;Ljava/util/ArrayList;)Lcom/calvodex/ads/fw/ldap/ad/ADSADErrorHandler;", a0, a1, a2, a3, a4);
}

JNIEXPORT jobject JNICALL Java_com_calvodex_ads_fw_jni_ADSNativeHandler_searchAndModifyDnsNode(JNIEnv *env, jclass c, jobject a0, jstring a1, jstring a2, jobject a3, jobject a4) {
    FORWARD_OBJECT("com/calvodex/winhost/ADSNativeHandler", "searchAndModifyDnsNode", "(Ljava/util/Properties;Ljava/lang/String;Ljava/lang/String;Ljava/util/ArrayList;Ljava/util/ArrayList;)Lcom/calvodex/ads/fw/ldap/ad/ADSADErrorHandler;", a0, a1, a2, a3, a4);
}

JNIEXPORT jobject JNICALL Java_com_calvodex_ads_fw_jni_ADSNativeHandler_searchAndModifyDnsZone(JNIEnv *env, jclass c, jobject a0, jstring a1, jstring a2, jobject a3, jobject a4) {
    FORWARD_OBJECT("com/calvodex/winhost/ADSNativeHandler", "searchAndModifyDnsZone", "(Ljava/util/Properties;Ljava/lang/String;Ljava/lang/String;Ljava/util/ArrayList;Ljava/util/ArrayList;)Lcom/calvodex/ads/fw/ldap/ad/ADSADErrorHandler;", a0, a1, a2, a3, a4);
}

JNIEXPORT jobject JNICALL Java_com_calvodex_ads_fw_jni_ADSNativeHandler_searchAndModifyDynamicDLGroup(JNIEnv *env, jclass c, jobject a0, jstring a1, jstring a2, jobject a3, jobject a4) {
    FORWARD_OBJECT("com/calvodex/winhost/ADSNativeHandler", "searchAndModifyDynamicDLGroup", "(Ljava/util/Properties;Ljava/lang/String;Ljava/lang/String;Ljava/util/ArrayList;Ljava/util/ArrayList;)Lcom/calvodex/ads/fw/ldap/ad/ADSADErrorHandler;", a0, a1, a2, a3, a4);
}

JNIEXPORT jobject JNICALL Java_com_calvodex_ads_fw_jni_ADSNativeHandler_moveObject(JNIEnv *env, jclass c, jobject a0, jstring a1, jstring a2) {
    FORWARD_OBJECT("com/calvodex/winhost/ADSNativeHandler", "moveObject", "(Ljava/util/Properties;Ljava/lang/String;Ljava/lang/String;)Lcom/calvodex/ads/fw/ldap/ad/ADSADErrorHandler;", a0, a1, a2);
}

JNIEXPORT jobject JNICALL Java_com_calvodex_ads_fw_jni_ADSNativeHandler_modifyFullName(JNIEnv *env, jclass c, jobject a0, jstring a1, jstring a2, jboolean a3) {
    FORWARD_OBJECT("com/calvodex/winhost/ADSNativeHandler", "modifyFullName", "(Ljava/util/Properties;Ljava/lang/String;Ljava/lang/String;Z)Ljava/lang/Long;", a0, a1, a2, a3);
}

JNIEXPORT jobject JNICALL Java_com_calvodex_ads_fw_jni_ADSNativeHandler_deleteObject(JNIEnv *env, jclass c, jobject a0, jstring a1) {
    FORWARD_OBJECT("com/calvodex/winhost/ADSNativeHandler", "deleteObject", "(Ljava/util/Properties;Ljava/lang/String;)Lcom/calvodex/ads/fw/ldap/ad/ADSADErrorHandler;", a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_calvodex_ads_fw_jni_ADSNativeHandler_restoreDeletedObject(JNIEnv *env, jclass c, jobject a0, jstring a1, jstring a2) {
    FORWARD_LONG("com/calvodex/winhost/ADSNativeHandler", "restoreDeletedObject", "(Ljava/util/Properties;Ljava/lang/String;Ljava/lang/String;)J", a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_calvodex_ads_fw_jni_ADSNativeHandler_addOU(JNIEnv *env, jclass c, jobject a0, jstring a1, jstring a2, jstring a3) {
    FORWARD_LONG("com/calvodex/winhost/ADSNativeHandler", "addOU", "(Ljava/util/Properties;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)J", a0, a1, a2, a3);
}

JNIEXPORT jlong JNICALL Java_com_calvodex_ads_fw_jni_ADSNativeHandler_addUser(JNIEnv *env, jclass c, jobject a0, jstring a1, jstring a2, jstring a3, jstring a4, jobject a5, jstring a6) {
    FORWARD_LONG("com/calvodex/winhost/ADSNativeHandler", "addUser", "(Ljava/util/Properties;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/util/ArrayList;Ljava/lang/String;)J", a0, a1, a2, a3, a4, a5, a6);
}

JNIEXPORT jlong JNICALL Java_com_calvodex_ads_fw_jni_ADSNativeHandler_addComputer(JNIEnv *env, jclass c, jobject a0, jstring a1, jstring a2, jstring a3, jstring a4) {
    FORWARD_LONG("com/calvodex/winhost/ADSNativeHandler", "addComputer", "(Ljava/util/Properties;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)J", a0, a1, a2, a3, a4);
}

JNIEXPORT jlong JNICALL Java_com_calvodex_ads_fw_jni_ADSNativeHandler_addContact(JNIEnv *env, jclass c, jobject a0, jstring a1, jstring a2) {
    FORWARD_LONG("com/calvodex/winhost/ADSNativeHandler", "addContact", "(Ljava/util/Properties;Ljava/lang/String;Ljava/lang/String;)J", a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_calvodex_ads_fw_jni_ADSNativeHandler_addGroup(JNIEnv *env, jclass c, jobject a0, jstring a1, jstring a2, jobject a3) {
    FORWARD_LONG("com/calvodex/winhost/ADSNativeHandler", "addGroup", "(Ljava/util/Properties;Ljava/lang/String;Ljava/lang/String;Ljava/util/ArrayList;)J", a0, a1, a2, a3);
}
