/*
 * Manages bundle links in partbind between a main product and other products of the caller's
 * company. search lists the existing links with their part details, and download lists candidate
 * parts that are not yet bound. bind inserts the links that are missing and cancel deletes the
 * chosen ones, and both push each added or removed row through PushMallB2C. Text pasted into SQL
 * goes through safeText, which doubles backslashes and single quotes.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.PushMallB2C;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.stock.services.TAppPartStock;

@Description("商品捆绑设置")
@Component
@Scope("prototype")
public class SvrSetPartBind extends CustomService {

    public boolean search() throws DataValidateException {
        // 输入
        DataRow headIn = this.dataIn().head();
        String mainCode = headIn.getString("MainCode_");
        DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), Utils.isEmpty(mainCode));

        // 执行
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select pb.BindCode_,p.Desc_,p.Spec_,p.Brand_,p.Class1_,p.Class2_,p.Class3_,p.Unit_,p.SalesStatus_,p.Classify_");
        ds.add("from %s pb", "partbind");
        // The inner join drops links whose BindCode_ has no PartInfo row in the same company.
        ds.add("inner join %s p on p.CorpNo_=pb.CorpNo_ and p.Code_=pb.BindCode_", "PartInfo");
        ds.add("where pb.CorpNo_='%s' and pb.MainCode_='%s'", this.getCorpNo(), safeText(mainCode));
        ds.open();
        this.dataOut().appendDataSet(ds);

        // 输出
        return true;
    }

    public boolean download() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        // f2 is never opened on its own: its command text is put inside f as a not exists
        // subquery.
        BuildQuery f2 = new BuildQuery(this);
        f2.byField("CorpNo_", this.getCorpNo());
        f2.byField("MainCode_", headIn.getString("PartCode_"));
        // Refers to pi.Code_ of the outer query, so f2 only works when embedded in f.
        f2.byParam("BindCode_=pi.Code_");
        f2.add("select BindCode_ from %s", "partbind");

        f.byField("pi.CorpNo_", this.getCorpNo());
        // Leaves out the main product itself and parts whose Used_ is 2 or more.
        f.byParam(String.format("pi.Code_<>'%s' and pi.Used_<2", safeText(headIn.getString("PartCode_"))));
        if (headIn.hasValue("Brand_"))
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        if (headIn.hasValue("Class1_"))
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            f.byField("pi.Class3_", headIn.getString("Class3_"));

        if (headIn.hasValue("SearchText_")) {
            List<String> items = DitengCommon.stringAsList(headIn.getString("SearchText_"));
            // A non-empty list from stringAsList is matched as exact codes; otherwise every * is
            // removed from the text and TAppPartStock.AddSearch builds the condition.
            if (items.size() > 0) {
                f.byRange("pi.Code_", items.toArray(new String[0]));
            } else {
                String SQLCmd = TAppPartStock.AddSearch("pi", Utils.replace(headIn.getString("SearchText_"), "*", ""));
                f.byParam(Utils.copy(SQLCmd, 1, SQLCmd.length()));
            }
        }
        if (headIn.hasValue("Desc_"))
            f.byParam(String.format("pi.Desc_ like '%%%s%%'", safeText(headIn.getString("Desc_"))));
        if (headIn.hasValue("Spec_"))
            f.byParam(String.format("pi.Spec_ like '%%%s%%'", safeText(headIn.getString("Spec_"))));
        // Caps the row count only when MaxRecord_ is supplied; otherwise no cap is set here.
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        // The subquery removes parts that are already bound to this main code, and the byField
        // values of f2 are part of its text.
        f.byParam(String.format("not exists(%s)", f2.getCommandText()));

        f.add("select pi.Code_,pi.Desc_,pi.Spec_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Unit_,pi.SalesStatus_,pi.Classify_");
        f.add("from %s pi", "PartInfo");
        // Converting to gbk sorts the Chinese text by its GBK byte order instead of the column
        // collation.
        f.setOrderText("order by convert(pi.Brand_ using gbk),convert(pi.Class1_ using gbk),convert(pi.Class2_ using gbk),convert(pi.Class3_ using gbk),convert(pi.Desc_ using gbk),convert(pi.Spec_ using gbk)");
        f.openReadonly();

        this.dataOut().appendDataSet(f.dataSet());
        return true;
    }

    // 转义拼入SQL字符串常量的文本
    private static String safeText(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Adds each input BindCode_ that is not yet linked to MainCode_. Because the new row joins ds,
     * locate finds it again later, so a code repeated in the input or in a later call is stored
     * only once.
     */
    public boolean bind() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        DataSet dataIn = this.dataIn();
        String mainCode = headIn.getString("MainCode_");
        DataValidateException.stopRun(Lang.as("主商品料号不允许为空！"), Utils.isEmpty(mainCode));
        DataValidateException.stopRun(Lang.as("绑定商品数据不允许为空！"), dataIn.eof());

        // 获取商品捆绑清单
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partbind");
        ds.add("where CorpNo_='%s' and MainCode_='%s'", this.getCorpNo(), safeText(mainCode));
        ds.open();
        // Moves the cursor back to the start so fetch visits every input row.
        dataIn.first();
        while (dataIn.fetch()) {
            if (!ds.locate("BindCode_", dataIn.getString("BindCode_"))) {
                ds.append();
                ds.setValue("CorpNo_", this.getCorpNo());
                ds.setValue("MainCode_", mainCode);
                ds.setValue("BindCode_", dataIn.getString("BindCode_"));
                ds.setValue("AppUser_", this.getUserCode());
                ds.setValue("AppDate_", new Datetime());
                ds.post();
                // Only newly posted links are pushed, and the push uses the row that was just
                // saved.
                PushMallB2C.appendPartBind(this.getSession(), ds.current());
            }
        }
        return true;
    }

    /**
     * Collects BindCode_ from the input rows and deletes the matching partbind rows for this
     * company and MainCode_; codes with no stored link match nothing and are ignored.
     */
    public boolean cancel() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        DataSet dataIn = this.dataIn();
        String mainCode = headIn.getString("MainCode_");
        DataValidateException.stopRun(Lang.as("主商品料号不允许为空！"), Utils.isEmpty(mainCode));
        DataValidateException.stopRun(Lang.as("取消绑定商品数据不允许为空！"), dataIn.eof());

        List<String> items = new ArrayList<>();
        while (dataIn.fetch()) {
            items.add(dataIn.getString("BindCode_"));
        }

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("MainCode_", mainCode);
        f.byRange("BindCode_", items.toArray(new String[0]));
        f.add("select * from %s", "partbind");
        MysqlQuery ds = f.open();
        while (ds.fetch()) {
            // The push runs before delete, while the current row still holds the link's values.
            PushMallB2C.deletePartBind(this.getSession(), ds.current());
            ds.delete();
        }
        return true;
    }
}
