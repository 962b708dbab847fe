/*
 * Stand-in for the host server's Utils. The host resolves a relative file name
 * against the folder of the page that asks; this stand-in has no page folder, so it resolves one
 * against the current folder.
 */
package coldfusion.util;

import jakarta.servlet.jsp.PageContext;

import java.io.File;

public final class Utils {

    private Utils() {
    }

    public static boolean isNullOrEmptyString(String text) {
        return text == null || text.isEmpty();
    }

    public static String getFileFullPath(String fileName, PageContext pageContext, boolean checkAbsolute) {
        return new File(fileName).getAbsolutePath();
    }
}
