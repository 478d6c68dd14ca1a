/* Stand-in for the support library's ExifInterface, which Picasso 2.71828 calls for file and
 * content images: the support library is not served by Maven Central, and without Jetifier
 * Picasso's calls are not rewritten to androidx. Hands the calls on to androidx's ExifInterface. */
package android.support.media;

import java.io.IOException;

public class ExifInterface {
    private final androidx.exifinterface.media.ExifInterface mExif;

    public ExifInterface(String filename) throws IOException {
        mExif = new androidx.exifinterface.media.ExifInterface(filename);
    }

    public int getAttributeInt(String tag, int defaultValue) {
        return mExif.getAttributeInt(tag, defaultValue);
    }
}
