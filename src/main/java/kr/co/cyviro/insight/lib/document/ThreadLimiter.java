/*
 * Counts main registrations against sub registrations per document id, so that callers can ask
 * whether a document has more mains than subs within 30 seconds of its latest main. It also hands
 * out a shared backoff delay in milliseconds. Callers register with addMainThread and
 * addSubThread, query with checkThread, and drop all per-document state with removeThread.
 */
package kr.co.cyviro.insight.lib.document;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kr.co.cyviro.insight.CyviRoCore;

/**
 * All state is static and shared across threads; the methods that use the maps are synchronized.
 * It tracks, per document id, the main and sub registrations and the time of the last main
 * registration.
 */
public class ThreadLimiter {
    /**
     * Number of main registrations per document; addMainThread increments it and only removeThread
     * clears it.
     */
    private static Map<String,Integer> mainCounts = new HashMap<String, Integer>();
    /**
     * Sub registrations per document; only the list length is read, and it serves as the sub
     * count.
     */
    private static Map<String,List<Boolean>> subCounts = new HashMap<String, List<Boolean>>();
    /**
     * Wall-clock millis of the most recent addMainThread per document, used as the start of the
     * 30-second window.
     */
    private static Map<String, Long> timestamps = new HashMap<String, Long>();
    /**
     * Shared step counter for the backoff delays; the methods below clamp only what they return,
     * never the counter itself.
     */
    private static AtomicLong backoffCounter = new AtomicLong(0);

    public static long incrementBackoff() {
        long backoff = backoffCounter.incrementAndGet();
        // Counter values 1 through 10 give 1000 to 10000 ms. Above 10 the delay is 0 while the
        // counter keeps rising, so the 11th and 12th increments both return 0 until decrements
        // bring the counter back to 10 or below.
        backoff = (backoff > 10) ? 0 : backoff;

        return backoff*1000;
    }

    public static long decrementBackoff() {
        long backoff = backoffCounter.decrementAndGet();
        // A counter below zero yields 1000 ms, while a counter of exactly 0 yields 0.
        backoff = (backoff < 0) ? 1 : backoff;

        return backoff*1000;
    }

    public static synchronized void addMainThread(String documentId, int type) {
        try {
            if(mainCounts.containsKey(documentId)){
                int count = mainCounts.get(documentId);
                count++;
                mainCounts.put(documentId, count);
            }
            else {
                mainCounts.put(documentId, 1);
            }

            // The timestamp is refreshed on every main registration, so each one restarts the
            // 30-second window.
            Calendar cal = Calendar.getInstance();
            timestamps.put(documentId, cal.getTimeInMillis());

            if(CyviRoCore.FLAG_OF_PRINT_LOG) {
                Log.i("DEBUG_CYVIRO_THREAD_CHECK", "main (  documentId : " + documentId +
                        ", count : " + mainCounts.get(documentId) + ")/" + mainCounts.size());
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized void addSubThread(String documentId) {
        try {
            List<Boolean> subThreads = null;
            if(subCounts.containsKey(documentId)){
                subThreads = subCounts.get(documentId);
            }
            else {
                subThreads = new ArrayList<Boolean>();
            }
            // Each sub registration appends one element, and the list is put back so that a newly
            // created list lands in the map.
            subThreads.add(true);
            subCounts.put(documentId, subThreads);

            if(CyviRoCore.FLAG_OF_PRINT_LOG) {
                Log.i("DEBUG_CYVIRO_THREAD_CHECK", "subThread (  documentId : " + documentId +
                        ", count : " + subThreads.size() + ")/" + subCounts.size());
            }

        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    //main 수가 sub 수보다 많고 마지막 main 등록 후 30초가 지나지 않았을 때만 false.
    public static synchronized boolean checkThread(String documentId) {
        boolean checked = true;
        try {
            // The result stays true if either count or the timestamp is missing for the document.
            if(mainCounts.containsKey(documentId) && subCounts.containsKey(documentId)) {

                int mainCount = mainCounts.get(documentId);
                List<Boolean> subThreads = subCounts.get(documentId);

                if(mainCount>subThreads.size()) {
                    if(timestamps.containsKey(documentId)){
                        long prevTime = timestamps.get(documentId);

                        Calendar cal = Calendar.getInstance();
                        long currentTime = cal.getTimeInMillis();

                        Calendar prevCal = Calendar.getInstance();
                        prevCal.setTimeInMillis(prevTime);
                        prevCal.add(Calendar.SECOND, 30);

                        long prevTimeCheck = prevCal.getTimeInMillis();

                        // Example: 3 mains and 1 sub with the last main at time t give false at
                        // t+20s and true at t+31s; at exactly t+30s currentTime is not greater, so
                        // the result is still false.
                        if(currentTime > prevTimeCheck ) {
                            checked = true;

                            if(CyviRoCore.FLAG_OF_PRINT_LOG) {
                                Log.i("DEBUG_CYVIRO_THREAD_CHECK", "check(true-timelimit) (  documentId : " + documentId +
                                        ", main : " + mainCount + ", sub : " + subThreads.size() + ")");
                            }
                        }
                        else {
                            //current 값이 clear time보다 적으면 clear 하지 않음.
                            checked = false;

                            if(CyviRoCore.FLAG_OF_PRINT_LOG) {
                                Log.i("DEBUG_CYVIRO_THREAD_CHECK", "check(false) (  documentId : " + documentId +
                                        ", main : " + mainCount + ", sub : " + subThreads.size() + ")");
                            }
                        }
                    }
                }
                else {
                    checked = true;

                    if(CyviRoCore.FLAG_OF_PRINT_LOG) {
                        Log.i("DEBUG_CYVIRO_THREAD_CHECK", "check(true)  (  documentId : " + documentId +
                                ", main : " + mainCount + ", sub : " + subThreads.size() + ")");
                    }
                }
            }

            return checked;
        }
        catch(Exception e) {
            // Any exception leaves the result true.
            e.printStackTrace();
        }

        return checked;
    }

    public static synchronized void removeThread(String documentId) {
        try {
            // type only records which of the three maps held the id, for the log line.
            String type = "";
            if(mainCounts.containsKey(documentId)){
                type += "M";
                mainCounts.remove(documentId);
            }

            if(subCounts.containsKey(documentId)){
                type += "S";
                subCounts.remove(documentId);
            }

            if(timestamps.containsKey(documentId)) {
                type += "T";
                timestamps.remove(documentId);
            }

            if(CyviRoCore.FLAG_OF_PRINT_LOG) {
                Log.i("DEBUG_CYVIRO_THREAD_CHECK", "remove check (" +  type + ") documentId : " + documentId);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
}
