/*
 * Stand-in for the native SDK library libBeldazaSDKjni (the real one is not in this project).
 * Shared declarations of the C files in stubs/native: the native objects behind the Java
 * handles (their address is kept in each handle's long field _ptr) and a few JNI helpers.
 * No JNI reference is kept between calls: classes and fields are looked up per call, so the
 * library works in whatever class loader loaded it.
 */
#ifndef STAND_IN_H
#define STAND_IN_H

#include <jni.h>
#include <stdint.h>

/* com.beldaza.rf.Packet */
typedef struct {
    int pid;
    int64_t addr;
    int command;
    int counter;
} sp_packet;

/* com.beldaza.rf.Frame: the packets it carries */
typedef struct {
    int count;
    sp_packet *packets;
} sp_frame;

/* com.beldaza.content.SimpleIPLocator */
typedef struct {
    char *ip;
    char *password;
    char *rhost;
    int rport;
    int protocol;
    int timeout;
    int lock;
    int gateway;
} sp_locator;

/* Codes of com.beldaza.devices.SimpleIPException */
enum { SP_UNKNOWN = 0, SP_CONNECTION_LOST, SP_RESPONSE_LOST, SP_WRONG_PASSWORD, SP_BUSY,
       SP_CLOSED, SP_DATA_LIMIT, SP_TIMEOUT, SP_NONE = 255 };

static inline jfieldID sp_ptr_field(JNIEnv *env, jobject obj)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID f = (*env)->GetFieldID(env, cls, "_ptr", "J");
    (*env)->DeleteLocalRef(env, cls);
    return f;
}

/* The native object of a handle, or NULL for a null handle. */
static inline void *sp_get_ptr(JNIEnv *env, jobject obj)
{
    jfieldID f;
    if (obj == NULL)
        return NULL;
    f = sp_ptr_field(env, obj);
    return f ? (void *)(intptr_t)(*env)->GetLongField(env, obj, f) : NULL;
}

/* Clears the handle's field and returns what it held. */
static inline void *sp_take_ptr(JNIEnv *env, jobject obj)
{
    jfieldID f = sp_ptr_field(env, obj);
    void *p;
    if (f == NULL)
        return NULL;
    p = (void *)(intptr_t)(*env)->GetLongField(env, obj, f);
    (*env)->SetLongField(env, obj, f, 0);
    return p;
}

/* rf.c: a new Java Packet holding a copy of p (NULL with an exception pending on failure). */
jobject sp_new_packet(JNIEnv *env, const sp_packet *p);
/* net.c: throws com.beldaza.devices.SimpleIPException(code). */
void sp_throw(JNIEnv *env, int code);

#endif
