/*
 * Stores a single byte blob in ASC.dat inside the given directory. Construction creates the
 * directory and an empty file if either is missing. write replaces the whole file, read returns
 * its full contents, and delete removes it.
 */
package com.fenlerel.storage.impl;

import com.fenlerel.storage.api.Block;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileBlock extends Block {
	private File file;
	public FileBlock(String dir) throws IOException {
        File d = new File(dir);
        d.mkdirs();
	    file = new File(dir, "ASC.dat");
        if (!file.exists()) {
            file.createNewFile();
        }
	}
	
	@Override
	public void write(byte [] data) throws IOException {
        // Opening without append truncates the file, so each write replaces all earlier data.
        FileOutputStream s = new FileOutputStream(file);
        try {
            s.write(data);
        } finally {
            s.close();
        }
	}

	@Override
	public void delete() {
		file.delete();
	}

	@Override
	public byte[] read() throws IOException {
        // Reads in 4 KB chunks until end of file. A missing file, for example after delete, makes
        // FileInputStream throw.
        int bytesRead = 0;
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        try {
            FileInputStream is = new FileInputStream(file);
            
            try {
                byte [] buffer = new byte [4096];
                while (bytesRead != -1) {
                    bytesRead = is.read(buffer);
                    if (bytesRead != -1) {
                        s.write(buffer, 0, bytesRead);
                    }
                }
            } finally {
                is.close();
            }
            return s.toByteArray();
        } finally {
            s.close();
        }
	}
}
