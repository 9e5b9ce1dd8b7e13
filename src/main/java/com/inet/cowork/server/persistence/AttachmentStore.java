package com.inet.cowork.server.persistence;

import com.inet.cowork.api.model.CoWorkAttachment;
import com.inet.id.GUID;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.thread.ServerLock;
import com.inet.thread.ThreadUtils;

import java.io.InputStream;

import javax.annotation.Nonnull;

/**
 * In charge of reading and saving attachments.
 */
public class AttachmentStore extends TaggedBinaryCodec
{

    /**
     * Attachment payloads and previews go through this separate codec, while metadata goes through
     * the codec this class inherits, so the two kinds of file carry different headers.
     */
    private final TaggedBinaryCodec codec = new TaggedBinaryCodec( "MUAD", 0 );

    private final PersistenceEntry baseEntry;

    /**
     * Create a new {@link AttachmentStore} with the default {@link PersistenceEntry} as base path.
     */
    public AttachmentStore()
    {
        this( Persistence.getInstance().resolve( "cowork/attachments" ) );
    }

    /**
     * Create a new {@link AttachmentStore} with an arbitrary base {@link PersistenceEntry}.
     * 
     * @param baseEntry not null
     */
    AttachmentStore( @Nonnull PersistenceEntry baseEntry )
    {
        super( "MUAMD", 0 );
        this.baseEntry = baseEntry;
    }

    /**
     * Get the meta data of an attachment.
     * 
     * @param channelId the channel ID of the attachment
     * @param attachmentId the GUID of the attachment
     * @return CoWorkAttachment
     */
    public CoWorkAttachment getAttachmentMetaData( GUID channelId, GUID attachmentId )
    {
        // Every method takes the channel lock before the attachment lock in the same order.
        // deleteChannelAttachments takes the channel write lock, which shuts out all
        // per-attachment work while a channel is being removed.
        try (ServerLock lock1 = ThreadUtils.getReadLock( channelId ); ServerLock lock2 = ThreadUtils.getReadLock( attachmentId ))
        {
            return readObject( baseEntry.resolve( channelId + "/" + attachmentId + ".metadata" ), CoWorkAttachment.class );
        }

    }

    /**
     * Fetch an existing attachment from the repository.
     * @param channelId the channel ID of the attachment
     * @param attachmentId the GUID of the attachment
     * @param preview attachment preview
     * @return FastByteArrayInputStream
     */
    public InputStream getAttachmentStream( GUID channelId, GUID attachmentId, boolean preview )
    {
        try (ServerLock lock1 = ThreadUtils.getReadLock( channelId ); ServerLock lock2 = ThreadUtils.getReadLock( attachmentId ))
        {
            // When no preview was saved, the full data is returned instead, so callers always get
            // content if the attachment exists.
            if( preview )
            {
                PersistenceEntry previewEntry = baseEntry.resolve( channelId + "/" + attachmentId + ".preview" );
                if( previewEntry.exists() )
                {
                    return codec.readStream( previewEntry );
                }
            }
            PersistenceEntry entry = baseEntry.resolve( channelId + "/" + attachmentId + ".data" );
            // This returns null when the entry is missing or its header does not match.
            return codec.readStream( entry );
        }
    }

    /**
     * Save an attachment to the repository.
     * 
     * @param channelId the channel ID of the attachment.
     * @param metadata meta data of the attachment to store.
     * @param data the data of the attachment to store.
     */
    public void saveAttachment( @Nonnull GUID channelId, @Nonnull CoWorkAttachment metadata, @Nonnull InputStream data )
    {
        GUID attachmentId = metadata.getId();
        // Writers take only a read lock on the channel, so different attachments in one channel
        // can be saved in parallel.
        try (ServerLock lock1 = ThreadUtils.getReadLock( channelId ); ServerLock lock2 = ThreadUtils.getWriteLock( attachmentId ))
        {
            final PersistenceEntry data_entry = baseEntry.resolve( channelId + "/" + attachmentId + ".data" );
            codec.writeObject( data_entry, data );
            // A negative size means the caller did not know the size, so it is taken from the
            // stored entry after writing.
            if( metadata.getSize() < 0 )
            {
                metadata.setSize( data_entry.size() );
            }
            // The metadata is written last, after the data it describes is already in place.
            writeObject( baseEntry.resolve( channelId + "/" + attachmentId + ".metadata" ), metadata );
        }
    }

    /**
     * Save an attachment preview to the repository.
     * 
     * @param channelId the channel ID of the attachment.
     * @param metadata meta data of the attachment to store.
     * @param data the data of the attachment to store.
     */
    public void saveAttachmentPreview( @Nonnull GUID channelId, @Nonnull CoWorkAttachment metadata, @Nonnull InputStream data )
    {
        GUID attachmentId = metadata.getId();
        try (ServerLock lock1 = ThreadUtils.getReadLock( channelId ); ServerLock lock2 = ThreadUtils.getWriteLock( attachmentId ))
        {
            final PersistenceEntry preview_entry = baseEntry.resolve( channelId + "/" + attachmentId + ".preview" );
            codec.writeObject( preview_entry, data );
        }
    }

    /**
     * Update the meta data of an attachment (only metadata will be updated).
     * @param channelId the channel ID of the channel that stores the attachment
     * @param metadata the metaData holding the new information
     */
    public void updateAttachmentMetaData( @Nonnull GUID channelId, @Nonnull CoWorkAttachment metadata )
    {
        GUID attachmentId = metadata.getId();
        try (ServerLock lock1 = ThreadUtils.getReadLock( channelId ); ServerLock lock2 = ThreadUtils.getWriteLock( attachmentId ))
        {
            writeObject( baseEntry.resolve( channelId + "/" + attachmentId + ".metadata" ), metadata );
        }

    }

    /**
     * Delete an existing attachment from the repository.
     * 
     * @param channelId the channel ID of the attachment
     * @param attachmentId the GUID of the attachment
     */
    public void deleteAttachment( @Nonnull GUID channelId, @Nonnull GUID attachmentId )
    {
        try (ServerLock lock1 = ThreadUtils.getReadLock( channelId ); ServerLock lock2 = ThreadUtils.getWriteLock( attachmentId ))
        {
            // Removing an absent preview is part of the normal path, because previews are
            // optional.
            baseEntry.resolve( channelId.toString() + "/" + attachmentId + ".preview" ).deleteValue();
            baseEntry.resolve( channelId.toString() + "/" + attachmentId + ".data" ).deleteValue();
            baseEntry.resolve( channelId.toString() + "/" + attachmentId + ".metadata" ).deleteValue();
        }
    }

    /**
     * Deletes all attachments for a channel
     * 
     * @param channelId the channel ID
     */
    public void deleteChannelAttachments( @Nonnull GUID channelId )
    {
        try (ServerLock lock1 = ThreadUtils.getWriteLock( channelId ))
        {
            final PersistenceEntry channelEntry = baseEntry.resolve( channelId.toString() );
            // This removes the whole channel folder with every attachment in it, without locking
            // each attachment.
            channelEntry.deleteTree();
        }
    }

}
