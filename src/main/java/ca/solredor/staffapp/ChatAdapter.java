/*
 * Turns chat messages, each a ChatProperties wrapping one JSON record, into rows of the left_chat
 * layout. add stores each item both in cp and in the base adapter. getItem reads cp while the
 * count comes from the base adapter, so the two agree only while items arrive through add. getView
 * inflates a row and returns it at once, then fills it in a Runnable posted to the Handler;
 * pictures arrive later through Ion and showAvatar.
 */
package ca.solredor.staffapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

public class ChatAdapter extends ArrayAdapter<ChatProperties> {

    private List<ChatProperties> cp;
    /**
     * Created with the adapter, so it is bound to the Looper of the thread that constructs it;
     * getView's row filling runs there after the row has already been returned.
     */
    Handler handler = new Handler();

    public ChatAdapter(Context context, int resource) {
        super(context, resource);
        cp = new ArrayList<>();
    }

    @Override
    public void add(ChatProperties object) {
        cp.add(object);
        super.add(object);
    }

    @Override
    public ChatProperties getItem(int index) {
        return cp.get(index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ChatProperties chats = getItem(position);
        final View row = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.left_chat, parent, false);
        final ImageView avatar = (ImageView) row.findViewById(R.id.userProfile);
        final TextView theNames = (TextView) row.findViewById(R.id.theNames);
        final TextView msgr = (TextView) row.findViewById(R.id.msgr);
        final TextView timesent = (TextView) row.findViewById(R.id.timesent);
        try {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Only two directions fill the row. Sender "rc" to recipient "ra" shows a
                        // person's name and user picture, and "ra" to "rc" shows the asset name
                        // and attachment; any other pair leaves the row as the layout defines it.
                        if (chats.chatData.getString("sender").equals("rc") && chats.chatData.getString("recipient").equals("ra")){
                            try{
                                // An empty "picture" shows the no_media placeholder. A missing key
                                // throws into the inner catch, which skips the picture but still
                                // sets the text below.
                                if (chats.chatData.getString("picture").isEmpty()) {
                                    avatar.setImageResource(R.drawable.no_media);
                                } else {
                                    // Loads baseurl + "assets/user_images/<admin_id>/<picture>" at
                                    // 72x72 without waiting; the avatar is set when it arrives. A
                                    // failure leaves the avatar unchanged.
                                    Ion.with(getContext()).load(getContext().getResources().getString(R.string.baseurl) + "assets/user_images/" + chats.chatData.getString("admin_id") + "/" + chats.chatData.getString("picture")).withBitmap().resize(72, 72).asBitmap().setCallback(showAvatar(avatar));
                                }
                            }catch (Exception ex){}
                            // A missing text key throws to the outer catch, leaving the fields
                            // after it unset.
                            theNames.setText(chats.chatData.getString("fname") + " " + chats.chatData.getString("lname"));
                            msgr.setText(chats.chatData.getString("message"));
                            timesent.setText(chats.chatData.getString("date_send"));
                        }else if(chats.chatData.getString("sender").equals("ra") && chats.chatData.getString("recipient").equals("rc")){
                            try{
                                if(chats.chatData.getString("asset_att").isEmpty()){
                                    avatar.setImageResource(R.drawable.no_media);
                                }else{
                                    // The attachment path uses only "asset_att", with no id
                                    // folder.
                                    Ion.with(getContext()).load(getContext().getResources().getString(R.string.baseurl) + "assets/asset_attachment/" + chats.chatData.getString("asset_att")).withBitmap().resize(72, 72).asBitmap().setCallback(showAvatar(avatar));
                                }
                            }catch(Exception ex){}
                            theNames.setText(chats.chatData.getString("asset_name"));
                            msgr.setText(chats.chatData.getString("message"));
                            timesent.setText(chats.chatData.getString("date_send"));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }catch (Exception ex){}
        return row;
    }

    /**
     * Returns an Ion callback that sets the bitmap only when the load succeeded; on failure the
     * view keeps its current image.
     */
    private static FutureCallback<Bitmap> showAvatar(final ImageView avatar) {
        return new FutureCallback<Bitmap>() {
            @Override
            public void onCompleted(Exception e, Bitmap bmImg) {
                if (e == null) {
                    avatar.setImageBitmap(bmImg);
                }
            }
        };
    }
}
