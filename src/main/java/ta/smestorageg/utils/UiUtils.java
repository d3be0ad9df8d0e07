/*
 * Turns cloud file records into list rows with icons, details and search highlights, and formats
 * byte counts. A download passes through a chain of calls: doDownLoad asks for a password when the
 * file is encrypted, checkIfExists keeps the target inside the base folder and confirms an
 * overwrite, and doStartDownLoad packs a DownloadTask into an intent for NetworkService. For
 * scheduled sync, setAlarm arms or cancels a repeating broadcast, stores the hours and refreshes
 * the notification through showSyncInfo. showSyncInfo first clears that notification through
 * hideSync.
 */
package ta.smestorageg.utils;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import ta.smestorageg.MainActivity;
import ta.smestorageg.R;
import ta.smestorageg.forms.ProvidersForm;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

public class UiUtils
{
	/**
	 * Notification IDs for the app's services; hideSync and showSyncInfo both use
	 * SCHED_SERVICE_NOTIF_ID, so the cancel removes the same notification that the other method
	 * posts.
	 */
	public static int FTP_SERVICE_NOTIF_ID = 4642;
	public static int HTTP_SERVICE_NOTIF_ID = 4643;
	public static int NET_SERVICE_NOTIF_ID = 4644;
	public static int SYNC_SERVICE_NOTIF_ID = 4645;
	public static int SCHED_SERVICE_NOTIF_ID = 4646;
	
	/**
	 * Returns one row per file, in input order, and a null array gives an empty result. sortType
	 * matters only for rows with no search match data.
	 */
	public static ListItem[] getFilesItems(CloudFileInfo[] files, SortCriteriaEnum sortType)
	{
		ListItem[] res;
		if(files == null)
			res = new ListItem[0];
		else
		{
			res = new ListItem[files.length];
			for(int i = 0; i < files.length; i++)
			{
				int curIcon = UiUtils.getCloudFileIcon(files[i]);
				String name;
				// Directories are labelled with their full path and files with their bare name.
				if(files[i].isDirectory())
					name = files[i].getPath();
				else
					name = files[i].getFileName();
				res[i] = new ListItem(name, curIcon);
				if(files[i].hasComments()) 
					res[i].mMoreIconID = R.drawable.ic_menu_comments_more;
				String matchData = files[i].getMatchData();
				res[i].mObject = files[i];
				// Search hits come wrapped in em tags, which are rewritten as red bold italic
				// HTML, and mDetailsIsHTML tells the list to render them. For example, "a
				// <em>foo</em>" becomes "a <i><b><font color="red">foo</font></b></i>".
				if(matchData != null && matchData.length() > 0)
				{
					matchData = matchData.replace("<em>", "<i><b><font color=\"red\">");
					matchData = matchData.replace("</em>", "</font></b></i>");
					res[i].mDetails = matchData;
					res[i].mDetailsIsHTML = true;
				}
				else
				{
					res[i].mDetailsIsHTML = false;
					res[i].mDetails = getItemDetails(files[i], sortType);
				}
			}
		}
		return res;
	}
	
	/**
	 * Matches the extension exactly, case-sensitive and without a dot, so "PDF" or ".pdf" gets the
	 * generic file icon; a null extension throws NullPointerException.
	 */
	public static int getFileIcon(String ext)
	{
		return ext.equals("js")?R.drawable.ic_list_file_js: 
			ext.equals("deb")?R.drawable.ic_list_file_deb: 
			ext.equals("perl")?R.drawable.ic_list_file_perl: 
			ext.equals("rpm")?R.drawable.ic_list_file_rpm: 
			ext.equals("mp3")?R.drawable.ic_list_file_mp3: 
			ext.equals("wav")?R.drawable.ic_list_file_wav: 
			ext.equals("mp4")?R.drawable.ic_list_file_mp4: 
			ext.equals("mov")?R.drawable.ic_list_file_mov: 
			ext.equals("avi")?R.drawable.ic_list_file_avi: 
			ext.equals("mpg")?R.drawable.ic_list_file_mpg: 
			ext.equals("csv")?R.drawable.ic_list_file_csv: 
			ext.equals("doc")?R.drawable.ic_list_file_doc: 
			ext.equals("docx")?R.drawable.ic_list_file_docx: 
			ext.equals("html")?R.drawable.ic_list_file_html: 
			ext.equals("htm")?R.drawable.ic_list_file_htm: 
			ext.equals("bmp")?R.drawable.ic_list_file_bmp: 
			ext.equals("png")?R.drawable.ic_list_file_png: 
			ext.equals("jpg")?R.drawable.ic_list_file_jpg: 
			ext.equals("gif")?R.drawable.ic_list_file_gif: 
			ext.equals("key")?R.drawable.ic_list_file_key: 
			ext.equals("pages")?R.drawable.ic_list_file_pages: 
			ext.equals("num")?R.drawable.ic_list_file_num: 
			ext.equals("jar")?R.drawable.ic_list_file_jar: 
			ext.equals("pdf")?R.drawable.ic_list_file_pdf: 
			ext.equals("ppt")?R.drawable.ic_list_file_ppt: 
			ext.equals("c")?R.drawable.ic_list_file_c: 
			ext.equals("h")?R.drawable.ic_list_file_h: 
			ext.equals("cpp")?R.drawable.ic_list_file_cpp: 
			ext.equals("cs")?R.drawable.ic_list_file_cs: 
			ext.equals("java")?R.drawable.ic_list_file_java: 
			ext.equals("pas")?R.drawable.ic_list_file_pas: 
			ext.equals("txt")?R.drawable.ic_list_file_txt: 
			ext.equals("vcf")?R.drawable.ic_list_file_vcf: 
			ext.equals("xls")?R.drawable.ic_list_file_xls: 
			ext.equals("xml")?R.drawable.ic_list_file_xml: 
			ext.equals("zip")?R.drawable.ic_list_file_zip: 
			ext.equals("tg")?R.drawable.ic_list_file_tg: 
			ext.equals("rar")?R.drawable.ic_list_file_rar: 
			ext.equals("tar")?R.drawable.ic_list_file_tar: 
			ext.equals("gzip")?R.drawable.ic_list_file_gzip: 
			R.drawable.ic_list_file;
	}
	
	/**
	 * The directory check comes first, and encryption overrides any icon based on the extension.
	 */
	public static int getCloudFileIcon(CloudFileInfo file)
	{
		return file.isDirectory()?getFolderIconID(file):
			file.isEncrypted()? R.drawable.ic_list_file_encrypted: getFileIcon(file.getFileExt());
	}
	
	/**
	 * Any failure here falls back to the generic folder icon, such as a provider ID like "abc"
	 * that throws NumberFormatException when parsed.
	 */
	public static int getFolderIconID(CloudFileInfo cloud_dir)
	{
		int res;
		try
		{
			if(cloud_dir.isOrg())
				res = R.drawable.ic_list_folder_org;
			else
			{
				int provider_id = Integer.parseInt(cloud_dir.getProviderID());
				res = IconsLoader.getFolderIcon(provider_id);
			}
		}
		catch(Exception e)
		{
			res = R.drawable.ic_list_folder;
		}
		return res;
	}
	
	/**
	 * Linear search of the used providers by ID; returns null when none matches, and a null
	 * provider_id throws.
	 */
	public static String getProviderName(String provider_id)
	{
		String name = null;
		for(int i = 0; i < ProvidersForm.mAllProviders.mUsed.length; i++)
		{
			if(provider_id.equals(ProvidersForm.mAllProviders.mUsed[i].getID()))
			{
				name = ProvidersForm.mAllProviders.mUsed[i].getName(); 
				break;
			}
		}
		return name;
	}
	
	/**
	 * Request code for the sync PendingIntent; setAlarm builds the same code and intent for both
	 * arm and cancel, so a cancel matches the alarm that was armed.
	 */
	static final int REQ_CODE = 602843683;
	
	/**
	 * The local target is the base folder joined with the remote file name. It throws IOException
	 * before any dialog or download if that path resolves outside the base folder. A missing file
	 * downloads at once, and an existing one asks for confirmation first.
	 */
	static void checkIfExists(final Context ctx, final CloudFileInfo remote_file, 
			final String password, final boolean displayIt) throws IOException
	{
		final File file = new File(new SettingsStore(ctx).getBaseFolder(), remote_file.getFileName());
		File base = new File(new SettingsStore(ctx).getBaseFolder(), ".");
		// A name such as "../x" resolves above the base folder and is rejected here.
		if(!isInsideFolder(base, file))
			throw new IOException("Invalid file name: " + remote_file.getFileName());
		if(!file.exists())
			doStartDownLoad(ctx, remote_file, password, displayIt);
		else
		{
			String name = file.getName();
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx).setTitle("File exists");
			builder = builder.setMessage("Are you sure you want to override " + name);
			builder = builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					try
					{
						// The download overwrites the file, so a failed one leaves it as it was.
						// Exceptions are swallowed because a click listener cannot throw
						// IOException.
						doStartDownLoad(ctx, remote_file, password, displayIt);
					}
					catch(Exception e)
					{
					}
				}
			});
			// Cancel does nothing, so the existing file stays and no download starts.
			AlertDialog res = builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
				}
			}).create();
			res.show();
		}
	}
	
	/**
	 * Compares canonical paths so ".." and links are resolved first. The separator is appended so
	 * that base "/sd/app" becomes "/sd/app/" and rejects "/sd/app2/f", which a plain prefix test
	 * would accept.
	 */
	private static boolean isInsideFolder(File base, File file) throws IOException
	{
		String basePath = base.getCanonicalPath();
		if(!basePath.endsWith(File.separator))
			basePath += File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}
	
	/**
	 * Entry point for a download: unencrypted files go straight on with a null password, while
	 * encrypted ones first show a password dialog.
	 */
	public static void doDownLoad(final Context ctx, final CloudFileInfo remote_file, 
			final boolean display) throws IOException
	{
		if(!remote_file.isEncrypted())
			checkIfExists(ctx, remote_file, null, display);
		else
		{
			LayoutInflater factory = LayoutInflater.from(ctx);
	        final View dlgView = factory.inflate(R.layout.file_pass_dlg, null);
			AlertDialog res;
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			// Hides the second password field and its label, so only one entry is shown.
			dlgView.findViewById(R.id.passFldLbl).setVisibility(View.GONE);
			dlgView.findViewById(R.id.passFld2).setVisibility(View.GONE);
			builder = builder.setPositiveButton(R.string.ui_ok, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					// Any exception from checkIfExists, including a rejected path, is dropped, so
					// the dialog just closes.
					try
					{
						String pass = ((EditText)dlgView.findViewById(R.id.passFld)).getText().toString();
						checkIfExists(ctx, remote_file, pass, display);
					}
					catch(Exception e)
					{
						// nothing
					}
				}
			});
			res = builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
				}
			}).create();
			res.setTitle(R.string.FilePassword);
			res.setView(dlgView);
			res.show();
		}
	}
	
	/**
	 * The task is serialized into the intent by NetworkTask.toIntentData. The toast appears as
	 * soon as the service is asked to start, not when the download finishes.
	 */
	static void doStartDownLoad(Context ctx, CloudFileInfo remote_file, 
			String password, boolean displayIt) throws IOException
	{
		Intent intent = new Intent(ctx, NetworkService.class);
		DownloadTask dt = new DownloadTask(remote_file, 
			new SettingsStore(ctx).getBaseFolder(), password, displayIt);
		NetworkTask.toIntentData(intent, dt);
		ctx.startService(intent);
		Toast.makeText(ctx, ctx.getString(R.string.Downloadstarting), Toast.LENGTH_SHORT).show();
	}
	
	public static void hideSync(Context ctx)
	{
		NotificationManager manager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(SCHED_SERVICE_NOTIF_ID);
	}
	
	/**
	 * Always cancels the old notification first, then reposts it only if the sync period is above
	 * zero and notifications are enabled, so turning either off leaves none.
	 */
	public static void showSyncInfo(Context ctx)
	{
		hideSync(ctx);
		if(new SettingsStore(ctx).getSyncPeriodHours() > 0 &&
				new SettingsStore(ctx).hasNotifications())
		{
			String notification_text = new SettingsStore(ctx).getSyncInfoText();
			NotificationManager manager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			
			Intent action = new Intent(ctx, MainActivity.class);
			action.putExtra("SyncBrowserForm", true);
			// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so the
			// SyncBrowserForm extra is current.
			PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, action,
			    PendingIntent.FLAG_CANCEL_CURRENT);		
			
			RemoteViews contentView = new RemoteViews(ctx.getPackageName(), R.layout.notif_view);
			contentView.setImageViewResource(R.id.image, R.drawable.icon);
			contentView.setTextViewText(R.id.text, notification_text);
			
	        Notification notification = new Notification(R.drawable.icon, ctx.getString(R.string.AutoSync), System.currentTimeMillis());
	        notification.contentView = contentView;
			notification.contentIntent = contentIntent;
			// FLAG_NO_CLEAR keeps a clear-all from removing it; only hideSync removes it.
			notification.flags |= Notification.FLAG_NO_CLEAR;
	        manager.notify(SCHED_SERVICE_NOTIF_ID, notification);        
		}
	}

	/**
	 * A value of zero or less cancels the alarm. Otherwise the first fire is one interval from now
	 * and it repeats at that interval. For example, hours=3 gives 10,800,000 ms, first fired 180
	 * minutes from now.
	 */
	public static void setAlarm(Context ctx, int hours)
	{
		PendingIntent sender = PendingIntent.getBroadcast(ctx, REQ_CODE, 
				new Intent(ctx, ScheduledSyncReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        
        if(hours <= 0)
        	am.cancel(sender);
        else
        {
	        Calendar cal = Calendar.getInstance();
	        long interval = hours * 1000 * 60 * 60;
	        cal.add(Calendar.MINUTE, hours * 60);
	        am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), interval, 
	        	sender);
	        
        }
		// Runs in both branches, so the stored period is up to date before showSyncInfo reads it.
		new SettingsStore(ctx).setAutoSyncHours(hours);
		showSyncInfo(ctx);
	}
	
	/**
	 * Values below 1024 print as plain bytes, and negative values also take that branch. Otherwise
	 * exp is floor(log base 1024 of bytes), which picks the prefix letter and the divisor. For
	 * example, 1536 gives exp 1, "K" and 1.5, so "1.5 KB", with the decimal mark of the default
	 * locale.
	 */
	public static String humanReadableByteCount(long bytes) 
	{
	    int unit = 1024;
	    if (bytes < unit) 
	    	return bytes + " B";
	    
	    int exp = (int) (Math.log(bytes) / Math.log(unit));
	    String pre = (""+"KMGTPE".charAt(exp-1));
	    return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}
	
	/**
	 * Directories always show their modified date. Files show it under SORT_BY_DATE and their size
	 * under any other sort.
	 */
	static String getItemDetails(CloudFileInfo file, SortCriteriaEnum sortType)
	{
		String res;
		if(file.isDirectory())
			res = file.getModifiedStr();
		else
			switch(sortType)
			{
			
			case SORT_BY_DATE:
				res = file.getModifiedStr();
				break;
			default:
				res = humanReadableByteCount(file.getFileSize());
			}
		return res;
	}
	
}
