/*
 * Validates a version 6 sync document and rewrites it into the playback shape. In that shape, each
 * line and parallel part carries absolute inclusive start/end offsets and a parsed per-character
 * timing list. playbackBody walks the lines, and ranges converts relative half-open pairs. timing
 * parses one spec into ordered marks, parentTiming rebuilds a line spec from its parts' timings,
 * and attachTiming stores the result under TIMING_KEY. Failed checks throw
 * IllegalArgumentException through require, and Timing keeps marks compactly while answering
 * per-character lookups in seconds.
 */
package dev.soldafen.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.RandomAccess;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SyncDataV6Codec {
    /**
     * Upper bound for every millisecond value, 24 hours.
     */
    private static final int MAX_TIME = 86_400_000;
    /**
     * Keys allowed in a meta object and, with range added, in a style entry.
     */
    private static final Set<String> META = keys("speaker","speaker-color","speaker-fallback","kind");
    private static final Set<String> UNITS = keys("line","word","character");
    /**
     * Key under which a parsed Timing object, not JSON data, is put into line and part objects.
     */
    static final String TIMING_KEY = "_ivSyncV6Timing";
    private SyncDataV6Codec() {}
    /**
     * A Timing is returned as is because its AbstractList base rejects changes; null gives an
     * empty list and other lists are copied.
     */
    static List<Double> copyTiming(List<Double> in) { return in instanceof Timing ? in : in == null ? Collections.emptyList() : new ArrayList<>(in); }
    /**
     * Slicing a Timing keeps its compact mark form; other lists are copied so the slice is
     * independent of the source.
     */
    static List<Double> sliceTiming(List<Double> in, int start, int end) { return in instanceof Timing ? ((Timing)in).subList(start,end) : new ArrayList<>(in.subList(start,end)); }
    private static Set<String> keys(String... v) { return new HashSet<>(Arrays.asList(v)); }
    /**
     * Validation failures become an IllegalArgumentException with this prefix.
     */
    private static void require(boolean ok,String m){ if(!ok) throw new IllegalArgumentException("Invalid sync v6: "+m); }
    private static JSONObject object(Object v){ require(v instanceof JSONObject,"expected object"); return (JSONObject)v; }
    /**
     * Checks both the type and an upper length bound.
     */
    private static JSONArray array(Object v,int max){ require(v instanceof JSONArray && ((JSONArray)v).length()<=max,"array bound"); return (JSONArray)v; }
    /**
     * Rejects any key outside the allowed set; missing keys pass.
     */
    private static void fields(JSONObject o,Set<String> allowed){ for(Iterator<String> it=o.keys();it.hasNext();) require(allowed.contains(it.next()),"unknown fields"); }
    /**
     * Accepts only finite whole numbers within [min,max], so 2.0 passes as 2 while 2.5 or NaN
     * fail.
     */
    private static int integer(Object v,int min,int max,String m){ require(v instanceof Number,m); double d=((Number)v).doubleValue(); require(Double.isFinite(d) && Math.rint(d)==d && d>=min && d<=max,m); return (int)d; }

    /**
     * Shallow copy: nested objects and arrays are shared with the source.
     */
    private static JSONObject copy(JSONObject o) throws JSONException {
        JSONObject r = new JSONObject();
        for (Iterator<String> it=o.keys();it.hasNext();) { String k=it.next(); r.put(k,o.opt(k)); }
        return r;
    }

    /**
     * A missing key yields an empty object; a present one must hold only META keys and is copied
     * so later puts leave the input untouched.
     */
    private static JSONObject meta(JSONObject o,String key) throws JSONException {
        if(!o.has(key)) return new JSONObject();
        JSONObject m=object(o.opt(key)); fields(m,META); return copy(m);
    }

    /**
     * Each pair [s,e] is relative and half-open, and s must be at least the previous e, so pairs
     * stay ordered and non-overlapping though they may touch. Output is absolute and inclusive:
     * with start 10, [2,5] becomes start 12, end 14.
     */
    private static JSONArray ranges(Object raw,int start,int len) throws JSONException {
        JSONArray a=array(raw,2000); JSONArray out=new JSONArray(); int prev=0;
        for(int i=0;i<a.length();i++){JSONArray p=array(a.opt(i),2); require(p.length()==2,"range pair"); int s=integer(p.opt(0),prev,len-1,"range start"); int e=integer(p.opt(1),s+1,len,"range end"); prev=e; out.put(new JSONObject().put("start",start+s).put("end",start+e-1));}
        return out;
    }

    /**
     * Counts characters in converted inclusive ranges, e.g. start 12, end 14 counts 3.
     */
    private static int size(JSONArray ranges){int n=0;for(int i=0;i<ranges.length();i++){JSONObject r=ranges.optJSONObject(i);n+=r.optInt("end")-r.optInt("start")+1;}return n;}

    /**
     * Parses one timing spec for size characters into marks whose end is the exclusive cumulative
     * character count. A present declared flag must be false and forces every mark's unit to
     * character.
     */
    static Timing timing(Object raw,int size){
        JSONObject t=object(raw); fields(t,keys("unit","startMs","deltaMs","lengths","endMs","declared","runs"));
        boolean declared=t.has("declared"); if(declared) require(Boolean.FALSE.equals(t.opt("declared")),"declared");
        List<Mark> marks=new ArrayList<>(); String unit=t.optString("unit",""); int chars;
        // Mixed timing splits the characters into runs, each parsed recursively and shifted by the
        // characters before it; runs must cover size exactly and cannot nest mixed or carry endMs.
        if("mixed".equals(unit)){
            require(!t.has("startMs")&&!t.has("deltaMs")&&!t.has("lengths"),"mixed fields"); JSONArray runs=array(t.opt("runs"),size); require(runs.length()>0,"empty mixed timing"); chars=0;
            for(int i=0;i<runs.length();i++){JSONObject r=object(runs.opt(i));fields(r,keys("length","timing"));int n=integer(r.opt("length"),1,size-chars,"run length");JSONObject rt=object(r.opt("timing"));require(!"mixed".equals(rt.optString("unit"))&&!rt.has("endMs"),"nested mixed/hold");for(Mark m:timing(rt,n).marks)marks.add(new Mark(m.end+chars,m.ms,declared?"character":m.unit));chars+=n;}
            require(chars==size,"mixed coverage");
        } else {
            // Non-mixed units become per-mark lengths: one for line, the given list for word, size
            // ones for character.
            require(UNITS.contains(unit)&&!t.has("runs"),"timing unit"); int ms=integer(t.opt("startMs"),0,MAX_TIME,"startMs"); ArrayList<Integer> lengths=new ArrayList<>(); chars=0;
            if("line".equals(unit)){require(!t.has("deltaMs")&&!t.has("lengths"),"line marks"); lengths.add(size); chars=size;}
            else if("word".equals(unit)){JSONArray l=array(t.opt("lengths"),size);for(int i=0;i<l.length();i++){int n=integer(l.opt(i),1,size,"word length");chars+=n;lengths.add(n);}require(chars==size&&!lengths.isEmpty(),"word coverage");}
            else {require(!t.has("lengths"),"character lengths"); for(int i=0;i<size;i++)lengths.add(1); chars=size;}
            // One delta per gap between marks; a line has none.
            JSONArray deltas=("line".equals(unit)?new JSONArray():array(t.opt("deltaMs"),size)); require(deltas.length()==lengths.size()-1,"delta count");
            // Times accumulate: word lengths [3,2], startMs 1000, deltaMs [250] give marks (end 3,
            // 1000 ms) and (end 5, 1250 ms).
            chars=0; for(int i=0;i<lengths.size();i++){if(i>0)ms+=integer(deltas.opt(i-1),0,MAX_TIME,"deltaMs"); require(ms<=MAX_TIME,"timing overflow"); chars+=lengths.get(i); marks.add(new Mark(chars,ms,declared?"character":unit));}
        }
        // Deltas are non-negative within one spec, but concatenated mixed runs can go backwards,
        // hence the order check.
        require(!marks.isEmpty(),"empty timing");for(int i=1;i<marks.size();i++)require(marks.get(i).ms>=marks.get(i-1).ms,"timing order");
        // endMs must fall 1 ms to 60 s after the last mark and stay within MAX_TIME.
        long last=marks.get(marks.size()-1).ms; Long end=t.has("endMs")?Long.valueOf(integer(t.opt("endMs"),(int)last+1,(int)Math.min(MAX_TIME,last+60000),"endMs")):null; return new Timing(marks,size,end);
    }

    /**
     * Stores the parsed Timing and a granularity that is character whenever declared is present or
     * the unit is mixed; endMs becomes lastCharEnd in seconds.
     */
    private static void attachTiming(JSONObject target,Object raw,int size) throws JSONException{JSONObject spec=object(raw);Timing timing=timing(spec,size);target.put(TIMING_KEY,timing).put("granularity",spec.has("declared")||"mixed".equals(spec.optString("unit"))?"character":spec.optString("unit"));if(timing.endMs!=null)target.put("lastCharEnd",timing.endMs/1000.0);}    static JSONObject playbackBody(JSONObject doc) throws JSONException {
        // The string "6" is rejected, while any other non-numeric or non-6 version returns the
        // input object unchanged, not copied.
        if("6".equals(doc.opt("version"))) throw new IllegalArgumentException("Invalid sync v6: document version"); if(!(doc.opt("version") instanceof Number) || ((Number)doc.opt("version")).doubleValue()!=6.0) return doc;
        // Only whitelisted top-level keys pass; source must be an object and trackDurationMs
        // within 1..MAX_TIME.
        integer(doc.opt("version"),6,6,"document version"); fields(doc,keys("version","timeUnit","indexUnit","source","trackDurationMs","lines"));
        require("ms".equals(doc.opt("timeUnit")) && "nfc-codepoint".equals(doc.opt("indexUnit")),"document encoding"); if(doc.has("source")) object(doc.opt("source")); if(doc.has("trackDurationMs")) integer(doc.opt("trackDurationMs"),1,MAX_TIME,"trackDurationMs");
        // prev is the end of the previous line, so lines must be ordered and non-overlapping;
        // totalChars counts line and part characters against one budget.
        JSONArray lines=array(doc.opt("lines"),5000); JSONArray result=new JSONArray(); int prev=0,totalChars=0;
        // The id must be l plus the offset in base 36, e.g. offset 100 needs id l2s.
        for(int i=0;i<lines.length();i++){JSONObject line=object(lines.opt(i));fields(line,keys("id","offset","length","timing","derivedTiming","meta","styles","hidden","continuations","parallel"));int offset=integer(line.opt("offset"),prev,10000000,"line offset"),len=integer(line.opt("length"),1,2000,"line length");totalChars+=len;require(totalChars<=1000000,"character budget"); prev=offset+len;require(("l"+Integer.toString(offset,36)).equals(line.opt("id")),"line id");
            // Exactly one of timing and derivedTiming is allowed; line meta gets absolute
            // inclusive start and end.
            require(line.has("timing")!=line.has("derivedTiming"),"one parent timing required");JSONObject m=meta(line,"meta");m.put("start",offset).put("end",offset+len-1);if(line.has("hidden"))m.put("hiddenRanges",ranges(line.opt("hidden"),offset,len));
            // Each style takes META keys plus one range pair, converted like hidden ranges and
            // flattened into start and end.
            if(line.has("styles")){JSONArray in=array(line.opt("styles"),len),out=new JSONArray();Set<String> styleKeys=new HashSet<>(META);styleKeys.add("range");for(int j=0;j<in.length();j++){JSONObject s=object(in.opt(j));fields(s,styleKeys);JSONObject c=copy(s);c.remove("range");JSONObject r=ranges(new JSONArray().put(s.opt("range")),offset,len).optJSONObject(0);c.put("start",r.opt("start")).put("end",r.opt("end"));out.put(c);}m.put("styleRanges",out);} 
            // Continuation starts are relative in 1..len-1 and stored absolute.
            if(line.has("continuations")){JSONArray in=array(line.opt("continuations"),2000),out=new JSONArray();for(int j=0;j<in.length();j++)out.put(offset+integer(in.opt(j),1,len-1,"continuation"));m.put("mergedLineContinuationStarts",out);} JSONArray parts=new JSONArray();
            // A stack holds 1 to 16 parts with unique non-empty ids of up to 32 characters.
            if(line.has("parallel")){JSONObject p=object(line.opt("parallel"));fields(p,keys("layout","parts","hidden","splits"));require("stack".equals(p.opt("layout")),"parallel layout");JSONArray in=array(p.opt("parts"),16);require(in.length()>0,"parallel parts");Set<String> ids=new HashSet<>();
                // A part's timing covers only its own n characters; join has one entry, 0 to 2,
                // per gap between its ranges; pendingUnit excludes timing and only sets
                // granularity. Split points stay relative, unlike hidden ranges.
                for(int j=0;j<in.length();j++){JSONObject part=object(in.opt(j));fields(part,keys("id","role","ranges","join","timing","meta","pendingUnit"));Object id=part.opt("id");require(id instanceof String&&!((String)id).isEmpty()&&((String)id).length()<=32&&ids.add((String)id),"part id");require("lead".equals(part.opt("role"))||"background".equals(part.opt("role")),"part role");JSONArray pr=ranges(part.opt("ranges"),offset,len);int n=size(pr);totalChars+=n;require(n>0&&totalChars<=1000000,"part coverage");JSONArray join=array(part.opt("join"),2000);require(join.length()==pr.length()-1,"join count");for(int k=0;k<join.length();k++)integer(join.opt(k),0,2,"join");JSONObject pm=meta(part,"meta");pm.put("id",id).put("role",part.opt("role")).put("ranges",pr).put("join",join);if(part.has("pendingUnit")){require(!part.has("timing")&&UNITS.contains(part.optString("pendingUnit")),"pending unit");pm.put("granularity",part.opt("pendingUnit"));}if(part.has("timing"))attachTiming(pm,part.opt("timing"),n);parts.put(pm);} JSONObject stack=new JSONObject().put("layout","stack").put("parts",parts);if(p.has("hidden"))stack.put("hiddenRanges",ranges(p.opt("hidden"),offset,len));if(p.has("splits")){JSONArray splits=array(p.opt("splits"),2000);for(int j=0;j<splits.length();j++)integer(splits.opt(j),1,len-1,"split");stack.put("manualSplitPoints",splits);}m.put("parallel",stack);}
            // The line timing is parsed after the parts so derivedTiming can read their stored
            // Timing objects.
            attachTiming(m,line.has("derivedTiming")?parentTiming(line.opt("derivedTiming"),parts,offset,len):line.opt("timing"),len); result.put(m);}
        // Returns a shallow copy with lines replaced; other top-level values are shared with the
        // input.
        return copy(doc).put("lines",result);
    }

    /**
     * Builds an ordinary timing spec from parts: each part's k-th timed character lands at its
     * line position, parts must not overlap and must together cover every character in
     * non-decreasing time. Line unit needs one shared time, character emits per-character deltas,
     * and word needs each word's characters to share a time and emits deltas between words.
     * attachTiming then re-parses the spec through timing.
     */
    private static JSONObject parentTiming(Object raw,JSONArray parts,int offset,int len) throws JSONException{JSONObject spec=object(raw);fields(spec,keys("unit","lengths","declared","endMs"));String unit=spec.optString("unit");require(UNITS.contains(unit),"derived unit");Long[] marks=new Long[len];for(int i=0;i<parts.length();i++){JSONObject p=parts.optJSONObject(i);require(p.opt(TIMING_KEY)instanceof Timing,"untimed parent part");Timing t=(Timing)p.opt(TIMING_KEY);JSONArray ranges=p.optJSONArray("ranges");int k=0;for(int r=0;r<ranges.length();r++){JSONObject range=ranges.optJSONObject(r);for(int rel=range.optInt("start");rel<=range.optInt("end");rel++,k++){int pos=rel-offset;require(marks[pos]==null,"overlapping parent parts");marks[pos]=Math.round(t.get(k)*1000.0);}}}for(int i=0;i<len;i++)require(marks[i]!=null&&(i==0||marks[i]>=marks[i-1]),"parent gap/order");JSONObject out=copy(spec).put("startMs",marks[0]);if("line".equals(unit)){for(int i=0;i<len;i++)require(marks[i].longValue()==marks[0].longValue(),"derived line");return out;}if("character".equals(unit)){JSONArray deltas=new JSONArray();for(int i=1;i<len;i++)deltas.put(marks[i]-marks[i-1]);return out.put("deltaMs",deltas);}JSONArray lengths=array(spec.opt("lengths"),len),deltas=new JSONArray();int pos=0;for(int i=0;i<lengths.length();i++)pos+=integer(lengths.opt(i),1,len,"word length");require(lengths.length()>0&&pos==len,"derived word coverage");pos=0;Long word=null;for(int i=0;i<lengths.length();i++){int n=((Number)lengths.opt(i)).intValue();long ms=marks[pos];for(int j=0;j<n;j++){require(marks[pos++]==ms,"derived word marks");}if(word!=null)deltas.put(ms-word);word=ms;}return out.put("deltaMs",deltas);}
    /**
     * One timing point: end is the exclusive character count it reaches, ms its start time.
     */
    static final class Mark { final int end; final long ms; final String unit;
        Mark(int end,long ms,String unit){this.end=end;this.ms=ms;this.unit=unit;} }

    /**
     * Read-only list of per-character start times in seconds, with size count, backed by one entry
     * per mark.
     */
    static final class Timing extends AbstractList<Double> implements RandomAccess {
        /**
         * ends is null when mark i covers exactly character i, and unitTags is null when all marks
         * share uniformUnit, so common cases skip an array.
         */
        private final long[] times; private final int[] ends; private final byte uniformUnit; private final byte[] unitTags; final List<Mark> marks; final int count; final Long endMs;
        /**
         * Unknown units map to tag 2, character.
         */
        private static byte tag(String unit) { return (byte)("line".equals(unit)?0:"word".equals(unit)?1:2); }
        private static String unitName(byte tag) { return tag == 0 ? "line" : tag == 1 ? "word" : "character"; }
        /**
         * marks is a view that rebuilds Mark objects from the arrays on each get.
         */
        Timing(List<Mark> value,int count,Long endMs){this.count=count;this.endMs=endMs;times=new long[value.size()];boolean sequential=value.size()==count,same=true;uniformUnit=value.isEmpty()?(byte)2:tag(value.get(0).unit);for(int i=0;i<value.size();i++){times[i]=value.get(i).ms;sequential&=value.get(i).end==i+1;same&=tag(value.get(i).unit)==uniformUnit;}ends=sequential?null:new int[value.size()];unitTags=same?null:new byte[value.size()];for(int i=0;i<value.size();i++){if(ends!=null)ends[i]=value.get(i).end;if(unitTags!=null)unitTags[i]=tag(value.get(i).unit);}marks=Collections.unmodifiableList(new AbstractList<Mark>(){public int size(){return times.length;}public Mark get(int i){return new Mark(ends==null?i+1:ends[i],times[i],unitName(unitTags==null?uniformUnit:unitTags[i]));}});}
        /**
         * Finds the first mark whose end exceeds charIndex, so ends [3,5,9] map char 4 to mark 1.
         */
        int markIndex(int charIndex){if(charIndex<0||charIndex>=count)throw new IndexOutOfBoundsException();if(ends==null)return charIndex;int lo=0,hi=times.length-1;while(lo<hi){int mid=(lo+hi)>>>1;if(charIndex<ends[mid])hi=mid;else lo=mid+1;}return lo;}
        /**
         * Mark ms to seconds, e.g. 1250 gives 1.25.
         */
        public int size(){return count;}public Double get(int index){return times[markIndex(index)]/1000.0;}
        String unit(int index){return unitName(unitTags==null?uniformUnit:unitTags[markIndex(index)]);}
        /**
         * Characters under character unit get a unique negative group -(index+1), so index 4
         * yields -5; others share their mark index.
         */
        int group(int index){int m=markIndex(index);return "character".equals(unit(index))?-(index+1):m;}int storedMarkCount(){return marks.size();}
        /**
         * Clips marks to [from,to) and rebases ends, so ends [3,5] sliced 2..4 give ends [1,2];
         * endMs survives only when the slice reaches the end.
         */
        public Timing subList(int from,int to){if(from<0||to<from||to>count)throw new IndexOutOfBoundsException();List<Mark> out=new ArrayList<>();int prev=0;for(Mark m:marks){int start=Math.max(prev,from),end=Math.min(m.end,to);if(start<end)out.add(new Mark(end-from,m.ms,m.unit));prev=m.end;}return new Timing(out,to-from,to==count?endMs:null);}
        /**
         * Shifts by offset seconds rounded to ms, clamping at 0, so offset -1.5 moves 1000 ms to
         * 0.
         */
        Timing shifted(double offset){long delta=Math.round(offset*1000.0);List<Mark> out=new ArrayList<>();for(Mark m:marks)out.add(new Mark(m.end,Math.max(0,m.ms+delta),m.unit));return new Timing(out,count,endMs==null?null:Math.max(0,endMs+delta));}
    }
}
