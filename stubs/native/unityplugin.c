/*
 * Stand-in for Unity's native plug-in (libUnityPlugin.so), which is not part of this project: the
 * natives of EvvivoActivity and the plug-ins "UnityPlugin" (camera frames and point clouds from the
 * core to Unity) and "UnityInputPlugin" (Unity's frames to the core), see evvivo_plugin.h.
 *
 * The frame struct that fillFrameStruct fills stands for the Unity script's struct:
 *     offset 0: void *data; 8: int32 size; 12: int32 width; 16: int32 height;
 *     20: int32 colorSpace; 24: int32 hasStrides (0 or 1); 32 bytes in all.
 *
 * Like Unity's plug-in it keeps a few globals (one plug-in per process); initNative and
 * initInputPluginNative reset them.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#include "evvivo_plugin.h"

typedef struct UnityFrame {
    void *data;
    int size;
    int width;
    int height;
    int colorSpace;
    int hasStrides;
} UnityFrame;

static JavaVM *vm;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER; /* frame buffers and point cloud */

/* "UnityPlugin": the activity to tell of frames and the last frame the core handed over. */
static const EvvivoPluginHost *frameHost;
static jobject activity;
static jmethodID frameAvailable;
static unsigned char *frame;  /* the address cameraFrameAvailable passes on */
static int frameSize;
static unsigned char *retired; /* the previous buffer, whose address Java may still hold */
static float *cloud;          /* the last point cloud handed over: x, y, z floats */
static long cloudCount;

/* "UnityInputPlugin": the settings given with Unity's frames. */
static const EvvivoPluginHost *inputHost;
static EvvivoFrame input;
static long lastIndex = -1, presentableIndex = -1;

JNIEXPORT jint JNI_OnLoad(JavaVM *javaVm, void *reserved) {
    vm = javaVm;
    return JNI_VERSION_1_6;
}

/* Keeps the current buffer alive until the next one is replaced (lock held). */
static void retire_frame(void) {
    free(retired);
    retired = frame;
    frame = NULL;
    frameSize = 0;
}

static void on_camera_frame(const EvvivoFrame *f) {
    JNIEnv *env;
    if (f->data == NULL || f->size <= 0 || (*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        return;
    }
    pthread_mutex_lock(&lock);
    jobject target = activity ? (*env)->NewLocalRef(env, activity) : NULL;
    if (target != NULL && f->size != frameSize) {
        retire_frame();
        frame = malloc(f->size);
        frameSize = frame ? f->size : 0;
    }
    if (target != NULL && frame != NULL) {
        memcpy(frame, f->data, frameSize);
    }
    jlong address = (jlong) (intptr_t) frame;
    int size = frameSize;
    jmethodID method = frameAvailable;
    pthread_mutex_unlock(&lock);
    if (target == NULL) {
        return;
    }
    /* Outside the lock: the activity takes its frame lock, and getCameraFrame takes ours inside it. */
    if (address != 0) {
        (*env)->CallVoidMethod(env, target, method, address, (jint) size, (jint) f->width, (jint) f->height,
                               (jint) f->colorSpace, (jboolean) (f->hasStrides != 0));
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
    }
    (*env)->DeleteLocalRef(env, target);
}

static void on_point_cloud(const float *xyz, long count) {
    pthread_mutex_lock(&lock);
    free(cloud);
    cloud = count > 0 ? malloc(count * 3 * sizeof(float)) : NULL;
    cloudCount = cloud ? count : 0;
    if (cloud) {
        memcpy(cloud, xyz, count * 3 * sizeof(float));
    }
    pthread_mutex_unlock(&lock);
}

static void on_release(void) {
    frameHost = NULL;
}

static void on_input_release(void) {
    inputHost = NULL;
}

static const EvvivoPlugin unityPlugin = { on_camera_frame, on_point_cloud, on_release };
static const EvvivoPlugin unityInputPlugin = { NULL, NULL, on_input_release };

JNIEXPORT const EvvivoPlugin *UnityPlugin_create(const EvvivoPluginHost *host) {
    frameHost = host;
    return &unityPlugin;
}

JNIEXPORT const EvvivoPlugin *UnityInputPlugin_create(const EvvivoPluginHost *host) {
    inputHost = host;
    return &unityInputPlugin;
}

JNIEXPORT void JNICALL Java_com_evvivo_unity_EvvivoActivity_initNative(JNIEnv *env, jobject self) {
    jclass type = (*env)->GetObjectClass(env, self);
    jmethodID method = (*env)->GetMethodID(env, type, "cameraFrameAvailable", "(JIIIIZ)V");
    (*env)->DeleteLocalRef(env, type);
    if (method == NULL) {
        return;
    }
    jobject current = (*env)->NewGlobalRef(env, self);
    pthread_mutex_lock(&lock);
    retire_frame();
    free(cloud);
    cloud = NULL;
    cloudCount = 0;
    jobject previous = activity;
    activity = current;
    frameAvailable = method;
    pthread_mutex_unlock(&lock);
    if (previous != NULL) {
        (*env)->DeleteGlobalRef(env, previous);
    }
}

JNIEXPORT jlong JNICALL Java_com_evvivo_unity_EvvivoActivity_copyMemory(
        JNIEnv *env, jobject self, jlong buffer, jint bufferLen, jlong pending, jint pendingLen) {
    void *target = (void *) (intptr_t) buffer;
    if (pendingLen <= 0) {
        return buffer;
    }
    if (target == NULL || bufferLen != pendingLen) {
        void *resized = realloc(target, pendingLen);
        if (resized == NULL) {
            return buffer;
        }
        target = resized;
    }
    pthread_mutex_lock(&lock);
    memcpy(target, (const void *) (intptr_t) pending, pendingLen);
    pthread_mutex_unlock(&lock);
    return (jlong) (intptr_t) target;
}

JNIEXPORT void JNICALL Java_com_evvivo_unity_EvvivoActivity_fillFrameStruct(
        JNIEnv *env, jobject self, jlong structAddress, jlong data, jint size, jint width, jint height,
        jint colorSpace, jboolean hasStrides) {
    UnityFrame *target = (UnityFrame *) (intptr_t) structAddress;
    if (target == NULL) {
        return;
    }
    target->data = (void *) (intptr_t) data;
    target->size = size;
    target->width = width;
    target->height = height;
    target->colorSpace = colorSpace;
    target->hasStrides = hasStrides ? 1 : 0;
}

JNIEXPORT void JNICALL Java_com_evvivo_unity_EvvivoActivity_transferPointCloudInternal(
        JNIEnv *env, jobject self, jlong coordinates, jlong indices, jint pointCount) {
    float *xyz = (float *) (intptr_t) coordinates;
    int *index = (int *) (intptr_t) indices;
    pthread_mutex_lock(&lock);
    long n = pointCount < cloudCount ? pointCount : cloudCount;
    for (long i = 0; i < n; i++) {
        if (xyz) {
            memcpy(xyz + 3 * i, cloud + 3 * i, 3 * sizeof(float));
        }
        if (index) {
            index[i] = (int) i;
        }
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_evvivo_unity_EvvivoActivity_clearPointCloudBuffersInternal(
        JNIEnv *env, jobject self, jlong pointCloud) {
    free((void *) (intptr_t) pointCloud);
}

JNIEXPORT void JNICALL Java_com_evvivo_unity_EvvivoActivity_initInputPluginNative(JNIEnv *env, jobject self) {
    memset(&input, 0, sizeof input);
    input.colorSpace = EVVIVO_COLOR_SPACE_YUV_420_PLANAR;
    lastIndex = presentableIndex = -1;
}

JNIEXPORT void JNICALL Java_com_evvivo_unity_EvvivoActivity_nativeNewCameraFrame(
        JNIEnv *env, jobject self, jint index, jint size, jlong address) {
    EvvivoFrame f = input;
    f.data = (const unsigned char *) (intptr_t) address;
    f.size = size;
    f.index = index;
    lastIndex = index;
    if (inputHost != NULL && f.data != NULL && size > 0) {
        inputHost->submitCameraFrame(inputHost->core, &f);
    }
}

JNIEXPORT void JNICALL Java_com_evvivo_unity_EvvivoActivity_nativeUpdate(JNIEnv *env, jobject self) {
    presentableIndex = lastIndex;
}

JNIEXPORT jlong JNICALL Java_com_evvivo_unity_EvvivoActivity_nativeGetPresentableInputFrameIndex(JNIEnv *env, jobject self) {
    return presentableIndex;
}

JNIEXPORT void JNICALL Java_com_evvivo_unity_EvvivoActivity_nativeEnableMirroring(JNIEnv *env, jobject self, jboolean enable) {
    input.mirroring = enable ? 1 : 0;
}

JNIEXPORT void JNICALL Java_com_evvivo_unity_EvvivoActivity_nativeSetInvertedFrame(JNIEnv *env, jobject self, jboolean inverted) {
    input.inverted = inverted ? 1 : 0;
}

JNIEXPORT void JNICALL Java_com_evvivo_unity_EvvivoActivity_nativeSetMirroredFrame(JNIEnv *env, jobject self, jboolean mirrored) {
    input.mirrored = mirrored ? 1 : 0;
}

JNIEXPORT void JNICALL Java_com_evvivo_unity_EvvivoActivity_nativeSetFrameColorSpace(JNIEnv *env, jobject self, jint colorSpace) {
    input.colorSpace = colorSpace;
}

JNIEXPORT void JNICALL Java_com_evvivo_unity_EvvivoActivity_nativeSetFrameSize(JNIEnv *env, jobject self, jint width, jint height) {
    input.width = width;
    input.height = height;
}

JNIEXPORT void JNICALL Java_com_evvivo_unity_EvvivoActivity_nativeSetHorizontalAngle(JNIEnv *env, jobject self, jfloat angle) {
    input.horizontalAngle = angle;
}

JNIEXPORT void JNICALL Java_com_evvivo_unity_EvvivoActivity_nativeSetInputFrameRendering(JNIEnv *env, jobject self, jboolean drawFrame) {
    input.renderFrame = drawFrame ? 1 : 0;
}

JNIEXPORT void JNICALL Java_com_evvivo_unity_EvvivoActivity_nativeSetRenderTargetTextureId(JNIEnv *env, jobject self, jint textureId) {
    input.textureId = textureId;
}
