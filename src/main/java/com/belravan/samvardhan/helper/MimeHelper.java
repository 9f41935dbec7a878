package com.belravan.samvardhan.helper;

import android.webkit.MimeTypeMap;

import java.util.Locale;

public class MimeHelper {

    /**
     * The MIME type for a file extension, or any type when the system knows none.
     */
    public static String parseMime(String extension) {
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
        return mime != null ? mime : "*/*";
    }
}
