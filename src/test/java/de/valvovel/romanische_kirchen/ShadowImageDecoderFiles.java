package de.valvovel.romanische_kirchen;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;

/**
 * Host correction, not app code: Robolectric's legacy ImageDecoder lacks the file-descriptor
 * variant that SDK 34 and later use, so ImageView.setImageURI(file URI) gets no decoder. This reads
 * the file the way the stream variant does.
 */
@Implements(value = ImageDecoder.class, minSdk = 34, isInAndroidSdk = false)
public class ShadowImageDecoderFiles extends ShadowImageDecoder {

    @Implementation
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) {
        return ShadowImageDecoder.nCreate(new FileInputStream(fd), new byte[4096], preferAnimation, src);
    }
}
