package diplomat.server.managers;

import diplomat.common.ServerException;
import diplomat.server.ServerPaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The server's own disk, as the server process sees it: roots, folder listings, file details,
 * reading, writing and deleting. The options of a listing are a bit set of the OPTION_ values;
 * 0 lists every entry that is not hidden.
 */
public class FileSystemManager
{
    private static FileSystemManager instance = null;

    public static final int OPTION_DIRECTORIES_ONLY = 1;
    public static final int OPTION_FILES_ONLY = 2;
    public static final int OPTION_SHOW_HIDDEN = 4;

    /**
     * One file or folder as listed: name, path, kind, size and date.
     */
    public static class FileEntry implements Serializable
    {
        private final String name;
        private final String path;
        private final boolean directory;
        private final boolean hidden;
        private final long length;
        private final long lastModified;

        FileEntry( File file )
        {
            name = ( file.getName().length() == 0 ) ? file.getPath() : file.getName();
            path = file.getAbsolutePath();
            directory = file.isDirectory();
            hidden = file.isHidden();
            length = file.length();
            lastModified = file.lastModified();
        }

        public String getName() { return name; }

        public String getPath() { return path; }

        public boolean isDirectory() { return directory; }

        public boolean isHidden() { return hidden; }

        public long getLength() { return length; }

        public long getLastModified() { return lastModified; }
    }

    private FileSystemManager()
    {
    }

    public static synchronized FileSystemManager getInstance()
    {
        if ( instance == null )
        {
            instance = new FileSystemManager();
        }
        return instance;
    }

    public ArrayList getRoots()
    {
        ArrayList roots = new ArrayList();
        File[] files = File.listRoots();
        for ( int i = 0; i < files.length; i++ )
        {
            roots.add( new FileEntry( files[i] ) );
        }
        return roots;
    }

    /**
     * The entries of the folder that the options admit, sorted by name; with recursive, those of
     * its subfolders follow each subfolder.
     */
    public ArrayList listDirectory( String path, int options, boolean recursive )
    {
        ArrayList entries = new ArrayList();
        addEntries( existingDirectory( path ), options, recursive, entries );
        return entries;
    }

    /**
     * The names of the folder's entries that the options admit, sorted.
     */
    public ArrayList getFileList( String path, int options )
    {
        ArrayList names = new ArrayList();
        File[] files = listSorted( existingDirectory( path ) );
        for ( int i = 0; i < files.length; i++ )
        {
            if ( admits( files[i], options ) )
            {
                names.add( files[i].getName() );
            }
        }
        return names;
    }

    /**
     * The details of one file or folder; the options are not needed for a single entry.
     */
    public FileEntry getFileInfo( String path, int options )
    {
        return new FileEntry( existingFile( path ) );
    }

    public Long getFileSize( String path )
    {
        return Long.valueOf( existingFile( path ).length() );
    }

    /**
     * Free space on the disk of the server's data folder, in bytes.
     */
    public Long getFreeSpace()
    {
        return Long.valueOf( ServerPaths.getDataDirectory().getAbsoluteFile().getUsableSpace() );
    }

    /**
     * At most length bytes from the start of the file; a negative length reads it whole.
     */
    public byte[] readFile( String path, long length ) throws IOException
    {
        File file = existingFile( path );
        if ( length < 0 )
        {
            return Files.readAllBytes( file.toPath() );
        }
        InputStream in = new FileInputStream( file );
        try
        {
            return in.readNBytes( (int)Math.min( length, Integer.MAX_VALUE ) );
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Writes the data as the whole file, replacing it if present, and returns the file's length.
     */
    public Long writeFile( String path, byte[] data ) throws IOException
    {
        File file = new File( path );
        Files.write( file.toPath(), ( data == null ) ? new byte[0] : data );
        return Long.valueOf( file.length() );
    }

    /**
     * Deletes a file or an empty folder.
     */
    public void deleteFile( String path )
    {
        File file = existingFile( path );
        if ( !file.delete() )
        {
            throw new ServerException( "Cannot delete " + file.getAbsolutePath() );
        }
    }

    // Private

    private static File existingFile( String path )
    {
        File file = new File( path );
        if ( !file.exists() )
        {
            throw new ServerException( "File not found: " + file.getAbsolutePath() );
        }
        return file;
    }

    private static File existingDirectory( String path )
    {
        File directory = existingFile( path );
        if ( !directory.isDirectory() )
        {
            throw new ServerException( "Not a folder: " + directory.getAbsolutePath() );
        }
        return directory;
    }

    private static File[] listSorted( File directory )
    {
        File[] files = directory.listFiles();
        if ( files == null )
        {
            throw new ServerException( "Cannot read folder: " + directory.getAbsolutePath() );
        }
        Arrays.sort( files );
        return files;
    }

    private static boolean admits( File file, int options )
    {
        if ( file.isHidden() && ( options & OPTION_SHOW_HIDDEN ) == 0 )
        {
            return false;
        }
        if ( file.isDirectory() )
        {
            return ( options & OPTION_FILES_ONLY ) == 0;
        }
        return ( options & OPTION_DIRECTORIES_ONLY ) == 0;
    }

    private static void addEntries( File directory, int options, boolean recursive, ArrayList entries )
    {
        File[] files = listSorted( directory );
        for ( int i = 0; i < files.length; i++ )
        {
            if ( admits( files[i], options ) )
            {
                entries.add( new FileEntry( files[i] ) );
            }
            if ( recursive && files[i].isDirectory() && ( !files[i].isHidden() || ( options & OPTION_SHOW_HIDDEN ) != 0 ) )
            {
                addEntries( files[i], options, true, entries );
            }
        }
    }
}
