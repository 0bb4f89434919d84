/*
 * Maps a null string to the empty string and returns any other string unchanged.
 */
package app.audio;

public class StringUtils {
    public static String emptyIfNull(String str) {
        return str == null ? "" : str;
    }
}
