/*
 * Stand-in for the native SDK library libBeldazaSDKjni: com.beldaza.content.SimpleIPLocator
 * (where a box is and its password, from a URL such as sp://PASSWORD@IP?timeout=9000&gw=y) and
 * the helpers of com.beldaza.tools that the app calls (IPAddress, Hexadecimal).
 */
#include <arpa/inet.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include "stand_in.h"

#define SP_DEFAULT_TIMEOUT 3000

/* A copy of an IPv4 or IPv6 address without its brackets, or NULL if s is not one. */
static char *ip_dup(const char *s, size_t len)
{
    unsigned char buf[16];
    char *ip;
    if (len >= 2 && s[0] == '[' && s[len - 1] == ']') {
        s++;
        len -= 2;
    }
    ip = strndup(s, len);
    if (ip != NULL && inet_pton(AF_INET, ip, buf) != 1 && inet_pton(AF_INET6, ip, buf) != 1) {
        free(ip);
        ip = NULL;
    }
    return ip;
}

static int yes(const char *v, size_t len)
{
    return len > 0 && (v[0] == 'y' || v[0] == 'Y' || v[0] == '1' || v[0] == 't' || v[0] == 'T');
}

/* [scheme://][password@]host[:port][/path][?timeout=MS&gw=y|n&lock=y|n] */
static void parse_url(sp_locator *l, const char *url)
{
    const char *s = strstr(url, "://");
    const char *host, *at, *q, *end;
    size_t alen, hlen;

    s = s ? s + 3 : url;
    /* the password runs to the last '@': the app puts it in unescaped */
    at = strrchr(s, '@');
    if (at != NULL) {
        l->password = strndup(s, at - s);
        host = at + 1;
    } else {
        host = s;
    }
    alen = strcspn(host, "/?#");
    hlen = alen;
    if (hlen > 0 && host[0] == '[') {
        const char *close = memchr(host, ']', hlen);
        if (close != NULL)
            l->ip = ip_dup(host, close + 1 - host);
    } else {
        const char *colon = memchr(host, ':', hlen);
        /* one colon ends the host (a port follows); more make a bare IPv6 address */
        if (colon != NULL && memchr(colon + 1, ':', host + hlen - colon - 1) == NULL)
            hlen = colon - host;
        l->ip = ip_dup(host, hlen);
    }

    q = strchr(host + alen, '?');
    while (q != NULL) {
        const char *key = q + 1, *eq;
        size_t klen;
        q = strchr(key, '&');
        end = q ? q : key + strcspn(key, "#");
        eq = memchr(key, '=', end - key);
        if (eq == NULL)
            continue;
        klen = eq - key;
        eq++;
        if (klen == 7 && strncasecmp(key, "timeout", 7) == 0)
            l->timeout = atoi(eq);
        else if (klen == 2 && strncasecmp(key, "gw", 2) == 0)
            l->gateway = yes(eq, end - eq);
        else if (klen == 4 && strncasecmp(key, "lock", 4) == 0)
            l->lock = yes(eq, end - eq);
    }
}

static char *jdup(JNIEnv *env, jstring s)
{
    const char *c;
    char *r;
    if (s == NULL)
        return NULL;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c == NULL)
        return NULL;
    r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static jstring jstr(JNIEnv *env, const char *s)
{
    return s ? (*env)->NewStringUTF(env, s) : NULL;
}

static sp_locator *locator_new(void)
{
    sp_locator *l = calloc(1, sizeof(*l));
    if (l != NULL)
        l->timeout = SP_DEFAULT_TIMEOUT;
    return l;
}

JNIEXPORT jlong JNICALL Java_com_beldaza_content_SimpleIPLocator_cpp_1new__(JNIEnv *env, jclass cls)
{
    return (jlong)(intptr_t)locator_new();
}

JNIEXPORT jlong JNICALL Java_com_beldaza_content_SimpleIPLocator_cpp_1new__Ljava_lang_String_2(
        JNIEnv *env, jclass cls, jstring url)
{
    sp_locator *l = locator_new();
    char *u = jdup(env, url);
    if (l != NULL && u != NULL)
        parse_url(l, u);
    free(u);
    return (jlong)(intptr_t)l;
}

JNIEXPORT void JNICALL Java_com_beldaza_content_SimpleIPLocator_finalize(JNIEnv *env, jobject self)
{
    sp_locator *l = sp_take_ptr(env, self);
    if (l != NULL) {
        free(l->ip);
        free(l->password);
        free(l->rhost);
        free(l);
    }
}

#define LOCATOR(env, self, fail) sp_locator *l = sp_get_ptr(env, self); if (l == NULL) return fail

JNIEXPORT jstring JNICALL Java_com_beldaza_content_SimpleIPLocator_getIp(JNIEnv *env, jobject self)
{
    LOCATOR(env, self, NULL);
    return jstr(env, l->ip);
}

/* null, or a text that is not an IP address, leaves no IP */
JNIEXPORT void JNICALL Java_com_beldaza_content_SimpleIPLocator_setIp__Ljava_lang_String_2(JNIEnv *env,
        jobject self, jstring ip)
{
    char *s;
    LOCATOR(env, self, );
    s = jdup(env, ip);
    free(l->ip);
    l->ip = s ? ip_dup(s, strlen(s)) : NULL;
    free(s);
}

JNIEXPORT jstring JNICALL Java_com_beldaza_content_SimpleIPLocator_getPassword(JNIEnv *env, jobject self)
{
    LOCATOR(env, self, NULL);
    return jstr(env, l->password);
}

JNIEXPORT void JNICALL Java_com_beldaza_content_SimpleIPLocator_setPassword__Ljava_lang_String_2(
        JNIEnv *env, jobject self, jstring password)
{
    LOCATOR(env, self, );
    free(l->password);
    l->password = jdup(env, password);
}

JNIEXPORT jstring JNICALL Java_com_beldaza_content_SimpleIPLocator_getRemoteHost(JNIEnv *env, jobject self)
{
    LOCATOR(env, self, NULL);
    return jstr(env, l->rhost);
}

JNIEXPORT void JNICALL Java_com_beldaza_content_SimpleIPLocator_setRemoteHost(JNIEnv *env,
        jobject self, jstring host)
{
    LOCATOR(env, self, );
    free(l->rhost);
    l->rhost = jdup(env, host);
}

JNIEXPORT jint JNICALL Java_com_beldaza_content_SimpleIPLocator_getRemotePort(JNIEnv *env, jobject self)
{
    LOCATOR(env, self, 0);
    return l->rport;
}

JNIEXPORT void JNICALL Java_com_beldaza_content_SimpleIPLocator_setRemotePort(JNIEnv *env,
        jobject self, jint port)
{
    LOCATOR(env, self, );
    l->rport = port;
}

JNIEXPORT jint JNICALL Java_com_beldaza_content_SimpleIPLocator_getProtocol(JNIEnv *env, jobject self)
{
    LOCATOR(env, self, 0);
    return l->protocol;
}

JNIEXPORT void JNICALL Java_com_beldaza_content_SimpleIPLocator_setProtocol(JNIEnv *env,
        jobject self, jint proto)
{
    LOCATOR(env, self, );
    l->protocol = proto;
}

JNIEXPORT jint JNICALL Java_com_beldaza_content_SimpleIPLocator_getTimeout(JNIEnv *env, jobject self)
{
    LOCATOR(env, self, 0);
    return l->timeout;
}

JNIEXPORT void JNICALL Java_com_beldaza_content_SimpleIPLocator_setTimeout(JNIEnv *env,
        jobject self, jint timeout)
{
    LOCATOR(env, self, );
    l->timeout = timeout;
}

JNIEXPORT jboolean JNICALL Java_com_beldaza_content_SimpleIPLocator_getGateway(JNIEnv *env, jobject self)
{
    LOCATOR(env, self, JNI_FALSE);
    return l->gateway ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_beldaza_content_SimpleIPLocator_setGateway(JNIEnv *env,
        jobject self, jboolean gateway)
{
    LOCATOR(env, self, );
    l->gateway = gateway;
}

JNIEXPORT jboolean JNICALL Java_com_beldaza_content_SimpleIPLocator_getLock(JNIEnv *env, jobject self)
{
    LOCATOR(env, self, JNI_FALSE);
    return l->lock ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_beldaza_content_SimpleIPLocator_setLock(JNIEnv *env,
        jobject self, jboolean lock)
{
    LOCATOR(env, self, );
    l->lock = lock;
}

/* IPAddress */

static int is_family(JNIEnv *env, jstring ip, int family, unsigned char *buf)
{
    const char *s;
    int ok;
    if (ip == NULL)
        return 0;
    s = (*env)->GetStringUTFChars(env, ip, NULL);
    if (s == NULL)
        return 0;
    ok = inet_pton(family, s, buf) == 1;
    (*env)->ReleaseStringUTFChars(env, ip, s);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_com_beldaza_tools_IPAddress_isV4__Ljava_lang_String_2(JNIEnv *env,
        jclass cls, jstring ip)
{
    unsigned char buf[16];
    return is_family(env, ip, AF_INET, buf) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_beldaza_tools_IPAddress_isV6__Ljava_lang_String_2(JNIEnv *env,
        jclass cls, jstring ip)
{
    unsigned char buf[16];
    return is_family(env, ip, AF_INET6, buf) ? JNI_TRUE : JNI_FALSE;
}

/* 4 bytes for IPv4, 16 for IPv6; IllegalArgumentException for anything else */
JNIEXPORT jbyteArray JNICALL Java_com_beldaza_tools_IPAddress_toBytes(JNIEnv *env, jclass cls, jstring ip)
{
    unsigned char buf[16];
    jsize n;
    jbyteArray r;
    if (is_family(env, ip, AF_INET, buf))
        n = 4;
    else if (is_family(env, ip, AF_INET6, buf))
        n = 16;
    else {
        jclass e = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
        if (e != NULL)
            (*env)->ThrowNew(env, e, "not an IP address");
        return NULL;
    }
    r = (*env)->NewByteArray(env, n);
    if (r != NULL)
        (*env)->SetByteArrayRegion(env, r, 0, n, (const jbyte *)buf);
    return r;
}

/* Hexadecimal */

/* lowercase, two digits a byte: {10, 11} gives "0a0b" */
JNIEXPORT jstring JNICALL Java_com_beldaza_tools_Hexadecimal_fromBytes(JNIEnv *env, jclass cls,
        jbyteArray bytes)
{
    static const char digits[] = "0123456789abcdef";
    jsize n, i;
    jbyte *b;
    char *s;
    jstring r = NULL;
    if (bytes == NULL)
        return NULL;
    n = (*env)->GetArrayLength(env, bytes);
    s = malloc(2 * (size_t)n + 1);
    b = (*env)->GetByteArrayElements(env, bytes, NULL);
    if (s != NULL && b != NULL) {
        for (i = 0; i < n; i++) {
            s[2 * i] = digits[((unsigned char)b[i]) >> 4];
            s[2 * i + 1] = digits[b[i] & 0xf];
        }
        s[2 * n] = 0;
        r = (*env)->NewStringUTF(env, s);
    }
    if (b != NULL)
        (*env)->ReleaseByteArrayElements(env, bytes, b, JNI_ABORT);
    free(s);
    return r;
}
