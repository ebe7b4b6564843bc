// Stand-in for the outside framework cn.cerc.*: page size of a list (the lists show all their rows on one page).
package cn.cerc.ui.grid;

public class MutiPage {
    private int pageSize = 100;

    public int getPageSize() {
        return pageSize;
    }

    public MutiPage setPageSize(int pageSize) {
        this.pageSize = pageSize;
        return this;
    }
}
