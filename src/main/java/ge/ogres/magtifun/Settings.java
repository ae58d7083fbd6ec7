/*
 * Lets the user log in with a username and password, saves them to the shared preferences file
 * that MessagesHistory reads, clears them, and switches the saveMessages preference. Login starts
 * an HTTPController LOGIN task; the typed values wait in currentUsername and currentPassword and
 * are written to preferences only when the loggedIn callback arrives. A spinner dialog covers the
 * request and is dismissed by each result callback. Its visibility and the pending values go
 * through the saved state, so a recreated activity shows the spinner again and can still save on
 * success, with the delegate moved by onPause and onResume.
 */
package ge.ogres.magtifun;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ToggleButton;

import java.util.ArrayList;

public class Settings extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, HTTPControllerDelegate {
	
	Button buttonLogin;
	Button buttonClear;
	
	EditText textUsername;
	EditText textPassword;
	
	ToggleButton saveSentMessages;
	
	/**
	 * Values of the last login attempt; loggedIn stores them in preferences.
	 */
	String currentUsername;
	String currentPassword;
	
	static HTTPController httpController;
	ProgressDialog progressDialog;
	
	static String DIALOG_IS_SHOWING = "dialogIsShowing";
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.settings);
		
		buttonLogin = (Button)findViewById(R.id.settingsButtonLogin);
		buttonClear = (Button)findViewById(R.id.settingsButtonClear);
		textUsername = (EditText)findViewById(R.id.settingsTextFieldUsername);
		textPassword = (EditText)findViewById(R.id.settingsTextFieldPassword);
		saveSentMessages = (ToggleButton)findViewById(R.id.settingsToggleSaveMessages);
		
		buttonLogin.setOnClickListener(this);
		buttonClear.setOnClickListener(this);
		saveSentMessages.setOnCheckedChangeListener(this);
		
		SharedPreferences sp = getSharedPreferences("ge.ogres.magtifun", MODE_PRIVATE);

		String username = sp.getString("username", null);
		
		// A stored username means a saved user exists: the Clear button shows and the toggle loads
		// its stored value; otherwise the toggle keeps its layout default.
		if (username != null) {
			textUsername.setText(username);
			String password = sp.getString("password", "");
			textPassword.setText(password);
			buttonClear.setVisibility(View.VISIBLE);
			saveSentMessages.setChecked(sp.getBoolean("saveMessages", false));
		} else {
			buttonClear.setVisibility(View.INVISIBLE);
		}
		
		// Built once per instance; login shows it, and the result callbacks and onDestroy dismiss
		// it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle("Please Wait");
		progressDialog.setMessage("Loading ... ");
	}
	
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);	
		
	    // Shows the spinner again if a login was running when the state was saved; the result
	    // reaches this instance once onResume attaches it as delegate.
	    if (savedInstanceState.getBoolean(DIALOG_IS_SHOWING)) {  
	    	progressDialog.show();
	    } else {
	    	progressDialog.dismiss();
	    }
	    currentUsername = savedInstanceState.getString("currentUsername");
	    currentPassword = savedInstanceState.getString("currentPassword");
	    
    }
    
	@Override
	protected void onSaveInstanceState(Bundle outState) {
       super.onSaveInstanceState(outState);
       outState.putBoolean(DIALOG_IS_SHOWING, progressDialog.isShowing());
       outState.putString("currentUsername", currentUsername);
       outState.putString("currentPassword", currentPassword);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		progressDialog.dismiss();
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

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView.getId() == saveSentMessages.getId()) {
			SharedPreferences settings = getSharedPreferences("ge.ogres.magtifun", MODE_PRIVATE);
		    SharedPreferences.Editor editor = settings.edit();
		    editor.putBoolean("saveMessages", isChecked);
		    // commit writes the change at once, so other screens read the new value right away.
		    editor.commit();
		}
	}

	public void onClick(View v) {
		if (v.getId() == buttonLogin.getId()) {
			login();
		} else if (v.getId() == buttonClear.getId()) {
			clearSavedUser();
		}
		
	}
	
	private void login() {
		
		// The spinner is shown first and stays up until loggedIn, notLoggedIn or errorOnHttp
		// dismisses it.
		progressDialog.show();
		
		String username = textUsername.getText().toString();
		String password = textPassword.getText().toString();
		
		if (httpController != null) {
			httpController.setDelegate(null);
			httpController = null;
		}
		httpController = new HTTPController(this, HTTPAction.LOGIN);
		httpController.execute(new String[] { username, password });
		
		// Kept so loggedIn can store exactly the values that were sent.
		currentUsername = username;
		currentPassword = password;
	}
	
	private void clearSavedUser() {
		SharedPreferences settings = getSharedPreferences("ge.ogres.magtifun", MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    // Putting null removes these keys, so later reads return their null default, which
	    // MessagesHistory treats as not logged in.
	    editor.putString("username", null);
	    editor.putString("password", null);
	    editor.commit();
	    
	    textUsername.setText("");
		textPassword.setText("");
		
		getAlert("Logged Out");
		buttonClear.setVisibility(View.INVISIBLE);
	}
	
	public void didFetchmessages(ArrayList messages) {
		// ignore
	}

	public void errorOnHttp(String error) {
		progressDialog.dismiss();
		getAlert(error);
	}

	public void loggedIn() {
		progressDialog.dismiss();
		// Credentials are written only after the server accepts them; a failed attempt leaves the
		// stored user unchanged.
		getAlert("Logged In");
		
		SharedPreferences settings = getSharedPreferences("ge.ogres.magtifun", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("username", currentUsername);
		editor.putString("password", currentPassword);
		editor.commit();
		buttonClear.setVisibility(View.VISIBLE);
	}

	public void notLoggedIn() {
		progressDialog.dismiss();
		getAlert("Incorrect Username/Password");
	}

	public void messageSent(String message, String recipients) {
		// ignore
	}

	public void smsLeft(String leftSms) {
		// ignore
	}
	
	private void getAlert(String message) {
		// Shows a simple dialog titled Alert with the given text and an Ok button that only closes
		// it.
		new AlertDialog.Builder(this).setTitle("Alert").setMessage(message).setNeutralButton("Ok", null).show();
	}
	

}
