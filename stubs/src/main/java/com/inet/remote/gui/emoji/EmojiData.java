// Stands in for the host platform (com.inet.remote.gui.emoji); written from the project's calls, see README.
package com.inet.remote.gui.emoji;

import com.inet.lib.json.FastStringReader;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host platform type EmojiData.
 */
public class EmojiData {
    public static Map<String, String> getShortNameMap() {
        return null;
    }

    public static Map<String, String> getTextEmojiMap() {
        return null;
    }

    public static EmojiData.SearchTree getUnicodeSearchTree() {
        return null;
    }

    public static List<EmojiData.EmojiMatch> searchEmojis( String phrase ) {
        return null;
    }

    public static EmojiData.EmojiDescription getEmojiDescription( String shortNameOrCode ) {
        return null;
    }

    public static String getCharacterForShortName( String shortName ) {
        return null;
    }

    public static String convertCodeToCharacter( String code ) {
        return null;
    }

    /**
     * Stand-in for the host platform type EmojiData.SearchTree.
     */
    public static class SearchTree {
        public Map.Entry<String, String> find( FastStringReader reader ) {
            return null;
        }

        public Map.Entry<String, String> findPath( String text ) {
            return null;
        }
    }

    /**
     * Stand-in for the host platform type EmojiData.EmojiMatch.
     */
    public static class EmojiMatch {
        public EmojiMatch( String code, String shortName, int sortPriority, boolean matchedByShortName ) {
        }

        public String getCode() {
            return null;
        }

        public String getEmojiShortName() {
            return null;
        }

        public String getCleanEmojiShortName() {
            return null;
        }

        public String getEmojiDescription() {
            return null;
        }

        public int getSortPriority() {
            return 0;
        }

        public boolean isMatchedByShortName() {
            return false;
        }
    }

    /**
     * Stand-in for the host platform type EmojiData.EmojiDescription.
     */
    public static class EmojiDescription {
        public List<String> getNames() {
            return null;
        }

        public int getSortOrder() {
            return 0;
        }
    }
}
