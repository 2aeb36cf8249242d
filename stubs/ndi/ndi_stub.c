/*
 * A stand-in for the NDI runtime library, for tests and tries on this machine. The NDI runtime is a
 * device-level host library that cannot be had here; this is not it and sends nothing over the
 * network. It implements exactly the six functions NdiLibrary.java declares, with the same
 * argument layouts, and records what the program sends:
 *
 *   NDI_STUB_DIR          folder for the records (none are written when it is unset):
 *                         sender.txt      name, frames (count), xres, yres, stride, fourcc of the last frame
 *                         last-frame.bgra the last frame's pixels, yres rows of stride bytes
 *   NDI_STUB_CONNECTIONS  "1": NDIlib_send_get_no_connections reports one receiver; otherwise zero.
 *
 * Build: mkdir -p /tmp/ndi-stub && gcc -shared -fPIC -O2 -o /tmp/ndi-stub/libndi.so stubs/ndi/ndi_stub.c
 * Use:   WL_NDI_LIBRARY=/tmp/ndi-stub/libndi.so (or the folder on jna.library.path).
 */
#include <stdbool.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Field for field the layout of NdiLibrary.SendSettings. */
typedef struct {
    const char *p_ndi_name;
    const char *p_groups;
    bool clock_video;
    bool clock_audio;
} send_settings;

/* Field for field the layout of NdiLibrary.VideoFrame. */
typedef struct {
    int xres;
    int yres;
    int FourCC;
    int frame_rate_N;
    int frame_rate_D;
    float picture_aspect_ratio;
    int frame_format_type;
    int64_t timecode;
    uint8_t *p_data;
    int line_stride_in_bytes;
    const char *p_metadata;
    int64_t timestamp;
} video_frame;

typedef struct {
    char name[256];
    long frames;
} sender;

/* Writes the file under NDI_STUB_DIR through a temporary name, so a reader never sees half of it. */
static void write_record(const char *file, const void *data, size_t size) {
    const char *dir = getenv("NDI_STUB_DIR");
    if (dir == NULL || dir[0] == '\0') return;
    char path[4096], tmp[4100];
    snprintf(path, sizeof path, "%s/%s", dir, file);
    snprintf(tmp, sizeof tmp, "%s.tmp", path);
    FILE *out = fopen(tmp, "wb");
    if (out == NULL) return;
    size_t written = fwrite(data, 1, size, out);
    if (fclose(out) == 0 && written == size) rename(tmp, path);
}

bool NDIlib_initialize(void) {
    return true;
}

void NDIlib_destroy(void) {
}

void *NDIlib_send_create(const send_settings *settings) {
    sender *s = calloc(1, sizeof(sender));
    if (s == NULL) return NULL;
    snprintf(s->name, sizeof s->name, "%s",
             settings != NULL && settings->p_ndi_name != NULL ? settings->p_ndi_name : "");
    return s;
}

void NDIlib_send_destroy(void *instance) {
    free(instance);
}

/* A null frame only flushes the previous one, as with the runtime. */
void NDIlib_send_send_video_async_v2(void *instance, const video_frame *frame) {
    sender *s = instance;
    if (s == NULL || frame == NULL) return;
    s->frames++;
    int fourcc = frame->FourCC;
    char info[512];
    int length = snprintf(info, sizeof info,
                          "name=%s\nframes=%ld\nxres=%d\nyres=%d\nstride=%d\nfourcc=%c%c%c%c\n",
                          s->name, s->frames, frame->xres, frame->yres, frame->line_stride_in_bytes,
                          fourcc & 0xff, (fourcc >> 8) & 0xff, (fourcc >> 16) & 0xff, (fourcc >> 24) & 0xff);
    if (frame->p_data != NULL && frame->yres > 0 && frame->line_stride_in_bytes > 0) {
        write_record("last-frame.bgra", frame->p_data,
                     (size_t) frame->yres * (size_t) frame->line_stride_in_bytes);
    }
    write_record("sender.txt", info, (size_t) length);
}

int NDIlib_send_get_no_connections(void *instance, uint32_t timeout_in_ms) {
    (void) timeout_in_ms;
    const char *connections = getenv("NDI_STUB_CONNECTIONS");
    return instance != NULL && connections != NULL && strcmp(connections, "1") == 0 ? 1 : 0;
}
