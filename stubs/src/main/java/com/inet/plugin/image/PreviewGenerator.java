// Stands in for the host platform (com.inet.plugin.image); written from the project's calls, see README.
package com.inet.plugin.image;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;
import javax.annotation.Nullable;
import javax.imageio.ImageIO;

/**
 * Makes scaled-down previews of images.
 */
public class PreviewGenerator {

    static {
        System.setProperty( "java.awt.headless", "true" );
    }

    /**
     * Reads an image and scales it to fit into a square of the given size.
     * @param data opens the image data
     * @param format the image format for the preview, e.g. "png" or "jpeg"; png where it can't be written
     * @param maxSize the largest width and height of the preview
     * @return the preview (without preview image if the image is small enough already), or null if the data is no readable image
     */
    @Nullable
    public static PreviewGenerator.ImagePreview generatePreviewImage( Callable<InputStream> data, String format, int maxSize ) {
        try {
            BufferedImage image;
            try( InputStream in = data.call() ) {
                image = in == null ? null : ImageIO.read( in );
            }
            if( image == null ) {
                return null;
            }
            int width = image.getWidth();
            int height = image.getHeight();
            if( width <= maxSize && height <= maxSize ) {
                return new ImagePreview( width, height, null );
            }
            double scale = Math.min( (double)maxSize / width, (double)maxSize / height );
            width = Math.max( 1, (int)Math.round( width * scale ) );
            height = Math.max( 1, (int)Math.round( height * scale ) );
            boolean opaque = "jpeg".equalsIgnoreCase( format ) || "jpg".equalsIgnoreCase( format ) || "bmp".equalsIgnoreCase( format );
            BufferedImage preview = new BufferedImage( width, height, opaque ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB );
            Graphics2D g = preview.createGraphics();
            g.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
            g.drawImage( image, 0, 0, width, height, null );
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if( !ImageIO.write( preview, format, out ) ) {
                out.reset();
                ImageIO.write( preview, "png", out );
            }
            return new ImagePreview( width, height, out.toByteArray() );
        } catch( Exception e ) {
            return null;
        }
    }

    /**
     * The size of a preview and its image data.
     */
    public static class ImagePreview {

        private final int    width;

        private final int    height;

        private final byte[] data;

        private ImagePreview( int width, int height, byte[] data ) {
            this.width = width;
            this.height = height;
            this.data = data;
        }

        /**
         * Returns the width of the preview.
         * @return the width in pixels
         */
        public int getWidth() {
            return width;
        }

        /**
         * Returns the height of the preview.
         * @return the height in pixels
         */
        public int getHeight() {
            return height;
        }

        /**
         * Returns whether a scaled image was made; not so when the image is small enough as it is.
         * @return true with preview data
         */
        public boolean hasPreviewImage() {
            return data != null;
        }

        /**
         * Returns the preview image.
         * @return the bytes, null without preview image
         */
        public byte[] getData() {
            return data;
        }
    }
}
