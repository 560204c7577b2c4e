/*
 * The small C interface between the SDK's native core and native plug-ins, as the two stand-ins
 * (libnativesdk and libUnityPlugin) use it. Neither the real core nor Unity's real plug-in is part
 * of this project.
 *
 * A plug-in library exports, for each plug-in name N it offers:
 *     const EvvivoPlugin *N_create(const EvvivoPluginHost *host);
 * PluginManager.registerNativePlugins(library, N, ...) finds the already loaded lib<library>.so,
 * looks N_create up in it and calls it once; deregistration (and the core's shutdown) calls the
 * plug-in's onRelease.
 */
#ifndef EVVIVO_PLUGIN_H
#define EVVIVO_PLUGIN_H

#define EVVIVO_PLUGIN_CREATE_SUFFIX "_create"

/* Colour spaces of frames. */
#define EVVIVO_COLOR_SPACE_YUV_420_PLANAR 0

/* A camera frame: the core's own frames (from the camera) and those an input plug-in hands in. */
typedef struct EvvivoFrame {
    const unsigned char *data;
    int size;
    int width;
    int height;
    int colorSpace;
    int hasStrides;
    long index;            /* the frame's index as its source counts them */
    /* What an input plug-in gives with its frames (0 for camera frames). */
    int mirroring;         /* enableMirroring */
    int inverted;          /* setInvertedFrame */
    int mirrored;          /* setMirroredFrame */
    int renderFrame;       /* setInputFrameRendering */
    int textureId;         /* setRenderTargetTextureId */
    float horizontalAngle; /* setHorizontalAngle, degrees */
} EvvivoFrame;

/* What the core gives a plug-in when it registers it. */
typedef struct EvvivoPluginHost {
    void *core;
    /* Hands a frame to the core, which takes it as a camera frame (copies it and counts it). */
    void (*submitCameraFrame)(void *core, const EvvivoFrame *frame);
} EvvivoPluginHost;

/* What a plug-in offers; any entry may be NULL. */
typedef struct EvvivoPlugin {
    /* Each camera frame the core receives; the data is valid during the call only. */
    void (*onCameraFrame)(const EvvivoFrame *frame);
    /* Each point cloud the core hands out: count points of x, y, z floats, valid during the call. */
    void (*onPointCloud)(const float *xyz, long count);
    /* The plug-in is deregistered or the core shuts down; the host is gone afterwards. */
    void (*onRelease)(void);
} EvvivoPlugin;

typedef const EvvivoPlugin *(*EvvivoPluginCreate)(const EvvivoPluginHost *host);

#endif
