package com.inet.cowork.calls.server.sfu.sdp;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Keeps only RTP header extensions that the negotiated media section both advertises and accepts.
 */
public class HeaderExtensionFilter {

    @Nonnull private final SdpCapabilities capabilities;
    /**
     * Insertion-ordered so extmaps are written in the order the remote side offered them.
     */
    @Nonnull private final Collection<String> acceptedVideoIds;
    @Nonnull private final Collection<String> acceptedAudioIds;

    HeaderExtensionFilter( @Nonnull SdpCapabilities capabilities ) {
        this.capabilities = capabilities;
        acceptedVideoIds = new LinkedHashSet<>();
        acceptedAudioIds = new LinkedHashSet<>();
    }

    /** Parses one {@code a=extmap} value in the form {@code <id> <uri>}. */
    void acceptLine( boolean video, String attributeValue ) {
        // The id may carry a "/direction" suffix, e.g. "2/sendrecv uri" gives id "2". Without a
        // space, uriStart is -1 and the whole value is taken as URI.
        int uriStart = attributeValue.indexOf( ' ' );
        String uri = attributeValue.substring( uriStart + 1 );
        int idEnd = attributeValue.lastIndexOf( '/', uriStart );
        // No slash before the space: the id ends at the space.
        if( idEnd <= 0 ) {
            idEnd = uriStart;
        }
        acceptExtension( video, attributeValue.substring( 0, idEnd ), uri );
    }

    /** Marks a parsed extension id as usable for this media section when its URI is supported. */
    void acceptExtension( boolean video, String id, String uri ) {
        // An id is accepted only when the remote URI equals ours for the same id, so a URI under a
        // different id is ignored.
        if( uri.equals( capabilities.getHeaderExtensions( video ).get( id ) ) ) {
            (video ? acceptedVideoIds : acceptedAudioIds).add( id );
        }
    }

    /** Removes advertised extensions that the remote media section did not accept. */
    void retainAccepted() {
        removeUnaccepted( true, acceptedVideoIds );
        removeUnaccepted( false, acceptedAudioIds );
    }

    private void removeUnaccepted( boolean video, Collection<String> acceptedIds ) {
        // With nothing accepted the advertised set stays unchanged, so a section without extmaps
        // does not empty the capabilities.
        if( acceptedIds.isEmpty() ) {
            return;
        }
        // Removes from the shared capabilities map, so later sections of every connection using
        // these capabilities see the reduced set.
        Iterator<?> extensions = capabilities.getHeaderExtensions( video ).entrySet().iterator();
        while( extensions.hasNext() ) {
            Map.Entry<String, String> extension = (Map.Entry<String, String>)extensions.next();
            if( !acceptedIds.contains( extension.getKey() ) ) {
                extensions.remove();
            }
        }
    }

    /** Writes the accepted local extmaps that an emitted media section is allowed to advertise. */
    void writeExtmaps( @Nonnull StringBuilder sb, boolean video ) {
        Map<String, String> advertised = capabilities.getHeaderExtensions( video );
        Collection<String> accepted = video ? acceptedVideoIds : acceptedAudioIds;
        //nothing accepted yet: write all advertised extensions
        if( accepted.isEmpty() ) {
            accepted = advertised.keySet();
        }
        // Ids accepted but no longer advertised are skipped by the null check.
        for( String id : accepted ) {
            String uri = advertised.get( id );
            if( uri != null ) {
                sb.append( "a=extmap:" ).append( id ).append( ' ' );
                SdpSection.appendValue( sb, uri );
            }
        }
    }
}
