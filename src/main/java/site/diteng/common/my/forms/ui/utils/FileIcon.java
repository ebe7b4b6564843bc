/*
 * Classifies file names or addresses as images by extension and builds an img src for them: the
 * address itself for an image, otherwise an inline SVG badge showing the extension.
 */
package site.diteng.common.my.forms.ui.utils;

// File kinds by their name's extension.
public class FileIcon {
    private static final String[] IMAGES = { ".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp", ".svg" };

    public static boolean isImage(String fileName) {
        if (fileName == null)
            return false;
        String name = fileName.toLowerCase();
        // Matching works on a lowercase copy with any query string dropped, so "a.PNG?x=1" still
        // counts as an image.
        int q = name.indexOf('?');
        if (q >= 0)
            name = name.substring(0, q);
        for (String ext : IMAGES)
            if (name.endsWith(ext))
                return true;
        return false;
    }

    // src of the picture shown for a file: an image itself, else a grey badge with its extension
    public static String getIcon(String url) {
        if (isImage(url))
            return url;
        // Strips any query or fragment, then everything up to the last slash, e.g.
        // "/f/report.pdf?v=2" becomes "report.pdf" and the badge reads PDF. A name without a dot
        // shows "?".
        String name = url == null ? "" : url.replaceAll("[?#].*", "").replaceAll(".*/", "");
        String ext = name.lastIndexOf('.') < 0 ? "?" : name.substring(name.lastIndexOf('.') + 1).toUpperCase();
        String svg = "<svg xmlns='http://www.w3.org/2000/svg' width='40' height='20'><rect width='40' height='20' rx='3' fill='#888'/>"
                + "<text x='20' y='14' font-size='10' fill='#fff' text-anchor='middle'>" + ext + "</text></svg>";
        // URLEncoder turns spaces into +, so they are changed to %20 for the data URI.
        return "data:image/svg+xml," + java.net.URLEncoder.encode(svg, java.nio.charset.StandardCharsets.UTF_8).replace("+", "%20");
    }
}
