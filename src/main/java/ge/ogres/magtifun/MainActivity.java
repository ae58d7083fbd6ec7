/*
 * Drives a single SMS-sending screen. The user types or picks a recipient, can park up to three
 * extra numbers on buttons, writes a message, and sends it through a shared static HTTPController,
 * which reports back through the HTTPControllerDelegate callbacks. Numbers are cut down to digits
 * and must be longer than eight digits to be used. The ad banner is hidden while the keyboard is
 * judged open, by comparing the gap below a bottom layout with a baseline measured at first window
 * focus. Parked numbers, dialog state and the result label survive recreation through the
 * instance-state bundle.
 */
package ge.ogres.magtifun;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements View.OnClickListener, HTTPControllerDelegate, ViewTreeObserver.OnGlobalLayoutListener {
	/**
	 * Passed with the contact picker so onActivityResult can recognise its reply.
	 */
	static final int PICK_CONTACT_REQUEST = 1; // The request code

	/**
	 * Static, so a request in flight outlives activity recreation; onPause detaches this activity
	 * as delegate and onResume reattaches it, so callbacks only reach a resumed screen.
	 */
	static HTTPController httpController;
	/**
	 * Bundle keys; BUTTON_NUMBER gets "1".."3" appended for visibility and "_text_1".."_text_3"
	 * for labels.
	 */
	static String DIALOG_IS_SHOWING = "dialogIsShowing";
	static String BUTTON_NUMBER = "buttonNumber";
	static String MESSAGES_LEFT_LABEL = "messagesLeftLabel";

	Button buttonNumber1;
	Button buttonNumber2;
	Button buttonNumber3;
	EditText textFieldNumber;
	EditText textFieldMessage;
	Button buttonSend;
	Button buttonSettings;
	Button contacts;
	Button addToNumbers;
	ProgressDialog progressDialog;
	TextView textViewResult;
	AdView adView;
	LinearLayout linearBottom;
	
	/**
	 * Baseline gap below linearBottom, set once in onWindowFocusChanged; being static, it is
	 * measured once per process and kept across rotations, and onGlobalLayout does nothing until
	 * the flag is set.
	 */
	static Boolean alreadyCalculatedStaticBottom = false;
	static Integer calculatedStaticBottom = 0;

	@Override
	public void onGlobalLayout() {
		if(alreadyCalculatedStaticBottom) {
			View activityRootView = getWindow().getDecorView().findViewById(
					android.R.id.content);
			// Gap between the bottom of linearBottom and the bottom of the root view. Example:
			// root 1000, top 50, bottom 850 gives 100 as baseline; if the content shrinks so
			// bottom is 450, the gap is 500.
			int diff = activityRootView.getRootView().getHeight()
					- (activityRootView.getTop() + linearBottom.getBottom());
			
			// Any growth past the baseline is taken as the keyboard being open, so 500 > 100 hides
			// the banner.
			if(diff > calculatedStaticBottom){
				adViewShouldBeVisible(false);
			} else {
				adViewShouldBeVisible(true);
			}			
		}
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DummyAsyncTask dummyAsyncTask = new DummyAsyncTask();
		setContentView(R.layout.activity_main);
		adView = (AdView) this.findViewById(R.id.adView);
        // The listed hashed device IDs receive test ads rather than live ones.
        AdRequest adRequest = new AdRequest.Builder()
        	.addTestDevice("A2300B0B5E9EE517617B237B493EDA3A")
        	.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
        	.build();
        adView.loadAd(adRequest);
		
		
		buttonNumber1 = (Button) findViewById(R.id.mainButtonNumber1);
		buttonNumber2 = (Button) findViewById(R.id.mainButtonNumber2);
		buttonNumber3 = (Button) findViewById(R.id.mainButtonNumber3);
		textFieldNumber = (EditText) findViewById(R.id.mainTextFieldPhoneNumber);
		textFieldMessage = (EditText) findViewById(R.id.mainTextFieldMessage);
		buttonSend = (Button) findViewById(R.id.mainButtonSend);
		buttonSettings = (Button) findViewById(R.id.mainButtonSettings);
		contacts = (Button) findViewById(R.id.mainButtonContacts);
		addToNumbers = (Button) findViewById(R.id.mainButtonAdd);
		textViewResult = (TextView) findViewById(R.id.mainTextViewResult);
		this.linearBottom = (LinearLayout) findViewById(R.id.linearLayout5);
		
		buttonNumber1.setOnClickListener(this);
		buttonNumber2.setOnClickListener(this);
		buttonNumber3.setOnClickListener(this);
		buttonSend.setOnClickListener(this);
		buttonSettings.setOnClickListener(this);
		contacts.setOnClickListener(this);
		addToNumbers.setOnClickListener(this);

		// One dialog reused for every send; sendSms and loggedIn change its message, and
		// notLoggedIn, smsLeft and errorOnHttp dismiss it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle("Please Wait");
		progressDialog.setMessage("Loading ... ");
		
		View activityRootView = getWindow().getDecorView().findViewById(
				android.R.id.content);
		
		// Added here and again in onResume, and removed in onPause.
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				this);
		
		// Fills the fields when another app launches this screen to send to a number or to share
		// text.
		processIntentData(getIntent());
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Second route to the banner toggle, keyed on keyboardHidden; KEYBOARDHIDDEN_UNDEFINED
		// leaves the banner as it is.
		if(newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_NO){
			adViewShouldBeVisible(false);
		}else if(newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_YES){
			adViewShouldBeVisible(true);
		}
	}
	
	/**
	 * GONE rather than INVISIBLE, so the banner gives its space back to the layout.
	 */
	public void adViewShouldBeVisible(Boolean visible){
		if(visible){
			this.adView.setVisibility(View.VISIBLE);
		}else{
			this.adView.setVisibility(View.GONE);
		}
	}
	
	private void processIntentData(Intent intent) {
		if(intent != null){
			if(Intent.ACTION_SENDTO.equals(intent.getAction())){
				// The data is a URI string that is decoded and then stripped to digits;
				// "smsto:%2B995%20555123456" becomes "995555123456". With eight or fewer digits,
				// sanityzeNumber returns null and the field is set to empty.
				String resultString = intent.getDataString();
				try {
					resultString = URLDecoder.decode(resultString, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					return;
				}
				resultString = sanityzeNumber(resultString);
				textFieldNumber.setText(resultString);
			}else if(Intent.ACTION_SEND.equals(intent.getAction()) && "text/plain".equals(intent.getType())){
		        String string = intent.getStringExtra(Intent.EXTRA_TEXT);
		        this.textFieldMessage.setText(string);
		    }
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatches by comparing view ids, so the buttons must have distinct ids.
		if (v.getId() == buttonNumber1.getId()) {
			buttonNumberClicked(buttonNumber1);
		} else if (v.getId() == buttonNumber2.getId()) {
			buttonNumberClicked(buttonNumber2);
		} else if (v.getId() == buttonNumber3.getId()) {
			buttonNumberClicked(buttonNumber3);
		} else if (v.getId() == buttonSend.getId()) {
			sendSms();
		} else if (v.getId() == buttonSettings.getId()) {
			Intent i = new Intent(this, Settings.class);
			startActivity(i);
		} else if (v.getId() == contacts.getId()) {
			Intent pickContactIntent = new Intent(Intent.ACTION_PICK,
					ContactsContract.Contacts.CONTENT_URI);
			// The phone content type makes the picker return a phone data row, which
			// onActivityResult queries for Phone.NUMBER.
			pickContactIntent.setType(Phone.CONTENT_TYPE); // Show user only
															// contacts w/
															// phone numbers
			startActivityForResult(pickContactIntent,
					MainActivity.PICK_CONTACT_REQUEST);
		} else if (v.getId() == addToNumbers.getId()) {
			addNumber();
		} else {
			Log.d("magtifun", "Clicked on unimplemented clickmethod");

		}
	}

	/**
	 * Empty text makes sendSms skip this slot through its length check, and INVISIBLE makes
	 * isShown false so addNumber can reuse the slot while the layout keeps its place.
	 */
	private void buttonNumberClicked(Button button) {
		button.setVisibility(View.INVISIBLE);
		button.setText("");
	}

	/**
	 * Parks the number in the first slot that is not shown, checking 1, then 2, then 3; a number
	 * of eight or fewer digits raises an alert and leaves the field as typed.
	 */
	private void addNumber() {
		String number = sanityzeNumber(textFieldNumber.getText().toString());
		if (number == null) {
			getAlert("Incorrect Number");
		} else if (!buttonNumber1.isShown()) {
			buttonNumber1.setText(number);
			buttonNumber1.setVisibility(View.VISIBLE);
			textFieldNumber.setText("");
		} else if (!buttonNumber2.isShown()) {
			buttonNumber2.setText(number);
			buttonNumber2.setVisibility(View.VISIBLE);
			textFieldNumber.setText("");
		} else if (!buttonNumber3.isShown()) {
			buttonNumber3.setText(number);
			buttonNumber3.setVisibility(View.VISIBLE);
			textFieldNumber.setText("");
		} else {
			getAlert("Delete any number before adding a new one");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick returns null data or a code other than RESULT_OK, and either one leaves
		// the number field untouched.
		if (data != null) {
			if (requestCode == PICK_CONTACT_REQUEST) {
				if (resultCode == RESULT_OK) {
					// Get the URI that points to the selected contact
					Uri contactUri = data.getData();
					if (contactUri != null) {
						// We only need the NUMBER column, because there will be
						// only one row in the result
						String[] projection = { Phone.NUMBER };

						// Perform the query on the contact to get the NUMBER
						// column
						// We don't need a selection or sort order (there's only
						// one result for the given URI)
						Cursor cursor = getContentResolver().query(contactUri,
								projection, null, null, null);
						if (cursor != null) {
							cursor.moveToFirst();

							// Retrieve the phone number from the NUMBER column
							int column = cursor
									.getColumnIndex(Phone.NUMBER);
							String number = cursor.getString(column);
							if (number != null) {
								// The picked number is stored as digits only; "+995 555-12-34-56"
								// becomes "995555123456".
								String sanitNumber = sanityzeNumber(number);
								if (sanitNumber == null) {
									getAlert("Incorrect Number " + number);
								} else {
									textFieldNumber.setText(sanitNumber);
								}
							}
							cursor.close();
						}
					}
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Reads the keys written by onSaveInstanceState; the stored ints are the View visibility
		// constants and are applied directly.
		if (savedInstanceState.getBoolean(MainActivity.DIALOG_IS_SHOWING))
			progressDialog.show();
		else
			progressDialog.dismiss();
		buttonNumber1.setVisibility(savedInstanceState
				.getInt(MainActivity.BUTTON_NUMBER + "1"));
		buttonNumber2.setVisibility(savedInstanceState
				.getInt(MainActivity.BUTTON_NUMBER + "2"));
		buttonNumber3.setVisibility(savedInstanceState
				.getInt(MainActivity.BUTTON_NUMBER + "3"));

		buttonNumber1
				.setText(savedInstanceState.getString(MainActivity.BUTTON_NUMBER
						+ "_text_1"));
		buttonNumber2
				.setText(savedInstanceState.getString(MainActivity.BUTTON_NUMBER
						+ "_text_2"));
		buttonNumber3
				.setText(savedInstanceState.getString(MainActivity.BUTTON_NUMBER
						+ "_text_3"));

		// Restores the label last set by smsLeft.
		textViewResult
				.setText(savedInstanceState
						.getString(MainActivity.MESSAGES_LEFT_LABEL));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(MainActivity.DIALOG_IS_SHOWING,
				progressDialog.isShowing());
		outState.putInt(BUTTON_NUMBER + "1", buttonNumber1.getVisibility());
		outState.putInt(BUTTON_NUMBER + "2", buttonNumber2.getVisibility());
		outState.putInt(BUTTON_NUMBER + "3", buttonNumber3.getVisibility());

		outState.putString(BUTTON_NUMBER + "_text_1", buttonNumber1.getText()
				.toString());
		outState.putString(BUTTON_NUMBER + "_text_2", buttonNumber2.getText()
				.toString());
		outState.putString(BUTTON_NUMBER + "_text_3", buttonNumber3.getText()
				.toString());

		outState.putString(MESSAGES_LEFT_LABEL, textViewResult.getText()
				.toString());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissed here so the dialog's window does not outlive the activity.
		progressDialog.dismiss();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Detached so callbacks from a running request do not touch a paused screen.
		if (MainActivity.httpController != null)
			MainActivity.httpController.setDelegate(null);
		
		View activityRootView = getWindow().getDecorView().findViewById(
				android.R.id.content);
		
		// removeOnGlobalLayoutListener does not exist before API 16, so NoSuchMethodError falls
		// back to the older removeGlobalOnLayoutListener name.
		try{
			activityRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		}catch(NoSuchMethodError e){
			try{
				activityRootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}catch(Exception e1){
				
			}
		}
		
		
	}

	@Override
	protected void onResume() {
		
		super.onResume();
		if (MainActivity.httpController != null)
			MainActivity.httpController.setDelegate(this);
		
		View activityRootView = getWindow().getDecorView().findViewById(
				android.R.id.content);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				this);
		
	}

	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// Runs only on the first focus change; the gap at that moment becomes the baseline that
		// onGlobalLayout compares against.
		if(!alreadyCalculatedStaticBottom){
			alreadyCalculatedStaticBottom = true;
			View activityRootView = getWindow().getDecorView().findViewById(
					android.R.id.content);
			calculatedStaticBottom = activityRootView.getRootView().getHeight() - (activityRootView.getTop() + linearBottom.getBottom());
		}
	}
	
	
	private void sendSms() {
		progressDialog.setMessage("Loading ...");
		progressDialog.show();
		SharedPreferences pref = getSharedPreferences(
				"ge.ogres.magtifun", Context.MODE_PRIVATE);
		// Empty strings are used when no credentials are stored.
		String name = pref.getString("username", "");
		String password = pref.getString("password", "");
		String msg = this.textFieldMessage.getText().toString();
		String number = this.textFieldNumber.getText().toString();
		String no1 = this.buttonNumber1.getText().toString();
		String no2 = this.buttonNumber2.getText().toString();
		String no3 = this.buttonNumber3.getText().toString();

		List<String> numbers = new ArrayList<String>();
		// Counts only entries longer than eight characters; the typed field is not sanitized here,
		// so its text goes out as entered, while parked numbers are already digits only.
		if (number.length() > 8) {
			numbers.add(number);
		}
		if (no1.length() > 8) {
			numbers.add(no1);
		}
		if (no2.length() > 8) {
			numbers.add(no2);
		}
		if (no3.length() > 8) {
			numbers.add(no3);
		}

		if (numbers.isEmpty()) {
			errorOnHttp("1 minimum number!");
		} else if (numbers.size() > 3) {
			errorOnHttp("Max 3 numbers!");
		} else {
			// Joins with commas, e.g. "599111222,599333444"; messageSent splits on the same comma.
			String numbersString = numbers.get(0);
			for (int i = 1; i < numbers.size(); i++) {
				numbersString += "," + numbers.get(i);
			}

			// The old controller is detached first, so any late callbacks from it are dropped
			// before it is replaced.
			if (MainActivity.httpController != null) {
				MainActivity.httpController.setDelegate(null);
				MainActivity.httpController = null;
			}
			MainActivity.httpController = new HTTPController(this,
					HTTPAction.SEND);
			// Passes name, password, message and numbers, in that order.
			MainActivity.httpController.execute(name, password, msg,
					numbersString);
		}
	}

	@Override
	public void loggedIn() {
		// Intermediate step; the dialog stays open until smsLeft, notLoggedIn or errorOnHttp.
		progressDialog.setMessage("Logged in,Sending ...");
	}

	@Override
	public void notLoggedIn() {
		progressDialog.dismiss();
		getAlert("Please log in");
	}

	@Override
	public void messageSent(String msg, String numbersStr) {
		// The dialog stays up; smsLeft dismisses it.
		progressDialog.setMessage("Message has been sent");
		SharedPreferences prefs = getSharedPreferences("ge.ogres.magtifun", Context.MODE_PRIVATE);
		boolean saveMessages = prefs.getBoolean("saveMessages", false);
		
		// With the saveMessages preference on, writes one row per recipient into the system
		// sent-SMS provider, with a suffix added to the body; failed inserts are swallowed so the
		// send flow is not interrupted.
		if(saveMessages){
			String[] numbers = numbersStr.split(",");
			msg = msg + " <magtifun.ge>";
			
			for(String number:numbers){
				ContentValues values = new ContentValues();  
				values.put("address", number); // phone number to send
				values.put("body", msg);
				try{ 
					getContentResolver().insert(Uri.parse("content://sms/sent"), values);  
				}catch(Exception e){
					
				}
			}
		}
	
	}

	@Override
	public void didFetchmessages(ArrayList messages) {
		// The message list is not used on this screen.
		return;
	}

	@Override
	public void smsLeft(String labelText) {
		// Final callback of a send; closes the dialog and shows the label text, which
		// onSaveInstanceState keeps.
		progressDialog.dismiss();
		textViewResult.setText(labelText);
	}

	private void getAlert(String message) {
		new AlertDialog.Builder(this).setTitle("Alert").setMessage(message)
				.setNeutralButton("Ok", null).show();
	}

	@Override
	public void errorOnHttp(String error) {
		progressDialog.dismiss();
		getAlert(error);
	}

	private String sanityzeNumber(String number) {
		// Drops every non-digit; "+995 (555) 12-34-56" gives "99555123456", which has 11 digits
		// and is returned, while "555 123" gives 6 digits and returns null.
		String newNumber = number.replaceAll("[^\\d]", "");
		return newNumber.length() > 8 ? newNumber : null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		// Only the sent-messages item is handled here; any other item goes to the superclass.
		if(item.getItemId() == R.id.action_sent_messages){
			Intent i = new Intent(this, MessagesHistory.class);
			startActivity(i);
			processed = true;
		}else{
			processed = super.onOptionsItemSelected(item);
		}
	    

		return processed;
	}
	
	
	public class DummyAsyncTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}
		
	}
}
