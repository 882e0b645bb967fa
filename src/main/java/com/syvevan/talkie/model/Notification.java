/*
 * Of the private fields only status has a setter, for marking a notice read; create_time is public
 * text while expire_time is a long.
 */
package com.syvevan.talkie.model;

/**
 * A notice to the user. Times are epoch milliseconds. status 11 means unread, 10 read.
 */
public class Notification {
    public long id;
    private String title;
    private String detail;
    private int status;
    private long expire_time;
    public String create_time;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getExpire_time() {
        return expire_time;
    }
}
