// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics; the real -impl AAR is not served):
// keeps the hits it is sent, each with the screen name current at the time under "&cd".
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final List<Map<String, String>> hits = new ArrayList<>();
    private String screenName;

    public synchronized void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>(hit);
        sent.put("&cd", screenName);
        // Only kept in memory here; the real Tracker dispatches hits to Google Analytics.
        hits.add(sent);
    }

    /** The hits sent so far, in order. */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<>(hits);
    }
}
