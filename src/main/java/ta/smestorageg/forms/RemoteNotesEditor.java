/*
 * Edits the text of a file stored on the server inside the notes editor. getIntent packs the
 * file's name, ID, contents and parent folder into the intent, and onInit reads them back and
 * shows the contents. The title stays locked to the file name. Saving uploads the text under the
 * same name and folder, and deleting sends a delete request by ID. Either action finishes the
 * editor with RESULT_OK only when onTaskFinished receives the task result without an error.
 */
package ta.smestorageg.forms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.xmlpull.v1.XmlPullParser;

import ta.smestorageg.R;
import ta.smestorageg.notes.NotesEditor;
import ta.smestorageg.utils.ContentsUploadTask;
import ta.smestorageg.utils.ServerCallTask;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

public class RemoteNotesEditor extends NotesEditor {
	String mFileID, mFileName;
	String mFileContents;
	String mFolder;

	@Override
    public void onCreate(Bundle icicle) {
    	super.onCreate(icicle);

    	try {
      		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	}
    	catch(Exception e) {}
    }

	/**
	 * The extras must use the same tags onInit reads; e.g. GENERIC_DATA_TAG2 carries the ID that
	 * deleteNote sends.
	 */
	public static Intent getIntent(Context ctx, CloudFileInfo file, String contents) {
		Intent intent = new Intent(ctx, RemoteNotesEditor.class);
		intent.putExtra(GENERIC_DATA_TAG, file.getFileName());
		intent.putExtra(GENERIC_DATA_TAG2, file.getID());
		intent.putExtra(GENERIC_DATA_TAG3, contents);
		intent.putExtra(GENERIC_DATA_TAG4, file.getParentFolderID());

		return intent;
	}

	@Override
	protected void onInit() {
		mFileName = getIntent().getStringExtra(GENERIC_DATA_TAG);
		mFileID = getIntent().getStringExtra(GENERIC_DATA_TAG2);
		mFileContents = getIntent().getStringExtra(GENERIC_DATA_TAG3);
		mFolder = getIntent().getStringExtra(GENERIC_DATA_TAG4);

		// Set once here, so that coming back to the editor keeps the user's edits.
		mText.setTextKeepState(mFileContents);
		mText.addTextChangedListener(mChangeWatcher);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-applied and disabled on every resume, so the file name cannot be edited.
		mTitle.setTextKeepState(mFileName);
		mTitle.setEnabled(false);
		mTitle.setClickable(false);
		mTitle.setEnabled(false);
	}

	@Override
	protected boolean deleteNote() {
		try {
			String req = ServerCalls.getDeleteFileRequest(getSettings(), mFileID);
			new ServerCallTask(this, 3, null, req).execute();
		}
		catch(Exception e) {
			showErr(getString(R.string.error_title), e);
		}

		// Returns false; closing the editor is left to onTaskFinished once the server call ends.
		return false;
	}

	@Override
	protected boolean saveNote() {
		try {
			// An invalid title only shows a message, and the text stays unsaved in the open
			// editor.
			if(!validateFileName()) {
				showInfo(getString(R.string.error_title), 
						getString(R.string.Pleaseprovidevalidtitle));
			}
			else {
				new ContentsUploadTask(this, 4, 
						mFolder, mFileName, mText.getText().toString(), null).execute();
			}
		}
		catch(Exception e) {
			showErr(getString(R.string.error_title), e);
		}

		return false;
	}

	@Override
	public void onTaskFinished(int request, Object user_data,
			XmlPullParser result, Exception err) {
		// On error the editor stays open, so the user can try again.
		if(err != null)
			showErr(getString(R.string.error_title), err);
		else {
			switch(request) {
			// 3: file deleted, 4: contents uploaded
			case 3:
			case 4:
				doFinish(Activity.RESULT_OK, null);
				break;
			}
		}
	}
}
