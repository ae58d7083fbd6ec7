/*
 * Runs one HTTP action against the SMS website on a background thread by scraping its HTML pages,
 * and reports the outcome to a delegate on the UI thread. doInBackground picks the flow from the
 * HTTPAction given at construction. Every flow first logs in: it fetches the login page for a
 * session cookie and form token, posts the credentials, and reuses that cookie for later requests.
 * Helpers pass HTTPResult values between each other. Outcomes are published as string arrays whose
 * first element is a progress ID, which onProgressUpdate maps to a delegate method. Fetched
 * history is handed across threads through the fetchedMessages field.
 */
package ge.ogres.magtifun;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

/**
 * Parameters are the strings for the chosen action, progress values are string arrays led by a
 * progress ID, and no final result is produced.
 */
public class HTTPController extends AsyncTask<String, String, Void>
{

    // types of objects
    private class SessionDataStorage
    {
        /**
         * Token read from the login form; it must go back with the credentials in the login POST.
         */
        String    csrfToken;
        /**
         * Whole value of the first Set-Cookie header of the login page, sent unchanged as the
         * Cookie header of later requests.
         */
        String    sessionCookie;

        SessionDataStorage(String token, String cookie)
        {
            csrfToken = token;
            sessionCookie = cookie;
        }
    }

    // url variable
    public static String                    URL_MAIN_PAGE         = "https://www.magtifun.ge/index.php?page=11&lang=ge";
    /**
     * Fetched with the session cookie both to read the send-form token and to read the remaining
     * message count.
     */
    public static String                    HOME_URL              = "https://www.magtifun.ge/index.php?page=2&lang=ge";
    /**
     * Same address as URL_MAIN_PAGE: the page is fetched for its token and then posted to for the
     * login itself.
     */
    public static String                    LOGIN_URL             = "https://www.magtifun.ge/index.php?page=11&lang=ge";
    public static String                    SEND_URL              = "https://www.magtifun.ge/scripts/sms_send.php";
    public static String                    MESSAGES_URL          = "https://www.magtifun.ge/index.php?page=10&lang=ge";
    public static String                    DELETE_URL            = "https://www.magtifun.ge/scripts/delete_message.php";

    /**
     * Progress IDs go first in every publishProgress call and are matched with contentEquals in
     * onProgressUpdate; SENT carries message and recipients, and SMS_LEFT and ERROR carry one
     * extra string.
     */
    public static String                    LOGGED_IN             = "loggedin";
    public static String                    NOT_LOGGED_IN         = "notloggedin";
    public static String                    SENT                  = "sent";
    public static String                    SMS_LEFT              = "smsleft";
    public static String                    ERROR                 = "error";
    public static String                    FETCHED_HIST          = "fetchedhist";

    private HTTPAction                      action;
    /**
     * One client per task; doInBackground shuts its connection manager down when it finishes, so
     * it is not reused.
     */
    private HttpClient                      client               = new DefaultHttpClient();
    private HTTPControllerDelegate          delegate;
    /**
     * Written on the background thread just before FETCHED_HIST is published, then read and
     * cleared on the UI thread.
     */
    private ArrayList<MessageObject>        fetchedMessages;

    // regex
    private static Pattern  csrfLoginFormPattern   = Pattern.compile("action=\"index.php\\?page=11&lang=ge.*?name=\"csrf_token\" value=\"(.*?)\"", Pattern.DOTALL);
    /**
     * Finds the token in the form whose submit handler calls sms_check, which is the send form on
     * the home page.
     */
    private static Pattern  csrfMessageFormPattern = Pattern.compile("sms_check\\(\\); return false;\">.*?name=\"csrf_token\" value=\"(.*?)\"", Pattern.DOTALL);
    /**
     * Without DOTALL, the span with the remaining count must open and close on one line to match.
     */
    private static Pattern  messagesLeftPattern    = Pattern.compile("<span class=\"xxlarge dark english\">(.*?)</span>");


    /**
     * The delegate must also be an Activity, because isNetworkAvailable casts it to get the
     * connectivity service.
     */
    HTTPController(HTTPControllerDelegate delegate, HTTPAction action)
    {
        this.delegate = delegate;
        this.action = action;
    }

    /**
     * Any exception, such as a delegate that is not an Activity or a null delegate, leaves the
     * result false, which doInBackground reports as a connection error.
     */
    private boolean isNetworkAvailable()
    {
        boolean isAvailable = false;
        try
        {
            ConnectivityManager connectivityManager = (ConnectivityManager) ((Activity) delegate)
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected())
                isAvailable = true;
        }
        catch (Exception e)
        {

        }
        return isAvailable;
    }

    @Override
    protected Void doInBackground(String... params)
    {
        // This early return happens before the try block, so the shutdown at the end of the method
        // does not run on this path.
        if (!isNetworkAvailable())
        {
            publishProgress(ERROR, "Check internet connection");
            return null;
        }
        try
        {

            switch (action)
            {
                case LOGIN:
                {
                    // first fetch the session cookie and login token
                    // then use user and pass to login
                    HTTPResult<String> loginCookie = getLoginCookieWithUserAndPass(params[0], params[1]);
                    // Every login failure, network errors included, ends up as NOT_LOGGED_IN, and
                    // its error message is dropped.
                    if (loginCookie.isSuccess())
                        publishProgress(LOGGED_IN);
                    else
                        publishProgress(NOT_LOGGED_IN);
                    break;
                }
                case SEND:
                {
                    // first login using the user and pass
                    // then get the messages token using login cookie
                    // then send message with given credentials
                    // then get messages left after send
                    HTTPResult<String> messagesLeft = sendMessage(params[0],
                                                                       params[1],
                                                                       params[2],
                                                                       params[3]);
                    // On success the result is the remaining count scraped from the home page
                    // after sending.
                    if (messagesLeft.isSuccess())
                        publishProgress(SMS_LEFT, messagesLeft.getResult());
                    else
                        publishProgress(ERROR, messagesLeft.getErrorMessage());
                    break;
                }
                case FETCH_HISTORY:
                {
                    // Log in and get messages (Sent)
                    HTTPResult<ArrayList<MessageObject>> sentMessages = getSentMessages(params[0],
                                                                                        params[1],
                                                                                        params[2]);
                    if (sentMessages.isSuccess())
                    {
                        // The list cannot travel in the String progress values, so it is parked in
                        // the field for onProgressUpdate.
                        fetchedMessages = sentMessages.getResult();
                        publishProgress(FETCHED_HIST);
                    }
                    else
                        publishProgress(ERROR, sentMessages.getErrorMessage());
                    break;
                }
                case DELETE:
                {
                    // For example "12,34" becomes two IDs; deleteMessageWithIds publishes its own
                    // errors, and nothing is published when a delete succeeds.
                    deleteMessageWithIds(params[0],
                                         params[1],
                                         params[2].split(","));
                    break;
                }
                default:
                    break;

            }
        }
        catch (Exception e)
        {
            // Parsing and I/O failures from every flow land here; getLocalizedMessage can be null,
            // and the delegate then gets null.
            publishProgress(ERROR, e.getLocalizedMessage());
        }
        // Reached after normal completion and after a caught exception.
        client.getConnectionManager().shutdown();

        return null;
    }

    @Override
    protected void onProgressUpdate(String... values)
    {
        // Runs on the UI thread. With a null delegate, updates are dropped, and a FETCHED_HIST
        // list then stays in the field.
        super.onProgressUpdate(values);
        if (delegate != null)
        {
            String progressID = values[0];
            // call delegate method
            if (progressID.contentEquals(LOGGED_IN))
                delegate.loggedIn();
            else if (progressID.contentEquals(NOT_LOGGED_IN))
                delegate.notLoggedIn();
            else if (progressID.contentEquals(SENT))
                delegate.messageSent(values[1], values[2]);
            else if (progressID.contentEquals(SMS_LEFT))
                delegate.smsLeft(values[1]);
            else if (progressID.contentEquals(ERROR))
                delegate.errorOnHttp(values[1]);
            else if (progressID.contentEquals(FETCHED_HIST))
            {
                delegate.didFetchmessages(fetchedMessages);
                // Cleared after handoff so the list is delivered only once.
                fetchedMessages = null;
            }
        }
    }

    /**
     * Performs the login in two requests: getLoginCSRF supplies cookie and token, then the form is
     * posted. On success it returns the cookie from the first request, which every later flow
     * sends as its session.
     */
    private HTTPResult<String> getLoginCookieWithUserAndPass(String user, String pass) throws Exception
    {
        HTTPResult<SessionDataStorage> sessionDataResult = getLoginCSRF();
        if (!sessionDataResult.isSuccess())
            return HTTPResult.failure(sessionDataResult.getErrorMessage());
        HttpPost post = new HttpPost(LOGIN_URL);

        // add form data
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("act", "1"));
        nameValuePairs.add(new BasicNameValuePair("user", user));
        nameValuePairs.add(new BasicNameValuePair("password", pass));
        // Without this token taken from the same page load, the form post does not carry a
        // matching token.
        nameValuePairs.add(new BasicNameValuePair("csrf_token", sessionDataResult.getResult().csrfToken));

        post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
        // Ties the post to the session in which the token was issued.
        post.setHeader("Cookie", sessionDataResult.getResult().sessionCookie);

        HttpResponse response = client.execute(post);
        StatusLine statusLine = response.getStatusLine();

        if (statusLine.getStatusCode() != HttpStatus.SC_OK)
            return HTTPResult.failure("Network error.");

        byte[] pageContentData = EntityUtils.toByteArray(response.getEntity());

        String pageContent = new String(pageContentData, HTTP.UTF_8);
        // The site answers a login with a normal page, so success is judged by text that appears
        // on the logged-in page.
        if (pageContent.contains("Sent Messages")) // if success on login;
            return HTTPResult.success(sessionDataResult.getResult().sessionCookie);

        // else login failed;
        return HTTPResult.failure("Application internal error(1).");

    }

    /**
     * Loads the login page once to get both the session cookie and the form token. A missing
     * Set-Cookie header or a missing token is reported as a failure, not thrown.
     */
    private HTTPResult<SessionDataStorage> getLoginCSRF() throws Exception
    {
        HttpGet get = new HttpGet(URL_MAIN_PAGE);

        HttpResponse response = client.execute(get);
        StatusLine statusLine = response.getStatusLine();
        if (statusLine.getStatusCode() != HttpStatus.SC_OK)
            return HTTPResult.failure("Network error.");

        Header[] cookieHeaders = response.getHeaders("Set-Cookie");
        if (cookieHeaders.length == 0)
            return HTTPResult.failure("Service error.");

        // Only the first header is kept, even if the page sets several cookies.
        String sessionCookie = cookieHeaders[0].getValue();

        // this is a login page so get CSRF
        byte[] pageContentData = EntityUtils.toByteArray(response.getEntity());
        String pageContent = new String(pageContentData, HTTP.UTF_8);
        String loginCSRF = firstMatchPattern(csrfLoginFormPattern, pageContent);

        if(loginCSRF == null)// if pattern match failed
            return HTTPResult.failure("Application internal error(2).");

        return HTTPResult.success(new SessionDataStorage(loginCSRF, sessionCookie));
    }

    /**
     * Needs a logged-in cookie; a page without the send form, as after a lost session, gives
     * "Application internal error(3)".
     */
    private HTTPResult<String> getMessageSendCSRFWithSessionCookie(String cookie) throws Exception
    {
        HttpGet get = new HttpGet(HOME_URL);
        get.setHeader("Cookie", cookie);

        HttpResponse response = client.execute(get);
        StatusLine statusLine = response.getStatusLine();
        if (statusLine.getStatusCode() != HttpStatus.SC_OK)
            return HTTPResult.failure("Network error.");

        byte[] pageContentData = EntityUtils.toByteArray(response.getEntity());
        String pageContent = new String(pageContentData, HTTP.UTF_8);
        String sendCSRF = firstMatchPattern(csrfMessageFormPattern, pageContent);

        if (sendCSRF == null)// if pattern match failed
            return HTTPResult.failure("Application internal error(3).");

        return HTTPResult.success(sendCSRF);

    }

    /**
     * When the count span is missing, the result wraps null, so isSuccess is false while the error
     * message is also null.
     */
    private HTTPResult<String> getMessagesLeftWithSessionCookie(String cookie) throws Exception
    {
        HttpGet get = new HttpGet(HOME_URL);
        get.setHeader("Cookie", cookie);

        HttpResponse response = client.execute(get);
        StatusLine statusLine = response.getStatusLine();
        if (statusLine.getStatusCode() != HttpStatus.SC_OK)
            return HTTPResult.failure("Network error.");

        byte[] pageContentData = EntityUtils.toByteArray(response.getEntity());
        String pageContent = new String(pageContentData, HTTP.UTF_8);
        return HTTPResult.success(firstMatchPattern(messagesLeftPattern, pageContent));
    }

    /**
     * Order matters: login, token from the home page, the send post, then a second home-page load
     * for the new count. LOGGED_IN is published as soon as login succeeds, so the delegate hears
     * loggedIn during a send.
     */
    private HTTPResult<String> sendMessage(String user,
                                           String password,
                                           String message,
                                           String recipients) throws Exception
    {
        HTTPResult<String> loginForSendSession = getLoginCookieWithUserAndPass(user, password);
        if (!loginForSendSession.isSuccess())
            return loginForSendSession;
        publishProgress(LOGGED_IN);

        HTTPResult<String> csrfForSendFromMainPage = getMessageSendCSRFWithSessionCookie(loginForSendSession.getResult());
        if (!csrfForSendFromMainPage.isSuccess())
            return csrfForSendFromMainPage;

        HttpPost postSend = new HttpPost(SEND_URL);
        postSend.setHeader("Cookie", loginForSendSession.getResult());
        // These headers present the post as the site's own in-page script request, sent from the
        // home page.
        postSend.setHeader("Origin", "https://www.magtifun.ge");
        postSend.setHeader("Referer", "https://www.magtifun.ge/index.php?page=2&lang=ge");
        postSend.setHeader("X-Requested-With", "XMLHttpRequest");

        ArrayList<NameValuePair> sendData = new ArrayList<NameValuePair>();
        // These three fields are sent with fixed values whatever the message or recipient list.
        sendData.add(new BasicNameValuePair("total_recipients", "0"));
        sendData.add(new BasicNameValuePair("messages_count", "1"));
        sendData.add(new BasicNameValuePair("message_unicode", "1"));
        sendData.add(new BasicNameValuePair("csrf_token", csrfForSendFromMainPage.getResult()));
        sendData.add(new BasicNameValuePair("message_body", message));
        sendData.add(new BasicNameValuePair("recipients", recipients));

        postSend.setEntity(new UrlEncodedFormEntity(sendData, HTTP.UTF_8));

        HttpResponse response = client.execute(postSend);
        StatusLine statusLine = response.getStatusLine();
        if (statusLine.getStatusCode() != HttpStatus.SC_OK)
            return HTTPResult.failure("Network error.");

        byte[] pageContentData = EntityUtils.toByteArray(response.getEntity());
        String pageContent = new String(pageContentData, HTTP.UTF_8);

        // Only a body that is exactly "success" counts as sent; any other body text is returned as
        // the error message.
        if (!pageContent.contentEquals("success"))
            return HTTPResult.failure(pageContent);
        else
        {
            // SENT is published before the count is fetched, so messageSent fires even if reading
            // the count later fails.
            publishProgress(SENT, message, recipients);
            return getMessagesLeftWithSessionCookie(loginForSendSession.getResult());
        }

    }

    /**
     * Logs in, then posts all IDs in one request. Failures go straight to the delegate as ERROR,
     * because this method returns nothing.
     */
    private void deleteMessageWithIds(String user,
                                      String password,
                                      String[] msgIDs) throws Exception
    {

        HTTPResult<String> loginForDeleteSession = getLoginCookieWithUserAndPass(user, password);
        if (!loginForDeleteSession.isSuccess())
        {
            publishProgress(ERROR, loginForDeleteSession.getErrorMessage());
            return;
        }

        HttpPost postDelete = new HttpPost(DELETE_URL);
        postDelete.setHeader("Cookie", loginForDeleteSession.getResult());

        ArrayList<NameValuePair> deleteData = new ArrayList<NameValuePair>();
        deleteData.add(new BasicNameValuePair("type", "multype"));
        for (String msgID : msgIDs)
            deleteData.add(new BasicNameValuePair("msg_id[]", msgID.replaceAll("[^0-9]", "")));

        postDelete.setEntity(new UrlEncodedFormEntity(deleteData));
        HttpResponse response = client.execute(postDelete);
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
            publishProgress(ERROR, "Network error.");

    }

    /**
     * Logs in, posts the page number to the messages page and parses the returned HTML into
     * MessageObjects. Any expected element that is missing causes a NullPointerException or an
     * index error, which doInBackground reports as ERROR.
     */
    private HTTPResult<ArrayList<MessageObject>> getSentMessages(String user,
                 String password,
                 String page) throws Exception
    {

        HTTPResult<String> loginForSendSession = getLoginCookieWithUserAndPass(user, password);

        if(!loginForSendSession.isSuccess()) //validate login
            return HTTPResult.failure(loginForSendSession.getErrorMessage());

        HttpPost sentMessagesRequest = new HttpPost(MESSAGES_URL);

        sentMessagesRequest.setHeader("Cookie", loginForSendSession.getResult());

        ArrayList<NameValuePair> messageRequestData = new ArrayList<NameValuePair>();
        messageRequestData.add(new BasicNameValuePair("inter_lang", "ge"));
        messageRequestData.add(new BasicNameValuePair("fav_page", page));


        sentMessagesRequest.setEntity(new UrlEncodedFormEntity(messageRequestData, HTTP.UTF_8));
        HttpResponse response = client.execute(sentMessagesRequest);
        StatusLine statusLine = response.getStatusLine();
        if (statusLine.getStatusCode() != HttpStatus.SC_OK)
            return HTTPResult.failure("Network error.");

        byte[] pageContentData = EntityUtils.toByteArray(response.getEntity());
        String pageContent = new String(pageContentData, HTTP.UTF_8);

        //start parsing using HtmlCleaner library
        //parse html and return corespondent objects
        HtmlCleaner cleaner = new HtmlCleaner();
        TagNode bodyNode = cleaner.clean(pageContent);

        // Arguments are: search recursively and match case sensitively. With no list on the page,
        // the result is a successful empty list, since an empty list is non-null.
        TagNode messagesDiv = bodyNode.findElementByAttValue("id", "message_list", true, true);
        if(messagesDiv == null) //no message list on the page
            return HTTPResult.success(new ArrayList<MessageObject>());
        
        ArrayList<MessageObject> messagesRetrieved = new ArrayList<MessageObject>();
        // Each direct child of the list element is one message, and its id attribute becomes the
        // message ID.
        for(TagNode messageRecipientDiv :messagesDiv.getAllElements(false))
        {
            MessageObject tempMessage = new MessageObject();
            tempMessage.setMessageId(messageRecipientDiv.getAttributeByName("id"));

            //start date container
            TagNode dateContainer = messageRecipientDiv.findElementByAttValue("class", "msg_date",
                                                      true, true);
            // The first child of the date container holds the day, month-year and time elements.
            TagNode dateDetails = dateContainer.getAllElements(false)[0];
            String day = dateDetails.findElementByAttValue("class", "xlarge", false, true)
                                    .getText().toString();
            String year_month = dateDetails.findElementByAttValue("class", "date_month", false, true)
                                           .getText().toString();
            year_month = year_month.replace("<br>", "");
            // Inserts a space before the last four characters, e.g. "ABC1234" becomes "ABC 1234";
            // text shorter than four characters throws.
            year_month = year_month.substring(0, year_month.length()-4) + " "
                         + year_month.substring(year_month.length()-4, year_month.length());
            String time = dateDetails.findElementByAttValue("class", "date_time", false, true)
                                     .getText().toString();

            //end date container



            //start recipient container
            TagNode numberContainer = messageRecipientDiv.findElementByAttValue("class", "msg_body",
                                                      true, true);
            // Inside the body container the first child holds the number, the second-child
            // annotation and the status element.
            TagNode tempDiv = numberContainer.getAllElements(false)[0];
            String number = tempDiv.getAllElements(false)[0].getText().toString();
            TagNode revNumber = tempDiv.getAllElements(false)[1];

            // A gray note in parentheses is appended, e.g. "555" plus "(x)" gives "555 (x)"; a red
            // note replaces an empty number. A child without a class attribute throws here.
            if(revNumber.getAttributeByName("class").equals("gray") && revNumber.getText().toString().startsWith("("))
            {
                number += " " + revNumber.getText().toString();
            }
            else if(revNumber.getAttributeByName("class").equals("red") && number.length() == 0)
            {
                number = revNumber.getText().toString();
            }

            //end recipient container

            tempMessage.setMessageRecipient(number);

            TagNode statusDiv = tempDiv.findElementByAttValue("class", "medium gray", false, true);

            // Status string is day, month-year, time, then " , " and the status text.
            tempMessage.setMessageStatus(day + " " + year_month + " " + time +" , "+statusDiv.getText().toString());


            //start content container
            for(TagNode nodeD : numberContainer.getAllElements(false))
            {
                if(nodeD.getAttributeByName("class").startsWith("msg_text"))
                {
                    tempMessage.setMessageText(nodeD.getText().toString());
                    break;
                }

            }
            //end contentContainer

            messagesRetrieved.add(tempMessage);
        }

        return HTTPResult.success(messagesRetrieved);
    }

    //delegate property

    public HTTPControllerDelegate getDelegate()
    {
        return delegate;
    }

    /**
     * Can replace or detach the receiver while the task runs; progress published after detaching
     * is dropped.
     */
    public void setDelegate(HTTPControllerDelegate delegate)
    {
        this.delegate = delegate;
    }

    /**
     * Returns capture group 1 of the first match, or null when the pattern does not occur.
     */
    private String firstMatchPattern(Pattern pattern, String data)
    {
        Matcher m = pattern.matcher(data);
        if(!m.find())
            return null;
        return m.group(1);
    }
}
