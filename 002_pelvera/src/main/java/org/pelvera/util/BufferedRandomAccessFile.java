/*
 * Reads a file forward in 128-byte chunks, serving single bytes through read and whole lines
 * through readLine from one shared buffer that fillBuffer refills whenever buf_pos reaches
 * buf_end. real_pos counts the bytes taken into the buffer, so getFilePointer and seek can convert
 * between file offsets and buffer positions. seek stays inside the buffer when the target is
 * already loaded; otherwise it repositions the file and empties the buffer.
 */
package org.pelvera.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class BufferedRandomAccessFile {
    RandomAccessFile raf_ = null;
    private final int BUF_SIZE = 128;
    byte []buffer = null;
    int buf_end = 0, buf_pos = 0;
    long real_pos = 0;
    public BufferedRandomAccessFile(File file) throws IOException {
	raf_ = new RandomAccessFile(file, "r");
	buffer = new byte[BUF_SIZE];
    }
    /**
     * Read a character.
     */
    public final int read() throws IOException {
	if (buf_pos >= buf_end) { if(fillBuffer() < 0) { return -1; } }
	if (buf_end == 0) { return -1; }
	else  { return buffer[buf_pos++] & 0xff; }
    }
    private int fillBuffer() throws IOException {
	int n = raf_.read(buffer, 0, BUF_SIZE);
	if(n >= 0 ) {
	    int j = n;
	    // A full chunk may end partway through a character, so the last four bytes are searched
	    // for a byte at 0xC0 or above. For example, a lead byte at index 126 gives buf_end 126,
	    // zeroes bytes 126 and 127, and moves the file back 2 bytes.
	    if(n == BUF_SIZE) {
		// cut the buffer before a multi-byte lead byte near its end, so the character is read whole next time
		for(int i =  n - 4; i < n; i++) {
		    if ( (buffer[i] & 0xff) >=  0xc0 ) {	j = i; break; }
		}
		for(int i =  j; i < n; i++) { buffer[i] = 0; } 
		if(j < n) { raf_.seek(raf_.getFilePointer() - (n - j)); }
	    }
	    real_pos += j;
	    buf_end = j ; buf_pos = 0;
	}
	return n;
    }
    private void invalidate() throws IOException {
	buf_end = 0; buf_pos = 0;
	real_pos = raf_.getFilePointer();
    }
    
    public final String readLine() throws java.io.IOException {
	String line = null;
	if (buf_end - buf_pos <= 0) { if (fillBuffer() < 0) { return null; } }
	int lineend = -1;
	for (int i = buf_pos; i < buf_end; i++) { 
	    if (buffer[i] == '\n') { lineend = i; break; } 
	}
	if (lineend < 0) {
	    // the bytes are decoded together, as a line inside the buffer is
	    java.io.ByteArrayOutputStream input = new java.io.ByteArrayOutputStream(256); int c, prev = -1;
	    while (((c = read()) != -1) && (c != '\n')) { 
		input.write(c); prev = c; 
	    }
	    if ((c == -1) && (input.size() == 0)) { return null; }
	    // The trailing carriage return is dropped so CRLF lines that cross a refill come out the
	    // same as lines found within one buffer.
	    return new String(input.toByteArray(), 0, (prev == '\r') ? input.size() - 1 : input.size());
	}
	if (lineend > 0 && buffer[lineend-1] == '\r') {
	    line = new String(buffer, buf_pos, lineend - buf_pos - 1);
	} else {
	    line = new String(buffer, buf_pos, lineend - buf_pos);
	}
	buf_pos = lineend +1;
	return line;
    }
    public long getFilePointer() throws IOException {
	// For example, real_pos 126, buf_end 126 and buf_pos 10 give offset 10.
	return real_pos - buf_end + buf_pos;
    }
    public void seek(long pos) throws IOException {
	int n = (int)(real_pos - pos);
	if(n >= 0 && n <= buf_end) { buf_pos = buf_end - n; }
	else { raf_.seek(pos); invalidate();}
    }
    
    public void close() throws IOException {
	buffer = null;
	buf_pos = 0; buf_end = 0; real_pos = 0;
	if(raf_ != null) raf_.close();
    }
}
