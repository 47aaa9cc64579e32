/*
 * Builds a compact JSON summary of WebRTC ICE stats. It counts candidates by side, address family,
 * type and protocol, and keeps up to six candidate pairs with their check and byte counters, but
 * never an address. Sampling polls stats about once a second for 25 seconds through one Capture
 * per poll. It keeps the latest summary that shows a connectivity check, and withRecent can attach
 * that summary to a failure report whose own pairs are empty. Fetch results reach shared state
 * only through Scheduler.dispatch.
 */
package com.solvotix.android;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

final class IceDiagnostics{
/**
 * Candidates of any other type are skipped and never counted.
 */
private static final List<String>TYPES=Arrays.asList("host","srflx","prflx","relay");
/**
 * Pairs in any other state are dropped from the summary.
 */
private static final List<String>STATES=Arrays.asList("frozen","waiting","in-progress","failed","succeeded");
/**
 * True once any pair sent a request or got a response. A null report or one without a pairs array
 * gives false.
 */
private static boolean hasCheckedPair(JSONObject report){JSONArray pairs=report==null?null:report.optJSONArray("pairs");
    if(pairs==null)return false;for(int i=0;i<pairs.length();i++){JSONObject pair=pairs.optJSONObject(i);
        if(pair!=null&&(pair.optLong("requestsSent")>0||pair.optLong("responsesReceived")>0))return true;}return false;}
static JSONObject withRecent(JSONObject failure,String recentJson){
    // This mutates and returns the given failure object. When there is no recent JSON, or the
    // failure already has pairs, it is returned untouched.
    JSONArray pairs=failure.optJSONArray("pairs");if(recentJson==null||pairs!=null&&pairs.length()>0)return failure;
    try{JSONObject recent=new JSONObject(recentJson);
        if(!hasCheckedPair(recent))return failure;
        // getJSONArray throws when the array is missing, which lands in the catch and returns the
        // failure as it was.
        put(failure,"candidateSummary",recent.getJSONArray("candidateSummary"));
        put(failure,"pairs",recent.getJSONArray("pairs"));
        return bound(failure);}catch(JSONException e){return failure;}}
static JSONObject summarize(RTCStatsReport report,String version,String reason,String iceState,String peerState,String gatheringState,long elapsedMs){
    Map<String,RTCStats>stats=report==null||report.getStatsMap()==null?Collections.<String,RTCStats>emptyMap():report.getStatsMap();
    Map<String,Candidate>candidates=new LinkedHashMap<>();LinkedHashMap<String,JSONObject>summaries=new LinkedHashMap<>();
    // The first pass maps candidate stats by id. The second pass resolves pairs through that map,
    // so the order of the two passes matters.
    for(RTCStats stat:stats.values()){if(stat==null)continue;String side=("local-candidate".equals(stat.getType())?"local":"remote-candidate".equals(stat.getType())?"remote":"");if(side.isEmpty())continue;
        Map<String,Object>values=stat.getMembers();if(values==null)continue;String type=text(values,"candidateType");String protocol=text(values,"protocol");
        if(!TYPES.contains(type)||!("udp".equals(protocol)||"tcp".equals(protocol)))continue;String address=text(values,"address");if(address.isEmpty())address=text(values,"ip");
        // Only the address family is kept, never the address itself.
        String family=address.indexOf(':')>=0?"v6":address.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")?"v4":"unknown";
        Candidate candidate=new Candidate(side,type,protocol,family);candidates.put(stat.getId(),candidate);String key=side+"/"+family+"/"+type+"/"+protocol;
        // Equal keys share one summary item, and its count stops at 128.
        JSONObject item=summaries.get(key);if(item==null){item=object("side",side,"family",family,"type",type,"protocol",protocol,"count",0);summaries.put(key,item);}put(item,"count",Math.min(128,item.optInt("count")+1));}
    List<JSONObject>pairs=new ArrayList<>();
    for(RTCStats stat:stats.values()){if(stat==null||!"candidate-pair".equals(stat.getType())||stat.getMembers()==null)continue;Map<String,Object>values=stat.getMembers();
        Candidate local=candidates.get(text(values,"localCandidateId"));Candidate remote=candidates.get(text(values,"remoteCandidateId"));String state=text(values,"state");
        // A pair whose candidate ids do not resolve, or whose local and remote sides are swapped,
        // is skipped.
        if(local==null||remote==null||!"local".equals(local.side)||!"remote".equals(remote.side)||!STATES.contains(state))continue;
        JSONObject item=object("state",state,"localType",local.type,"remoteType",remote.type,"localFamily",local.family,"remoteFamily",remote.family,"nominated",Boolean.TRUE.equals(values.get("nominated")));
        // Check counters are clamped to 1,000,000 and byte counters to 10^12.
        for(String name:Arrays.asList("requestsSent","responsesReceived","requestsReceived","responsesSent"))put(item,name,count(values.get(name),1_000_000L));
        for(String name:Arrays.asList("bytesSent","bytesReceived"))put(item,name,count(values.get(name),1_000_000_000_000L));pairs.add(item);}
    // Highest priority comes first. For example, a nominated, succeeded pair with 10 responses and
    // some requests scores 4,000,000 + 2,000,000 + 10 + 1 = 6,000,011. The response term is capped
    // at 999,999, so the lower terms never reach the next tier.
    pairs.sort(Comparator.comparingLong(IceDiagnostics::pairPriority).reversed());List<JSONObject>candidateSummary=new ArrayList<>(summaries.values());
    // The score works like bit weights: srflx 8, v6 4, remote 2, udp 1. A remote v4 srflx udp item
    // scores 11.
    candidateSummary.sort(Comparator.comparingInt(IceDiagnostics::candidatePriority).reversed());
    // Truncation runs after sorting, so the lowest-priority entries are cut.
    if(pairs.size()>6)pairs=new ArrayList<>(pairs.subList(0,6));if(candidateSummary.size()>16)candidateSummary=new ArrayList<>(candidateSummary.subList(0,16));
    // elapsedMs is clamped to the range 0 to 180,000.
    JSONObject result=object("version",version,"reason",reason,"ice",iceState,"peer",peerState,"gathering",gatheringState,"elapsedMs",Math.max(0L,Math.min(180_000L,elapsedMs)));
    put(result,"candidateSummary",new JSONArray(candidateSummary));put(result,"pairs",new JSONArray(pairs));return bound(result);
}
// Drops trailing pairs and summaries until the JSON text is at most 1800 characters; gives an empty object if that is not enough.
private static JSONObject bound(JSONObject value){JSONArray pairs=value.optJSONArray("pairs");JSONArray summary=value.optJSONArray("candidateSummary");
    // Pairs are trimmed to two first, then summaries are emptied, then the last pairs go. Because
    // both lists are sorted, the lowest-priority entries are removed first.
    while(value.toString().length()>1_800){if(pairs.length()>2)pairs.remove(pairs.length()-1);else if(summary.length()>0)summary.remove(summary.length()-1);else if(pairs.length()>0)pairs.remove(pairs.length()-1);else return object();}return value;}
private static long pairPriority(JSONObject value){return(value.optBoolean("nominated")?4_000_000:0)+("succeeded".equals(value.optString("state"))?2_000_000L:0)+Math.min(999_999,value.optLong("responsesReceived"))+(value.optLong("requestsSent")>0?1:0);}
private static int candidatePriority(JSONObject value){return(("srflx".equals(value.optString("type"))?8:0)+("v6".equals(value.optString("family"))?4:0)+("remote".equals(value.optString("side"))?2:0)+("udp".equals(value.optString("protocol"))?1:0));}
private static String text(Map<String,Object>values,String name){Object value=values.get(name);return value instanceof String?(String)value:"";}
/**
 * Non-numbers, NaN, infinities and negatives give 0. A value of 2.5e6 with a max of 1,000,000
 * gives 1,000,000.
 */
private static long count(Object value,long max){if(!(value instanceof Number))return 0;double number=((Number)value).doubleValue();return Double.isFinite(number)&&number>=0?(long)Math.min(max,number):0;}
/**
 * Turns the checked JSONException into an unchecked one so helpers can be used in expressions.
 */
private static void put(JSONObject target,String name,Object value){try{target.put(name,value);}catch(JSONException e){throw new IllegalArgumentException(e);}}
/**
 * Arguments alternate name and value. With no arguments the result is an empty object, which bound
 * returns when nothing fits.
 */
private static JSONObject object(Object...values){JSONObject value=new JSONObject();for(int i=0;i<values.length;i+=2)put(value,(String)values[i],values[i+1]);return value;}
private static final class Candidate{
final String side;
final String type;
final String protocol;
final String family;

Candidate(String side,String type,String protocol,String family){
    this.side=side;
    this.type=type;
    this.protocol=protocol;
    this.family=family;
}
}
/**
 * The completion may run on any thread, or never.
 */
interface Fetch{void get(Consumer<RTCStatsReport>completion);}
interface Scheduler{void after(Runnable action,long delay);void remove(Runnable action);void dispatch(Runnable action);}
/**
 * Wraps one stats fetch with a 500 ms timeout. complete runs at most once, with the report or with
 * null.
 */
static final class Capture{
private final Scheduler scheduler;
private final Consumer<RTCStatsReport>complete;
private boolean started;
private boolean finished;

private final Runnable timeout=()->finish(null);

    Capture(Scheduler scheduler,Consumer<RTCStatsReport> complete){this.scheduler=scheduler;this.complete=complete;}
    /**
     * The timeout is armed before fetching, so a fetch that never calls back ends with null. A
     * RuntimeException thrown at once ends with null right away.
     */
    void start(Fetch fetch){if(started||finished)return;started=true;scheduler.after(timeout,500);
        try{fetch.get(report->scheduler.dispatch(()->finish(report)));}catch(RuntimeException e){finish(null);}}
    /**
     * A report that arrives after the timeout finds finished set and is ignored.
     */
    private void finish(RTCStatsReport report){if(finished)return;finished=true;scheduler.remove(timeout);complete.accept(report);}
    /**
     * cancel ends the capture without ever calling complete.
     */
    void cancel(){finished=true;scheduler.remove(timeout);}boolean pending(){return started&&!finished;}}
static final class Sampling{
    private final Scheduler scheduler;
    private final LongSupplier clock;
    private final Fetch fetch;
    private final Function<RTCStatsReport,JSONObject>sanitize;
    private final Runnable next=this::sample;
    private long until;
    private boolean started;
    private boolean stopped;
    private Capture capture;
    private JSONObject recent;
    Sampling(Scheduler scheduler,LongSupplier clock,Fetch fetch,Function<RTCStatsReport,JSONObject>sanitize){this.scheduler=scheduler;this.clock=clock;this.fetch=fetch;this.sanitize=sanitize;}
    /**
     * The 25-second window is fixed once, when start is called.
     */
    void start(){if(started||stopped)return;started=true;until=clock.getAsLong()+25_000L;sample();}
    private void sample(){if(stopped||clock.getAsLong()>=until)return;capture=new Capture(scheduler,report->{if(stopped)return;
        // recent is replaced only by a summary showing checks. A sanitize failure keeps the
        // previous one.
        try{JSONObject summary=report==null?null:sanitize.apply(report);if(hasCheckedPair(summary))recent=summary;}catch(RuntimeException ignored){}
        // The next poll is scheduled 1 s after each capture ends, not at a fixed rate. With until
        // = 25,000, a capture ending at 24,100 schedules nothing, since 25,100 is not below
        // 25,000.
        if(!stopped&&clock.getAsLong()+1_000<until)scheduler.after(next,1_000);});capture.start(fetch);}
    /**
     * The kept summary is handed out once and cleared, so a second stop returns null. Cancelling
     * the capture keeps its callback from firing.
     */
    String stop(){stopped=true;scheduler.remove(next);if(capture!=null)capture.cancel();JSONObject summary=recent;recent=null;return summary==null?null:summary.toString();}}
}
