/*
 * Process-wide switch read by Logger; it defaults to false.
 */
package elmetec.lib.config;

public class Config {
    /**
     * Logger prints only while this is true.
     */
    public static boolean debugMode;
}
