/*
 * execute handles one request of the modify page. It applies any status change named in the
 * request, downloads the document into dataOut, and builds the head form, saving it when Save was
 * pressed. It then adds the body grid, footer buttons and toolbar parts, each shaped by an
 * overridable hook that reads dataOut. The formId.modify buffer carries tbNo and a pending msg
 * between requests. IHandle is implemented by forwarding the session to the form, so services are
 * called with this object as handle.
 */
package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ExportFile;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;

// Page template of a document's modify page (formId.modify?tbNo=..): head form saved through serviceModify, body
// list, status buttons (?status=1 effective, 0 draft, -1 void) through the status service, tool bar boxes; the
// form fills in the hooks.
public abstract class CustomModifyDocument implements IHandle {
    private final IForm form;
    protected final UICustomPage jspPage;
    private String formId;
    private String formName;
    private String serviceDownload;
    private String serviceModify;
    /**
     * Default status service for every target status, returned through getUpdateStatusService.
     */
    private String serviceUpdateStatus;
    private String serviceWorkFlowStatus;
    /**
     * Key from the last successful download, used to build ExportFile.
     */
    private String exportKey;
    /**
     * Empty until the first successful download; each successful download replaces it.
     */
    private DataSet dataOut = new DataSet();

    public CustomModifyDocument(IForm form, UICustomPage page) {
        this.form = form;
        this.jspPage = page;
    }

    public IForm getForm() {
        return form;
    }

    public String getFormId() {
        return formId;
    }

    @Override
    public ISession getSession() {
        return form.getSession();
    }

    @Override
    public void setSession(ISession session) {
        form.setSession(session);
    }

    public void initScript(UIFormHorizontal search) {
    }

    public void initHeadFields(UIFormHorizontal search) {
    }

    /**
     * Receives the grid over dataOut, the head status and a delete column linking to
     * formId.deleteBody; the hook decides whether to add that column.
     */
    public OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete) {
        return null;
    }

    public void initBottom(UIFooter footer, Integer status, DataSet dataSet) {
    }

    public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
    }

    public void initDataTotal(UISheetLine section, DataSet dataOut) {
    }

    public void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {
    }

    public void initExportFile(UISheetExportUrl section, DataRow head, String tbNo, ExportFile export) {
    }

    public void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
    }

    public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
    }

    /**
     * An override can name a different service per target status (1, 0 or -1). Returning null for
     * a status stops execute from calling a service for it.
     */
    public String getUpdateStatusService(int updateStatus) {
        return serviceUpdateStatus;
    }

    public DataSet dataOut() {
        return dataOut;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getServiceDownload() {
        return serviceDownload;
    }

    public void setServiceDownload(String serviceDownload) {
        this.serviceDownload = serviceDownload;
    }

    public String getServiceDownloadExportKey() {
        return exportKey;
    }

    public void setServiceModify(String serviceModify) {
        this.serviceModify = serviceModify;
    }

    public void setServiceUpdateStatus(String serviceUpdateStatus) {
        this.serviceUpdateStatus = serviceUpdateStatus;
    }

    // withdraws a document under approval (status 2) back to draft
    public void setServiceWorkFlowStatus(String serviceWorkFlowStatus) {
        this.serviceWorkFlowStatus = serviceWorkFlowStatus;
    }

    /**
     * On failure the message goes to the page and dataOut keeps its earlier content; on success,
     * dataOut and exportKey are both replaced.
     */
    private boolean download(String tbNo) {
        ServiceSign svr = new ServiceSign(serviceDownload).callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return false;
        }
        dataOut = svr.dataOut();
        exportKey = svr.getExportKey();
        return true;
    }

    public void execute() {
        String modify = formId + ".modify";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), modify)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            jspPage.getHeader().addLeftMenu(formId, formName);
            String newStatus = form.getRequest().getParameter("status");
            // No status parameter means no change. With flow present the workflow withdraw service
            // is chosen, otherwise the service for that status; e.g. ?status=0&flow=1 calls
            // serviceWorkFlowStatus with Status_ 0.
            String service = newStatus == null ? null : form.getRequest().getParameter("flow") != null
                    ? serviceWorkFlowStatus : getUpdateStatusService(Integer.parseInt(newStatus));
            if (service != null) {
                ServiceSign svr = new ServiceSign(service).callLocal(this,
                        DataRow.of("TBNo_", tbNo, "Status_", Integer.parseInt(newStatus)));
                // Stored rather than shown, so it appears at the end of this request or, if the
                // download below fails, on a later one.
                buff.setValue("msg", svr.isFail() ? svr.message() : Lang.as("单据状态已更新"));
            }
            // Downloading after the status call lets the page show the new status.
            if (!download(tbNo))
                return;
            UIFormHorizontal search = new UIFormHorizontal(jspPage.getContent());
            search.setId(formId);
            search.setAction(modify);
            search.setRecord(dataOut.head());
            initHeadFields(search);
            int status = dataOut.head().getInt("Status_");
            // Only drafts (status 0) with a modify service get a Save button.
            if (status == 0 && serviceModify != null) {
                new ButtonField(search.getButtons(), Lang.as("保存"), "submit", "save");
                ButtonField pressed = search.readAll();
                if (pressed != null && "save".equals(pressed.getData())) {
                    DataSet dataIn = new DataSet();
                    // The posted dataset is the edited head values plus the downloaded body rows.
                    dataIn.head().copyValues(search.current());
                    dataIn.appendDataSet(dataOut);
                    ServiceSign svr = new ServiceSign(serviceModify).callLocal(this, dataIn);
                    jspPage.setMessage(svr.isFail() ? svr.message() : Lang.as("保存成功"));
                    // Re-downloads so the form shows the stored head; if that download fails, its
                    // message replaces the save message.
                    if (!svr.isFail() && download(tbNo))
                        search.setRecord(dataOut.head());
                }
            }
            initScript(search);
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            OperaField fdDelete = new OperaField(null, Lang.as("删除"), 2);
            fdDelete.setValue(Lang.as("删除"));
            // For tbNo T01 and a row with It_ 2, the link goes to formId.deleteBody with tbNo=T01
            // and it=2.
            fdDelete.createUrl((row, url) -> url.setSite(formId + ".deleteBody").putParam("tbNo", tbNo).putParam("it",
                    row.getString("It_")));
            initBodyFields(grid, status, fdDelete);

            UIFooter footer = jspPage.getFooter();
            initBottom(footer, status, dataOut);
            // Only one service is checked: the one for 1 in draft and the one for 0 otherwise, so
            // the 作废 button relies on the same check as 生效.
            if (getUpdateStatusService(status == 0 ? 1 : 0) != null) {
                if (status == 0) {
                    footer.addButton(Lang.as("生效"), modify + "?status=1");
                    footer.addButton(Lang.as("作废"), modify + "?status=-1");
                } else if (status == 1)
                    footer.addButton(Lang.as("撤销"), modify + "?status=0");
            }
            // Status 2 gets its withdraw button only from the workflow service, and flow=1 makes
            // execute pick that service.
            if (status == 2 && serviceWorkFlowStatus != null)
                footer.addButton(Lang.as("撤销"), modify + "?status=0&flow=1");

            UIToolbar toolbar = jspPage.getToolBar();
            initHeadInfo(toolbar, dataOut);
            initDataTotal(new UISheetLine(toolbar), dataOut);
            initLinkOpera(toolbar, dataOut, buff);
            // The export and print hooks share one ExportFile made from the download service and
            // the last export key.
            ExportFile export = new ExportFile(serviceDownload, exportKey);
            initExportFile(new UISheetExportUrl(toolbar), dataOut.head(), tbNo, export);
            initPrintReport(new UISheetUrl(toolbar), dataOut.head(), tbNo, export);
            updateBuffer(buff, dataOut);
            DitengCommon.workFlowAltert(jspPage, buff);

            String msg = buff.getString("msg");
            // Shown once and then cleared, so a message left before a redirect appears on one page
            // view only.
            if (!msg.isEmpty()) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
    }
}
