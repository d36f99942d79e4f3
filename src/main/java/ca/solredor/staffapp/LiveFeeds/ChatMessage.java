/*
 * Holds one chat entry for ChatArrayAdapter: sender name, time, an optional profile bitmap, and
 * either text or a media link, chosen by isAttachment and isVideo.
 */
package ca.solredor.staffapp.LiveFeeds;

import android.graphics.Bitmap;

public class ChatMessage {
    public String theName;
    public String message;
    public Bitmap userProfile;
    public String theDataLink;
    public Boolean isVideo;
    public boolean isAttachment;
    public String timeSent;



    /**
     * Argument order differs from field order: timeSent comes before theName, and isVideo before
     * theDataLink.
     */
    public ChatMessage(String message, Bitmap userProfile,
                       String timeSent, String theName,boolean isVideo, String theDataLink, boolean isAttachment) {
        this.message = message;
        this.userProfile = userProfile;
        this.timeSent=timeSent;
        this.theName = theName;
        this.isVideo = isVideo;
        this.theDataLink = theDataLink;
        this.isAttachment = isAttachment;
    }


}
