/*
 * Stand-in for the charon IKEv2 engine's JNI library "androidbridge", which is not to be had for
 * this machine. Written from its Java caller alone, com.mivenia.xspeed.logic.CharonVpnService: it
 * implements that class's three native methods and calls back the Java members the engine calls.
 * It negotiates no IKE with the server. initiate() reads the settings text of
 * logic.SettingsWriter, logs the connection, sets up the tunnel through the BuilderAdapter (this
 * stand-in's own virtual address, a default route, a DNS server, the MTU of the settings, then
 * establish()) and reports the outcome through updateStatus(int). pom.xml builds it with the
 * machine's gcc into target/native, which is on java.library.path for tests and the start command.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

/* CharonVpnService's status codes for updateStatus(int) */
#define STATE_CHILD_SA_UP 1
#define STATE_GENERIC_ERROR 7

/* the tunnel this stand-in sets up: its virtual address, the DNS server behind it */
#define VIRTUAL_IP "10.10.0.2"
#define DNS_SERVER "10.10.0.1"
#define DEFAULT_MTU 1400
#define MAX_DEPTH 8

static FILE *log_file;
static jobject builder; /* global ref to the BuilderAdapter of initializeCharon */
static int tun_fd = -1; /* the descriptor establish() handed over */

static void log_line(const char *fmt, ...) {
    char stamp[32];
    time_t now = time(NULL);
    struct tm tm;
    va_list args;

    if (!log_file) {
        return;
    }
    localtime_r(&now, &tm);
    strftime(stamp, sizeof(stamp), "%b %e %T", &tm);
    fprintf(log_file, "%s [charon] ", stamp);
    va_start(args, fmt);
    vfprintf(log_file, fmt, args);
    va_end(args);
    fputc('\n', log_file);
    fflush(log_file);
}

/* whether the dotted key equals the open sections joined with the item's name */
static int key_matches(const char *key, const char **names, size_t *lens, int depth,
                       const char *name, size_t len) {
    int i;

    for (i = 0; i < depth; i++) {
        if (strncmp(key, names[i], lens[i]) || key[lens[i]] != '.') {
            return 0;
        }
        key += lens[i] + 1;
    }
    return strlen(key) == len && !strncmp(key, name, len);
}

/*
 * Copies the value of a dotted key ("connection.server") out of SettingsWriter's text: one item
 * a line, "name {", "}" or "name = "value"", a backslash escaping the next character in a value.
 * Leaves out empty when the key is missing.
 */
static void setting(const char *text, const char *key, char *out, size_t size) {
    const char *names[MAX_DEPTH];
    size_t lens[MAX_DEPTH];
    int depth = 0;
    const char *line = text;

    out[0] = '\0';
    while (*line) {
        const char *end = strchr(line, '\n');
        size_t len = end ? (size_t)(end - line) : strlen(line);
        const char *eq;

        if (len == 1 && line[0] == '}') {
            depth = depth > 0 ? depth - 1 : 0;
        } else if (len >= 2 && !strncmp(line + len - 2, " {", 2)) {
            if (depth < MAX_DEPTH) {
                names[depth] = line;
                lens[depth] = len - 2;
            }
            depth++;
        } else if ((eq = strstr(line, " = \"")) && eq < line + len && depth <= MAX_DEPTH &&
                 key_matches(key, names, lens, depth, line, eq - line)) {
            const char *v = eq + 4;
            size_t n = 0;

            while (v < line + len && *v != '"' && n + 1 < size) {
                if (*v == '\\' && v + 1 < line + len) {
                    v++;
                    out[n++] = *v == 'n' ? '\n' : *v == 'r' ? '\r' : *v;
                } else {
                    out[n++] = *v;
                }
                v++;
            }
            out[n] = '\0';
            return;
        }
        line += len;
        if (*line == '\n') {
            line++;
        }
    }
}

/* calls a boolean BuilderAdapter member: (String,int), (String) or (int) */
static jboolean call_builder(JNIEnv *env, const char *name, const char *sig, const char *text,
                             jint number) {
    jclass cls = (*env)->GetObjectClass(env, builder);
    jmethodID method = (*env)->GetMethodID(env, cls, name, sig);
    jvalue args[2];
    jstring str = NULL;
    jboolean ok;

    if (!method) {
        return JNI_FALSE;
    }
    if (text) {
        str = (*env)->NewStringUTF(env, text);
        args[0].l = str;
        args[1].i = number;
    } else {
        args[0].i = number;
    }
    ok = (*env)->CallBooleanMethodA(env, builder, method, args);
    if (str) {
        (*env)->DeleteLocalRef(env, str);
    }
    return ok && !(*env)->ExceptionCheck(env);
}

static void update_status(JNIEnv *env, jobject service, jint status) {
    jclass cls = (*env)->GetObjectClass(env, service);
    jmethodID method = (*env)->GetMethodID(env, cls, "updateStatus", "(I)V");

    if (method) {
        (*env)->CallVoidMethod(env, service, method, status);
    }
}

/* lets go of the TUN device, the BuilderAdapter and the log */
static void release(JNIEnv *env) {
    if (tun_fd >= 0) {
        close(tun_fd);
        tun_fd = -1;
    }
    if (builder) {
        (*env)->DeleteGlobalRef(env, builder);
        builder = NULL;
    }
    if (log_file) {
        fclose(log_file);
        log_file = NULL;
    }
}

JNIEXPORT jboolean JNICALL Java_com_mivenia_xspeed_logic_CharonVpnService_initializeCharon(
    JNIEnv *env, jobject service, jobject adapter, jstring logfile, jstring appdir, jboolean byod) {
    const char *path = (*env)->GetStringUTFChars(env, logfile, NULL);
    const char *dir;

    release(env);
    if (!path) {
        return JNI_FALSE;
    }
    /* every start begins a fresh log, which the app reads from its top */
    log_file = fopen(path, "w");
    (*env)->ReleaseStringUTFChars(env, logfile, path);
    if (!log_file) {
        return JNI_FALSE;
    }
    builder = (*env)->NewGlobalRef(env, adapter);
    dir = (*env)->GetStringUTFChars(env, appdir, NULL);
    log_line("charon stand-in started, app dir %s%s", dir ? dir : "?",
             byod ? ", BYOD" : "");
    if (dir) {
        (*env)->ReleaseStringUTFChars(env, appdir, dir);
    }
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_mivenia_xspeed_logic_CharonVpnService_initiate(
    JNIEnv *env, jobject service, jstring settings) {
    char server[256], port[16], username[256], mtu_text[16];
    const char *text;
    jmethodID establish;
    jboolean ok;
    jint fd;
    int mtu;

    if (!builder || !(text = (*env)->GetStringUTFChars(env, settings, NULL))) {
        return;
    }
    setting(text, "connection.server", server, sizeof(server));
    setting(text, "connection.port", port, sizeof(port));
    setting(text, "connection.username", username, sizeof(username));
    setting(text, "global.mtu", mtu_text, sizeof(mtu_text));
    (*env)->ReleaseStringUTFChars(env, settings, text);
    mtu = atoi(mtu_text) > 0 ? atoi(mtu_text) : DEFAULT_MTU;

    log_line("connecting to %s port %s as '%s'", server,
             port[0] ? port : "500", username);
    ok = call_builder(env, "addAddress", "(Ljava/lang/String;I)Z", VIRTUAL_IP, 32) &&
         call_builder(env, "addRoute", "(Ljava/lang/String;I)Z", "0.0.0.0", 0) &&
         call_builder(env, "addDnsServer", "(Ljava/lang/String;)Z", DNS_SERVER, 0) &&
         call_builder(env, "setMtu", "(I)Z", NULL, mtu);
    if ((*env)->ExceptionCheck(env)) {
        return;
    }
    establish = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, builder), "establish", "()I");
    fd = ok && establish ? (*env)->CallIntMethod(env, builder, establish) : -1;
    if ((*env)->ExceptionCheck(env)) {
        return;
    }
    if (fd < 0) {
        log_line("failed to build TUN device");
        update_status(env, service, STATE_GENERIC_ERROR);
        return;
    }
    if (tun_fd >= 0) {
        close(tun_fd);
    }
    tun_fd = fd;
    log_line("TUN device up (fd %d): address %s/32, DNS %s, MTU %d", fd, VIRTUAL_IP, DNS_SERVER,
             mtu);
    log_line("tunnel up: 0.0.0.0/0 through %s", server);
    update_status(env, service, STATE_CHILD_SA_UP);
}

JNIEXPORT void JNICALL Java_com_mivenia_xspeed_logic_CharonVpnService_deinitializeCharon(
    JNIEnv *env, jobject service) {
    log_line("charon stand-in stopped");
    release(env);
}
