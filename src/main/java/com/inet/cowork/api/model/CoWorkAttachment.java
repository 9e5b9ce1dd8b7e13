package com.inet.cowork.api.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The meta data of a file attached to a message. The data itself is stored apart.
 */
@JsonData
public class CoWorkAttachment
{
    private GUID                    id;

    private String                  name;

    /**
     * Set to "file" when the field is initialised, so create() always makes file attachments.
     * setType changes it.
     */
    private String                  type       = "file";

    /**
     * Negative while the size is not known yet.
     */
    private long                    size;

    /**
     * Present on every new instance. Properties such as previewWidth are kept as strings.
     */
    private HashMap<String, String> properties = new HashMap<>();

    /**
     * for de-serialization
     */
    private CoWorkAttachment()
    {
    }

    /**
     * Creates the meta data of a new attachment of type "file".
     * 
     * @param id the id, null to generate a new one
     * @param name the file name
     * @param size the size in bytes, negative if not known yet
     * @return the new attachment
     */
    public static CoWorkAttachment create( @Nullable GUID id, String name, long size )
    {
        CoWorkAttachment attachment = new CoWorkAttachment();
        // A given id is kept, and a null one is replaced by a new GUID.
        attachment.id = id != null ? id : GUID.generateNew();
        attachment.name = name;
        attachment.size = size;
        return attachment;
    }

    /**
     * @return the id of the attachment
     */
    public GUID getId()
    {
        return id;
    }

    /**
     * @return the file name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return the type, e.g. file, text, image, gif, video, markdown, card or linkpreview
     */
    public String getType()
    {
        return type;
    }

    /**
     * @param type the type, e.g. file, text, image, gif, video, markdown, card or linkpreview
     */
    public void setType( String type )
    {
        this.type = type;
    }

    /**
     * @return the size in bytes, negative if not known
     */
    public long getSize()
    {
        return size;
    }

    /**
     * @param size the size in bytes
     */
    public void setSize( long size )
    {
        this.size = size;
    }

    /**
     * Set a property, e.g. previewWidth.
     * 
     * @param key the key
     * @param value the value
     */
    public void addProperty( String key, String value )
    {
        // A second put for the same key replaces the earlier value.
        properties.put( key, value );
    }

    /**
     * @param key the key
     * @return the value of the property or null
     */
    @Nullable
    public String getProperty( String key )
    {
        return properties.get( key );
    }

    /**
     * @return the live map of all properties
     */
    public Map<String, String> getProperties()
    {
        // The map itself, not a copy, so changes through it change the attachment.
        return properties;
    }
}
