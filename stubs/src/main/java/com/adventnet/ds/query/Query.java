// Stand-in for the application framework's Query (not served by any registry): what
// RelationalAPI turns into a SELECT (a select or a union of selects).
package com.adventnet.ds.query;

public interface Query extends Cloneable {

    Object clone();
}
