/*
 * Manages the cross-reference between a part code of an upstream supplier company and this
 * company's own part code. The mapping is stored in part_sup and mirrored to the supplier company
 * through a remote service. getPartInfo reads both sides' part details for display, append
 * validates and creates a mapping, and delete removes one. append and delete run inside a
 * Transaction and call the remote service after the local write. A failed remote call throws
 * before commit, so the local change is not committed, and an early fail return also leaves the
 * try block without committing.
 */
package com.sytenix.sup.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.crm.entity.MySupCorpInfo;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.PdmServices;

@Component
@Scope("prototype")
public class TAppCollateSup extends CustomService {

    /**
     * 取得我方物料编号以及相关商品信息
     */
    public boolean getPartInfo() {
        // Results go into the head of dataOut. The Sup* fields are set whenever the supplier part
        // exists, CollateSup_ tells whether a mapping exists, and the Cus* fields are set only
        // when it does. A missing mapping still returns success.
        DataRow headIn = this.dataIn().head();
        String supCorpNo = headIn.getString("SupCorpNo_");
        String supCode = headIn.getString("SupCode_");
        String supPart = headIn.getString("SupPart_");
        if ("".equals(supPart)) {
            return fail(Lang.as("\u4e0a\u6e38\u6599\u53f7\u4e0d\u5141\u8bb8\u4e3a\u7a7a!"));
        }
        BuildQuery f1 = new BuildQuery(this);
        // The supplier's part is looked up under the supplier's company code rather than the
        // current one, and at most one row is read.
        f1.byField("CorpNo_", supCorpNo);
        f1.byField("Code_", supPart);
        f1.setMaximum(1);
        f1.add("select Code_,Desc_,Spec_,Brand_,Class1_,Class2_,Class3_,Unit_ ");
        f1.add("from %s", "PartInfo");
        MysqlQuery cdsTmp1 = f1.open();
        // 查找供应商的商品信息
        if (cdsTmp1.eof()) {
            return fail(String.format(Lang.as("\u627e\u4e0d\u5230\u4e0a\u6e38\u6599\u53f7 %s \u7684\u5546\u54c1\u4fe1\u606f\uff01"), supPart));
        }

        DataRow record = this.dataOut().head();
        record.setValue("SupPart_", cdsTmp1.getString("Code_"));
        String desc_Sup = cdsTmp1.getString("Desc_");
        String spec_Sup = cdsTmp1.getString("Spec_");
        // The description joins Desc_ and Spec_ with an underscore only when Spec_ is non-empty;
        // for example, Bolt and M6 give Bolt_M6.
        if (!"".equals(spec_Sup)) {
            desc_Sup = desc_Sup + "_" + spec_Sup;
        }
        record.setValue("SupDesc_", desc_Sup);
        record.setValue("SupBrand_", cdsTmp1.getString("Brand_"));
        record.setValue("SupUnit_", cdsTmp1.getString("Unit_"));
        String class_Sup = cdsTmp1.getString("Class1_");
        String class2_Sup = cdsTmp1.getString("Class2_");
        String class3_Sup = cdsTmp1.getString("Class3_");
        // Class levels are joined with hyphens and empty levels are dropped: A, empty, C gives
        // A-C, while an empty Class1_ followed by B gives -B.
        if (!"".equals(class2_Sup)) {
            class_Sup = class_Sup + "-" + class2_Sup;
        }
        if (!"".equals(class3_Sup)) {
            class_Sup = class_Sup + "-" + class3_Sup;
        }
        record.setValue("SupClass_", class_Sup);

        // The mapping lookup uses the current company with all three supplier keys; only the first
        // matching row's PartCode_ is used.
        BuildQuery f2 = new BuildQuery(this);
        f2.byField("CorpNo_", this.getCorpNo());
        f2.byField("SupCorpNo_", supCorpNo);
        f2.byField("SupCode_", supCode);
        f2.byField("SupPart_", supPart);
        f2.add("select * from %s", "part_sup");
        MysqlQuery cdsTmp2 = f2.open();
        // 查找是否该商品有跟我方进行过对照
        if (cdsTmp2.eof()) {
            record.setValue("CollateSup_", false);
            return true;
        }

        String partCode = cdsTmp2.getString("PartCode_");
        BuildQuery f3 = new BuildQuery(this);
        f3.byField("CorpNo_", this.getCorpNo());
        f3.byField("Code_", partCode);
        f3.setMaximum(1);
        f3.add("select Code_,Desc_,Spec_,Brand_,Class1_,Class2_,Class3_,Unit_ ");
        f3.add("from %s", "PartInfo");
        MysqlQuery cdsTmp3 = f3.open();
        // 查找我方的商品信息
        if (cdsTmp3.eof()) {
            return fail(String.format(Lang.as("\u627e\u4e0d\u5230\u5546\u54c1\u6599\u53f7 %s \u7684\u5546\u54c1\u4fe1\u606f\uff01"), partCode));
        }

        record.setValue("CollateSup_", true);
        record.setValue("CusPart_", cdsTmp3.getString("Code_"));
        String desc_Cus = cdsTmp3.getString("Desc_");
        String spec_Cus = cdsTmp3.getString("Spec_");
        if (!"".equals(spec_Cus)) {
            desc_Cus = desc_Cus + "_" + spec_Cus;
        }
        record.setValue("CusDesc_", desc_Cus);
        record.setValue("CusBrand_", cdsTmp3.getString("Brand_"));
        record.setValue("CusUnit_", cdsTmp3.getString("Unit_"));
        String class_Cus = cdsTmp3.getString("Class1_");
        String class2_Cus = cdsTmp3.getString("Class2_");
        String class3_Cus = cdsTmp3.getString("Class3_");
        if (!"".equals(class2_Cus)) {
            class_Cus = class_Cus + "-" + class2_Cus;
        }
        if (!"".equals(class3_Cus)) {
            class_Cus = class_Cus + "-" + class3_Cus;
        }
        record.setValue("CusClass_", class_Cus);
        return true;
    }

    public boolean delete() throws DataValidateException, SupNotFindException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();

            // All five key fields must match. The DataValidateException thrown by stopRun leaves
            // the transaction uncommitted.
            BuildQuery f = new BuildQuery(this);
            f.byField("CorpNo_", this.getCorpNo());
            f.byField("PartCode_", headIn.getString("PartCode_"));
            f.byField("SupCorpNo_", headIn.getString("SupCorpNo_"));
            f.byField("SupCode_", headIn.getString("SupCode_"));
            f.byField("SupPart_", headIn.getString("SupPart_"));
            f.add("select * from %s", "part_sup");
            MysqlQuery cdsTmp = f.open();
            DataValidateException.stopRun(Lang.as("\u8c03\u7528\u9519\u8bef\uff0c\u627e\u4e0d\u5230\u5bf9\u7167\u5173\u7cfb\uff0c\u65e0\u6cd5\u5220\u9664\uff01"),
                    cdsTmp.eof());
            // The local row is deleted first. The remote call is then addressed with a token for
            // the supplier company, and its parameters are named from that side's view: PartCode_
            // carries the supplier part and CusPart_ carries this company's part.
            cdsTmp.delete();

            // remote to cus/客户端进行删除
            ServiceSign svr = PdmServices.ApiCusPart.deletePart_Cus.callRemote(
                    new RemoteToken(this, headIn.getString("SupCorpNo_")),
                    DataRow.of("SupCorpNo_", headIn.getString("SupCorpNo_"),
                            "CusCorpNo_", this.getCorpNo(), "PartCode_",
                            headIn.getString("SupPart_"), "CusPart_",
                            headIn.getString("PartCode_")));
            // A failed remote delete becomes a DataValidateException, which skips tx.commit so the
            // local delete is not committed.
            if (svr.isFail()) {
                throw new DataValidateException(svr.message());
            }

            tx.commit();
        }
        return true;
    }

    public boolean append() throws DataValidateException, SupNotFindException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            String supCorpNo = headIn.getString("SupCorpNo_");
            String supCode = headIn.getString("SupCode_");
            String supPart = headIn.getString("SupPart_");

            // Checks run in this order: the supplier part exists, PartCode_ is non-empty, our own
            // part exists, no mapping exists yet for the supplier part, and neither part has
            // Classify_ 1. Each failure returns or throws before any write.
            BuildQuery f1 = new BuildQuery(this);
            f1.byField("CorpNo_", supCorpNo);
            f1.byField("Code_", supPart);
            f1.setMaximum(1);
            f1.add("select Code_,Desc_,Spec_,Brand_,Class1_,Class2_,Class3_,Unit_ ");
            f1.add("from %s", "PartInfo");
            MysqlQuery cdsTmp1 = f1.open();
            // 查找供应商的商品信息
            if (cdsTmp1.eof()) {
                return fail(String.format(Lang.as("\u627e\u4e0d\u5230\u4e0a\u6e38\u6599\u53f7 %s \u7684\u5546\u54c1\u4fe1\u606f\uff01"), supPart));
            }

            String partCode = headIn.getString("PartCode_");
            DataValidateException.stopRun(Lang.as("\u8c03\u7528\u9519\u8bef\uff0c\u5546\u54c1\u6599\u53f7\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01"), "".equals(partCode));

            BuildQuery f2 = new BuildQuery(this);
            f2.byField("CorpNo_", this.getCorpNo());
            f2.byField("Code_", partCode);
            f2.setMaximum(1);
            f2.add("select Code_,Desc_,Spec_,Brand_,Class1_,Class2_,Class3_,Unit_ ");
            f2.add("from %s", "PartInfo");
            MysqlQuery cdsTmp2 = f2.open();
            // 查找我方的商品信息
            if (cdsTmp2.eof()) {
                return fail(String.format(Lang.as("\u627e\u4e0d\u5230\u5546\u54c1\u6599\u53f7 %s \u7684\u5546\u54c1\u4fe1\u606f\uff01"), partCode));
            }

            BuildQuery f4 = new BuildQuery(this);
            f4.byField("CorpNo_", this.getCorpNo());
            f4.byField("SupCorpNo_", supCorpNo);
            f4.byField("SupCode_", supCode);
            f4.byField("SupPart_", supPart);
            f4.add("select * from %s", "part_sup");
            MysqlQuery cdsTmp4 = f4.open();
            // A supplier part may map to only one of our parts; the message names the part it is
            // already mapped to.
            if (!cdsTmp4.eof()) {
                return fail(String.format(Lang.as("\u5f53\u524d\u4e0a\u6e38\u6599\u53f7\u3010%s\u3011\u5df2\u7ecf\u4e0e\u5546\u54c1\u6599\u53f7\u3010%s\u3011\u5efa\u7acb\u5bf9\u7167\uff0c\u4e0d\u5141\u8bb8\u91cd\u590d\u5bf9\u7167\uff01"), supPart,
                        cdsTmp4.getString("PartCode_")));
            }

            // The cusCode read from MySupCorpInfo opened with supCode is sent as CusCode_ in the
            // remote append.
            MySupCorpInfo obj = new MySupCorpInfo(this);
            obj.open(supCode);
            String cusCode = obj.getCusCode();

            // 型号商品不允许维护对照
            MysqlQuery dsPrior = new MysqlQuery(this);
            dsPrior.add("select * from %s ", "PartInfo");
            // Parts whose Classify_ is 1 are refused on both sides; the code values are escaped
            // because they are pasted into the SQL.
            dsPrior.add("where CorpNo_='%s' and Code_='%s' and Classify_=1", escapeSql(supCorpNo), escapeSql(supPart));
            dsPrior.open();
            if (!dsPrior.eof()) {
                return fail(String.format(Lang.as("\u4e0a\u6e38\u6599\u53f7 %s \u4e3a\u578b\u53f7\u5546\u54c1\uff0c\u4e0d\u5141\u8bb8\u8bbe\u7f6e\u5bf9\u7167\u5173\u7cfb"), supPart));
            }
            // 型号商品不允许维护对照
            MysqlQuery ds1 = new MysqlQuery(this);
            ds1.add("select * from %s ", "PartInfo");
            ds1.add("where CorpNo_='%s' and Code_='%s' and Classify_=1", this.getCorpNo(), escapeSql(partCode));
            ds1.open();
            if (!ds1.eof()) {
                return fail(String.format(Lang.as("\u5546\u54c1\u6599\u53f7 %s \u4e3a\u578b\u53f7\u5546\u54c1\uff0c\u4e0d\u5141\u8bb8\u8bbe\u7f6e\u5bf9\u7167\u5173\u7cfb"), partCode));
            }

            // append to PartSup
            this.appendToPartSup(headIn, supCorpNo, supCode, supPart, partCode);
            // The remote append runs after the local insert, so a remote failure throws and leaves
            // the new part_sup row uncommitted.
            this.appendToPartCus(headIn, supCorpNo, cusCode, supPart, partCode);

            tx.commit();
        }
        return true;
    }

    /**
     * Opens part_sup with a maximum of 0 rows, so the query has the table's fields but no data,
     * then appends and posts one row. Both the creation and update user and time are set to the
     * caller and the current time.
     */
    private void appendToPartSup(DataRow headIn, String supCorpNo, String supCode, String supPart, String partCode) {
        // 写入我方料号与上游料号的对照关系
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s ", "part_sup");
        cdsTmp.setMaximum(0);
        cdsTmp.open();

        cdsTmp.append();
        cdsTmp.setValue("CorpNo_", this.getCorpNo());
        cdsTmp.setValue("SupCode_", supCode);
        cdsTmp.setValue("SupCorpNo_", supCorpNo);
        cdsTmp.setValue("SupPart_", supPart);
        cdsTmp.setValue("PartCode_", partCode);
        cdsTmp.setValue("Remark_", headIn.getString("Remark_"));
        cdsTmp.setValue("AppUser_", this.getUserCode());
        cdsTmp.setValue("AppDate_", new Datetime());
        cdsTmp.setValue("UpdateUser_", this.getUserCode());
        cdsTmp.setValue("UpdateDate_", new Datetime());
        cdsTmp.post();
    }

    /**
     * Builds the remote request from the supplier side's view: PartCode_ is the supplier part,
     * CusPart_ is this company's part and CusCorpNo_ is this company. The token addresses
     * supCorpNo.
     */
    private void appendToPartCus(DataRow headIn, String supCorpNo, String cusCode, String supPart, String partCode)
            throws DataValidateException {
        // 对照同步至客户端
        DataRow svrHeadIn = new DataRow();
        svrHeadIn.setValue("CusCode_", cusCode);
        svrHeadIn.setValue("CusCorpNo_", this.getCorpNo());
        svrHeadIn.setValue("CusPart_", partCode);
        svrHeadIn.setValue("PartCode_", supPart);
        svrHeadIn.setValue("Remark_", headIn.getString("Remark_"));
        ServiceSign svr = PdmServices.ApiCusPart.appendPart_Cus.callRemote(new RemoteToken(this, supCorpNo),
                svrHeadIn);
        // Turning a failed call into a DataValidateException is what lets append abandon its
        // transaction.
        if (svr.isFail()) {
            throw new DataValidateException(svr.message());
        }
    }

    // 转义 SQL 字符串字面量中的反斜杠与单引号
    private static String escapeSql(String value) {
        if (value == null)
            return null;
        // Uses the same escaping as the contact service: backslashes and single quotes are
        // doubled, so a'b becomes a''b, and null stays null.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

}
