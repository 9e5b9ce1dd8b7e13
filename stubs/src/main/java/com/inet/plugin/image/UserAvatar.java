// Stands in for the host platform (com.inet.plugin.image); written from the project's calls, see README.
package com.inet.plugin.image;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import javax.imageio.ImageIO;

/**
 * Avatar images of users: a coloured circle with the initials, as PNG.
 */
public class UserAvatar {

    static {
        System.setProperty( "java.awt.headless", "true" );
    }

    /**
     * Returns the avatar of a user in the size 64.
     * @param userId the user
     * @return the PNG bytes
     */
    public static byte[] getCircleAvatar( GUID userId ) {
        return getCircleAvatar( userId, 64 );
    }

    /**
     * Returns the avatar of a user: the initials of the display name, "?" for an unknown user.
     * @param userId the user
     * @param size the width and height in pixels
     * @return the PNG bytes
     */
    public static byte[] getCircleAvatar( GUID userId, int size ) {
        UserAccount account = userId == null ? null : UserManager.getInstance().getUserAccount( userId );
        String name = account == null || account.getDisplayName() == null ? "" : account.getDisplayName().trim();
        StringBuilder initials = new StringBuilder();
        for( String word : name.split( "\\s+" ) ) {
            if( !word.isEmpty() && initials.length() < 2 ) {
                initials.appendCodePoint( Character.toUpperCase( word.codePointAt( 0 ) ) );
            }
        }
        return getGeneratedCircleAvatar( initials.length() == 0 ? "?" : initials.toString(), size );
    }

    /**
     * Returns a circle with a text in its middle; the colour follows from the text.
     * @param text the text, e.g. initials
     * @param size the width and height in pixels
     * @return the PNG bytes
     */
    public static byte[] getGeneratedCircleAvatar( String text, int size ) {
        BufferedImage image = new BufferedImage( size, size, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = image.createGraphics();
        g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
        g.setColor( Color.getHSBColor( ( text.hashCode() & 0xff ) / 256f, 0.5f, 0.75f ) );
        g.fillOval( 0, 0, size, size );
        g.setColor( Color.WHITE );
        g.setFont( new Font( Font.SANS_SERIF, Font.BOLD, Math.max( 1, size * 2 / 5 ) ) );
        FontMetrics metrics = g.getFontMetrics();
        g.drawString( text, ( size - metrics.stringWidth( text ) ) / 2, ( size - metrics.getHeight() ) / 2 + metrics.getAscent() );
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write( image, "png", out );
        } catch( IOException e ) {
            throw new UncheckedIOException( e );
        }
        return out.toByteArray();
    }
}
