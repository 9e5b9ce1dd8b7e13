// Stands in for the host platform (com.inet.persistence); written from the project's calls, see README.
package com.inet.persistence;

import java.io.InputStream;
import java.util.List;

/**
 * Stand-in for the host platform type PersistenceEntry.
 */
public abstract class PersistenceEntry {
    public PersistenceEntry resolve( String relativePath ) {
        return null;
    }

    public String getPath() {
        return null;
    }

    public String getName() {
        return null;
    }

    public PersistenceEntry getParent() {
        return null;
    }

    public boolean exists() {
        return false;
    }

    public List<PersistenceEntry> getChildren() {
        return null;
    }

    public List<PersistenceEntry> search( String globPattern ) {
        return null;
    }

    public byte[] getBytes() {
        return null;
    }

    public void setBytes( byte[] data ) {
    }

    public InputStream getInputStream() {
        return null;
    }

    public void setInputStream( InputStream in ) {
    }

    public long size() {
        return 0;
    }

    public void moveTo( String newPath ) {
    }

    public void deleteValue() {
    }

    public void deleteTree() {
    }
}
