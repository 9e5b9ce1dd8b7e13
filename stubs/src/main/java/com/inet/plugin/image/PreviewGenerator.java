// Stands in for the host platform (com.inet.plugin.image); written from the project's calls, see README.
package com.inet.plugin.image;

import java.io.InputStream;
import java.util.concurrent.Callable;

/**
 * Stand-in for the host platform type PreviewGenerator.
 */
public class PreviewGenerator {
    public static PreviewGenerator.ImagePreview generatePreviewImage( Callable<InputStream> data, String format, int maxSize ) {
        return null;
    }

    /**
     * Stand-in for the host platform type PreviewGenerator.ImagePreview.
     */
    public static class ImagePreview {
        public int getWidth() {
            return 0;
        }

        public int getHeight() {
            return 0;
        }

        public boolean hasPreviewImage() {
            return false;
        }

        public byte[] getData() {
            return null;
        }
    }
}
