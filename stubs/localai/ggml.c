/*
 * Stand-in for libggml.so of llama.cpp (shipped in the app as
 * assets/localai/arm64-v8a/libggml.so.bin): only the clock the engine times decoding with.
 */
#include <stdint.h>
#include <time.h>

/* Microseconds of a monotonic clock. */
int64_t ggml_standin_time_us(void) {
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    return (int64_t) now.tv_sec * 1000000 + now.tv_nsec / 1000;
}
