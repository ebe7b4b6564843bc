package site.diteng.common.my.forms.ui;

import cn.cerc.ui.grid.MutiPage;

// Paging of a phone list that scrolls.
public class ScrollMutiPage extends MutiPage {

}
