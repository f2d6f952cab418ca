/*
 * Stand-in for libCastSdk-jni, the MiPlay cast native library that CastSdkLoader loads
 * for MiplayCastServerNativeProxy and MiplayCastClientNativeProxy. Written from those callers:
 * a cast server listens on 127.0.0.1 and sends each written frame (type, size, pts, bytes) over
 * TCP to the one client connected to it; the client hands every frame to Java in an array of
 * exactly its size. Connection events reach the proxies from the library's own threads.
 */
#include <jni.h>

#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define ERROR_UNKNOWN (-1)          /* MiPlayCastServerStateDescription.MiPlayCastServerErrorUnknown */
#define HEADER_SIZE 16              /* type (4), size (4), pts (8), big-endian */
#define MAX_FRAME (16 * 1024 * 1024)

typedef struct {
    JavaVM *vm;
    jobject proxy;
    jmethodID on_started, on_connected, on_disconnected, on_error, on_receive;
    int is_server;
    pthread_mutex_t lock;          /* guards peer_fd and paused */
    int listen_fd;
    int peer_fd;                   /* server: the connected client; client: its socket */
    int wake[2];                   /* written to end the thread */
    pthread_t thread;
    int running;
    uint32_t paused;               /* one bit per media type */
    struct sockaddr_in addr;
} Cast;

static Cast *cast_of(jlong handle) {
    return (Cast *) (intptr_t) handle;
}

static void call_void(Cast *c, JNIEnv *env, jmethodID method, ...) {
    va_list args;
    va_start(args, method);
    (*env)->CallVoidMethodV(env, c->proxy, method, args);
    va_end(args);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

/* 1 when fd is readable, 0 when the thread is asked to end, -1 on error. */
static int wait_readable(Cast *c, int fd) {
    struct pollfd fds[2] = {{fd, POLLIN, 0}, {c->wake[0], POLLIN, 0}};
    for (;;) {
        if (poll(fds, 2, -1) < 0) {
            if (errno == EINTR) continue;
            return -1;
        }
        if (fds[1].revents) return 0;
        if (fds[0].revents) return 1;
    }
}

/* 1 when len bytes were read, 0 when the peer is gone, -1 when the thread is asked to end. */
static int read_full(Cast *c, int fd, void *buf, size_t len) {
    size_t done = 0;
    while (done < len) {
        int r = wait_readable(c, fd);
        if (r <= 0) return r == 0 ? -1 : 0;
        ssize_t n = recv(fd, (char *) buf + done, len - done, 0);
        if (n < 0 && errno == EINTR) continue;
        if (n <= 0) return 0;
        done += (size_t) n;
    }
    return 1;
}

static JNIEnv *attach(Cast *c, const char *name) {
    JNIEnv *env = NULL;
    JavaVMAttachArgs args = {JNI_VERSION_1_6, (char *) name, NULL};
    (*c->vm)->AttachCurrentThreadAsDaemon(c->vm, (void **) &env, &args);
    return env;
}

static void set_peer(Cast *c, int fd) {
    pthread_mutex_lock(&c->lock);
    c->peer_fd = fd;
    pthread_mutex_unlock(&c->lock);
}

static void *server_loop(void *arg) {
    Cast *c = arg;
    JNIEnv *env = attach(c, "CastSdk-server");
    struct sockaddr_in local;
    socklen_t len = sizeof(local);
    getsockname(c->listen_fd, (struct sockaddr *) &local, &len);
    call_void(c, env, c->on_started, (jint) ntohs(local.sin_port));
    while (wait_readable(c, c->listen_fd) > 0) {
        int fd = accept(c->listen_fd, NULL, NULL);
        if (fd < 0) continue;
        struct timeval timeout = {10, 0};   /* a client that reads nothing for 10 s has gone */
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &timeout, sizeof(timeout));
        set_peer(c, fd);
        call_void(c, env, c->on_connected);
        char drain[256];
        int r;
        /* The client sends nothing: reading only tells when it goes away. */
        while ((r = wait_readable(c, fd)) > 0 && recv(fd, drain, sizeof(drain), 0) > 0) {
        }
        set_peer(c, -1);
        close(fd);
        if (r == 0) break;
        call_void(c, env, c->on_disconnected);
    }
    (*c->vm)->DetachCurrentThread(c->vm);
    return NULL;
}

static void *client_loop(void *arg) {
    Cast *c = arg;
    JNIEnv *env = attach(c, "CastSdk-client");
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd < 0 || connect(fd, (struct sockaddr *) &c->addr, sizeof(c->addr)) < 0) {
        int err = errno;
        if (fd >= 0) close(fd);
        call_void(c, env, c->on_error, (jint) ERROR_UNKNOWN, (jint) err);
        (*c->vm)->DetachCurrentThread(c->vm);
        return NULL;
    }
    set_peer(c, fd);
    call_void(c, env, c->on_connected);
    unsigned char header[HEADER_SIZE];
    int r;
    while ((r = read_full(c, fd, header, HEADER_SIZE)) > 0) {
        uint32_t type, size, pts_hi, pts_lo;
        memcpy(&type, header, 4);
        memcpy(&size, header + 4, 4);
        memcpy(&pts_hi, header + 8, 4);
        memcpy(&pts_lo, header + 12, 4);
        type = ntohl(type);
        size = ntohl(size);
        jlong pts = (jlong) (((uint64_t) ntohl(pts_hi) << 32) | ntohl(pts_lo));
        if (size > MAX_FRAME) { r = 0; break; }
        jbyteArray data = (*env)->NewByteArray(env, (jsize) size);
        jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
        r = read_full(c, fd, bytes, size);
        (*env)->ReleaseByteArrayElements(env, data, bytes, 0);
        if (r <= 0) break;
        pthread_mutex_lock(&c->lock);
        int deliver = type >= 32 || !(c->paused & (1u << type));
        pthread_mutex_unlock(&c->lock);
        if (deliver) {
            (*env)->CallIntMethod(env, c->proxy, c->on_receive, (jint) type, data, (jint) size, pts);
            if ((*env)->ExceptionCheck(env)) {
                (*env)->ExceptionDescribe(env);
                (*env)->ExceptionClear(env);
            }
        }
        (*env)->DeleteLocalRef(env, data);
    }
    set_peer(c, -1);
    close(fd);
    if (r == 0) call_void(c, env, c->on_disconnected);
    (*c->vm)->DetachCurrentThread(c->vm);
    return NULL;
}

static jlong create(JNIEnv *env, jobject proxy, int is_server) {
    Cast *c = calloc(1, sizeof(Cast));
    if (c == NULL) return 0;
    jclass cls = (*env)->GetObjectClass(env, proxy);
    (*env)->GetJavaVM(env, &c->vm);
    c->proxy = (*env)->NewGlobalRef(env, proxy);
    c->on_started = (*env)->GetMethodID(env, cls, "onStarted", "(I)V");
    c->on_connected = (*env)->GetMethodID(env, cls, "onConnected", "()V");
    c->on_disconnected = (*env)->GetMethodID(env, cls, "onDisconnected", "()V");
    c->on_error = (*env)->GetMethodID(env, cls, "onError", "(II)V");
    c->on_receive = (*env)->GetMethodID(env, cls, "onReceiveData", "(I[BIJ)I");
    c->is_server = is_server;
    c->listen_fd = -1;
    c->peer_fd = -1;
    pthread_mutex_init(&c->lock, NULL);
    return (jlong) (intptr_t) c;
}

/* Reads "ip:port" into addr; -1 for a device id or anything else that is no IPv4 address. */
static int parse_uri(JNIEnv *env, jint type, jstring uri, struct sockaddr_in *addr) {
    if (type == 2 || uri == NULL) return -1;
    const char *text = (*env)->GetStringUTFChars(env, uri, NULL);
    char ip[64];
    int port = -1;
    const char *colon = strrchr(text, ':');
    int ok = colon != NULL && (size_t) (colon - text) < sizeof(ip);
    if (ok) {
        memcpy(ip, text, (size_t) (colon - text));
        ip[colon - text] = '\0';
        char *end;
        port = (int) strtol(colon + 1, &end, 10);
        ok = *end == '\0' && port >= 0 && port <= 65535;
    }
    (*env)->ReleaseStringUTFChars(env, uri, text);
    memset(addr, 0, sizeof(*addr));
    addr->sin_family = AF_INET;
    addr->sin_port = htons((uint16_t) port);
    return ok && inet_pton(AF_INET, ip, &addr->sin_addr) == 1 ? 0 : -1;
}

static int start_thread(Cast *c, void *(*loop)(void *)) {
    if (pipe(c->wake) < 0) return -1;
    if (pthread_create(&c->thread, NULL, loop, c) != 0) {
        close(c->wake[0]);
        close(c->wake[1]);
        return -1;
    }
    c->running = 1;
    return 0;
}

static jint stop(jlong handle) {
    Cast *c = cast_of(handle);
    if (c == NULL) return -1;
    if (c->running) {
        if (write(c->wake[1], "x", 1) < 0) return -1;
        pthread_join(c->thread, NULL);
        close(c->wake[0]);
        close(c->wake[1]);
        c->running = 0;
    }
    if (c->listen_fd >= 0) {
        close(c->listen_fd);
        c->listen_fd = -1;
    }
    return 0;
}

static jint uninit(JNIEnv *env, jlong handle) {
    Cast *c = cast_of(handle);
    if (c == NULL) return -1;
    stop(handle);
    (*env)->DeleteGlobalRef(env, c->proxy);
    pthread_mutex_destroy(&c->lock);
    free(c);
    return 0;
}

static jint set_paused(jlong handle, jint type, int paused) {
    Cast *c = cast_of(handle);
    if (c == NULL || type < 0 || type >= 32) return -1;
    pthread_mutex_lock(&c->lock);
    c->paused = paused ? (c->paused | (1u << type)) : (c->paused & ~(1u << type));
    pthread_mutex_unlock(&c->lock);
    return 0;
}

/* Settings the stand-in has no use for (attributes, plugins, descriptors, surface): accepted. */
#define ACCEPTED(symbol, ...) \
    JNIEXPORT jint JNICALL symbol(JNIEnv *env, jobject thiz, jlong handle, ##__VA_ARGS__) { \
        return cast_of(handle) == NULL ? -1 : 0; \
    }

/* ---- server ---- */
#define SERVER(name) Java_com_xiaomi_miplay_mediacastio_server_natives_MiplayCastServerNativeProxy_##name

JNIEXPORT jlong JNICALL SERVER(CastInitServer)(JNIEnv *env, jobject thiz, jstring uri, jint type, jint argv, jstring name) {
    return create(env, thiz, 1);
}

JNIEXPORT jint JNICALL SERVER(CastServerSetPackageName)(JNIEnv *env, jobject thiz, jstring name) {
    return 0;
}

JNIEXPORT jint JNICALL SERVER(CastUnInitServer)(JNIEnv *env, jobject thiz, jlong handle) {
    return uninit(env, handle);
}

/* Listens on 127.0.0.1 at the uri's port (0 or none: a free one) and reports it with onStarted. */
JNIEXPORT jint JNICALL SERVER(CastServerStart)(JNIEnv *env, jobject thiz, jlong handle, jint type, jstring uri) {
    Cast *c = cast_of(handle);
    struct sockaddr_in addr;
    if (c == NULL || c->running) return -1;
    if (parse_uri(env, type, uri, &addr) < 0) addr.sin_port = 0;
    addr.sin_family = AF_INET;
    addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    int one = 1;
    c->listen_fd = socket(AF_INET, SOCK_STREAM, 0);
    if (c->listen_fd < 0) return -1;
    setsockopt(c->listen_fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof(one));
    if (bind(c->listen_fd, (struct sockaddr *) &addr, sizeof(addr)) < 0 || listen(c->listen_fd, 1) < 0
            || start_thread(c, server_loop) < 0) {
        close(c->listen_fd);
        c->listen_fd = -1;
        return -1;
    }
    return 0;
}

JNIEXPORT jint JNICALL SERVER(CastServerStop)(JNIEnv *env, jobject thiz, jlong handle) {
    return stop(handle);
}

/* Sends one frame to the connected client; without one, or while its type is paused, drops it. */
JNIEXPORT jint JNICALL SERVER(CastServerWriteData)(JNIEnv *env, jobject thiz, jlong handle, jint type,
        jbyteArray data, jint size, jlong pts) {
    Cast *c = cast_of(handle);
    if (c == NULL || data == NULL || size < 0 || size > (*env)->GetArrayLength(env, data) || size > MAX_FRAME) {
        return -1;
    }
    pthread_mutex_lock(&c->lock);
    int fd = c->peer_fd;
    if (fd < 0 || (type >= 0 && type < 32 && (c->paused & (1u << type)))) {
        pthread_mutex_unlock(&c->lock);
        return 0;
    }
    unsigned char *frame = malloc(HEADER_SIZE + (size_t) size);
    if (frame == NULL) {
        pthread_mutex_unlock(&c->lock);
        return -1;
    }
    uint32_t fields[4] = {htonl((uint32_t) type), htonl((uint32_t) size),
                          htonl((uint32_t) ((uint64_t) pts >> 32)), htonl((uint32_t) pts)};
    memcpy(frame, fields, HEADER_SIZE);
    (*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *) frame + HEADER_SIZE);
    size_t len = HEADER_SIZE + (size_t) size, done = 0;
    /* A frame the socket cannot take at once is dropped whole; one begun is finished. */
    ssize_t n = send(fd, frame, len, MSG_NOSIGNAL | MSG_DONTWAIT);
    if (n < 0 && (errno == EAGAIN || errno == EWOULDBLOCK)) {
        n = 0;
    }
    while (n > 0 && (done += (size_t) n) < len) {
        n = send(fd, frame + done, len - done, MSG_NOSIGNAL);
    }
    if (n < 0) {
        shutdown(fd, SHUT_RDWR);    /* the client stopped reading: let it go */
    }
    pthread_mutex_unlock(&c->lock);
    free(frame);
    return 0;
}

JNIEXPORT jint JNICALL SERVER(CastServerPause)(JNIEnv *env, jobject thiz, jlong handle, jint type) {
    return set_paused(handle, type, 1);
}

JNIEXPORT jint JNICALL SERVER(CastServerResume)(JNIEnv *env, jobject thiz, jlong handle, jint type) {
    return set_paused(handle, type, 0);
}

ACCEPTED(SERVER(CastServerSetFileDescribe), jint fd, jstring key)
ACCEPTED(SERVER(CastServerSetAttribute), jint key, jint value)
ACCEPTED(SERVER(CastServerSetAttributeString), jint key, jstring value)
ACCEPTED(SERVER(CastServerSetAttributeByteArray), jint key, jbyteArray value)
ACCEPTED(SERVER(CastServerOnServiceDisconnected))
ACCEPTED(SERVER(CastServerRegisterVideoPlugin))
ACCEPTED(SERVER(CastServerRegisterAudioPlugin))
/* ---- client ---- */
#define CLIENT(name) Java_com_xiaomi_miplay_mediacastio_client_natives_MiplayCastClientNativeProxy_##name

JNIEXPORT jlong JNICALL CLIENT(CastInitClient)(JNIEnv *env, jobject thiz, jstring uri, jint type, jint mode, jstring name) {
    return create(env, thiz, 0);
}

JNIEXPORT jint JNICALL CLIENT(CastUnInitClient)(JNIEnv *env, jobject thiz, jlong handle) {
    return uninit(env, handle);
}

/* Connects to the server at "ip:port" from its own thread: onConnected, or onError. */
JNIEXPORT jint JNICALL CLIENT(CastClientStart)(JNIEnv *env, jobject thiz, jlong handle, jint type, jstring uri) {
    Cast *c = cast_of(handle);
    if (c == NULL || c->running || parse_uri(env, type, uri, &c->addr) < 0) return -1;
    return start_thread(c, client_loop);
}

JNIEXPORT jint JNICALL CLIENT(CastClientStop)(JNIEnv *env, jobject thiz, jlong handle) {
    return stop(handle);
}

JNIEXPORT jint JNICALL CLIENT(CastClientPause)(JNIEnv *env, jobject thiz, jlong handle, jint type) {
    return set_paused(handle, type, 1);
}

JNIEXPORT jint JNICALL CLIENT(CastClientResume)(JNIEnv *env, jobject thiz, jlong handle, jint type) {
    return set_paused(handle, type, 0);
}

ACCEPTED(CLIENT(CastClientSetSurface), jobject surface)
JNIEXPORT jint JNICALL CLIENT(CastClientSetPackageName)(JNIEnv *env, jobject thiz, jstring name) {
    return 0;
}

ACCEPTED(CLIENT(CastClientSetAttribute), jint key, jint value)
ACCEPTED(CLIENT(CastClientSetAttributeString), jint key, jstring value)
ACCEPTED(CLIENT(CastClientSetAttributeByteArray), jint key, jbyteArray value)
ACCEPTED(CLIENT(CastClientOnServiceDisconnected))
ACCEPTED(CLIENT(CastClientRegisterVideoPlugin))
ACCEPTED(CLIENT(CastClientRegisterAudioPlugin))
ACCEPTED(CLIENT(CastClientSetFileDescribe), jint fd, jstring key)
/* ---- NativeBinderClient: the stand-in carries frames itself and creates none, so it keeps no binder ---- */
JNIEXPORT void JNICALL Java_com_xiaomi_miplay_mediacastio_NativeBinderClient_onServiceBinderConnected(
        JNIEnv *env, jobject thiz, jlong handler, jlong client, jobject name, jobject binder) {
}

JNIEXPORT void JNICALL Java_com_xiaomi_miplay_mediacastio_NativeBinderClient_onServiceBinderDisconnected(
        JNIEnv *env, jobject thiz, jlong handler, jlong client, jobject name) {
}
