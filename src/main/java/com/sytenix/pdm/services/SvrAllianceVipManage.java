/*
 * Lists alliance cards linking the company to its downstream customers, and the VIP members of one
 * customer company. search fetches cards from the remote CSP service and keeps those whose
 * downstream code matches a local customer record. searchVipDetail reads a customer company's
 * vipcard rows with status other than 2 and reports the matched count against the total.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.csp.api.ApiLinkCard;
import site.diteng.csp.api.CspServer;

@Description("联盟会员管理")
@Component
@Scope("prototype")
public class SvrAllianceVipManage extends CustomService {
    @Autowired
    private OurInfoList ourInfoList;

    // 查询本企业下游单位的联盟卡
    public boolean search() throws WorkingException {
        DataRow head = dataIn().head();
        // The same head object is sent to the remote call, so it carries SupCode_ set to the
        // current corporation number.
        head.setValue("SupCode_", getCorpNo());
        ApiLinkCard apiLinkCard = CspServer.target(ApiLinkCard.class);

        //连接csp 通过接口调用方式获取数据
        DataSet ds_rc = apiLinkCard.getRedLinkCard(this, head);
        if (ds_rc.isFail()) {
            //连接csp失败会显示指定的错误内容
            throw new WorkingException(ds_rc.message());
        }
        //获取当前企业的客户档案
        BuildQuery bq_local = new BuildQuery(this);
        bq_local.byField("ci.CorpNo_", getCorpNo());
        if (head.hasValue("SearchText_"))
            bq_local.byLink(new String[]{"ci.ShortName_", "ci.Contact_", "ci.Mobile_", "ci.Code_"}, head.getString("SearchText_"));
        bq_local.add("select ci.Code_,ci.Contact_,ci.Mobile_,ci.ShortName_ as DownCusName_");
        bq_local.add("from %s ci", "cusinfo");
        MysqlQuery cdsTmp = bq_local.open();
        while (cdsTmp.fetch()) {
            // locate moves ds_rc's cursor to the matching card, which is why the getString calls
            // below read that card's CusCode_ and DownCusCode_; local customers without a card are
            // skipped.
            if (ds_rc.locate("DownCusCode_", cdsTmp.getString("Code_"))) {
                //客户档案没出现交集不显示
                dataOut().append();
                dataOut().copyRecord(cdsTmp.current(), new String[]{"Contact_", "Mobile_", "DownCusName_"});
                dataOut().setValue("CusCode_", ds_rc.getString("CusCode_"));
                String orginCardShortname = ds_rc.getString("CusCode_");
                // The card's CusCode_ is turned into a display name through the cached company
                // short-name list.
                String shortName = ourInfoList.getShortName(orginCardShortname);
                dataOut().setValue("CusName_", shortName);
                dataOut().setValue("DownCusCode_", ds_rc.getString("DownCusCode_"));
            }
        }
        return true;
    }

    // 根据客户编号查询其联盟卡会员
    public boolean searchVipDetail() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String cusCorpNo = headIn.getString("CusCorpNo_");
        // Stops with a validation error when CusCorpNo_ is an empty string.
        DataValidateException.stopRun(Lang.as("下游客户代码不允许为空！"), "".equals(cusCorpNo));
        BuildQuery bq = new BuildQuery(this);
        bq.byField("CorpNo_", cusCorpNo);
        bq.byParam("Status_<>2");
        if (headIn.hasValue("SearchText_"))
            bq.byLink(new String[]{"Name_", "Phone_", "Tel1_", "Remark_"}, headIn.getString("SearchText_"));
        if (headIn.hasValue("BirthDay_From"))
            bq.byBetween("timestampdiff(year,Birthday_,now())", headIn.getInt("BirthDay_From"), headIn.getInt("BirthDay_To"));
        bq.add("select * from %s", "vipcard");
        bq.open();
        dataOut().appendDataSet(bq.dataSet());
        // 取得所有记录数
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select count(*) as Num_ from %s", "vipcard");
        // The total applies only the company and status filters, not the search text or age range,
        // so it can exceed the rows returned.
        ds.addWhere().eq("CorpNo_", cusCorpNo).neq("Status_", 2).build();
        ds.open();
        // 提示信息
        dataOut().head().setValue("message", String.format(Lang.as("已为您查询出 %d 笔会员资料，共有 %d 笔会员资料"), bq.dataSet().size(), ds.getInt("Num_")));
        return true;
    }

}
