/*
 * Stand-in for the platform's Java version check, read from the running JVM's
 * java.specification.version ("1.8", "11", "17", ...).
 */
package kd.bos.util;

public class JavaVersion {

    public static boolean isJava17OrLater() {
        String version = System.getProperty("java.specification.version");
        if (version.startsWith("1.")) {
            version = version.substring(2);
        }
        return Integer.parseInt(version) >= 17;
    }
}
