// Stand-in for the application framework's Range (not served by any registry): the window of
// rows a select returns, a 1-based start index and a row count (LIMIT/OFFSET).
package com.adventnet.ds.query;

import java.io.Serializable;

public class Range implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private final int startIndex;
    private final int numberOfObjects;

    public Range(int startIndex, int numberOfObjects) {
        this.startIndex = startIndex;
        this.numberOfObjects = numberOfObjects;
    }

    public Range(Integer startIndex, Integer numberOfObjects) {
        this(startIndex == null ? 1 : startIndex.intValue(), numberOfObjects == null ? 0 : numberOfObjects.intValue());
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getNumberOfObjects() {
        return numberOfObjects;
    }

    @Override
    public String toString() {
        return "Range[" + startIndex + "," + numberOfObjects + "]";
    }
}
