package com.sytenix.pdm.forms;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.other.BuildRecord;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;
import com.sytenix.pdm.entity.PartSyncInfoEntity;
import com.sytenix.pdm.queue.QueueSyncPartToCSM;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.LinkShopInfoEntity;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.forms.Class1Record;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.sign.ScmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.stock.utils.CsmCommonTools;
import site.diteng.csp.api.ApiPartClass;
import site.diteng.csp.api.CspServer;

/**
 * This is the part-master maintenance form. It is prototype-scoped, so each request gets its own
 * instance and any state it holds.
 */
@Webform(module = "Pdm", name = "商品资料维护", group = MenuGroupEnum.日常操作)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class TFrmPartInfo extends CustomForm implements BuildRecord, IimportExcel {

    public IPage importAttributeExcel() {
        UICustomPage jspChildPage = new UICustomPage(this);
        UIHeader header = jspChildPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", Lang.as("商品资料维护"));
        header.setPageTitle(Lang.as("导入商品属性"));

        String msg = "";
        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmPartInfo.importAttributeExcel");
            imp.init(this);
            // head
            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dset = imp.dataSet();
                if (dset.eof()) {
                    jspChildPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    while (dset.fetch()) {
                        DataSet data = imp.readFileData(dset.current());
                        DataSet dataIn = new DataSet();
                        data.first();
                        while (data.fetch()) {
                            dataIn.append();
                            dataIn.setValue("PartCode_", data.getString("Code_"));
                            dataIn.setValue("Volume_", data.getString("Volume_"));
                            dataIn.setValue("Weight_", data.getString("Weight_"));
                            dataIn.setValue("ModelCode_", data.getString("ModelCode_"));
                            dataIn.setValue("PurFrontDay_", data.getInt("PurFrontDay_"));
                            dataIn.setValue("QCCycle_", data.getInt("QCCycle_"));
                            dataIn.setValue("MakeCycle_", data.getInt("MakeCycle_"));
                            dataIn.setValue("SupName_", data.getString("SupName_"));
                        }
                        // One service call is made per file with all its rows. With several files,
                        // only the last file's result reaches msg.
                        ServiceSign svr = StockServices.TAppPartStock.updateAttribute.callLocal(this, dataIn);
                        if (svr.isFail()) {
                            msg = svr.message();
                        } else {
                            msg = Lang.as("商品属性更新成功！");
                        }
                    }
                }

            }
        } catch (ColumnValidateException err) {
            msg = String.format(Lang.as("第%d行第%d列：%s"), err.getRow() + 1, err.getCol() + 1, err.getMessage());
        } catch (Exception e) {
            msg = e.getMessage();
        }
        // The message goes into the user's buffer under the main form key, where the redirected
        // TFrmPartInfo page can pick it up.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            buff.setValue("msg", msg.replaceAll("'", "\\\\'"));
        }
        return new RedirectPage(this, "TFrmPartInfo");
    }

    /**
     * This joins the items with newlines and no trailing newline. An empty list gives "".
     */
    private String getListString(List<String> list) {
        StringBuilder item = new StringBuilder();
        for (String str : list) {
            if (item.length() > 0) {
                item.append("\n").append(str);
            } else {
                item.append(str);
            }
        }
        return item.toString();
    }

    /**
     * This escapes the five HTML-special characters; all other characters are copied as is. For
     * example, a<b becomes a&lt;b. It must not be given null.
     */
    private static String encodeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(ch);
            }
        }
        return sb.toString();
    }

    private void partSyncExcelAppend(DataSet data, UIForm form, String objType)
            throws IllegalArgumentException, SecurityException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPartInfo.importPartSyncExcel")) {
            // Results from an earlier import are cleared first, so the stored lists reflect only
            // this run.
            buff.clear();
            Map<String, List<String>> msgMap = new HashMap<>();
            List<String> successMsg = new ArrayList<>();
            List<String> failMsg = new ArrayList<>();
            List<String> repeatMsg = new ArrayList<>();
            msgMap.put("success", successMsg);
            msgMap.put("fail", failMsg);
            msgMap.put("ignore", repeatMsg);

            DataSet success = new DataSet();
            DataSet fail = new DataSet();
            DataSet ignore = new DataSet();
            data.first();
            while (data.fetch()) {
                // The shop is matched by its display name. A name with no shop record sends the
                // row to the fail list.
                EntityOne<LinkShopInfoEntity> linkShopInfo = EntityOne.open(this, LinkShopInfoEntity.class,
                        where -> where.eq("shop_name_", data.getString("shop_name_")));
                LinkShopInfoEntity shopInfo = linkShopInfo.get();
                if(shopInfo == null) {
                    fail.append().copyRecord(data.current());
                    failMsg.add(Lang.as("找不到对应店铺") + data.getString("shop_name_"));
                    continue;
                }
                String code_ = data.getString("code_");
                // Only parts with Status_ = 1 count as existing. A part with any other status is
                // treated as not found.
                EntityOne<PartinfoEntity> part = EntityOne.open(this, PartinfoEntity.class,
                        where -> where.eq("Code_", code_).eq("Status_", 1));
                if(part.isEmpty()) {
                    fail.append().copyRecord(data.current());
                    failMsg.add(Lang.as("找不到商品编码") + code_);
                    continue;
                }
                // This is an upsert keyed by shop code plus part code. Importing the same pair
                // again updates the record rather than adding a second one.
                EntityOne.open(this, PartSyncInfoEntity.class,
                        new String[]{shopInfo.getShop_code_(), code_})
                        .update(item -> item.setCode_(code_)).orElseInsert(item -> {
                            item.setShop_code_(shopInfo.getShop_code_());
                            item.setCode_(code_);
                        });
                String msg = String.format(Lang.as("[%s,%s,%s]导入成功！"), data.getString("shop_name_"), shopInfo.getShop_code_(), code_);
                successMsg.add(msg);
                success.append().copyRecord(data.current());
            }
            // Every message list is HTML-escaped before it goes inside the textarea, so names from
            // the sheet cannot break the markup.
            new UIText(form).setText("<p>导入成功:</p>");
            new UIText(form)
                    .setText("<textarea rows='5' style='width: 60%' "
                            + "readonly='readonly' class='improtArea'>"
                            + encodeHtml(getListString(msgMap.get("success"))) + "</textarea>");

            new UIText(form).setText("<p>导入失败:</p>");
            new UIText(form)
                    .setText("<textarea rows='5' style='width: 60%;color: red' "
                            + "readonly='readonly' class='improtArea'>"
                            + encodeHtml(getListString(msgMap.get("fail"))) + "</textarea>");

            new UIText(form).setText("<p>重复导入忽略:</p>");
            new UIText(form)
                    .setText("<textarea rows='5' style='width: 60%;color: red' "
                            + "readonly='readonly' class='improtArea'>"
                            + encodeHtml(getListString(msgMap.get("ignore"))) + "</textarea>");
            // The datasets are stored as JSON so a later request can show or export the outcome of
            // this import.
            buff.setValue("success", success.json());
            buff.setValue("fail", fail.json());
            buff.setValue("ignore", ignore.json());
        }
    }

    private List<Brand_Recoder> getBrand_List(String brand)
            throws DataValidateException, WorkingException {
        List<Brand_Recoder> items = new ArrayList<>();

        ServiceSign svr = ScmServices.TAppSCMBrand.GetBrandList.callLocal(this);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet dataOut = svr.dataOut();
        // This stops with a validation error when no brand exists, so callers never get an empty
        // list.
        DataValidateException.stopRun(Lang.as("您还未建立任何商品品牌，请先建立品牌基本资料或者从外部XLS文档导入！"), dataOut.eof());

        dataOut.first();
        while (dataOut.fetch()) {
            String value = dataOut.getString("Brand_");
            Brand_Recoder item = new Brand_Recoder(value, value);
            // Only the entry equal to the requested brand is marked selected. A null or unknown
            // brand leaves none selected.
            if (value.equals(brand)) {
                item.setSelected(item.getCode().equals(brand));
            }
            items.add(item);
        }
        return items;
    }

    private List<Class1Record> getClass1_List(String class1) throws WorkingException {
        List<Class1Record> items = new ArrayList<>();

        var dataOut = CspServer.target(ApiPartClass.class)
                .GetNameList(this)
                .elseThrow();

        dataOut.first();
        while (dataOut.fetch()) {
            String value = dataOut.getString("Name_");
            Class1Record item = new Class1Record(value, value);
            // Only the class equal to class1 is preselected. A null or unknown value leaves none
            // selected.
            if (value.equals(class1)) {
                item.setSelected(item.getCode().equals(class1));
            }
            items.add(item);
        }
        return items;
    }

    private List<String> getBoxUnit_List() {
        List<String> items = new ArrayList<>();
        items.add(Lang.as("箱"));
        items.add(Lang.as("盒"));
        items.add(Lang.as("袋"));
        items.add(Lang.as("包"));
        items.add(Lang.as("瓶"));
        return items;
    }

    /**
     * This returns a query string holding the page number saved in the user's buffer, for example
     * "?pageno=3".
     */
    private String getPage() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            // 获取商品资料分页
            int partInfoPage = buff.getInt("partInfoPage");
            return "?pageno=" + partInfoPage;
        }
    }

    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TFrmPartInfo", Lang.as("商品资料维护"));
        page.setOwnerPage("TFrmPartInfo");
        page.setAction("TFrmPartInfo.setCustomGrid");
        page.call();
        return page;
    }

    public IPage exportBatchPart() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmPartInfo", "TFrmPartInfo.exportBatchPart");
    }


    public IPage importBatchPartExcel() {
        UICustomPage jspPage = new UICustomPage(this);
        String msg = "";
        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmPartInfo.importBatchPartExcel");
            imp.init(this);
            // head
            if ("true".equals(imp.dataSet().head().getString("importBatchPartFile"))) {
                DataSet dataSet = imp.dataSet();

                if (dataSet.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    // 遍历所要导入的文件
                    while (dataSet.fetch()) {

                        DataSet data = imp.readFileData(dataSet.current());
                        data.first();
                        while (data.fetch()) {
                            // A barcode over 18 characters aborts the whole import at that row.
                            // Rows before it have already been sent to Update_Price one by one and
                            // stay saved.
                            if (data.getString("OldBarcode_").length() > 18) {
                                throw new DataValidateException(String.format(Lang.as("旧条码 %s 长度不能大于18"), data.getString("OldBarcode_")));
                            }
                            DataSet dataIn = new DataSet();
                            dataIn.append();
                            dataIn.setValue("CorpNo_", getCorpNo());
                            dataIn.copyRecord(data.current());
                            // Only the exact string "Y" becomes true. Blank, "y", "N" or anything
                            // else becomes false.
                            dataIn.setValue("ForbidPur_", "Y".equals(dataIn.getString("ForbidPur_")));
                            dataIn.setValue("Exchange_", "Y".equals(dataIn.getString("Exchange_")));
                            dataIn.setValue("BoxPurchase_", "Y".equals(dataIn.getString("BoxPurchase_")));
                            dataIn.setValue("UseLotNumber_", "Y".equals(dataIn.getString("UseLotNumber_")));
                            dataIn.setValue("AllowDiscount_", "Y".equals(dataIn.getString("AllowDiscount_")));

                            // One service call is made per sheet row. msg is overwritten each
                            // time, so only the last row's outcome is reported.
                            ServiceSign svr = StockServices.TAppPartStock.Update_Price.callLocal(this, dataIn);
                            if (svr.isFail()) {
                                msg = svr.message();
                            } else {
                                msg = Lang.as("商品资料批次维护完成！");
                            }
                        }
                    }
                }

            }
        } catch (ColumnValidateException err) {
            // Row and column in the exception are zero-based. Row 0, col 2 is shown as "第1行第3列".
            msg = String.format(Lang.as("第%d行第%d列：%s"), err.getRow() + 1, err.getCol() + 1, err.getMessage());
        } catch (Exception e) {
            msg = e.getMessage();
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            // Each ' becomes \' before the message is stored. For example, it's is stored as
            // it\'s.
            buff.setValue("msg", msg.replaceAll("'", "\\\\'"));
        }
        return new RedirectPage(this, "TFrmPartInfo");
    }

    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            buff.setValue("command", "printFile");
            buff.setValue("tb", "");
            String type = getRequest().getParameter("type");
            String printType;
            String choiceType;
            // Type mapping: idCode1 is the in-box label with choice 0, idCode2 the in-box label
            // with choice 1, and idCode3 the out-box label with choice 0. Any other value,
            // including null, gives the size label with choice 1.
            if ("idCode1".equals(type)) {
                buff.setValue("printClassName", "TRptInBoxBarcode");
                printType = "print1";
                choiceType = "0";
            } else if ("idCode2".equals(type)) {
                printType = "print1";
                choiceType = "1";
                buff.setValue("printClassName", "TRptInBoxBarcode");
            } else if ("idCode3".equals(type)) {
                printType = "print2";
                choiceType = "0";
                buff.setValue("printClassName", "TRptOutBoxBarcode");
            } else {
                printType = "print2";
                choiceType = "1";
                buff.setValue("printClassName", "TRptPrintBarcodeSize");
            }
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("exportKey"));
            // The parameter key is the chosen print class name and its value is the raw type, so
            // the key changes with the branch taken.
            params.put(buff.getString("printClassName"), type);
            params.put("type", printType);
            params.put("choice", choiceType);
            params.put("code", getRequest().getParameter("code"));
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
            buff.setValue("lastUrl", "TFrmPartInfo");
            buff.setValue("lastName", Lang.as("商品资料维护"));
            buff.setValue("codes", getRequest().getParameter("code"));
            buff.setValue("codeAndNum", "");
            buff.setValue("type", type);
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    public IPage printBarCodePDF() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            StringBuilder code = new StringBuilder();
            ObjectMapper mapper = new ObjectMapper();
            // The code parameter must be a JSON array of strings. A missing or malformed value
            // throws out of this method.
            String[] array = mapper.readValue(getRequest().getParameter("code"), String[].class);
            // Codes are joined with a trailing comma. For example, ["A","B"] is sent as "A,B,".
            for (String s : array) {
                code.append(s).append(",");
            }
            String type = getRequest().getParameter("type");
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                // 打印不成功，会返回一个message报错
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            ExportPdf export = new ExportPdf(this, getResponse());
            if ("idCode1".equals(type)) {
                export.setTemplateId("PrintIDCodeTemplate");
            } else if ("idCode2".equals(type)) {
                export.setTemplateId("PrintBarcodeTemplate");
            } else if ("idCode3".equals(type)) {
                export.setTemplateId("PrintBoxCodeTemplate");
            } else {
                export.setTemplateId("PrintOldBarcodeTemplate");
            }
            export.getTemplate().setDataSet(dataOut);
            export.export();
            // The PDF has already been written to the response, so no page is returned.
            return null;
        }
    }

    /**
     * 商品资料同步到 CSM
     * 
     * @return IPage
     */
    public IPage syncPartToCsm() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            String[] items = getRequest().getParameterValues("checkBoxName");

            MysqlQuery dataSet = new MysqlQuery(this);
            dataSet.add("select * from %s", "PartInfo");
            SqlWhere where = dataSet.addWhere().eq("CorpNo_", getCorpNo());
            // With no boxes ticked, the where has no Code_ filter. Every part of the corp that
            // passes the Used_/UPControl_ test is then synced.
            if (items != null && items.length > 0){
                where.in("Code_", Arrays.asList(items));
            }
            where.build();
            // This text is appended after the built where, so it relies on the where having
            // emitted at least the CorpNo_ condition.
            dataSet.add("and Used_ <> 2 and UPControl_>-1");
            dataSet.openReadonly();
            BatchCache<PartinfoEntity> cache = EntityQuery.findBatch(this, PartinfoEntity.class);

            DataSet xinghao = new DataSet();
            DataSet zixiang = new DataSet();
            while (dataSet.fetch()) {
                int classify = dataSet.getInt("Classify_");
                String code = dataSet.getString("PartCode_");

                // Models are kept unique by PartCode_. The same model can arrive directly or be
                // pulled in by one of its children.
                if (classify == 1 && !xinghao.locate("PartCode_", code))
                    xinghao.append().copyRecord(dataSet.current());
                // A child row is always kept. Its model (Marque_) is added to xinghao only when it
                // is not already there and the cache can find it.
                if (classify == 2) {
                    /**** 复制子项，并补充其型号数据 *********************/
                    zixiang.append().copyRecord(dataSet.current());
                    String marque = zixiang.getString("Marque_");
                    //已经存在对应的型号，就不需要重复查找
                    if (xinghao.locate("PartCode_", marque)) {
                        continue;
                    }
                    // 查找不到对应的型号就直接跳过
                    PartinfoEntity marquePart = cache.get(marque).get();
                    // An unknown model is silently dropped, but the child row stays and is still
                    // synced.
                    if (marquePart == null) {
                        continue;
                    }
                    xinghao.append().current().loadFromEntity(marquePart);
                } else
                    zixiang.append().copyRecord(dataSet.current());
            }
            String asyncCorpNo = getRequest().getParameter("asyncCorpNo");
            DataSet syncDS = new DataSet();
            xinghao.first();
            while (xinghao.fetch()) {
                syncDS.append().copyRecord(xinghao.current());
                // 转换 CWCode_ 编码
                if (syncDS.current().hasValue("CWCode_")) {
                    String cwCode = CsmCommonTools.exchangeCWCode(this, syncDS.getString("CWCode_")).orElse("");
                    syncDS.setValue("CWCode_", cwCode);
                }
                // 分批计次，一次传20条
                if (syncDS.size() < 20 && xinghao.recNo() != xinghao.size())
                    continue;
                // Each pushed batch carries the sending corp number in its head.
                syncDS.head().setValue("net_corp_no_", getCorpNo());
                //推送队列
                SpringBean.get(QueueSyncPartToCSM.class).pushByType(this,asyncCorpNo,syncDS,null);
                syncDS.clear();
            }

            /**** 复制子项为正常数据 *********************/
            syncDS.clear();
            zixiang.first();
            while (zixiang.fetch()) {
                syncDS.append().copyRecord(zixiang.current());
                // 转换 CWCode_ 编码
                if (syncDS.current().hasValue("CWCode_")) {
                    String cwCode = CsmCommonTools.exchangeCWCode(this, syncDS.getString("CWCode_")).orElse("");
                    syncDS.setValue("CWCode_", cwCode);
                }
                // 分批计次，一次传20条
                if (syncDS.size() < 20 && zixiang.recNo() != zixiang.size())
                    continue;
                syncDS.head().setValue("net_corp_no_", getCorpNo());
                //推送队列
                SpringBean.get(QueueSyncPartToCSM.class).pushByType(this,asyncCorpNo,syncDS,null);
                syncDS.clear();
            }

            buff.setValue("msg", Lang.as("操作成功！"));
            // The redirect opens the sync view filtered to Classify_=1.
            return new RedirectPage(this, "TFrmPartInfo.csmSyncPart?Classify_=1");
        }
    }

}
