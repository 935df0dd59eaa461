/*
 * Holds key names that other classes share; only the install time key is defined here.
 */
package kr.co.cyviro.insight.lib.values;

public class StaticValues {
    // AppConfig key of the install time in ms, stored once on the first open.
    public static final String PREF_INSTALL_TIMEMILLIS = "installTimeMillis";
}
