/*
 * Derives every server URL the app uses from one base link by appending fixed path segments. All
 * values are computed once in the constructor and then only read through getters. The base link
 * must therefore already end with a separator: base "B/" yields "B/mresponse/" and "B/mapi/".
 */
package ca.solredor.staffapp;

import android.content.Context;

public class ServerConfiguration {
    private Context context;
    /**
     * configuration holds the base link given to the constructor; getBaseUrl returns it unchanged.
     */
    private String hostmapi, configuration = "", instruction;
    private String mresponse;
    private String rc_attx;
    private String imagehost;
    private String imagehostAssets;
    private String request_help_img;
    private String asset_attx;
    private String base_attx;
    private String imagehostRc;
    private String profile_picture;
    private String an_att;

    public ServerConfiguration(Context context, String link) {
        this.context = context;
        this.configuration = link;
        this.setGeneralHost();
    }

    /**
     * Most targets are directories ending in a slash, so callers append a file or action name;
     * imagehostRc names a single image, and instruction has no trailing slash.
     */
    private void setGeneralHost() {
        this.mresponse = this.configuration + "mresponse/";
        this.hostmapi = this.configuration + "mapi/";
        this.imagehost = this.configuration + "assets/base_categories/";
        this.imagehostAssets = this.configuration + "assets/asset_categories/";
        this.imagehostRc = this.configuration + "assets/response_center/response_center.png";
        this.profile_picture = this.configuration + "assets/user_profile_photo/";
        this.request_help_img = this.configuration + "assets/img/map/";
        this.asset_attx = this.configuration + "assets/asset_attachment/";
        this.base_attx = this.configuration + "assets/base_attachment/";
        this.rc_attx = this.configuration + "assets/response_center/att/";
        this.an_att = this.configuration + "assets/announcement/";
        this.instruction = this.configuration + "instructions";
    }

    public String getBaseUrl(){
        return this.configuration;
    }


    /**
     * Base for RequestManagerPost URLs and for the callback URLs that wasFragment sends over the
     * socket.
     */
    public String getMresponse() {
        return this.mresponse;
    }


    public String gethostmapi() {
        return this.hostmapi;
    }


    public String imagehost() {
        return this.imagehost;
    }

    public String imagehostAssets() {
        return this.imagehostAssets;
    }

    public String imagehostRc() {
        return this.imagehostRc;
    }

    public String profile_picture() {
        return this.profile_picture;
    }

    public String request_help_img() {
        return this.request_help_img;
    }

    public String asset_attx() {
        return this.asset_attx;
    }

    public String base_attx() {
        return this.base_attx;
    }
    public String rc_attx() {
        return this.rc_attx;
    }
    public String an_att() {
        return this.an_att;
    }
    public String instruction() {
        return this.instruction;
    }



}
