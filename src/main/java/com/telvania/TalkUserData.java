/*
 * Holds one conversation-list entry, read field by field by TalkUserAdapter, with id serving as
 * the list row id.
 */
package com.telvania;

public class TalkUserData {
    long id;
    public String user_no;
    public String user_image;
    public String user_name;
    public String message;
    public String time;
    public String read;
    public String type;

    public long getId() {
        return id;
    }
    public void setId(long id) {
        this.id = id;
    }
}
