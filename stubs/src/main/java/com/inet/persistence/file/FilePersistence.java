// Stands in for the host platform (com.inet.persistence.file); written from the project's calls, see README.
package com.inet.persistence.file;

import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * A {@link Persistence} kept as files below a folder. The value of entry "a/b" is the file "a/b"; once "a/b" also
 * has children it becomes the folder "a/b" and its value moves to the file "a/b/.value". New values are written to
 * the folder ".tmp" first and then moved in place. Changes are serialized, empty folders are removed.
 */
public class FilePersistence extends Persistence {

    private static final String VALUE = ".value";

    private static final String TMP   = ".tmp";

    private final Path          root;

    private final Object        lock  = new Object();

    /**
     * Creates the persistence of a folder.
     * @param root the folder, created on the first write
     */
    public FilePersistence( Path root ) {
        this.root = root;
    }

    /**
     * Returns the folder of the persistence.
     * @return the folder
     */
    public Path getPersistenceFolder() {
        return root;
    }

    @Override
    public PersistenceEntry resolve( String path ) {
        return new Entry( "" ).resolve( path );
    }

    /**
     * Makes a folder of the persistence exist, turning files on the way into folders with a value file.
     */
    private void ensureFolder( Path dir ) throws IOException {
        if( Files.isDirectory( dir ) ) {
            return;
        }
        if( Files.isRegularFile( dir ) ) {
            Path tmp = Files.createTempFile( tmpFolder(), "v", null );
            Files.move( dir, tmp, StandardCopyOption.REPLACE_EXISTING );
            Files.createDirectory( dir );
            Files.move( tmp, dir.resolve( VALUE ) );
        } else {
            if( !dir.equals( root ) ) {
                ensureFolder( dir.getParent() );
            }
            Files.createDirectories( dir );
        }
    }

    private Path tmpFolder() throws IOException {
        return Files.createDirectories( root.resolve( TMP ) );
    }

    /**
     * Removes empty folders from the given one up to the root (excluded).
     */
    private void prune( Path dir ) throws IOException {
        while( dir.startsWith( root ) && !dir.equals( root ) && Files.isDirectory( dir ) ) {
            try( Stream<Path> list = Files.list( dir ) ) {
                if( list.findAny().isPresent() ) {
                    return;
                }
            }
            Files.delete( dir );
            dir = dir.getParent();
        }
    }

    private static boolean isReserved( String name ) {
        return name.equals( VALUE ) || name.equals( TMP );
    }

    /**
     * Normalizes a path: no empty segments, no leading or trailing '/'.
     */
    private static String normalize( String path ) {
        StringBuilder result = new StringBuilder();
        for( String segment : path.split( "/" ) ) {
            if( segment.isEmpty() ) {
                continue;
            }
            if( segment.equals( "." ) || segment.equals( ".." ) || isReserved( segment ) ) {
                throw new IllegalArgumentException( "Invalid persistence path: " + path );
            }
            result.append( result.length() > 0 ? "/" : "" ).append( segment );
        }
        return result.toString();
    }

    /**
     * An entry of this persistence.
     */
    private class Entry extends PersistenceEntry {

        private final String path;

        private Entry( String path ) {
            this.path = path;
        }

        private Path file() {
            return path.isEmpty() ? root : root.resolve( path );
        }

        private Path valueFile() {
            Path file = file();
            return Files.isDirectory( file ) ? file.resolve( VALUE ) : file;
        }

        @Override
        public PersistenceEntry resolve( String relativePath ) {
            String rel = normalize( relativePath );
            return new Entry( path.isEmpty() ? rel : rel.isEmpty() ? path : path + "/" + rel );
        }

        @Override
        public String getPath() {
            return path;
        }

        /**
         * Entries of the same path are equal.
         */
        @Override
        public boolean equals( Object obj ) {
            return obj instanceof Entry && path.equals( ((Entry)obj).path );
        }

        @Override
        public int hashCode() {
            return path.hashCode();
        }

        @Override
        public String getName() {
            return path.substring( path.lastIndexOf( '/' ) + 1 );
        }

        @Override
        public PersistenceEntry getParent() {
            return path.isEmpty() ? null : new Entry( path.substring( 0, Math.max( 0, path.lastIndexOf( '/' ) ) ) );
        }

        @Override
        public boolean exists() {
            return Files.isRegularFile( valueFile() ) || !children( 1 ).isEmpty();
        }

        @Override
        public List<PersistenceEntry> getChildren() {
            return children( Integer.MAX_VALUE );
        }

        /**
         * Lists up to limit children.
         */
        private List<PersistenceEntry> children( int limit ) {
            List<PersistenceEntry> children = new ArrayList<>();
            Path file = file();
            if( Files.isDirectory( file ) ) {
                try( DirectoryStream<Path> list = Files.newDirectoryStream( file ) ) {
                    for( Path child : list ) {
                        String name = child.getFileName().toString();
                        if( children.size() >= limit ) {
                            break;
                        }
                        if( !isReserved( name ) ) {
                            children.add( new Entry( path.isEmpty() ? name : path + "/" + name ) );
                        }
                    }
                } catch( NoSuchFileException e ) {
                    // removed meanwhile: no children
                } catch( IOException e ) {
                    throw new UncheckedIOException( e );
                }
            }
            return children;
        }

        @Override
        public List<PersistenceEntry> search( String globPattern ) {
            List<PersistenceEntry> found = new ArrayList<>();
            search( normalize( globPattern ).split( "/" ), 0, found );
            found.sort( Comparator.comparing( PersistenceEntry::getPath ) );
            return found;
        }

        private void search( String[] segments, int index, List<PersistenceEntry> found ) {
            StringBuilder regex = new StringBuilder();
            for( char c : segments[index].toCharArray() ) {
                regex.append( c == '?' ? "." : c == '*' ? ".*" : Pattern.quote( String.valueOf( c ) ) );
            }
            Pattern pattern = Pattern.compile( regex.toString() );
            for( PersistenceEntry child : getChildren() ) {
                if( pattern.matcher( child.getName() ).matches() ) {
                    if( index + 1 < segments.length ) {
                        ((Entry)child).search( segments, index + 1, found );
                    } else {
                        found.add( child );
                    }
                }
            }
        }

        @Override
        public byte[] getBytes() {
            try {
                return Files.readAllBytes( valueFile() );
            } catch( NoSuchFileException e ) {
                return null;
            } catch( IOException e ) {
                throw new UncheckedIOException( e );
            }
        }

        @Override
        public void setBytes( byte[] data ) {
            if( data == null ) {
                deleteValue();
            } else {
                setInputStream( new ByteArrayInputStream( data ) );
            }
        }

        @Override
        public InputStream getInputStream() {
            try {
                return Files.newInputStream( valueFile() );
            } catch( NoSuchFileException e ) {
                return null;
            } catch( IOException e ) {
                throw new UncheckedIOException( e );
            }
        }

        @Override
        public void setInputStream( InputStream in ) {
            if( path.isEmpty() ) {
                throw new IllegalArgumentException( "The root has no value" );
            }
            Path tmp = null;
            try( InputStream input = in ) {
                tmp = Files.createTempFile( tmpFolder(), "v", null );
                Files.copy( input, tmp, StandardCopyOption.REPLACE_EXISTING );
                synchronized( lock ) {
                    ensureFolder( file().getParent() );
                    Files.move( tmp, valueFile(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE );
                }
            } catch( IOException e ) {
                try {
                    if( tmp != null ) {
                        Files.deleteIfExists( tmp );
                    }
                } catch( IOException e2 ) {
                    e.addSuppressed( e2 );
                }
                throw new UncheckedIOException( e );
            }
        }

        @Override
        public long size() {
            try {
                return Files.size( valueFile() );
            } catch( NoSuchFileException e ) {
                return 0;
            } catch( IOException e ) {
                throw new UncheckedIOException( e );
            }
        }

        @Override
        public void moveTo( String newPath ) {
            Path target = ((Entry)FilePersistence.this.resolve( newPath )).file();
            synchronized( lock ) {
                try {
                    ensureFolder( target.getParent() );
                    Files.move( file(), target );
                    prune( file().getParent() );
                } catch( IOException e ) {
                    throw new UncheckedIOException( e );
                }
            }
        }

        @Override
        public void deleteValue() {
            synchronized( lock ) {
                try {
                    Path value = valueFile();
                    Files.deleteIfExists( value );
                    prune( value.getParent() );
                } catch( IOException e ) {
                    throw new UncheckedIOException( e );
                }
            }
        }

        @Override
        public void deleteTree() {
            synchronized( lock ) {
                Path file = file();
                if( !Files.exists( file ) ) {
                    return;
                }
                try( Stream<Path> walk = Files.walk( file ) ) {
                    for( Path p : (Iterable<Path>)walk.sorted( Comparator.reverseOrder() )::iterator ) {
                        if( !p.equals( root ) ) {
                            Files.delete( p );
                        }
                    }
                    prune( file.getParent() );
                } catch( IOException e ) {
                    throw new UncheckedIOException( e );
                }
            }
        }

        @Override
        public String toString() {
            return path;
        }
    }
}
