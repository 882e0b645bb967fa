/*
 * A user as the server sends it, with public fields named after the JSON keys and token and IM
 * fields alongside the profile. The only logic is getGender, which needs
 * TalkieApplication.instance set before it is called.
 */
package com.syvevan.talkie.model;

import com.syvevan.talkie.R;
import com.syvevan.talkie.app.TalkieApplication;

import java.io.Serializable;

/**
 * A student or teacher. Passed between screens as a Serializable extra, and posted whole as JSON
 * to /users/me/ when the profile is edited.
 */
public class User implements Serializable {
    public long id;
    public String token;
    /** 1 student, 2 teacher. */
    public int type;
    public String im_user_id;
    public String tc_user_sign;
    public String name;
    public String avatar;
    /** 1 male, 2 female, 0 unknown. */
    public int gender;
    public String home_country;
    public String current_country;
    public String detail;
    public String invitation_code;
    public String fluency;
    public String pronunciation;
    public String listening;
    public String video_cover;
    public String video_introduction;
    public boolean is_allow_watch;

    /**
     * The gender as display text: male for 1, female for 2, empty otherwise.
     */
    public String getGender() {
        // The getter shares the int field's name but returns text; any other value, e.g. 0 or 3,
        // gives an empty string.
        if (gender == 1) {
            return TalkieApplication.instance.getString(R.string.male);
        } else if (gender == 2) {
            return TalkieApplication.instance.getString(R.string.female);
        }
        return "";
    }
}
