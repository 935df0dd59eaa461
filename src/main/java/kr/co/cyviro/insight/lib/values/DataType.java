/*
 * Seven section keys; valueOf with any other text throws IllegalArgumentException.
 */
package kr.co.cyviro.insight.lib.values;

/**
 * The top-level keys of a sent document, as their names: "TYPE_SESSION", "TYPE_GOAL" and so on.
 */
public enum DataType {
    TYPE_SESSION, TYPE_GOAL, TYPE_PAGES, TYPE_CLICK, TYPE_REVENUE, TYPE_PUSH, TYPE_POSTBACK
}
