/* Stands in for the Windows library ADSDomainDiscovery (DomainNativeImpl): each function forwards to the static Java
   method of the same name on com.calvodex.winhost.ADSNativeHandler, where the stand-in's work is done. */
#include "standin.h"
#include "com_calvodex_ads_fw_discovery_ad_domain_DomainNativeImpl.h"

JNIEXPORT jobject JNICALL Java_com_calvodex_ads_fw_discovery_ad_domain_DomainNativeImpl_getDomainDetails(JNIEnv *env, jobject self, jobject a0) {
    FORWARD_OBJECT("com/calvodex/winhost/ADSNativeHandler", "getDomainDetails", "(Ljava/util/Properties;)Ljava/util/Properties;", a0);
}
