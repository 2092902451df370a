/*
 * One search result row: its profile number, display fields, image URL or placeholder marker, and
 * list id.
 */
package com.telvania;

public class ResultData {
    long id;

    public String no;
    public String city;
    public String sex;
    public String name;
    public String age;
    public String image;

    public long getId() {
        return id;
    }
    public void setId(long id) {
        this.id = id;
    }
}
