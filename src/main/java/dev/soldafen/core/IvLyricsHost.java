/*
 * Contract for a host that wraps a Context and creates the lyrics Intent.
 */
package dev.soldafen.core;

import android.content.Context;
import android.content.Intent;

public interface IvLyricsHost {
    Context wrapContext(Context base);

    Intent createLyricsIntent(Context context);
}
