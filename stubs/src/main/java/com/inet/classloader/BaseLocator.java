// Stands in for the host platform (com.inet.classloader); written from the project's calls, see README.
package com.inet.classloader;

import com.inet.plugin.fs.FileResourceFile;
import com.inet.plugin.fs.ResourceFile;
import java.io.File;

/**
 * Locates the installation of the server.
 */
public class BaseLocator {
    /**
     * Returns the base directory: the working directory of the stand-in.
     * @return the directory
     */
    public static ResourceFile getBaseDirectory() {
        return new FileResourceFile( new File( System.getProperty( "user.dir" ) ).getAbsoluteFile() );
    }
}
