/*
 * Stand-in for the native library cydario_aaudio (NativeAAudioOutput's 14 JNI functions) on
 * machines without AAudio. It plays to no device: a stream grants the format it is asked for,
 * accepts writes up to its buffer size and consumes the written frames in real time at the
 * opened rate while started. The position is the consumed frames at that rate; pause freezes it,
 * flush drops pending frames and restarts it at 0, stop lets the buffered frames drain, release
 * frees the stream. Built by the Maven build into target/ (libcydario_aaudio.so).
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <time.h>

enum { OPEN, STARTED, PAUSED, STOPPING };

typedef struct {
    pthread_mutex_t lock;
    int sample_rate, encoding, device_id, exclusive, bytes_per_frame, state;
    int64_t capacity_frames, written_frames, consumed_base, start_ns;
    float volume;
} Stream;

#define FN(name) JNICALL Java_com_cydario_music_playback_NativeAAudioOutput_##name
#define STREAM ((Stream *) (intptr_t) handle)

static int64_t now_ns(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (int64_t) ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

/* Frames played so far: while started or stopping (stop plays out what is buffered), the frames
 * since then at the opened rate, never more than were written. */
static int64_t consumed(Stream *s) {
    if (s->state != STARTED && s->state != STOPPING) return s->consumed_base;
    int64_t played = s->consumed_base + (now_ns() - s->start_ns) * s->sample_rate / 1000000000LL;
    return played < s->written_frames ? played : s->written_frames;
}

/* Sizes of the Android PCM encodings (16-bit, 8-bit, float, 24-bit packed, 32-bit). */
static int bytes_per_sample(int encoding) {
    switch (encoding) {
        case 2: return 2;
        case 3: return 1;
        case 4: case 22: return 4;
        case 21: return 3;
        default: return 0;
    }
}

JNIEXPORT jlong FN(nativeOpen)(JNIEnv *env, jclass cls, jint sampleRate, jint channelCount,
        jint encoding, jint deviceId, jboolean requestExclusive, jint bufferSizeBytes) {
    int bps = bytes_per_sample(encoding);
    if (sampleRate <= 0 || channelCount <= 0 || bps == 0) return 0;
    Stream *s = calloc(1, sizeof(Stream));
    if (!s) return 0;
    pthread_mutex_init(&s->lock, NULL);
    s->sample_rate = sampleRate;
    s->encoding = encoding;
    s->device_id = deviceId;
    s->exclusive = requestExclusive;
    s->bytes_per_frame = bps * channelCount;
    s->capacity_frames = bufferSizeBytes / s->bytes_per_frame;
    /* With no size given the stream buffers 100 ms. */
    if (s->capacity_frames <= 0) s->capacity_frames = sampleRate / 10;
    s->state = OPEN;
    s->volume = 1.0f;
    return (jlong) (intptr_t) s;
}

static jint set_state(jlong handle, int state) {
    Stream *s = STREAM;
    pthread_mutex_lock(&s->lock);
    s->consumed_base = consumed(s);
    s->start_ns = now_ns();
    s->state = state;
    pthread_mutex_unlock(&s->lock);
    return 0;
}

JNIEXPORT jint FN(nativeStart)(JNIEnv *env, jclass cls, jlong handle) { return set_state(handle, STARTED); }
JNIEXPORT jint FN(nativePause)(JNIEnv *env, jclass cls, jlong handle) { return set_state(handle, PAUSED); }
JNIEXPORT jint FN(nativeStop)(JNIEnv *env, jclass cls, jlong handle) { return set_state(handle, STOPPING); }

JNIEXPORT jint FN(nativeFlush)(JNIEnv *env, jclass cls, jlong handle) {
    Stream *s = STREAM;
    pthread_mutex_lock(&s->lock);
    s->written_frames = 0;
    s->consumed_base = 0;
    s->start_ns = now_ns();
    pthread_mutex_unlock(&s->lock);
    return 0;
}

/* Accepts whole frames up to the free room in the buffer and returns the bytes taken. */
JNIEXPORT jint FN(nativeWrite)(JNIEnv *env, jclass cls, jlong handle, jobject buffer, jint offset,
        jint size) {
    Stream *s = STREAM;
    if (size < 0 || offset < 0) return -1;
    pthread_mutex_lock(&s->lock);
    /* A stopping stream takes no new frames. */
    int64_t room = s->state == STOPPING ? 0 : s->capacity_frames - (s->written_frames - consumed(s));
    int64_t frames = size / s->bytes_per_frame;
    if (frames > room) frames = room;
    if (frames < 0) frames = 0;
    s->written_frames += frames;
    pthread_mutex_unlock(&s->lock);
    return (jint) (frames * s->bytes_per_frame);
}

JNIEXPORT void FN(nativeSetVolume)(JNIEnv *env, jclass cls, jlong handle, jfloat volume) {
    STREAM->volume = volume;
}

JNIEXPORT jlong FN(nativeGetPositionUs)(JNIEnv *env, jclass cls, jlong handle) {
    Stream *s = STREAM;
    pthread_mutex_lock(&s->lock);
    int64_t frames = consumed(s);
    pthread_mutex_unlock(&s->lock);
    return frames * 1000000LL / s->sample_rate;
}

JNIEXPORT jlong FN(nativeGetBufferSizeFrames)(JNIEnv *env, jclass cls, jlong handle) { return STREAM->capacity_frames; }
JNIEXPORT jint FN(nativeGetSampleRate)(JNIEnv *env, jclass cls, jlong handle) { return STREAM->sample_rate; }
JNIEXPORT jint FN(nativeGetEncoding)(JNIEnv *env, jclass cls, jlong handle) { return STREAM->encoding; }
JNIEXPORT jint FN(nativeGetDeviceId)(JNIEnv *env, jclass cls, jlong handle) { return STREAM->device_id; }
JNIEXPORT jboolean FN(nativeIsExclusive)(JNIEnv *env, jclass cls, jlong handle) { return STREAM->exclusive ? JNI_TRUE : JNI_FALSE; }

JNIEXPORT void FN(nativeRelease)(JNIEnv *env, jclass cls, jlong handle) {
    pthread_mutex_destroy(&STREAM->lock);
    free(STREAM);
}
