package com.inet.cowork.server.persistence;

import com.inet.cowork.api.CoWorkManager;
import com.inet.error.ErrorCode;
import com.inet.lib.io.ChunkedInputStream;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.json.Bon;
import com.inet.lib.util.IOFunctions;
import com.inet.persistence.PersistenceEntry;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Add a simple magic and version to the store format.
 */
class TaggedBinaryCodec
{

    /**
     * binary serializer
     */
    private static final Bon bon = new Bon();

    /**
     * The magic is stored as one byte per character (ISO-8859-1) and is compared byte by byte on
     * read.
     */
    private final byte[] magic;

    private final int version;

    /**
     * Create a new {@link TaggedBinaryCodec}.
     * 
     * @param magic an arbitrary identifier for the file type
     * @param version the format version
     */
    TaggedBinaryCodec( @Nonnull String magic, int version )
    {
        // The file header is the magic, then one version byte, then one seed byte, and the encoded
        // payload follows.
        this.magic = magic.getBytes( StandardCharsets.ISO_8859_1 );
        this.version = version;
    }

    /**
     * Streaming read of the decoded content of an entry after checking the magic.
     * 
     * @param entry used to read content from
     * @return FastByteArrayInputStream
     */
    @SuppressWarnings("resource")
    @Nullable
    FastByteArrayInputStream readStream( @Nonnull PersistenceEntry entry )
    {
        try
        {
            final InputStream inputStream = entry.getInputStream();
            if( inputStream == null )
            {
                return null;
            }
            // Reading magic plus two bytes takes the whole header. A file shorter than that counts
            // as unreadable and yields null.
            byte[] buffer = new byte[magic.length + 2];
            if( IOFunctions.readCompletely( inputStream, buffer ) < buffer.length )
            {
                return null;
            }
            for( int i = 0, end = magic.length; i < end; i++ )
            {
                if( buffer[i] != magic[i] )
                {
                    return null;
                }
            }
            // The version byte is skipped, and the seed byte starts the decoding chain.
            final byte key = buffer[magic.length + 1];
            return new ChunkedInputStream( new byte[0] )
            {
                private byte[] buffer = new byte[65536];

                private int count;

                // The state carries the last decoded byte from one chunk to the next, so that
                // decoding across a 64 KiB boundary matches one continuous pass.
                private int state = key;

                @Override
                protected byte[] nextChunk()
                {
                    try
                    {
                        count = inputStream.read( buffer );
                    }
                    catch( IOException ioe )
                    {
                        ErrorCode.throwAny( ioe );
                        return null;
                    }
                    // A negative count is end of stream, and returning null ends the chunked
                    // stream.
                    if( count < 0 )
                    {
                        return null;
                    }
                    state = xorDecode( 0, count, buffer, state );
                    return buffer;
                }

                @Override
                protected int nextChunkCount( @Nonnull byte[] data )
                {
                    return count;
                }

                @Override
                public void close()
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch( IOException ioe )
                    {
                        ErrorCode.throwAny( ioe );
                    }
                }
            };
        }
        catch( Throwable t )
        {
            // Any failure is logged and turned into null, so callers cannot tell a missing file
            // from a broken one.
            CoWorkManager.LOGGER.error( "Error reading file '" + entry + "'" );
            CoWorkManager.LOGGER.error( t );
            return null;
        }
    }

    /**
     * Check magic, decode the data and read the object via bon.
     * @param <T> the type of the object
     * 
     * @param entry the entry to read
     * @param types one or more types to read
     * @return read json data, or null if something went wrong
     */
    @SuppressWarnings( "unchecked" )
    @Nullable
    <T> T readObject( @Nonnull PersistenceEntry entry, @Nonnull Type... types )
    {
        return readObjectWithContext( entry, new HashMap<>(), types );
    }

    /**
     * Check magic, decode the data and read the object via bon.
     * @param <T> the type of the object
     * 
     * @param entry the entry to read
     * @param context the json context
     * @param types one or more types to read
     * @return read json data, or null if something went wrong
     */
    @SuppressWarnings( "unchecked" )
    @Nullable
    <T> T readObjectWithContext( @Nonnull PersistenceEntry entry, @Nonnull Map<Object, Map<String, Object>> context, @Nonnull Type... types )
    {
        try
        {
            byte[] data = entry.getBytes();
            if( data == null )
            {
                return null;
            }
            if( data.length < magic.length + 1 )
            {
                return null;
            }
            for( int i = 0, end = magic.length; i < end; i++ )
            {
                if( data[i] != magic[i] )
                {
                    return null;
                }
            }
            int offset = magic.length;
            // The version byte after the magic selects which of the given types to decode into. With
            // version 0 that is types[0], and a value outside the array yields null.
            int version = data[offset++];
            if( version < 0 || version >= types.length )
            {
                return null;
            }
            Type targetType = types[version];
            if( targetType == null )
            {
                return null;
            }
            offset++; // seed byte
            // Decoding runs in place from the first payload byte, and the seed byte is the
            // starting previous byte.
            xorDecode( offset, data.length, data, data[offset - 1] );
            FastByteArrayInputStream inputStream = new FastByteArrayInputStream( data, offset, data.length - offset );
            return (T)bon.fromBinary( inputStream, targetType, context, null );
        }
        catch( Throwable t )
        {
            CoWorkManager.LOGGER.error( "Error deserialize file '" + entry + "'" );
            CoWorkManager.LOGGER.error( t );
            // file invalid
        }
        return null;
    }

    /**
     * Add magic, serialize object and write it to the entry.
     *
     * @param entry the entry to write
     * @param data data to write
     */
    void writeObject( @Nonnull PersistenceEntry entry, @Nullable Object data )
    {
        FastByteArrayOutputStream out = new FastByteArrayOutputStream();
        out.write( magic );
        out.write( version );
        // write(int) stores only the low 8 bits, so the seed is one byte of the hash code.
        final int seed = out.hashCode();
        out.write( seed );
        int startOfData = out.size();
        if( data instanceof InputStream )
        {
            final InputStream inputStream = (InputStream)data;
            entry.setInputStream( new ChunkedInputStream( out.toByteArray() )
            {
                private byte[] buffer = new byte[65536];

                private int count;

                // As in readStream, the state chains across chunks so the stream encodes like one
                // array.
                private int state = seed;

                @Override
                protected byte[] nextChunk()
                {
                    try
                    {
                        count = inputStream.read( buffer );
                        if( count < 0 )
                        {
                            return null;
                        }
                        state = xorEncode( 0, count, buffer, state );
                        return buffer;
                    }
                    catch( IOException ioe )
                    {
                        ErrorCode.throwAny( ioe );
                        return null;
                    }
                }

                @Override
                protected int nextChunkCount( @Nonnull byte[] data )
                {
                    return count;
                }
            } );
        }
        else
        {
            byte[] dataBytes;
            try
            {
                bon.toBinary( data, out );
                dataBytes = out.toByteArray();
            }
            catch( IOException e )
            {
                throw (RuntimeException)ErrorCode.throwAny( e );
            }
            // Each output byte is the plain byte XOR the previous plain byte, starting with the
            // seed. For example, with seed 5 and plain bytes 3 and 6, the output is 6 (3^5) and
            // then 5 (6^3).
            xorEncode( startOfData, dataBytes.length, dataBytes, seed );
            entry.setBytes( dataBytes );
        }
    }

    /**
     * Adds some simple chained XOR obfuscation to serialized data.
     * 
     * @param from start index
     * @param to stop index
     * @param data byte array to encode
     * @param lastByte the previous plain byte
     * @return lastByte
     */
    private static int xorEncode( int from, int to, @Nonnull byte[] data, int lastByte )
    {
        for( ; from < to; from++ )
        {
            byte plainByte = data[from];
            data[from] = (byte)(plainByte ^ lastByte);
            lastByte = plainByte;
        }
        return lastByte;
    }

    /**
     * Removes the simple chained XOR obfuscation from serialized data.
     * 
     * @param from start index
     * @param to stop index
     * @param data byte array to decode
     * @param lastByte the previous decoded byte
     * @return lastByte
     */
    private static int xorDecode( int from, int to, @Nonnull byte[] data, int lastByte )
    {
        for( ; from < to; from++ )
        {
            // Decoding reverses the encoding: 6^5 gives 3, and then 5^3 gives 6. Each decoded byte
            // becomes the key for the next byte.
            lastByte = data[from] ^= lastByte;
        }
        return lastByte;
    }
}
