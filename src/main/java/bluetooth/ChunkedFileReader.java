/*
 * Moves a file in fixed-size packets. The sending side calls openForRead, then buildHeaderPacket
 * (type 5, carrying the file length and the Base64 file name), then readChunk repeatedly (type 6,
 * carrying the running byte count and up to 950 data bytes). The receiving side calls openForWrite
 * with the expected size and passes each received packet to writeChunk, which skips the 9-byte
 * header. The stream fields, file, bytesDone and totalSize are shared by both directions, so
 * whichever open call ran last decides what the getters report. Failures come back as -1 or null
 * rather than as exceptions.
 */
package bluetooth;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class ChunkedFileReader {

    InputStream inputStream;
    OutputStream outputStream;
    File file;
    /**
     * -1 until an open succeeds; after that it counts only payload bytes, never header bytes.
     */
    long bytesDone;
    /**
     * Set only by openForWrite; writeChunk compares bytesDone against it to detect completion.
     */
    long totalSize;

    public ChunkedFileReader () {
       inputStream = null;
       outputStream = null;
       file = null;
       bytesDone = -1;
       totalSize = -1;
    }

    /**
     * The buffer holds a whole received packet, so size must be at least 9. Only bytes 9 to size-1
     * are written. It returns 0 while more is expected and 5 once bytesDone reaches totalSize and
     * the stream is closed. For example, with totalSize 1500, packets of size 959 and then 559
     * give bytesDone 950 (result 0) and then 1500 (result 5). A later call writes to the closed
     * stream, which throws IOException, so the call returns -1.
     */
    public synchronized int writeChunk(byte[] buffer, int size) {
        int result; // -1 error , 0 ok, 5 done
        if ((file == null) || (outputStream == null)) return -1;

        try {
            outputStream.write(buffer, 9, size - 9);
            outputStream.flush();
        } catch (IOException e) {
            return -1;
        }

        bytesDone += (size-9);

        if (bytesDone >= totalSize) {
            try {
                outputStream.close();
            } catch (IOException e) {
                return -1;
            }
            result = 5;
        } else {
            result = 0;
        };
        return result;
    }

    public String getFilePath() {
        if (file == null) return null;
        return file.getAbsolutePath();
    }

    public  String getFileName() {
        if (file == null) return null;
        return file.getName();
    }

    public long getBytesDone() {
        if (file == null) return -1;
        return bytesDone;
    }

    public long getFileLength() {
        if (file == null) return -1;
        // This is the current size on disk, unlike getTotalSize, which is the size promised to
        // openForWrite.
        return file.length();
    }

    public long getTotalSize() {
        if (file == null) return -1;
        return totalSize;
    }

    /**
     * The name is Base64 encoded and rejected above 950 bytes, so a header is never larger than a
     * data packet. For example, the 5-byte name "a.txt" encodes to 8 characters, which gives a
     * 17-byte packet.
     */
    public byte[] buildHeaderPacket() {
        if ((file == null) || (inputStream == null) ) return null;
        String encoded = encodeBase64( getFileName() );
        if ( encoded.getBytes().length > 950 ) return null;
        byte result[] = new byte [ encoded.getBytes().length + 9 ];
        BytePacketWriter.writeType( (byte) 5, result );
        BytePacketWriter.writeLong( getFileLength(), result );
        for (int i = 0; i < encoded.getBytes().length ; i++ ) {
            result[ i + 9 ] = encoded.getBytes() [ i ];
        }
        return result;
    }

    /**
     * It reads up to 950 bytes. A read shorter than that is taken as the end of the file and
     * closes the stream, so any later call fails in read and returns null. The long in the header
     * is the running total after this chunk, not the chunk length. For example, a 2000-byte file
     * gives chunks of 950, 950 and 100 bytes with header values 950, 1900 and 2000. End of stream,
     * a zero-length read or an I/O error returns null.
     */
    public byte[] readChunk(){

        if ((file == null) || (inputStream == null)) return null;
        byte[] bytes = new byte[ 950 ];
        int result = 0;
        try {
            result = inputStream.read( bytes  );
        } catch (IOException e) {
            return null;
        }
        if ( result > 0) {
            if (result < 950) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
            byte[] bytesWithHeader = new byte[ result + 9 ];
            for ( int i = 0; i < result; i ++ ) {
                bytesWithHeader [ i + 9 ] = bytes[ i ];
            }
            bytesDone += result;
            BytePacketWriter.writeType( (byte) 6, bytesWithHeader );
            BytePacketWriter.writeLong( bytesDone, bytesWithHeader );
            return bytesWithHeader;
        } else {
            return null;
        }
    }

    /**
     * It lists the direct entries of the directory, both files and directories, without recursion.
     * It returns their absolute paths as Strings. It skips unreadable entries and names such as
     * "t12_x" or "t_x", because the digit run may be empty. A null or empty path, a non-directory
     * or a failed listing yields an empty list.
     */
    public ArrayList  listReadableFiles( String rootPath ) {
        ArrayList  files = new ArrayList();
        File[] listOfFiles;
        if ( ( rootPath == null) || ( rootPath.length() == 0)) return files;
        File directory = new File( rootPath );
        if ( !directory.isDirectory() ) {
            return files;
        }
        listOfFiles = directory.listFiles();
        if ( listOfFiles == null ) return files;
        for ( File localFile : listOfFiles ) {
            if  (!( localFile.canRead() ) || ( localFile.getName().matches("^t[0-9]*_.*" ))) continue;
            files.add( localFile.getAbsolutePath() ) ;
        }
        return files;
    }
    /**
     * Only existence and length are compared, never contents. A null path counts as not different,
     * while a missing file counts as different.
     */
    public boolean isDifferent ( String filePath, long filesize ) {
        if ( filePath == null ) return false;
        File remoteFile = new File( filePath );
        if ( (remoteFile.exists()) && ( remoteFile.length() == filesize ) ){
        // файл есть и такого размера
            return false;
        }
        return true;
    }

    /**
     * The previous stream reference is dropped without being closed. The file field is replaced
     * before the checks, so after a rejected path the getters report that path. Missing,
     * unreadable and zero-length files are refused, and bytesDone is reset to 0 only on success.
     */
    public int openForRead ( String filePath ) {
        if (inputStream != null) {
            inputStream = null;
        }
        if ( filePath == null ) return -1;
        file = new File( filePath );
        if ( ! file.exists() ) return -1;
        if ( ! file.canRead() ) return -1;
        if  ( file.length() == 0 ) return -1;

        try {
            inputStream = new FileInputStream( file );
        } catch (FileNotFoundException fileNotFoundException) {
            file = null;
            return -1 ;
        }
        bytesDone = 0;
        return 1;
    }

    public int openForWrite ( String filePath, long fileSize  ) {
        if (outputStream != null) {
            outputStream = null;
        }

        if ( filePath == null ) return -1;
        file = new File( filePath );
        // Takes the parent directory by removing the file name from the absolute path; any missing
        // directories are then created.
        String directory = file.getAbsolutePath().replace(file.getName(), "");
        if ( directory == null ) return -1;
        File directoryObject = new File( directory );
        if ( !directoryObject.exists() )  {
            directoryObject.mkdirs();
        }
        try {
            // Errors from createNewFile are ignored here; the canWrite check below refuses the
            // path if the file could not be created.
            file.createNewFile();
        } catch (IOException e) {
        }

        if ( file == null) return -1;
        if ( ! file.canWrite() ) return -1;

        // Both counters are set before the stream opens. FileOutputStream truncates an existing
        // file, so an earlier partial copy is overwritten from the start.
        totalSize = fileSize;
        bytesDone = 0;

        try {
            outputStream = new FileOutputStream( file );
        } catch (FileNotFoundException fileNotFoundException) {
            file = null;
            return -1 ;
        }

        return 1;
    }

    /**
     * Encodes using the platform default charset; NO_WRAP keeps the result free of line breaks, so
     * it can sit directly in a packet.
     */
    public String encodeBase64( String data ) {
        return Base64.encodeToString(data.getBytes(), Base64.NO_WRAP );
    }
}
