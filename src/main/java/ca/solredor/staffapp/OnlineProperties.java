/*
 * Pairs an admin data JSON object with an admin id in two public fields.
 */
package ca.solredor.staffapp;

import org.json.JSONObject;

public class OnlineProperties  {
    public JSONObject admindata=null;
    public int admin_id;
    public OnlineProperties(JSONObject data,int admin_id){
        admindata=data;
        this.admin_id=admin_id;
    }
}
