/*
 * Stand-in for libRtcc.so, the native real-time engine behind net.midanex.sdk.Jni, and for the
 * media server it talks to; neither can be had. Built by the Maven build with gcc against the
 * JDK's jni.h into target/native/libRtcc.so and found through java.library.path.
 *
 * It answers from what it is given, on one worker thread that delivers the jni_* callbacks of
 * Rtcc in order, 20 ms apart (natives only queue them, so they never re-enter a synchronized
 * callback):
 * - credentials: an empty app id or credential, or the credential "bad", is refused
 *   (BAD_CREDENTIALS); any other connects and registers the user under it as uid;
 * - calls: a uid starting with "unreachable" is not reached; any other call goes ACTIVE with
 *   audio, with video when asked; a conference seats the user, plus the accepted attendees of
 *   its meeting point (host) or the point's host (attendee);
 * - remote video frames are bitmaps of the current video profile (which follows the size of the
 *   frames the app sends), remote share frames have the size the sharing peer gave, each filled
 *   with a colour that changes from frame to frame;
 * - data, presence values, meeting point ids, pointers travel back as given; a meeting point
 *   exists once hosted, and a request on another id gets the engine's error;
 * - stats count the frames and bytes that went through (the last call's stay until the next one
 *   starts); the latency is the worker's 20 ms step plus how late it delivered last, and the
 *   quality indicator (0 to 10) falls as it grows.
 * What only a remote side causes (incoming call, hang-up, share, progressive picture, call flags,
 * data, join request, ACD queue, a meeting point hosted elsewhere, a lost network, others'
 * presence) or sees (the in-band data and the picture thumbnails the peer got) comes through the
 * natives of net.midanex.sdk.StubEngine (stubs/java), exported here too.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define GAP 20
#define MAXP 8
#define MAXMP 8
#define MAXG 16
#define LEN 129

enum { CB_EVENT, CB_CALL, CB_REG, CB_AUDIO, CB_AFREQ, CB_ALEN, CB_VIDEO, CB_SHARE, CB_POINTER,
       CB_PARTS, CB_FLOOR, CB_PART, CB_DC, CB_DCIN, CB_DCACK, CB_ROSTER, CB_ACDQ, CB_ACDREADY,
       CB_MP, CB_MPERR, CB_PROGX, CB_PROGXSTOP, CB_PRESENCE, CB_N };

static const char *const CB[CB_N][2] = {
    {"jni_eventCB", "(IILjava/lang/String;)V"},
    {"jni_callCB", "(IIILjava/lang/String;)V"},
    {"jni_userRegistrationCB", "(II)V"},
    {"jni_audioCB", "(Z)V"},
    {"jni_audioFrequencyCB", "(I)V"},
    {"jni_audioFrameLengthCB", "(I)V"},
    {"jni_videoCB", "(II)V"},
    {"jni_shareCB", "(II)V"},
    {"jni_pointerCB", "(FFI)V"},
    {"jni_participantsCB", "(I[Lnet/midanex/sdk/Participant;)V"},
    {"jni_floorCB", "([I)V"},
    {"jni_participantCB", "(IZZZZZZ)V"},
    {"jni_dataChannelCB", "(ILjava/lang/String;[B)V"},
    {"jni_dataChannelInBandCB", "([B)V"},
    {"jni_dataChannelAckCB", "(IILjava/lang/String;)V"},
    {"jni_rosterCB", "(II)V"},
    {"jni_acdQueueCB", "(II)V"},
    {"jni_acdReadyCB", "(Ljava/lang/String;)V"},
    {"jni_meetingpointCB", "(IILjava/lang/Object;)V"},
    {"jni_meetingpointErrorCB", "(IILjava/lang/String;Ljava/lang/String;)V"},
    {"jni_progressivexCB", "(I)V"},
    {"jni_progressivexStop", "()V"},
    {"jni_presenceCB", "(IIILjava/lang/String;Z)V"},
};

/* Video profiles -1 (QCIF) to 3 (HD_720), as VideoModule.setProfileId reads them. */
static const int PW[] = {176, 320, 640, 854, 1280}, PH[] = {144, 240, 480, 480, 720};
/* Meeting point action (MeetingPoint.MeetingPointAction) to the code of its answer or error. */
static const int MPCODE[] = {1, 6, 2, 3, 4, 5, 7, 8, 9, 10, 0, 0, 0, 0, 0, 0, 0, 6};

typedef struct item {
    struct item *next;
    long due;
    int cb, a, b, c, len;
    float x, y;
    char *s, *t, *u, *data;
} item;

typedef struct { int id, admin, muted, deaf, locked, video; char uid[LEN], name[LEN]; } party;
typedef struct { char mpid[LEN], uid[LEN], name[LEN]; int accepted; } guest;

static JavaVM *vm;
static jmethodID cbm[CB_N], mTemp, mAcquire, mErase, mWidth, mHeight, mGetPx, mSetPx, mQuality,
                 mHist, mFps, mNqi, mDetails, mControl;
static jfieldID fBitmap;
static jclass cParticipant, cQuality, cHistory, cDetails, cControl;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv = PTHREAD_COND_INITIALIZER;
static item *head, *tail;
/* the in-band payloads the peer of the call got, oldest first, and the thumbnails (uuid in s) */
static item *got, **got_end = &got, *thumbs;
static char dump[512];

static struct {
    jobject rtcc;
    int session, seq, online, msg, acd_ahead, dialing;
    char uid[LEN], name[LEN], acd_agent[LEN];
    /* the call */
    int call, type, inbound, active, video, video_in, sharing, share_w, share_h, profile, progx;
    int nparts, pid;
    char key[LEN];
    party parts[MAXP];
    /* meeting points hosted here or by a remote host (uid, name: their host) and the people who
       asked to join them */
    guest mps[MAXMP], guests[MAXG];
    /* stats: frames in and out per second of the active call */
    long t0, t1, latency, in[60], out[60], share_in, share_out, data_out;
    unsigned frames;
} st;

static long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000L + ts.tv_nsec / 1000000;
}

static void cp(char *dst, const char *src) { snprintf(dst, LEN, "%s", src ? src : ""); }

static char *sdup(const char *s) { return s ? strdup(s) : NULL; }

static void jcp(JNIEnv *env, char *dst, jstring s) {
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    cp(dst, c);
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
}

static jstring jstr(JNIEnv *env, const char *s) { return s ? (*env)->NewStringUTF(env, s) : NULL; }

static int exc(JNIEnv *env) {
    if (!(*env)->ExceptionCheck(env)) return 0;
    (*env)->ExceptionDescribe(env);
    (*env)->ExceptionClear(env);
    return 1;
}

/* Queues a callback GAP ms after the last one (caller holds mu). */
static item *q(int gap, int cb, int a, int b, int c) {
    item *it = calloc(1, sizeof *it);
    long now = now_ms();
    it->due = (tail && tail->due > now ? tail->due : now) + gap;
    it->cb = cb; it->a = a; it->b = b; it->c = c;
    if (tail) tail->next = it; else head = it;
    tail = it;
    pthread_cond_signal(&cv);
    return it;
}

static void release(item *it) {
    free(it->s); free(it->t); free(it->u); free(it->data); free(it);
}

/* Drops the queued callbacks of one kind, or all of them for -1 (caller holds mu). */
static void drop(int cb) {
    item **p = &head;
    tail = NULL;
    while (*p) {
        if (cb < 0 || (*p)->cb == cb) { item *it = *p; *p = it->next; release(it); }
        else { tail = *p; p = &(*p)->next; }
    }
}

static void bytes(JNIEnv *env, item *it, jbyteArray a) {
    it->len = (*env)->GetArrayLength(env, a);
    it->data = malloc(it->len + 1);
    (*env)->GetByteArrayRegion(env, a, 0, it->len, (jbyte *) it->data);
}

static jbyteArray jbytes(JNIEnv *env, item *it) {
    jbyteArray a = (*env)->NewByteArray(env, it->len);
    (*env)->SetByteArrayRegion(env, a, 0, it->len, (jbyte *) it->data);
    return a;
}

static party *party_of(int id) {
    for (int i = 0; i < st.nparts; i++) if (st.parts[i].id == id) return &st.parts[i];
    return NULL;
}

static guest *point_of(const char *mpid) {
    for (int i = 0; i < MAXMP; i++) if (*st.mps[i].mpid && !strcmp(st.mps[i].mpid, mpid)) return &st.mps[i];
    return NULL;
}

static void seat(const char *uid, const char *name, int admin) {
    if (st.nparts == MAXP) return;
    party *p = &st.parts[st.nparts++];
    memset(p, 0, sizeof *p);
    p->id = ++st.pid; p->admin = admin; p->video = 1;
    cp(p->uid, uid); cp(p->name, name);
}

static int quality(void) {
    long q = 10 - st.latency / 25000;
    return q < 0 ? 0 : (int) q;
}

static void deliver(JNIEnv *env, jobject r, item *it) {
    jmethodID m = cbm[it->cb];
    party ps[MAXP];
    int n;
    switch (it->cb) {
    case CB_EVENT: (*env)->CallVoidMethod(env, r, m, it->a, it->b, jstr(env, it->s)); break;
    case CB_CALL: (*env)->CallVoidMethod(env, r, m, it->a, it->b, it->c, jstr(env, it->s)); break;
    case CB_AUDIO: case CB_AFREQ: case CB_ALEN: case CB_PROGX: (*env)->CallVoidMethod(env, r, m, it->a); break;
    case CB_PROGXSTOP: (*env)->CallVoidMethod(env, r, m); break;
    case CB_POINTER: (*env)->CallVoidMethod(env, r, m, (double) it->x, (double) it->y, it->a); break;
    case CB_DC: (*env)->CallVoidMethod(env, r, m, it->a, jstr(env, it->s), jbytes(env, it)); break;
    case CB_DCIN: (*env)->CallVoidMethod(env, r, m, jbytes(env, it)); break;
    case CB_DCACK: (*env)->CallVoidMethod(env, r, m, it->a, it->b, jstr(env, it->s)); break;
    case CB_ACDREADY: (*env)->CallVoidMethod(env, r, m, jstr(env, it->s)); break;
    /* index, value, total (0: a single update), uid; a batch is a roster */
    case CB_PRESENCE: (*env)->CallVoidMethod(env, r, m, it->a, it->b, it->c, jstr(env, it->s), it->c > 0); break;
    case CB_MPERR: (*env)->CallVoidMethod(env, r, m, it->a, it->b, jstr(env, it->s), jstr(env, it->t)); break;
    case CB_MP: {
        jobject data = it->c
            ? (*env)->NewObject(env, cDetails, mDetails, jstr(env, it->s), 2, jstr(env, it->t), NULL, 0, 0)
            : (*env)->NewObject(env, cControl, mControl, jstr(env, it->s), jstr(env, it->t), jstr(env, it->u));
        (*env)->CallVoidMethod(env, r, m, it->a, it->b, data);
        break;
    }
    case CB_PARTS: case CB_FLOOR: case CB_PART: {
        pthread_mutex_lock(&mu);
        n = st.nparts;
        memcpy(ps, st.parts, sizeof ps);
        pthread_mutex_unlock(&mu);
        if (!n) break;
        if (it->cb == CB_PART) {
            for (int i = 0; i < n; i++) if (ps[i].id == it->a)
                (*env)->CallVoidMethod(env, r, m, ps[i].id, ps[i].deaf, ps[i].muted, ps[i].admin,
                                       ps[i].video, JNI_FALSE, ps[i].locked);
        } else if (it->cb == CB_PARTS) {
            jobjectArray a = (*env)->NewObjectArray(env, n, cParticipant, NULL);
            for (int i = 0; i < n; i++)
                (*env)->SetObjectArrayElement(env, a, i, (*env)->CallStaticObjectMethod(env,
                    cParticipant, mTemp, ps[i].id, jstr(env, ps[i].uid), jstr(env, ps[i].name), ps[i].deaf,
                    ps[i].muted, ps[i].admin, ps[i].video, JNI_FALSE, ps[i].locked));
            (*env)->CallVoidMethod(env, r, m, ps[0].id, a);
        } else {
            /* The floor: the remote participants in seat order, then the user. */
            jint floor[MAXP];
            for (int i = 1; i < n; i++) floor[i - 1] = ps[i].id;
            floor[n - 1] = ps[0].id;
            jintArray a = (*env)->NewIntArray(env, n);
            (*env)->SetIntArrayRegion(env, a, 0, n, floor);
            (*env)->CallVoidMethod(env, r, m, a);
        }
        break;
    }
    default: (*env)->CallVoidMethod(env, r, m, it->a, it->b); break;
    }
}

static void *worker(void *unused) {
    JNIEnv *env;
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
    pthread_mutex_lock(&mu);
    for (;;) {
        if (!head) { pthread_cond_wait(&cv, &mu); continue; }
        long late = now_ms() - head->due;
        if (late < 0) {
            pthread_mutex_unlock(&mu);
            usleep(-late * 1000);
            pthread_mutex_lock(&mu);
            continue;
        }
        item *it = head;
        head = it->next;
        if (!head) tail = NULL;
        st.latency = (late + GAP) * 1000;
        jobject r = st.rtcc ? (*env)->NewLocalRef(env, st.rtcc) : NULL;
        pthread_mutex_unlock(&mu);
        if (r && (*env)->PushLocalFrame(env, 32) == 0) {
            deliver(env, r, it);
            exc(env);
            (*env)->PopLocalFrame(env, NULL);
        }
        if (r) (*env)->DeleteLocalRef(env, r);
        int cb = it->cb;
        release(it);
        pthread_mutex_lock(&mu);
        /* A progressive picture goes on, one frame every 66 ms, until stopped. */
        if (cb == CB_PROGX && st.progx && st.active) q(66, CB_PROGX, 0, 0, 0);
    }
    return NULL;
}

static jclass gclass(JNIEnv *env, const char *name) {
    jclass c = (*env)->FindClass(env, name);
    return c ? (*env)->NewGlobalRef(env, c) : NULL;
}

/* FindClass here uses the loader of Rtcc (Robolectric's sandbox in the tests); on the worker
   thread it would use the system loader, so every class and member is looked up now. */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved) {
    JNIEnv *env;
    pthread_t t;
    vm = jvm;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    jclass rtcc = (*env)->FindClass(env, "net/midanex/sdk/Rtcc");
    jclass cache = (*env)->FindClass(env, "net/midanex/sdk/FrameCache");
    jclass frame = (*env)->FindClass(env, "net/midanex/sdk/Frame");
    jclass bitmap = gclass(env, "android/graphics/Bitmap");
    cParticipant = gclass(env, "net/midanex/sdk/Participant");
    cQuality = gclass(env, "net/midanex/sdk/Call$QualityIndicator");
    cHistory = gclass(env, "net/midanex/sdk/Call$StatsHistory");
    cDetails = gclass(env, "net/midanex/sdk/MeetingPoint$DataDetails");
    cControl = gclass(env, "net/midanex/sdk/MeetingPoint$DataControl");
    if (!rtcc || !cache || !frame || !bitmap || !cParticipant || !cQuality || !cHistory || !cDetails || !cControl)
        return JNI_ERR;
    for (int i = 0; i < CB_N; i++)
        if (!(cbm[i] = (*env)->GetMethodID(env, rtcc, CB[i][0], CB[i][1]))) return JNI_ERR;
    mTemp = (*env)->GetStaticMethodID(env, cParticipant, "createTemporary",
        "(ILjava/lang/String;Ljava/lang/String;ZZZZZZ)Lnet/midanex/sdk/Participant;");
    mAcquire = (*env)->GetMethodID(env, cache, "acquire", "(III)Lnet/midanex/sdk/Frame;");
    fBitmap = (*env)->GetFieldID(env, frame, "bitmap", "Landroid/graphics/Bitmap;");
    mErase = (*env)->GetMethodID(env, bitmap, "eraseColor", "(I)V");
    mWidth = (*env)->GetMethodID(env, bitmap, "getWidth", "()I");
    mHeight = (*env)->GetMethodID(env, bitmap, "getHeight", "()I");
    mGetPx = (*env)->GetMethodID(env, bitmap, "getPixels", "([IIIIIII)V");
    mSetPx = (*env)->GetMethodID(env, bitmap, "setPixels", "([IIIIIII)V");
    mQuality = (*env)->GetStaticMethodID(env, cQuality, "create", "(II)Lnet/midanex/sdk/Call$QualityIndicator;");
    mHist = (*env)->GetMethodID(env, cHistory, "<init>", "()V");
    mFps = (*env)->GetMethodID(env, cHistory, "addFps", "(IIII)V");
    mNqi = (*env)->GetMethodID(env, cHistory, "addNqi", "(IIIII)V");
    mDetails = (*env)->GetMethodID(env, cDetails, "<init>",
        "(Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;II)V");
    mControl = (*env)->GetMethodID(env, cControl, "<init>",
        "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    if (!mTemp || !mAcquire || !fBitmap || !mErase || !mWidth || !mHeight || !mGetPx || !mSetPx
            || !mQuality || !mHist || !mFps || !mNqi || !mDetails || !mControl)
        return JNI_ERR;
    if (pthread_create(&t, NULL, worker, NULL)) return JNI_ERR;
    return JNI_VERSION_1_6;
}

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_net_midanex_sdk_Jni_##name
#define STUB(ret, name) JNIEXPORT ret JNICALL Java_net_midanex_sdk_StubEngine_##name

/* ---- connection ---- */

JNI(void, nConnect)(JNIEnv *env, jclass c, jobject rtcc, jint a, jint b, jint d, jboolean reg, jboolean rec) {
    pthread_mutex_lock(&mu);
    drop(-1);
    if (st.rtcc) (*env)->DeleteGlobalRef(env, st.rtcc);
    jobject r = (*env)->NewGlobalRef(env, rtcc);
    int session = st.session, seq = st.seq;
    memset(&st, 0, sizeof st);
    st.rtcc = r; st.session = session + 1; st.seq = seq; st.profile = 1;
    st.dialing = 1;                        /* sets out once connect has handed over its OSS data */
    pthread_mutex_unlock(&mu);
}

static void authenticate(JNIEnv *env, jstring app, jstring credential) {
    char a[LEN], c[LEN];
    jcp(env, a, app);
    jcp(env, c, credential);
    pthread_mutex_lock(&mu);
    if (!*a || !*c || !strcmp(c, "bad")) {
        q(GAP, CB_EVENT, 0x1200, 0, 0);
    } else {
        st.online = 1;
        cp(st.uid, c);
        q(GAP, CB_EVENT, 0x1100, 0x1160, 0);
        q(GAP, CB_EVENT, 0x1100, 0x11c0, 0);  /* SIP registered: CONNECTED */
        q(GAP, CB_REG, 1, 1, 0);
    }
    pthread_mutex_unlock(&mu);
}

JNI(void, nAuthenticateInternal)(JNIEnv *env, jclass c, jstring app, jstring token, jint t, jint id) {
    authenticate(env, app, token);
}

JNI(void, nAuthenticateSixDigits)(JNIEnv *env, jclass c, jstring app, jstring pin, jstring s, jint t, jint id) {
    authenticate(env, app, pin);
}

JNI(void, nAuthenticateExternal)(JNIEnv *env, jclass c, jstring app, jstring uid, jstring s, jint t, jint id) {
    authenticate(env, app, uid);
}

/* Ends the call: media first, then the status, as the Java side cleans the call up on it. */
static void end_call(int code) {
    if (!st.call) return;
    if (st.active) st.t1 = now_ms();
    if (st.video || st.video_in) q(GAP, CB_VIDEO, 0x9240, 0x9203, 0);
    if (st.sharing) q(GAP, CB_SHARE, 0x9304, 0x9201, 0);
    if (st.share_w) q(GAP, CB_SHARE, 0x9304, 0x9202, 0);
    if (st.active) q(GAP, CB_AUDIO, 0, 0, 0);
    q(GAP, CB_CALL, 0x7100, st.call, code);
    st.call = st.active = st.video = st.video_in = st.sharing = st.share_w = st.share_h = st.nparts = st.progx = 0;
}

JNI(void, nDisconnect)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&mu);
    end_call(0x7141);
    st.online = 0;
    q(GAP, CB_EVENT, 0x1100, 0x1110, 0);
    pthread_mutex_unlock(&mu);
}

JNI(void, nDisconnectEnd)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&mu);
    drop(-1);
    st.online = st.call = st.active = 0;
    pthread_mutex_unlock(&mu);
}

/* Going to the background in a call: the call and the connection drop, then it reconnects. */
JNI(void, nBrutalDisconnect)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&mu);
    end_call(0x7141);
    q(GAP, CB_EVENT, 0x1100, 0x1110, 0);
    if (st.online) q(GAP, CB_EVENT, 0x1100, 0x11c0, 0);
    pthread_mutex_unlock(&mu);
}

JNI(void, nGoToForeground)(JNIEnv *env, jclass c) {}
JNI(void, nGoToBackground)(JNIEnv *env, jclass c) {}
JNI(void, nSetStartupDetails)(JNIEnv *env, jclass c, jstring a, jstring b, jstring d) {}
JNI(void, nSetOssData)(JNIEnv *env, jclass c, jstring a, jstring b) {
    pthread_mutex_lock(&mu);
    if (st.dialing) {
        st.dialing = 0;
        q(150, CB_EVENT, 0x1100, 0x1120, 0);   /* server reached after a round trip: the user is attached */
        q(GAP, CB_EVENT, 0x1100, 0x11a7, 0);   /* speed test done: Java authenticates */
    }
    pthread_mutex_unlock(&mu);
}
JNI(void, nSetLoggerLevel)(JNIEnv *env, jclass c, jint level) {}
JNI(void, nSetNetworkInfo)(JNIEnv *env, jclass c, jstring type, jstring ssid) {}
JNI(jboolean, nSetDeadPartyTimeout)(JNIEnv *env, jclass c, jint seconds) { return JNI_TRUE; }

JNI(void, nSetDisplayName)(JNIEnv *env, jclass c, jstring name) {
    char n[LEN];
    jcp(env, n, name);
    pthread_mutex_lock(&mu);
    cp(st.name, n);
    pthread_mutex_unlock(&mu);
}

JNI(jstring, nGetUid)(JNIEnv *env, jclass c) { return jstr(env, st.online ? st.uid : NULL); }

JNI(jstring, nGetSid)(JNIEnv *env, jclass c) {
    char sid[16];
    snprintf(sid, sizeof sid, "%08x", st.session);
    return jstr(env, st.online ? sid : NULL);
}

JNI(jstring, nGetRealtimePlatformName)(JNIEnv *env, jclass c) { return jstr(env, "libRtcc stand-in"); }

/* ---- calls ---- */

static jboolean create(JNIEnv *env, jstring key, const char *fixed, int type) {
    char k[LEN];
    jcp(env, k, key);
    pthread_mutex_lock(&mu);
    int ok = st.online && !st.call;
    if (ok) {
        st.call = ++st.seq; st.type = type; st.inbound = 0;
        cp(st.key, fixed ? fixed : k);
        q(GAP, CB_CALL, 0x6100, st.call, type)->s = sdup(st.key);
    }
    pthread_mutex_unlock(&mu);
    return ok;
}

JNI(jboolean, nCreateCall)(JNIEnv *env, jclass c, jstring uid) { return create(env, uid, NULL, 0xffff); }
JNI(jboolean, nCreateCallExternal)(JNIEnv *env, jclass c, jstring uri) { return create(env, uri, NULL, 0xffff); }
JNI(jboolean, nCreateCallSixDigits)(JNIEnv *env, jclass c, jstring pin) { return create(env, pin, NULL, 0xfffb); }
JNI(jboolean, nCreateCallHost)(JNIEnv *env, jclass c, jstring mpid) { return create(env, mpid, NULL, 0xfffe); }
JNI(jboolean, nCreateCallAttendee)(JNIEnv *env, jclass c, jstring mpid) { return create(env, mpid, NULL, 0xfffd); }
JNI(jboolean, nCreateCallMirroring)(JNIEnv *env, jclass c) { return create(env, NULL, "mirroring", 0xfffe); }

static void start(int video) {
    int id = st.call;
    char sip[2 * LEN];
    q(GAP, CB_CALL, 0x7100, id, 0x7150);
    if (st.type == 0xffff && !st.inbound && !strncmp(st.key, "unreachable", 11)) {
        end_call(0x7141);
        return;
    }
    st.active = 1;
    st.t0 = now_ms();
    while (got) { item *it = got; got = it->next; release(it); }
    got_end = &got;
    while (thumbs) { item *it = thumbs; thumbs = it->next; release(it); }
    memset(st.in, 0, sizeof st.in);
    memset(st.out, 0, sizeof st.out);
    q(GAP, CB_CALL, 0x7100, id, 0x7131);
    snprintf(sip, sizeof sip, "%d-%s", id, st.key);
    q(GAP, CB_CALL, 0x7300, id, 0)->s = sdup(sip);
    /* Java takes these two as the record and the playout sample rates. */
    q(GAP, CB_AFREQ, 48000, 0, 0);
    q(GAP, CB_ALEN, 48000, 0, 0);
    q(GAP, CB_AUDIO, 1, 0, 0);
    if (st.type == 0xfffe || st.type == 0xfffd) {
        guest *mp = point_of(st.key);
        seat(st.uid, st.name, st.type == 0xfffe);
        st.parts[0].video = video;
        if (st.type == 0xfffd && mp) seat(mp->uid, mp->name, 1);
        for (int i = 0; i < MAXG && st.type == 0xfffe; i++)
            if (st.guests[i].accepted && !strcmp(st.guests[i].mpid, st.key))
                seat(st.guests[i].uid, st.guests[i].name, 0);
        q(GAP, CB_PARTS, 0, 0, 0);
        q(GAP, CB_FLOOR, 0, 0, 0);
    }
    if (video) {
        st.video = st.video_in = 1;
        q(GAP, CB_VIDEO, 0x9210, st.profile, 0);
        q(GAP, CB_VIDEO, 0x9230, 0x9203, 0);
    }
}

JNI(void, nSendCallControl)(JNIEnv *env, jclass c, jint action, jint id) {
    pthread_mutex_lock(&mu);
    if (st.call && id == st.call) {
        switch (action) {
        case 0x4100: case 0x41f0:   /* START, STARTNOVIDEO */
            if (!st.active) start(action == 0x4100);
            break;
        case 0x4200:                /* STOP */
            end_call(0x7141);
            break;
        case 0x4300: case 0x4400:   /* STARTVIDEO, STOPVIDEO */
            if (!st.active) break;
            st.video = action == 0x4300;
            if (st.video) q(GAP, CB_VIDEO, 0x9210, st.profile, 0);
            q(GAP, CB_VIDEO, st.video ? 0x9230 : 0x9240, 0x9201, 0);
            break;
        case 0x4c00: case 0x4d00:   /* STARTSHARE, STOPSHARE */
            if (!st.active) break;
            st.sharing = action == 0x4c00;
            q(GAP, CB_SHARE, st.sharing ? 0x9303 : 0x9304, 0x9201, 0);
            break;
        case 0x4e3b: case 0x4e3c: case 0x4e3d:   /* STOP, PAUSE, RESUME recording */
            if (st.active) q(GAP, CB_CALL, 0x7100, id, action == 0x4e3b ? 0x71b0 : action == 0x4e3c ? 0x71a1 : 0x71a0);
            break;
        }
    }
    pthread_mutex_unlock(&mu);
}

JNI(void, nStartRecording)(JNIEnv *env, jclass c, jstring url, jint mode) {
    pthread_mutex_lock(&mu);
    if (st.active) q(GAP, CB_CALL, 0x7100, st.call, 0x71a0);
    pthread_mutex_unlock(&mu);
}

JNI(void, nSendParticipantControl)(JNIEnv *env, jclass c, jint action, jint pid) {
    pthread_mutex_lock(&mu);
    party *p = st.active ? party_of(pid) : NULL;
    if (p && action == 46 && p != st.parts) {   /* KICK */
        memmove(p, p + 1, (st.parts + --st.nparts - p) * sizeof *p);
        q(GAP, CB_PARTS, 0, 0, 0);
        q(GAP, CB_FLOOR, 0, 0, 0);
    } else if (p && action >= 42 && action <= 54) {
        if (action == 42 || action == 43) p->muted = action == 42;
        if (action == 44 || action == 45) p->deaf = action == 44;
        if (action == 53 || action == 54) p->locked = action == 53;
        q(GAP, CB_PART, pid, 0, 0);
    }
    pthread_mutex_unlock(&mu);
}

JNI(jobject, nGetCallQualityIndicator)(JNIEnv *env, jclass c) {
    int q = quality();
    return (*env)->CallStaticObjectMethod(env, cQuality, mQuality, q, q);
}

/* ---- media ---- */

JNI(void, nStartAudio)(JNIEnv *env, jclass c, jint rec, jint play) {}
JNI(void, nStopAudio)(JNIEnv *env, jclass c) {}
JNI(void, nMuteRecording)(JNIEnv *env, jclass c, jboolean mute) {}
JNI(void, nMutePlaying)(JNIEnv *env, jclass c, jboolean mute) {}

/* A frame of the given size from the cache, filled with the next colour. */
static jobject frame(JNIEnv *env, jobject cache, int key, int w, int h) {
    jobject f = (*env)->CallObjectMethod(env, cache, mAcquire, key, w, h);
    if (exc(env) || !f) return NULL;
    jobject b = (*env)->GetObjectField(env, f, fBitmap);
    (*env)->CallVoidMethod(env, b, mErase, (jint) (0xff000000u | ((++st.frames * 0x2f1b0du) & 0xffffff)));
    return exc(env) ? NULL : f;
}

JNI(jobject, nCallGetVideoFrame)(JNIEnv *env, jclass c, jobject cache) {
    pthread_mutex_lock(&mu);
    int on = st.active && st.video_in, p = st.profile + 1;
    pthread_mutex_unlock(&mu);
    usleep(on ? 66000 : 20000);
    if (!on) return NULL;
    pthread_mutex_lock(&mu);
    long s = (now_ms() - st.t0) / 1000;
    if (s < 60) st.in[s]++;
    pthread_mutex_unlock(&mu);
    return frame(env, cache, 4096, PW[p], PH[p]);
}

JNI(jobject, nCallGetShareFrame)(JNIEnv *env, jclass c, jobject cache) {
    pthread_mutex_lock(&mu);
    int w = st.active ? st.share_w : 0, h = st.share_h;
    if (w) st.share_in++;
    pthread_mutex_unlock(&mu);
    usleep(w ? 66000 : 20000);
    return w ? frame(env, cache, 4096, w, h) : NULL;
}

JNI(jobject, nCallGetProgressivexFrame)(JNIEnv *env, jclass c, jobject cache) {
    int p = st.profile + 1;
    return frame(env, cache, 0, PW[p], PH[p]);
}

/* A frame sent by the app: counted, and the profile follows its width. */
static jboolean sent(int w, int share) {
    pthread_mutex_lock(&mu);
    int ok = st.active && (share ? st.sharing : st.video);
    if (ok && share) st.share_out++;
    if (ok && !share) {
        int p = 4;
        long s = (now_ms() - st.t0) / 1000;
        while (p > 0 && PW[p] > w) p--;
        if (s < 60) st.out[s]++;
        if (p - 1 != st.profile) q(GAP, CB_VIDEO, 0x9210, st.profile = p - 1, 0);
    }
    pthread_mutex_unlock(&mu);
    return ok;
}

static int width(JNIEnv *env, jobject bitmap) { return (*env)->CallIntMethod(env, bitmap, mWidth); }

JNI(jboolean, nSendVideoByteArray)(JNIEnv *env, jclass c, jbyteArray b, jint w, jint h, jint r, jint i, jint f) { return sent(w, 0); }
JNI(jboolean, nSendVideoByteBuffer)(JNIEnv *env, jclass c, jobject b, jint w, jint h, jint r, jint i, jint f) { return sent(w, 0); }
JNI(jboolean, nSendVideoBitmap)(JNIEnv *env, jclass c, jobject b, jint w, jint h, jint r) { return sent(width(env, b), 0); }
JNI(jboolean, nSendShareBitmap)(JNIEnv *env, jclass c, jobject b, jint w, jint h, jint r) { return sent(0, 1); }
JNI(jboolean, nSendShareByteBuffer)(JNIEnv *env, jclass c, jobject b, jint w, jint h, jint r, jint i, jint f) { return sent(0, 1); }
JNI(jboolean, nDCShareSend)(JNIEnv *env, jclass c, jbyteArray b, jint w, jint h, jint r, jint i, jint f) { return sent(0, 1); }

/* A picture's thumbnail (JPEG) reaches the peer under its uuid while the call sends video. */
JNI(jboolean, nDCThumbnailSend)(JNIEnv *env, jclass c, jbyteArray b, jint len, jint h, jstring uuid) {
    char u[LEN];
    jcp(env, u, uuid);
    pthread_mutex_lock(&mu);
    int ok = st.active && st.video;
    if (ok) {
        item *it = calloc(1, sizeof *it);
        bytes(env, it, b);
        it->s = sdup(u);
        it->next = thumbs;
        thumbs = it;
    }
    pthread_mutex_unlock(&mu);
    return ok;
}

JNI(void, nDCShareSendStop)(JNIEnv *env, jclass c, jint wait) {}

JNI(void, nSendSharePointer)(JNIEnv *env, jclass c, jfloat x, jfloat y, jint action) {
    pthread_mutex_lock(&mu);
    if (st.active) {
        item *it = q(GAP, CB_POINTER, action, 0, 0);
        it->x = x; it->y = y;
    }
    pthread_mutex_unlock(&mu);
}

JNIEXPORT jboolean JNICALL Java_net_midanex_sdk_Jni_nConvertBGR2RGB(JNIEnv *env, jclass c, jobject bitmap) {
    int w = width(env, bitmap), h = (*env)->CallIntMethod(env, bitmap, mHeight);
    jintArray a = (*env)->NewIntArray(env, w * h);
    (*env)->CallVoidMethod(env, bitmap, mGetPx, a, 0, w, 0, 0, w, h);
    if (exc(env)) return JNI_FALSE;
    jint *px = (*env)->GetIntArrayElements(env, a, NULL);
    for (int i = 0; i < w * h; i++)
        px[i] = (px[i] & 0xff00ff00) | ((px[i] >> 16) & 0xff) | ((px[i] & 0xff) << 16);
    (*env)->ReleaseIntArrayElements(env, a, px, 0);
    (*env)->CallVoidMethod(env, bitmap, mSetPx, a, 0, w, 0, 0, w, h);
    return !exc(env);
}

/* ---- data channel, presence, stats ---- */

JNI(jboolean, nDataChannelSendInBand)(JNIEnv *env, jclass c, jbyteArray payload) {
    pthread_mutex_lock(&mu);
    int ok = st.active;
    if (ok) {
        item *it = calloc(1, sizeof *it);
        bytes(env, it, payload);
        st.data_out += it->len;
        *got_end = it;
        got_end = &it->next;
    }
    pthread_mutex_unlock(&mu);
    return ok;
}

/* The peer acknowledges each message with its id, the type it was sent with, and its uid. */
JNI(jboolean, nDataChannelSendOutOfBand)(JNIEnv *env, jclass c, jbyteArray payload, jint type, jstring uid) {
    char u[LEN];
    jcp(env, u, uid);
    pthread_mutex_lock(&mu);
    int ok = st.online;
    if (ok) {
        st.data_out += (*env)->GetArrayLength(env, payload);
        q(GAP, CB_DCACK, ++st.msg, type, 0)->s = sdup(u);
    }
    pthread_mutex_unlock(&mu);
    return ok;
}

JNI(jboolean, nDataChannelAck)(JNIEnv *env, jclass c, jstring uid, jint id, jint flag) { return st.online; }

JNI(jboolean, nPresenceSet)(JNIEnv *env, jclass c, jint value) {
    pthread_mutex_lock(&mu);
    int ok = st.online;
    if (ok) q(GAP, CB_ROSTER, value, 0, 0);
    pthread_mutex_unlock(&mu);
    return ok;
}

JNI(jlong, nGetNetworkLatency)(JNIEnv *env, jclass c) { return st.latency; }

JNI(jobject, nDumpStats)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&mu);
    long in = 0, out = 0;
    for (int i = 0; i < 60; i++) { in += st.in[i]; out += st.out[i]; }
    int n = snprintf(dump, sizeof dump,
        "call=%d active=%d profile=%d video_in=%ld video_out=%ld share_in=%ld share_out=%ld data_out=%ld latency_us=%ld\n",
        st.call, st.active, st.profile, in, out, st.share_in, st.share_out, st.data_out, st.latency);
    pthread_mutex_unlock(&mu);
    return (*env)->NewDirectByteBuffer(env, dump, n);
}

/* One frame-rate and one quality entry per second of the active or last call (the first minute). */
JNI(jobject, nDumpStatsHistory)(JNIEnv *env, jclass c) {
    long in[60], out[60];
    pthread_mutex_lock(&mu);
    int n = st.t0 ? (int) (((st.active ? now_ms() : st.t1) - st.t0) / 1000) + 1 : 0, q = quality();
    memcpy(in, st.in, sizeof in);
    memcpy(out, st.out, sizeof out);
    pthread_mutex_unlock(&mu);
    jobject h = (*env)->NewObject(env, cHistory, mHist);
    for (int s = 0; s < n && s < 60; s++) {
        (*env)->CallVoidMethod(env, h, mFps, s, (jint) in[s], (jint) out[s], (jint) in[s]);
        (*env)->CallVoidMethod(env, h, mNqi, s, q, q, 0, 0);
    }
    return h;
}

/* ---- ACD ---- */

JNI(jboolean, nAcdRequest)(JNIEnv *env, jclass c, jlong mask, jlong value) {
    pthread_mutex_lock(&mu);
    int ok = st.online;
    drop(CB_ACDQ);
    drop(CB_ACDREADY);
    for (int k = st.acd_ahead; ok && *st.acd_agent && k > 0; k--) q(100, CB_ACDQ, k, k + 1, 0);
    if (ok && *st.acd_agent) q(100, CB_ACDREADY, 0, 0, 0)->s = sdup(st.acd_agent);
    pthread_mutex_unlock(&mu);
    return ok;
}

JNI(jboolean, nAcdCancel)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&mu);
    drop(CB_ACDQ);
    drop(CB_ACDREADY);
    pthread_mutex_unlock(&mu);
    return st.online;
}

/* ---- meeting points ---- */

static void mp_error(int channel, int code, const char *mpid, const char *why) {
    item *it = q(GAP, CB_MPERR, channel, code, 0);
    it->s = sdup(mpid);
    it->t = sdup(why);
}

static void mp_control(int code, const char *mpid, const char *uid, const char *name) {
    item *it = q(GAP, CB_MP, 0x3010, code, 0);
    it->s = sdup(mpid);
    it->t = *uid ? sdup(uid) : NULL;
    it->u = *name ? sdup(name) : NULL;
}

JNI(void, nGetMeetingPoint)(JNIEnv *env, jclass c, jstring id) {
    char mpid[LEN];
    jcp(env, mpid, id);
    pthread_mutex_lock(&mu);
    if (point_of(mpid)) {
        item *it = q(GAP, CB_MP, 0x3000, 5, 1);
        it->s = sdup(mpid);
        it->t = sdup(mpid);   /* the title */
    } else {
        mp_error(0x3000, 5, mpid, "unknown meeting point");
    }
    pthread_mutex_unlock(&mu);
}

JNI(void, nControlMeetingPoint)(JNIEnv *env, jclass c, jstring id, jint action, jstring who) {
    char mpid[LEN], uid[LEN];
    jcp(env, mpid, id);
    jcp(env, uid, who);
    pthread_mutex_lock(&mu);
    guest *mp = point_of(mpid), *g = NULL;
    int code = action >= 0 && action <= 17 ? MPCODE[action] : 0;
    for (int i = 0; i < MAXG && !g; i++)
        if (!strcmp(st.guests[i].mpid, mpid) && !strcmp(st.guests[i].uid, uid)) g = &st.guests[i];
    if (action == 0 && st.online) {                       /* HOST */
        for (int i = 0; i < MAXMP && !mp; i++) if (!*st.mps[i].mpid) mp = &st.mps[i];
        if (mp) { cp(mp->mpid, mpid); cp(mp->uid, st.uid); cp(mp->name, st.name); }
        mp_control(code, mpid, "", "");
    } else if (!mp) {
        mp_error(0x3010, code, mpid, "unknown meeting point");
    } else if (action == 1 || action == 17) {             /* JOIN: the host answers */
        mp_control(2, mpid, mp->uid, mp->name);
    } else if (action == 2 || action == 3) {              /* ACCEPT, DENY a request */
        if (!g) mp_error(0x3010, code, mpid, "no such request");
        else { mp_control(code, mpid, g->uid, g->name); g->accepted = action == 2; if (action == 3) *g->mpid = 0; }
    } else if (action == 5) {                             /* STOP */
        mp_control(code, mpid, "", "");
        *mp->mpid = 0;
    } else if (action >= 7 && action <= 9) {              /* LOCK, AUTOACCEPT, DEFAULT */
        mp_control(code, mpid, "", "");
    } else if (action == 10) {                            /* LIST: the pending requests again */
        for (int i = 0; i < MAXG; i++)
            if (!strcmp(st.guests[i].mpid, mpid) && !st.guests[i].accepted)
                mp_control(6, mpid, st.guests[i].uid, st.guests[i].name);
    }
    pthread_mutex_unlock(&mu);
}

/* ---- the remote side (net.midanex.sdk.StubEngine) ---- */

STUB(void, incomingCall)(JNIEnv *env, jclass c, jstring uid) {
    char u[LEN];
    jcp(env, u, uid);
    pthread_mutex_lock(&mu);
    if (st.online && !st.call) {
        st.call = ++st.seq; st.type = 0xffff; st.inbound = 1;
        cp(st.key, u);
        q(GAP, CB_CALL, 0x6100, st.call, 0xffff)->s = sdup(u);
        q(GAP, CB_CALL, 0x7100, st.call, 0x7120);
    }
    pthread_mutex_unlock(&mu);
}

STUB(void, remoteHangup)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&mu);
    end_call(0x7140);
    pthread_mutex_unlock(&mu);
}

STUB(void, remoteShare)(JNIEnv *env, jclass c, jint w, jint h) {
    pthread_mutex_lock(&mu);
    if (st.active && (w > 0) != (st.share_w > 0)) q(GAP, CB_SHARE, w > 0 ? 0x9303 : 0x9304, 0x9202, 0);
    if (st.active) { st.share_w = w > 0 ? w : 0; st.share_h = h; }
    pthread_mutex_unlock(&mu);
}

STUB(void, remoteData)(JNIEnv *env, jclass c, jstring uid, jbyteArray payload) {
    char u[LEN];
    jcp(env, u, uid);
    pthread_mutex_lock(&mu);
    if (uid ? st.online : st.active) {
        item *it = q(GAP, uid ? CB_DC : CB_DCIN, ++st.msg, 0, 0);
        it->s = uid ? sdup(u) : NULL;
        bytes(env, it, payload);
    }
    pthread_mutex_unlock(&mu);
}

STUB(void, serverData)(JNIEnv *env, jclass c, jstring uid, jint id, jbyteArray payload) {
    char u[LEN];
    jcp(env, u, uid);
    pthread_mutex_lock(&mu);
    if (st.online) {
        item *it = q(GAP, CB_DC, id, 0, 0);
        it->s = sdup(u);
        bytes(env, it, payload);
    }
    pthread_mutex_unlock(&mu);
}

STUB(void, joinRequest)(JNIEnv *env, jclass c, jstring id, jstring uid, jstring name) {
    char mpid[LEN], u[LEN], n[LEN];
    jcp(env, mpid, id);
    jcp(env, u, uid);
    jcp(env, n, name);
    pthread_mutex_lock(&mu);
    for (int i = 0; i < MAXG && point_of(mpid); i++) {
        guest *g = &st.guests[i];
        if (*g->mpid) continue;
        cp(g->mpid, mpid); cp(g->uid, u); cp(g->name, n);
        g->accepted = 0;
        mp_control(6, mpid, u, n);
        break;
    }
    pthread_mutex_unlock(&mu);
}

STUB(void, remoteHost)(JNIEnv *env, jclass c, jstring id, jstring who, jstring name) {
    char mpid[LEN], uid[LEN], n[LEN];
    jcp(env, mpid, id);
    jcp(env, uid, who);
    jcp(env, n, name);
    pthread_mutex_lock(&mu);
    guest *mp = point_of(mpid);
    for (int i = 0; i < MAXMP && !mp; i++) if (!*st.mps[i].mpid) mp = &st.mps[i];
    if (mp) { cp(mp->mpid, mpid); cp(mp->uid, uid); cp(mp->name, n); }
    pthread_mutex_unlock(&mu);
}

STUB(void, network)(JNIEnv *env, jclass c, jboolean up) {
    pthread_mutex_lock(&mu);
    if (st.online) q(GAP, CB_EVENT, 0x1100, up ? 0x11c0 : 0x1110, 0);
    pthread_mutex_unlock(&mu);
}

STUB(jobjectArray, peerReceived)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&mu);
    int n = 0;
    for (item *it = got; it; it = it->next) n++;
    jobjectArray a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "[B"), NULL);
    for (int i = 0; got; i++) {
        item *it = got;
        got = it->next;
        jbyteArray b = jbytes(env, it);
        (*env)->SetObjectArrayElement(env, a, i, b);
        (*env)->DeleteLocalRef(env, b);
        release(it);
    }
    got_end = &got;
    pthread_mutex_unlock(&mu);
    return a;
}

STUB(jbyteArray, peerThumbnail)(JNIEnv *env, jclass c, jstring uuid) {
    char u[LEN];
    jcp(env, u, uuid);
    pthread_mutex_lock(&mu);
    item *it = thumbs;
    while (it && strcmp(it->s, u)) it = it->next;
    jbyteArray a = it ? jbytes(env, it) : NULL;
    pthread_mutex_unlock(&mu);
    return a;
}

/* Presence: uid's single update, or a roster of n uids, one callback each (index of total). */
STUB(void, presence)(JNIEnv *env, jclass c, jstring uid, jint value) {
    char u[LEN];
    jcp(env, u, uid);
    pthread_mutex_lock(&mu);
    if (st.online) q(GAP, CB_PRESENCE, 0, value, 0)->s = sdup(u);
    pthread_mutex_unlock(&mu);
}

STUB(void, roster)(JNIEnv *env, jclass c, jobjectArray uids, jintArray values) {
    int n = (*env)->GetArrayLength(env, uids);
    jint *v = (*env)->GetIntArrayElements(env, values, NULL);
    char u[LEN];
    pthread_mutex_lock(&mu);
    for (int i = 0; st.online && i < n; i++) {
        jstring uid = (*env)->GetObjectArrayElement(env, uids, i);
        jcp(env, u, uid);
        (*env)->DeleteLocalRef(env, uid);
        q(GAP, CB_PRESENCE, i, v[i], n)->s = sdup(u);
    }
    pthread_mutex_unlock(&mu);
    (*env)->ReleaseIntArrayElements(env, values, v, JNI_ABORT);
}

STUB(void, remoteProgressive)(JNIEnv *env, jclass c, jboolean on) {
    pthread_mutex_lock(&mu);
    if (st.active && on && !st.progx) q(GAP, CB_PROGX, 0, 0, 0);
    if (st.active && !on && st.progx) { drop(CB_PROGX); q(GAP, CB_PROGXSTOP, 0, 0, 0); }
    if (st.active) st.progx = on;
    pthread_mutex_unlock(&mu);
}

STUB(void, callFlags)(JNIEnv *env, jclass c, jint flags) {
    pthread_mutex_lock(&mu);
    if (st.call) q(GAP, CB_CALL, 0x7500, st.call, flags);
    pthread_mutex_unlock(&mu);
}

STUB(void, acdQueue)(JNIEnv *env, jclass c, jint ahead, jstring agent) {
    char a[LEN];
    jcp(env, a, agent);
    pthread_mutex_lock(&mu);
    st.acd_ahead = ahead;
    cp(st.acd_agent, a);
    pthread_mutex_unlock(&mu);
}
