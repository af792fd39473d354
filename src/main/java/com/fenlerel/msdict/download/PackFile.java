/*
 * Parses an indexed file of records once, at construction, and keeps the start offset of each
 * record in file order. It then serves record lengths and reads by reopening the file for each
 * call. Header numbers are big-endian unsigned values, and the record index may be split across
 * lists chained by absolute file offsets.
 */
package com.fenlerel.msdict.download;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads records from an indexed pack file
 *
 */
public class PackFile {

	public PackFile(File f) throws IOException
	{
		name = new byte[32];
		records = new ArrayList<RecordOffset>(100);
		this.file = f;
		InputStream s = openStream();
		try {
			readIndex(s);
		} finally {
			s.close();
		}
	}

	/**
	 * Reads two bytes, high byte first: 0x01, 0x02 gives 258; an early end of stream throws
	 * EOFException.
	 */
	static int readUnsignedShort(InputStream s) throws IOException
	{
		int res = 0;
		for (int i = 0; i < 2; i++)
		{
			res <<= 8;
			int bt = s.read();
			if (bt < 0)
				throw new EOFException();

			res += bt;
		}

		return res;
	}
	
	static long readUnsignedInt(InputStream s) throws IOException
	{
		long res = 0;
		for (int i = 0; i < 4; i++)
		{
			res <<= 8;
			int bt = s.read();
			if (bt < 0)
				throw new EOFException();

			res += bt;
		}

		return res;
	}

	int recordLength(int part) throws IOException
	{
		if (part >= records.size())
			throw new IllegalArgumentException ();
		
		long f = file.length();
		RecordOffset fp = records.get(part);
		// The length is the gap to the next record's offset, or to the file end for the last
		// record: with offsets 100 and 250 in a 400-byte file, both records are 150 bytes. The
		// stored length is not used.
		long ret =
			(part + 1 < records.size() ?
					records.get(part+1).getOffset() : f) -
				fp.getOffset();
		
		return (int)ret;
	}
	
	int readRecord(int part, int start, byte[] data)
		throws IOException
	{
		long rstart = records.get(part).getOffset();
		rstart += start;

		InputStream s = this.openStream();
		try {
			s.skip(rstart);
			
			int length = data.length;
			int rlen = recordLength(part);
			// Reads are clipped to the record's end: start 100 in a 150-byte record with an
			// 80-byte array reads at most 50 bytes.
			if (start + length > rlen)
				length = rlen - start;
			
			int i;
			for (i = 0; i < length;)
			{
				int len = s.read(data, i, length - i);
				if (len < 0)
					break;
				
				i += len;
			}
			
			return i;
		} finally {
			s.close();
		}
	}

	InputStream openStream() throws FileNotFoundException 
	{
		return new BufferedInputStream(new FileInputStream(file));
	}

	protected void readIndex(InputStream s) throws IOException
	{
		// The fixed header is a 32-byte name, two shorts and nine ints; each list then has a
		// next-list offset, a count, and eight bytes per record.
		s.read(name);
		attributes = readUnsignedShort(s);
		version = readUnsignedShort(s);
		creationDate = readUnsignedInt(s);
		modificationDate = readUnsignedInt(s);
		lastBackupDate = readUnsignedInt(s);
		modificationNumber = readUnsignedInt(s);
		appInfoId = readUnsignedInt(s);
		sortInfoId = readUnsignedInt(s);
		type = readUnsignedInt(s);
		creator = readUnsignedInt(s);
		uniqueIdSeed = readUnsignedInt(s);
		
		while (true)
		{
			long nextRecordListId = readUnsignedInt(s);
			int recordCount = readUnsignedShort(s);
			
			for (int i = 0; i < recordCount; i++)
			{
				long off = readUnsignedInt(s);
				int len = readUnsignedShort(s);
				s.skip(2);
				RecordOffset tocRec = new RecordOffset(this, len, off);
				records.add(tocRec);
			}
			
			if (nextRecordListId == 0)
				break;
			
			// the next part is at that offset in the file
			s.close();
			s = openStream();
			s.skip(nextRecordListId);
		}
		s.close();
	}
	
	File file;
	byte[] name;
	int attributes;
	int version;
	long creationDate;
	long modificationDate;
	long lastBackupDate;
	long modificationNumber;
	long appInfoId;
	long sortInfoId;
	long type;
	long creator;
	long uniqueIdSeed;

	List<RecordOffset> records;
}
