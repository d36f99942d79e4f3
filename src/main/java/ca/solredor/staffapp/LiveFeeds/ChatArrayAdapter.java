/*
 * Turns ChatMessage objects into list rows. Messages go in through add, which records each one in
 * a private list and in the base ArrayAdapter; getCount and getItem read only the private list.
 * getView picks one of three layouts from isAttachment and isVideo. It fills in the sender name,
 * the time and, when present, the profile bitmap. For attachments it stores the link as the tapped
 * view's tag, so a click can open it with ACTION_VIEW under a video or image type.
 */
package ca.solredor.staffapp.LiveFeeds;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ca.solredor.staffapp.R;

import java.util.ArrayList;
import java.util.List;

public class ChatArrayAdapter extends ArrayAdapter<ChatMessage> {
    /**
     * Instance fields shared by every getView call; each call overwrites the ones its chosen
     * layout uses, so they hold nothing that belongs to a single row.
     */
    private TextView chatText,theNames,dateSent;
    private ImageView profile,theImg,mPreview;
    private List<ChatMessage> chatMessageList = new ArrayList<ChatMessage>();
    private Context context;
    private String TAG="CHATADAPTER";

    public ChatArrayAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        this.context = context;
    }

    /**
     * Keeps both lists in step; only messages added through this method are seen by getCount and
     * getItem, because those read the private list.
     */
    public void add(ChatMessage object) {
        chatMessageList.add(object);
        super.add(object);
    }
    @Override
    public int getCount() {
        return this.chatMessageList.size();
    }

    @Override
    public ChatMessage getItem(int index) {
        return this.chatMessageList.get(index);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        final ChatMessage chatMessageObj = getItem(position);
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Layout choice: a non-attachment gets left_chat, an attachment with isVideo gets
        // with_video_att, and any other attachment gets with_img_att.
        if(chatMessageObj.isAttachment){
            if(chatMessageObj.isVideo){
                 // A new row is inflated on every call and convertView is never reused, so no
                 // content from an earlier row can carry over.
                 row = inflater.inflate(R.layout.with_video_att, parent, false);
                mPreview = (ImageView) row.findViewById(R.id.thumb);
                theNames = (TextView)  row.findViewById(R.id.theNames);
                profile = (ImageView)  row.findViewById(R.id.userProfile);
                dateSent = (TextView)  row.findViewById(R.id.timesent);
                dateSent.setText(chatMessageObj.timeSent);
                // Skipped when null, which leaves the image defined in the freshly inflated layout
                // in place.
                if(chatMessageObj.userProfile !=null){
                    profile.setImageBitmap(chatMessageObj.userProfile);
                }
                theNames.setText(chatMessageObj.theName);
                // The tag carries the link to the click handler; the link must be non-null,
                // because the handler calls toString on the tag.
                mPreview.setTag(chatMessageObj.theDataLink);
                mPreview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent player = new Intent(Intent.ACTION_VIEW);
                        player.setDataAndType(Uri.parse(view.getTag().toString()), "video/*");
                        // Needed because getContext() may not be an Activity, and starting an
                        // activity from such a context requires a new task.
                        player.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(player);
                    }
                });
            }else{
                //image attachment
                 row = inflater.inflate(R.layout.with_img_att, parent, false);
                theImg = (ImageView) row.findViewById(R.id.theImg);
                 theNames = (TextView) row.findViewById(R.id.theNames);
                profile = (ImageView) row.findViewById(R.id.userProfile);
                dateSent = (TextView)  row.findViewById(R.id.timesent);
                 dateSent.setText(chatMessageObj.timeSent);
                if(chatMessageObj.userProfile !=null){
                    profile.setImageBitmap(chatMessageObj.userProfile);
                }
                theNames.setText(chatMessageObj.theName);
                theImg.setTag(chatMessageObj.theDataLink);
                theImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent player = new Intent(Intent.ACTION_VIEW);
                        // Same flow as the video branch, except that the viewer is asked for an
                        // image type.
                        player.setDataAndType(Uri.parse(view.getTag().toString()), "image/*");
                        player.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(player);

                    }
                });
            }

        }else{
            //plain text message
            row = inflater.inflate(R.layout.left_chat, parent, false);
            chatText = (TextView) row.findViewById(R.id.msgr);
            theNames = (TextView) row.findViewById(R.id.theNames);
            profile = (ImageView) row.findViewById(R.id.userProfile);
            dateSent = (TextView) row.findViewById(R.id.timesent);
            // Only text rows display message; both attachment layouts ignore it.
            chatText.setText(chatMessageObj.message);
            dateSent.setText(chatMessageObj.timeSent);
            if(chatMessageObj.userProfile !=null){
                profile.setImageBitmap(chatMessageObj.userProfile);
            }
            theNames.setText(chatMessageObj.theName);
        }

        return row;
    }

}
