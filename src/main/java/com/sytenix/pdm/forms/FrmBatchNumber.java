/*
 * Backs a web page for registering production batch numbers of one product and for drilling down
 * into each batch's serial numbers and scan records. execute lists the product's batches, append
 * and modify show single-batch forms, and delete removes a batch. serialNumber lists a batch's
 * serials, cancelSerialNumber voids one, and scanDetail lists the scans of one serial. Every data
 * read or write goes through a SvrBatchNumber local service. State passes between requests through
 * per-user MemoryBuffers named "FrmBatchNumber" and "FrmBatchNumber.serialNumber". The action
 * methods leave a result message there, and the next list page shows it once and then clears it.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.PdmServices;

/**
 * Prototype scope makes Spring create a new form object for each lookup, so request data kept on
 * the form is not shared between users.
 */
@Webform(module = "Pdm", name = "商品标识码登记", group = MenuGroupEnum.选购菜单)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class FrmBatchNumber extends CustomForm {
    /**
     * Lists all batches of one product, with a link per row to view or delete the batch and
     * another to its serial numbers.
     */
    @Override
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);

        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmPartInfo.modify", Lang.as("修改商品资料"));
        header.setPageTitle(Lang.as("商品标识码登记"));

        UIFooter footer = page.getFooter();
        // 使用缓存的触发名称
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBatchNumber")) {
            // The part code is read through the buffer-aware getValue, so returning here from
            // delete's redirect, which carries no parameters, still finds the same product.
            String partCode = page.getValue(buff, "partCode");
            footer.addButton(Lang.as("增加"), "FrmBatchNumber.append?PartCode_=" + partCode);

            // 构建查询条件
            LocalService svr = new LocalService(this, PdmServices.SvrBatchNumber.download.id());
            // Stops with the service's message if the download fails, so no grid or search block
            // is built from a missing result.
            if (!svr.exec("PartCode_", partCode)) {
                page.setMessage(svr.message());
                return page;
            }
            DataSet dataSet = svr.dataOut();
            UIFormHorizontal search = page.createSearch(buff);
            search.setAction("TFrmBatchPartSales");
            search.current().setValue("PartCode_", partCode);
            // DescSpec comes from the result head, not from a row, so the description shows even
            // when the product has no batch rows yet.
            search.current().setValue("DescSpec", dataSet.head().getString("DescSpec"));
            new StringField(search, Lang.as("商品编号"), "PartCode_").setReadonly(true);
            new StringField(search, Lang.as("品名规格"), "DescSpec").setReadonly(true);
            search.getButtons();

            // 列举所有查询结果
            search.readAll();

            // 生成查询结构
            DataGrid grid = page.createGrid(page.getContent(), dataSet);
            ItField it = new ItField(grid);
            // Columns bind by field code to the rows returned by the download service: TBNo_,
            // ProduceDate_ and Num_.
            AbstractField tbNo = new StringField(grid, Lang.as("生产批号"), "TBNo_", 10).setShortName("");
            AbstractField produceDate = new DateField(grid, Lang.as("生产日期"), "ProduceDate_");
            AbstractField num = new DoubleField(grid, Lang.as("生产数量"), "Num_", 3);
            AbstractField opera = new OperaField(grid).setShortName("");
            // The modify link passes TBNo_ and PartCode_, the same parameter names modify() reads
            // from the request.
            opera.createUrl((r, u) -> {
                u.setSite("FrmBatchNumber.modify");
                u.putParam("TBNo_", r.getString("TBNo_"));
                u.putParam("PartCode_", r.getString("PartCode_"));
            });
            AbstractField operaSerialNumberNew = new OperaField(grid).setShortName("");
            operaSerialNumberNew.setShortName("");
            operaSerialNumberNew.setValue(Lang.as("序列号"));
            // These parameters are lowercase (tbNo, partCode) because serialNumber() reads them
            // under exactly those keys through its own buffer; renaming either side breaks the
            // link.
            operaSerialNumberNew.createUrl((r, u) -> {
                u.setSite("FrmBatchNumber.serialNumber");
                u.putParam("tbNo", r.getString("TBNo_"));
                u.putParam("partCode", r.getString("PartCode_"));
            });
            // On phones the cells are regrouped into three lines: the batch number with both
            // links, then date, then quantity.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, tbNo, opera, operaSerialNumberNew);
                grid.addLine().addItem(produceDate).setTable(true);
                grid.addLine().addItem(num).setTable(true);
            }
            page.add("grid", grid);

            // 帮助说明
            UIToolbar bar = page.getToolBar(this);
            UISheetHelp help = new UISheetHelp(bar);
            help.addLine(Lang.as("商品标识码登记"));
            help.addLine(Lang.as("为保障系统数据准确性，系统仅提供增加及删除功能！"));

            // 每次只返回一个消息
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
            return page;
        }
    }

    /**
     * Serves two requests on one URL. A plain visit shows an empty form, and the save button posts
     * back with opera=append to create the batch.
     */
    public IPage append() {
        UICustomPage page = new UICustomPage(this);

        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmPartInfo.modify", Lang.as("修改商品资料"));
        header.addLeftMenu("FrmBatchNumber", Lang.as("商品标识码登记"));
        header.setPageTitle(Lang.as("新增生产批号"));

        UIFormVertical form = page.createForm();

        UIFooter footer = page.getFooter();
        footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','append')", form.getId()));

        form.setAction("FrmBatchNumber.append");
        new StringField(form, Lang.as("商品编号"), "PartCode_").setReadonly(true);

        AbstractField ProduceDate = new DateField(form, Lang.as("生产日期"), "ProduceDate_");
        ProduceDate.setRequired(true).setPlaceholder(Lang.as("不能为空"));
        // Today is set as the default before readAll, so a date sent with the request replaces it
        // and a first visit shows today.
        form.current().setValue(ProduceDate.getField(), new FastDate());

        AbstractField tbNo = new StringField(form, Lang.as("生产批号"), "TBNo_");
        tbNo.setRequired(true).setAutofocus(true).setPlaceholder(Lang.as("不能为空"));
        AbstractField num = new StringField(form, Lang.as("生产数量"), "Num_");
        num.setRequired(true).setPlaceholder(Lang.as("不能为空"));
        // Loads the request values into the form record; the add button's URL carries PartCode_,
        // which fills the read-only product field.
        form.readAll();

        String opera = getRequest().getParameter("opera");
        // Only the save button's submitForm call sends opera=append, so a first visit never calls
        // the append service.
        if ("append".equals(opera)) {
            LocalService svr = new LocalService(this, PdmServices.SvrBatchNumber.append.id());
            // Copies every form field (PartCode_, ProduceDate_, TBNo_, Num_) into the service head
            // in one step, so the field codes here must match what the append service reads.
            svr.dataIn().head().copyValues(form.current());
            if (!svr.exec()) {
                page.setMessage(svr.message());
                return page;
            } else {
                page.setMessage(Lang.as("添加成功！"));
            }
        }

        // 帮助说明
        UIToolbar bar = page.getToolBar(this);
        UISheetHelp help = new UISheetHelp(bar);
        help.addLine(Lang.as("请按要求填写数据"));
        return page;
    }

    /**
     * Shows one batch read-only; the only action offered is delete.
     */
    public IPage modify() {
        UICustomPage page = new UICustomPage(this);

        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmPartInfo.modify", Lang.as("修改商品资料"));
        header.addLeftMenu("FrmBatchNumber", Lang.as("商品标识码登记"));
        header.setPageTitle(Lang.as("修改生产批号"));

        UIFormVertical form = page.createForm();

        UIFooter footer = page.getFooter();

        // The delete link passes only the batch number, under the lowercase name tbNo that
        // delete() reads.
        footer.addButton(Lang.as("删除"), String.format("FrmBatchNumber.delete?tbNo=%s", getRequest().getParameter("TBNo_")));

        form.setAction("FrmBatchNumber.modify");
        new StringField(form, Lang.as("商品编号"), "PartCode_").setReadonly(true);
        new StringField(form, Lang.as("生产日期"), "ProduceDate_").setReadonly(true);
        new StringField(form, Lang.as("生产批号"), "TBNo_").setReadonly(true);
        new StringField(form, Lang.as("生产数量"), "Num_").setReadonly(true);

        String TBNo = getRequest().getParameter("TBNo_");
        String PartCode = getRequest().getParameter("PartCode_");
        // 取出商品编号与数量
        LocalService svr = new LocalService(this, PdmServices.SvrBatchNumber.download.id());
        // Looks up the batch by both batch number and part code and fills the form from the
        // service's current row.
        if (!svr.exec("TBNo_", TBNo, "PartCode_", PartCode)) {
            page.setMessage(svr.message());
            return page;
        }
        form.setRecord(svr.dataOut().current());
        form.readAll();

        // 帮助说明
        UIToolbar bar = page.getToolBar(this);
        UISheetHelp help = new UISheetHelp(bar);
        help.addLine(Lang.as("为保障系统数据准确性，仅提供删除功能！"));

        return page;
    }

    // 删除生产批号
    public IPage delete() {
        // Opens the same buffer that execute() reads, so the message written here survives the
        // redirect and is shown once on the list.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBatchNumber")) {
            LocalService svr;
            svr = new LocalService(this, PdmServices.SvrBatchNumber.delete.id());
            // Deletes by TBNo_ alone; success and failure both end in the redirect, and only the
            // stored message differs.
            if (!svr.exec("TBNo_", getRequest().getParameter("tbNo"))) {
                buff.setValue("msg", svr.message());
            } else
                buff.setValue("msg", Lang.as("删除成功！"));
            return new RedirectPage(this, "FrmBatchNumber");
        }
    }

    // 序列号
    public IPage serialNumber() {
        // Shows one batch's details above a grid of its serial numbers, with scan counts and a
        // void link per serial.
        UICustomPage page = new UICustomPage(this);

        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmPartInfo.modify", Lang.as("修改商品资料"));
        header.addLeftMenu("FrmBatchNumber", Lang.as("商品标识码登记"));
        header.setPageTitle(Lang.as("序列号明细"));

        // 使用缓存的触发名称
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBatchNumber.serialNumber")) {
            // Both keys are read through the buffer, so the parameter-free redirect from
            // cancelSerialNumber() reopens the same batch.
            String partCode = page.getValue(buff, "partCode");
            String tbNo = page.getValue(buff, "tbNo");
            // 构建查询条件
            LocalService svr = new LocalService(this, PdmServices.SvrBatchNumber.download.id());
            if (!svr.exec("PartCode_", partCode, "TBNo_", tbNo)) {
                page.setMessage(svr.message());
                return page;
            }
            UIFormHorizontal search = page.createSearch(buff);
            search.setAction("TFrmBatchPartSales");
            // 取出商品编号与数量
            search.current().copyValues(svr.dataOut().current());
            // copyValues takes the batch fields from the current result row, while DescSpec is
            // taken separately from the result head.
            search.current().setValue("DescSpec", svr.dataOut().head().getString("DescSpec"));
            new StringField(search, Lang.as("商品编号"), "PartCode_").setReadonly(true);
            new StringField(search, Lang.as("品名规格"), "DescSpec").setReadonly(true);
            new StringField(search, Lang.as("生产批号"), "TBNo_").setReadonly(true);
            new StringField(search, Lang.as("生产日期"), "ProduceDate_").setReadonly(true);
            new StringField(search, Lang.as("生产数量"), "Num_").setReadonly(true);
            search.getButtons();

            // 列举所有查询结果
            search.readAll();

            // 查询序列号
            LocalService svr2 = new LocalService(this, PdmServices.SvrBatchNumber.serialNumber.id());
            // A second service fetches the serials by batch number only; a failure here still
            // returns the page with the header already built.
            if (!svr2.exec("TBNo_", tbNo)) {
                page.setMessage(svr2.message());
                return page;
            }
            // 生成查询结构
            DataGrid grid = page.createGrid(page.getContent(), svr2.dataOut());
            ItField it = new ItField(grid);
            AbstractField serialNumber = new StringField(grid, Lang.as("序列号"), "SerialNumber_", 8).setAlign("center")
                    .setShortName("");
            RadioField status = new RadioField(grid, Lang.as("状态"), "Status_", 3);
            // The three labels are added in order for the Status_ column; the void link further
            // down treats Status_ 2 as already voided.
            status.add(Lang.as("未销售"), Lang.as("已销售"), Lang.as("已作废")).setAlign("center").setShortName("");

            AbstractField supNum = new DoubleField(grid, Lang.as("经销商扫描"), "SupNum");
            supNum.createUrl((r, u) -> {
                // A link appears only when the dealer count is above zero, so a row with 0 scans
                // shows a plain number. Type "1" tells scanDetail() to show dealer scans.
                if (r.getDouble("SupNum") > 0) {
                    u.setSite("FrmBatchNumber.scanDetail");
                    u.putParam("type", "1");
                    u.putParam("partCode", partCode);
                    u.putParam("serialNumber", r.getString("SerialNumber_"));
                }
            });

            AbstractField cusNum = new DoubleField(grid, Lang.as("顾客扫描"), "CusNum", 3);
            cusNum.createUrl((r, u) -> {
                if (r.getDouble("CusNum") > 0) {
                    u.setSite("FrmBatchNumber.scanDetail");
                    u.putParam("type", "2");
                    u.putParam("partCode", partCode);
                    u.putParam("serialNumber", r.getString("SerialNumber_"));
                }
            });

            AbstractField outDate = new DateField(grid, Lang.as("出厂日期"), "OutDate_");
            AbstractField outObject = new StringField(grid, Lang.as("出厂对象"), "OutObject_", 10);
            AbstractField opera = new OperaField(grid).setShortName("");
            opera.createUrl((r, u) -> {
                // The label is set on the shared column inside the per-row callback. For example,
                // a row with Status_ 0 or 1 gets the void link, while Status_ 2 gets an empty
                // label and no link.
                if (r.getInt("Status_") != 2) {
                    opera.setValue(Lang.as("作废"));
                    u.setSite("FrmBatchNumber.cancelSerialNumber");
                    u.putParam("tbNo", r.getString("TBNo_"));
                    u.putParam("serialNumber", r.getString("SerialNumber_"));
                } else
                    opera.setValue("");
            });

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, serialNumber, status, opera);
                grid.addLine().addItem(supNum, cusNum).setTable(true);
                grid.addLine().addItem(outDate).setTable(true);
                grid.addLine().addItem(outObject).setTable(true);
            }
            page.add("grid", grid);

            // 帮助说明
            UIToolbar bar = page.getToolBar(this);
            UISheetHelp help = new UISheetHelp(bar);
            help.addLine(Lang.as("商品标识码登记"));

            // 每次只返回一个消息
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
            return page;
        }
    }

    // 作废序列号
    public IPage cancelSerialNumber() {
        // Writes its result into the "FrmBatchNumber.serialNumber" buffer, which serialNumber()
        // reads and clears after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBatchNumber.serialNumber")) {
            String tbNo = getRequest().getParameter("tbNo");
            String serialNumber = getRequest().getParameter("serialNumber");
            // 作废序列号
            LocalService svr = new LocalService(this, PdmServices.SvrBatchNumber.cancelSerialNumber.id());
            if (!svr.exec("TBNo_", tbNo, "SerialNumber_", serialNumber)) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("作废成功！"));
            }
            // The redirect carries no batch number; the serial page gets it back from the buffer
            // it last stored.
            return new RedirectPage(this, "FrmBatchNumber.serialNumber");
        }
    }

    // 扫描明细
    public IPage scanDetail() {
        UICustomPage page = new UICustomPage(this);

        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmPartInfo.modify", Lang.as("修改商品资料"));
        header.addLeftMenu("FrmBatchNumber", Lang.as("商品标识码登记"));

        // 使用缓存的触发名称
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBatchNumber.serialNumber")) {
            // Reads type, partCode and serialNumber from the serial page's buffer; the scan-count
            // links put these three values on the URL.
            String type = page.getValue(buff, "type");
            String partCode = page.getValue(buff, "partCode");
            String serialNumber = page.getValue(buff, "serialNumber");
            // Only "1" selects the dealer title. "2", or any other or missing value, gets the
            // customer title, while the raw type is still passed on to the service.
            if ("1".equals(type))
                header.setPageTitle(Lang.as("经销商扫描记录"));
            else
                header.setPageTitle(Lang.as("顾客扫描记录"));
            // 构建查询条件
            LocalService svr = new LocalService(this, PdmServices.SvrBatchNumber.scanDetail.id());
            // Parameters go into the input head as named fields instead of exec's key/value
            // arguments; exec() then runs with no extra arguments.
            DataRow head = svr.dataIn().head();
            head.setValue("SerialNumber_", serialNumber);
            head.setValue("Type_", type);
            head.setValue("PartCode_", partCode);
            if (!svr.exec()) {
                page.setMessage(svr.message());
                return page;
            }
            DataSet dataOut = svr.dataOut();
            UIFormHorizontal search = page.createSearch(buff);
            search.setAction("TFrmBatchPartSales");
            // 取出商品编号与数量
            new StringField(search, Lang.as("商品编号"), "PartCode_").setReadonly(true);
            new StringField(search, Lang.as("品名规格"), "DescSpec").setReadonly(true);
            new StringField(search, Lang.as("序列号"), "SerialNumber_").setReadonly(true);
            // Unlike the other search blocks, the whole record comes from the service head, so
            // PartCode_, DescSpec and SerialNumber_ must be present in that head.
            search.setRecord(dataOut.head());
            search.getButtons();

            // 列举所有查询结果
            search.readAll();

            // 生成查询结构
            DataGrid grid = page.createGrid(page.getContent(), dataOut);
            ItField it = new ItField(grid);
            AbstractField appName = new StringField(grid, Lang.as("扫描人员"), "AppName_", 10).setAlign("center")
                    .setShortName("");
            AbstractField appDate = new StringField(grid, Lang.as("扫描时间"), "AppDate_", 20);

            if (getClient().isPhone())
                grid.addLine().addItem(it, appName, appDate);
            page.add("grid", grid);

            // 帮助说明
            UIToolbar bar = page.getToolBar(this);
            UISheetHelp help = new UISheetHelp(bar);
            // Reuses the title chosen above, so the help line matches the scan type being shown.
            help.addLine(header.getPageTitle());

            // 每次只返回一个消息
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
            return page;
        }
    }

    /**
     * Hands the requested function code to the base class's default dispatch without any custom
     * routing.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
