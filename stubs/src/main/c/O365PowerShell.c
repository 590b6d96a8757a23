/* Stands in for the PowerShell library of PSNativeHandler, built as libO365PowerShell.so and loaded by
   com.calvodex.winhost.PowerShellLoader (the DLL_LOADER integration parameter): each function forwards to
   the static Java method of the same name on com.calvodex.winhost.PSNativeHandler, where the stand-in's
   work is done. */
#include "standin.h"
#include "com_calvodex_o365_server_powershell_PSNativeHandler.h"

JNIEXPORT void JNICALL Java_com_calvodex_o365_server_powershell_PSNativeHandler_executePSCommand(JNIEnv *env, jclass c, jstring a0, jobject a1) {
    FORWARD_VOID("com/calvodex/winhost/PSNativeHandler", "executePSCommand", "(Ljava/lang/String;Lcom/calvodex/o365/server/powershell/NativeException;)V", a0, a1);
}

JNIEXPORT jobject JNICALL Java_com_calvodex_o365_server_powershell_PSNativeHandler_executePSObjectCommand(JNIEnv *env, jclass c, jstring a0, jobjectArray a1, jobject a2) {
    FORWARD_OBJECT("com/calvodex/winhost/PSNativeHandler", "executePSObjectCommand", "(Ljava/lang/String;[Ljava/lang/String;Lcom/calvodex/o365/server/powershell/NativeException;)Ljava/util/List;", a0, a1, a2);
}

JNIEXPORT jboolean JNICALL Java_com_calvodex_o365_server_powershell_PSNativeHandler_hasInternetConnection(JNIEnv *env, jclass c, jobject a0) {
    FORWARD_BOOLEAN("com/calvodex/winhost/PSNativeHandler", "hasInternetConnection", "(Lcom/calvodex/o365/server/powershell/NativeException;)Z", a0);
}

JNIEXPORT void JNICALL Java_com_calvodex_o365_server_powershell_PSNativeHandler_executeMSOnlineCommandAsync(JNIEnv *env, jclass c, jstring a0, jobjectArray a1, jobject a2, jstring a3, jobject a4, jobject a5) {
    FORWARD_VOID("com/calvodex/winhost/PSNativeHandler", "executeMSOnlineCommandAsync", "(Ljava/lang/String;[Ljava/lang/String;Ljava/util/Properties;Ljava/lang/String;Lcom/calvodex/o365/server/powershell/NativeException;Lcom/calvodex/o365/server/powershell/NativeListener;)V", a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jobject JNICALL Java_com_calvodex_o365_server_powershell_PSNativeHandler_executeMSOnlineCommandSyncList(JNIEnv *env, jclass c, jstring a0, jobjectArray a1, jobject a2, jstring a3, jobject a4) {
    FORWARD_OBJECT("com/calvodex/winhost/PSNativeHandler", "executeMSOnlineCommandSyncList", "(Ljava/lang/String;[Ljava/lang/String;Ljava/util/Properties;Ljava/lang/String;Lcom/calvodex/o365/server/powershell/NativeException;)Ljava/util/List;", a0, a1, a2, a3, a4);
}

JNIEXPORT jobject JNICALL Java_com_calvodex_o365_server_powershell_PSNativeHandler_executeMSOnlineCommandSyncHashTable(JNIEnv *env, jclass c, jstring a0, jobjectArray a1, jobject a2, jstring a3, jobject a4) {
    FORWARD_OBJECT("com/calvodex/winhost/PSNativeHandler", "executeMSOnlineCommandSyncHashTable", "(Ljava/lang/String;[Ljava/lang/String;Ljava/util/Properties;Ljava/lang/String;Lcom/calvodex/o365/server/powershell/NativeException;)Ljava/util/Hashtable;", a0, a1, a2, a3, a4);
}

JNIEXPORT void JNICALL Java_com_calvodex_o365_server_powershell_PSNativeHandler_rmvMSOnlineRunSpaceCache(JNIEnv *env, jclass c, jobject a0, jstring a1, jobject a2) {
    FORWARD_VOID("com/calvodex/winhost/PSNativeHandler", "rmvMSOnlineRunSpaceCache", "(Ljava/util/Properties;Ljava/lang/String;Lcom/calvodex/o365/server/powershell/NativeException;)V", a0, a1, a2);
}

JNIEXPORT void JNICALL Java_com_calvodex_o365_server_powershell_PSNativeHandler_stopMsolOperation(JNIEnv *env, jclass c, jobject a0, jstring a1, jobject a2) {
    FORWARD_VOID("com/calvodex/winhost/PSNativeHandler", "stopMsolOperation", "(Ljava/util/Properties;Ljava/lang/String;Lcom/calvodex/o365/server/powershell/NativeException;)V", a0, a1, a2);
}

JNIEXPORT jboolean JNICALL Java_com_calvodex_o365_server_powershell_PSNativeHandler_prepareMsolSession(JNIEnv *env, jclass c, jobject a0, jstring a1, jobject a2) {
    FORWARD_BOOLEAN("com/calvodex/winhost/PSNativeHandler", "prepareMsolSession", "(Ljava/util/Properties;Ljava/lang/String;Lcom/calvodex/o365/server/powershell/NativeException;)Z", a0, a1, a2);
}

JNIEXPORT void JNICALL Java_com_calvodex_o365_server_powershell_PSNativeHandler_executeExchangeCommandAsync(JNIEnv *env, jclass c, jstring a0, jobjectArray a1, jobject a2, jstring a3, jobject a4, jobject a5, jboolean a6) {
    FORWARD_VOID("com/calvodex/winhost/PSNativeHandler", "executeExchangeCommandAsync", "(Ljava/lang/String;[Ljava/lang/String;Ljava/util/Properties;Ljava/lang/String;Lcom/calvodex/o365/server/powershell/NativeException;Lcom/calvodex/o365/server/powershell/NativeListener;Z)V", a0, a1, a2, a3, a4, a5, a6);
}

JNIEXPORT jobject JNICALL Java_com_calvodex_o365_server_powershell_PSNativeHandler_executeExchangeCommandSyncList(JNIEnv *env, jclass c, jstring a0, jobjectArray a1, jobject a2, jstring a3, jobject a4, jboolean a5) {
    FORWARD_OBJECT("com/calvodex/winhost/PSNativeHandler", "executeExchangeCommandSyncList", "(Ljava/lang/String;[Ljava/lang/String;Ljava/util/Properties;Ljava/lang/String;Lcom/calvodex/o365/server/powershell/NativeException;Z)Ljava/util/List;", a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jobject JNICALL Java_com_calvodex_o365_server_powershell_PSNativeHandler_executeExchangeCommandSyncHashTable(JNIEnv *env, jclass c, jstring a0, jobjectArray a1, jobject a2, jstring a3, jobject a4, jboolean a5) {
    FORWARD_OBJECT("com/calvodex/winhost/PSNativeHandler", "executeExchangeCommandSyncHashTable", "(Ljava/lang/String;[Ljava/lang/String;Ljava/util/Properties;Ljava/lang/String;Lcom/calvodex/o365/server/powershell/NativeException;Z)Ljava/util/Hashtable;", a0, a1, a2, a3, a4, a5);
}

JNIEXPORT void JNICALL Java_com_calvodex_o365_server_powershell_PSNativeHandler_rmvExchangeRunSpaceCache(JNIEnv *env, jclass c, jobject a0, jstring a1, jobject a2) {
    FORWARD_VOID("com/calvodex/winhost/PSNativeHandler", "rmvExchangeRunSpaceCache", "(Ljava/util/Properties;Ljava/lang/String;Lcom/calvodex/o365/server/powershell/NativeException;)V", a0, a1, a2);
}

JNIEXPORT void JNICALL Java_com_calvodex_o365_server_powershell_PSNativeHandler_stopExchangeOperation(JNIEnv *env, jclass c, jobject a0, jstring a1, jobject a2) {
    FORWARD_VOID("com/calvodex/winhost/PSNativeHandler", "stopExchangeOperation", "(Ljava/util/Properties;Ljava/lang/String;Lcom/calvodex/o365/server/powershell/NativeException;)V", a0, a1, a2);
}

JNIEXPORT jboolean JNICALL Java_com_calvodex_o365_server_powershell_PSNativeHandler_prepareExchangeSession(JNIEnv *env, jclass c, jobject a0, jstring a1, jobject a2, jboolean a3) {
    FORWARD_BOOLEAN("com/calvodex/winhost/PSNativeHandler", "prepareExchangeSession", "(Ljava/util/Properties;Ljava/lang/String;Lcom/calvodex/o365/server/powershell/NativeException;Z)Z", a0, a1, a2, a3);
}

JNIEXPORT jobject JNICALL Java_com_calvodex_o365_server_powershell_PSNativeHandler_checkInstallRequirements(JNIEnv *env, jclass c, jobject a0) {
    FORWARD_OBJECT("com/calvodex/winhost/PSNativeHandler", "checkInstallRequirements", "(Lcom/calvodex/o365/server/powershell/NativeException;)Ljava/util/List;", a0);
}

JNIEXPORT jboolean JNICALL Java_com_calvodex_o365_server_powershell_PSNativeHandler_authenticateO365User(JNIEnv *env, jclass c, jobject a0, jstring a1, jobject a2, jboolean a3, jboolean a4) {
    FORWARD_BOOLEAN("com/calvodex/winhost/PSNativeHandler", "authenticateO365User", "(Ljava/util/Properties;Ljava/lang/String;Lcom/calvodex/o365/server/powershell/NativeException;ZZ)Z", a0, a1, a2, a3, a4);
}

JNIEXPORT void JNICALL Java_com_calvodex_o365_server_powershell_PSNativeHandler_executeAzureADCommandAsync(JNIEnv *env, jclass c, jstring a0, jobjectArray a1, jobject a2, jstring a3, jobject a4, jobject a5) {
    FORWARD_VOID("com/calvodex/winhost/PSNativeHandler", "executeAzureADCommandAsync", "(Ljava/lang/String;[Ljava/lang/String;Ljava/util/Properties;Ljava/lang/String;Lcom/calvodex/o365/server/powershell/NativeException;Lcom/calvodex/o365/server/powershell/NativeListener;)V", a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jobject JNICALL Java_com_calvodex_o365_server_powershell_PSNativeHandler_executeAzureADCommandSyncList(JNIEnv *env, jclass c, jstring a0, jobjectArray a1, jobject a2, jstring a3, jobject a4) {
    FORWARD_OBJECT("com/calvodex/winhost/PSNativeHandler", "executeAzureADCommandSyncList", "(Ljava/lang/String;[Ljava/lang/String;Ljava/util/Properties;Ljava/lang/String;Lcom/calvodex/o365/server/powershell/NativeException;)Ljava/util/List;", a0, a1, a2, a3, a4);
}

JNIEXPORT jobject JNICALL Java_com_calvodex_o365_server_powershell_PSNativeHandler_executeAzureADCommandSyncHashTable(JNIEnv *env, jclass c, jstring a0, jobjectArray a1, jobject a2, jstring a3, jobject a4) {
    FORWARD_OBJECT("com/calvodex/winhost/PSNativeHandler", "executeAzureADCommandSyncHashTable", "(Ljava/lang/String;[Ljava/lang/String;Ljava/util/Properties;Ljava/lang/String;Lcom/calvodex/o365/server/powershell/NativeException;)Ljava/util/Hashtable;", a0, a1, a2, a3, a4);
}

JNIEXPORT void JNICALL Java_com_calvodex_o365_server_powershell_PSNativeHandler_rmvAzureADRunSpaceCache(JNIEnv *env, jclass c, jobject a0, jstring a1, jobject a2) {
    FORWARD_VOID("com/calvodex/winhost/PSNativeHandler", "rmvAzureADRunSpaceCache", "(Ljava/util/Properties;Ljava/lang/String;Lcom/calvodex/o365/server/powershell/NativeException;)V", a0, a1, a2);
}

JNIEXPORT void JNICALL Java_com_calvodex_o365_server_powershell_PSNativeHandler_stopAzureADOperation(JNIEnv *env, jclass c, jobject a0, jstring a1, jobject a2) {
    FORWARD_VOID("com/calvodex/winhost/PSNativeHandler", "stopAzureADOperation", "(Ljava/util/Properties;Ljava/lang/String;Lcom/calvodex/o365/server/powershell/NativeException;)V", a0, a1, a2);
}

JNIEXPORT jboolean JNICALL Java_com_calvodex_o365_server_powershell_PSNativeHandler_prepareAzureADSession(JNIEnv *env, jclass c, jobject a0, jstring a1, jobject a2) {
    FORWARD_BOOLEAN("com/calvodex/winhost/PSNativeHandler", "prepareAzureADSession", "(Ljava/util/Properties;Ljava/lang/String;Lcom/calvodex/o365/server/powershell/NativeException;)Z", a0, a1, a2);
}

JNIEXPORT void JNICALL Java_com_calvodex_o365_server_powershell_PSNativeHandler_executeSkypeCommandAsync(JNIEnv *env, jclass c, jstring a0, jobjectArray a1, jobject a2, jstring a3, jobject a4, jobject a5, jboolean a6) {
    FORWARD_VOID("com/calvodex/winhost/PSNativeHandler", "executeSkypeCommandAsync", "(Ljava/lang/String;[Ljava/lang/String;Ljava/util/Properties;Ljava/lang/String;Lcom/calvodex/o365/server/powershell/NativeException;Lcom/calvodex/o365/server/powershell/NativeListener;Z)V", a0, a1, a2, a3, a4, a5, a6);
}

JNIEXPORT jobject JNICALL Java_com_calvodex_o365_server_powershell_PSNativeHandler_executeSkypeCommandSyncList(JNIEnv *env, jclass c, jstring a0, jobjectArray a1, jobject a2, jstring a3, jobject a4, jboolean a5) {
    FORWARD_OBJECT("com/calvodex/winhost/PSNativeHandler", "executeSkypeCommandSyncList", "(Ljava/lang/String;[Ljava/lang/String;Ljava/util/Properties;Ljava/lang/String;Lcom/calvodex/o365/server/powershell/NativeException;Z)Ljava/util/List;", a0, a1, a2, a3, a4, a5);
}

JNIEXPORT void JNICALL Java_com_calvodex_o365_server_powershell_PSNativeHandler_rmvSkypeRunSpaceCache(JNIEnv *env, jclass c, jobject a0, jstring a1, jobject a2) {
    FORWARD_VOID("com/calvodex/winhost/PSNativeHandler", "rmvSkypeRunSpaceCache", "(Ljava/util/Properties;Ljava/lang/String;Lcom/calvodex/o365/server/powershell/NativeException;)V", a0, a1, a2);
}

JNIEXPORT void JNICALL Java_com_calvodex_o365_server_powershell_PSNativeHandler_stopSkypeOperation(JNIEnv *env, jclass c, jobject a0, jstring a1, jobject a2) {
    FORWARD_VOID("com/calvodex/winhost/PSNativeHandler", "stopSkypeOperation", "(Ljava/util/Properties;Ljava/lang/String;Lcom/calvodex/o365/server/powershell/NativeException;)V", a0, a1, a2);
}

JNIEXPORT jboolean JNICALL Java_com_calvodex_o365_server_powershell_PSNativeHandler_prepareSkypeSession(JNIEnv *env, jclass c, jobject a0, jstring a1, jobject a2, jboolean a3) {
    FORWARD_BOOLEAN("com/calvodex/winhost/PSNativeHandler", "prepareSkypeSession", "(Ljava/util/Properties;Ljava/lang/String;Lcom/calvodex/o365/server/powershell/NativeException;Z)Z", a0, a1, a2, a3);
}
