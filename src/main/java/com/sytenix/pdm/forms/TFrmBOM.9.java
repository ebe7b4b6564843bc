package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.DefaultProcCode;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.StockServices;

/**
 * Product BOM form that receives items picked in the shopping selector and writes them into the
 * BOM document held in the user's "TFrmBOM.modify" buffer.
 */
@Webform(module = "TMake", name = "产品BOM表", group = MenuGroupEnum.基本设置)
@Permission("make.base.data")
@Component
@Scope("prototype")
public class TFrmBOM extends CustomForm implements ShoppingForm {

    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) {
        // The buffer key "TFrmBOM.modify" ties this call to the page that opened the selector, and
        // "selectTag" there decides which list the items go into.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modify")) {
            String selectTag = jspPage.getValue(buff, "selectTag");
            String tbNo = jspPage.getValue(buff, "tbNo");
            String bomType = jspPage.getValue(buff, "BomType_");

            if ("BOM".equals(selectTag)) {
                bomAppendBody(sh, items, tbNo);
            }

            if ("BOMHL1".equals(selectTag)) {
                bomHL1AppendBody(sh, items, tbNo, bomType);
            }

            if ("replace".equals(selectTag)) {
                replacePartCode(jspPage, sh, items, tbNo, buff);
            }
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * Appends the picked items to the BOM body and saves the whole body, old rows and new ones,
     * through ModifyBOMH_B.
     */
    private void bomAppendBody(ShoppingHandle sh, List<ShopRecord> items, String tbNo) {
        // 载入原资料
        var svr1 = PdmServices.TAppBOM.DownloadBOMH_B.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr1.isFail()) {
            sh.addMessage(svr1.message());
            return;
        }

        DataSet dataOut = svr1.dataOut();
        DataSet dataIn = new DataSet();
        // The old rows are copied in first because ModifyBOMH_B receives the complete body, not
        // just the additions.
        dataIn.appendDataSet(dataOut);
        DataRow headIn = dataIn.head();
        headIn.copyValues(dataOut.head());

        StringBuilder msg = new StringBuilder();
        for (ShopRecord item : items) {
            // A part code may carry a position after a backtick ("code`3"); only the code before
            // it is used here.
            String[] part = item.getPartCode().split("`");
            String partCode = part[0];

            // 检查原资料中是否已经存在，不存在则添加
            if (dataOut.locate("PartCode_", partCode)) {
                msg.append(String.format(Lang.as("产品编号 %s 已存在，不用重复添加！"),
                        partCode));
                continue;
            }
            // Move to the last row before appending, so It_ follows the current size: with 4 rows
            // the new one gets It_ 5.
            dataIn.setRecNo(dataIn.size());
            dataIn.append();
            dataIn.setValue("CorpNo_", getCorpNo());
            dataIn.setValue("PartCode_", partCode);
            dataIn.setValue("It_", dataIn.recNo());
            dataIn.setValue("Final_", false);
        }

        // 修改返回数据
        var svr2 = PdmServices.TAppBOM.ModifyBOMH_B.callLocal(this, dataIn);
        if (svr2.isFail()) {
            sh.addMessage(svr2.message());
            return;
        }
        sh.addMessage(Lang.as("添加成功!") + msg);
        sh.setResult(true);
        sh.setNum(dataIn.size());

        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        // Records the new body size for the OM document so the selector can show it.
        shop.write(TBType.OM, tbNo, dataIn.size());
    }

    /**
     * Adds picked items as child parts under the default process and the given BomType_, honouring
     * an optional insert position.
     */
    private void bomHL1AppendBody(ShoppingHandle sh, List<ShopRecord> items, String tbNo, String bomType) {
        // 载入原BOM资料
        var svr1 = PdmServices.TAppBOM.DownloadBOMH_L1.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr1.isFail()) {
            sh.addMessage(svr1.message());
            return;
        }

        DataRow headOut = svr1.dataOut().head();
        DataSet dataOut1 = svr1.dataOut();

        // 调用GetBOMBDetail获取带出的主件用量以及备注信息
        var svr2 = PdmServices.TAppBOM.GetBOMBDetail.callLocal(this, DataRow.of("TBNo_", tbNo));

        if (svr2.isFail()) {
            sh.addMessage(svr2.message());
            return;
        }

        DataSet dataOut2 = svr2.dataOut();
        DataSet dataIn2 = new DataSet();
        DataRow headIn = dataIn2.head();
        headIn.copyValues(headOut);
        String msg = "";
        String defProcCode = DefaultProcCode.getSetup(this);

        //定义加工id，顺序
        DataSet data1 = new DataSet();
        DataSet notItData = new DataSet();
        for (ShopRecord item : items) {
            double num = item.getNum();//新增主件用量
            String[] part = item.getPartCode().split("`");
            String partCode = part[0];//新增料号
            // A position of 0 means append after the existing child parts; otherwise the item is
            // inserted at that It_ and later rows move down.
            int newIt = 0;//if值为0该商品新增在维护原有子件后
            if (part.length > 1) {//不为0该商品新增在某个商品后，选择新增商品根据当前位置顺延其后商品顺序
                newIt = Integer.parseInt(part[1]);
            }

            if (dataOut2.locate("PartCode_", partCode)) {
                msg += String.format("商品 %s 已存在于产品BOM表成品中，无法增加！<br/>",
                        partCode);
            }
            //检查原资料中是否已经存在该商品该制程该类型，不存在则添加
            if (dataOut1.locate("PartCode_;ProcCode_;BomType_", partCode, defProcCode, bomType)) {
                msg += String.format(Lang.as("商品编号 %s 已存在相应制程 %s，不用重复添加！"),
                        partCode, defProcCode);
            }

            if (!"".equals(msg)) {
                continue;
            }

            //从商品库中读取该商品信息
            var svr = StockServices.TAppPartStock.SelectProduct.callLocal(this, DataRow.of("PartCode_", partCode));
            if (svr.isFail()) {
                sh.addMessage(svr.message());
                return;
            }

            DataSet data = svr.dataOut();
            DataRow row = new DataRow();
            row.setValue("CorpNo_", this.getCorpNo());
            row.setValue("TBNo_", tbNo);
            row.setValue("ProcCode_", defProcCode);
            row.setValue("PartCode_", partCode);
            row.setValue("BomType_", bomType);
            row.setValue("AssNum_", num);
            row.setValue("BaseNum_", 1);
            row.setValue("LoseRate_", 0);
            row.setValue("FixedLoss_", 0);
            row.setValue("AxleNum_", 0);
            row.setValue("Unit_", data.getString("Unit_"));
            row.setValue("Final_", false);
            row.setValue("AppUser_", getUserCode());
            row.setValue("AppDate_", new Datetime());
            row.setValue("UpdateUser_", getUserCode());
            row.setValue("UpdateDate_", new Datetime());
            row.setValue("newIt_", newIt);

            // Items without a position are held back and numbered after all positioned inserts are
            // done.
            if (newIt == 0) { //添加到末尾的
                notItData.append().copyRecord(row);
            } else { //拿出来单独处理
                data1.append().copyRecord(row);
            }
        }

        //对newIt_进行排序
        data1.setSort("newIt_");
        while (data1.fetch()) {
            int newIt = data1.getInt("newIt_");
            if (dataOut1.eof()) {
                data1.setValue("It_", data1.recNo());
                dataOut1.append().copyRecord(data1.current());
            } else {
                //把当前位置之后It顺延
                dataOut1.first();
                while (dataOut1.fetch()) {
                    if (newIt <= dataOut1.getInt("It_")) {
                        dataOut1.setValue("It_", dataOut1.getInt("It_") + 1);
                    }
                }
                //在指定位置插入指定商品
                data1.setValue("It_", newIt);
                dataOut1.append().copyRecord(data1.current());
            }
        }
        //把id为0的排到后面去
        while (notItData.fetch()) {
            // Appended rows take the current size plus one, so with 5 rows they get 6, then 7.
            notItData.setValue("It_", dataOut1.size() + 1);
            dataOut1.append().copyRecord(notItData.current());
        }
        // 修改返回数据
        var svr3 = PdmServices.TAppBOM.ModifyBOMH_L1.callLocal(this, dataOut1);

        if (svr3.isFail()) {
            sh.addMessage(svr3.message());
            return;
        }

        if (!"".equals(msg)) {
            sh.addMessage(msg);
        } else {
            sh.addMessage(Lang.as("添加成功！"));
            sh.setResult(true);
            sh.setNum(dataOut1.size());
        }
    }

    /**
     * Swaps the part named by "replacePart" in the buffer for the single picked item, keeping that
     * row's other values.
     */
    private void replacePartCode(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items, String tbNo, MemoryBuffer buff) {
        //读入被替换的商品编号
        String replacePart = jspPage.getValue(buff, "replacePart");
        // Exactly one item is accepted, since only one row is replaced.
        if (items.size() != 1) {
            sh.addMessage(Lang.as("请您一次只选择一个商品进行替换！"));
            return;
        }

        // 载入原BOM资料
        var svr1 = PdmServices.TAppBOM.DownloadBOMH_L1.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr1.isFail()) {
            sh.addMessage(svr1.message());
            return;
        }

        DataRow headOut1 = svr1.dataOut().head();
        DataSet dataOut1 = svr1.dataOut();

        // 调用GetBOMBDetail获取带出的主件用量以及备注信息
        var svr2 = PdmServices.TAppBOM.GetBOMBDetail.callLocal(this, DataRow.of("TBNo_", tbNo));

        if (svr2.isFail()) {
            sh.addMessage(svr2.message());
            return;
        }

        DataSet dataOut2 = svr2.dataOut();
        DataSet dataIn = new DataSet();
        dataIn.appendDataSet(dataOut1);
        DataRow headIn = dataIn.head();
        headIn.copyValues(headOut1);

        String msg = "";
        String newPartCode = "";
        for (ShopRecord item : items) {
            String[] part = item.getPartCode().split("`");
            newPartCode = part[0];

            // A part that is already a finished product in this BOM cannot become a child part.
            if (dataOut2.locate("PartCode_", newPartCode)) {
                msg += String.format("商品 %s 已存在于产品BOM表成品中，无法替换！<br/>",
                        newPartCode);
            }
            //原资料中存在被替换的商品，则修改
            if ("".equals(msg) && dataIn.locate("PartCode_", replacePart)) {
                //从商品库中读取该商品信息
                var svr = StockServices.TAppPartStock.SelectProduct.callLocal(this, DataRow.of("PartCode_", newPartCode));
                if (svr.isFail()) {
                    sh.addMessage(svr.message());
                    return;
                }
                DataSet data = svr.dataOut();
                dataIn.setValue("PartCode_", newPartCode);
                dataIn.setValue("Unit_", data.getString("Unit_"));
                dataIn.setValue("UpdateDate_", new Datetime());
                dataIn.setValue("UpdateUser_", this.getUserCode());
                dataIn.setValue("ReplacePart", "true");
            }
        }

        if (!"".equals(msg)) {
            sh.addMessage(msg);
        } else {
            // The ReplacePart flag is set on the head as well as on the changed row before the
            // body is saved.
            dataIn.head().setValue("ReplacePart", true);
            // 修改返回数据
            var svr3 = PdmServices.TAppBOM.ModifyBOMH_L1.callLocal(this, dataIn);
            if (svr3.isFail()) {
                sh.addMessage(svr3.message());
            } else {
                sh.setResult(true);
                sh.addMessage(String.format(Lang.as("商品 %s 已成功替换为商品 %s ！"), replacePart, newPartCode));
            }
        }
    }

    /**
     * Adds every part of the assembly named by the "code" request parameter as child parts, then
     * redirects back to the BOM list page with the result in the buffer.
     */
    public IPage assemblyAppendBody() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modify");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.selectProduct")) {
            String tbNo = buff.getString("tbNo");

            // 获取生产BOM底层资料
            var svr1 = PdmServices.TAppBOM.DownloadBOMH_L1.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmBOM.downloadBOMHL1");
            }

            DataRow headOut = svr1.dataOut().head();
            DataSet dataOut1 = svr1.dataOut();

            // 调用GetBOMBDetail获取带出的主件用量以及备注信息
            var svr2 = PdmServices.TAppBOM.GetBOMBDetail.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
                return new RedirectPage(this, "TFrmBOM.downloadBOMHL1");
            }

            DataSet dataOut2 = svr2.dataOut();
            DataSet dataIn2 = new DataSet();
            DataRow headIn = dataIn2.head();
            headIn.copyValues(headOut);
            String msg = "";
            String defProcCode = DefaultProcCode.getSetup(this);
            DataSet notItData = new DataSet();

            String code = getRequest().getParameter("code");
            var svr4 = PdmServices.SvrPartAssembly.download.callLocal(this, DataRow.of(
                    "code_", code));
            if (svr4.isFail()) {
                buff.setValue("msg", svr4.message());
                return new RedirectPage(this, "TFrmBOM.downloadBOMHL1");
            }
            DataSet dataOut = svr4.dataOut();

            while (dataOut.fetch()) {
                double num = dataOut.getDouble("ass_num_");
                String partCode = dataOut.getString("part_code_");

                if (dataOut2.locate("PartCode_", partCode)) {
                    msg += String.format("商品 %s 已存在于产品BOM表成品中，无法增加！<br/>", partCode);
                }
                // Unlike the picked-item path, duplicates here are matched on part and process
                // only, without BomType_.
                if (dataOut1.locate("PartCode_;ProcCode_", partCode, defProcCode)) {
                    msg += String.format(Lang.as("商品编号 %s 已存在相应制程 %s，不用重复添加！"), partCode, defProcCode);
                }

                if (!"".equals(msg)) {
                    continue;
                }

                var svr = StockServices.TAppPartStock.SelectProduct.callLocal(this, DataRow.of("PartCode_", partCode));
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmBOM.downloadBOMHL1");
                }
                DataSet data = svr.dataOut();
                DataRow row = new DataRow();
                row.setValue("CorpNo_", this.getCorpNo());
                row.setValue("TBNo_", tbNo);
                row.setValue("ProcCode_", defProcCode);
                row.setValue("PartCode_", partCode);
                row.setValue("AssNum_", num);
                row.setValue("Select_", dataOut.getBoolean("select_"));
                row.setValue("BaseNum_", 1);
                row.setValue("LoseRate_", 0);
                row.setValue("FixedLoss_", 0);
                row.setValue("AxleNum_", 0);
                row.setValue("Unit_", data.getString("Unit_"));
                row.setValue("Final_", false);
                row.setValue("AppUser_", getUserCode());
                row.setValue("AppDate_", new Datetime());
                row.setValue("UpdateUser_", getUserCode());
                row.setValue("UpdateDate_", new Datetime());
                // Genre_ records which assembly the row came from, taken from the assembly head.
                row.setValue("Genre_", dataOut.head().getString("code_"));
                row.setValue("Remark_", dataOut.getString("remark_"));
                row.setValue("newIt_", 0);
                notItData.append().copyRecord(row);
            }

            // If any part was rejected, nothing is saved and the messages go to the product
            // selection page through its own buffer.
            if (!Utils.isEmpty(msg)) {
                buff2.setValue("msg", msg);
                return new RedirectPage(this, "TFrmBOM.selectProduct");
            }

            while (notItData.fetch()) {
                // All assembly parts go after the existing rows, numbered from the current size
                // plus one.
                notItData.setValue("It_", dataOut1.size() + 1);
                dataOut1.append().copyRecord(notItData.current());
            }

            var svr3 = PdmServices.TAppBOM.ModifyBOMH_L1.callLocal(this, dataOut1);
            buff.setValue("msg", svr3.isFail() ? svr3.message() : Lang.as("添加成功"));
            return new RedirectPage(this, "TFrmBOM.downloadBOMHL1");
        }
    }
}
