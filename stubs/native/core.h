/*
 * Stand-in for the SDK's native core (tracking engine, renderer, cloud client), which is not part
 * of this project: the state shared by nativesdk.c (core, services, camera, motion, renderer,
 * plug-ins, build information) and tracking.c (the tracking engine of TrackerManagerInternal and
 * the tracker bindings). Every state lives in the objects the Java bindings create; there are no
 * C globals besides the JavaVM.
 */
#ifndef EVVIVO_CORE_H
#define EVVIVO_CORE_H

#include <jni.h>
#include <pthread.h>
#include <stdint.h>

#include "evvivo_plugin.h"

#define CORE_LOG_TAG "EvvivoCore"
#define LOG_DEBUG 3
#define LOG_INFO 4
#define LOG_WARN 5
#define LOG_ERROR 6

#define DEFAULT_FIELD_OF_VIEW 54.0f
#define MAX_PLUGINS 8

typedef struct Core Core;
typedef struct TrackerManager TrackerManager; /* defined in tracking.c */

/* AndroidCameraInterface's native object. */
typedef struct CameraInterface {
    Core *core;
    int textureId;
    int previewWidth, previewHeight;
    int landscape;
    float fieldOfView; /* horizontal, degrees; DEFAULT_FIELD_OF_VIEW before any */
    int mirrored;
    int backLeft, frontRight;
    int stopped;
} CameraInterface;

/* AndroidDeviceMotionInterface's native object: column-major 4x4, identity before any. */
typedef struct DeviceMotion {
    float rotation[16];
    float orientation[16];
} DeviceMotion;

/* NativeRenderer's native object (getRendererInterfacePtr); release() frees it. */
typedef struct Renderer {
    Core *core;
    int renderingApi;
    int width, height;
    int viewportRotation;
    long framesDrawn;
    long unlicensedFrames; /* every drawn frame is marked unlicensed */
} Renderer;

typedef struct RegisteredPlugin {
    char name[64];
    const EvvivoPlugin *plugin;
} RegisteredPlugin;

/* PluginManagerInternal's native object (getPluginManagerPtr), inside the core. */
typedef struct PluginRegistry {
    Core *core;
    EvvivoPluginHost host;
    RegisteredPlugin plugins[MAX_PLUGINS];
    int count;
} PluginRegistry;

/* EvvivoSDKInternal's native object (its nativePtr, getNativeSDKPtr, getServiceManagerPtr). */
struct Core {
    pthread_mutex_t lock;         /* frames and plug-ins: the camera thread and the caller's meet here */
    jobject serviceManager;       /* global reference to the ServiceManagerInternal */
    char *cachePath;
    char *storagePath;
    int licensed;                 /* always 0: the stand-in can verify no key */
    jobject cameraService;        /* global references, each created once */
    jobject motionService;
    CameraInterface *camera;      /* what the camera service's create() returned */
    DeviceMotion *motion;         /* what the device motion service's create() returned */
    int cameraOpen;               /* from starting the camera service until stopCamera */
    Renderer *renderer;
    PluginRegistry plugins;
    TrackerManager *trackers;     /* set by TrackerManagerInternal.setNativeSDK */
    unsigned char *frame;         /* the latest camera frame, copied */
    int frameCapacity;
    EvvivoFrame frameInfo;
    long frameCount;
};

/* nativesdk.c */
JavaVM *core_vm(void);
JNIEnv *core_env(void);
void core_init_recursive_mutex(pthread_mutex_t *mutex);
void core_log(JNIEnv *env, int priority, const char *format, ...);
jlong get_native_ptr(JNIEnv *env, jobject object);                 /* the object's "nativePtr" field */
void set_native_ptr(JNIEnv *env, jobject object, jlong value);
const float *core_device_rotation(Core *core);                    /* identity without a motion service */
float core_field_of_view(Core *core);                             /* DEFAULT_FIELD_OF_VIEW without a camera */
float core_aspect_ratio(Core *core);                              /* surface width / height, 1 before any */
void core_hand_point_cloud(Core *core, const float *xyz, long count); /* to every registered plug-in */

/* tracking.c */
void tracking_step(JNIEnv *env, TrackerManager *manager);          /* one engine step (renderer onUpdate) */
void tracking_camera_stopped(JNIEnv *env, TrackerManager *manager);/* every target in view is lost */
void tracking_core_destroyed(TrackerManager *manager);             /* the manager's core is gone */

#endif
