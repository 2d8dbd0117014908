/*
 * Stand-in for the native SDK library libBeldazaSDKjni: com.beldaza.devices.SimpleIP, AirSend
 * and SimpleIPException. An AirSend talks over TCP to the box at its locator's IP (IPv4 or IPv6),
 * port $AIRSEND_DEVICE_PORT or 33863: each operation opens a connection, sends one line
 *     <password as hex, "-" if empty> <COMMAND> [arguments]
 * reads one line, "OK [values]" or "ERR <SimpleIPException code>", and closes. Packets travel as
 * pid:address:command:counter (decimal). Commands: OPEN, TEMP (Kelvin), LUX, WRITE <repetitions>
 * <packet>..., READ (answers the packets heard, if any), PUT <packet>, GET <index> (answers
 * nothing past the end), SIZE. stubs/device/DeviceStandIn.java is the box on the other side.
 */
#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <inttypes.h>
#include <netinet/in.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>
#include "stand_in.h"

#define SP_DEFAULT_PORT 33863
#define SP_MAX_REPLY 65536
#define SP_OK (-1)

typedef struct {
    char *ip;
    char *password;
    int timeout;
    volatile int open;
} sp_airsend;

void sp_throw(JNIEnv *env, int code)
{
    jclass cls = (*env)->FindClass(env, "com/beldaza/devices/SimpleIPException");
    jmethodID init;
    jobject e;
    if (cls == NULL)
        return;
    init = (*env)->GetMethodID(env, cls, "<init>", "(I)V");
    if (init != NULL) {
        e = (*env)->NewObject(env, cls, init, code);
        if (e != NULL)
            (*env)->Throw(env, (jthrowable)e);
    }
    (*env)->DeleteLocalRef(env, cls);
}

static int device_port(void)
{
    const char *s = getenv("AIRSEND_DEVICE_PORT");
    int port = s ? atoi(s) : 0;
    return (port > 0 && port < 65536) ? port : SP_DEFAULT_PORT;
}

static int connect_to(const sp_airsend *d, int *fd_out)
{
    struct sockaddr_storage ss;
    socklen_t len;
    struct pollfd pfd;
    struct timeval tv;
    int fd, r, err = 0;
    socklen_t elen = sizeof(err);

    memset(&ss, 0, sizeof(ss));
    if (d->ip == NULL)
        return SP_CONNECTION_LOST;
    if (inet_pton(AF_INET, d->ip, &((struct sockaddr_in *)&ss)->sin_addr) == 1) {
        ((struct sockaddr_in *)&ss)->sin_family = AF_INET;
        ((struct sockaddr_in *)&ss)->sin_port = htons(device_port());
        len = sizeof(struct sockaddr_in);
    } else if (inet_pton(AF_INET6, d->ip, &((struct sockaddr_in6 *)&ss)->sin6_addr) == 1) {
        ((struct sockaddr_in6 *)&ss)->sin6_family = AF_INET6;
        ((struct sockaddr_in6 *)&ss)->sin6_port = htons(device_port());
        len = sizeof(struct sockaddr_in6);
    } else {
        return SP_CONNECTION_LOST;
    }

    fd = socket(ss.ss_family, SOCK_STREAM | SOCK_CLOEXEC | SOCK_NONBLOCK, 0);
    if (fd < 0)
        return SP_CONNECTION_LOST;
    r = connect(fd, (struct sockaddr *)&ss, len);
    if (r < 0 && errno == EINPROGRESS) {
        pfd.fd = fd;
        pfd.events = POLLOUT;
        do
            r = poll(&pfd, 1, d->timeout);
        while (r < 0 && errno == EINTR);
        if (r == 0) {
            close(fd);
            return SP_TIMEOUT;
        }
        if (r < 0 || getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &elen) < 0 || err != 0) {
            close(fd);
            return err == ETIMEDOUT ? SP_TIMEOUT : SP_CONNECTION_LOST;
        }
    } else if (r < 0) {
        close(fd);
        return SP_CONNECTION_LOST;
    }
    fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) & ~O_NONBLOCK);
    tv.tv_sec = d->timeout / 1000;
    tv.tv_usec = (d->timeout % 1000) * 1000;
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
    setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof(tv));
    *fd_out = fd;
    return SP_OK;
}

static int io_error(void)
{
    return (errno == EAGAIN || errno == EWOULDBLOCK) ? SP_TIMEOUT : SP_CONNECTION_LOST;
}

/* Sends "<password> <request>\n" and reads the reply line. SP_OK with *values (to free: what
 * follows "OK ", maybe "") or a SimpleIPException code. */
static int exchange(const sp_airsend *d, const char *request, char **values)
{
    const char *pw = d->password ? d->password : "";
    size_t pwlen = strlen(pw), len = 0, cap = 256, i;
    char *out, *in, *p;
    int fd, code;
    ssize_t r;

    *values = NULL;
    out = malloc(2 * pwlen + strlen(request) + 4);
    if (out == NULL)
        return SP_UNKNOWN;
    for (i = 0; i < pwlen; i++)
        sprintf(out + 2 * i, "%02x", (unsigned char)pw[i]);
    sprintf(out + 2 * pwlen, "%s %s\n", pwlen ? "" : "-", request);

    code = connect_to(d, &fd);
    if (code != SP_OK) {
        free(out);
        return code;
    }
    for (p = out, len = strlen(out); len > 0; p += r, len -= r) {
        r = send(fd, p, len, MSG_NOSIGNAL);
        if (r < 0 && errno == EINTR) {
            r = 0;
        } else if (r < 0) {
            code = io_error();
            free(out);
            close(fd);
            return code;
        }
    }
    free(out);

    in = malloc(cap);
    len = 0;
    code = SP_OK;
    while (in != NULL) {
        if (len + 1 >= cap) {
            char *bigger = cap < SP_MAX_REPLY ? realloc(in, cap *= 2) : NULL;
            if (bigger == NULL) {
                code = SP_DATA_LIMIT;
                break;
            }
            in = bigger;
        }
        r = recv(fd, in + len, cap - 1 - len, 0);
        if (r < 0 && errno == EINTR)
            continue;
        if (r < 0) {
            code = io_error();
            break;
        }
        if (r == 0) {
            code = SP_RESPONSE_LOST;
            break;
        }
        in[len + r] = 0;
        p = memchr(in + len, '\n', r);
        len += r;
        if (p != NULL) {
            *p = 0;
            if (p > in && p[-1] == '\r')
                p[-1] = 0;
            break;
        }
    }
    close(fd);
    if (in == NULL)
        return SP_UNKNOWN;
    if (code == SP_OK) {
        if (strncmp(in, "OK", 2) == 0 && (in[2] == 0 || in[2] == ' ')) {
            memmove(in, in + (in[2] ? 3 : 2), strlen(in + (in[2] ? 3 : 2)) + 1);
            *values = in;
            return SP_OK;
        }
        code = strncmp(in, "ERR ", 4) == 0 ? atoi(in + 4) : SP_RESPONSE_LOST;
        if (code < 0 || code > SP_TIMEOUT)
            code = SP_UNKNOWN;
    }
    free(in);
    return code;
}

/* Runs a request on an open handle: the reply's values (to free) or NULL with an exception. */
static char *request(JNIEnv *env, jobject self, const char *req)
{
    sp_airsend *d = sp_get_ptr(env, self);
    char *values;
    int code;
    if (d == NULL || !d->open) {
        sp_throw(env, SP_CLOSED);
        return NULL;
    }
    code = exchange(d, req, &values);
    if (code != SP_OK) {
        sp_throw(env, code);
        return NULL;
    }
    return values;
}

static int parse_packet(const char *s, sp_packet *p)
{
    return sscanf(s, "%d:%" SCNd64 ":%d:%d", &p->pid, &p->addr, &p->command, &p->counter) == 4;
}

static void append_packet(char *s, const sp_packet *p)
{
    sprintf(s + strlen(s), " %d:%" PRId64 ":%d:%d", p->pid, p->addr, p->command, p->counter);
}

#define PACKET_TEXT 64

/* SimpleIP */

JNIEXPORT void JNICALL Java_com_beldaza_devices_SimpleIP_cpp_1delete(JNIEnv *env, jobject self, jlong ptr)
{
    sp_airsend *d = (sp_airsend *)(intptr_t)ptr;
    if (d != NULL) {
        free(d->ip);
        free(d->password);
        free(d);
    }
}

JNIEXPORT jboolean JNICALL Java_com_beldaza_devices_SimpleIP_isOpen(JNIEnv *env, jobject self)
{
    sp_airsend *d = sp_get_ptr(env, self);
    return d != NULL && d->open;
}

JNIEXPORT void JNICALL Java_com_beldaza_devices_SimpleIP_close(JNIEnv *env, jobject self)
{
    sp_airsend *d = sp_get_ptr(env, self);
    if (d != NULL)
        d->open = 0;
}

/* AirSend */

JNIEXPORT jlong JNICALL Java_com_beldaza_devices_AirSend_cpp_1new(JNIEnv *env, jclass cls, jobject locator)
{
    sp_locator *l = sp_get_ptr(env, locator);
    sp_airsend *d;
    if (l == NULL)
        return 0;
    d = calloc(1, sizeof(*d));
    if (d == NULL)
        return 0;
    d->ip = l->ip ? strdup(l->ip) : NULL;
    d->password = l->password ? strdup(l->password) : NULL;
    d->timeout = l->timeout > 0 ? l->timeout : 3000;
    return (jlong)(intptr_t)d;
}

/* Checks the password with the box; true at once if already open. */
JNIEXPORT jboolean JNICALL Java_com_beldaza_devices_AirSend_open__(JNIEnv *env, jobject self)
{
    sp_airsend *d = sp_get_ptr(env, self);
    char *values;
    int code;
    if (d == NULL) {
        sp_throw(env, SP_CLOSED);
        return JNI_FALSE;
    }
    if (d->open)
        return JNI_TRUE;
    code = exchange(d, "OPEN", &values);
    if (code != SP_OK) {
        sp_throw(env, code);
        return JNI_FALSE;
    }
    free(values);
    d->open = 1;
    return JNI_TRUE;
}

JNIEXPORT jdouble JNICALL Java_com_beldaza_devices_AirSend_readTemperature(JNIEnv *env, jobject self)
{
    char *values = request(env, self, "TEMP");
    double kelvin;
    if (values == NULL)
        return 0;
    kelvin = strtod(values, NULL);
    free(values);
    return kelvin;
}

JNIEXPORT jint JNICALL Java_com_beldaza_devices_AirSend_readIlluminance(JNIEnv *env, jobject self)
{
    char *values = request(env, self, "LUX");
    int lux;
    if (values == NULL)
        return 0;
    lux = atoi(values);
    free(values);
    return lux;
}

/* The box transmits each packet of the frame, count times. */
JNIEXPORT jboolean JNICALL Java_com_beldaza_devices_AirSend_write__Lcom_beldaza_rf_Frame_2I(JNIEnv *env,
        jobject self, jobject frame, jint count)
{
    sp_frame *f = sp_get_ptr(env, frame);
    char *req, *values;
    int i;
    if (f == NULL || f->count == 0)
        return JNI_FALSE;
    req = malloc(32 + (size_t)f->count * PACKET_TEXT);
    if (req == NULL)
        return JNI_FALSE;
    sprintf(req, "WRITE %d", count);
    for (i = 0; i < f->count; i++)
        append_packet(req, &f->packets[i]);
    values = request(env, self, req);
    free(req);
    if (values == NULL)
        return JNI_FALSE;
    free(values);
    return JNI_TRUE;
}

/* Fills the frame with what the box heard since the last read; true if anything was. */
JNIEXPORT jboolean JNICALL Java_com_beldaza_devices_AirSend_read__Lcom_beldaza_rf_Frame_2Z(JNIEnv *env,
        jobject self, jobject frame, jboolean highSpeed)
{
    sp_frame *f = sp_get_ptr(env, frame);
    char *values, *tok, *save = NULL;
    sp_packet *packets = NULL, p;
    int n = 0;
    if (f == NULL) {
        sp_throw(env, SP_UNKNOWN);
        return JNI_FALSE;
    }
    values = request(env, self, "READ");
    if (values == NULL)
        return JNI_FALSE;
    for (tok = strtok_r(values, " ", &save); tok; tok = strtok_r(NULL, " ", &save)) {
        sp_packet *more;
        if (!parse_packet(tok, &p))
            continue;
        more = realloc(packets, (n + 1) * sizeof(sp_packet));
        if (more == NULL)
            break;
        packets = more;
        packets[n++] = p;
    }
    free(values);
    free(f->packets);
    f->packets = packets;
    f->count = n;
    return n > 0;
}

/* Stores the packet in the box (the box then owns its counter). */
JNIEXPORT jboolean JNICALL Java_com_beldaza_devices_AirSend_storePut(JNIEnv *env, jobject self, jobject val)
{
    sp_packet *p = sp_get_ptr(env, val);
    char req[16 + PACKET_TEXT] = "PUT";
    char *values;
    if (p == NULL)
        return JNI_FALSE;
    append_packet(req, p);
    values = request(env, self, req);
    if (values == NULL)
        return JNI_FALSE;
    free(values);
    return JNI_TRUE;
}

/* Fills val with the store entry at index; false past the end. */
JNIEXPORT jboolean JNICALL Java_com_beldaza_devices_AirSend_storeGet__ILcom_beldaza_rf_Packet_2(
        JNIEnv *env, jobject self, jint index, jobject val)
{
    sp_packet *p = sp_get_ptr(env, val), got;
    char req[32], *values;
    int ok;
    if (p == NULL)
        return JNI_FALSE;
    sprintf(req, "GET %d", index);
    values = request(env, self, req);
    if (values == NULL)
        return JNI_FALSE;
    ok = parse_packet(values, &got);
    free(values);
    if (ok)
        *p = got;
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_beldaza_devices_AirSend_storeSize(JNIEnv *env, jobject self)
{
    char *values = request(env, self, "SIZE");
    int n;
    if (values == NULL)
        return 0;
    n = atoi(values);
    free(values);
    return n;
}

/* SimpleIPException */

JNIEXPORT jlong JNICALL Java_com_beldaza_devices_SimpleIPException_cpp_1new(JNIEnv *env, jclass cls, jint code)
{
    jint *c = malloc(sizeof(*c));
    if (c != NULL)
        *c = code;
    return (jlong)(intptr_t)c;
}

JNIEXPORT void JNICALL Java_com_beldaza_devices_SimpleIPException_finalize(JNIEnv *env, jobject self)
{
    free(sp_take_ptr(env, self));
}

JNIEXPORT jint JNICALL Java_com_beldaza_devices_SimpleIPException_getCode(JNIEnv *env, jobject self)
{
    jint *c = sp_get_ptr(env, self);
    return c ? *c : SP_NONE;
}

JNIEXPORT jstring JNICALL Java_com_beldaza_devices_SimpleIPException_toString(JNIEnv *env, jclass cls, jint code)
{
    static const char *texts[] = {
        "Unknown error", "Connection lost", "Response lost", "Wrong password", "Device busy",
        "Connection closed", "Data size limit reached", "Timeout"
    };
    const char *text = "No error";
    if (code >= SP_UNKNOWN && code <= SP_TIMEOUT)
        text = texts[code];
    else if (code != SP_NONE)
        text = texts[SP_UNKNOWN];
    return (*env)->NewStringUTF(env, text);
}
