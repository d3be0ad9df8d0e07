/*
 * Shows the transfers currently held by the bound NetworkService and lets the user cancel and drop
 * one. Binding happens in onCreate; once the service connects, a background thread calls doRefresh
 * about every 1750 ms. Each refresh posts work to the UI thread that builds a new NetActAdapter
 * from the service's current tasks and swaps it into the list. Clicks, long presses and keyboard
 * selection store the row's task in mSelected, and the quick action menu acts on that task.
 * onDestroy clears mDoUpdates so the loop stops, then unbinds.
 */
package ta.smestorageg.forms;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Enumeration;

import net.londatiga.android.QuickAction;

import ta.smestorageg.R;
import ta.smestorageg.utils.NetworkService;
import ta.smestorageg.utils.NetworkTask;

public class NetActivtiesForm extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener {

	ListView mList;

	/**
	 * Both ids go to the same branch of the quick action handler, so either entry cancels the task
	 * and removes it.
	 */
	static final int MENU_ITEM_CANCEL = 1;
	static final int MENU_ITEM_CLEAR = 2;

	NetworkService mNetSerivce;
	/**
	 * Loop condition of mUpdateThread: set true when the service connects and false in onDestroy.
	 */
	boolean mDoUpdates;

	/**
	 * Task from the last click or selection. It is null when nothing is selected, which hides the
	 * cancel and remove entries.
	 */
	NetworkTask mSelected;
	
	private ServiceConnection mSrcConnection = new ServiceConnection() {
		
		public void onServiceConnected(ComponentName name, IBinder service) {
			mNetSerivce = ((NetworkService.MyBinder)service).getService();
			mDoUpdates = true;
			
			// The thread starts only here because every refresh builds an adapter that reads from
			// mNetSerivce.
			mUpdateThread.start();
			doRefresh();
		}

		
		public void onServiceDisconnected(ComponentName name) {
			mNetSerivce = null;
		}
	};


	// Periodically refreshes the task list while updates are enabled
	 Thread mUpdateThread = new Thread(new Runnable() {
			
			public void run() {
				while(mDoUpdates) {
					doRefresh();

					try {
						// The pause between list rebuilds. An interrupted sleep is ignored, and
						// the loop keeps going while mDoUpdates is true.
						Thread.sleep(1750);
					} catch (Exception e){
						
					}
				}
				
			}
		});

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		mList = (ListView)findViewById(R.id.listView);
		mList.setOnItemClickListener(this);
		mList.setOnItemLongClickListener(this);
		mList.setOnItemSelectedListener(this);

		Intent intent = new Intent(this, NetworkService.class);

		bindService(intent, mSrcConnection, BIND_AUTO_CREATE);
		
	}

	public int getLayoutXML() {return R.layout.net_activities_form;}
	
	
	/**
	 * If the lookup throws, mSelected keeps whatever task it held before.
	 */
	void setSelected(int pos) {
		try {
		mSelected = (NetworkTask)mList.getItemAtPosition(pos);
		} catch (Exception err) {}
	}

	
	
	public void onItemClick(AdapterView adapter, View view, int pos, long id) {
		setSelected(pos);
		showQuickAction(view);
	}
	
	

	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
		setSelected(pos);
		showQuickAction(view);
		// Returning true consumes the long press, so onItemClick is not also delivered for the
		// same touch.
		return true;
	}
	
	


	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		setSelected(pos);
	}

	public void onNothingSelected(AdapterView<?> parent) { mSelected = null;}

	
	public void onDestroy() {
		// The flag is cleared before unbinding, so the loop ends after its current sleep instead
		// of running for the activity's whole process life.
		mDoUpdates = false;
		super.onDestroy();

		unbindService(mSrcConnection);		
	}


	
	

	/**
	 * Holds a snapshot of the service's tasks taken at construction. Later changes in the service
	 * show up only when doRefresh builds the next adapter.
	 */
	public class NetActAdapter extends BaseAdapter {
		protected LayoutInflater mInflater;
		ArrayList<NetworkTask> mTasks;
		
		
		public NetActAdapter() {
			mInflater = (LayoutInflater) NetActivtiesForm.this.getSystemService(LAYOUT_INFLATER_SERVICE);
			mTasks = new ArrayList <NetworkTask> ();
			
			 // mNetSerivce must be connected here, or this line throws.
			 Enumeration<NetworkTask> tasks = mNetSerivce.getCurrentTasks().elements();
			
			    while(tasks.hasMoreElements()) {
			    	mTasks.add(tasks.nextElement());
			    }
		}
		
	    public int getCount() {
	        return mTasks.size();

	    }

	    public Object getItem(int position) {
	        return mTasks.get(position);
	    }

	    public long getItemId(int position) {
	        // Ids are just positions, so they do not follow a task across refreshes.
	        return position;
	    }


		public View getView(int position, View convertView, ViewGroup parent) {
	        View view;

	        // A recycled row view is reused, and only its three text fields are rewritten.
	        if (convertView == null) {
	            view = mInflater.inflate(R.layout.net_act_list_item, parent, false);
	        } else {
	            view = convertView;
	        }

	        TextView txt = (TextView)view.findViewById(R.id.taskType);
	        txt.setText(mTasks.get(position).getTaskLabel(NetActivtiesForm.this));
	        
	        txt = (TextView)view.findViewById(R.id.fileName);
	        txt.setText(mTasks.get(position).getFileName());
	        
	        txt = (TextView)view.findViewById(R.id.prgInfo);
	        txt.setText(mTasks.get(position).getProgressMessage(NetActivtiesForm.this));
	        
	        return view;
    }
		
	}


	void doRefresh() {
		// Callers include the update thread, so the adapter swap is posted to the UI thread, which
		// owns mList.
		runOnUiThread(new Runnable() {
			
			public void run() {
				NetActAdapter adapter = new NetActAdapter();

				mList.setAdapter(adapter);
			}
		});
	}

	
	protected void showQuickAction(View view) {
		if (view!=null) {
			QuickAction options = new QuickAction(this);

			// Help is always offered. The cancel and remove entries appear only when a
			// row is selected.
			options.addActionItem(makeItem(MENU_ITEM_HELP, R.string.Help, R.drawable.ic_menu_help));
			
			if(mSelected != null) {
				options.addActionItem(makeItem(MENU_ITEM_CLEAR, R.string.cancel, R.drawable.ic_menu_cancel));
				options.addActionItem(makeItem(MENU_ITEM_CANCEL, R.string.Remove, R.drawable.ic_menu_close));
			}

			options.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
				
				public void onItemClick(QuickAction source, int pos, int actionId) {
					
					switch(actionId) {
					case MENU_ITEM_HELP:
						showHelp();
						break;
					case MENU_ITEM_CLEAR:
					case MENU_ITEM_CANCEL:
						// Each step has its own try, so a cancel that throws still removes the
						// task by its ID and still rebuilds the list.
						try {
							mSelected.cancel();
						} catch(Exception err) {}

						try {
							mNetSerivce.removeTask(mSelected.getID());
						} catch(Exception err) {}

						try {
							NetActAdapter adapter = new NetActAdapter();
							mList.setAdapter(adapter);
						} catch(Exception err) {}
						
						
						break;
					}
				}
			});
			
			options.show(view);
			
		}
	}

	
	
	

	
}
