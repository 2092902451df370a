/*
 * Plain data holder for one grid cell: three public strings plus a long id read and written
 * through getId and setId.
 */
package com.telvania;

/**
 * One cell of the photo search grid. id is the index within the server response (from 1).
 */
public class AreaData {

    long id;
    public String no;
    public String image;
    public String size;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
