/*
 * A small stand-in for the native library orbwebm2m (the Orbweb M2M tunnel SDK), written for this
 * project from its callers. Each native method of com.zenvivio.m2m.TunnelAPIs that the project
 * uses calls the static Java method of the same name in standin.OrbwebM2M (stubs/java/standin),
 * which does the work; the methods that report back to TunnelAPIs also get the calling
 * TunnelAPIs object.
 */
#include <jni.h>
#include <stdarg.h>

#define API "Lcom/zenvivio/m2m/TunnelAPIs;"
#define STR "Ljava/lang/String;"

static jclass find(JNIEnv *env, const char *name, const char *sig, jmethodID *m)
{
    jclass cls = (*env)->FindClass(env, "standin/OrbwebM2M");
    if (cls != NULL)
        *m = (*env)->GetStaticMethodID(env, cls, name, sig);
    return cls != NULL && *m != NULL ? cls : NULL;
}

/* On a missing class or method the Java exception stays pending and is thrown on return. */
static jint callInt(JNIEnv *env, const char *name, const char *sig, ...)
{
    jmethodID m;
    jclass cls = find(env, name, sig, &m);
    jint r = -1;
    va_list ap;
    if (cls != NULL) {
        va_start(ap, sig);
        r = (*env)->CallStaticIntMethodV(env, cls, m, ap);
        va_end(ap);
    }
    return r;
}

static jstring callString(JNIEnv *env, const char *name, const char *sig, ...)
{
    jmethodID m;
    jclass cls = find(env, name, sig, &m);
    jstring r = NULL;
    va_list ap;
    if (cls != NULL) {
        va_start(ap, sig);
        r = (jstring) (*env)->CallStaticObjectMethodV(env, cls, m, ap);
        va_end(ap);
    }
    return r;
}

JNIEXPORT jint JNICALL Java_com_zenvivio_m2m_TunnelAPIs_setConfigType(JNIEnv *env, jobject self, jint type)
{
    return callInt(env, "setConfigType", "(I)I", type);
}

JNIEXPORT jint JNICALL Java_com_zenvivio_m2m_TunnelAPIs_startConnHost(JNIEnv *env, jobject self,
        jint timeout, jstring sid, jstring rdz)
{
    return callInt(env, "startConnHost", "(I" STR STR ")I", timeout, sid, rdz);
}

JNIEXPORT jstring JNICALL Java_com_zenvivio_m2m_TunnelAPIs_startConnClient(JNIEnv *env, jobject self,
        jint timeout, jstring sid, jstring rdz)
{
    return callString(env, "startConnClient", "(" API "I" STR STR ")" STR, self, timeout, sid, rdz);
}

JNIEXPORT jint JNICALL Java_com_zenvivio_m2m_TunnelAPIs_stopConnHost(JNIEnv *env, jobject self, jstring sid)
{
    return callInt(env, "stopConnHost", "(" STR ")I", sid);
}

JNIEXPORT jint JNICALL Java_com_zenvivio_m2m_TunnelAPIs_stopConnClient(JNIEnv *env, jobject self, jstring id)
{
    return callInt(env, "stopConnClient", "(" API STR ")I", self, id);
}

JNIEXPORT jint JNICALL Java_com_zenvivio_m2m_TunnelAPIs_addClientPortMapping(JNIEnv *env, jobject self,
        jstring id, jint local, jint remote)
{
    return callInt(env, "addClientPortMapping", "(" STR "II)I", id, local, remote);
}

JNIEXPORT jint JNICALL Java_com_zenvivio_m2m_TunnelAPIs_delClientPortMapping(JNIEnv *env, jobject self,
        jstring id, jint local)
{
    return callInt(env, "delClientPortMapping", "(" STR "I)I", id, local);
}

JNIEXPORT jint JNICALL Java_com_zenvivio_m2m_TunnelAPIs_GetClientTunnelConnType(JNIEnv *env, jobject self, jstring id)
{
    return callInt(env, "GetClientTunnelConnType", "(" STR ")I", id);
}

JNIEXPORT jstring JNICALL Java_com_zenvivio_m2m_TunnelAPIs_GetClientTunnelPeerAddress(JNIEnv *env, jobject self,
        jstring id)
{
    return callString(env, "GetClientTunnelPeerAddress", "(" STR ")" STR, id);
}

JNIEXPORT jint JNICALL Java_com_zenvivio_m2m_TunnelAPIs_startHostLan(JNIEnv *env, jobject self, jstring sid)
{
    return callInt(env, "startHostLan", "(" STR ")I", sid);
}

JNIEXPORT jstring JNICALL Java_com_zenvivio_m2m_TunnelAPIs_startClientLan(JNIEnv *env, jobject self,
        jobjectArray sids)
{
    return callString(env, "startClientLan", "([" STR ")" STR, sids);
}

JNIEXPORT jint JNICALL Java_com_zenvivio_m2m_TunnelAPIs_stopLan(JNIEnv *env, jobject self)
{
    return callInt(env, "stopLan", "()I");
}

JNIEXPORT jstring JNICALL Java_com_zenvivio_m2m_TunnelAPIs_getM2MVersion(JNIEnv *env, jobject self)
{
    return callString(env, "getM2MVersion", "()" STR);
}
