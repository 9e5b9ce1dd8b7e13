package com.inet.cowork.api.model;

import com.inet.annotations.JsonData;

import java.util.HashMap;

/**
 * The settings of the user interface of one user, e.g. the key "selectedChannel". The client decides which keys it keeps.
 */
@JsonData
public class UISettings extends HashMap<String, String>
{
    /**
     * HashMap is Serializable, so the subclass fixes its own version id.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates empty settings.
     */
    public UISettings()
    {
    }
}
