// Stands in for the host platform (com.inet.plugin.fs); written from the project's calls, see README.
package com.inet.plugin.fs;

import java.io.File;

/**
 * Stand-in for the host platform type FileResourceFile.
 */
public class FileResourceFile implements ResourceFile {
    private final File file;

    /**
     * Creates the resource file.
     * @param file the file
     */
    public FileResourceFile( File file ) {
        this.file = file;
    }

    /**
     * Returns the file.
     * @return the file
     */
    public File getFile() {
        return file;
    }

    @Override
    public String getAbsolutePath() {
        return file.getAbsolutePath();
    }
}
