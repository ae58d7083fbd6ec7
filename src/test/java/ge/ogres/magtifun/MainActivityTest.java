/*
 * Drives MainActivity under Robolectric against the local SmsSite server. Before each test, launch
 * starts a fresh server with nino / secret and 10 SMS, and stopSite shuts it after the test. The
 * helpers use the screen's own widgets: add types a number and taps the add button, send fills
 * number and message, taps send and runs the main looper so the request's result reaches the
 * screen, and recipientsOnSite reads back what the server recorded. Each test then checks the
 * visible widgets, the alert text, the stored preferences or the server's message list.
 */
package ge.ogres.magtifun;

import static ge.ogres.magtifun.TestScreens.alert;
import static ge.ogres.magtifun.TestScreens.idle;
import static ge.ogres.magtifun.TestScreens.saveUser;
import static ge.ogres.magtifun.TestScreens.siteWithAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sitestub.SmsSite;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	SmsSite site;
	ActivityController<? extends Activity> controller;
	MainActivity main;
	SharedPreferences prefs;

	@Before
	public void launch() throws Exception {
		site = siteWithAccount();
		controller = StartApp.launch(StartApp.launcher());
		main = (MainActivity) controller.get();
		prefs = main.getSharedPreferences("ge.ogres.magtifun", Context.MODE_PRIVATE);
	}

	@After
	public void stopSite() {
		site.stop();
	}

	private void add(String number) {
		main.textFieldNumber.setText(number);
		main.addToNumbers.performClick();
	}

	private void send(String number, String message) {
		main.textFieldNumber.setText(number);
		main.textFieldMessage.setText(message);
		main.buttonSend.performClick();
		idle();
	}

	private List<String> recipientsOnSite() {
		List<String> recipients = new ArrayList<String>();
		for (SmsSite.Message message : site.messages("nino"))
			recipients.add(message.recipient);
		return recipients;
	}

	@Test
	public void launcherIntentOpensMainScreen() {
		int[] shown = { R.id.mainButtonSend, R.id.mainButtonSettings, R.id.mainButtonContacts,
				R.id.mainButtonAdd, R.id.mainTextFieldPhoneNumber, R.id.mainTextFieldMessage,
				R.id.mainTextViewResult, R.id.adView };
		for (int id : shown)
			assertTrue(main.getResources().getResourceEntryName(id), main.findViewById(id).isShown());
	}

	@Test
	public void addFillsTheFirstFreeSlotAndTapRemovesIt() {
		add("599-12-34-56");
		// Dashes are dropped, so 599-12-34-56 becomes 599123456, and the typed field is cleared
		// once the number moves into a slot.
		assertEquals("599123456", main.buttonNumber1.getText().toString());
		assertTrue(main.buttonNumber1.isShown());
		assertEquals("", main.textFieldNumber.getText().toString());
		add("599654321");
		assertEquals("599654321", main.buttonNumber2.getText().toString());

		main.buttonNumber1.performClick();
		assertFalse(main.buttonNumber1.isShown());
		// The slot freed by the tap is filled before the still-hidden slot 3.
		add("577111222");
		assertEquals("577111222", main.buttonNumber1.getText().toString());
		assertFalse(main.buttonNumber3.isShown());
	}

	@Test
	public void addRejectsAShortNumberAndAFourth() {
		// 59912 has only five digits and is refused.
		add("59912");
		assertEquals("Incorrect Number", alert());
		add("599111111");
		add("599222222");
		add("599333333");
		add("599444444");
		// After 599333333 all three slots are full, so the fourth add only alerts and leaves its
		// number in the field.
		assertEquals("Delete any number before adding a new one", alert());
		assertEquals("599444444", main.textFieldNumber.getText().toString());
	}

	@Test
	public void sendGoesToEachRecipientAndShowsTheSmsLeft() {
		saveUser(main);
		add("599111111");
		add("599222222");
		send("599333333", "გამარჯობა");
		// The server puts each new message at the head of its list, so this order is the reverse
		// of the send order: first 599333333 from the field, then slot 1, then slot 2.
		assertEquals(Arrays.asList("599222222", "599111111", "599333333"), recipientsOnSite());
		for (SmsSite.Message message : site.messages("nino"))
			assertEquals("გამარჯობა", message.text);
		// 10 SMS minus three recipients leaves 7.
		assertEquals("7", main.textViewResult.getText().toString());
		assertFalse(main.progressDialog.isShowing());
	}

	@Test
	public void sendShowsEachError() {
		send("", "hi");
		// With no slot filled and an empty field there is nothing to send.
		assertEquals("1 minimum number!", alert());
		send("599000000", "hi");
		// No login has been saved yet, and the test expects this internal error rather than a
		// login prompt.
		assertEquals("Application internal error(1).", alert());

		saveUser(main);
		add("599111111");
		add("599222222");
		add("599333333");
		send("599444444", "hi");
		// Three slots plus a typed number make four recipients, one over the limit.
		assertEquals("Max 3 numbers!", alert());

		// Replaces nino's account with a fresh one holding 2 SMS and no messages. Three slot
		// numbers exceed that, so the server's send refuses the whole batch before storing any
		// message.
		site.addAccount("nino", "secret", 2);
		send("", "hi");
		assertEquals("Not enough SMS left", alert());
		assertTrue(site.messages("nino").isEmpty());
		assertFalse(main.progressDialog.isShowing());
	}

	@Test
	public void sentMessagesAreCopiedToTheSmsProviderOnlyWithTheToggleOn() {
		saveUser(main);
		send("599111111", "one");
		// With saveMessages unset, nothing is written through the content resolver.
		assertTrue(shadowOf(main.getContentResolver()).getInsertStatements().isEmpty());

		// commit writes at once, so the next send already sees the toggle on.
		prefs.edit().putBoolean("saveMessages", true).commit();
		add("599222222");
		send("599333333", "two");
		List<InsertStatement> inserts = shadowOf(main.getContentResolver()).getInsertStatements();
		assertEquals(2, inserts.size());
		// The inserts follow the send order: the typed field first, then the slot.
		String[] addresses = { "599333333", "599222222" };
		for (int i = 0; i < 2; i++) {
			assertEquals(Uri.parse("content://sms/sent"), inserts.get(i).getUri());
			assertEquals(addresses[i], inserts.get(i).getContentValues().getAsString("address"));
			assertEquals("two <magtifun.ge>", inserts.get(i).getContentValues().getAsString("body"));
		}
	}

	/**
	 * Taps the contacts button, takes the ACTION_PICK intent the activity started for a result,
	 * and answers it with a contact URI whose cursor returns the given number. The URI ends in the
	 * number's length, so the two calls in pickedContactFillsTheNumber register different URIs
	 * with the shadow resolver.
	 */
	private void pickContact(String number) {
		main.contacts.performClick();
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri contact = Uri.parse("content://com.android.contacts/data/" + number.length());
		// Only what the lookup needs is overridden: moveToFirst reports a row, only Phone.NUMBER
		// has a column index, and close does nothing.
		shadowOf(main.getContentResolver()).setCursor(contact, new BaseCursor() {
			public boolean moveToFirst() {
				return true;
			}

			public int getColumnIndex(String column) {
				return Phone.NUMBER.equals(column) ? 0 : -1;
			}

			public String getString(int column) {
				return number;
			}

			public void close() {
			}
		});
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
	}

	@Test
	public void pickedContactFillsTheNumber() {
		pickContact("+995 (599) 12-34-56");
		// Every non-digit is dropped, including the plus sign, the brackets and the spaces: +995
		// (599) 12-34-56 gives 995599123456.
		assertEquals("995599123456", main.textFieldNumber.getText().toString());
		pickContact("12-34");
		// The short number is refused with an alert that quotes it unchanged, and the field keeps
		// the earlier number.
		assertEquals("Incorrect Number 12-34", alert());
		assertEquals("995599123456", main.textFieldNumber.getText().toString());
	}

	@Test
	public void sendToAndSendIntentsFillTheFields() throws Exception {
		// %2B is the URL-encoded plus sign, so the number is +995599123456 and the field gets only
		// its digits.
		Intent sendTo = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:%2B995599123456"));
		MainActivity fromDialer = (MainActivity) StartApp.launch(sendTo).get();
		assertEquals("995599123456", fromDialer.textFieldNumber.getText().toString());

		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared");
		MainActivity fromShare = (MainActivity) StartApp.launch(share).get();
		assertEquals("shared", fromShare.textFieldMessage.getText().toString());
	}

	@Test
	public void rotationKeepsSlotsLabelAndDialog() {
		saveUser(main);
		send("599111111", "one");
		add("599222222");
		add("599333333");
		main.buttonNumber1.performClick();
		// The executor discards each task, so this send never runs, posts no result, and leaves
		// the progress dialog up across the recreate.
		ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the next request is still under way
		main.buttonSend.performClick();

		controller.recreate();
		MainActivity rotated = (MainActivity) controller.get();
		// The slot emptied by the tap comes back INVISIBLE, not GONE, and slot 2 keeps its number.
		assertEquals(View.INVISIBLE, rotated.buttonNumber1.getVisibility());
		assertEquals(View.VISIBLE, rotated.buttonNumber2.getVisibility());
		assertEquals("599333333", rotated.buttonNumber2.getText().toString());
		assertEquals(View.INVISIBLE, rotated.buttonNumber3.getVisibility());
		// Only the first send of one SMS went through, so 10 - 1 = 9 is still shown.
		assertEquals("9", rotated.textViewResult.getText().toString());
		assertTrue(rotated.progressDialog.isShowing());
	}

	@Test
	public void keyboardShownHidesTheAdAndHiddenShowsIt() {
		// Copies the current configuration and flips only keyboardHidden. assertSame then shows
		// that the activity handles the change itself instead of being recreated.
		Configuration config = new Configuration(main.getResources().getConfiguration());
		config.keyboardHidden = Configuration.KEYBOARDHIDDEN_NO;
		controller.configurationChange(config);
		assertSame(main, controller.get());
		assertEquals(View.GONE, main.adView.getVisibility());

		config = new Configuration(config);
		config.keyboardHidden = Configuration.KEYBOARDHIDDEN_YES;
		controller.configurationChange(config);
		assertEquals(View.VISIBLE, main.adView.getVisibility());
	}
}
