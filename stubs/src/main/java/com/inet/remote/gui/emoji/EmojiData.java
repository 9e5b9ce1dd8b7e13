// Stands in for the host platform (com.inet.remote.gui.emoji); written from the project's calls, see README.
package com.inet.remote.gui.emoji;

import com.inet.lib.json.FastStringReader;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A small built-in emoji table: codes (hex code points joined by '-'), short names, descriptions and text emoticons.
 */
public class EmojiData {
    /** code | short names | description, in sort order */
    private static final String[] TABLE = { "1f604|smile|smiling face with open mouth and smiling eyes", "1f603|smiley|smiling face with open mouth",
        "1f601|grin|grinning face with smiling eyes", "1f602|joy|face with tears of joy", "1f923|rofl|rolling on the floor laughing",
        "1f606|laughing,satisfied|smiling face with open mouth and tightly closed eyes", "1f605|sweat_smile|smiling face with open mouth and cold sweat",
        "1f609|wink|winking face", "1f60a|blush|smiling face with smiling eyes", "1f642|slightly_smiling_face|slightly smiling face",
        "1f643|upside_down_face|upside down face", "1f607|innocent|smiling face with halo", "1f60d|heart_eyes|smiling face with heart shaped eyes",
        "1f618|kissing_heart|face throwing a kiss", "1f61b|stuck_out_tongue|face with stuck out tongue",
        "1f61c|stuck_out_tongue_winking_eye|face with stuck out tongue and winking eye", "1f60e|sunglasses|smiling face with sunglasses",
        "1f917|hugs,hugging_face|hugging face", "1f914|thinking,thinking_face|thinking face", "1f610|neutral_face|neutral face",
        "1f615|confused|confused face", "1f62e|open_mouth|face with open mouth", "1f631|scream|face screaming in fear",
        "1f61e|disappointed|disappointed face", "1f622|cry|crying face", "1f62d|sob|loudly crying face", "1f620|angry|angry face",
        "1f621|rage|pouting face", "1f926|facepalm|face palm", "2764-fe0f|heart|red heart", "1f494|broken_heart|broken heart",
        "1f44d|+1,thumbsup|thumbs up sign", "1f44e|-1,thumbsdown|thumbs down sign", "1f44f|clap|clapping hands sign", "1f44b|wave|waving hand sign",
        "1f64f|pray|person with folded hands", "1f44c|ok_hand|ok hand sign", "1f4aa|muscle|flexed biceps", "1f64c|raised_hands|person raising both hands in celebration",
        "1f389|tada|party popper", "1f680|rocket|rocket", "1f440|eyes|eyes", "1f525|fire|fire", "2b50|star|white medium star", "2728|sparkles|sparkles",
        "1f4af|100|hundred points symbol", "2705|white_check_mark|white heavy check mark", "2714-fe0f|heavy_check_mark|heavy check mark",
        "274c|x|cross mark", "2753|question|black question mark ornament", "26a0-fe0f|warning|warning sign", "1f4a1|bulb|electric light bulb",
        "26a1|zap|high voltage sign", "2615|coffee|hot beverage", "1f37a|beer|beer mug", "1f355|pizza|slice of pizza", "1f370|cake|shortcake" };

    /** text emoticon → short name */
    private static final String[] EMOTICONS = { ":)", "smile", ":-)", "smile", "=)", "smile", ":D", "grin", ":-D", "grin", ";)", "wink", ";-)", "wink",
        ":(", "disappointed", ":-(", "disappointed", ":P", "stuck_out_tongue", ":-P", "stuck_out_tongue", ":p", "stuck_out_tongue", ":-p", "stuck_out_tongue",
        ";P", "stuck_out_tongue_winking_eye", ":O", "open_mouth", ":-O", "open_mouth", ":o", "open_mouth", ":'(", "cry", ":*", "kissing_heart", ":-*", "kissing_heart",
        "<3", "heart", "</3", "broken_heart", "8)", "sunglasses", "8-)", "sunglasses", ":/", "confused", ":-/", "confused", ":|", "neutral_face",
        ":-|", "neutral_face", ">:(", "angry", "O:)", "innocent", "O:-)", "innocent" };

    private static final Map<String, String>           SHORT_NAMES  = new LinkedHashMap<>();
    private static final Map<String, String>           TEXT_EMOJIS  = new LinkedHashMap<>();
    private static final Map<String, EmojiDescription> DESCRIPTIONS = new HashMap<>();
    private static final SearchTree                    TREE;

    static {
        Map<String, String> sequences = new HashMap<>();
        for( int i = 0; i < TABLE.length; i++ ) {
            String[] parts = TABLE[i].split( "\\|" );
            List<String> names = Arrays.asList( parts[1].split( "," ) );
            for( String name : names ) {
                SHORT_NAMES.put( name, parts[0] );
            }
            DESCRIPTIONS.put( parts[0], new EmojiDescription( names, i, parts[2] ) );
            String chars = convertCodeToCharacter( parts[0] );
            sequences.put( chars, parts[0] );
            if( chars.endsWith( "\uFE0F" ) ) {
                sequences.put( chars.substring( 0, chars.length() - 1 ), parts[0] );
            }
        }
        for( int i = 0; i < EMOTICONS.length; i += 2 ) {
            TEXT_EMOJIS.put( EMOTICONS[i], SHORT_NAMES.get( EMOTICONS[i + 1] ) );
        }
        TREE = new SearchTree( sequences );
    }

    /**
     * @return short name (without colons) → code
     */
    public static Map<String, String> getShortNameMap() {
        return Collections.unmodifiableMap( SHORT_NAMES );
    }

    /**
     * @return text emoticon (like ":)") → code
     */
    public static Map<String, String> getTextEmojiMap() {
        return Collections.unmodifiableMap( TEXT_EMOJIS );
    }

    /**
     * @return the finder of emoji characters in texts
     */
    public static EmojiData.SearchTree getUnicodeSearchTree() {
        return TREE;
    }

    /**
     * Finds emojis by short name or description: exact short name first (priority 0), then short names starting
     * with the phrase (1), containing it (2), and descriptions containing it (3); one match per emoji.
     * @param phrase the phrase, with or without colons
     * @return the matches (a new mutable list), best first
     */
    public static List<EmojiData.EmojiMatch> searchEmojis( String phrase ) {
        List<EmojiMatch> result = new ArrayList<>();
        String p = phrase == null ? "" : phrase.trim().toLowerCase( Locale.ROOT );
        p = p.length() > 1 && p.startsWith( ":" ) && p.endsWith( ":" ) ? p.substring( 1, p.length() - 1 ) : p;
        if( p.isEmpty() ) {
            return result;
        }
        Map<String, EmojiMatch> best = new LinkedHashMap<>();
        for( Map.Entry<String, String> e : SHORT_NAMES.entrySet() ) {
            String name = e.getKey();
            int priority = name.equals( p ) ? 0 : name.startsWith( p ) ? 1 : name.contains( p ) ? 2 : DESCRIPTIONS.get( e.getValue() ).text.contains( p ) ? 3 : -1;
            EmojiMatch old = best.get( e.getValue() );
            if( priority >= 0 && ( old == null || priority < old.getSortPriority() ) ) {
                best.put( e.getValue(), new EmojiMatch( e.getValue(), name, priority, priority < 3 ) );
            }
        }
        result.addAll( best.values() );
        result.sort( Comparator.comparingInt( EmojiMatch::getSortPriority ).thenComparingInt( m -> DESCRIPTIONS.get( m.getCode() ).getSortOrder() ) );
        return result;
    }

    /**
     * @param shortNameOrCode a code, or a short name with or without colons
     * @return the description or null
     */
    @Nullable
    public static EmojiData.EmojiDescription getEmojiDescription( String shortNameOrCode ) {
        if( shortNameOrCode == null ) {
            return null;
        }
        EmojiDescription description = DESCRIPTIONS.get( shortNameOrCode.toLowerCase( Locale.ROOT ) );
        String code = SHORT_NAMES.get( shortNameOrCode.replace( ":", "" ) );
        return description != null || code == null ? description : DESCRIPTIONS.get( code );
    }

    /**
     * @param shortName the short name, with or without colons
     * @return the emoji character(s) or null if unknown
     */
    @Nullable
    public static String getCharacterForShortName( String shortName ) {
        String code = shortName == null ? null : SHORT_NAMES.get( shortName.replace( ":", "" ) );
        return code == null ? null : convertCodeToCharacter( code );
    }

    /**
     * @param code hex code points joined by '-', like "1f604" or "2764-fe0f"
     * @return the characters; the code itself if it is no valid code
     */
    public static String convertCodeToCharacter( String code ) {
        if( code == null ) {
            return "";
        }
        StringBuilder chars = new StringBuilder();
        try {
            for( String part : code.split( "-" ) ) {
                chars.appendCodePoint( Integer.parseInt( part, 16 ) );
            }
        } catch( IllegalArgumentException ex ) {
            return code;
        }
        return chars.toString();
    }

    /**
     * Finds the longest emoji character sequence at a position.
     */
    public static class SearchTree {
        private final Map<String, String> sequences;
        private final int                 maxLength;

        private SearchTree( Map<String, String> sequences ) {
            this.sequences = sequences;
            this.maxLength = sequences.keySet().stream().mapToInt( String::length ).max().orElse( 0 );
        }

        /**
         * Finds the emoji that starts at the reader position; the reader then stands after it (and where it stood if
         * none).
         * @param reader the text
         * @return code → the matched characters, or null
         */
        @Nullable
        public Map.Entry<String, String> find( FastStringReader reader ) {
            int start = reader.getIndexPosition();
            StringBuilder chars = new StringBuilder();
            for( int i = 0, c; i <= maxLength && ( c = reader.read() ) >= 0; i++ ) {
                chars.append( (char)c );
            }
            Map.Entry<String, String> match = findPath( chars.toString() );
            reader.setIndexPosition( start + ( match == null ? 0 : match.getValue().length() ) );
            return match;
        }

        /**
         * Finds the emoji at the start of the text.
         * @param text the text
         * @return code → the matched characters (with a following variation selector), or null
         */
        @Nullable
        public Map.Entry<String, String> findPath( String text ) {
            if( text == null ) {
                return null;
            }
            for( int len = Math.min( maxLength, text.length() ); len > 0; len-- ) {
                String code = sequences.get( text.substring( 0, len ) );
                if( code != null ) {
                    if( len < text.length() && text.charAt( len ) == '\uFE0F' ) {
                        len++;
                    }
                    return new AbstractMap.SimpleImmutableEntry<>( code, text.substring( 0, len ) );
                }
            }
            return null;
        }
    }

    /**
     * An emoji found by {@link EmojiData#searchEmojis(String)}.
     */
    public static class EmojiMatch {
        private final String  code;
        private final String  shortName;
        private final int     sortPriority;
        private final boolean matchedByShortName;

        /**
         * @param code the code
         * @param shortName the short name
         * @param sortPriority 0 for an exact match, higher for weaker ones
         * @param matchedByShortName true if the short name matched
         */
        public EmojiMatch( String code, String shortName, int sortPriority, boolean matchedByShortName ) {
            this.code = code;
            this.shortName = shortName;
            this.sortPriority = sortPriority;
            this.matchedByShortName = matchedByShortName;
        }

        /**
         * @return the code
         */
        public String getCode() {
            return code;
        }

        /**
         * @return the short name
         */
        public String getEmojiShortName() {
            return shortName;
        }

        /**
         * @return the short name without colons
         */
        public String getCleanEmojiShortName() {
            return shortName == null ? null : shortName.replace( ":", "" );
        }

        /**
         * @return the description, empty if the code is unknown
         */
        @Nonnull
        public String getEmojiDescription() {
            EmojiDescription description = DESCRIPTIONS.get( code );
            return description == null ? "" : description.text;
        }

        /**
         * @return 0 for an exact match, higher for weaker ones
         */
        public int getSortPriority() {
            return sortPriority;
        }

        /**
         * @return true if the short name matched
         */
        public boolean isMatchedByShortName() {
            return matchedByShortName;
        }
    }

    /**
     * The names and the place in the table of an emoji.
     */
    public static class EmojiDescription {
        private final List<String> names;
        private final int          sortOrder;
        private final String       text;

        private EmojiDescription( List<String> names, int sortOrder, String text ) {
            this.names = names;
            this.sortOrder = sortOrder;
            this.text = text;
        }

        /**
         * @return the short names, the main one first
         */
        public List<String> getNames() {
            return names;
        }

        /**
         * @return the place in the table
         */
        public int getSortOrder() {
            return sortOrder;
        }
    }
}
