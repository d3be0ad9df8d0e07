/*
 * Per-file progress callbacks passed into the picture-folder sync, each given the context and the
 * picture file.
 */
package ta.smestorageg.utils;

import android.content.Context;

import java.io.File;

public interface PicUploadListener {
	void uploadingFile(Context context, File picture);
	void fileUploaded(Context context, File picture);
	void onErr(Context context, File picture, Exception e);
}
