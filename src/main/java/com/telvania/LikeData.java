/*
 * Holds one listed user's fields as strings plus the row id the adapter reports.
 */
package com.telvania;

public class LikeData {

    long id;
    public String no;
    public String image;
    public String age;
    public String pref;
    public String name;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
