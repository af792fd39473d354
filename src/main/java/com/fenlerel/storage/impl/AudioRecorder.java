/*
 * Records raw audio bytes into a temporary file and plays the file back through Android's
 * AudioTrack. Calls are expected in the order open, then write any number of times, then reset.
 * reset closes the file and plays it, and cleanup deletes the file and closes the stream. Failures
 * surface as StorageException code 3, and write and reset call cleanup before throwing.
 */
package com.fenlerel.storage.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.fenlerel.storage.api.Recorder;
import com.fenlerel.storage.api.StorageException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioRecorder implements Recorder {
    protected FileOutputStream out;
    protected File file;
	private AudioTrack track;

	@Override
	public void reset() throws StorageException {
	    try {
            // out must have been opened by open(). It is closed first so that play reads the
            // finished file from disk.
            out.close();
            out = null;
            play(file.getAbsolutePath());        
        } catch (Exception e) {
            cleanup();
            throw new StorageException(3, e.getMessage());
        }        
	}

	@Override
	public void play(String path) throws StorageException {	
		// Playback assumes 16 kHz mono 16-bit PCM, with the smallest buffer AudioTrack allows for
		// that format.
		int buffsize = AudioTrack.getMinBufferSize(16000, 
		    AudioFormat.CHANNEL_OUT_MONO, 
		    AudioFormat.ENCODING_PCM_16BIT); 
		track = new AudioTrack(AudioManager.STREAM_MUSIC, 16000,
		    AudioFormat.CHANNEL_OUT_MONO, 
		    AudioFormat.ENCODING_PCM_16BIT, 
		    buffsize, 
		    AudioTrack.MODE_STREAM); 
		byte buff[] = new byte[1000];
		// The whole file is loaded into memory before playback starts.
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try {
			FileInputStream in = new FileInputStream(new File(path));
			try {
				int read = in.read(buff);
				while(read >= 0) {
					stream.write(buff, 0, read);
					read = in.read(buff);
				}	
			}finally {
				in.close();
			}
			byte []buffer = stream.toByteArray();
			track.play(); 
			/* skip the 44-byte WAV header */
			for(int i = 44, n = 0; i < buffer.length && n >= 0; i += n) {
				// write may accept fewer bytes than offered. The loop therefore advances by n and
				// stops once all bytes are written or write returns a negative error code.
				n = track.write(buffer, i, buffer.length - i);
			}				
			track.stop();
		} catch(IOException e) {
			throw new StorageException(3, e.getMessage());
		} finally {
			// Released in every case, including read failures, so each play call frees its own
			// track.
			track.release();
		}	    
	}

	@Override
	public void open(String path) throws StorageException {
        file = new File(path);
        // The recording is removed at JVM exit even if cleanup is never called.
        file.deleteOnExit();
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();        
        }
        // If the stream cannot be created, out stays null and code 3 is thrown.
        out = null;
        try {
            out = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new StorageException(3, e.getMessage());        
        }		
	}
	
    @Override
    public void write(byte[] data, int howMany) throws StorageException {          
        try {
            out.write(data, 0, howMany);
        } catch (IOException e) {
            cleanup();
            throw new StorageException(3, e.getMessage());        
        }        
    }
	
	@Override
	public void cleanup() {
	    // Both fields are nulled, so a second cleanup call does nothing.
	    if (file != null) {
	        file.delete();
	        file = null;
	    }
	    if (out != null) {
	        try {
                out.close();
            } catch (IOException e1) {                
                e1.printStackTrace();
            }                   	   
            out = null;	            
	    }
	}
}
