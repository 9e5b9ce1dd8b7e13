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
     * A field of a card reply: a label and its value.
     */
    public static class BotResponseField {
        private final String                                 label;

        private final BotResponseFormatter.BotResponseValue value;

        /**
         * Creates the field.
         * @param label the label
         * @param value the value
         */
        public BotResponseField( String label, BotResponseFormatter.BotResponseValue value ) {
            this.label = label;
            this.value = value;
        }

        /**
         * Returns the label.
         * @return the label
         */
        public String getLabel() {
            return label;
        }

        /**
         * Returns the value.
         * @return the value
         */
        public BotResponseFormatter.BotResponseValue getValue() {
            return value;
        }
    }

    /**
     * The value of a card field, a text.
     */
    public static class BotResponseValue {
        private final String value;

        /**
         * Creates the value.
         * @param value the text
         */
        public BotResponseValue( String value ) {
            this.value = value;
        }

        /**
         * Returns the text.
         * @return the text
         */
        public String getStringValue() {
            return value;
        }
    }

    /**
     * The value of a card field that links to a URL.
     */
    public static class BotResponseLinkValue extends BotResponseFormatter.BotResponseValue {
        private final String url;

        /**
         * Creates the value.
         * @param value the text
         * @param url the link target
         */
        public BotResponseLinkValue( String value, String url ) {
            super( value );
            this.url = url;
        }

        /**
         * Returns the link target.
         * @return the URL
         */
        public String getURL() {
            return url;
        }
    }
}
