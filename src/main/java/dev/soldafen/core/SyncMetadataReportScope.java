/*
 * Tracks report paths accepted within one generation, dropping them when the generation changes,
 * and builds a metadata fingerprint string.
 */
package dev.soldafen.core;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Keeps the accepted report keys of the current generation; a new generation clears them. */
final class SyncMetadataReportScope {
    private final Set<String> accepted = new HashSet<>();
    private long generation = Long.MIN_VALUE;
    /**
     * Length prefixes keep adjacent values ab and c as 2:ab1:c, not 1:a2:bc; missing fields add
     * 0:.
     */
    static String fingerprint(Map<String,String> meta){StringBuilder b=new StringBuilder();for(String k:new String[]{"isrc","trackId","title","artist","album"}){String v=meta.get(k);if(v==null)v="";b.append(v.length()).append(':').append(v);}return b.toString();}
    boolean isAccepted(String path,long nextGeneration){if(generation!=nextGeneration){accepted.clear();generation=nextGeneration;}return accepted.contains(path);}
    /**
     * Stale claims are dropped; isAccepted rolls the set to the current generation first.
     */
    void accept(String path,long claimedGeneration,long currentGeneration){if(claimedGeneration!=currentGeneration)return;isAccepted(path,currentGeneration);accepted.add(path);}
}
