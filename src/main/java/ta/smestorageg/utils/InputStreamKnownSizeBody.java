/*
 * Wraps a stream as a multipart body part whose reported content length is the size the caller
 * passes in.
 */
package ta.smestorageg.utils;

import java.io.InputStream;

import org.apache.http.entity.mime.content.InputStreamBody;

public class InputStreamKnownSizeBody extends InputStreamBody {
	private long mLenght;

	public InputStreamKnownSizeBody(InputStream in, long lenght,
			String mimeType, String filename) {
		super(in, mimeType, filename);
		mLenght = lenght;
	}
	
	@Override
	public long getContentLength() {
		// Returned unchanged, so the caller must pass the stream's exact byte count.
		return mLenght;
	}

}
