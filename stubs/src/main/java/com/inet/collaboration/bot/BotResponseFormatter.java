// Stands in for the host platform (com.inet.collaboration.bot); written from the project's calls, see README.
package com.inet.collaboration.bot;

import java.util.List;

/**
 * Stand-in for the host platform type BotResponseFormatter.
 */
public interface BotResponseFormatter {
    void formatResponse( String text );

    void formatResponse( String title, String link, List<BotResponseFormatter.BotResponseField> fields );

    /**
     * Stand-in for the host platform type BotResponseFormatter.BotResponseField.
     */
    public static class BotResponseField {
        public String getLabel() {
            return null;
        }

        public BotResponseFormatter.BotResponseValue getValue() {
            return null;
        }
    }

    /**
     * Stand-in for the host platform type BotResponseFormatter.BotResponseValue.
     */
    public static class BotResponseValue {
        public String getStringValue() {
            return null;
        }
    }

    /**
     * Stand-in for the host platform type BotResponseFormatter.BotResponseLinkValue.
     */
    public static class BotResponseLinkValue extends BotResponseFormatter.BotResponseValue {
        public String getURL() {
            return null;
        }
    }
}
