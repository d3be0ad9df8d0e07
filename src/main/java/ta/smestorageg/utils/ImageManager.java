package ta.smestorageg.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Stack;

/**
 * Loads bitmaps for ImageViews. It keeps a memory cache keyed by URL, which drops the least
 * recently used bitmaps beyond an eighth of the heap, and a disk cache folder per parent_id, and
 * uses a single background thread. Requests are kept on a stack, so the newest one
 * loads first.
 */
public class ImageManager {
	private LruCache<String,Bitmap> imageMap = new LruCache<String,Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String url, Bitmap bmp) {
			return bmp.getByteCount();
		}
	};
	private	ImageQueue imageQueue = new ImageQueue();
	/**
	 * One loader thread per manager. A Thread can be started only once, so queueImage starts it
	 * only while it is still NEW.
	 */
	private Thread imageLoaderThread = new Thread(new ImageQueueManager());
	private File mCacheDir; 
	public ImageManager(Context context,String parent_id)
	{
		// Kept below normal priority so the UI thread is favoured over image loading.
		imageLoaderThread.setPriority(Thread.NORM_PRIORITY-1);
		mCacheDir = FoldersCache.getImageCacheFolder(context,parent_id);
	}
	
	public File getCacheDir()
	{
		return mCacheDir;
	}
	
	public void displayImage(String url, ImageView imageView,String file_id)
	{
		// Only non-null bitmaps are ever put in the cache, so a hit is shown at once without a tag
		// check. A bitmap the cache has dropped is queued again and read from the disk cache.
		if(imageMap.get(url) != null)
		{
			Bitmap bmp = imageMap.get(url);
			if (bmp!=null)
			{
				imageView.setColorFilter(null);
				imageView.setImageBitmap(bmp);
			}
		}
		else
		{
			queueImage(url, imageView,file_id);
		}		
	}
	
	private void queueImage(String url, ImageView imageView,String file_id)
	{
		ImageRef p=new ImageRef(url, imageView,file_id);

		synchronized(imageQueue.imageRefs)
		{
			// Drops earlier requests for this view, so a reused view loads only the image it was last
			// given. Under the lock, as the loader thread pops from the same stack.
			imageQueue.Clean(imageView);
			imageQueue.imageRefs.push(p);
			// Wakes the loader thread if it is waiting on the empty stack.
			imageQueue.imageRefs.notifyAll();
		}

		if(imageLoaderThread.getState() == Thread.State.NEW)
			imageLoaderThread.start();
	}
	
	public File getFileForURL(String url)
	{
		// The cache file name is the URL tail from "&fi_id=" onward. For "...?a=1&fi_id=42" it is
		// "&fi_id=42". Without that marker indexOf gives -1 and substring throws, which getBitmap
		// turns into null.
		String file_id = url.substring(url.indexOf("&fi_id="));
		return new File(mCacheDir, file_id); 
	}

	public Bitmap getBitmap(String url) 
	{		
		Bitmap bitmap = null;
		try 
		{		
			File bitmapFile = getFileForURL(url);			
			// decodeFile returns null when the file is absent or cannot be decoded, and only then
			// is the image downloaded.
			bitmap = BitmapFactory.decodeFile(bitmapFile.getPath());
			if(bitmap == null)
			{
				URL imageUrl = new URL(url);
				URLConnection conn = imageUrl.openConnection();
				bitmap = BitmapFactory.decodeStream(conn.getInputStream());
				// Saved as PNG, which is lossless, so the quality value 80 has no effect.
				writeFile(bitmap, bitmapFile);				
			}
		}
		catch(Exception ex) 
		{
			// Any failure, including a bad URL or a network error, yields null, and the loader
			// then skips this request.
			ex.printStackTrace();
			bitmap = null;
		}
		return bitmap;			
	}
	
	private void writeFile(Bitmap bmp, File f) 
	{
		FileOutputStream out = null;
		try 
		{
			out = new FileOutputStream(f);
			bmp.compress(Bitmap.CompressFormat.PNG, 80, out);
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally 
		{
			try { if (out !=null ) out.close(); }
			catch(Exception ex) {}
		}
	}
	private class ImageRef
	{
		public String url;
		public ImageView imageView;
		public String mFileID;
		
		public ImageRef(String image_url, ImageView view,String file_id)
		{
			url=image_url;
			imageView=view;
			mFileID = file_id;
		}

	}
	
	private class ImageQueue
	{
		private Stack<ImageRef> imageRefs = new Stack<ImageRef>();
		public void Clean(ImageView view)
		{
			int i = 0 ;
			// The index moves on only when nothing is removed, because a removal shifts the later
			// items down into slot i.
			while(i < imageRefs.size())
			{
				if(imageRefs.get(i).imageView == view)
					imageRefs.remove(i);
				else ++i;
			}
		}
	}
	
	/**
	 * Waits while the stack is empty, then pops the newest request and fetches it. The bitmap is
	 * cached in memory even if the view has moved on, and it is posted to the UI only while the
	 * view's tag still equals the request's file id.
	 */
	private class ImageQueueManager implements Runnable 
	{
		@Override
		public void run() 
		{
			try
			{
				do 
				{					
					// thread waits until there are images in the 
					// queue to be retrieved
					synchronized(imageQueue.imageRefs) 
					{
						// Checked under the lock, so a request pushed just before the wait is not missed.
						if(imageQueue.imageRefs.size() == 0) 
							imageQueue.imageRefs.wait();
					}

					// When we have images to be loaded
					if(imageQueue.imageRefs.size() != 0) 
					{
						ImageRef imageToLoad;

						synchronized(imageQueue.imageRefs)// get the last one to load
						{
							imageToLoad = imageQueue.imageRefs.pop();
						}
						

						Bitmap bmp = getBitmap(imageToLoad.url);
						if (bmp!=null)
						{
							imageMap.put(imageToLoad.url, bmp);  
							Object tag = imageToLoad.imageView.getTag();

							// Only show the bitmap if the view is still
							// tagged with the same file id.
							if(tag != null && ((String)tag).equals(imageToLoad.mFileID))
							{
								BitmapDisplayer bmpDisplayer = new BitmapDisplayer(tag.toString(), bmp, imageToLoad.imageView);
								// The view's context must be an Activity so the bitmap can be set
								// on the UI thread.
								Activity activity = (Activity)imageToLoad.imageView.getContext();
								activity.runOnUiThread(bmpDisplayer);
							}
						}
					}

					// An interrupt ends the loop. An interrupt during wait() throws and also ends
					// the thread.
					if(Thread.interrupted())
						break;
				}while(true);
			}
			catch(InterruptedException e) {}
		}
	}
	
	private class BitmapDisplayer implements Runnable
	{
		Bitmap bitmap;
		ImageView imageView;
		String mTag;
		
		public BitmapDisplayer(String tag,Bitmap bmp, ImageView view)
		{
			mTag = tag; 
			bitmap=bmp;
			imageView=view;
		}
		@Override
		public void run()
		{
			// The tag is checked again on the UI thread, because the view may be rebound between
			// posting and running.
			if(bitmap!=null && mTag.equals(imageView.getTag()))
			{
				imageView.setColorFilter(null);
				imageView.setImageBitmap(bitmap); 
			}
		}
	}
}
