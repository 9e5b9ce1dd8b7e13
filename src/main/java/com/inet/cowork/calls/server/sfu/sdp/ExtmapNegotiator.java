/*
 * Picks the header extensions of a remote description whose id and URI both match the shared
 * capabilities, per media kind, in the order they are seen. filterSelected then deletes unmatched
 * entries from the capabilities themselves. appendExtmaps writes the selection, or all
 * capabilities when nothing was selected.
 */
package com.inet.cowork.calls.server.sfu.sdp;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Selects the header extensions (extmap) of a remote description that are supported by the capabilities.
 */

public class ExtmapNegotiator
{
    @Nonnull
    private final SdpBuilder capabilities;

    @Nonnull
    private final Collection<String> selectedVideoExtensions;

    @Nonnull
    private final Collection<String> selectedAudioExtensions;

    ExtmapNegotiator( @Nonnull SdpBuilder capabilities )
    {
        this.capabilities = capabilities;
        this.selectedVideoExtensions = new LinkedHashSet<>();
        this.selectedAudioExtensions = new LinkedHashSet<>();
    }

    void parseExtmap( boolean video, String extmap )
    {
        int p = extmap.indexOf( ' ' );
        String ext = extmap.substring( p + 1 );
        // Searches back from the first space for a direction suffix: "2/sendrecv urn:x" gives id 2
        // and extension urn:x, while "3 urn:y" keeps id 3.
        int direction = extmap.lastIndexOf( '/', p );
        if( direction > 0 ) {
            p = direction;
        }
        selectIfSupported( video, extmap.substring( 0, p ), ext );
    }

    void selectIfSupported( boolean video, String id, String ext )
    {
        // The value after the id must equal the capability text exactly, so any attributes after
        // the URI prevent a match.
        if( ext.equals( capabilities.getExtensions( video ).get( id ) ) ) {
            (video ? selectedVideoExtensions : selectedAudioExtensions).add( id );
        }
    }

    void filterSelected()
    {
        removeUnselected( true, selectedVideoExtensions );
        removeUnselected( false, selectedAudioExtensions );
    }

    private void removeUnselected( boolean video, Collection<String> selections )
    {
        // When nothing was selected, the capabilities are left unchanged rather than emptied.
        if( selections.isEmpty() ) {
            return;
        }
        for( Iterator<Map.Entry<String, String>> iter = capabilities.getExtensions( video ).entrySet().iterator(); iter
                .hasNext(); ) {
            if( !selections.contains( iter.next().getKey() ) ) {
                iter.remove();
            }
        }
    }

    void appendExtmaps( @Nonnull StringBuilder builder, boolean video )
    {
        Map<String, String> extensions = capabilities.getExtensions( video );
        Collection<String> keys = video ? selectedVideoExtensions : selectedAudioExtensions;
        // The LinkedHashSet keeps the selection order; ids with no capability value are skipped
        // below.
        if( keys.isEmpty() ) {
            keys = extensions.keySet();
        }
        for( String id : keys ) {
            String value = extensions.get( id );
            if( value != null ) {
                builder.append( "a=extmap:" ).append( id ).append( ' ' );
                SdpSection.appendLine( builder, value );
            }
        }
    }

}
