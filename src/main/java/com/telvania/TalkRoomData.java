/*
 * Holds one chat-room message row, read field by field by TalkRoomAdapter, with id serving as the
 * list row id.
 */
package com.telvania;

public class TalkRoomData {
    public String type;
    public String no;
    public String user_image;
    public String user_name;
    public String attach;
    public String message;
    public String time;
    long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
