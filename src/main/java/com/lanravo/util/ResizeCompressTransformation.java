package com.lanravo.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.squareup.picasso.Transformation;

import java.io.ByteArrayOutputStream;

/**
 * Shrinks the avatar to at most MAX_SIDE pixels on its longer side and passes it through JPEG at
 * QUALITY, so the uploaded file stays small.
 */
public class ResizeCompressTransformation implements Transformation {
    private static final int MAX_SIDE = 512;
    private static final int QUALITY = 80;

    @Override
    public Bitmap transform(Bitmap source) {
        // Never scales up. A 2048x1024 image gets scale 0.25 and becomes 512x256; a 300x200 image
        // keeps its size.
        float scale = Math.min(1f, (float) MAX_SIDE / Math.max(source.getWidth(), source.getHeight()));
        Bitmap scaled = scale < 1f
                ? Bitmap.createScaledBitmap(source, Math.round(source.getWidth() * scale), Math.round(source.getHeight() * scale), true)
                : source;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scaled.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
        byte[] jpeg = out.toByteArray();
        // Decoding the JPEG back means the returned bitmap carries the compression loss, as the
        // upload will.
        Bitmap result = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);

        // Picasso requires the source to be recycled when a new bitmap is returned.
        if (scaled != source) {
            scaled.recycle();
        }
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        // Picasso keeps cached results apart by this key, so it must change whenever MAX_SIDE or
        // QUALITY does.
        return "resizeCompress(" + MAX_SIDE + "," + QUALITY + ")";
    }
}
