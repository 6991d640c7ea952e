/*
 * Stand-in for the native SIP stack (libsipCore.so). It does no SIP and no audio: it answers the
 * native methods of be.mt.corelib.call.SipCore and reports call manager states, call states, SIP
 * codes, voice quality and the releasable state back through SipCore's onNative* callbacks, as a
 * real stack would. Callbacks come from ONE worker pthread, in order, at least stepMs apart
 * (system property sipcore.standin.stepMs, default 80, read by init0), never from inside a native.
 *
 * Outcome of call0(number), by the number's last digits:
 *   ...000   answered; the remote side hangs up about 1 s later
 *   ...001   rings (Early) until hangup0
 *   ...002   stays Calling until hangup0
 *   ...003   answered; voice quality then cycles 0, 1, 2, 3, 0 (green, orange, red, black, green),
 *            400 ms per level
 *   ...0CCC  fails with SIP code CCC (400-699) before ringing
 *   ...1CCC  rings, then fails with SIP code CCC (400-699)
 *   anything else is answered and stays up until hangup0
 * handover0 reports HandingOver, then HandoverDone, also after a disconnect; a hangup0 or destroy0
 * that follows does not cancel them.
 * An incoming call is armed with the system property sipcore.standin.incoming=<caller>: the next
 * register0 consumes it (clears the property) and reports Incoming, then Early.
 *
 * The DTMF digits played during the current or last call are kept; tests read them back through
 * the native static CallHost.dtmf0() of their class be.mt.corelib.call.CallHost.
 *
 * Every native call and every dispatched event is printed on stderr as "sipcore-standin: ...".
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

enum { CM, CS, SIP, VQ, REL };
static const char *CB_NAME[] = {"onNativeCallManagerState", "onNativeCallEvent", "onNativeSipStatus",
                                "onNativeVQCEvent", "onNativeReleasableState"};
static const char *CB_SIG[] = {"(I)V", "(I)V", "(I)V", "(I)V", "(Z)V"};
static const char *CM_NAME[] = {"eSSUninitialized", "eSSCreated", "eSSInitialized", "eSSRegistering",
                                "eSSRegistered"};
static const char *CS_NAME[] = {"eCSCalling", "eCSHangup", "eCSIncoming", "eCSEarly", "eCSConnecting",
                                "eCSConfirmed", "eCSHolding", "eCSHold", "eCSUnholding", "eCSDisconnected",
                                "eCSHandingOver", "eCSHandoverDone", "eCSHandoverReady"};
/* in SipSettings' default priority; setAudioCodecs0 replaces the order until the next init0 */
static const char *SUPPORTED[] = {"ISAC/16000/1", "G722/16000/1", "PCMU/8000/1", "PCMA/8000/1"};
#define NSUPPORTED 4
#define QMAX 64
#define NCODEC 16
#define CODECLEN 48

/* gen 0: always dispatched; otherwise dropped once the call generation has moved on */
typedef struct { int kind, val, delay; unsigned gen; } ev_t;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv;
static pthread_once_t once = PTHREAD_ONCE_INIT;
static JavaVM *vm;
static jobject core;                    /* global ref to the SipCore instance */
static jmethodID mids[5];
static ev_t q[QMAX];
static int qh, qn;
static unsigned gen = 1;
static long step_ms = 80;
static long long last_ms;               /* monotonic time of the last dispatch */

static int registered, srtp = 1, tls = 1, mic_muted, spk_muted;
static float mic_level = 1.0f, spk_level = 1.0f;
static char codecs[NCODEC][CODECLEN];
static int ncodecs;
static char dtmf[128];                  /* digits played during the current/last call */
static unsigned ncalls;

static struct {
    int active, accepting, connected, answered, incoming, vq, ho_trig, ho_ok;
    long long start, end, since, dur[4];  /* wall ms; dur: unknown, green, orange, red (+black) */
    char remote[128], id[96];
} c;

static void say(const char *fmt, ...)
{
    char b[512];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(b, sizeof b, fmt, ap);
    va_end(ap);
    fprintf(stderr, "sipcore-standin: %s\n", b);
}

static long long ms(clockid_t clk)
{
    struct timespec ts;
    clock_gettime(clk, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

static void init_once(void)
{
    pthread_condattr_t a;
    pthread_condattr_init(&a);
    pthread_condattr_setclock(&a, CLOCK_MONOTONIC);
    pthread_cond_init(&cv, &a);
    pthread_condattr_destroy(&a);
}

/* everything from here to worker() runs with mu held */
static void push(int kind, int val, int delay, unsigned g)
{
    if (qn == QMAX) {
        say("event queue full, dropped %s(%d)", CB_NAME[kind], val);
        return;
    }
    q[(qh + qn++) % QMAX] = (ev_t) {kind, val, delay, g};
    pthread_cond_signal(&cv);
}

static void ev(int kind, int val) { push(kind, val, 0, gen); }   /* event of the current call */
static void evu(int kind, int val) { push(kind, val, 0, 0); }    /* unconditional event */

static int bucket(int vq) { return vq < 0 ? 0 : vq >= 2 ? 3 : vq + 1; }

static void vq_account(long long now)
{
    c.dur[bucket(c.vq)] += now - c.since;
    c.since = now;
}

static void call_begin(int incoming, const char *remote)
{
    gen++;
    memset(&c, 0, sizeof c);
    c.active = 1;
    c.incoming = incoming;
    c.vq = -1;
    c.start = c.since = ms(CLOCK_REALTIME);
    snprintf(c.remote, sizeof c.remote, "%s", remote);
    snprintf(c.id, sizeof c.id, "standin-%d-%u-%lld@127.0.0.1", (int) getpid(), ++ncalls, c.start);
    dtmf[0] = 0;
}

static void call_end(void)
{
    if (c.active) {
        c.end = ms(CLOCK_REALTIME);
        vq_account(c.end);
        c.active = 0;
    }
}

/* what the stack itself knows once an event goes out */
static void apply(const ev_t *e)
{
    if (e->kind == CS && e->val == 5) {
        c.connected = c.answered = 1;
    } else if (e->kind == CS && e->val == 9) {
        c.connected = 0;
        if (e->gen == gen)
            call_end();                 /* remote hangup or failure */
    } else if (e->kind == CS && e->val == 11) {
        c.ho_ok++;
    } else if (e->kind == VQ && c.active) {
        vq_account(ms(CLOCK_REALTIME));
        c.vq = e->val;
    }
}

static void *worker(void *arg)
{
    JNIEnv *env;
    JavaVMAttachArgs aa = {JNI_VERSION_1_6, (char *) "sipcore-standin", NULL};
    if ((*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, &aa) != JNI_OK) {
        say("worker: AttachCurrentThreadAsDaemon failed");
        return arg;
    }
    pthread_mutex_lock(&mu);
    for (;;) {
        if (!qn) {
            pthread_cond_wait(&cv, &mu);
            continue;
        }
        ev_t e = q[qh];
        long long due = last_ms + step_ms + e.delay;
        if ((!e.gen || e.gen == gen) && ms(CLOCK_MONOTONIC) < due) {
            struct timespec ts = {due / 1000, (due % 1000) * 1000000};
            pthread_cond_timedwait(&cv, &mu, &ts);
            continue;
        }
        qh = (qh + 1) % QMAX;
        qn--;
        if (e.gen && e.gen != gen)
            continue;                   /* cancelled by a hangup, a new call or destroy0 */
        apply(&e);
        jobject obj = core ? (*env)->NewLocalRef(env, core) : NULL;
        jmethodID mid = mids[e.kind];
        pthread_mutex_unlock(&mu);

        say("event %s(%d)%s%s", CB_NAME[e.kind], e.val, e.kind <= CS ? " " : "",
            e.kind == CS && e.val >= 0 && e.val <= 12 ? CS_NAME[e.val]
            : e.kind == CM && e.val >= 0 && e.val <= 4 ? CM_NAME[e.val] : "");
        if (obj && mid) {
            jvalue v;
            if (e.kind == REL)
                v.z = e.val ? JNI_TRUE : JNI_FALSE;
            else
                v.i = e.val;
            (*env)->CallVoidMethodA(env, obj, mid, &v);
            if ((*env)->ExceptionCheck(env)) {
                say("exception thrown by %s(%d):", CB_NAME[e.kind], e.val);
                (*env)->ExceptionDescribe(env);
                (*env)->ExceptionClear(env);
            }
        }
        if (obj)
            (*env)->DeleteLocalRef(env, obj);
        pthread_mutex_lock(&mu);
        last_ms = ms(CLOCK_MONOTONIC);
    }
    return NULL;
}

/* caches a global ref of thiz and the callback ids (always in init0); starts the worker once */
static void bind(JNIEnv *env, jobject thiz, int force)
{
    int i;
    if (!force && core && (*env)->IsSameObject(env, core, thiz))
        return;
    jclass cls = (*env)->GetObjectClass(env, thiz);
    for (i = 0; i < 5; i++) {
        if (!(mids[i] = (*env)->GetMethodID(env, cls, CB_NAME[i], CB_SIG[i]))) {
            (*env)->ExceptionClear(env);
            say("missing callback %s%s", CB_NAME[i], CB_SIG[i]);
        }
    }
    (*env)->DeleteLocalRef(env, cls);
    if (core)
        (*env)->DeleteGlobalRef(env, core);
    core = (*env)->NewGlobalRef(env, thiz);
    if (!vm) {
        pthread_t t;
        pthread_attr_t a;
        pthread_once(&once, init_once);
        (*env)->GetJavaVM(env, &vm);
        pthread_attr_init(&a);
        pthread_attr_setdetachstate(&a, PTHREAD_CREATE_DETACHED);
        if (pthread_create(&t, &a, worker, NULL))
            say("cannot start the worker thread");
        pthread_attr_destroy(&a);
    }
}

static void lock(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&mu);
    bind(env, thiz, 0);
}

static int jcopy(JNIEnv *env, jstring s, char *buf, size_t n)
{
    const char *u = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    buf[0] = 0;
    if (!u)
        return 0;
    snprintf(buf, n, "%s", u);
    (*env)->ReleaseStringUTFChars(env, s, u);
    return 1;
}

/* System.getProperty / System.clearProperty, called with mu not held */
static jstring sysprop(JNIEnv *env, const char *method, const char *key)
{
    jstring r = NULL, k = (*env)->NewStringUTF(env, key);
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID m = sys ? (*env)->GetStaticMethodID(env, sys, method, "(Ljava/lang/String;)Ljava/lang/String;") : NULL;
    if (m && k)
        r = (jstring) (*env)->CallStaticObjectMethod(env, sys, m, k);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        r = NULL;
    }
    return r;
}

/* the value of the last k characters if they are all digits, else -1 */
static int tail(const char *s, int k)
{
    int n = (int) strlen(s), v = 0, i;
    for (i = n - k; i < n; i++) {
        if (i < 0 || s[i] < '0' || s[i] > '9')
            return -1;
        v = v * 10 + s[i] - '0';
    }
    return v;
}

static jfieldID field(JNIEnv *env, jclass cls, const char *name, const char *sig)
{
    jfieldID f = (*env)->GetFieldID(env, cls, name, sig);
    if (!f)
        (*env)->ExceptionClear(env);
    return f;
}

#define NATIVE(ret, name) JNIEXPORT ret JNICALL Java_be_mt_corelib_call_SipCore_##name

NATIVE(jboolean, init0)(JNIEnv *env, jobject thiz, jobject ss)
{
    char buf[32], user[64] = "";
    int use_srtp = 1, use_tls = 1;
    long step = 80;
    jfieldID f;

    if (jcopy(env, sysprop(env, "getProperty", "sipcore.standin.stepMs"), buf, sizeof buf) && atol(buf) >= 0)
        step = atol(buf);
    if (ss) {
        jclass cls = (*env)->GetObjectClass(env, ss);
        if ((f = field(env, cls, "useSrtp", "Z")))
            use_srtp = (*env)->GetBooleanField(env, ss, f);
        if ((f = field(env, cls, "useTls", "Z")))
            use_tls = (*env)->GetBooleanField(env, ss, f);
        if ((f = field(env, cls, "username", "Ljava/lang/String;")))
            jcopy(env, (jstring) (*env)->GetObjectField(env, ss, f), user, sizeof user);
    }
    pthread_mutex_lock(&mu);
    bind(env, thiz, 1);
    step_ms = step;
    srtp = use_srtp;
    tls = use_tls;
    registered = 0;
    for (ncodecs = 0; ncodecs < NSUPPORTED; ncodecs++)
        snprintf(codecs[ncodecs], CODECLEN, "%s", SUPPORTED[ncodecs]);
    say("init0(user=%s srtp=%d tls=%d) stepMs=%ld", user, use_srtp, use_tls, step);
    evu(CM, 1);
    evu(CM, 2);
    pthread_mutex_unlock(&mu);
    return JNI_TRUE;
}

NATIVE(jobjectArray, getAudioCodecs0)(JNIEnv *env, jobject thiz)
{
    int i;
    jclass str = (*env)->FindClass(env, "java/lang/String");
    pthread_mutex_lock(&mu);
    jobjectArray a = (*env)->NewObjectArray(env, ncodecs, str, NULL);
    for (i = 0; a && i < ncodecs; i++)
        (*env)->SetObjectArrayElement(env, a, i, (*env)->NewStringUTF(env, codecs[i]));
    say("getAudioCodecs0() -> %d codecs, first %s", ncodecs, ncodecs ? codecs[0] : "-");
    pthread_mutex_unlock(&mu);
    return a;
}

NATIVE(void, setAudioCodecs0)(JNIEnv *env, jobject thiz, jobjectArray a)
{
    char list[NCODEC][CODECLEN];
    int i, n = 0, len = a ? (*env)->GetArrayLength(env, a) : 0;
    for (i = 0; i < len && n < NCODEC; i++)
        if (jcopy(env, (jstring) (*env)->GetObjectArrayElement(env, a, i), list[n], CODECLEN) && list[n][0])
            n++;
    pthread_mutex_lock(&mu);
    if (n) {
        memcpy(codecs, list, sizeof list);
        ncodecs = n;
    }
    say("setAudioCodecs0(%d codecs, first %s)", n, n ? list[0] : "-");
    pthread_mutex_unlock(&mu);
}

NATIVE(jstring, getAudioCodec0)(JNIEnv *env, jobject thiz)
{
    char buf[CODECLEN];
    pthread_mutex_lock(&mu);
    snprintf(buf, sizeof buf, "%s", c.connected && ncodecs ? codecs[0] : "");
    say("getAudioCodec0() -> \"%s\"", buf);
    pthread_mutex_unlock(&mu);
    return (*env)->NewStringUTF(env, buf);
}

NATIVE(void, setAudioCodec0)(JNIEnv *env, jobject thiz, jstring codec)
{
    char buf[CODECLEN];
    int i;
    if (!jcopy(env, codec, buf, sizeof buf) || !buf[0]) {
        say("setAudioCodec0(null or empty), ignored");
        return;
    }
    pthread_mutex_lock(&mu);
    for (i = 0; i < ncodecs && strcmp(codecs[i], buf); i++) {
    }
    if (i == ncodecs)                   /* not listed: insert, dropping the last one when full */
        i = ncodecs < NCODEC ? ncodecs++ : NCODEC - 1;
    memmove(codecs[1], codecs[0], (size_t) i * CODECLEN);
    snprintf(codecs[0], CODECLEN, "%s", buf);
    say("setAudioCodec0(%s)", buf);
    pthread_mutex_unlock(&mu);
}

NATIVE(void, register0)(JNIEnv *env, jobject thiz, jboolean renew)
{
    char caller[128];
    int armed = jcopy(env, sysprop(env, "getProperty", "sipcore.standin.incoming"), caller, sizeof caller);
    if (armed)
        sysprop(env, "clearProperty", "sipcore.standin.incoming");
    armed = armed && caller[0];
    lock(env, thiz);
    say("register0(%d)%s%s", renew, armed ? ": incoming call from " : "", armed ? caller : "");
    registered = 1;
    evu(CM, 3);
    evu(CM, 4);
    if (armed) {
        call_begin(1, caller);
        ev(REL, 0);
        ev(CS, 2);
        ev(CS, 3);
        if (tail(caller, 3) == 0) {     /* a caller ending in 000 gives up after 1.5 s unanswered */
            push(CS, 9, 1500, gen);
            ev(REL, 1);
        }
    }
    pthread_mutex_unlock(&mu);
}

NATIVE(void, call0)(JNIEnv *env, jobject thiz, jstring number)
{
    char num[128];
    jcopy(env, number, num, sizeof num);
    int t4 = tail(num, 4), t3 = tail(num, 3);
    int code = t4 >= 0 && t4 < 2000 && t4 % 1000 >= 400 && t4 % 1000 <= 699 ? t4 % 1000 : 0;

    lock(env, thiz);
    if (!registered) {
        registered = 1;
        evu(CM, 3);
        evu(CM, 4);
    }
    call_begin(0, num);
    evu(REL, 0);                        /* reported at once, even if hangup0 follows right away */
    evu(CS, 0);
    if (code) {
        say("call0(%s): %sfails with SIP code %d", num, t4 >= 1000 ? "rings, then " : "", code);
        if (t4 >= 1000) {
            ev(CS, 3);
            ev(SIP, 180);
        }
        ev(SIP, code);
        ev(CS, 9);
        ev(REL, 1);
    } else if (t3 == 2) {
        say("call0(%s): stays calling", num);
    } else if (t3 == 1) {
        say("call0(%s): rings until hangup", num);
        ev(CS, 3);
        ev(SIP, 180);
    } else {
        say("call0(%s): answers%s", num, t3 == 0 ? ", remote hangs up after 1 s"
            : t3 == 3 ? ", voice quality cycle 0,1,2,3,0" : "");
        ev(CS, 3);
        ev(SIP, 180);
        ev(CS, 4);
        ev(SIP, 200);
        ev(CS, 5);
        ev(VQ, 0);
        if (t3 == 0) {
            push(CS, 9, 1000, gen);
            ev(REL, 1);
        } else if (t3 == 3) {
            push(VQ, 1, 400, gen);
            push(VQ, 2, 400, gen);
            push(VQ, 3, 400, gen);
            push(VQ, 0, 400, gen);
        }
    }
    pthread_mutex_unlock(&mu);
}

static void local_hangup(JNIEnv *env, jobject thiz, const char *who)
{
    lock(env, thiz);
    if (c.active) {
        say("%s: ending the call with %s", who, c.remote);
        call_end();
        gen++;                          /* drops what is still queued for this call */
        evu(CS, 9);
        evu(REL, 1);
    } else {
        say("%s: no active call, ignored", who);
    }
    pthread_mutex_unlock(&mu);
}

NATIVE(void, hangup0)(JNIEnv *env, jobject thiz) { local_hangup(env, thiz, "hangup0()"); }
NATIVE(void, refuse0)(JNIEnv *env, jobject thiz) { local_hangup(env, thiz, "refuse0()"); }

NATIVE(void, accept0)(JNIEnv *env, jobject thiz)
{
    lock(env, thiz);
    if (c.active && c.incoming && !c.accepting) {
        say("accept0(): answering %s", c.remote);
        c.accepting = 1;
        gen++;                          /* the caller no longer gives up */
        ev(CS, 4);
        ev(CS, 5);
        ev(VQ, 0);
    } else {
        say("accept0(): no incoming call to accept, ignored");
    }
    pthread_mutex_unlock(&mu);
}

/* hold0 and unhold0 need an active call; handover0 also goes on after a disconnect (automatic
 * handover when the network is lost), and its events outlast a hangup0 or destroy0 that follows:
 * the GSM leg carries the call on */
static void two_states(JNIEnv *env, jobject thiz, const char *who, int a, int b)
{
    lock(env, thiz);
    if (c.active || b == 11) {
        say("%s", who);
        push(CS, a, 0, b == 11 ? 0 : gen);
        push(CS, b, 0, b == 11 ? 0 : gen);
        c.ho_trig += b == 11;
    } else {
        say("%s: no active call, ignored", who);
    }
    pthread_mutex_unlock(&mu);
}

NATIVE(void, hold0)(JNIEnv *env, jobject thiz) { two_states(env, thiz, "hold0()", 6, 7); }
NATIVE(void, unhold0)(JNIEnv *env, jobject thiz) { two_states(env, thiz, "unhold0()", 8, 5); }
NATIVE(void, handover0)(JNIEnv *env, jobject thiz) { two_states(env, thiz, "handover0()", 10, 11); }

NATIVE(jstring, getRemoteNumber0)(JNIEnv *env, jobject thiz)
{
    char buf[128];
    pthread_mutex_lock(&mu);
    snprintf(buf, sizeof buf, "%s", c.remote);
    say("getRemoteNumber0() -> \"%s\"", buf);
    pthread_mutex_unlock(&mu);
    return (*env)->NewStringUTF(env, buf);
}

NATIVE(void, playDtmf0)(JNIEnv *env, jobject thiz, jchar digit)
{
    char d = digit > 32 && digit < 127 ? (char) digit : '?';
    pthread_mutex_lock(&mu);
    size_t n = strlen(dtmf);
    if (n < sizeof dtmf - 1) {
        dtmf[n] = d;
        dtmf[n + 1] = 0;
    }
    say("playDtmf0('%c') digits=\"%s\"", d, dtmf);
    pthread_mutex_unlock(&mu);
}

/* for tests: the test class be.mt.corelib.call.CallHost reads back the digits of the current or last call */
JNIEXPORT jstring JNICALL Java_be_mt_corelib_call_CallHost_dtmf0(JNIEnv *env, jclass cls)
{
    char buf[sizeof dtmf];
    pthread_mutex_lock(&mu);
    snprintf(buf, sizeof buf, "%s", dtmf);
    pthread_mutex_unlock(&mu);
    return (*env)->NewStringUTF(env, buf);
}

NATIVE(void, destroy0)(JNIEnv *env, jobject thiz)
{
    lock(env, thiz);
    say("destroy0()");
    call_end();
    c.connected = 0;
    registered = 0;
    gen++;
    evu(CM, 0);
    pthread_mutex_unlock(&mu);
}

/* audio is not simulated: the mute flags and levels are only stored and logged */
NATIVE(void, muteMicro0)(JNIEnv *env, jobject thiz, jboolean m) { say("muteMicro0(%d)", mic_muted = m); }
NATIVE(void, setMicroLevel0)(JNIEnv *env, jobject thiz, jfloat l) { say("setMicroLevel0(%.2f)", mic_level = l); }
NATIVE(void, muteSpeaker0)(JNIEnv *env, jobject thiz, jboolean m) { say("muteSpeaker0(%d)", spk_muted = m); }
NATIVE(void, setSpeakerLevel0)(JNIEnv *env, jobject thiz, jfloat l) { say("setSpeakerLevel0(%.2f)", spk_level = l); }

static jvalue J(jlong x) { jvalue v; v.j = x; return v; }
static jvalue I(jint x) { jvalue v; v.i = x; return v; }
static jvalue Z(int x) { jvalue v; v.z = x ? JNI_TRUE : JNI_FALSE; return v; }
static jvalue F(jfloat x) { jvalue v; v.f = x; return v; }
static jvalue S(JNIEnv *env, const char *x) { jvalue v; v.l = (*env)->NewStringUTF(env, x); return v; }

static void set(JNIEnv *env, jobject o, jclass cls, const char *name, const char *sig, jvalue v)
{
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    if (m)
        (*env)->CallVoidMethodA(env, o, m, &v);
    if ((*env)->ExceptionCheck(env)) {
        say("fillCallSummary0: %s%s failed", name, sig);
        (*env)->ExceptionClear(env);
    }
}

NATIVE(void, fillCallSummary0)(JNIEnv *env, jobject thiz, jobject s)
{
    long long d[4], now = ms(CLOCK_REALTIME), start, end;
    char id[96], remote[128], codec[CODECLEN];
    int incoming, ok, trig;

    pthread_mutex_lock(&mu);
    memcpy(d, c.dur, sizeof d);
    start = c.start ? c.start : now;
    end = c.active ? now : c.end ? c.end : start;
    if (c.active)                       /* still up: count the current level until now */
        d[bucket(c.vq)] += now - c.since;
    snprintf(id, sizeof id, "%s", c.id);
    snprintf(remote, sizeof remote, "%s", c.remote);
    snprintf(codec, sizeof codec, "%s", c.answered && ncodecs ? codecs[0] : "");
    incoming = c.incoming;
    ok = c.ho_ok;
    trig = c.ho_trig;
    say("fillCallSummary0(id=%s number=%s incoming=%d duration=%lld vqc=%lld/%lld/%lld/%lld codec=%s)", id, remote,
        incoming, end - start, d[0], d[1], d[2], d[3], codec);
    pthread_mutex_unlock(&mu);
    if (!s)
        return;

    jclass cls = (*env)->GetObjectClass(env, s);
    set(env, s, cls, "setIncoming", "(Z)V", Z(incoming));
    set(env, s, cls, "setStartTimestamp", "(J)V", J(start));
    set(env, s, cls, "setEndTimestamp", "(J)V", J(end));
    set(env, s, cls, "setSipCallId", "(Ljava/lang/String;)V", S(env, id));
    set(env, s, cls, "setNumber", "(Ljava/lang/String;)V", S(env, remote));
    set(env, s, cls, "setCodecs", "(Ljava/lang/String;)V", S(env, codec));
    set(env, s, cls, "setPacketLoss", "(I)V", I(0));
    set(env, s, cls, "setWifiStrength", "(F)V", F(-55.0f));
    set(env, s, cls, "setNumberOfSuccessfulHandoversToWifi", "(I)V", I(0));
    set(env, s, cls, "setNumberOfFailedHandoversToWifi", "(I)V", I(0));
    set(env, s, cls, "setNumberOfSuccessfulHandoversToGsm", "(I)V", I(ok));
    set(env, s, cls, "setNumberOfFailedHandoversToGsm", "(I)V", I(trig - ok));
    set(env, s, cls, "setNumberOfHandoverTriggers", "(I)V", I(trig));
    set(env, s, cls, "setVQCUnknownDuration", "(J)V", J(d[0]));
    set(env, s, cls, "setVQCGreenDuration", "(J)V", J(d[1]));
    set(env, s, cls, "setVQCOrangeDuration", "(J)V", J(d[2]));
    set(env, s, cls, "setVQCRedDuration", "(J)V", J(d[3]));
    set(env, s, cls, "setCrypted", "(Z)V", Z(srtp));
    set(env, s, cls, "setSipServerPort", "(I)V", I(tls ? 5061 : 5060));
}
