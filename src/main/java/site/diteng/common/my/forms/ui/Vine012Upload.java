package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.grid.DataGrid;

// Page of the file and image upload screens.
public class Vine012Upload extends UICustomPage {

    public Vine012Upload(IForm form) {
        super(form);
        setBodyClass("upload");
    }

    // The pages' scripts find the file list as #grid.
    @Override
    public DataGrid createGrid(UIComponent owner, DataSet dataSet) {
        DataGrid grid = super.createGrid(owner, dataSet);
        grid.setId("grid");
        return grid;
    }
}
