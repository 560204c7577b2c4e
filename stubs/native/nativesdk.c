/*
 * Stand-in for the SDK's native core, which is not part of this project: the core object of
 * EvvivoSDKInternal, its services, camera and device motion interfaces, renderer, plug-in registry
 * and build information. It verifies no licence key, so the core always runs unlicensed, and it
 * opens no network connection. The tracking engine is in tracking.c.
 */
#include <dlfcn.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "core.h"

#define STRINGIFY(x) #x
#define TO_STRING(x) STRINGIFY(x)
#ifndef SDK_VERSION
#define SDK_VERSION unknown
#endif
#ifndef BUILD_DATE
#define BUILD_DATE unknown
#endif
#ifndef BUILD_NUMBER
#define BUILD_NUMBER 0
#endif
#ifndef BUILD_CONFIGURATION
#define BUILD_CONFIGURATION stand-in
#endif

/* Plug-in registration errors. */
#define PLUGIN_ERROR_LIBRARY_NOT_LOADED 1
#define PLUGIN_ERROR_PLUGIN_NOT_FOUND 2
#define PLUGIN_ERROR_REGISTRY_FULL 3

static JavaVM *javaVm;

static const float IDENTITY[16] = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved) {
    javaVm = vm;
    return JNI_VERSION_1_6;
}

JavaVM *core_vm(void) {
    return javaVm;
}

JNIEnv *core_env(void) {
    JNIEnv *env = NULL;
    (*javaVm)->GetEnv(javaVm, (void **) &env, JNI_VERSION_1_6);
    return env;
}

void core_init_recursive_mutex(pthread_mutex_t *mutex) {
    pthread_mutexattr_t attributes;
    pthread_mutexattr_init(&attributes);
    pthread_mutexattr_settype(&attributes, PTHREAD_MUTEX_RECURSIVE);
    pthread_mutex_init(mutex, &attributes);
    pthread_mutexattr_destroy(&attributes);
}

/* Logs through android.util.Log, so that the host's log shows the core's messages. */
void core_log(JNIEnv *env, int priority, const char *format, ...) {
    char message[512];
    va_list args;
    va_start(args, format);
    vsnprintf(message, sizeof(message), format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID println = (*env)->GetStaticMethodID(env, log, "println", "(ILjava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, CORE_LOG_TAG);
    jstring text = (*env)->NewStringUTF(env, message);
    (*env)->CallStaticIntMethod(env, log, println, priority, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

jlong get_native_ptr(JNIEnv *env, jobject object) {
    jclass type = (*env)->GetObjectClass(env, object);
    jlong value = (*env)->GetLongField(env, object, (*env)->GetFieldID(env, type, "nativePtr", "J"));
    (*env)->DeleteLocalRef(env, type);
    return value;
}

void set_native_ptr(JNIEnv *env, jobject object, jlong value) {
    jclass type = (*env)->GetObjectClass(env, object);
    (*env)->SetLongField(env, object, (*env)->GetFieldID(env, type, "nativePtr", "J"), value);
    (*env)->DeleteLocalRef(env, type);
}

const float *core_device_rotation(Core *core) {
    return core != NULL && core->motion != NULL ? core->motion->rotation : IDENTITY;
}

float core_field_of_view(Core *core) {
    return core != NULL && core->camera != NULL ? core->camera->fieldOfView : DEFAULT_FIELD_OF_VIEW;
}

float core_aspect_ratio(Core *core) {
    Renderer *renderer = core != NULL ? core->renderer : NULL;
    return renderer != NULL && renderer->height > 0 ? (float) renderer->width / (float) renderer->height : 1.0f;
}

static char *copy_string(JNIEnv *env, jstring string) {
    if (string == NULL) {
        return strdup("");
    }
    const char *chars = (*env)->GetStringUTFChars(env, string, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, string, chars);
    return copy;
}

/* ------------------------------------ frames and plug-ins ------------------------------------ */

/* Makes room for a frame of this size in the core's frame buffer; the caller holds core->lock. */
static unsigned char *frame_buffer(Core *core, int size) {
    if (core->frameCapacity < size) {
        core->frame = realloc(core->frame, size);
        core->frameCapacity = size;
    }
    return core->frame;
}

/* Counts the frame now in the core's buffer and hands it to the plug-ins; holds core->lock. */
static void publish_frame(Core *core, const EvvivoFrame *frame) {
    core->frameInfo = *frame;
    core->frameInfo.data = core->frame;
    core->frameCount++;
    for (int i = 0; i < core->plugins.count; i++) {
        if (core->plugins.plugins[i].plugin->onCameraFrame != NULL) {
            core->plugins.plugins[i].plugin->onCameraFrame(&core->frameInfo);
        }
    }
}

/* A frame that an input plug-in hands in is taken as a camera frame. */
static void submit_camera_frame(void *host, const EvvivoFrame *frame) {
    Core *core = host;
    pthread_mutex_lock(&core->lock);
    memcpy(frame_buffer(core, frame->size), frame->data, frame->size);
    publish_frame(core, frame);
    pthread_mutex_unlock(&core->lock);
}

void core_hand_point_cloud(Core *core, const float *xyz, long count) {
    pthread_mutex_lock(&core->lock);
    for (int i = 0; i < core->plugins.count; i++) {
        if (core->plugins.plugins[i].plugin->onPointCloud != NULL) {
            core->plugins.plugins[i].plugin->onPointCloud(xyz, count);
        }
    }
    pthread_mutex_unlock(&core->lock);
}

static void release_plugin(RegisteredPlugin *registered) {
    if (registered->plugin->onRelease != NULL) {
        registered->plugin->onRelease();
    }
}

static void plugin_error(JNIEnv *env, jobject callback, int code, const char *message) {
    core_log(env, LOG_ERROR, "%s", message);
    if (callback != NULL) {
        jclass type = (*env)->GetObjectClass(env, callback);
        jmethodID onRegisterError = (*env)->GetMethodID(env, type, "onRegisterError", "(ILjava/lang/String;)V");
        jstring text = (*env)->NewStringUTF(env, message);
        (*env)->CallVoidMethod(env, callback, onRegisterError, code, text);
        (*env)->DeleteLocalRef(env, text);
        (*env)->DeleteLocalRef(env, type);
    }
}

JNIEXPORT void JNICALL Java_com_evvivo_common_plugins_internal_PluginManagerInternal_registerNativePlugins(JNIEnv *env, jobject self, jstring library, jstring plugin, jobject callback) {
    PluginRegistry *registry = (PluginRegistry *) get_native_ptr(env, self);
    char *libraryName = copy_string(env, library);
    char *pluginName = copy_string(env, plugin);
    char file[256], symbol[128], message[512];
    snprintf(file, sizeof(file), "lib%s.so", libraryName);
    snprintf(symbol, sizeof(symbol), "%s%s", pluginName, EVVIVO_PLUGIN_CREATE_SUFFIX);

    /* Only a library that the app has already loaded is searched. */
    void *handle = dlopen(file, RTLD_NOW | RTLD_NOLOAD);
    EvvivoPluginCreate create = handle != NULL ? (EvvivoPluginCreate) dlsym(handle, symbol) : NULL;
    if (handle == NULL) {
        snprintf(message, sizeof(message), "Could not register plugin %s: library %s is not loaded", pluginName, file);
        plugin_error(env, callback, PLUGIN_ERROR_LIBRARY_NOT_LOADED, message);
    } else if (create == NULL) {
        snprintf(message, sizeof(message), "Could not register plugin %s: %s does not offer it", pluginName, file);
        plugin_error(env, callback, PLUGIN_ERROR_PLUGIN_NOT_FOUND, message);
    } else if (registry->count == MAX_PLUGINS || strlen(pluginName) >= sizeof(registry->plugins[0].name)) {
        snprintf(message, sizeof(message), "Could not register plugin %s: no room for it", pluginName);
        plugin_error(env, callback, PLUGIN_ERROR_REGISTRY_FULL, message);
    } else {
        const EvvivoPlugin *created = create(&registry->host);
        pthread_mutex_lock(&registry->core->lock);
        RegisteredPlugin *registered = &registry->plugins[registry->count++];
        strcpy(registered->name, pluginName);
        registered->plugin = created;
        pthread_mutex_unlock(&registry->core->lock);
        core_log(env, LOG_INFO, "Registered plugin %s of %s", pluginName, file);
    }
    if (handle != NULL) {
        dlclose(handle);
    }
    free(libraryName);
    free(pluginName);
}

JNIEXPORT void JNICALL Java_com_evvivo_common_plugins_internal_PluginManagerInternal_deregisterNativePlugin(JNIEnv *env, jobject self, jstring plugin) {
    PluginRegistry *registry = (PluginRegistry *) get_native_ptr(env, self);
    char *pluginName = copy_string(env, plugin);
    int found = 0;
    pthread_mutex_lock(&registry->core->lock);
    for (int i = 0; i < registry->count; i++) {
        if (strcmp(registry->plugins[i].name, pluginName) == 0) {
            release_plugin(&registry->plugins[i]);
            memmove(&registry->plugins[i], &registry->plugins[i + 1], (registry->count - i - 1) * sizeof(RegisteredPlugin));
            registry->count--;
            found = 1;
            break;
        }
    }
    pthread_mutex_unlock(&registry->core->lock);
    core_log(env, found ? LOG_INFO : LOG_WARN, found ? "Deregistered plugin %s" : "No plugin %s is registered", pluginName);
    free(pluginName);
}

/* ------------------------------------------ services ------------------------------------------ */

/* Asks the service manager for the service once, creates it with the core's address, then starts it. */
static void start_service(JNIEnv *env, Core *core, const char *key, jobject *service, void **nativeInterface) {
    if (*service == NULL) {
        jclass managerType = (*env)->GetObjectClass(env, core->serviceManager);
        jmethodID getService = (*env)->GetMethodID(env, managerType, "getService", "(Ljava/lang/String;)Lcom/evvivo/common/Service;");
        jstring name = (*env)->NewStringUTF(env, key);
        jobject created = (*env)->CallObjectMethod(env, core->serviceManager, getService, name);
        (*env)->DeleteLocalRef(env, name);
        (*env)->DeleteLocalRef(env, managerType);
        if ((*env)->ExceptionCheck(env) || created == NULL) {
            core_log(env, LOG_WARN, "No %s service", key);
            return;
        }
        *service = (*env)->NewGlobalRef(env, created);
        (*env)->DeleteLocalRef(env, created);
        jclass type = (*env)->GetObjectClass(env, *service);
        *nativeInterface = (void *) (intptr_t) (*env)->CallLongMethod(env, *service, (*env)->GetMethodID(env, type, "create", "(J)J"), (jlong) (intptr_t) core);
        (*env)->DeleteLocalRef(env, type);
        if ((*env)->ExceptionCheck(env)) {
            return;
        }
    }
    jclass type = (*env)->GetObjectClass(env, *service);
    jboolean running = (*env)->CallBooleanMethod(env, *service, (*env)->GetMethodID(env, type, "isRunning", "()Z"));
    if (!running && !(*env)->ExceptionCheck(env)) {
        if (service == &core->cameraService) {
            /* Open from here on, until the camera reports stopCamera (a failing start does at once). */
            core->cameraOpen = 1;
        }
        (*env)->CallBooleanMethod(env, *service, (*env)->GetMethodID(env, type, "start", "()Z"));
    }
    (*env)->DeleteLocalRef(env, type);
}

static void start_services(JNIEnv *env, Core *core) {
    if (core->serviceManager != NULL) {
        start_service(env, core, "camera", &core->cameraService, (void **) &core->camera);
        if (!(*env)->ExceptionCheck(env)) {
            start_service(env, core, "device_motion", &core->motionService, (void **) &core->motion);
        }
    }
}

static void call_service(JNIEnv *env, jobject service, const char *method, int onlyIfRunning) {
    if (service == NULL || (*env)->ExceptionCheck(env)) {
        return;
    }
    jclass type = (*env)->GetObjectClass(env, service);
    jboolean running = onlyIfRunning ? (*env)->CallBooleanMethod(env, service, (*env)->GetMethodID(env, type, "isRunning", "()Z")) : JNI_TRUE;
    if (running && !(*env)->ExceptionCheck(env)) {
        (*env)->CallVoidMethod(env, service, (*env)->GetMethodID(env, type, method, "()V"));
    }
    (*env)->DeleteLocalRef(env, type);
}

static void stop_services(JNIEnv *env, Core *core) {
    call_service(env, core->cameraService, "stop", 1);
    call_service(env, core->motionService, "stop", 1);
}

/* --------------------------------------- the core object --------------------------------------- */

#define CORE(env, self) ((Core *) (intptr_t) get_native_ptr(env, self))

JNIEXPORT void JNICALL Java_com_evvivo_internal_EvvivoSDKInternal_createNative(JNIEnv *env, jobject self) {
    Core *core = calloc(1, sizeof(Core));
    core_init_recursive_mutex(&core->lock);
    core->plugins.core = core;
    core->plugins.host.core = core;
    core->plugins.host.submitCameraFrame = submit_camera_frame;
    core->renderer = calloc(1, sizeof(Renderer));
    core->renderer->core = core;
    set_native_ptr(env, self, (jlong) (intptr_t) core);
}

/* Stops and destroys the services, releases the plug-ins and frees the core. */
JNIEXPORT void JNICALL Java_com_evvivo_internal_EvvivoSDKInternal_destroyNative(JNIEnv *env, jobject self) {
    Core *core = CORE(env, self);
    if (core == NULL) {
        return;
    }
    stop_services(env, core);
    call_service(env, core->cameraService, "destroy", 0);
    call_service(env, core->motionService, "destroy", 0);
    if (core->cameraService != NULL) {
        (*env)->DeleteGlobalRef(env, core->cameraService);
    }
    if (core->motionService != NULL) {
        (*env)->DeleteGlobalRef(env, core->motionService);
    }
    pthread_mutex_lock(&core->lock);
    for (int i = 0; i < core->plugins.count; i++) {
        release_plugin(&core->plugins.plugins[i]);
    }
    core->plugins.count = 0;
    pthread_mutex_unlock(&core->lock);
    if (core->trackers != NULL) {
        tracking_core_destroyed(core->trackers);
    }
    if (core->serviceManager != NULL) {
        (*env)->DeleteGlobalRef(env, core->serviceManager);
    }
    free(core->renderer);
    free(core->cachePath);
    free(core->storagePath);
    free(core->frame);
    pthread_mutex_destroy(&core->lock);
    free(core);
    set_native_ptr(env, self, 0);
}

JNIEXPORT void JNICALL Java_com_evvivo_internal_EvvivoSDKInternal_createEvvivoCore(JNIEnv *env, jobject self, jobject serviceManager, jobject assetManager, jstring cachePath, jstring storagePath, jstring osVersion, jboolean isLandscapeNaturalOrientation) {
    Core *core = CORE(env, self);
    core->serviceManager = (*env)->NewGlobalRef(env, serviceManager);
    core->cachePath = copy_string(env, cachePath);
    core->storagePath = copy_string(env, storagePath);
    char *os = copy_string(env, osVersion);
    core_log(env, LOG_INFO, "Core created on Android %s, cache %s, storage %s", os, core->cachePath, core->storagePath);
    free(os);
}

/* The stand-in can verify no key, so it refuses every key; the core then runs unlicensed. */
JNIEXPORT void JNICALL Java_com_evvivo_internal_EvvivoSDKInternal_startEvvivoCore(JNIEnv *env, jobject self, jstring license, jstring packageName, jstring origin) {
    Core *core = CORE(env, self);
    char *package = copy_string(env, packageName);
    core->licensed = 0;
    core_log(env, LOG_WARN, "License key refused for %s: this native core stand-in verifies no key. Running unlicensed: every frame is marked unlicensed.", package);
    free(package);
}

JNIEXPORT void JNICALL Java_com_evvivo_internal_EvvivoSDKInternal_clearCacheInternal(JNIEnv *env, jobject self) {
    Core *core = CORE(env, self);
    core_log(env, LOG_INFO, "The core keeps nothing in its cache %s", core->cachePath != NULL ? core->cachePath : "");
}

JNIEXPORT jboolean JNICALL Java_com_evvivo_internal_EvvivoSDKInternal_getDoTracking(JNIEnv *env, jobject self) {
    return JNI_TRUE;
}

/* Only logs what it would report: the stand-in opens no connection. */
JNIEXPORT jboolean JNICALL Java_com_evvivo_internal_EvvivoSDKInternal_sendUsageTrackingRequest(JNIEnv *env, jobject self, jstring sdkVersion, jstring originId, jstring platformId, jstring manufacturer, jstring model, jfloat cameraMegaPixels) {
    char *fields[] = {copy_string(env, sdkVersion), copy_string(env, originId), copy_string(env, platformId), copy_string(env, manufacturer), copy_string(env, model)};
    core_log(env, LOG_INFO, "Usage report (not sent, no network): sdk %s, origin %s, platform %s, device %s %s, camera %.1f MP", fields[0], fields[1], fields[2], fields[3], fields[4], cameraMegaPixels);
    for (int i = 0; i < 5; i++) {
        free(fields[i]);
    }
    return JNI_TRUE;
}

/* "UNITY" -> "origin.unity", "android" -> "platform.android". */
static jstring identifier(JNIEnv *env, const char *kind, jstring name) {
    char *text = copy_string(env, name);
    char result[128];
    snprintf(result, sizeof(result), "%s.%s", kind, *text != '\0' ? text : "unknown");
    for (char *c = result; *c != '\0'; c++) {
        *c = (char) (*c >= 'A' && *c <= 'Z' ? *c - 'A' + 'a' : *c);
    }
    free(text);
    return (*env)->NewStringUTF(env, result);
}

JNIEXPORT jstring JNICALL Java_com_evvivo_internal_EvvivoSDKInternal_trackingOriginIdentifierFromString(JNIEnv *env, jobject self, jstring origin) {
    return identifier(env, "origin", origin);
}

JNIEXPORT jstring JNICALL Java_com_evvivo_internal_EvvivoSDKInternal_trackingPlatformIdentifierFromString(JNIEnv *env, jobject self, jstring platform) {
    return identifier(env, "platform", platform);
}

JNIEXPORT jlong JNICALL Java_com_evvivo_internal_EvvivoSDKInternal_getNativeSDKPtr(JNIEnv *env, jobject self) {
    return get_native_ptr(env, self);
}

JNIEXPORT jlong JNICALL Java_com_evvivo_internal_EvvivoSDKInternal_getServiceManagerPtr(JNIEnv *env, jobject self) {
    return get_native_ptr(env, self);
}

JNIEXPORT jlong JNICALL Java_com_evvivo_internal_EvvivoSDKInternal_getPluginManagerPtr(JNIEnv *env, jobject self) {
    return (jlong) (intptr_t) &CORE(env, self)->plugins;
}

JNIEXPORT jlong JNICALL Java_com_evvivo_internal_EvvivoSDKInternal_getRendererInterfacePtr(JNIEnv *env, jobject self) {
    return (jlong) (intptr_t) CORE(env, self)->renderer;
}

JNIEXPORT jstring JNICALL Java_com_evvivo_internal_EvvivoSDKInternal_getVersion(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, TO_STRING(SDK_VERSION));
}

/* ------------------------------------- build information ------------------------------------- */

JNIEXPORT jstring JNICALL Java_com_evvivo_util_internal_NativeSDKBuildInformationInternal_getBuildConfiguration(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, TO_STRING(BUILD_CONFIGURATION));
}

JNIEXPORT jstring JNICALL Java_com_evvivo_util_internal_NativeSDKBuildInformationInternal_getBuildDate(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, TO_STRING(BUILD_DATE));
}

JNIEXPORT jstring JNICALL Java_com_evvivo_util_internal_NativeSDKBuildInformationInternal_getBuildNumber(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, TO_STRING(BUILD_NUMBER));
}

JNIEXPORT jstring JNICALL Java_com_evvivo_util_internal_NativeSDKBuildInformationInternal_getSDKVersion(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, TO_STRING(SDK_VERSION));
}

/* ------------------------------------------ renderer ------------------------------------------ */

#define RENDERER(env, self) ((Renderer *) (intptr_t) get_native_ptr(env, self))

JNIEXPORT void JNICALL Java_com_evvivo_common_rendering_internal_NativeRenderer_setRenderingAPI(JNIEnv *env, jobject self, jint api) {
    Renderer *renderer = RENDERER(env, self);
    if (renderer != NULL) {
        renderer->renderingApi = api;
    }
}

JNIEXPORT void JNICALL Java_com_evvivo_common_rendering_internal_NativeRenderer_release(JNIEnv *env, jobject self) {
    Renderer *renderer = RENDERER(env, self);
    if (renderer != NULL) {
        renderer->core->renderer = NULL;
        free(renderer);
        set_native_ptr(env, self, 0);
    }
}

/* The surface is there: the core starts its services. */
JNIEXPORT void JNICALL Java_com_evvivo_common_rendering_internal_NativeRenderer_onSurfaceCreated(JNIEnv *env, jobject self) {
    Renderer *renderer = RENDERER(env, self);
    if (renderer != NULL) {
        start_services(env, renderer->core);
    }
}

JNIEXPORT void JNICALL Java_com_evvivo_common_rendering_internal_NativeRenderer_onSurfaceChanged(JNIEnv *env, jobject self, jint width, jint height) {
    Renderer *renderer = RENDERER(env, self);
    if (renderer != NULL) {
        renderer->width = width;
        renderer->height = height;
    }
}

JNIEXPORT void JNICALL Java_com_evvivo_common_rendering_internal_NativeRenderer_onDrawFrame(JNIEnv *env, jobject self) {
    Renderer *renderer = RENDERER(env, self);
    if (renderer != NULL) {
        renderer->framesDrawn++;
        if (!renderer->core->licensed) {
            renderer->unlicensedFrames++;
        }
    }
}

JNIEXPORT void JNICALL Java_com_evvivo_common_rendering_internal_NativeRenderer_onUpdate(JNIEnv *env, jobject self) {
    Renderer *renderer = RENDERER(env, self);
    if (renderer != NULL && renderer->core->trackers != NULL) {
        tracking_step(env, renderer->core->trackers);
    }
}

JNIEXPORT void JNICALL Java_com_evvivo_common_rendering_internal_NativeRenderer_onResume(JNIEnv *env, jobject self) {
    Renderer *renderer = RENDERER(env, self);
    if (renderer != NULL) {
        start_services(env, renderer->core);
    }
}

JNIEXPORT void JNICALL Java_com_evvivo_common_rendering_internal_NativeRenderer_onPause(JNIEnv *env, jobject self) {
    Renderer *renderer = RENDERER(env, self);
    if (renderer != NULL) {
        stop_services(env, renderer->core);
    }
}

JNIEXPORT void JNICALL Java_com_evvivo_common_rendering_internal_NativeRenderer_onViewportChanged(JNIEnv *env, jobject self, jint rotation) {
    Renderer *renderer = RENDERER(env, self);
    if (renderer != NULL) {
        renderer->viewportRotation = rotation;
    }
}

/* --------------------------------------- camera interface --------------------------------------- */

#define CAMERA(env, self) ((CameraInterface *) (intptr_t) get_native_ptr(env, self))

JNIEXPORT void JNICALL Java_com_evvivo_common_camera_internal_AndroidCameraInterface_createNative(JNIEnv *env, jobject self, jlong sdkPtr) {
    CameraInterface *camera = calloc(1, sizeof(CameraInterface));
    camera->core = (Core *) (intptr_t) sdkPtr;
    camera->fieldOfView = DEFAULT_FIELD_OF_VIEW;
    set_native_ptr(env, self, (jlong) (intptr_t) camera);
}

JNIEXPORT void JNICALL Java_com_evvivo_common_camera_internal_AndroidCameraInterface_destroyNative(JNIEnv *env, jobject self) {
    CameraInterface *camera = CAMERA(env, self);
    if (camera != NULL) {
        if (camera->core->camera == camera) {
            camera->core->camera = NULL;
        }
        free(camera);
        set_native_ptr(env, self, 0);
    }
}

JNIEXPORT void JNICALL Java_com_evvivo_common_camera_internal_AndroidCameraInterface_setTargetTextureId(JNIEnv *env, jobject self, jint textureId) {
    CAMERA(env, self)->textureId = textureId;
}

JNIEXPORT void JNICALL Java_com_evvivo_common_camera_internal_AndroidCameraInterface_updatePreviewSize(JNIEnv *env, jobject self, jint width, jint height) {
    CameraInterface *camera = CAMERA(env, self);
    camera->previewWidth = width;
    camera->previewHeight = height;
}

JNIEXPORT void JNICALL Java_com_evvivo_common_camera_internal_AndroidCameraInterface_setCameraLandscape(JNIEnv *env, jobject self, jboolean landscape) {
    CAMERA(env, self)->landscape = landscape;
}

JNIEXPORT void JNICALL Java_com_evvivo_common_camera_internal_AndroidCameraInterface_updateCameraFieldOfView(JNIEnv *env, jobject self, jfloat fieldOfView) {
    CAMERA(env, self)->fieldOfView = fieldOfView;
}

JNIEXPORT void JNICALL Java_com_evvivo_common_camera_internal_AndroidCameraInterface_setCameraMirrored(JNIEnv *env, jobject self, jboolean mirrored) {
    CAMERA(env, self)->mirrored = mirrored;
}

JNIEXPORT void JNICALL Java_com_evvivo_common_camera_internal_AndroidCameraInterface_setSensorPositioning(JNIEnv *env, jobject self, jboolean backLeft, jboolean frontRight) {
    CameraInterface *camera = CAMERA(env, self);
    camera->backLeft = backLeft;
    camera->frontRight = frontRight;
}

/* The camera is closed: whatever the trackers had in view is lost. */
JNIEXPORT void JNICALL Java_com_evvivo_common_camera_internal_AndroidCameraInterface_stopCamera(JNIEnv *env, jobject self) {
    CameraInterface *camera = CAMERA(env, self);
    if (camera == NULL) {
        return;
    }
    Core *core = camera->core;
    camera->stopped = 1;
    if (core->cameraOpen) {
        core->cameraOpen = 0;
        if (core->trackers != NULL) {
            tracking_camera_stopped(env, core->trackers);
        }
    }
}

/* Copies a YUV 4:2:0 frame of the preview size into the core's frame buffer as planar Y, U, V. */
JNIEXPORT void JNICALL Java_com_evvivo_common_camera_internal_AndroidCameraInterface_updateYUV(JNIEnv *env, jobject self, jobject yBuffer, jobject uBuffer, jobject vBuffer, jint yRowStride, jint uRowStride, jint uPixelStride) {
    CameraInterface *camera = CAMERA(env, self);
    if (camera == NULL) {
        return;
    }
    Core *core = camera->core;
    int width = camera->previewWidth, height = camera->previewHeight;
    const unsigned char *y = (*env)->GetDirectBufferAddress(env, yBuffer);
    const unsigned char *u = (*env)->GetDirectBufferAddress(env, uBuffer);
    const unsigned char *v = (*env)->GetDirectBufferAddress(env, vBuffer);
    jlong yLength = (*env)->GetDirectBufferCapacity(env, yBuffer);
    jlong uvLength = (*env)->GetDirectBufferCapacity(env, uBuffer) < (*env)->GetDirectBufferCapacity(env, vBuffer)
                     ? (*env)->GetDirectBufferCapacity(env, uBuffer) : (*env)->GetDirectBufferCapacity(env, vBuffer);
    int chromaWidth = width / 2, chromaHeight = height / 2;
    if (y == NULL || u == NULL || v == NULL || width <= 0 || height <= 0
        || (jlong) (height - 1) * yRowStride + width > yLength
        || (jlong) (chromaHeight - 1) * uRowStride + (jlong) (chromaWidth - 1) * uPixelStride + 1 > uvLength) {
        core_log(env, LOG_ERROR, "updateYUV: the planes do not hold a %dx%d frame", width, height);
        return;
    }
    int size = width * height + 2 * chromaWidth * chromaHeight;
    pthread_mutex_lock(&core->lock);
    unsigned char *frame = frame_buffer(core, size);
    for (int row = 0; row < height; row++) {
        memcpy(frame + row * width, y + row * yRowStride, width);
    }
    unsigned char *uOut = frame + width * height, *vOut = uOut + chromaWidth * chromaHeight;
    for (int row = 0; row < chromaHeight; row++) {
        for (int column = 0; column < chromaWidth; column++) {
            int at = row * uRowStride + column * uPixelStride;
            uOut[row * chromaWidth + column] = u[at];
            vOut[row * chromaWidth + column] = v[at];
        }
    }
    EvvivoFrame info = {frame, size, width, height, EVVIVO_COLOR_SPACE_YUV_420_PLANAR, 0, core->frameCount};
    publish_frame(core, &info);
    pthread_mutex_unlock(&core->lock);
}

/* ---------------------------------------- device motion ---------------------------------------- */

#define MOTION(env, self) ((DeviceMotion *) (intptr_t) get_native_ptr(env, self))

JNIEXPORT void JNICALL Java_com_evvivo_common_services_sensors_internal_AndroidDeviceMotionInterface_createNative(JNIEnv *env, jobject self) {
    DeviceMotion *motion = malloc(sizeof(DeviceMotion));
    memcpy(motion->rotation, IDENTITY, sizeof(IDENTITY));
    memcpy(motion->orientation, IDENTITY, sizeof(IDENTITY));
    set_native_ptr(env, self, (jlong) (intptr_t) motion);
}

JNIEXPORT void JNICALL Java_com_evvivo_common_services_sensors_internal_AndroidDeviceMotionInterface_destroyNative(JNIEnv *env, jobject self) {
    free(MOTION(env, self));
    set_native_ptr(env, self, 0);
}

static void keep_matrix(JNIEnv *env, jfloatArray data, float *matrix) {
    if (data != NULL && (*env)->GetArrayLength(env, data) >= 16) {
        (*env)->GetFloatArrayRegion(env, data, 0, 16, matrix);
    }
}

JNIEXPORT void JNICALL Java_com_evvivo_common_services_sensors_internal_AndroidDeviceMotionInterface_onDeviceOrientationChanged(JNIEnv *env, jobject self, jfloatArray data) {
    DeviceMotion *motion = MOTION(env, self);
    if (motion != NULL) {
        keep_matrix(env, data, motion->orientation);
    }
}

JNIEXPORT void JNICALL Java_com_evvivo_common_services_sensors_internal_AndroidDeviceMotionInterface_onDeviceRotationChanged(JNIEnv *env, jobject self, jfloatArray data) {
    DeviceMotion *motion = MOTION(env, self);
    if (motion != NULL) {
        keep_matrix(env, data, motion->rotation);
    }
}
