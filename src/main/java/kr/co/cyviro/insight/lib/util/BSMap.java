/*
 * Collects one page event's values in three separate maps, page, goal and revenue, filled through
 * chained puts and read back by key or as whole maps. The array puts wrap the value in a JSONArray
 * first, so each group holds plain values or JSON arrays. putSessionReferrer is the one method
 * that does not touch these maps: it hands the referrer to the tracker at once.
 */
package kr.co.cyviro.insight.lib.util;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.HashMap;
import java.util.Map;

import kr.co.cyviro.insight.BSTracker;

/**
 * One page's data in three groups: page, goal and revenue. Each put returns this map. Arrays are
 * kept as JSON arrays.
 */
public class BSMap {
    /**
     * The same key in two groups gives two separate entries; a repeated put in one group replaces
     * the earlier value.
     */
    private final Map<String, Object> pageData = new HashMap<>();
    private final Map<String, Object> goalData = new HashMap<>();
    private final Map<String, Object> revenueData = new HashMap<>();

    public BSMap putPageData(String key, Object value) {
        pageData.put(key, value);
        return this;
    }

    public BSMap putGoalData(String key, Object value) {
        goalData.put(key, value);
        return this;
    }

    public BSMap putGoalDataArray(String key, String[] value) throws JSONException {
        // JSONArray(Object) takes a Java array and throws JSONException when the value is not one.
        return putGoalData(key, new JSONArray(value));
    }

    // String[], int[] or double[].
    public BSMap putRevenueDataArray(String key, Object value) throws JSONException {
        return putRevenueData(key, new JSONArray(value));
    }

    public BSMap putRevenueData(String key, Object value) {
        revenueData.put(key, value);
        return this;
    }

    public BSMap putSessionReferrer(String referrer) {
        // Acts on the tracker singleton right away, not when this map is sent; the map is returned
        // only for chaining.
        BSTracker.getInstance().putSessionReferrer(referrer, true);
        return this;
    }

    public Object getPageData(String key) {
        return pageData.get(key);
    }

    public String getPageDataString(String key) {
        Object value = pageData.get(key);
        // A stored number comes back as its text, e.g. 3 as "3"; a missing key or a stored null
        // gives null.
        return value == null ? null : String.valueOf(value);
    }

    public boolean containsPageData(String key) {
        return pageData.containsKey(key);
    }

    public boolean containsGoalData(String key) {
        return goalData.containsKey(key);
    }

    public boolean containsRevenueData(String key) {
        return revenueData.containsKey(key);
    }

    /**
     * The live map: changes made through it change this BSMap.
     */
    public Map<String, Object> getPageDataMap() {
        return pageData;
    }

    public Map<String, Object> getGoalDataMap() {
        return goalData;
    }

    public Map<String, Object> getRevenueDataMap() {
        return revenueData;
    }
}
