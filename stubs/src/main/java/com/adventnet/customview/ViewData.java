// Stand-in for the application framework's ViewData (not served by any registry): what a custom view
// request returns, its rows as a table model.
package com.adventnet.customview;

import com.adventnet.model.table.CVTableModel;

public class ViewData {

    private final CVTableModel model;

    public ViewData(CVTableModel model) {
        this.model = model;
    }

    public CVTableModel getModel() {
        return model;
    }
}
