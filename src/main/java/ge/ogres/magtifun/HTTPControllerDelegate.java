/*
 * Callbacks that HTTPController calls on the UI thread, one for each progress ID it publishes.
 */
package ge.ogres.magtifun;

import java.util.ArrayList;

public interface HTTPControllerDelegate
{
    public void errorOnHttp(String errorMessage);
    public void messageSent(String messegeText, String recipients);
    public void loggedIn();
    public void notLoggedIn();
    public void smsLeft(String smsLeft);
    public void didFetchmessages(ArrayList<MessageObject> messages);
}
