/*
 * Holds one sent message's id, text, recipient and status as strings and lets Android pass it
 * between components through a Parcel. writeToParcel writes the four fields in a fixed order, and
 * the private Parcel constructor, reached through CREATOR, reads them back in that same order, so
 * the two must always change together.
 */
package ge.ogres.magtifun;

import android.os.Parcel;
import android.os.Parcelable;

/*
 * One sent message as the site lists it
*/
public class MessageObject implements Parcelable
{
    private String messageId;
    private String messageText;
    private String messageRecipient;
    private String messageStatus;

    public MessageObject()
    {
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them. A Parcel carries no field
     * names, so swapping two reads would silently swap their values.
     */
    private MessageObject(Parcel in)
    {
        messageId = in.readString();
        messageText = in.readString();
        messageRecipient = in.readString();
        messageStatus = in.readString();
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public String getMessageRecipient() {
        return messageRecipient;
    }

    public void setMessageRecipient(String messageRecipient) {
        this.messageRecipient = messageRecipient;
    }

    public String getMessageStatus() {
        return messageStatus;
    }

    public void setMessageStatus(String messageStatus) {
        this.messageStatus = messageStatus;
    }

    @Override
    public int describeContents()
    {
        // No field holds a file descriptor, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(messageId);
        dest.writeString(messageText);
        dest.writeString(messageRecipient);
        dest.writeString(messageStatus);
    }

    /**
     * Android looks up this public static field named CREATOR when it rebuilds the object from a
     * Parcel. newArray serves arrays of messages.
     */
    public static final Parcelable.Creator<MessageObject> CREATOR = new Parcelable.Creator<MessageObject>()
    {
        public MessageObject createFromParcel(Parcel in)
        {
            return new MessageObject(in);
        }

        public MessageObject[] newArray(int size)
        {
            return new MessageObject[size];
        }
    };
}
