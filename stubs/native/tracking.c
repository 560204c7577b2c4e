/*
 * Stand-in for the SDK's native tracking engine (not part of this project): the natives of
 * TrackerManagerInternal and of the deprecated client and cloud trackers. Target collections and
 * the cloud's collections are plain text files on this machine, one target a line:
 *     name [scaleX scaleY [scaleZ]] [key=value ...]
 * The collection's first targets are "in view" while the camera is open; poses come from the
 * device rotation, the camera's field of view and the surface aspect. No network is used.
 */
#include "core.h"

#include <math.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* Error codes relayed to Java. */
#define ERROR_COLLECTION_UNREADABLE 1000 /* collection file missing, unreadable or empty */
#define ERROR_COLLECTION_REMOTE 1001     /* http/www collection: no network here */
#define ERROR_CLOUD_UNREACHABLE 2000     /* the maker's servers or any http(s) URL: out of reach */
#define ERROR_CLOUD_TOKEN 2001           /* empty client token */
#define ERROR_CLOUD_COLLECTION 2002      /* no readable, non-empty DIR/<collectionId> */
#define ERROR_CLOUD_NOT_READY 2003       /* recognition before the service is initialized */

#define MIN_CLOUD_INTERVAL_MS 500
#define TARGET_SPACING 0.3f
#define GRID_SPACING 0.25f

enum { K_RESOURCE, K_SERVICE, K_IMAGE, K_OBJECT, K_INSTANT };

typedef struct Target {
    char *name;
    char *meta;     /* the line's key=value words, space separated */
    float scale[3];
    long id;        /* line number, 1-based */
    jobject java;   /* global ref of the Java target while it is in view */
    int quality;    /* extended tracking quality: 2 while extended, else 0 */
} Target;

/* One C object for each Java resource, service or tracker; it holds a global ref of it. */
typedef struct Node {
    struct Node *next;
    int kind;
    int dead;              /* destroyed; freed when the manager's lock is left */
    jobject java;
    int state;             /* resource/service/image/object: 0 waiting, 1 ready, -1 failed; instant: 0/1 */
    int pending;           /* resource/service: result to relay at the next step (1 ok, 2 error) */
    int code;
    char message[512];
    Target *targets;       /* resource/service: the file's; image/object: copied when loaded */
    int count;
    /* image and object trackers */
    struct Node *source;   /* resource or service */
    int max, range, threshold;
    char **extended, **heightNames;
    int extendedCount, heightCount;
    int *heights;
    /* cloud recognition services */
    int reported;          /* targets reported so far */
    int interval;          /* continuous recognition, ms; 0 when off */
    long long due;
    /* instant trackers */
    float height, orientation;
    jobject pose, target;
} Node;

struct TrackerManager {
    pthread_mutex_t mutex; /* recursive: relays may call back in; point clouds come from another thread */
    int depth;
    Core *core;
    jobject java;
    Node *nodes;
    jclass imageTarget, objectTarget, initPose, instantTarget, vector3, floatClass;
};

/* What the deprecated client and cloud trackers were made with. */
typedef struct OldTracker {
    TrackerManager *manager;
    int type;
    char *file, *key;
    char **extended;
    int extendedCount;
    int paused;
} OldTracker;

/* ---------------------------------------------------------------- helpers */

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static char *jstr(JNIEnv *env, jstring s) {
    if (!s) return strdup("");
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

static char **strings(JNIEnv *env, jobjectArray a, int *n) {
    *n = a ? (*env)->GetArrayLength(env, a) : 0;
    char **out = calloc(*n + 1, sizeof(char *));
    for (int i = 0; i < *n; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, a, i);
        out[i] = jstr(env, s);
        if (s) (*env)->DeleteLocalRef(env, s);
    }
    return out;
}

static void free_strings(char **s, int n) {
    for (int i = 0; s && i < n; i++) free(s[i]);
    free(s);
}

static jobjectArray string_array(JNIEnv *env, char **items, int n) {
    jclass c = (*env)->FindClass(env, "java/lang/String");
    jobjectArray a = (*env)->NewObjectArray(env, n, c, NULL);
    for (int i = 0; i < n; i++) {
        jstring s = (*env)->NewStringUTF(env, items[i]);
        (*env)->SetObjectArrayElement(env, a, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    (*env)->DeleteLocalRef(env, c);
    return a;
}

static jclass global_class(JNIEnv *env, const char *name) {
    jclass c = (*env)->FindClass(env, name);
    jclass g = c ? (*env)->NewGlobalRef(env, c) : NULL;
    if (c) (*env)->DeleteLocalRef(env, c);
    return g;
}

static void check(JNIEnv *env, const char *what) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        core_log(env, LOG_ERROR, "%s threw an exception", what);
    }
}

/* Calls a void method of the node's Java object; never for destroyed nodes. */
static void relay(JNIEnv *env, Node *n, const char *name, const char *sig, ...) {
    if (n->dead || !n->java) return;
    jclass c = (*env)->GetObjectClass(env, n->java);
    jmethodID m = (*env)->GetMethodID(env, c, name, sig);
    (*env)->DeleteLocalRef(env, c);
    if (!m) { check(env, name); return; }
    va_list ap;
    va_start(ap, sig);
    (*env)->CallVoidMethodV(env, n->java, m, ap);
    va_end(ap);
    check(env, name);
}

static void put_matrices(JNIEnv *env, jobject o, const float *P, const float *V) {
    jclass c = (*env)->GetObjectClass(env, o);
    jfloatArray p = (*env)->GetObjectField(env, o, (*env)->GetFieldID(env, c, "projectionMatrix", "[F"));
    jfloatArray v = (*env)->GetObjectField(env, o, (*env)->GetFieldID(env, c, "viewMatrix", "[F"));
    (*env)->SetFloatArrayRegion(env, p, 0, 16, P);
    (*env)->SetFloatArrayRegion(env, v, 0, 16, V);
    (*env)->DeleteLocalRef(env, p);
    (*env)->DeleteLocalRef(env, v);
    (*env)->DeleteLocalRef(env, c);
}

static void free_targets(JNIEnv *env, Target *t, int n) {
    for (int i = 0; t && i < n; i++) {
        free(t[i].name);
        free(t[i].meta);
        if (t[i].java) (*env)->DeleteGlobalRef(env, t[i].java);
    }
    free(t);
}

/* Appends copies (not in view) of src[from..to-1] to the node's targets. */
static void copy_targets(Node *n, const Target *src, int from, int to) {
    if (to <= from) return;
    n->targets = realloc(n->targets, to * sizeof(Target));
    for (int i = from; i < to; i++) {
        n->targets[i] = src[i];
        n->targets[i].name = strdup(src[i].name);
        n->targets[i].meta = strdup(src[i].meta);
        n->targets[i].java = NULL;
        n->targets[i].quality = 0;
    }
    n->count = to;
}

/* Reads a collection file; 0 and the targets, or -1 when it is missing, unreadable or empty. */
static int load_collection(const char *path, Target **out, int *count) {
    FILE *f = fopen(path, "r");
    *out = NULL;
    *count = 0;
    if (!f) return -1;
    char *line = NULL, *save;
    size_t size = 0;
    long number = 0;
    while (getline(&line, &size, f) >= 0) {
        number++;
        char *word = strtok_r(line, " \t\r\n", &save);
        if (!word) continue;
        Target t = { strdup(word), NULL, { 1, 1, 1 }, number, NULL, 0 };
        char meta[1024] = "";
        int scales = 0;
        while ((word = strtok_r(NULL, " \t\r\n", &save))) {
            char *end;
            float value = strtof(word, &end);
            if (strchr(word, '=')) {
                if (strlen(meta) + strlen(word) + 2 < sizeof(meta)) {
                    if (*meta) strcat(meta, " ");
                    strcat(meta, word);
                }
            } else if (scales < 3 && end != word && !*end) {
                t.scale[scales++] = value;
            }
        }
        t.meta = strdup(meta);
        *out = realloc(*out, (*count + 1) * sizeof(Target));
        (*out)[(*count)++] = t;
    }
    free(line);
    int failed = ferror(f) || *count == 0;
    fclose(f);
    return failed ? -1 : 0;
}

static int starts(const char *s, const char *prefix) {
    return strncmp(s, prefix, strlen(prefix)) == 0;
}

/* ---------------------------------------------------------------- manager and nodes */

static TrackerManager *manager_of(JNIEnv *env, jobject thiz) {
    return (TrackerManager *) (intptr_t) get_native_ptr(env, thiz);
}

static void free_node(JNIEnv *env, Node *n) {
    if (n->java) (*env)->DeleteGlobalRef(env, n->java);
    if (n->pose) (*env)->DeleteGlobalRef(env, n->pose);
    if (n->target) (*env)->DeleteGlobalRef(env, n->target);
    free_targets(env, n->targets, n->count);
    free_strings(n->extended, n->extendedCount);
    free_strings(n->heightNames, n->heightCount);
    free(n->heights);
    free(n);
}

/* Frees destroyed nodes; only when no call of this manager is under way on the stack. */
static void purge(JNIEnv *env, TrackerManager *m) {
    for (Node **p = &m->nodes; *p;) {
        Node *n = *p;
        if (!n->dead) { p = &n->next; continue; }
        for (Node *o = m->nodes; o; o = o->next) if (o->source == n) o->source = NULL;
        *p = n->next;
        free_node(env, n);
    }
}

static void lock(TrackerManager *m) {
    pthread_mutex_lock(&m->mutex);
    m->depth++;
}

static void unlock(JNIEnv *env, TrackerManager *m) {
    if (--m->depth == 0) purge(env, m);
    pthread_mutex_unlock(&m->mutex);
}

static Node *add_node(JNIEnv *env, TrackerManager *m, int kind, jobject java) {
    Node *n = calloc(1, sizeof(Node));
    n->kind = kind;
    n->java = (*env)->NewGlobalRef(env, java);
    Node **p = &m->nodes;
    while (*p) p = &(*p)->next;
    *p = n;
    return n;
}

static Node *find(JNIEnv *env, TrackerManager *m, jobject java, int kind) {
    for (Node *n = m->nodes; java && n; n = n->next) {
        if (!n->dead && n->kind == kind && (*env)->IsSameObject(env, n->java, java)) return n;
    }
    return NULL;
}

static Node *first_instant(TrackerManager *m) {
    for (Node *n = m->nodes; n; n = n->next) if (!n->dead && n->kind == K_INSTANT) return n;
    return NULL;
}

/* Takes the manager's lock (when there is a manager) and finds the node of the Java object. */
static Node *enter(JNIEnv *env, jobject thiz, jobject java, int kind, TrackerManager **m) {
    if ((*m = manager_of(env, thiz))) lock(*m);
    return *m ? find(env, *m, java, kind) : NULL;
}

static void leave(JNIEnv *env, TrackerManager *m) {
    if (m) unlock(env, m);
}

/* The manager, locked, when there is one and the Java object is not null. */
static TrackerManager *begin(JNIEnv *env, jobject thiz, jobject java) {
    TrackerManager *m = java ? manager_of(env, thiz) : NULL;
    if (m) lock(m);
    return m;
}

static void destroy(JNIEnv *env, jobject thiz, jobject java, int kind) {
    TrackerManager *m;
    Node *n = enter(env, thiz, java, kind, &m);
    if (n) n->dead = 1;
    leave(env, m);
}

/* ---------------------------------------------------------------- poses */

/* The core's answers stand for a NULL core too: identity rotation, default view, aspect 1. */
#define rotation(m) core_device_rotation((m)->core)

/* Focal lengths from the camera's horizontal field of view and the surface aspect. */
static void focal(TrackerManager *m, float *fx, float *fy) {
    *fx = 1.0f / tanf(core_field_of_view(m->core) * (float) M_PI / 360.0f);
    *fy = *fx * core_aspect_ratio(m->core);
}

static void projection(TrackerManager *m, float P[16]) {
    const float n = 0.05f, f = 100.0f;
    memset(P, 0, 16 * sizeof(float));
    focal(m, &P[0], &P[5]);
    P[10] = -(f + n) / (f - n);
    P[11] = -1;
    P[14] = -2 * f * n / (f - n);
}

/* The i-th target in view: the device rotation, translated (0.3 i, 0, -1). */
static void target_view(const float *R, int i, float V[16]) {
    memset(V, 0, 16 * sizeof(float));
    for (int c = 0; c < 3; c++) for (int r = 0; r < 3; r++) V[c * 4 + r] = R[c * 4 + r];
    V[12] = TARGET_SPACING * i;
    V[14] = -1;
    V[15] = 1;
}

/* The plane orientation as a rotation about x: X(row r, col c) = X[r][c]. */
static void rot_x(float degrees, float X[3][3]) {
    float a = degrees * (float) M_PI / 180.0f, c = cosf(a), s = sinf(a);
    float x[3][3] = { { 1, 0, 0 }, { 0, c, -s }, { 0, s, c } };
    memcpy(X, x, sizeof(x));
}

/* Ground plane `height` below the device, turned by the orientation, seen through R. */
static void instant_view(const float *R, const Node *n, float V[16]) {
    float X[3][3];
    rot_x(n->orientation, X);
    memset(V, 0, 16 * sizeof(float));
    for (int r = 0; r < 3; r++) {
        for (int c = 0; c < 3; c++) {
            for (int k = 0; k < 3; k++) V[c * 4 + r] += R[k * 4 + r] * X[k][c];
        }
        V[12 + r] = -n->height * R[4 + r];
    }
    V[15] = 1;
}

/* p0 + RotX(orientation) * (u, 0, w): a point of the instant tracker's ground plane. */
static void plane_point(const Node *n, float u, float w, float out[3]) {
    float X[3][3];
    rot_x(n->orientation, X);
    for (int r = 0; r < 3; r++) out[r] = X[r][0] * u + X[r][2] * w;
    out[1] -= n->height;
}

/* The 5x5 grid of the instant tracker's plane while it is TRACKING; the count (0 otherwise). */
static int grid(TrackerManager *m, float xyz[75]) {
    Node *n = first_instant(m);
    if (!n || n->state != 1) return 0;
    int count = 0;
    for (int i = -2; i <= 2; i++) {
        for (int j = -2; j <= 2; j++) plane_point(n, GRID_SPACING * i, GRID_SPACING * j, &xyz[3 * count++]);
    }
    return count;
}

/* ---------------------------------------------------------------- engine step */

static int extended(const Node *n, const char *name) {
    for (int i = 0; i < n->extendedCount; i++) if (strcmp(n->extended[i], name) == 0) return 1;
    return 0;
}

static jobject new_target(JNIEnv *env, TrackerManager *m, const Node *n, const Target *t) {
    jobject o;
    jstring name = (*env)->NewStringUTF(env, t->name);
    if (n->kind == K_IMAGE) {
        o = (*env)->NewObject(env, m->imageTarget, (*env)->GetMethodID(env, m->imageTarget, "<init>", "(Ljava/lang/String;JFF)V"),
                              name, (jlong) t->id, t->scale[0], t->scale[1]);
    } else {
        o = (*env)->NewObject(env, m->objectTarget, (*env)->GetMethodID(env, m->objectTarget, "<init>", "(Ljava/lang/String;FFF)V"),
                              name, t->scale[0], t->scale[1], t->scale[2]);
    }
    (*env)->DeleteLocalRef(env, name);
    jobject g = o ? (*env)->NewGlobalRef(env, o) : NULL;
    if (o) (*env)->DeleteLocalRef(env, o);
    return g;
}

static void step_tracker(JNIEnv *env, TrackerManager *m, Node *n) {
    Node *s = n->source;
    int image = n->kind == K_IMAGE;
    if (n->state == 0) {
        if (!s || s->dead || s->state == 0) return;
        n->state = s->state;
        if (s->state < 0) {
            relay(env, n, "errorLoadingTargets", "(ILjava/lang/String;)V", s->code, (*env)->NewStringUTF(env, s->message));
        } else {
            if (s->kind == K_RESOURCE) copy_targets(n, s->targets, 0, s->count);
            relay(env, n, "targetsLoaded", "()V");
        }
        return;
    }
    if (n->state < 0 || !m->core || !m->core->cameraOpen) return;
    if (s && !s->dead && s->kind == K_SERVICE) copy_targets(n, s->targets, n->count, s->reported);
    float P[16], V[16];
    projection(m, P);
    const float *R = rotation(m);
    for (int i = 0; i < n->count && i < n->max && !n->dead; i++) {
        Target *t = &n->targets[i];
        target_view(R, i, V);
        if (t->java) {
            put_matrices(env, t->java, P, V);
            relay(env, n, image ? "imageTracked" : "objectTracked",
                  image ? "(Lcom/evvivo/tracker/internal/ImageTargetInternal;)V" : "(Lcom/evvivo/tracker/internal/ObjectTargetInternal;)V", t->java);
            continue;
        }
        if (!(t->java = new_target(env, m, n, t))) { check(env, "target"); continue; }
        put_matrices(env, t->java, P, V);
        relay(env, n, image ? "imageRecognized" : "objectRecognized",
              image ? "(Lcom/evvivo/tracker/internal/ImageTargetInternal;)V" : "(Lcom/evvivo/tracker/internal/ObjectTargetInternal;)V", t->java);
        if (image && extended(n, t->name) && !n->dead) {
            t->quality = 2;
            relay(env, n, "extendedTrackingQualityChanged", "(Lcom/evvivo/tracker/internal/ImageTargetInternal;II)V", t->java, -1, 2);
        }
    }
}

static void step_instant(JNIEnv *env, TrackerManager *m, Node *n) {
    float P[16], V[16];
    projection(m, P);
    instant_view(rotation(m), n, V);
    if (n->state == 0) {
        put_matrices(env, n->pose, P, V);
        relay(env, n, "updateInitialization", "(Lcom/evvivo/tracker/internal/InitializePoseInternal;)V", n->pose);
    } else {
        put_matrices(env, n->target, P, V);
        relay(env, n, "tracked", "(Lcom/evvivo/tracker/internal/InstantTargetInternal;)V", n->target);
    }
}

/* One recognition: the service's next target not yet reported, or "not recognized". */
static void recognize(JNIEnv *env, Node *n) {
    if (n->state != 1) {
        relay(env, n, "responseError", "(ILjava/lang/String;)V", ERROR_CLOUD_NOT_READY,
              (*env)->NewStringUTF(env, "The cloud recognition service is not initialized"));
        return;
    }
    char *info[2] = { "name", NULL }, *meta[64];
    int metaCount = 0, recognized = n->reported < n->count;
    char *words = NULL;
    if (recognized) {
        Target *t = &n->targets[n->reported++];
        info[1] = t->name;
        words = strdup(t->meta);
        char *save, *word = strtok_r(words, " ", &save);
        for (; word && metaCount < 63; word = strtok_r(NULL, " ", &save)) {
            char *eq = strchr(word, '=');
            *eq = 0;
            meta[metaCount++] = word;
            meta[metaCount++] = eq + 1;
        }
    }
    jobjectArray a = string_array(env, info, recognized ? 2 : 0), b = string_array(env, meta, metaCount);
    relay(env, n, "receivedResponse", "(Z[Ljava/lang/String;[Ljava/lang/String;)V", (jboolean) recognized, a, b);
    (*env)->DeleteLocalRef(env, a);
    (*env)->DeleteLocalRef(env, b);
    free(words);
}

void tracking_step(JNIEnv *env, TrackerManager *m) {
    if (!m) return;
    lock(m);
    /* Trackers first: what their sources finish in this step reaches them at the next one. */
    for (Node *n = m->nodes; n; n = n->next) {
        if (n->dead) continue;
        if (n->kind == K_IMAGE || n->kind == K_OBJECT) step_tracker(env, m, n);
        else if (n->kind == K_INSTANT && m->core && m->core->cameraOpen) step_instant(env, m, n);
    }
    for (Node *n = m->nodes; n; n = n->next) {
        if (n->dead || (n->kind != K_RESOURCE && n->kind != K_SERVICE)) continue;
        if (n->pending) {
            int ok = n->pending == 1, resource = n->kind == K_RESOURCE;
            n->pending = 0;
            n->state = ok ? 1 : -1;
            if (ok) relay(env, n, resource ? "finishedLoading" : "initialized", "()V");
            else relay(env, n, resource ? "errorLoading" : "initializationError", "(ILjava/lang/String;)V",
                       n->code, (*env)->NewStringUTF(env, n->message));
        }
        if (n->kind == K_SERVICE && n->interval && now_ms() >= n->due) {
            n->due = now_ms() + n->interval;
            recognize(env, n);
        }
    }
    unlock(env, m);
}

void tracking_camera_stopped(JNIEnv *env, TrackerManager *m) {
    if (!m) return;
    lock(m);
    for (Node *n = m->nodes; n; n = n->next) {
        if (n->kind != K_IMAGE && n->kind != K_OBJECT) continue;
        for (int i = 0; i < n->count; i++) {
            Target *t = &n->targets[i];
            if (!t->java) continue;
            if (n->kind == K_IMAGE) relay(env, n, "imageLost", "(Lcom/evvivo/tracker/internal/ImageTargetInternal;)V", t->java);
            else relay(env, n, "objectLost", "(Lcom/evvivo/tracker/internal/ObjectTargetInternal;)V", t->java);
            (*env)->DeleteGlobalRef(env, t->java);
            t->java = NULL;
            t->quality = 0;
        }
    }
    unlock(env, m);
}

void tracking_core_destroyed(TrackerManager *m) {
    if (!m) return;
    pthread_mutex_lock(&m->mutex);
    m->core = NULL;
    pthread_mutex_unlock(&m->mutex);
}

/* ---------------------------------------------------------------- TrackerManagerInternal */

#define TM(name) Java_com_evvivo_tracker_internal_TrackerManagerInternal_##name

JNIEXPORT void JNICALL TM(createNative)(JNIEnv *env, jobject thiz) {
    TrackerManager *m = calloc(1, sizeof(TrackerManager));
    core_init_recursive_mutex(&m->mutex);
    m->imageTarget = global_class(env, "com/evvivo/tracker/internal/ImageTargetInternal");
    m->objectTarget = global_class(env, "com/evvivo/tracker/internal/ObjectTargetInternal");
    m->initPose = global_class(env, "com/evvivo/tracker/internal/InitializePoseInternal");
    m->instantTarget = global_class(env, "com/evvivo/tracker/internal/InstantTargetInternal");
    m->vector3 = global_class(env, "com/evvivo/common/util/Vector3");
    m->floatClass = global_class(env, "java/lang/Float");
    set_native_ptr(env, thiz, (jlong) (intptr_t) m);
}

JNIEXPORT void JNICALL TM(destroyNative)(JNIEnv *env, jobject thiz) {
    TrackerManager *m = manager_of(env, thiz);
    if (!m) return;
    lock(m);
    for (Node *n = m->nodes; n; n = n->next) n->dead = 1;
    if (m->core && m->core->trackers == m) m->core->trackers = NULL;
    unlock(env, m);
    jclass classes[] = { m->imageTarget, m->objectTarget, m->initPose, m->instantTarget, m->vector3, m->floatClass };
    for (int i = 0; i < 6; i++) if (classes[i]) (*env)->DeleteGlobalRef(env, classes[i]);
    if (m->java) (*env)->DeleteGlobalRef(env, m->java);
    pthread_mutex_destroy(&m->mutex);
    free(m);
    set_native_ptr(env, thiz, 0);
}

JNIEXPORT void JNICALL TM(setupCallback)(JNIEnv *env, jobject thiz, jobject manager) {
    TrackerManager *m = manager_of(env, thiz);
    if (!m) return;
    if (m->java) (*env)->DeleteGlobalRef(env, m->java);
    m->java = manager ? (*env)->NewGlobalRef(env, manager) : NULL;
}

JNIEXPORT void JNICALL TM(setNativeSDK)(JNIEnv *env, jobject thiz, jlong sdk) {
    TrackerManager *m = manager_of(env, thiz);
    if (!m) return;
    lock(m);
    m->core = (Core *) (intptr_t) sdk;
    if (m->core) m->core->trackers = m;
    unlock(env, m);
}

JNIEXPORT void JNICALL TM(registerTargetCollectionResourceInCore)(JNIEnv *env, jobject thiz, jobject resource, jstring jpath) {
    TrackerManager *m = begin(env, thiz, resource);
    if (!m) return;
    char *path = jstr(env, jpath);
    Node *n = add_node(env, m, K_RESOURCE, resource);
    if (starts(path, "http") || starts(path, "www")) {
        n->code = ERROR_COLLECTION_REMOTE;
        snprintf(n->message, sizeof(n->message), "Cannot load the remote target collection %s: no network connection", path);
    } else if (load_collection(starts(path, "file://") ? path + 7 : path, &n->targets, &n->count) != 0) {
        n->code = ERROR_COLLECTION_UNREADABLE;
        snprintf(n->message, sizeof(n->message), "The target collection %s is missing, unreadable or empty", path);
    }
    n->pending = n->code ? 2 : 1;
    unlock(env, m);
    free(path);
}

JNIEXPORT void JNICALL TM(destroyTargetCollectionResourceInternal)(JNIEnv *env, jobject thiz, jobject resource) {
    destroy(env, thiz, resource, K_RESOURCE);
}

JNIEXPORT void JNICALL TM(cancelInternal)(JNIEnv *env, jobject thiz, jobject resource) {
    TrackerManager *m;
    Node *n = enter(env, thiz, resource, K_RESOURCE, &m);
    if (n) n->pending = 0;
    leave(env, m);
}

static Node *add_tracker(JNIEnv *env, TrackerManager *m, int kind, jobject tracker, jobject source, int sourceKind,
                         int max, jobjectArray ext, jobjectArray names, jintArray heights) {
    Node *n = add_node(env, m, kind, tracker);
    n->source = find(env, m, source, sourceKind);
    n->max = max;
    n->extended = strings(env, ext, &n->extendedCount);
    n->heightNames = strings(env, names, &n->heightCount);
    n->heights = calloc(n->heightCount + 1, sizeof(int));
    if (heights) {
        int count = (*env)->GetArrayLength(env, heights);
        (*env)->GetIntArrayRegion(env, heights, 0, count < n->heightCount ? count : n->heightCount, n->heights);
    }
    return n;
}

JNIEXPORT void JNICALL TM(registerImageTrackerWithTargetCollectionResourceInCore)(JNIEnv *env, jobject thiz, jobject tracker, jobject resource,
        jobjectArray ext, jint range, jint max, jint threshold, jobjectArray names, jintArray heights) {
    TrackerManager *m = begin(env, thiz, tracker);
    if (!m) return;
    Node *n = add_tracker(env, m, K_IMAGE, tracker, resource, K_RESOURCE, max, ext, names, heights);
    n->range = range;
    n->threshold = threshold;
    unlock(env, m);
}

JNIEXPORT void JNICALL TM(registerImageTrackerWithCloudRecognitionServiceInCore)(JNIEnv *env, jobject thiz, jobject tracker, jobject service,
        jobjectArray ext, jint range, jobjectArray names, jintArray heights) {
    TrackerManager *m = begin(env, thiz, tracker);
    if (!m) return;
    Node *n = add_tracker(env, m, K_IMAGE, tracker, service, K_SERVICE, 1, ext, names, heights);
    n->range = range;
    unlock(env, m);
}

JNIEXPORT void JNICALL TM(setExtendedTargetsInternal)(JNIEnv *env, jobject thiz, jobject tracker, jobjectArray resources, jobjectArray ext) {
    TrackerManager *m;
    Node *n = enter(env, thiz, tracker, K_IMAGE, &m);
    if (n) {
        free_strings(n->extended, n->extendedCount);
        n->extended = strings(env, ext, &n->extendedCount);
    }
    leave(env, m);
}

JNIEXPORT void JNICALL TM(setDistanceChangedThresholdInternal)(JNIEnv *env, jobject thiz, jobject tracker, jint threshold) {
    TrackerManager *m;
    Node *n = enter(env, thiz, tracker, K_IMAGE, &m);
    if (n) n->threshold = threshold;
    leave(env, m);
}

JNIEXPORT void JNICALL TM(destroyImageTrackerInternal)(JNIEnv *env, jobject thiz, jobject tracker) {
    destroy(env, thiz, tracker, K_IMAGE);
}

JNIEXPORT void JNICALL TM(stopExtendedTrackingInternal)(JNIEnv *env, jobject thiz) {
    TrackerManager *m = manager_of(env, thiz);
    if (!m) return;
    lock(m);
    for (Node *n = m->nodes; n; n = n->next) {
        if (n->dead || n->kind != K_IMAGE) continue;
        for (int i = 0; i < n->count; i++) {
            if (!n->targets[i].java || n->targets[i].quality != 2) continue;
            n->targets[i].quality = 0;
            relay(env, n, "extendedTrackingQualityChanged", "(Lcom/evvivo/tracker/internal/ImageTargetInternal;II)V", n->targets[i].java, 2, 0);
        }
    }
    unlock(env, m);
}

JNIEXPORT void JNICALL TM(registerObjectTrackerWithTargetCollectionResourceInCore)(JNIEnv *env, jobject thiz, jobject tracker, jobject resource) {
    TrackerManager *m = begin(env, thiz, tracker);
    if (!m) return;
    add_tracker(env, m, K_OBJECT, tracker, resource, K_RESOURCE, 1, NULL, NULL, NULL);
    unlock(env, m);
}

JNIEXPORT void JNICALL TM(destroyObjectTrackerInternal)(JNIEnv *env, jobject thiz, jobject tracker) {
    destroy(env, thiz, tracker, K_OBJECT);
}

/* ---------------------------------------------------------------- instant tracking */

static jobject new_global(JNIEnv *env, jclass c) {
    jobject o = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
    jobject g = (*env)->NewGlobalRef(env, o);
    (*env)->DeleteLocalRef(env, o);
    return g;
}

JNIEXPORT void JNICALL TM(registerInstantTrackerInCore)(JNIEnv *env, jobject thiz, jobject tracker, jfloat height, jfloat orientation) {
    TrackerManager *m = begin(env, thiz, tracker);
    if (!m) return;
    Node *n = add_node(env, m, K_INSTANT, tracker);
    n->height = height;
    n->orientation = orientation;
    n->pose = new_global(env, m->initPose);
    n->target = new_global(env, m->instantTarget);
    unlock(env, m);
}

JNIEXPORT void JNICALL TM(setDeviceHeightAboveGroundInternal)(JNIEnv *env, jobject thiz, jobject tracker, jfloat height) {
    TrackerManager *m;
    Node *n = enter(env, thiz, tracker, K_INSTANT, &m);
    if (n) n->height = height;
    leave(env, m);
}

JNIEXPORT void JNICALL TM(setInstantTrackingPlaneOrientationInternal)(JNIEnv *env, jobject thiz, jobject tracker, jfloat orientation) {
    TrackerManager *m;
    Node *n = enter(env, thiz, tracker, K_INSTANT, &m);
    if (n) n->orientation = orientation;
    leave(env, m);
}

JNIEXPORT void JNICALL TM(setStateInternal)(JNIEnv *env, jobject thiz, jobject tracker, jint state) {
    TrackerManager *m;
    Node *n = enter(env, thiz, tracker, K_INSTANT, &m);
    if (n && (state == 0 || state == 1)) {
        int old = n->state;
        n->state = state;
        relay(env, n, "changedState", "(I)V", state);
        if (state == 1 && old != 1) relay(env, n, "startedTracking", "()V");
        if (state != 1 && old == 1) relay(env, n, "stoppedTracking", "()V");
    } else if (n) {
        core_log(env, LOG_ERROR, "Unknown instant tracking state %d", state);
    }
    leave(env, m);
}

JNIEXPORT void JNICALL TM(destroyInstantTrackerInternal)(JNIEnv *env, jobject thiz, jobject tracker) {
    destroy(env, thiz, tracker, K_INSTANT);
}

static jobject new_float(JNIEnv *env, TrackerManager *m, float value) {
    jmethodID valueOf = (*env)->GetStaticMethodID(env, m->floatClass, "valueOf", "(F)Ljava/lang/Float;");
    jobject f = (*env)->CallStaticObjectMethod(env, m->floatClass, valueOf, value);
    check(env, "Float.valueOf");
    return f;
}

/* A Vector3 of Floats, or one whose fields stay null when xyz is NULL. */
static jobject new_vector(JNIEnv *env, TrackerManager *m, const float *xyz) {
    jobject v = (*env)->NewObject(env, m->vector3, (*env)->GetMethodID(env, m->vector3, "<init>", "()V"));
    const char *names[3] = { "x", "y", "z" };
    for (int i = 0; xyz && i < 3; i++) {
        jobject f = new_float(env, m, xyz[i]);
        (*env)->SetObjectField(env, v, (*env)->GetFieldID(env, m->vector3, names[i], "Ljava/lang/Object;"), f);
        (*env)->DeleteLocalRef(env, f);
    }
    return v;
}

JNIEXPORT jobject JNICALL TM(convertScreenCoordinateToPointCloudCoordinate)(JNIEnv *env, jobject thiz, jfloat x, jfloat y) {
    TrackerManager *m = manager_of(env, thiz);
    if (!m) return NULL;
    lock(m);
    Node *n = first_instant(m);
    int hit = 0;
    float point[3];
    if (n && n->state == 1) {
        Renderer *r = m->core ? m->core->renderer : NULL;
        float w = r && r->width > 0 ? r->width : 1, h = r && r->height > 0 ? r->height : 1, fx, fy;
        focal(m, &fx, &fy);
        const float *R = rotation(m);
        float cam[3] = { (2 * x / w - 1) / fx, (1 - 2 * y / h) / fy, -1 }, d[3], p0[3], normal[3], denom = 0, t = 0;
        for (int c = 0; c < 3; c++) d[c] = R[c * 4] * cam[0] + R[c * 4 + 1] * cam[1] + R[c * 4 + 2] * cam[2];
        plane_point(n, 0, 0, p0);
        float X[3][3];
        rot_x(n->orientation, X);
        for (int i = 0; i < 3; i++) {
            normal[i] = X[i][1];
            denom += d[i] * normal[i];
            t += p0[i] * normal[i];
        }
        if (denom != 0 && (t /= denom) > 0) {
            hit = 1;
            for (int i = 0; i < 3; i++) point[i] = t * d[i];
        }
    }
    jobject v = new_vector(env, m, hit ? point : NULL);
    unlock(env, m);
    return v;
}

JNIEXPORT void JNICALL TM(getPointCloud)(JNIEnv *env, jobject thiz, jobject callback) {
    float xyz[75];
    TrackerManager *m = begin(env, thiz, callback);
    if (!m) return;
    int count = grid(m, xyz);
    jobjectArray points = (*env)->NewObjectArray(env, count, m->vector3, NULL);
    for (int i = 0; i < count; i++) {
        jobject v = new_vector(env, m, &xyz[3 * i]);
        (*env)->SetObjectArrayElement(env, points, i, v);
        (*env)->DeleteLocalRef(env, v);
    }
    unlock(env, m);
    jclass c = (*env)->GetObjectClass(env, callback);
    (*env)->CallVoidMethod(env, callback, (*env)->GetMethodID(env, c, "onCompletion", "([Lcom/evvivo/common/util/Vector3;)V"), points);
    check(env, "PointCloudCallback.onCompletion");
    (*env)->DeleteLocalRef(env, c);
    (*env)->DeleteLocalRef(env, points);
}

/* The caller owns the buffer handed to the callback (the Unity plug-in frees it). */
JNIEXPORT void JNICALL TM(getPointCloudPointer)(JNIEnv *env, jobject thiz, jobject callback) {
    float xyz[75], *buffer = NULL;
    TrackerManager *m = begin(env, thiz, callback);
    if (!m) return;
    int count = grid(m, xyz);
    Core *core = m->core;
    unlock(env, m);
    if (count > 0) {
        buffer = malloc(count * 3 * sizeof(float));
        memcpy(buffer, xyz, count * 3 * sizeof(float));
        if (core) core_hand_point_cloud(core, buffer, count);
    }
    jclass c = (*env)->GetObjectClass(env, callback);
    (*env)->CallVoidMethod(env, callback, (*env)->GetMethodID(env, c, "onCompletion", "(JJ)V"), (jlong) (intptr_t) buffer, (jlong) count);
    check(env, "PointCloudNativeCallback.onCompletion");
    (*env)->DeleteLocalRef(env, c);
}

/* ---------------------------------------------------------------- cloud recognition */

JNIEXPORT void JNICALL TM(registerCloudRecognitionServiceInCore)(JNIEnv *env, jobject thiz, jobject service, jstring jtoken, jstring jcollection, jstring jurl) {
    TrackerManager *m = begin(env, thiz, service);
    if (!m) return;
    char *token = jstr(env, jtoken), *collection = jstr(env, jcollection), *url = jstr(env, jurl);
    Node *n = add_node(env, m, K_SERVICE, service);
    if (!starts(url, "file://")) {
        n->code = ERROR_CLOUD_UNREACHABLE;
        snprintf(n->message, sizeof(n->message), "The cloud recognition server %s cannot be reached: no network connection", url);
    } else if (!*token) {
        n->code = ERROR_CLOUD_TOKEN;
        snprintf(n->message, sizeof(n->message), "The client token is empty");
    } else {
        char path[1024];
        snprintf(path, sizeof(path), "%s/%s", url + 7, collection);
        if (load_collection(path, &n->targets, &n->count) != 0) {
            n->code = ERROR_CLOUD_COLLECTION;
            snprintf(n->message, sizeof(n->message), "No target collection %s at %s", collection, url);
        }
    }
    n->pending = n->code ? 2 : 1;
    unlock(env, m);
    free(token);
    free(collection);
    free(url);
}

JNIEXPORT void JNICALL TM(destroyCloudRecognitionServiceInternal)(JNIEnv *env, jobject thiz, jobject service) {
    destroy(env, thiz, service, K_SERVICE);
}

JNIEXPORT void JNICALL TM(recognizeInternal)(JNIEnv *env, jobject thiz, jobject service) {
    TrackerManager *m;
    Node *n = enter(env, thiz, service, K_SERVICE, &m);
    if (n) recognize(env, n);
    leave(env, m);
}

JNIEXPORT void JNICALL TM(startContinuousRecognitionInternal)(JNIEnv *env, jobject thiz, jobject service, jint interval) {
    TrackerManager *m;
    Node *n = enter(env, thiz, service, K_SERVICE, &m);
    if (n) {
        if (interval < MIN_CLOUD_INTERVAL_MS) {
            interval = MIN_CLOUD_INTERVAL_MS;
            relay(env, n, "interrupted", "(I)V", interval);
        }
        n->interval = interval;
        n->due = now_ms() + interval;
    }
    leave(env, m);
}

JNIEXPORT void JNICALL TM(stopContinuousRecognitionInternal)(JNIEnv *env, jobject thiz, jobject service) {
    TrackerManager *m;
    Node *n = enter(env, thiz, service, K_SERVICE, &m);
    if (n) n->interval = 0;
    leave(env, m);
}

/* ---------------------------------------------------------------- deprecated trackers */

static jlong old_tracker(JNIEnv *env, jlong manager, int type, jstring file, jstring key, jobjectArray ext) {
    OldTracker *t = calloc(1, sizeof(OldTracker));
    t->manager = (TrackerManager *) (intptr_t) manager;
    t->type = type;
    t->file = jstr(env, file);
    t->key = key ? jstr(env, key) : NULL;
    t->extended = strings(env, ext, &t->extendedCount);
    return (jlong) (intptr_t) t;
}

JNIEXPORT jlong JNICALL Java_com_evvivo_tracker_internal_ClientTrackerInternal_createClientTracker(JNIEnv *env, jobject thiz,
        jlong manager, jint type, jstring file, jobjectArray ext) {
    return old_tracker(env, manager, type, file, NULL, ext);
}

JNIEXPORT jlong JNICALL Java_com_evvivo_tracker_internal_CloudTrackerInternal_createCloudTracker(JNIEnv *env, jobject thiz,
        jlong manager, jstring key, jstring collection, jobjectArray ext) {
    return old_tracker(env, manager, 0, collection, key, ext);
}

static void set_paused(JNIEnv *env, jobject thiz, int paused) {
    OldTracker *t = (OldTracker *) (intptr_t) get_native_ptr(env, thiz);
    if (t) t->paused = paused;
}

JNIEXPORT void JNICALL Java_com_evvivo_tracker_internal_CloudTrackerInternal_pause(JNIEnv *env, jobject thiz) {
    set_paused(env, thiz, 1);
}

JNIEXPORT void JNICALL Java_com_evvivo_tracker_internal_CloudTrackerInternal_resume(JNIEnv *env, jobject thiz) {
    set_paused(env, thiz, 0);
}

JNIEXPORT void JNICALL Java_com_evvivo_tracker_internal_BaseTrackerInternal_destroyNative(JNIEnv *env, jobject thiz) {
    OldTracker *t = (OldTracker *) (intptr_t) get_native_ptr(env, thiz);
    if (!t) return;
    free(t->file);
    free(t->key);
    free_strings(t->extended, t->extendedCount);
    free(t);
    set_native_ptr(env, thiz, 0);
}
