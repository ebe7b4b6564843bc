package site.diteng.common.my.forms.ui;

import cn.cerc.ui.grid.MutiPage;

// Paging of a list turned page by page.
public class FlipMutiPage extends MutiPage {

}
