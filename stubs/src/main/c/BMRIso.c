/* Stands in for the Windows library BMRIso (com.calvodex.rmp.jni.BMRIso): only BMRIso.loadIsoLibrary loads
   it, and nothing calls that or BMRIso's native methods, so the library holds no function. */
#include "standin.h"
#include "com_calvodex_rmp_jni_BMRIso.h"
