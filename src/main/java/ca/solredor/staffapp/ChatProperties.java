/*
 * Pairs one chat message's JSON record, read by ChatAdapter, with an integer chat id.
 */
package ca.solredor.staffapp;

import org.json.JSONObject;

public class ChatProperties {

    public JSONObject chatData;
    public int chat_id;

    public ChatProperties(JSONObject chatData, int chat_id) {
        this.chatData = chatData;
        this.chat_id = chat_id;
    }

}
