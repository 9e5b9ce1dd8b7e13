// Stands in for the host platform (com.inet.persistence); written from the project's calls, see README.
package com.inet.persistence;

import java.io.InputStream;
import java.util.List;

/**
 * An entry of the {@link Persistence}: a path from the root that may hold a value and children.
 */
public abstract class PersistenceEntry {

    /**
     * Returns an entry below this one.
     * @param relativePath the path relative to this entry, segments separated by '/'
     * @return the entry, which need not exist
     */
    public abstract PersistenceEntry resolve( String relativePath );

    /**
     * Returns the path from the root, segments separated by '/', "" for the root.
     * @return the path
     */
    public abstract String getPath();

    /**
     * Returns the last segment of the path.
     * @return the name
     */
    public abstract String getName();

    /**
     * Returns the parent entry.
     * @return the parent, null for the root
     */
    public abstract PersistenceEntry getParent();

    /**
     * Whether the entry has a value or children.
     * @return true if it exists
     */
    public abstract boolean exists();

    /**
     * Returns the direct children: entries that have a value, children or both.
     * @return a new mutable list
     */
    public abstract List<PersistenceEntry> getChildren();

    /**
     * Returns the entries below this one whose relative path matches a pattern, in path order.
     * @param globPattern segments separated by '/'; '?' matches one character, '*' any number of characters of a segment
     * @return a new mutable list
     */
    public abstract List<PersistenceEntry> search( String globPattern );

    /**
     * Returns the value.
     * @return the bytes, null if the entry has no value
     */
    public abstract byte[] getBytes();

    /**
     * Sets the value; the previous value stays readable until the new one is complete.
     * @param data the bytes, null deletes the value
     */
    public abstract void setBytes( byte[] data );

    /**
     * Returns a stream of the value.
     * @return the stream, null if the entry has no value
     */
    public abstract InputStream getInputStream();

    /**
     * Sets the value from a stream, which is read to its end and closed.
     * @param in the stream
     */
    public abstract void setInputStream( InputStream in );

    /**
     * Returns the size of the value.
     * @return the number of bytes, 0 if the entry has no value
     */
    public abstract long size();

    /**
     * Moves this entry with its value and children to another path.
     * @param newPath the new path from the root
     */
    public abstract void moveTo( String newPath );

    /**
     * Deletes the value; the children stay.
     */
    public abstract void deleteValue();

    /**
     * Deletes the value and all children.
     */
    public abstract void deleteTree();
}
