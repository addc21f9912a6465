/*
 * Throws an IOException when the model name is null, empty or only whitespace, and otherwise
 * returns with no effect.
 */
package dev.soldafen.core;

import java.io.IOException;

/** Paxsenix model selection guard. */
final class PaxsenixAiModels {
    private PaxsenixAiModels() {}

    static void requireSelectedModel(String model) throws IOException {
        if (model == null || model.trim().isEmpty()) {
            throw new IOException("AI model must be selected");
        }
    }
}
