/*
 * Replaces MediaStore.Images.Media.getBitmap in Robolectric runs that name this class in their
 * shadows, so that a picked uri decodes to the bytes written behind it through the content
 * resolver.
 */
package com.velvolor.cloth.fei_cloth_flutter;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.IOException;
import java.io.InputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The gallery host's part in the tests and the example: Robolectric's own shadow answers every
 * uri with a blank bitmap, this one reads the image behind the uri.
 */
@Implements(MediaStore.Images.Media.class)
public class ShadowPickedImage {
    @Implementation
    protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
        try (InputStream input = resolver.openInputStream(uri)) {
            // The stream is closed on every path. Bytes that are no image give null from
            // decodeStream, and that null is returned as it is.
            return BitmapFactory.decodeStream(input);
        }
    }
}
