/*
 * Stand-in for the native SDK library libBeldazaSDKjni: com.beldaza.rf.Packet and
 * com.beldaza.rf.Frame, and the table of the RF protocols that Packet's Protocol_* constants name.
 */
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/random.h>
#include <time.h>
#include "stand_in.h"

typedef struct {
    const char *name;
    int id;
    int counter;   /* rolling code: the remote sends a counter that the receiver checks */
    int bits;      /* width of the source address */
} sp_protocol;

static const sp_protocol protocols[] = {
    { "PT2262",   0x0328, 0, 12 },
    { "EV1527",   0x0320, 0, 20 },
    { "EV1527_1", 0x0321, 0, 20 },
    { "OTI",      0x0330, 0, 24 },
    { "DOOYA",    0x0340, 0, 28 },
    { "MTH",      0x1333, 0, 24 },
    { "RFY",      0x3660, 1, 24 },
    { "ASA",      0x3661, 1, 24 },
    { "V2E",      0x3380, 1, 28 },
    { "B12",      0x1308, 0, 12 },
    { "B12_1",    0x1309, 0, 12 },
    { "GT7000",   0x1310, 0, 20 },
    { "B24",      0x1320, 0, 24 },
    { "WSR",      0x6390, 1, 24 },
    { "EQT",      0x1340, 0, 20 },
    { "GSA",      0x1370, 1, 28 },
    { "HCTEL",    0x1350, 1, 28 },
    { "X10",      0x0530, 0, 8 },
    { "EVF",      0x0550, 0, 20 },
    { "DIO",      0x0570, 0, 26 },
    { "AVD",      0x3360, 0, 24 },
    { "BLYP0",    0x3363, 1, 24 },
    { "ATR",      0x0520, 0, 16 },
    { "FLOR",     0x2360, 1, 24 },
    { "FLOX",     0x2361, 1, 24 },
    /* 25456, which RemoteCaptureAddView keeps with its counter stored as "mac" */
    { "MAC",      0x6370, 0, 32 },
};

static const sp_protocol *find_protocol(int id)
{
    size_t i;
    for (i = 0; i < sizeof(protocols) / sizeof(protocols[0]); i++)
        if (protocols[i].id == id)
            return &protocols[i];
    return NULL;
}

jobject sp_new_packet(JNIEnv *env, const sp_packet *p)
{
    jclass cls;
    jmethodID init;
    jobject obj = NULL;
    sp_packet *copy = malloc(sizeof(*copy));
    if (copy == NULL)
        return NULL;
    *copy = *p;
    cls = (*env)->FindClass(env, "com/beldaza/rf/Packet");
    if (cls != NULL) {
        init = (*env)->GetMethodID(env, cls, "<init>", "(J)V");
        if (init != NULL)
            obj = (*env)->NewObject(env, cls, init, (jlong)(intptr_t)copy);
        (*env)->DeleteLocalRef(env, cls);
    }
    if (obj == NULL)
        free(copy);
    return obj;
}

/* Packet */

JNIEXPORT jlong JNICALL Java_com_beldaza_rf_Packet_cpp_1new__IJII(JNIEnv *env, jclass cls,
        jint pid, jlong addr, jint command, jint counter)
{
    sp_packet *p = malloc(sizeof(*p));
    if (p == NULL)
        return 0;
    p->pid = pid;
    p->addr = addr;
    p->command = command;
    p->counter = counter;
    return (jlong)(intptr_t)p;
}

JNIEXPORT void JNICALL Java_com_beldaza_rf_Packet_finalize(JNIEnv *env, jobject self)
{
    free(sp_take_ptr(env, self));
}

JNIEXPORT jint JNICALL Java_com_beldaza_rf_Packet_getProtocolId__(JNIEnv *env, jobject self)
{
    sp_packet *p = sp_get_ptr(env, self);
    return p ? p->pid : 0;
}

JNIEXPORT jlong JNICALL Java_com_beldaza_rf_Packet_getSourceAddress(JNIEnv *env, jobject self)
{
    sp_packet *p = sp_get_ptr(env, self);
    return p ? p->addr : 0;
}

JNIEXPORT jint JNICALL Java_com_beldaza_rf_Packet_getCommand(JNIEnv *env, jobject self)
{
    sp_packet *p = sp_get_ptr(env, self);
    return p ? p->command : 0;
}

/* The value these protocols carry is their command. */
JNIEXPORT jint JNICALL Java_com_beldaza_rf_Packet_getValue(JNIEnv *env, jobject self)
{
    sp_packet *p = sp_get_ptr(env, self);
    return p ? p->command : 0;
}

JNIEXPORT jint JNICALL Java_com_beldaza_rf_Packet_getRollingCounter(JNIEnv *env, jobject self)
{
    sp_packet *p = sp_get_ptr(env, self);
    return p ? p->counter : 0;
}

JNIEXPORT jboolean JNICALL Java_com_beldaza_rf_Packet_hasCounter(JNIEnv *env, jclass cls, jint id)
{
    const sp_protocol *p = find_protocol(id);
    return p != NULL && p->counter;
}

JNIEXPORT jboolean JNICALL Java_com_beldaza_rf_Packet_isCopyable(JNIEnv *env, jclass cls, jint id)
{
    const sp_protocol *p = find_protocol(id);
    return p != NULL && !p->counter;
}

JNIEXPORT jstring JNICALL Java_com_beldaza_rf_Packet_getProtocolName(JNIEnv *env, jclass cls, jint id)
{
    const sp_protocol *p = find_protocol(id);
    return p ? (*env)->NewStringUTF(env, p->name) : NULL;
}

JNIEXPORT jint JNICALL Java_com_beldaza_rf_Packet_getProtocolId__Ljava_lang_String_2(JNIEnv *env,
        jclass cls, jstring name)
{
    const char *s;
    jint id = 0;
    size_t i;
    if (name == NULL)
        return 0;
    s = (*env)->GetStringUTFChars(env, name, NULL);
    if (s == NULL)
        return 0;
    for (i = 0; i < sizeof(protocols) / sizeof(protocols[0]); i++)
        if (strcasecmp(protocols[i].name, s) == 0)
            id = protocols[i].id;
    (*env)->ReleaseStringUTFChars(env, name, s);
    return id;
}

/* A random address, not 0, within the protocol's width; PT2262 ones have their two low bits
 * clear, as SwitchAddView computes them from the dip switches. 0 for an unknown protocol. */
JNIEXPORT jlong JNICALL Java_com_beldaza_rf_Packet_generateAddress(JNIEnv *env, jclass cls, jint id)
{
    const sp_protocol *p = find_protocol(id);
    uint64_t r, mask;
    if (p == NULL)
        return 0;
    mask = (p->bits >= 64) ? ~0ULL : ((1ULL << p->bits) - 1);
    if (p->id == 0x0328)
        mask &= ~3ULL;
    do {
        if (getrandom(&r, sizeof(r), 0) != sizeof(r))
            r = (uint64_t)time(NULL) * 6364136223846793005ULL + (uint64_t)clock();
        r &= mask;
    } while (r == 0);
    return (jlong)r;
}

/* Frame */

JNIEXPORT jlong JNICALL Java_com_beldaza_rf_Frame_cpp_1new__(JNIEnv *env, jclass cls)
{
    return (jlong)(intptr_t)calloc(1, sizeof(sp_frame));
}

JNIEXPORT jlong JNICALL Java_com_beldaza_rf_Frame_cpp_1new__Lcom_beldaza_rf_Packet_2(JNIEnv *env,
        jclass cls, jobject packet)
{
    sp_packet *p = sp_get_ptr(env, packet);
    sp_frame *f;
    if (p == NULL)
        return 0;
    f = calloc(1, sizeof(*f));
    if (f == NULL)
        return 0;
    f->packets = malloc(sizeof(sp_packet));
    if (f->packets == NULL) {
        free(f);
        return 0;
    }
    f->packets[0] = *p;
    f->count = 1;
    return (jlong)(intptr_t)f;
}

JNIEXPORT void JNICALL Java_com_beldaza_rf_Frame_cpp_1delete(JNIEnv *env, jobject self, jlong ptr)
{
    sp_frame *f = (sp_frame *)(intptr_t)ptr;
    if (f != NULL) {
        free(f->packets);
        free(f);
    }
}

JNIEXPORT jint JNICALL Java_com_beldaza_rf_Frame_getPacketCount(JNIEnv *env, jobject self)
{
    sp_frame *f = sp_get_ptr(env, self);
    return f ? f->count : 0;
}

JNIEXPORT jobject JNICALL Java_com_beldaza_rf_Frame_getPacket(JNIEnv *env, jobject self, jint index)
{
    sp_frame *f = sp_get_ptr(env, self);
    if (f == NULL || index < 0 || index >= f->count)
        return NULL;
    return sp_new_packet(env, &f->packets[index]);
}
