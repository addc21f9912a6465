/*
 * Stand-in for libllama.so of llama.cpp (shipped in the app as
 * assets/localai/arm64-v8a/libllama.so.bin). It loads a GGUF model file and "translates" the
 * prompt of LocalAiTranslator: each source line comes back as "<Language>: <line>", one output
 * line per source line, counted one token per word, within the output-token budget. Needs
 * libggml.so and libggml-base.so, as the real one does.
 */
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

int gguf_standin_version(const char *path, int use_mmap);
int64_t ggml_standin_time_us(void);

typedef struct {
    int version;
    volatile int abort;
} llama_standin_model;

/* The model in the GGUF file at path, or NULL when the file is no GGUF model. */
llama_standin_model *llama_standin_load(const char *path, int use_mmap) {
    int version = gguf_standin_version(path, use_mmap);
    if (version < 1) return NULL;
    llama_standin_model *model = calloc(1, sizeof *model);
    if (model) model->version = version;
    return model;
}

void llama_standin_free(llama_standin_model *model) {
    free(model);
}

/* Sets or clears the sticky abort flag that stops complete. */
void llama_standin_abort(llama_standin_model *model, int abort) {
    model->abort = abort;
}

/*
 * The reply to prompt (malloc'd), or NULL when aborted. The prompt names the language after
 * "into " and holds the source lines after its first blank line. tokens, micros and stopped
 * receive the output tokens, the decoding time and whether the budget cut the reply.
 */
char *llama_standin_complete(llama_standin_model *model, const char *prompt, int max_tokens,
                             int64_t *tokens, int64_t *micros, int *stopped) {
    int64_t started = ggml_standin_time_us();
    const char *into = strstr(prompt, "into ");
    const char *body = strstr(prompt, "\n\n");
    if (!into || !body) return strdup("");
    into += 5;
    size_t language = strcspn(into, ".\n");
    body += 2;
    size_t lines = 1;
    for (const char *c = body; *c; c++) lines += *c == '\n';
    char *out = malloc(strlen(body) + lines * (language + 2) + 1);
    if (!out) return NULL;
    char *end = out;
    for (const char *line = body; ; ) {
        size_t length = strcspn(line, "\n");
        memcpy(end, into, language);
        end += language;
        memcpy(end, ": ", 2);
        end += 2;
        memcpy(end, line, length);
        end += length;
        if (!line[length]) break;
        *end++ = '\n';
        line += length + 1;
    }
    *end = 0;
    /* Decodes word by word: a new word is a token; the abort flag is read before each. */
    int64_t count = 0;
    *stopped = 0;
    for (char *c = out; *c; c++) {
        if (*c == ' ' || *c == '\n' || (c != out && c[-1] != ' ' && c[-1] != '\n')) continue;
        if (model->abort) {
            free(out);
            return NULL;
        }
        if (count == max_tokens) {
            *c = 0;
            *stopped = 1;
            break;
        }
        count++;
    }
    *tokens = count;
    *micros = ggml_standin_time_us() - started;
    return out;
}
