package com.inet.cowork.api.integration.diagnostics;

import com.inet.annotations.JsonData;

/**
 * A figure of the CoWork diagnostics widget: the message key of its label and its value.
 */
@JsonData
public class CoWorkShortDetail
{
    /**
     * Holds the key of the label, not the translated text.
     */
    private String messageKey;

    /**
     * An int, so a figure cannot go above Integer.MAX_VALUE.
     */
    private int    value;

    /**
     * Creates a figure.
     *
     * @param messageKey the message key of the label, e.g. "cowork.integration.diagnostics.short.messagestoday"
     * @param value the value
     */
    public CoWorkShortDetail( String messageKey, int value )
    {
        this.messageKey = messageKey;
        this.value = value;
    }

    /**
     * @return the message key of the label
     */
    public String getMessageKey()
    {
        return messageKey;
    }

    /**
     * @return the value
     */
    public int getValue()
    {
        return value;
    }
}
