/*
 * Abstract base for picker forms: subclasses implement exec, and execute calls it with no
 * arguments. A caller sets the owner page, post action, document type and display flags before the
 * page runs, and subclasses read these fields while building it.
 */
package site.diteng.common.my.forms.ui;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.mis.core.IPage;
import cn.cerc.ui.mvc.AbstractPage;
import site.diteng.common.admin.other.exception.TBNotSupportException;

// Base of the picker pages (choose products for a document): where it came from, what it shows, where it posts.
public abstract class SelectPage extends CustomForm {
    /**
     * LinkedHashMap keeps menu entries in insertion order, and getMenuPath hands out this same
     * map, so callers add entries to it directly.
     */
    protected Map<String, String> menuPath = new LinkedHashMap<>();
    protected String ownerPage;
    protected String action;
    protected String serviceCode;
    protected String tb;
    protected boolean showInput;
    protected boolean showPrice;
    protected boolean showSpare;
    protected boolean changeIt;
    protected boolean showBackButton;
    protected boolean showTabs;
    protected boolean showBomLevel;
    protected boolean showBomLevelSearch;
    protected boolean showAvaiSubject;
    private String name;

    /**
     * A TBNotSupportException thrown here passes straight out of execute.
     */
    public abstract AbstractPage exec(Object... args) throws TBNotSupportException;

    @Override
    public IPage execute() throws TBNotSupportException {
        return exec();
    }

    @Override
    public String getName() {
        // A name given through setName replaces the form's own name; null falls back to it.
        return name != null ? name : super.getName();
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, String> getMenuPath() {
        return menuPath;
    }

    public String getOwnerPage() {
        return ownerPage;
    }

    public void setOwnerPage(String ownerPage) {
        this.ownerPage = ownerPage;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getTb() {
        return tb;
    }

    public void setTb(String tb) {
        this.tb = tb;
    }

    public void setShowInput(boolean showInput) {
        this.showInput = showInput;
    }

    public void setShowPrice(boolean showPrice) {
        this.showPrice = showPrice;
    }

    public void setShowSpare(boolean showSpare) {
        this.showSpare = showSpare;
    }

    public boolean isChangeIt() {
        return changeIt;
    }

    public void setChangeIt(boolean changeIt) {
        this.changeIt = changeIt;
    }

    public void setShowBackButton(boolean showBackButton) {
        this.showBackButton = showBackButton;
    }

    public void setShowTabs(boolean showTabs) {
        this.showTabs = showTabs;
    }
}
