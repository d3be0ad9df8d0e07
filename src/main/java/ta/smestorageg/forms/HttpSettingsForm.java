/*
 * Activity screen that starts and stops HttpService from one button and shows, in an
 * HTML-formatted console, whether it runs and which addresses serve it. onResume asks the
 * ActivityManager whether the service is running and sets the button label to match. onClick then
 * reads that label back to choose between startService and stopService, so the label is the shared
 * state that picks the action. Both paths pass the same four extras: port, NIO, SSL and console
 * password. Console output builds up in one StringBuilder that consolePrint renders again and
 * scrolls after each message. The class also keeps a version number in a file under __JETTY_DIR
 * and builds progress dialogs whose bar is set from Handler messages.
 */
package ta.smestorageg.forms;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import fi.iki.elonen.HttpService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

import ta.smestorageg.R;

public class HttpSettingsForm extends BaseActivity {


	/**
	 * Dialog id that setupJetty passes to showDialog and onCreateDialog matches; it must differ
	 * from __START_PROGRESS_DIALOG so the switch picks the right message.
	 */
	public final static int __SETUP_PROGRESS_DIALOG=2;
        /** 
        * Name of property which sets the port for the Jetty servlet container
        */
   public final static String __PORT = "org.mortbay.ijetty.port";

   /**
    * Default port for Jetty servlet container 
    */
   public final static String __PORT_DEFAULT = "8080";
   
   /**
    * Name of property which sets whether or not to use SSL for the Jetty servlet container 
    */
   public final static String __SSL = "org.mortbay.ijetty.ssl";

   /**
    * Default value to use SSL or not for the Jetty servlet container 
    */
   public final static boolean __SSL_DEFAULT = false;
   
   /**
    * Name of property which enables Jetty NIO
    */
   public final static String __NIO = "org.mortbay.ijetty.nio";

   /**
    * If Jetty NIO is enabled by default 
    */
   public final static boolean __NIO_DEFAULT = true;
   
   /**
    * Name of property for the Jetty admin password
    */
   public final static String __CONSOLE_PWD = "org.mortbay.ijetty.console";

   /**
    * Default password for Jetty admin
    */
   public final static String __CONSOLE_PWD_DEFAULT = "admin";
   
	/**
	 * Folder that holds version.code; getStoredJettyVersion and setStoredJettyVersion call
	 * exists() on it directly, so it must be set before either runs.
	 */
	public static File __JETTY_DIR;

	
	public static final int __START_PROGRESS_DIALOG=3;
        /**
         * Whole console text as HTML, one message plus <br/> per consolePrint call; it is replaced
         * only when consolePrint is called with reset true.
         */
        StringBuilder out = new StringBuilder();
   int setupState = -1;
   HttpServiceStateReceiver mStateManager;
   ScrollView mConsoleScroller;
   TextView mConsole;
   /**
    * Created on the first consolePrint and reused for every later post.
    */
   Runnable mScrollTask;
   
   Button mJettyBtn;
   ProgressDialog progressDialog;
   Thread progressThread;
   /**
    * Set by isUpdateNeeded from this app's own package info.
    */
   PackageInfo pi = null;
   
	@Override
	public int getLayoutXML() {
		return R.layout.http_settings_form;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// The static labels are replaced with localized strings here; onClick compares the button
		// text with START_LBL, so the label shown and the one compared must come from the same
		// source.
		START_LBL = getString(R.string.StartServer);
		STOP_LBL = getString(R.string.StopServer);
		SRV_RUNNING_LBL = getString(R.string.ServerRunning);
		mConsole = (TextView)findViewById(R.id.console2);
        mConsoleScroller = (ScrollView)findViewById(R.id.consoleScroller2);
        mJettyBtn = (Button)findViewById(R.id.jettyBtn);
        // Clicks go to onClick, which tells this button apart by identity.
        mJettyBtn.setOnClickListener(this);
        this.setViewBg(mJettyBtn);
        
        
       // Any exception from the action-bar call is caught, so the screen still opens, only without
       // an Up button.
       try {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
       } catch (Exception e) {
    	   
       }
	}
	
	
	 /**
	  * Appends msg and a line break to the buffer, then renders the whole buffer again with
	  * Html.fromHtml, so markup such as <b> in msg appears formatted. With reset true the earlier
	  * text is dropped first. The scroll is posted to the ScrollView instead of run at once, so it
	  * runs on a later pass of the UI message queue, after the new text has been set.
	  */
	 public void consolePrint(String msg, boolean reset)
	   {	        
	        if (reset ) out = new StringBuilder();

	        out.append(msg).append("<br/>");
	        mConsole.setText( Html.fromHtml(out.toString()) );
	        if ( mScrollTask==null ) mScrollTask = new ConsoleScrollTask();
	       
	        mConsoleScroller.post(mScrollTask);
	   }

	void printServerUrls() {
		consolePrint("<b>" + SRV_RUNNING_LBL + ":</b>", true);
		try {
		     for (Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces(); nis.hasMoreElements();) 
		      {
		          NetworkInterface ni = nis.nextElement();
		          for (Enumeration<InetAddress> iis =ni.getInetAddresses(); iis.hasMoreElements();) 
		          {
		              InetAddress ia=iis.nextElement();
		              // An IPv6 address goes in brackets, without its scope suffix.
		              String host = ia.getHostAddress();
		              if (ia instanceof Inet6Address) host = "[" + host.replaceFirst("%.*", "") + "]";
		              consolePrint("http://" + host + ":"+__PORT_DEFAULT+"/www_root/index.html",false);
		          }  
		      }
		} catch (SocketException e) {
			// Printed without reset, so it follows the heading.
			consolePrint("Socket Exception: No Network Interfaces Available?", false);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
        // The label set here decides what the next click does, so it is brought in line with the
        // real service state each time the screen comes back.
        if ( isServiceRunning() ) {
            
            printServerUrls();
            
            mJettyBtn.setText( STOP_LBL);
        } else {
        	consolePrint(getString(R.string.HTTPServerisnotrunning),true);  
        	mJettyBtn.setText(START_LBL);
        }
	}
	
	/**
	 * Returns the int read from version.code in __JETTY_DIR, or -1 when the folder or file is
	 * missing or the read fails. setStoredJettyVersion writes the file as one int through
	 * ObjectOutputStream, so it must be read with ObjectInputStream.
	 */
	protected int getStoredJettyVersion()
    {
        int jettyVersion = -1;
        File jettyDir = __JETTY_DIR;
        if (jettyDir.exists())
        {
            File versionFile = new File(jettyDir, "version.code");
            if (versionFile.exists())
            {
                ObjectInputStream ois = null;
                try
                {
                    ois = new ObjectInputStream(new FileInputStream(versionFile));
                    jettyVersion = ois.readInt();
                }
                catch (Exception e)
                {

                }
                finally
                {
                	// ois stays null when opening failed, so only an opened stream is closed;
                	// errors from close are ignored.
                	if (ois != null)
                        try
                        {
                            ois.close();
                        }
                        catch (Exception e)
                        {
                        }
                }
            }
        }
        return jettyVersion;
    }
	
	 /**
	  * True unless a stored version above zero equals this package's versionCode. A missing file
	  * gives -1, so the check is skipped and an update counts as needed. A stored 12 with
	  * versionCode 12 gives false, and with versionCode 13 gives true. A failed package lookup
	  * also leaves the result true.
	  */
	 public boolean isUpdateNeeded()
	    {
	        boolean needed = true;
	        int storedVersion = getStoredJettyVersion();
	        if (storedVersion > 0)
	        {
	            try
	            {
	                pi = getPackageManager().getPackageInfo(this.getPackageName(), 0);
	                if (pi != null && pi.versionCode == storedVersion)
	                    needed = false;
	            }
	            catch (Exception e)
	            {

	            }
	        }
	        return needed;
	    }
	
	/**
	 * Writes version as one serialized int to version.code, replacing the file. Nothing is written
	 * when __JETTY_DIR does not exist, and write errors are dropped, so a later read can still
	 * return the old value or -1.
	 */
	protected void setStoredJettyVersion(int version)
    {
        File jettyDir = __JETTY_DIR;
        if (jettyDir.exists())
        {
            File versionFile = new File(jettyDir, "version.code");
            ObjectOutputStream oos = null;
            try
            {
                FileOutputStream fos = new FileOutputStream(versionFile);
                oos = new ObjectOutputStream(fos);
                oos.writeInt(version);
                oos.flush();
            }
            catch (Exception e)
            {

            }
            finally
            {
                if (oos != null)
                    try
                    {
                        oos.close();
                    }
                    catch (Exception e)
                    {
                    }
            }
        }
    }
	
	/**
     * Set up the Jetty server.
     */
    public void setupJetty ()
    {
        // showDialog calls onCreateDialog only the first time it sees an id and reuses that dialog
        // afterwards, so the setup ProgressThread is created once per Activity instance.
        showDialog(__SETUP_PROGRESS_DIALOG);   
    }
	    
	@Override
	protected Dialog onCreateDialog(int id) {
		// Each known id builds a horizontal ProgressDialog, stores it in progressDialog for the
		// handler to update, and starts a ProgressThread tagged with that id; an unknown id
		// returns null.
		ProgressDialog dialog = null;
	    switch(id) {
	    case __SETUP_PROGRESS_DIALOG:
		        this.progressDialog = new ProgressDialog(this);
		        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		        this.progressDialog.setMessage("Finishing initial install ...");
		        progressThread = new ProgressThread(handler, __SETUP_PROGRESS_DIALOG);
		        progressThread.start();
		        dialog = this.progressDialog;
		        
	          break;
	    case __START_PROGRESS_DIALOG:
	        this.progressDialog = new ProgressDialog(this);
	        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        this.progressDialog.setMessage("Starting server ...");
	        progressThread = new ProgressThread(handler, __START_PROGRESS_DIALOG);
	        progressThread.start();
	        dialog = this.progressDialog;
       break;
	    default:
	    	dialog = null;
	    }
	    return dialog;
	    
	}
	
	 /**
	  * Looks for HttpService by class name among the running services the ActivityManager reports;
	  * the Integer.MAX_VALUE limit asks for all of them.
	  */
	 boolean isServiceRunning() {
	        ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
	        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
	        String myService = HttpService.class.getName();
	        for(int i = 0; i < services.size(); i++) {
	            String cur_service = services.get(i).service.getClassName();
	            if (myService.equals(cur_service)) {
	                return true;
	            }
	        }
	       return false;
	 }
	 
	 class HttpServiceStateReceiver extends BroadcastReceiver {
		    @Override
		    public void onReceive(Context context, final Intent intent) {
		        HttpSettingsForm.this.runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		            }
		        });
		    }
		};
		
	 @Override
	    protected void onDestroy() {
	        // Unregisters only when a receiver is stored, because unregistering one that was never
	        // registered throws; clearing the field makes a second pass do nothing.
	        if ( mStateManager!= null ) {
	            unregisterReceiver(mStateManager);
	            mStateManager = null;
	        }
	        super.onDestroy();
	    }
	 
	
		  /**
		   * Scrolls the console to its end; consolePrint posts one shared instance after each
		   * message.
		   */
		  class ConsoleScrollTask implements Runnable {
		        public void run()
		        {
		            mConsoleScroller.fullScroll(ScrollView.FOCUS_DOWN);
		        }
		    }

		    /**
		     * Fallback labels that onCreate replaces with localized text.
		     */
		    public static String START_LBL = "Start Server";
		    public static String STOP_LBL = "Stop Server";
		    public static String SRV_RUNNING_LBL = "Server running";
		    
		    /**
		     * Runs on the UI thread that created it. Each message's arg2 is the percentage shown
		     * on progressDialog, and at 100 or more the setup dialog is dismissed by its id.
		     */
		    Handler handler = new Handler()
		    {
		        @Override
		        public void handleMessage(Message msg)
		        {
		            progressDialog.setProgress(msg.arg2);
		            if(msg.arg2 >= 100) {
		                dismissDialog(__SETUP_PROGRESS_DIALOG);
		               
		            }
		        }
		    };
		    
		    /**
		     * Background thread that holds the UI handler and the dialog id it reports for;
		     * sendProgressUpdate passes progress to the UI as a message, because views must be
		     * changed on the UI thread.
		     */
		    class ProgressThread extends Thread
		    {
		       // Handler of the UI thread
		       private Handler _handler;

		       // Dialog id the progress is reported for
		       int mReason;

		       // Constructor with a handler from the UI thread
		       public ProgressThread(Handler h, int reason)
		       {
		          _handler = h;
		          mReason = reason;
		       }


		       void runStart() {
		    	   
		       }
		       
		       
		       // This method is called to send a message to the UI thread informing
		       // of the progress of the background task.
		       public void sendProgressUpdate(int prog)
		       {    
		               // Obtain a message from the message pool
		               Message msg=_handler.obtainMessage();

		               // set its progress value
		               msg.arg2 = prog;
		               // Send the message to the UI thread
		               _handler.sendMessage(msg);
		       }
		    }

		    

	@Override
	public void onClick(View view) {
		if (view == mJettyBtn) {
			 // The label decides the action, so it must equal START_LBL exactly; onResume and both
			 // branches here keep it in step with the service.
			 if ( mJettyBtn.getText().equals(START_LBL)) {
				 Intent serviceIntent = new Intent(this, HttpService.class);
				 // The port goes as a string extra, the same value that printServerUrls shows.
				 serviceIntent.putExtra(__PORT, __PORT_DEFAULT);
				 serviceIntent.putExtra(__NIO, true);
				 serviceIntent.putExtra(__SSL, false);
				 serviceIntent.putExtra(__CONSOLE_PWD, __CONSOLE_PWD_DEFAULT);
				 
				 // URLs are printed right after the start request is sent, without waiting for the
				 // service to report that it is up.
				 startService(serviceIntent);
				 printServerUrls();
				 mJettyBtn.setText(STOP_LBL);
			            
			        } else {
			            Intent serviceIntent = new Intent(this, HttpService.class);
						 serviceIntent.putExtra(__PORT, __PORT_DEFAULT);
						 serviceIntent.putExtra(__NIO, true);
						 serviceIntent.putExtra(__SSL, false);
						 serviceIntent.putExtra(__CONSOLE_PWD, __CONSOLE_PWD_DEFAULT);
						 
						 // stopService finds the service by its component, so the extras here do
						 // not affect which service stops.
						 stopService(serviceIntent);
			            // Printed without reset, so it appears below the URL list left from
			            // starting.
			            consolePrint(getString(R.string.HTTPServerisnotrunning),false);  
			            
			            mJettyBtn.setText(START_LBL);
			        }
		}
		
	}
	 
	 
	    
}
