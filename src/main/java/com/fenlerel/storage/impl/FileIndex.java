/*
 * Reads a word index file named AWL.dat, whose name is appended directly to the directory string,
 * so dir must end with a separator. The file starts with an 8-byte header: a 2-byte version that
 * must be 1, 2-byte flags and a 4-byte entry count. A table of 4-byte little-endian offsets
 * follows, one more than the count. Each entry is a 2-byte type followed by the word bytes.
 * Constructors open or copy the file and parse the header into size, while readWords and readBlock
 * seek through the offset table.
 */
package com.fenlerel.storage.impl;

import com.fenlerel.debug.Assert;
import com.fenlerel.storage.api.Index;
import com.fenlerel.storage.api.Record;
import com.fenlerel.storage.api.StorageException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class FileIndex extends Index {

	protected RandomAccessFile file;
    
    public FileIndex(String dir) throws StorageException, IOException {
        // rw mode creates the file if it is absent; open calls this only after checking that the
        // file exists.
        file = new RandomAccessFile(dir + "AWL.dat", "rw");
    	readHeader();
    }

    public FileIndex(String dir, InputStream data) throws StorageException, IOException {
        try {
            File index = new File(dir + "AWL.dat");
            if (!index.exists()) {
                index.createNewFile();
            }                                                          
            // Overwrites any previous contents, copying the stream in 4 KB chunks until read
            // returns 0 or -1.
            OutputStream os = new FileOutputStream(index);
            try {
                byte buffer [] = new byte[4096];            
                do {
                    int bytesRead = data.read(buffer);
                    if (bytesRead <= 0) {
                        break;
                    }
                    os.write(buffer, 0, bytesRead);
                } while (true);
            } finally {
                os.close();
            }
            
            // Opened for random access only after the copy stream is closed, so the header read
            // sees every written byte.
            file = new RandomAccessFile(index, "rw");
            
            readHeader();
        } catch (IOException e) {
            Assert.assertTrue(false);
            throw e;
        }
    }

    /**
     * Returns null, not an exception, when no index file exists, so callers must check for null.
     */
    public static FileIndex open(String dir) throws StorageException, IOException {
        File index;
        FileIndex result;

        String filePath = dir + "AWL.dat";
        index = new File(filePath);
        if (index.exists()) {
        	result = new FileIndex(dir);
        } else {
        	result = null;
        }
        return result;
    }

    /**
     * Writes an empty index. Version byte 1 and reserved byte 0 read back as the little-endian
     * short 1, which passes readHeader. The zero count makes size 0.
     */
    public static void create(String dir) throws IOException {
        RandomAccessFile file;
        
        String filePath = dir + "AWL.dat";        
        file = new RandomAccessFile(filePath, "rw");
        file.seek(0);
        file.writeByte(1);                  /* version */
        file.writeByte(0);                  /* reserved */
        file.writeShort(0);                 /* flags */
        file.writeInt(0);                    /* number of words */
        file.close();
    }

    private void readHeader() throws StorageException, IOException {
        try {
            // On any failure the file is closed before rethrowing, so a failed constructor leaves
            // no open handle. A wrong version raises code 6.
            file.seek(0);
            int version = readShort();
            if (version != 1) {
                Assert.assertTrue(false);
                throw new StorageException(6);
            }
            readShort();                        /* flags */
            size = readLong();
        } catch (StorageException | IOException e) {
            file.close();
            throw e;
        }
    }
    
	@Override
	public void readWords(long index, int howMany, Record[] results) throws IOException {
      long   offsets[];
      int    i;

      // results must already hold at least howMany non-null Records; only their fields are filled
      // in.
      Assert.assertTrue(index >= 0 && (howMany + index) <= size);
      
      // Entry i's offset sits at byte 8 + 4*i, and reading howMany+1 offsets also gives the last
      // entry's end. Example: index 3 with howMany 2 reads the offsets at bytes 20, 24 and 28.
      file.seek(8 + index * 4);         /* skip the header */

      offsets = new long[howMany + 1];
      for (i = 0; i < (howMany + 1); i++) {
          offsets[i] = readLong();
      }
      // Entries are then read back to back from the first offset, so this relies on entry i+1
      // starting where entry i ends.
      file.seek(offsets[0]);

      for (i = 0; i < howMany; i++) {
          // Each entry begins with its 2-byte type; entryLength subtracts those 2 bytes from the
          // gap between offsets.
          results[i].offset = readType();
          int length = entryLength(offsets[i], offsets[i + 1]);
          byte [] data = new byte [length];
          file.read(data, 0, length);
          // Bytes are decoded with the platform default charset.
          results [i].text = new String (data, 0, length);
      }
	}
	
    /**
     * Reads four bytes, least significant first, and combines them into a long.
     */
    protected long readLong() throws IOException {
        long b = 0;
        try {
            b = file.readByte() & 0xff;
            b |= (file.readByte() & 0xff) << 8;
            b |= (file.readByte() & 0xff) << 16;
            b |= (file.readByte() & 0xff) << 24;
        } catch (IOException e) {
            Assert.assertTrue(false);
            throw e;
        }
        return b;
    }

    /**
     * Reads two bytes, least significant first, giving a value from 0 to 65535.
     */
    protected int readShort() throws IOException {
        int b = 0;
        try {
            b = file.readByte() & 0xff;
            b |= (file.readByte() & 0xff) << 8;
        } catch (IOException e) {
            Assert.assertTrue(false);
            throw e;
        }
        return b;
    }
    
	@Override
	protected byte[] readBlock(long idx) throws IOException {
        long   beg,
               end;
        byte   word[];

        // idx must be below size. Because offset idx+1 is also read, the table needs size+1
        // entries. The seek to beg + 2 skips the type, so only the word bytes are returned.
        Assert.assertTrue(idx >= 0 && idx < size);
        file.seek(8 + idx * 4);         /* skip the header */
        beg = readLong();
        end = readLong();
        word = new byte[entryLength(beg, end)];
        file.seek(beg + 2);
        file.read(word, 0, word.length);
        return word;
	}
    
    /**
     * Length is the gap between offsets minus the 2-byte type, so beg 100 and end 110 give 8. A
     * negative beg, a negative length, a length beyond int range, or an end past the file raises
     * IOException.
     */
    private int entryLength(long beg, long end) throws IOException {
        long length = end - beg - 2;
        if (beg < 0 || length < 0 || length > Integer.MAX_VALUE || end > file.length()) {
            throw new IOException("Invalid index entry");
        }
        return (int) length;
    }

    /**
     * Maps stored type 0 to 1, 1 to 2, and any other value to 3.
     */
    protected int readType() throws IOException {
        int result;
        
        result = readShort();
        if (result == 0) {
            result = 1; 
        } else if (result == 1) {
            result = 2;
        } else {
            result = 3;
        }
        return result;
    }
}
