/*
 * Wraps a stream and counts the bytes delivered by array reads, so progress can be shown as
 * getUploaded against getSize. The total is only the figure the caller gives; other calls pass
 * straight to the wrapped stream.
 */
package ta.smestorageg.utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class MeasuredInputStream extends InputStream {
	InputStream msIn;
	long mTotal;
	long mRead;
	
	public MeasuredInputStream(InputStream sIn,long total) throws FileNotFoundException{
		msIn = sIn;
		mTotal = total;
		mRead = 0;
	}

	@Override
	public int available() throws IOException {
		return msIn.available();
	}

	@Override
	public void close() throws IOException {
		msIn.close();
	}

	@Override
	public boolean equals(Object o) {
		return msIn.equals(o);
	}

	@Override
	public void mark(int readlimit) {
		msIn.mark(readlimit);
	}

	@Override
	public boolean markSupported() {
		return msIn.markSupported();
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		int count = msIn.read(buffer);
		// Only positive counts are added, so the -1 at end of stream leaves the total intact; e.g.
		// reads of 4096 and 1000 bytes then -1 give getUploaded 5096.
		if (count > 0)
			mRead += count;
		return count;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int count = msIn.read(buffer, offset, length);
		if (count > 0)
			mRead += count;
		return count;
	}

	@Override
	public synchronized void reset() throws IOException {
		msIn.reset();
	}

	@Override
	public long skip(long n) throws IOException {
		// Skipped bytes are not added to mRead.
		return msIn.skip(n);
	}

	public long getSize() {
		return mTotal;
	}
	
	public long getUploaded() {
		return mRead;
	}
	
	@Override
	public int read() throws IOException {
		// Single-byte reads pass through without being counted.
		return msIn.read();
	}
}
