/*
 * Lists order lines whose material an ECN change order could replace. process reads the change
 * order's body grouped by part code in first-entry order, keeping the highest opera_type_ per
 * part. For each part marked as a replacement, the group just before it is taken as the original
 * part. It gathers order lines for that original part whose TBNo_ begins with OD, with SpareNum_
 * above zero and OutNum_ zero. It drops voided orders and keeps only orders that also contain the
 * head's part code. Each remaining line becomes a row with the replacement part and the order's
 * ManageNo_, plus a warning remark when a draft sales document uses it.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataQueryException;

import jakarta.persistence.Column;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.make.entity.ECNChangeBEntity;
import site.diteng.common.make.entity.ECNChangeHEntity;
import site.diteng.common.ord.entity.OrdBodyEntity;
import site.diteng.common.ord.entity.OrdHeadEntity;
import site.diteng.common.stock.entity.Tranb1bEntity;
import site.diteng.common.stock.entity.Tranb1hEntity;

@Description("查询ECN变更单可替换的订单材料")
@Component
public class SvrECNChangeSearchReplaceOD
        extends CustomEntityService<SvrECNChangeSearchReplaceOD.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity>  {

    public static class HeadInEntity extends CustomEntity {
        @Column(name = "单据编号", nullable = false)
        String tb_no_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {

        MysqlQuery data = new MysqlQuery(handle);

        // max(opera_type_) yields one operation per part when a part appears on several lines.
        // Ordering by min(UID_) keeps parts in the sequence they were first entered, which the
        // prior() step below relies on.
        data.add("select part_code_,max(opera_type_) as opera_type_ from %s", "t_ecn_change_b");
        data.addWhere().eq("corp_no_", handle.getCorpNo()).eq("tb_no_", headIn.tb_no_).build();
        data.add("group by part_code_");
        data.add("order by min(UID_)");
        data.openReadonly();

        // 核查单号是否正确
        ECNChangeHEntity headEntity = EntityQuery.findOne(handle, ECNChangeHEntity.class, headIn.tb_no_)
                .orElseThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), headIn.tb_no_));


        DataSet dataSet = new DataSet();
        ReportOptions app = new ReportOptions(handle);
        // Prices stay visible unless the outbound price setting is upHide; in that case OriUP_ is
        // zeroed on each output row.
        boolean showOutUP = app.getShowOutUP() != UserPriceControlEnum.upHide;
        // Order heads are read through a batch cache looked up by TBNo_ and reused for every
        // output row.
        BatchCache<OrdHeadEntity> ordhList = EntityQuery.findBatch(handle, OrdHeadEntity.class);
        while (data.fetch()) {

            // 当且仅当替换材料时处理
            if (data.getEnum("opera_type_", ECNChangeBEntity.OperaTypeEnum.class) != ECNChangeBEntity.OperaTypeEnum.替换材料) continue;

            String replace = data.getString("part_code_");
            // prior() moves back to the previous grouped part, whose code is used as the original
            // part being replaced.
            data.prior();
            String origin = data.getString("part_code_");


            // 查询所有存在当前lot的订单
            Set<OrdBodyEntity> bodySet = EntityQuery.findMany(handle, OrdBodyEntity.class, where -> {
                where.like("TBNo_", TBType.OD.name(), SqlWhere.LinkOptionEnum.Right)
                        .eq("PartCode_", origin)
                        .gt("SpareNum_", 0)
                        .eq("OutNum_", 0)
                ;
            });

            // 查询所有存在订单中的TBNo_
            Set<String> tbNoSet = bodySet.stream().map(item -> item.getTBNo_()).collect(Collectors.toSet());

            // 当没有订单时直接进入下一次循环
            if (tbNoSet.isEmpty()) continue;

            // 查询所有存在作废订单
            Set<OrdHeadEntity> headSet = EntityQuery.findMany(handle, OrdHeadEntity.class, where -> {
                where.in("TBNo_", tbNoSet)
                        .eq("Status_", -1);
            });

            // 将存在作废订单内的TBNo_从列表中移除
            headSet.forEach(item -> tbNoSet.remove(item.getTBNo_()));

            // 当没有符合要求的订单时直接进入下一次循环
            if (Utils.isEmpty(tbNoSet)) continue;

            // 找出包含当前变更单中选定替换lot的订单TBNo
            Set<OrdBodyEntity> ordbSet = EntityQuery.findMany(handle, OrdBodyEntity.class, where -> {
                where.in("TBNo_", tbNoSet)
                        .eq("PartCode_", headEntity.getPart_code_());
            });

            // 以包含替换lot的订单TBNo重新填充tbNoSet
            tbNoSet.clear();
            // tbNoSet now holds only candidate orders that also carry the head's part code,
            // because the query was limited to the non-voided candidates.
            ordbSet.forEach(item -> tbNoSet.add(item.getTBNo_()));

            // 将符合条件的订单添加到输出DataSet
            for (OrdBodyEntity ordBodyEntity : bodySet) {

                // 只获取包含替换lot的订单
                if (!tbNoSet.contains(ordBodyEntity.getTBNo_())) continue;

                // The row is created before the sales-document checks, so it stays in the output
                // even when those checks end early. ordhList.get throws TBNoNotFindException when
                // the order head is absent.
                dataSet.createDataRow().loadFromEntity(ordBodyEntity).setValue("RePartCode_", replace);
                OrdHeadEntity ordHeadEntity = ordhList.get(ordBodyEntity.getTBNo_()).orElseThrow(() -> new TBNoNotFindException(ordBodyEntity.getTBNo_()));
                dataSet.setValue("ManageNo_", ordHeadEntity.getManageNo_());
                if (!showOutUP) {
                    dataSet.setValue("OriUP_", 0);
                }

                // Numbers of sales documents whose body lines point at this exact order line
                // through OrdNo_ and OrdIt_.
                Set<String> bcNoSet = EntityQuery.findMany(handle, Tranb1bEntity.class, where -> {
                    where.eq("OrdNo_", ordBodyEntity.getTBNo_())
                            .eq("OrdIt_", ordBodyEntity.getIt_());
                }).stream().map(Tranb1bEntity::getTBNo_).collect(Collectors.toSet());

                // 当没有相关销售单时，没有提示，直接进入下一次循环
                if (Utils.isEmpty(bcNoSet)) continue;

                // 搜索是否存在草稿销售单，若存在则添加提示
                Set<Tranb1hEntity> bcHeadSet = EntityQuery.findMany(handle, Tranb1hEntity.class, where -> {
                    where.in("TBNo_", bcNoSet)
                            .eq("Status_", 0);
                });

                // Status_ 0 is treated as draft, and any such document adds the remark to the
                // current row.
                if (!bcHeadSet.isEmpty()) {
                    dataSet.setValue("ECNRemark_", Lang.as("存在使用该订单的草稿销售单，若需要替换，请先作废该销售单"));
                }
            }
        }
        dataSet.setSort("TBNo_", "It_");

        return dataSet.setOk();
    }
}
