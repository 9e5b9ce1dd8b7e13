package com.inet.cowork.calls.server.sfu.sdp;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Internal SDP helper. A section of an SDP description that collects its lines.
 */
abstract class SdpSection {

    /**
     * The lines of this section, as <code>String</code> or <code>StringBuilder</code>. The lines do not need
     * to include the line end or leading and trailing spaces; this is adjusted when they are written.
     */
    @Nonnull
    private final ArrayList<@Nonnull Object> lines = new ArrayList<>();


    /**
     * Add an unknown line to the section.
     *
     * @param line  line data.
     */
    void addLine( @Nonnull Object line ) {
        lines.add(line);
    }

    /**
     * Process an attribute of the type <code>a=</code>.
     *
     * @param line    complete line including the <code>a=</code> prefix.
     * @param attribute  the attribute part of the line.
     * @param arg        the argument part of the line.
     * @return           <code>this</code> in case the attribute is within this section or the new section for the media.
     */
    @Nonnull SdpSection handleAttribute( @Nonnull String line, @Nonnull String attribute, @Nonnull String arg ) {
        // The default keeps the line unchanged and stays in this section; subclasses return
        // another section to switch the target of the following lines.
        addLine(line);
        return this;
    }

    /**
     * Process a connection line of the type <code>c=</code>.
     *
     * @param line  the whole line including <code>c=</code> prefix.
     */
    void addConnection( @Nonnull String line ) {
        addLine(line);
    }

    /**
     * Lines added to the section.
     *
     * @return list of strings or StringBuilder instances bound to this section.
     */
    @Nonnull List<@Nonnull Object> getLines() {
        return lines;
    }

    @Override
    public @Nonnull String toString() {
        StringBuilder sb = new StringBuilder();
        // Lines are written in insertion order.
        for (Object line : lines) {
            appendLine(sb, line);
        }
        return sb.toString();
    }

    /**
     * Append a single line with default line ending.
     *
     * @param sb    writer to append to.
     * @param line  line text.
     */
    static void appendLine( @Nonnull StringBuilder sb, @Nonnull Object line ) {
        // Each line is trimmed and ended with CRLF as SDP requires; an empty line yields only the
        // CRLF.
        sb.append(line.toString().trim()).append("\r\n");
    }

}
