package site.diteng.common.my.forms.ui.utils;

// File kinds by their name's extension.
public class FileIcon {
    private static final String[] IMAGES = { ".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp", ".svg" };

    public static boolean isImage(String fileName) {
        if (fileName == null)
            return false;
        String name = fileName.toLowerCase();
        int q = name.indexOf('?');
        if (q >= 0)
            name = name.substring(0, q);
        for (String ext : IMAGES)
            if (name.endsWith(ext))
                return true;
        return false;
    }
}
