/*
 * Exports a dataset to an Excel response in stages. First an optional per-form gate runs. Then the
 * data comes from a service (a given sign, or a service named by the request with its search from
 * the export buffer), or else from the list page's buffered data. When a download service is set,
 * each listed document is replaced by its lines. Category rows are then dropped, and the returned
 * page writes the workbook when it executes.
 */
package site.diteng.common.admin.other.excel;

import java.io.IOException;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldMeta;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.excel.output.ExportExcel;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.other.MemoryBuffer;
import jxl.write.WriteException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;

// 导出 Excel：资料取自服务的结果，或列表页存于缓存 (getUserForm, 用户, bufferKey) 的 data（DataSet JSON）
public class ExportExcelQueue {
    /**
     * Each pair is a field code and its template label; the labels are translated at export time.
     */
    private static final String[][] QIMEN = { { "Code_", "商品编码" }, { "Desc_", "商品名称" }, { "EnDesc_", "英文名称" },
            { "Spec_", "规格属性" }, { "Barcode_", "条形码" }, { "Unit_", "计量单位" }, { "Brand_", "品牌名称" },
            { "Class1_", "类别名称" }, { "ListUP_", "零售价" }, { "InUP_", "采购价" }, { "CostUP_", "成本价" },
            { "Weight_", "重量" }, { "Volume_", "体积" } };
    private final IForm form;
    /**
     * Stays null in the buffered-data mode; export may set it from the request's service
     * parameter.
     */
    private ServiceSign sign;
    private ServiceSign download; // one document's lines, asked for each row of the list
    /**
     * The search conditions sent to the service; headIn writes into its head.
     */
    private DataSet dataIn = new DataSet();

    public ExportExcelQueue(IForm form) {
        this(form, null);
    }

    public ExportExcelQueue(IForm form, ServiceSign sign) {
        this.form = form;
        this.sign = sign;
    }

    public ExportExcelQueue setDownloadService(ServiceSign sign) {
        this.download = sign;
        return this;
    }

    public ExportExcelQueue headIn(String field, Object value) {
        dataIn.head().setValue(field, value);
        return this;
    }

    /**
     * This replaces the whole dataset, including any head values set earlier by headIn.
     */
    public ExportExcelQueue setDataIn(DataSet dataIn) {
        this.dataIn = dataIn;
        return this;
    }

    public IPage export(String ownerPage, String exportKey) throws WorkingException {
        // The buffer key defaults to the owner page's name.
        return export(ownerPage, ownerPage, exportKey);
    }

    public IPage export(String ownerPage, String bufferKey, String exportKey) throws WorkingException {
        DataSet data;
        try { // the page's export gate <form class>ExportAccredit, where it has one
            // The gate must have a public no-argument constructor; when the class does not exist,
            // the exception is caught below and the export goes ahead.
            var gate = Class.forName(form.getClass().getName() + "ExportAccredit").getConstructor().newInstance();
            // A refusal throws WorkingException, which the ReflectiveOperationException handler
            // does not catch, so it reaches the caller.
            if (!((ExportAccreditManager) gate).isPass(form))
                throw new WorkingException(Lang.as("您没有导出此资料的权限"));
        } catch (ReflectiveOperationException e) {
        }
        String service = form.getRequest().getParameter("service"); // the list's export link: service + export key
        // Used only when no sign was given; the buffer key is the request's exportKey parameter,
        // not the exportKey argument.
        if (sign == null && service != null && !service.isEmpty()) {
            try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, form.getUserCode(),
                    form.getRequest().getParameter("exportKey"))) {
                // When the export buffer has no data, sign stays null and the page's own buffer is
                // used instead.
                if (!buff.getString("data").isEmpty()) {
                    sign = new ServiceSign(service);
                    DataRow head = dataIn.head(); // what the page set by headIn() goes along with the search
                    // The buffered JSON replaces dataIn, and the saved head is copied over it, so
                    // values from headIn win over same-named search values.
                    dataIn = new DataSet().setJson(buff.getString("data"));
                    dataIn.head().copyValues(head);
                }
            }
        }
        if (sign != null) {
            ServiceSign svr = sign.callLocal(form, dataIn);
            // A failed service aborts the export with its message.
            if (svr.isFail())
                throw new WorkingException(svr.message());
            data = svr.dataOut();
        } else {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), bufferKey)) {
                // When there is no buffered list, a message is stored for the owner page and the
                // user is sent back there.
                if (buff.getString("data").isEmpty()) {
                    buff.setValue("msg", Lang.as("请先查询出需要导出的资料"));
                    return new RedirectPage(form, ownerPage);
                }
                data = new DataSet().setJson(buff.getString("data"));
            }
        }
        if (download != null) { // the lines of every listed document
            DataSet lines = new DataSet();
            // The first column is taken as the document number; data with no fields gives the key
            // "".
            String key = data.fields().size() > 0 ? data.fields().names().get(0) : ""; // the document number column
            for (var row : data.records()) { // with the row's document number where it isn't the first column
                DataRow keys = DataRow.of(key, row.getValue(key));
                // TBNo_ or tb_no_ is added when present, so a row with Code_ first and then TBNo_
                // sends both keys.
                for (String f : new String[] { "TBNo_", "tb_no_" })
                    if (row.exists(f))
                        keys.setValue(f, row.getValue(f));
                ServiceSign svr = download.callLocal(form, keys);
                if (svr.isFail())
                    throw new WorkingException(svr.message());
                // The lines of all documents are joined in list order into one table, whose
                // columns then replace the list's columns.
                lines.appendDataSet(svr.dataOut());
            }
            data = lines;
        }
        ExportExcel excel = new ExportExcel(form.getResponse());
        // Dots become underscores: "TFrmPartInfo.export" names the file TFrmPartInfo_export.
        excel.setFileName(exportKey.replace('.', '_'));
        // The flag is read from the head of dataIn, so the template choice follows the caller's
        // head or the copied search head.
        if (dataIn.head().getBoolean("_ExportQimen_")) // the e-commerce platform's (Qimen) product template
            for (String[] column : QIMEN)
                excel.getColumns().add(new StringColumn(column[0], Lang.as(column[1]), 10));
        else
            for (FieldMeta meta : data.fields())
                excel.getColumns().add(new StringColumn(meta.code(), meta.name() == null ? meta.code() : meta.name(), 10));
        // Rows are copied into a new set so that category rows, those with IsType_ true, can be
        // left out.
        DataSet rows = new DataSet();
        for (var row : data.records())
            if (!row.getBoolean("IsType_")) // a category row, which the list shows as a link
                rows.append().current().copyValues(row);
        // The workbook is not written until the framework calls execute on this page.
        return new IPage() {
            @Override
            public IForm getForm() {
                return form;
            }

            @Override
            public String execute() throws IOException {
                try {
                    excel.export(rows);
                } catch (WriteException e) {
                    // WriteException is wrapped so it fits the IOException that execute declares.
                    throw new IOException(e.getMessage(), e);
                }
                // Null is returned because the workbook has already been written to the response
                // that ExportExcel was given.
                return null;
            }
        };
    }
}
