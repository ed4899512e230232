/*
 * Holds a page count and an index as plain ints, both 0 until set.
 */
package com.nd.pad.icr.model.state;

public class PlayProgress {

    private int pageCount;

    private int index;

    /**
     * The accessor names getpCount and getIdx differ from the field names.
     */
    public int getpCount() {
        return pageCount;
    }

    public void setpCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public int getIdx() {
        return index;
    }

    public void setIdx(int index) {
        this.index = index;
    }
}
