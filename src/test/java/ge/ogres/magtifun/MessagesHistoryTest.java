/*
 * Tests MessagesHistory, the sent-messages screen, against the local SmsSite server. seedSite
 * fills nino's account with three messages, a phone-book name for 599111111 and a favourite mark
 * on the middle message. open can save the login first, picks the sent-messages menu item on
 * MainActivity, builds the started screen and runs the looper so the list request's answer is
 * applied. The tests read rows back through the list adapter, drive the long-press menu and the
 * delete-all dialog, and check every result against both the screen and the server's stored
 * messages.
 */
package ge.ogres.magtifun;

import static ge.ogres.magtifun.TestScreens.alert;
import static ge.ogres.magtifun.TestScreens.idle;
import static ge.ogres.magtifun.TestScreens.opened;
import static ge.ogres.magtifun.TestScreens.saveUser;
import static ge.ogres.magtifun.TestScreens.siteWithAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import sitestub.SmsSite;

@RunWith(RobolectricTestRunner.class)
public class MessagesHistoryTest {

	SmsSite site;
	MainActivity main;

	@Before
	public void seedSite() throws Exception {
		site = siteWithAccount();
		site.addToPhoneBook("nino", "599111111", "Nino");
		site.send("nino", "599111111", "first");
		site.send("nino", "MAGTI", "second");
		site.send("nino", "599222222", "third");
		// The server keeps messages newest first, so index 1 is "second", the message sent to
		// MAGTI.
		site.markFavourite("nino", site.messages("nino").get(1).id);
		main = (MainActivity) StartApp.launch(StartApp.launcher()).get();
	}

	@After
	public void stopSite() {
		site.stop();
	}

	private MessagesHistory open(boolean loggedIn) {
		if (loggedIn)
			saveUser(main);
		shadowOf(main).clickMenuItem(R.id.action_sent_messages);
		MessagesHistory history = opened(main, MessagesHistory.class);
		idle();
		return history;
	}

	private static String row(MessagesHistory history, int position, int field) {
		// A null convertView makes the adapter build a fresh row, so the fields can be read
		// without laying out the list.
		View row = history.listView.getAdapter().getView(position, null, history.listView);
		return ((TextView) row.findViewById(field)).getText().toString();
	}

	@Test
	public void recentListsEachMessageFromTheSite() {
		MessagesHistory history = open(true);
		assertEquals(3, history.listView.getAdapter().getCount());
		// Rows come newest first. MAGTI is not all digits, so the server marks it not delivered,
		// and 599111111 gets its phone-book name in brackets.
		String[][] expected = { { "third", "599222222", "Delivered" }, { "second", "MAGTI", "Not delivered" },
				{ "first", "599111111 (Nino)", "Delivered" } };
		for (int i = 0; i < 3; i++) {
			assertEquals(expected[i][0], row(history, i, R.id.textView_Message));
			assertEquals(expected[i][1], row(history, i, R.id.textView_Number));
			// The status must be a one- or two-digit day, a capitalised three-letter month, a
			// four-digit year and hour:minute, then " , " and the delivery status.
			assertTrue(row(history, i, R.id.textView_Status),
					row(history, i, R.id.textView_Status).matches("\\d{1,2} [A-Z][a-z]{2} \\d{4} \\d\\d:\\d\\d , " + expected[i][2]));
		}
		assertEquals(View.INVISIBLE, history.textViewLoading.getVisibility());
		assertTrue(history.buttonFav.isEnabled() && history.buttonRecent.isEnabled());
	}

	@Test
	public void favoritesListsOnlyTheSitesFavourites() {
		MessagesHistory history = open(true);
		history.buttonFav.performClick();
		idle();
		assertEquals(1, history.listView.getAdapter().getCount());
		assertEquals("second", row(history, 0, R.id.textView_Message));
		history.buttonRecent.performClick();
		idle();
		assertEquals(3, history.listView.getAdapter().getCount());
	}

	@Test
	public void withoutSavedUserAsksToLogIn() {
		MessagesHistory history = open(false);
		assertEquals("გთხოვთ გაიაროთ ავტორიზაცია", alert());
		assertTrue(history.buttonFav.isEnabled() && history.buttonRecent.isEnabled());
	}

	@Test
	public void siteErrorIsShownAndControlsComeBack() {
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the screen must show the connection alert, hide the loading label
		// and enable both tabs again.
		shadowOf(cm).setActiveNetworkInfo(null);
		MessagesHistory history = open(true);
		assertEquals("Check internet connection", alert());
		assertEquals(View.INVISIBLE, history.textViewLoading.getVisibility());
		assertTrue(history.buttonFav.isEnabled() && history.buttonRecent.isEnabled());
	}

	private void longPressThenChoose(MessagesHistory history, int position, int item) {
		// Lays out the rows so that getChildAt returns a view to long-press. The context menu then
		// appears as the latest alert dialog, and clickOnItem picks an item by index.
		shadowOf(history.listView).populateItems();
		history.listView.showContextMenuForChild(history.listView.getChildAt(position));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	@Test
	public void longPressDeletesOneMessage() {
		MessagesHistory history = open(true);
		// Item 1 leaves the list and the server unchanged. Item 0 deletes the row-1 message,
		// "second", from both, so "first" moves up to row 1.
		longPressThenChoose(history, 1, 1);
		assertEquals(3, history.listView.getAdapter().getCount());
		assertEquals(3, site.messages("nino").size());

		longPressThenChoose(history, 1, 0);
		assertEquals(2, history.listView.getAdapter().getCount());
		assertEquals("first", row(history, 1, R.id.textView_Message));
		assertEquals(2, site.messages("nino").size());
		for (SmsSite.Message message : site.messages("nino"))
			assertTrue(!message.text.equals("second"));
	}

	@Test
	public void deleteAllAsksThenEmptiesListAndSite() {
		MessagesHistory history = open(true);
		shadowOf(history).clickMenuItem(R.id.action_delete_all);
		// The negative button cancels without any request. Below, the positive button empties both
		// the list and the server.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(3, history.listView.getAdapter().getCount());
		assertEquals(3, site.messages("nino").size());

		shadowOf(history).clickMenuItem(R.id.action_delete_all);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, history.listView.getAdapter().getCount());
		assertTrue(site.messages("nino").isEmpty());
	}

	/**
	 * Builds MessagesHistory directly instead of from MainActivity, lets the recent list load,
	 * then switches to favourites, which holds only "second".
	 */
	private ActivityController<MessagesHistory> favoritesTab() {
		saveUser(main);
		ActivityController<MessagesHistory> controller = Robolectric.buildActivity(MessagesHistory.class).setup();
		idle();
		controller.get().buttonFav.performClick();
		idle();
		return controller;
	}

	@Test
	public void rotationOnEmptyFavoritesFetchesFavorites() {
		ActivityController<MessagesHistory> controller = favoritesTab();
		// Deleting row 0 empties the favourites list. The recreated screen must stay on
		// favourites, and the server now has none to return.
		longPressThenChoose(controller.get(), 0, 0);
		MessagesHistory rotated = controller.recreate().get();
		idle();
		assertTrue(rotated.showFavorites);
		assertEquals(0, rotated.listView.getAdapter().getCount());
	}

	@Test
	public void rotationKeepsListAndTabWithoutFetching() {
		ActivityController<MessagesHistory> controller = favoritesTab();
		// A second favourite added on the server after the list loaded tells a kept list (one row)
		// apart from a fresh fetch (two rows).
		site.markFavourite("nino", site.messages("nino").get(0).id);

		Bundle state = new Bundle();
		// Sending the saved Bundle through a Parcel and back means whatever the screen keeps must
		// survive real parcelling, not just sit in an in-memory Bundle.
		controller.saveInstanceState(state).pause().stop().destroy();
		Parcel parcel = Parcel.obtain();
		state.writeToParcel(parcel, 0);
		// Rewinds the parcel so that createFromParcel reads from the start.
		parcel.setDataPosition(0);
		MessagesHistory rotated = Robolectric.buildActivity(MessagesHistory.class)
				.setup(Bundle.CREATOR.createFromParcel(parcel)).get();
		assertTrue(rotated.showFavorites);
		assertEquals(1, rotated.listView.getAdapter().getCount());
		assertEquals("second", row(rotated, 0, R.id.textView_Message));
		assertTrue(rotated.buttonFav.isEnabled());
	}
}
