// Stands in for the host platform (com.inet.maintenance.api.backup); written from the project's calls, see README.
package com.inet.maintenance.api.backup;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Packs a folder into a zip file and extracts it again, telling the progress per file.
 */
public class BackupHelper {

    /**
     * Creates the helper.
     */
    public BackupHelper() {
    }

    /**
     * Writes the files below a folder to a zip file, with paths relative to the folder; a missing folder gives an empty zip.
     * @param folder the folder to pack
     * @param zipFile the zip file to write
     * @param progress told the percentage and count of files after each file
     * @throws IOException if reading or writing fails
     */
    public void createZipFromFolderContent( Path folder, Path zipFile, FileProgress progress ) throws IOException {
        List<Path> files;
        if( Files.isDirectory( folder ) ) {
            try( Stream<Path> walk = Files.walk( folder ) ) {
                files = walk.filter( Files::isRegularFile ).sorted().collect( Collectors.toList() );
            }
        } else {
            files = List.of();
        }
        try( ZipOutputStream zip = new ZipOutputStream( Files.newOutputStream( zipFile ) ) ) {
            int count = 0;
            for( Path file : files ) {
                zip.putNextEntry( new ZipEntry( folder.relativize( file ).toString().replace( '\\', '/' ) ) );
                Files.copy( file, zip );
                zip.closeEntry();
                count++;
                progress.progressUpdate( count * 100 / files.size(), count );
            }
        }
    }

    /**
     * Extracts a zip file into a folder; files of the zip replace those of the same path.
     * @param zipFile the zip file
     * @param folder the target folder, created if missing
     * @param arg not used by this stand-in (the project passes false)
     * @param progress told the percentage and count of files after each file
     * @throws IOException if reading or writing fails
     */
    public void extractZipIntoFolder( Path zipFile, Path folder, boolean arg, FileProgress progress ) throws IOException {
        try( ZipFile zip = new ZipFile( zipFile.toFile() ) ) {
            int count = 0;
            for( ZipEntry entry : Collections.list( zip.entries() ) ) {
                Path target = folder.resolve( entry.getName() );
                if( !entry.isDirectory() ) {
                    Files.createDirectories( target.getParent() );
                    try( InputStream in = zip.getInputStream( entry ) ) {
                        Files.copy( in, target, StandardCopyOption.REPLACE_EXISTING );
                    }
                }
                count++;
                progress.progressUpdate( count * 100 / zip.size(), count );
            }
        }
    }
}
