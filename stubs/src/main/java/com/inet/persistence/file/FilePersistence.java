// Stands in for the host platform (com.inet.persistence.file); written from the project's calls, see README.
package com.inet.persistence.file;

import com.inet.persistence.Persistence;
import java.nio.file.Path;

/**
 * Stand-in for the host platform type FilePersistence.
 */
public abstract class FilePersistence extends Persistence {
    public Path getPersistenceFolder() {
        return null;
    }
}
