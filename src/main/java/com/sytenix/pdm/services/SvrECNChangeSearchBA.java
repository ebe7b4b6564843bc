/*
 * Lists the draft material requisitions affected when an ECN change order takes effect. process
 * loads the order's body lines in UID_ order, checks that the head exists and collects the order
 * numbers linked to it; with none it returns an empty result. Each line goes to handleReplace or
 * handleAppend by its operation type. These query the work plans of the linked orders whose order
 * line uses the head's part code, and call resetBA for each work plan, which attaches existing
 * requisitions, a remark or a void-and-regenerate link, or drops the row. Rows from every handler
 * call end up in one result sorted by TBNo_ and It_.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataQueryException;

import com.sytenix.pdm.entity.ECNChangeOrdEntity;

import jakarta.persistence.Column;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.make.entity.ECNChangeBEntity;
import site.diteng.common.make.entity.ECNChangeHEntity;
import site.diteng.common.stock.entity.Tranc2hEntity;

@Description("查询ECN变更单生效影响到的草稿领料单")
@Component
public class SvrECNChangeSearchBA
        extends CustomEntityService<SvrECNChangeSearchBA.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {

    /**
     * Input head carrying the ECN change order number; the column is declared non-nullable, so a
     * caller must supply it.
     */
    public static class HeadInEntity extends CustomEntity {
        @Column(name = "单据编号", nullable = false)
        String tb_no_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {

        // Body lines are sorted by UID_ because handleReplace reads the select_ flag of the line
        // just before the current one and treats it as the original material.
        EntityMany<ECNChangeBEntity> body = EntityMany.open(handle, ECNChangeBEntity.class, headIn.tb_no_);
        body.setSort("UID_");
        SqlQuery data = body.dataSet();

        // 核查单号是否正确
        ECNChangeHEntity headEntity = EntityQuery.findOne(handle, ECNChangeHEntity.class, headIn.tb_no_)
                .orElseThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), headIn.tb_no_));

        DataSet dataSet = new DataSet();

        // The ord_no_ values of the change order's linked-order records; every work plan query
        // below is limited to these orders through an IN condition.
        Set<String> changeOrdSet = EntityQuery.findMany(handle, ECNChangeOrdEntity.class, where -> {
            where.eq("tb_no_", headIn.tb_no_);
        }).stream().map(ECNChangeOrdEntity::getOrd_no_).collect(Collectors.toSet());

        // 当ECN变更单没有关联订单时，直接返回空DataSet
        if (Utils.isEmpty(changeOrdSet)) {
            return new DataSet().setOk();
        }

        BatchCache<Tranc2hEntity> tranc2hList = EntityQuery.findBatch(handle, Tranc2hEntity.class);

        // Besides running out of lines, the loop stops as soon as dataSet.eof() turns false, which
        // can happen once a handler has appended rows.
        while (data.fetch() && dataSet.eof()) {
            // Replace, delete and data-change lines share handleReplace, add lines go to
            // handleAppend, and any other type contributes nothing.
            switch ((ECNChangeBEntity.OperaTypeEnum) data.getEnum("opera_type_",
                    ECNChangeBEntity.OperaTypeEnum.class)) {
                case 替换材料:
                case 删除材料:
                case 数据变更:
                    handleReplace(handle, data, headEntity, dataSet, tranc2hList, changeOrdSet);
                    break;
                case 新增材料:
                    handleAppend(handle, data, headEntity, dataSet, tranc2hList, changeOrdSet);
                    break;
                default:
                    break;
            }
        }

        dataSet.setSort("TBNo_", "It_");

        return dataSet.setOk();
    }

    /**
     * For an added material, builds one row per work plan of the linked orders whose order line
     * has the head's part code, carrying that line's part, description, spec, quantity and remark.
     * A selected line deletes every row; an unselected one lets resetBA decide each row. What is
     * left is appended to the shared output.
     */
    private void handleAppend(IHandle handle, DataSet data, ECNChangeHEntity headEntity, DataSet dataSet,
                              BatchCache<Tranc2hEntity> tranc2hList, Set<String> changeOrdSet) {
        boolean select = data.getBoolean("select_");

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select o.PartCode_,o.Desc_,o.Spec_,o.Num_,o.Remark_,wk.TBNo_ as WKNo_");
        query.add("from %s wk", "WorkPlan");
        query.add("inner join %s o on wk.CorpNo_=o.CorpNo_ and wk.OrdNo_=o.TBNo_ and wk.OrdIt_=o.It_",
                "OrdB");
        SqlWhere where = query.addWhere();
        where.eq("wk.CorpNo_", handle.getCorpNo()).eq("o.PartCode_", headEntity.getPart_code_());
        where.in("wk.OrdNo_", changeOrdSet);
        where.build();
        // Grouping by WKNo_ gives one row per work plan, so resetBA runs once per plan.
        query.add("group by WKNo_");
        query.openReadonly();

        while (query.fetch()) {
            // Unselected lines go through resetBA, and continue keeps those rows from reaching the
            // delete below.
            if (!select) {
                resetBA(handle, query);
                continue;
            }

            query.delete();
        }
        dataSet.appendDataSet(query);
    }

    /**
     * For replace, delete and data-change lines: reads select_ on this line and on the line before
     * it, then runs the same work plan query as handleAppend and filters its rows by those two
     * flags.
     */
    private void handleReplace(IHandle handle, DataSet data, ECNChangeHEntity headEntity, DataSet dataSet,
                               BatchCache<Tranc2hEntity> tranc2hList, Set<String> changeOrdSet) throws DataException {
        ECNChangeBEntity.OperaTypeEnum operaType = (ECNChangeBEntity.OperaTypeEnum) data.getEnum("opera_type_",
                ECNChangeBEntity.OperaTypeEnum.class);
        boolean replaceSelect = data.getBoolean("select_");
        // prior() steps back one record, so originSelect comes from the preceding body line in
        // UID_ order.
        data.prior();
        boolean originSelect = data.getBoolean("select_");

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select o.PartCode_,o.Desc_,o.Spec_,o.Num_,o.Remark_,wk.TBNo_ as WKNo_");
        query.add("from %s wk", "WorkPlan");
        query.add("inner join %s o on wk.CorpNo_=o.CorpNo_ and wk.OrdNo_=o.TBNo_ and wk.OrdIt_=o.It_",
                "OrdB");
        SqlWhere where = query.addWhere();
        where.eq("wk.CorpNo_", handle.getCorpNo()).eq("o.PartCode_",
                headEntity.getPart_code_());
        where.in("wk.OrdNo_", changeOrdSet);
        where.build();
        query.add("group by WKNo_");
        query.openReadonly();

        while (query.fetch()) {
            // Replace or data change drops a work plan only when both the original and the
            // replacement lines are selected; for example, original true and replacement false
            // goes on to resetBA. Delete drops it whenever the original line is selected.
            if (operaType == ECNChangeBEntity.OperaTypeEnum.替换材料 || operaType == ECNChangeBEntity.OperaTypeEnum.数据变更) {
                if (originSelect && replaceSelect) {
                    query.delete();
                    continue;
                }
            } else {
                // 删除材料
                if (originSelect) {
                    query.delete();
                    continue;
                }
            }
            resetBA(handle, query);
        }

        dataSet.appendDataSet(query);
    }

    /**
     * For the work plan on the current query row, finds BA-type requisitions that are not voided
     * (Status_ above -1) through their body lines, one row per TBNo_. It then removes the row,
     * writes a remark, or copies the first requisition's TBNo_ and ManageNo_ and builds an opera
     * link.
     */
    public void resetBA(IHandle handle, MysqlQuery query) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select h.TBNo_,h.ManageNo_,h.Status_ from %s h", "TranC2H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2B");
        ds.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TB_", TBType.BA.name()).gt("h.Status_", -1)
                .eq("b.WKNo_", query.getString("WKNo_")).build();
        ds.add("group by h.TBNo_");
        ds.openReadonly();

        // 不存在未作废的领料单，则无需处理
        if (ds.eof()) {
            query.delete();
            return;
        }

        // 存在签核或者生效的领料单，无法作废再生成
        if (ds.records().stream().anyMatch(item -> item.getInt("Status_") > 1)) {
            query.setValue("Remark_", Lang.as("该派工单存在签核或者生效的领料单，请联系仓管处理！"));
            return;
        }

        // 存在草稿的领料单。可以作废再生成
        query.setValue("TBNo_", ds.getString("TBNo_"));
        query.setValue("ManageNo_", ds.getString("ManageNo_"));
        // The link lists every requisition number found, joined by commas, plus the work plan. For
        // example, requisitions R1 and R2 for plan W give tbNo=R1,R2&wkNo=W, while TBNo_ and
        // ManageNo_ above come only from ds's current record.
        query.setValue("opera", String.format("<a href=\"FrmECNChange.reCreateBA?tbNo=%s&wkNo=%s\">作废并重新生成</a>",
                ds.records().stream().map(item -> item.getString("TBNo_")).collect(Collectors.joining(",")),
                query.getString("WKNo_")));
    }
}
