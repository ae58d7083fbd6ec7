/*
 * Shows the user's message history from the server in a list that switches between a recent tab
 * and a favorites tab, and lets the user delete one message from a long-press menu or all of them
 * from the options menu. Every fetch or delete reads the stored username and password from the
 * shared preferences file and starts an HTTPController task. Results come back through the
 * HTTPControllerDelegate callbacks, mainly didFetchmessages and errorOnHttp. The task is kept in a
 * static field so it outlives one activity instance: onPause detaches the delegate and onResume
 * attaches the current instance again.
 */
package ge.ogres.magtifun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class MessagesHistory extends Activity implements View.OnClickListener, HTTPControllerDelegate {

	Button buttonFav;
	Button buttonRecent;
	ListView listView;
	TextView textViewLoading;
	
	/**
	 * Boxed flag that tracks which tab is highlighted and decides the fav parameter of a fetch;
	 * onSaveInstanceState writes false when it is null.
	 */
	Boolean showFavorites;
	
	/**
	 * Backing list for the adapter; fetch and delete-all replace it rather than change it, which
	 * is why a new adapter is set after each change.
	 */
	private ArrayList<MessageObject> messages = new ArrayList<MessageObject>();
	
	/**
	 * Static, so at most one request is tracked across instances; every new request first clears
	 * the delegate of the previous task and drops it.
	 */
	static HTTPController httpController;
	
	/**
	 * Label for context menu item id 0, which onContextItemSelected treats as delete.
	 */
	public static String DELETE_STRING = "შეტყობინების წაშლა";
	public static String CANCEL_STRING = "Cancel";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messages_history);
        
		buttonFav = (Button)findViewById(R.id.button_fav);
		buttonRecent = (Button)findViewById(R.id.button_recent);
		listView = (ListView)findViewById(R.id.listView);
		textViewLoading = (TextView)findViewById(R.id.textViewLoading);
        	
		buttonFav.setOnClickListener(this);
		buttonRecent.setOnClickListener(this);
		
        registerForContextMenu(listView);
        showFavorites = false;
        
        // Called here directly so that the list and the tab are restored before the check below; a
        // non-empty saved list means no new request is made.
        if (savedInstanceState != null) {
        	onRestoreInstanceState(savedInstanceState);
        }	
        	
        // On first launch the list is empty, so this triggers a fetch of the current tab, which is
        // the recent tab by default.
        if (messages == null || messages.isEmpty()) {
        	onClick(showFavorites ? buttonFav : buttonRecent);
        }
	}
	
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);	
		// The key is missing when the list was null at save time, hence the fallback below.
		messages = savedInstanceState.getParcelableArrayList("messages");	

		if (messages == null) {
			messages = new ArrayList<MessageObject>();
		}
		
		showFavorites = savedInstanceState.getBoolean("fav");	
		setFavoritesEnabled(showFavorites);
		// Restores the saved visibility value, so the loading label stays up if the activity was
		// recreated during a fetch.
		textViewLoading.setVisibility(savedInstanceState.getInt("loadingvisible"));
    	
	    ArrayAdapter<MessageObject> arrayAdapter = new MessageArrayAdapter();
	    listView.setAdapter(arrayAdapter); 
    }
    
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (messages != null) {
			outState.putParcelableArrayList("messages", messages);
		}
		
		if (showFavorites != null) {
			outState.putBoolean("fav", showFavorites);
		} else {
			outState.putBoolean("fav", false);
		}
		
		outState.putInt("loadingvisible", textViewLoading.getVisibility());
	}
	
	private void fetchMessages() {
		
		if (httpController != null) {
			httpController.setDelegate(null);
			httpController = null;
		}

		// Hides the list and disables both tabs until didFetchmessages, errorOnHttp or notLoggedIn
		// calls setControlsVisible(true).
		setControlsVisible(false);
		
		// get stored credentials
		SharedPreferences sp = getSharedPreferences("ge.ogres.magtifun", MODE_PRIVATE);
		String username = sp.getString("username", null);
		String password = sp.getString("password", null);
		
		String fav;
		if (showFavorites) {
			fav = "1";
		} else {
			fav = "";
		}
		
		if (username != null && password != null) {
			
			if (messages != null) {
				messages = new ArrayList<MessageObject>();
			}
			
			// Parameters are username, password, then the fav value; the result arrives in
			// didFetchmessages.
			httpController = new HTTPController(this, HTTPAction.FETCH_HISTORY);
			httpController.execute(new String[] { username, password, fav });
		} else {
			notLoggedIn();
		}
			
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (httpController != null) {
			httpController.setDelegate(null);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (httpController != null) {
			httpController.setDelegate(this);
		}
		
	}

	public void onClick(View v) {
		// Dispatch is by view id; onCreate also calls this with a button to start the first load.
		if (v.getId() == buttonFav.getId()) {
			setFavoritesEnabled(true);
			fetchMessages();
		} else if (v.getId() == buttonRecent.getId()) {
			setFavoritesEnabled(false);
			fetchMessages();
		}
	}
	
	public void setFavoritesEnabled(Boolean enabled) {
		if (enabled) {
			buttonRecent.setBackgroundColor(Color.parseColor("#00000000"));
			buttonRecent.setTextColor(Color.parseColor("#007AFF"));
			buttonFav.setBackgroundColor(Color.parseColor("#007AFF"));
			buttonFav.setTextColor(Color.parseColor("#FFFFFF"));
			showFavorites = true;
		} else {
			buttonRecent.setBackgroundColor(Color.parseColor("#007AFF"));
			buttonRecent.setTextColor(Color.parseColor("#FFFFFF"));
			buttonFav.setBackgroundColor(Color.parseColor("#00000000"));
			buttonFav.setTextColor(Color.parseColor("#007AFF"));
			showFavorites = false;
		}
	}
	
	public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
	    // Both items are added only for the message list.
	    if (v.getId() == listView.getId()) {
	        // item id 0 deletes, item id 1 cancels
	        menu.add(Menu.NONE, 0, 0, DELETE_STRING);
	        menu.add(Menu.NONE, 1, 1, CANCEL_STRING);
	    }	
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	  // info.position indexes messages directly, because the adapter shows that same list in
	  // order.
	  AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	  int menuItemIndex = item.getItemId();
	  if (menuItemIndex == 0) {
		  
		  MessageObject message = messages.get(info.position);
		  
		  // get stored credentials
			SharedPreferences sp = getSharedPreferences("ge.ogres.magtifun", MODE_PRIVATE);
			String username = sp.getString("username", null);
			String password = sp.getString("password", null);
			
			if (username != null && password != null) {
				if (httpController != null) {
					httpController.setDelegate(null);
					httpController = null;
				}
				
				httpController = new HTTPController(this, HTTPAction.DELETE);
				httpController.execute(new String[] { username, password, message.getMessageId()});
				
				// The row is removed locally as soon as the request is started, not when the
				// server answers.
				messages.remove(info.position);
				
				ArrayAdapter<MessageObject> arrayAdapter = new MessageArrayAdapter();
			    listView.setAdapter(arrayAdapter); 
			    
			} else {
				notLoggedIn();
				return false;
			}
	  }
	  // True is returned for both items, so choosing Cancel also counts as handled.
	  return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_messages_history, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		if (item.getItemId() == R.id.action_delete_all) {
			
			// deleteAll runs only from the positive button; the negative button just closes the
			// dialog.
			new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle("დასტური")
			.setMessage("ნამდვილად გსურთ ყველა შეტყობინების წაშლა?")
			.setPositiveButton("დიახ", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteAll();
					
				}
			})
			.setNegativeButton("არა", null)
			.show();
			ret = true;
		} else {
			// Other items go to the default handling.
			ret = super.onOptionsItemSelected(item);
		}
		
		return ret;
		
	}
	
	public void deleteAll() {
		// get stored credentials
		SharedPreferences sp = getSharedPreferences("ge.ogres.magtifun", MODE_PRIVATE);
		String username = sp.getString("username", null);
		String password = sp.getString("password", null);
				
		
		if (username != null && password != null) {
			
			// Ids are collected before the list is cleared, then joined with commas, e.g. ids "5"
			// and "9" become "5,9", and sent through the same DELETE action used for a single
			// message.
			ArrayList<String> messageIds = new ArrayList<String>();
			
			for (MessageObject message: messages) {
				messageIds.add(message.getMessageId());
			}
			
			// The list and adapter are emptied before the request starts, without waiting for the
			// server.
			messages = new ArrayList<MessageObject>();
			
			ArrayAdapter<MessageObject> arrayAdapter = new MessageArrayAdapter();
		    listView.setAdapter(arrayAdapter); 
			
			if (httpController != null) {
				httpController.setDelegate(null);
				httpController = null;
			}
			
			httpController = new HTTPController(this, HTTPAction.DELETE);
			httpController.execute(new String[] { username, password,  TextUtils.join(",", messageIds)});			
		} else {
			notLoggedIn();
		}
	}
	
	public void loggedIn() {
		// ignore
	}

	public void notLoggedIn() {
		// alert
		setControlsVisible(true);
        new AlertDialog.Builder(this).setTitle("Alert").setMessage("გთხოვთ გაიაროთ ავტორიზაცია").setNeutralButton("Ok", null).show();
	}

	public void messageSent(String message, String recipients) {
		// ignore
	}

	public void smsLeft(String leftSms) {
		// ignore
	}

	public void didFetchmessages(ArrayList<MessageObject> messages) {
		// Replaces the list with the server result; the old adapter still points at the old list,
		// so a new one is set.
		this.messages = messages;
		
	    ArrayAdapter<MessageObject> arrayAdapter = new MessageArrayAdapter();
	    listView.setAdapter(arrayAdapter); 
	    setControlsVisible(true);
	}
	
	/**
	 * True shows the list, enables the tabs and hides the loading label; false does the reverse,
	 * and is used to bracket a fetch.
	 */
	public void setControlsVisible(Boolean visible) {
		if (visible) {
			buttonFav.setEnabled(true);
			buttonRecent.setEnabled(true);
			listView.setVisibility(View.VISIBLE);
			textViewLoading.setVisibility(View.INVISIBLE);
		} else {
			buttonFav.setEnabled(false);
			buttonRecent.setEnabled(false);
			listView.setVisibility(View.INVISIBLE);
			textViewLoading.setVisibility(View.VISIBLE);
		}
	}
	
	public void errorOnHttp(String error) {
		// show some error
		setControlsVisible(true);
        new AlertDialog.Builder(this).setTitle("Alert").setMessage(error).setNeutralButton("Ok", null).show();
	}
	
	/**
	 * getView reads the activity's current messages field instead of the adapter's own item, so
	 * each time that field is replaced a new adapter must be set to keep the row count and row
	 * contents in step.
	 */
	private class MessageArrayAdapter extends ArrayAdapter<MessageObject> {
		
		public MessageArrayAdapter() {
			super(MessagesHistory.this, R.layout.message_row, messages);
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			View messageView = convertView;
			// Reuses a recycled row view when one is given and inflates one only otherwise.
			if (messageView == null) {
				messageView = getLayoutInflater().inflate(R.layout.message_row, parent, false);
			}
			
			MessageObject message = messages.get(position);
		
			TextView textViewMessage = (TextView)messageView.findViewById(R.id.textView_Message);
			textViewMessage.setText(message.getMessageText());
			
			TextView textViewNumber = (TextView)messageView.findViewById(R.id.textView_Number);
			textViewNumber.setText(message.getMessageRecipient());
			
			TextView textViewStatus = (TextView)messageView.findViewById(R.id.textView_Status);
			textViewStatus.setText(message.getMessageStatus());
			
			return messageView;
		}
	}
}
