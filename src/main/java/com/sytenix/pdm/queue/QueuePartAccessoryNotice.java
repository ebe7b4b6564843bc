/*
 * Sends in-app notices to selected suppliers when a part's attachment changes. The changed part is
 * matched against this corporation's open, unfinished purchase-order lines from linked suppliers.
 * The first step reads this corporation's linked cards to map local supplier codes to supplier
 * corp numbers. Purchase rows are then filtered to suppliers whose industry code is in freeList.
 * Each remaining row yields one message, sent to the sales code that the supplier's own books
 * assign to this customer.
 */
package com.sytenix.pdm.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.log.KnowallException;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.queue.AbstractObjectQueue;
import cn.cerc.ui.core.UrlRecord;

import com.sytenix.pdm.queue.data.PartAccessoryChangeSendMsgData;

import jakarta.annotation.PostConstruct;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.OurInfoEntity;
import site.diteng.common.admin.services.cache.ErpServer;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.options.corp.OEDefaultBusiness;
import site.diteng.common.admin.utils.UserTool;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.csp.api.ApiLinkCard;
import site.diteng.csp.api.CspServer;
import site.diteng.trade.api.ApiCusInfo;

@Component
@Description("商品更新附件时发送消息通知")
public class QueuePartAccessoryNotice extends AbstractObjectQueue<PartAccessoryChangeSendMsgData> {
    private static final Logger log = LoggerFactory.getLogger(QueuePartAccessoryNotice.class);
    @Autowired
    private OurInfoList ourInfoList;
    @Autowired
    private ServerConfig serverConfig;
    /**
     * Industry codes of supplier corps that receive notices; rows whose supplier's industry code
     * is not listed are skipped.
     */
    private List<String> freeList = List.of("ZZ003", "MY003");

    @PostConstruct
    public void init() {
        // init runs after injection, so serverConfig is set here; on a development server the list
        // is replaced by a different pair of codes.
        if (serverConfig.isServerDevelop()) {
            freeList = List.of("ZZY003", "CSM003");
        }
    }

    public Class<PartAccessoryChangeSendMsgData> getClazz() {
        return PartAccessoryChangeSendMsgData.class;
    }

    @Override
    public boolean execute(IHandle handle, PartAccessoryChangeSendMsgData entity, MessageProps props) {
        boolean result = true;
        try {
            // 获取客户的名片客户代码
            DataSet linkInfo = CspServer.target(ApiLinkCard.class).getLinkInfo(handle,
                    DataRow.of("CusCorpNo_", handle.getCorpNo(), "Check_", true)).elseThrow();
            // No linked cards means no supplier can be reached, so the message counts as handled
            // rather than failed.
            if (linkInfo.size() == 0) {
                return true;
            }
            // Rows missing either field are dropped. The key is compared with PurH.SupCode_, and
            // the value is later used as the supplier's corp number. On duplicate keys the first
            // row wins.
            Map<String, String> supCodeList = linkInfo.records().stream()
                    .filter(item -> item.hasValue("UpSupCode_") && item.hasValue("SupCode_"))
                    .collect(Collectors.toMap(key -> key.getString("UpSupCode_"), value -> value.getString("SupCode_"), (v1, v2) -> v1));
            if (supCodeList.keySet().isEmpty()) {
                return true;
            }

            // 查找下游账套
            var ds = new MysqlQuery(handle);
            // Selects open purchase orders (Status_ 1) with unfinished detail lines (Finish_ 0)
            // for the changed part, limited to suppliers present in the map.
            ds.add("select h.TBNo_,h.SupCode_,b.Desc_,b.Spec_ from %s h", "PurH");
            ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurB");
            SqlWhere where = ds.addWhere();
            where.eq("h.CorpNo_", handle.getCorpNo()).eq("h.Status_", 1).eq("b.Finish_", 0)
                    .eq("b.PartCode_", entity.getPartCode()).in("h.SupCode_", supCodeList.keySet()).build();
            ds.openReadonly();

            // Stays empty when this corporation is not found in the cache, so the message then
            // shows a blank account name.
            String shortName = "";
            Optional<OurInfoEntity> corpInfo = ourInfoList.get(handle.getCorpNo());
            if (corpInfo.isPresent()) {
                shortName = corpInfo.get().getShortName_();
            }
            // One message goes out per matching detail row, so an order with two lines for the
            // same part produces two messages.
            while (ds.fetch()) {
                String supCorpNo = supCodeList.get(ds.getString("SupCode_"));
                if (Utils.isEmpty(supCorpNo)) {
                    continue;
                }

                Optional<OurInfoEntity> bookInfo = ourInfoList.get(supCorpNo);
                // A supplier corp missing from the cache is skipped the same way as one whose
                // industry code is not in freeList.
                if (bookInfo.isEmpty() || !freeList.contains(bookInfo.get().getIndustryCode_())) {
                    continue;
                }
                // May throw, which ends the loop for all remaining rows.
                String cusSalesCode = this.getCusSalesCode(handle, supCorpNo);
                // 采购单ID
                String tbNo = ds.getString("TBNo_");
                // 采购单链接
                UrlRecord url = new UrlRecord();
                url.setName(tbNo);
                url.setSite("FrmSearchCusDA.modify");
                url.putParam("tbNo", tbNo);
                url.putParam("cusCorpNo", handle.getCorpNo());

                String descSpec = String.format("%s %s", ds.getString("Desc_"), ds.getString("Spec_"));
                UrlRecord partInfo = new UrlRecord();
                partInfo.setSite("FrmSearchCusDA.partAccessory");
                partInfo.putParam("partCode", entity.getPartCode());
                partInfo.putParam("descSpec", descSpec);
                // The attachment page's back link points to the same purchase-order page built
                // above.
                partInfo.putParam("lastUrl", "FrmSearchCusDA.modify?tbNo=" + tbNo);

                // With shortName "A", order T1, part P1 and description "D S", the text reads
                // roughly "下游账套：A, 采购明细：T1(link) 商品编号：P1 品名规格：D S(link) 的附件发生 <operate type>，请注意".
                new MVDefaultSender(cusSalesCode,
                        Lang.as("下游商品附件变更通知"),
                        String.format("%s%s, %s<a href=\"%s\" target='_blank'>%s</a> %s%s"
                                        + " %s<a href=\"%s\" target='_blank'>%s</a> %s",
                                Lang.as("下游账套："), shortName, Lang.as("采购明细："), url.getUrl(), tbNo,
                                Lang.as("商品编号："), entity.getPartCode(), Lang.as("品名规格："),
                                partInfo.getUrl(), descSpec, String.format(Lang.as("的附件发生 %s，请注意"),
                                        entity.getOperateType().name())))
                        .send(handle);
            }
        } catch (Exception e) {
            // Messages already sent before the failure stay sent; returning false reports the
            // failure to the queue.
            log.error("队列 {} 执行消息失败 {}，参数：{}", getTopic(), e.getMessage(),
                    new KnowallException(e).add(JsonTool.toJson(entity)));
            result = false;
        }
        return result;
    }

    /**
     * Asks the supplier's ERP for the sales code it assigns to this corporation as a customer. A
     * failed call throws. If no row comes back or the code is "", it falls back to the supplier's
     * OEDefaultBusiness value, and then to the supplier corp's first user code.
     */
    private String getCusSalesCode(IHandle handle, String supCorpNo) {
        DataSet salesCodeSet = ErpServer.target(ApiCusInfo.class, supCorpNo)
                .getCusSalesCode(handle, DataRow.of("CusCorpNo_", handle.getCorpNo()));
        if (salesCodeSet.isFail()) {
            throw new RuntimeException(salesCodeSet.message());
        }
        if (salesCodeSet.eof() || "".equals(salesCodeSet.getString("SalesCode_"))) {
            var bean = Application.getBean(OEDefaultBusiness.class);
            String value = bean.getOtherValue(handle, supCorpNo);
            if (!Utils.isEmpty(value)) {
                return value;
            } else {
                return UserTool.getFirstUserCode(handle, supCorpNo);
            }
        }
        return salesCodeSet.getString("SalesCode_");
    }

}
