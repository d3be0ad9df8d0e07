/*
 * Exposes the logged-in user's cloud storage to the Android Storage Access Framework as a single
 * root. Folder listings and searches fetch entries from the server through ServerCalls, turn each
 * into a cursor row and cache it in mKnownFiles under its id. queryDocument and getDocumentType
 * read only that cache, so they answer for an id only after a listing or search has returned it.
 * Opening a document streams the server's bytes through a pipe that a background TransferThread
 * fills, and write modes get null. Deletion goes straight to the server, and creation always
 * fails.
 */
package ta.smestorageg.content.provider;

import android.annotation.SuppressLint;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Point;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

import ta.smestorageg.R;
import ta.smestorageg.utils.FileUtils;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.SettingsStore;
import ta.smestorageg.xml.SMEServerError;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;
import ta.smestorageg.xml.dataobjects.FileListData;

/**
 * Manages documents and exposes them to the Android system for sharing.
 */
@SuppressLint("NewApi")
public class SMEDocumentsProvider extends DocumentsProvider {

    /**
     * Serves as both the root id and the root's document id, and queryDocument treats "0" or null
     * as the root.
     */
    public final static String ROOT_ID = "0";
    /**
     * Column set used when the caller passes a null projection, as is the document set below.
     */
    private static final String[] DEFAULT_ROOT_PROJECTION =
            new String[]{Root.COLUMN_ROOT_ID, Root.COLUMN_MIME_TYPES, Root.COLUMN_FLAGS,
                    Root.COLUMN_ICON, Root.COLUMN_TITLE, Root.COLUMN_SUMMARY,
                    Root.COLUMN_DOCUMENT_ID, Root.COLUMN_AVAILABLE_BYTES};
    private static final String[] DEFAULT_DOCUMENT_PROJECTION =
            new String[]{Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE,
                    Document.COLUMN_DISPLAY_NAME, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS,
                    Document.COLUMN_SIZE};

    /**
     * Filled only by includeFile(CloudFileInfo), so queryDocument, getDocumentType and downloadFile
     * know just the ids that appeared in an earlier listing or search result.
     */
    HashMap<String, CloudFileInfo> mKnownFiles;

    @Override
    public boolean onCreate() {
        // The cache starts empty whenever the provider is created, so ids are unknown again until
        // they are listed or searched once more.
        mKnownFiles = new HashMap<String, CloudFileInfo>();
        return true;
    }
    
    @Override
    public Cursor queryRoots(String[] projection) throws FileNotFoundException {
        final MatrixCursor result =
                new MatrixCursor(resolveRootProjection(projection));

        // With no row added, the system shows no root at all, which is the case when the auth
        // token is empty or cannot be read.
        if (isUserLoggedIn()) {
            
            final SettingsStore app_settings = new SettingsStore(getContext());
            final String logged_user = app_settings.getUserName();
            
            final MatrixCursor.RowBuilder row = result.newRow();
            row.add(Root.COLUMN_ROOT_ID, ROOT_ID);
            row.add(Root.COLUMN_SUMMARY, "SME Drive");
            row.add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_SEARCH);
            // Shows the stored user name directly followed by "@ SME Cloud".
            row.add(Root.COLUMN_TITLE, logged_user + "@ SME Cloud");
            // The root's document id must stay the ROOT_ID that queryDocument checks for.
            row.add(Root.COLUMN_DOCUMENT_ID, ROOT_ID);
            row.add(Root.COLUMN_MIME_TYPES, "*/*");
            row.add(Root.COLUMN_ICON, R.drawable.icon);
        }
        return result;
    }
    
    @Override
    public Cursor queryRecentDocuments(String rootId, String[] projection)
            throws FileNotFoundException {
    	
    	// Always an empty cursor, so no recent documents are offered.
    	return new MatrixCursor(resolveDocumentProjection(projection));
    }

    @Override
    public Cursor querySearchDocuments(String rootId, String query, String[] projection)
            throws FileNotFoundException {
        final MatrixCursor result = new MatrixCursor(resolveDocumentProjection(projection));
        try {
        	
        	// Any server or parse failure is only printed, and rows added before it stay in the
        	// returned cursor.
        	final CloudFileInfo[] found_files = doSearch(query);
        	for (int i=0; i<found_files.length; i++) includeFile(result, found_files[i]);
        	
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public AssetFileDescriptor openDocumentThumbnail(String documentId, Point sizeHint,
            CancellationSignal signal) throws FileNotFoundException {

        // No thumbnails are produced for any document.
        return null;
    }
    
    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        final MatrixCursor result = new MatrixCursor(resolveDocumentProjection(projection));
        
        // Any other id that is missing from the cache makes the cached-entry lookup throw inside
        // includeFile, which catches it, so the cursor comes back empty.
        if ((documentId == null) || (documentId.equals(ROOT_ID))) {
        	includeRootFolder(result, documentId);
        } else {
        	// A directory id gets the row describing the directory itself, not rows for its
        	// children.
        	includeFile(result, documentId);
        }
        
        return result;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection,
            String sortOrder) throws FileNotFoundException {
        final MatrixCursor result = new MatrixCursor(resolveDocumentProjection(projection));
        // Fetches the folder from the server on every call, and each child it returns is also
        // cached for later queryDocument calls.
        includeFolder(result, parentDocumentId);
        return result;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode,
            CancellationSignal signal) throws FileNotFoundException {
    	
    	// Reads are streamed through a pipe rather than through a saved temporary copy.
    	return downloadFileEx(documentId, mode, signal);
    }
    
    @Override
    public String createDocument(String documentId, String mimeType, String displayName)
            throws FileNotFoundException {
        
        // Creation is rejected for every name and parent.
        throw new FileNotFoundException("Failed to create document with name " + displayName
                + " and documentId " + documentId);
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        
    	// Server errors are reported to the caller as a failed delete.
    	try {
    		
    		final SettingsStore app_settings = new SettingsStore(getContext());
    		ServerCalls.deleteFile(app_settings, documentId);
    		
    	} catch (Exception e) {
    		
    		throw new FileNotFoundException("Failed to delete document with id " + documentId);
    	}
    }

    @SuppressLint("DefaultLocale")
	@Override
    public String getDocumentType(String documentId) throws FileNotFoundException {
    	
        try {
        	
        	// An unknown id gives null here, and getTypeForFile then throws, so the catch falls
        	// through to return null.
        	final CloudFileInfo file = mKnownFiles.get(documentId);
			return getTypeForFile(file);
			
		} catch (Exception e) {
			
		}
        return null;
    }
    
    private static String[] resolveRootProjection(String[] projection) {
        return projection != null ? projection : DEFAULT_ROOT_PROJECTION;
    }

    private static String[] resolveDocumentProjection(String[] projection) {
        return projection != null ? projection : DEFAULT_DOCUMENT_PROJECTION;
    }
    
    private boolean isUserLoggedIn() {
    	
    	try {
    		final SettingsStore app_settings = new SettingsStore(getContext());
    		// Any non-empty token counts as logged in, and any exception while reading it, such as
    		// a null token, counts as logged out.
    		if (app_settings.getAuthToken().length() > 0) return true;
    	} catch (Exception e) {
    		
    	}
    	return false;
    }
    
    CloudFileInfo[] doSearch(String search_txt) throws IOException, SMEServerError, XmlPullParserException {
    	
    	final SettingsStore app_settings = new SettingsStore(getContext());
    	String options_txt = "nd";
    		
    	// The option string and flags are passed to the server call as they stand.
    	return ServerCalls.doSearchFiles(app_settings, search_txt, options_txt, false, false, null);
    }
    
	@SuppressLint("DefaultLocale")
	private static String getTypeForFile(CloudFileInfo file) {
		
		// Kept whenever a file has no extension or its extension has no known mapping.
		String type = "application/octet-stream";
		if (file.isDirectory()) {
			
			type = Document.MIME_TYPE_DIR;
			
		} else {
			
            // The last dot marks the extension, so "report.tar.gz" is looked up as "gz".
            final int lastDot = file.getFileName().lastIndexOf('.');
            if (lastDot >= 0) {
            	
                final String extension = file.getFileName().substring(lastDot + 1);
                final String maybeType = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(extension);
                if (maybeType != null) {
                	
                    type = maybeType;
                }
            }
		}		
		return type;
	}
    
	private void includeFile(MatrixCursor result, CloudFileInfo file) {
        
        try {
            int flags = 0;

            // Directories only advertise child creation. Files advertise delete only, since
            // openDocument serves reads alone.
            if (file.isDirectory()) {
            	
                flags |= Document.FLAG_DIR_SUPPORTS_CREATE;
                
            } else {
            	
                flags |= Document.FLAG_SUPPORTS_DELETE;
            }
            
            final MatrixCursor.RowBuilder row = result.newRow();
            // The size is set only for files, so a directory row leaves that column null.
            if (!file.isDirectory()) row.add(Document.COLUMN_SIZE, file.getFileSize());
            final String mimeType = getTypeForFile(file);
            row.add(Document.COLUMN_MIME_TYPE, mimeType);
            row.add(Document.COLUMN_DOCUMENT_ID, file.getID());
            row.add(Document.COLUMN_DISPLAY_NAME, file.getFileName());
            row.add(Document.COLUMN_LAST_MODIFIED, file.getModified());
            row.add(Document.COLUMN_FLAGS, flags);
            
            // The entry is cached only after its row has been filled, and a later listing of the
            // same id replaces it. Nothing here ever removes an entry.
            mKnownFiles.put(file.getID(), file);
            
        } catch (Exception e) {
                e.printStackTrace();
        }
	}
	
	/**
	 * Both branches make the same call, and an id missing from the cache raises an exception that
	 * is caught, so no row is added.
	 */
	private void includeFile(MatrixCursor result, String docId) {
        
        try {
            final CloudFileInfo file = mKnownFiles.get(docId);
            if (file.isDirectory()) {
            	
            	includeFile(result, file);
            	
            } else {
            	
            	includeFile(result, file);
            }

        } catch (Exception e) {
                e.printStackTrace();
        }
	}
	
	private void includeFolder(MatrixCursor result, String docId) {

        try {

            final SettingsStore app_settings = new SettingsStore(getContext());
            // The document id is used directly as the server's directory id, including ROOT_ID for
            // the top level.
            final FileListData files = ServerCalls.getCloudDir(app_settings, docId, false, false, true);
            // If the server call throws, the cursor keeps whatever rows were added before the
            // failure.
            for (int i=0; i<files.mCloudFiles.length; i++) includeFile(result, files.mCloudFiles[i]);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Saves the whole server file to a temporary file and then opens that file in the requested
	 * mode. It returns null on any failure, including a bad mode string or an id missing from the
	 * cache.
	 */
	ParcelFileDescriptor downloadFile(String file_id, String mode, final CancellationSignal signal) {
		
		ParcelFileDescriptor result = null;
        InputStream conn_data = null;
        
        try {
            // parseMode throws on an unrecognised mode string, and the outer catch then turns that
            // into a null result.
            final int accessMode = ParcelFileDescriptor.parseMode(mode);
            final CloudFileInfo cloud_file = mKnownFiles.get(file_id);
            
            final SettingsStore app_settings = new SettingsStore(getContext());
            conn_data = ServerCalls.getFileBytes(app_settings, file_id, null);
            final File file = FileUtils.saveToTempFile(getContext(), conn_data, cloud_file.getFileName());
            // Only write modes get a descriptor with a main-thread handler and a close listener,
            // and that listener does nothing.
            final boolean isWrite = (mode.indexOf('w') != -1);
            if (isWrite) {
                
            	try {
                    final Handler handler = new Handler(getContext().getMainLooper());
                    result = ParcelFileDescriptor.open(file, accessMode, handler, new ParcelFileDescriptor.OnCloseListener() {

                        @Override
                        public void onClose(IOException e) {
                        }
                    });
                    
                } catch (IOException e) {
                    throw new FileNotFoundException("Failed to open document with id " + file_id + " and mode " + mode);
                }
            
            } else {
            	
                result = ParcelFileDescriptor.open(file, accessMode);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        	
        	// The server stream is closed whether or not the temporary copy and descriptor
        	// succeeded.
        	if (conn_data != null) {
        		
        		try {
        			conn_data.close();
        		} catch (Exception e1) {
        			
        		}
        		conn_data = null;
        	}
        }
        
        return result;
	}
	
    private void includeRootFolder(MatrixCursor result, String docId) throws FileNotFoundException {

        final MatrixCursor.RowBuilder row = result.newRow();

        row.add(Document.COLUMN_DOCUMENT_ID, docId);
        row.add(Document.COLUMN_DISPLAY_NAME, "SME Root");
        row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
        // The root row sets no flags, size or modification time, so those columns stay null in a
        // projection that asks for them.
        row.add(Document.COLUMN_ICON, R.drawable.icon);
    }
	
    ParcelFileDescriptor downloadFileEx(String file_id, String mode, final CancellationSignal signal) {
        
		ParcelFileDescriptor result = null;
        InputStream conn_data = null;
        try {
        	// The parsed mode is not kept, and an invalid mode throws into the catch below, giving
        	// a null result.
        	ParcelFileDescriptor.parseMode(mode);
            final boolean isWrite = (mode.indexOf('w') != -1);
            if (isWrite) {
                
            	// Write and read-write modes are not served by this path and get no descriptor.
            	return null;
            }
            
            // stream the file through a pipe filled by a background thread
            final ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            // Closing this stream also closes the pipe's write end, which is how the reader sees
            // the end of the data.
            final OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]);
            final TransferThread transfer_thread_obj = new TransferThread(file_id, out);
            transfer_thread_obj.start();
            // The caller gets the read end at once, and its reads block until TransferThread
            // writes data or closes the pipe.
            result = pipe[0];
            
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        	
        	if (conn_data != null) {
        		
        		try {
        			conn_data.close();
        		} catch (Exception e) {
        			
        		}
        		conn_data = null;
        	}
        }
        
        return result;
	}
    
    /**
     * Copies one server file into the write end of the pipe on its own thread, so the network
     * transfer does not run on the thread that called openDocument.
     */
    class TransferThread extends Thread {

    	String mFileID;
    	OutputStream mOut;
    	
    	TransferThread(String file_id, OutputStream out) {
    		
    		super();
    		mFileID = file_id;
    		mOut = out;
    	}
    	
    	@Override
    	public void run() {
    		
    		// The file is copied in 4096-byte chunks, so a 10000-byte file is written as 4096,
    		// 4096 and then 1808 bytes.
    		byte[] buf = new byte[4096];
    		InputStream in = null;
    		try {
    			
    			final SettingsStore sett = new SettingsStore(getContext());
    			in = ServerCalls.getFileBytes(sett, mFileID, null);
    			while (true) {
    				
    				final int len = in.read(buf); 
    				// A negative count from read marks the end of the server stream.
    				if (len < 0) {
    					
    					break;
    				}
    				// The write blocks while the pipe buffer is full. If the reader closes its
    				// end, the write throws, the exception is caught and the thread stops.
    				mOut.write(buf, 0, len);
    			}
    			in.close();
    			mOut.flush();
    			
    		} catch (Exception e) {
    			
    			e.printStackTrace();
    		} finally {
    			
    			// Closed on failure too, so the reader sees the end of the stream and the write end
    			// is not leaked.
    			try {
    				mOut.close();
    			} catch (Exception e) {
    				
    			}
    			if (in != null) {
    				
    				try {
    					in.close();
    				} catch (Exception e) {
    					
    				}
					in = null;
    			}
    		}
    	}
    }
}
