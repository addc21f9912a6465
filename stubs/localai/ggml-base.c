/*
 * Stand-in for libggml-base.so of llama.cpp (shipped in the app as
 * assets/localai/arm64-v8a/libggml-base.so.bin): only its GGUF reader, which checks a model
 * file's header. Built with gcc for this machine by the Maven build (build.sh).
 */
#include <fcntl.h>
#include <stdint.h>
#include <string.h>
#include <sys/mman.h>
#include <sys/stat.h>
#include <unistd.h>

/* The GGUF version of the file at path, or -1 when it is no GGUF file. With use_mmap the
   header is read through a mapping, as llama.cpp reads models. */
int gguf_standin_version(const char *path, int use_mmap) {
    unsigned char head[8];
    int fd = open(path, O_RDONLY);
    if (fd < 0) return -1;
    struct stat st;
    int ok = fstat(fd, &st) == 0 && st.st_size >= (off_t) sizeof head;
    if (ok && use_mmap) {
        void *map = mmap(NULL, (size_t) st.st_size, PROT_READ, MAP_PRIVATE, fd, 0);
        ok = map != MAP_FAILED;
        if (ok) {
            memcpy(head, map, sizeof head);
            munmap(map, (size_t) st.st_size);
        }
    } else if (ok) {
        ok = read(fd, head, sizeof head) == (ssize_t) sizeof head;
    }
    close(fd);
    if (!ok || memcmp(head, "GGUF", 4) != 0) return -1;
    return (int) (head[4] | head[5] << 8 | head[6] << 16 | (uint32_t) head[7] << 24);
}
