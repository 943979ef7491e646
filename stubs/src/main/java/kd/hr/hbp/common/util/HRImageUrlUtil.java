/* Stand-in for the HR base library's HRImageUrlUtil: full URL of a stored image path. */
package kd.hr.hbp.common.util;

/**
 * A stored relative image path is prefixed with the image server address, taken from the system property
 * "image.server" (empty by default, which leaves the path as it is). Full URLs pass unchanged.
 */
public final class HRImageUrlUtil {
    private HRImageUrlUtil() {
    }

    public static String getImageFullUrl(String relativePath) {
        if (relativePath == null || relativePath.startsWith("http://") || relativePath.startsWith("https://")) {
            return relativePath;
        }
        String server = System.getProperty("image.server", "");
        if (server.endsWith("/") && relativePath.startsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server + relativePath;
    }
}
