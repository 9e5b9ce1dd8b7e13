/*
 * Base for SDP sections: keeps lines in order and prints each one trimmed and ended with CRLF;
 * attributes not handled by a subclass are stored verbatim.
 */
package com.inet.cowork.calls.server.sfu.sdp;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Represents the common functionality of SDP sections.
 */
abstract class SdpSection
{
    @Nonnull
    private final ArrayList<@Nonnull Object> lines = new ArrayList<>();

    void addLine( @Nonnull Object line )
    {
        lines.add( line );
    }

    /**
     * Stores the whole original line; key and value are not used here.
     */
    @Nonnull
    SdpSection parseAttribute( @Nonnull String orig, @Nonnull String key, @Nonnull String value )
    {
        addLine( orig );
        return this;
    }

    void parseMediaLine( @Nonnull String origLine )
    {
        addLine( origLine );
    }

    /**
     * @return the lines
     */
    @Nonnull
    List<@Nonnull Object> getLines()
    {
        return lines;
    }

    /**
     * Produces the message string.<br> This string is of course an SDP.
     */
    @Override
    @Nonnull
    public String toString()
    {
        StringBuilder out = new StringBuilder();
        for( Object line : lines ) {
            appendLine( out, line );
        }
        return out.toString();
    }

    /**
     * Any object is printed through toString; trimming lets a builder of several CRLF-ended lines
     * be appended without leaving a blank line after it.
     */
    static void appendLine( @Nonnull StringBuilder out, @Nonnull Object line )
    {
        out.append( line.toString().trim() ).append( "\r\n" );
    }

}
