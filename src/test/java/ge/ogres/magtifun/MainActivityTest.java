package ge.ogres.magtifun;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launcherIntentOpensMainScreen() throws Exception {
		Activity activity = StartApp.launch();
		assertTrue(activity instanceof MainActivity);
		int[] shown = { R.id.mainButtonSend, R.id.mainButtonSettings, R.id.mainButtonContacts,
				R.id.mainButtonAdd, R.id.mainTextFieldPhoneNumber, R.id.mainTextFieldMessage,
				R.id.mainTextViewResult, R.id.adView };
		for (int id : shown)
			assertTrue(activity.getResources().getResourceEntryName(id), activity.findViewById(id).isShown());
	}
}
