/* Stand-in for the host's com.spotify.player.model.ContextTrack, the unmapped track type. */
package com.spotify.player.model;

public final class ContextTrack {}
