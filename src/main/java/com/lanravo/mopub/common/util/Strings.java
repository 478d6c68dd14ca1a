package com.lanravo.mopub.common.util;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Utility methods for dealing with Strings.
 */
public class Strings {

    /**
     * Convert all the bytes in a stream into a String.
     *
     * @param stream to read
     * @return the stream as a String
     * @throws IOException on read error
     */
    @NonNull
    public static String fromStream(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        try {
            for (int n; (n = stream.read(b)) != -1; ) {
                // The bytes are decoded together at the end with the platform default charset, so
                // a multi-byte character split across a 4096-byte boundary stays whole.
                out.write(b, 0, n);
            }
        } finally {
            // The stream is closed whether the read completes or throws.
            stream.close();
        }
        return out.toString();
    }

    /**
     * Get a Delimited String of items from a Object input
     *
     * @param items     - the object input, which is assumed to be List<T>
     * @param delimiter - the delimiter to use, or null if default (", ")
     * @return the delimited String
     */
    @NonNull
    public static String getDelimitedString(@Nullable final Object items, @Nullable final String delimiter) {
        // Only work on a List<T>
        if (!(items instanceof List)) {
            // Anything that is not a List, including null, yields an empty string rather than an
            // error.
            return "";
        }
        final List<?> list = (List<?>) items;
        if (list.isEmpty()) {
            return "";
        }
        // By default use a ", "
        final String loc_delimiter = delimiter == null ? ", " : delimiter;
        // Each element is rendered through toString; null elements become the text "null".
        return TextUtils.join(loc_delimiter, list);
    }
}
