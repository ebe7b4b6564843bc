/*
 * Maintains combination goods for the current corporation: one head row per bind_sn_ in
 * s_link_goods_bind_head and component rows in s_link_goods_bind_body keyed by bind_sn_ plus
 * item_code_, joined to PartInfo for description, spec and price. Each public method reads its
 * parameters from the dataIn head, or from dataIn rows in save and importRecordByExcel, and checks
 * them with DataValidateException.stopRun before touching the database. It writes results to
 * dataOut, and every query is restricted to getCorpNo(). Components are added one at a time by
 * drop, changed by save, removed by delete or deleteBind, or loaded in bulk by
 * importRecordByExcel, which also creates or updates the head.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.pdm.entity.LinkGoodsBindHeadEntity;

@Description(value = "组合商品")
@Component
@Scope("prototype")
public class SvrGoodsBind extends CustomService {

    /**
     * Lists heads matching the optional date range, row cap and text filter; each filter is added
     * only when its parameter has a value.
     */
    public boolean search() {
        DataRow headIn = this.dataIn().head();
        // 查询已开组合商品
        BuildQuery f = new BuildQuery(this);
        f.add("select * from %s", "s_link_goods_bind_head");
        f.byField("corp_no_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            // The upper bound is TBDate_To moved forward one day, so a To of day D becomes D+1 and
            // rows dated on D itself fall inside the range; TBDate_To is read only when
            // TBDate_From is present.
            f.byBetween("app_date_", headIn.getFastDate("TBDate_From").getDate(),
                    headIn.getFastDate("TBDate_To").inc(Datetime.DateType.Day, 1).getDate());
        }
        // 分页数量
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        // 按货号或者名称模糊查询
        if (headIn.hasValue("SearchText_")) {
            // byLink matches the search text against either column, so a hit on the code or on the
            // name is enough.
            f.byLink(new String[]{"bind_sn_", "bind_name_"}, headIn.getString("SearchText_"));
        }
        f.open();
        this.dataOut().appendDataSet(f.dataSet());
        return true;
    }

    /**
     * Creates a new head only; the component rows are added later, one by one through drop or in
     * bulk through importRecordByExcel.
     */
    public boolean append() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        // Checks run in the order code, name, weight, and the first missing field stops the call
        // before any database access.
        DataValidateException.stopRun(Lang.as("组合商品货号不允许为空"), !headIn.hasValue("bind_sn_"));
        String bind_sn = headIn.getString("bind_sn_");
        DataValidateException.stopRun(Lang.as("组合商品名称不允许为空"), !headIn.hasValue("bind_name_"));
        String bind_name = headIn.getString("bind_name_");
        DataValidateException.stopRun(Lang.as("组合商品重量不允许为空"), !headIn.hasValue("bind_weight_"));
        double bind_weight = headIn.getDouble("bind_weight_");

        // If a head with this code already exists, a WorkingException carrying the bind name as
        // its message is thrown and nothing is written; otherwise a head is inserted with corp,
        // code, name and weight.
        EntityOne.open(this, LinkGoodsBindHeadEntity.class, bind_sn)
                .isPresentThrow(() -> new WorkingException(bind_name))
                .orElseInsert((item) -> {
                    item.setCorp_no_(this.getCorpNo());
                    item.setBind_sn_(bind_sn);
                    item.setBind_name_(bind_name);
                    item.setBind_weight_(bind_weight);
                });

        // Returns the code in the output head so the caller can go on to add components under it.
        this.dataOut().head().setValue("bind_sn_", bind_sn);
        return true;
    }

    /**
     * Returns one bundle: head fields in the output head and its components, with PartInfo
     * description and spec, as output rows.
     */
    public boolean download() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun(Lang.as("组合商品货号不允许为空"), !headIn.hasValue("bind_sn_"));
        String bind_sn = headIn.getString("bind_sn_");

        // head
        MysqlQuery cdsHead = new MysqlQuery(this);
        cdsHead.add("select * from %s", "s_link_goods_bind_head");
        cdsHead.add("where corp_no_='%s'", this.getCorpNo());
        cdsHead.add("and bind_sn_='%s'", bind_sn);
        cdsHead.open();
        // Fails before the body query when no head exists for this corp and code.
        DataValidateException.stopRun(Lang.as("当前组合商品货号不存在"), cdsHead.eof());
        this.dataOut().head().copyValues(cdsHead.current());

        // body
        MysqlQuery cdsBody = new MysqlQuery(this);
        cdsBody.add("select b.*,p.Desc_,p.Spec_ from %s b", "s_link_goods_bind_body");
        // Inner join, so a component whose item_code_ has no PartInfo row for this corp is left
        // out of the result.
        cdsBody.add("inner join %s p on p.CorpNo_=b.corp_no_ and p.Code_=b.item_code_", "PartInfo");
        cdsBody.add("where b.corp_no_='%s'", this.getCorpNo());
        cdsBody.add("and b.bind_sn_='%s'", bind_sn);
        cdsBody.open();
        this.dataOut().appendDataSet(cdsBody);
        return true;
    }

    /**
     * Produces one flat row per component for export, with head columns repeated by the join and
     * then blanked on follow-up rows of the same bundle.
     */
    public boolean getDataExport(){
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.add("select h.bind_sn_,h.bind_name_,h.bind_weight_,h.app_date_,");
        f.add("b.item_code_,b.is_gift_,b.item_quantity_,");
        f.add("pi.Desc_,pi.Spec_,pi.ListUP_ as item_price_");
        f.add("from %s h", "s_link_goods_bind_head");
        f.add("inner join %s b on h.corp_no_=b.corp_no_ and h.bind_sn_=b.bind_sn_", "s_link_goods_bind_body");
        // item_price_ is taken from PartInfo.ListUP_, not stored on the component row.
        f.add("inner join %s pi on pi.CorpNo_=b.corp_no_ and pi.Code_=b.item_code_", "PartInfo");
        f.byField("h.corp_no_", this.getCorpNo());
        // 分页数量
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        // 按货号或者名称模糊查询
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"h.bind_sn_", "h.bind_name_"}, headIn.getString("SearchText_"));
        }
        // Descending order on bind_sn_ keeps all components of a bundle adjacent, which the
        // blanking loop below depends on.
        f.setOrderText("order by h.bind_sn_ desc");

        f.openReadonly();
        // Holds the trimmed bind_sn_ of the previous row.
        String old_bind_sn = "";
        DataSet dataOut = this.dataOut().appendDataSet(f.dataSet());
        while (dataOut.fetch()) {
            // Brand is computed from the corp code plus a fixed suffix; it is not read from any
            // table.
            dataOut.setValue("bind_brand_", this.getCorpNo() + Lang.as("-组合"));
            dataOut.setValue("bind_sn_", dataOut.getString("bind_sn_").trim());
            dataOut.setValue("bind_name_", dataOut.getString("bind_name_").trim());
            dataOut.setValue("item_code_", dataOut.getString("item_code_").trim());

            // 同一组合的后续行不再重复显示组合信息
            String bind_sn = dataOut.getString("bind_sn_");
            if (old_bind_sn.equals(dataOut.getString("bind_sn_"))) {
                dataOut.setValue("bind_sn_", "");
                dataOut.setValue("bind_name_", "");
                dataOut.setValue("bind_brand_", "");
            }
            old_bind_sn = bind_sn;
        }
        return true;
    }

    /**
     * Changes only name and weight; bind_sn_ is the lookup key and cannot be changed here.
     */
    public boolean modify() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        // 组合商品名称、货号、重量
        DataValidateException.stopRun(Lang.as("组合商品名称不允许为空"), !headIn.hasValue("bind_name_"));
        String bind_name = headIn.getString("bind_name_");
        DataValidateException.stopRun(Lang.as("组合商品货号不允许为空"), !headIn.hasValue("bind_sn_"));
        String bind_sn = headIn.getString("bind_sn_");
        DataValidateException.stopRun(Lang.as("组合商品重量不允许为空"), !headIn.hasValue("bind_weight_"));
        double bind_weight = headIn.getDouble("bind_weight_");

        // A missing head throws WorkingException, so modify never creates a head.
        EntityOne.open(this, LinkGoodsBindHeadEntity.class, bind_sn)
                .isEmptyThrow(() -> new WorkingException(Lang.as("当前组合商品货号不存在")))
                .update((item) -> {
                    item.setBind_name_(bind_name);
                    item.setBind_weight_(bind_weight);
                });

        return true;
    }

    /**
     * Updates quantity and gift flag on existing component rows, one dataIn row each, all inside
     * one transaction.
     */
    public boolean save() throws DataValidateException {
        DataSet dataIn = this.dataIn();
        // An empty input set is refused before the transaction opens.
        DataValidateException.stopRun(Lang.as("更新数据不允许为空"), dataIn.eof());
        // 遍历前端回传的数据
        try (Transaction tx = new Transaction(this)) {
            while (dataIn.fetch()) {
                // 组货货号、商品编码
                String bind_sn = dataIn.getString("bind_sn_");
                DataValidateException.stopRun(Lang.as("bind_sn_ 不允许为空"), Utils.isEmpty(bind_sn));
                String item_code = dataIn.getString("item_code_");
                DataValidateException.stopRun(Lang.as("item_code_ 不允许为空"), Utils.isEmpty(item_code));
                // 组合商品数量、是否赠品
                int item_quantity = dataIn.getInt("item_quantity_");
                // A quantity of 0 or less stops the whole call, so tx.commit() is reached only
                // when every row passes.
                DataValidateException.stopRun(Lang.as("商品数量不允许小于1"), item_quantity < 1);
                boolean is_gift = dataIn.getBoolean("is_gift_");
                // 打开数据
                MysqlQuery cdsTmp = new MysqlQuery(this);
                cdsTmp.add("select * from %s", "s_link_goods_bind_body");
                cdsTmp.add("where corp_no_='%s'", this.getCorpNo());
                cdsTmp.add("and bind_sn_='%s' and item_code_='%s'", bind_sn, item_code);
                cdsTmp.open();
                // The component must already exist; save never inserts, so new components go
                // through drop or the import first.
                DataValidateException.stopRun(Lang.as("当前组合商品货号不存在"), cdsTmp.eof());
                // 修改存储
                cdsTmp.edit();
                cdsTmp.setValue("item_quantity_", item_quantity);
                cdsTmp.setValue("is_gift_", is_gift);
                cdsTmp.setValue("update_user_", this.getUserCode());
                cdsTmp.setValue("update_date_", new Datetime());
                cdsTmp.post();
            }
            tx.commit();
        }
        return true;
    }

    /**
     * Adds a single component to a bundle with quantity 1 and no gift flag; save is used
     * afterwards to change these values.
     */
    public boolean drop() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        // 组合商品货号
        DataValidateException.stopRun(Lang.as("组合商品货号不允许为空"), !headIn.hasValue("bind_sn_"));
        String bind_sn = headIn.getString("bind_sn_");
        // 商品编号
        DataValidateException.stopRun(Lang.as("商品编号不允许为空"), !headIn.hasValue("item_code_"));
        String item_code = headIn.getString("item_code_");
        // 打开数据
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s", "s_link_goods_bind_body");
        cdsTmp.add("where corp_no_='%s'", this.getCorpNo());
        cdsTmp.add("and bind_sn_='%s' and item_code_='%s'", bind_sn, item_code);
        cdsTmp.open();
        // Refuses when this code and item pair already exists, so one item appears at most once
        // per bundle through this path.
        DataValidateException.stopRun(Lang.as("当前组合商品货号已存在"), !cdsTmp.eof());
        // 新增存储
        cdsTmp.append();
        cdsTmp.setValue("corp_no_", this.getCorpNo());
        cdsTmp.setValue("bind_sn_", bind_sn);
        cdsTmp.setValue("item_code_", item_code);
        cdsTmp.setValue("item_quantity_", 1);
        cdsTmp.setValue("is_gift_", false);
        cdsTmp.setValue("app_user_", this.getUserCode());
        // Creation and update stamps start out equal.
        cdsTmp.setValue("app_date_", new Datetime());
        cdsTmp.setValue("update_user_", this.getUserCode());
        cdsTmp.setValue("update_date_", new Datetime());
        cdsTmp.post();
        return true;
    }


    /**
     * Removes a single component; the head and the other components are untouched.
     */
    public boolean delete() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        // 组合商品货号
        DataValidateException.stopRun(Lang.as("组合商品货号不允许为空"), !headIn.hasValue("bind_sn_"));
        String bind_sn = headIn.getString("bind_sn_");
        // 商品编号
        DataValidateException.stopRun(Lang.as("商品编号不允许为空"), !headIn.hasValue("item_code_"));
        String item_code = headIn.getString("item_code_");
        // 打开数据
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s", "s_link_goods_bind_body");
        cdsTmp.add("where corp_no_='%s'", this.getCorpNo());
        cdsTmp.add("and bind_sn_='%s' and item_code_='%s'", bind_sn, item_code);
        cdsTmp.open();
        DataValidateException.stopRun(Lang.as("当前组合商品货号不存在"), cdsTmp.eof());
        // 删除存储
        cdsTmp.delete();
        return true;
    }

    /* 删除整个组合*/
    public boolean deleteBind() throws DataValidateException, WorkingException {
        // Removes a bundle and all its components.
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun(Lang.as("组合商品货号不允许为空"), !headIn.hasValue("bind_sn_"));
        String bind_sn = headIn.getString("bind_sn_");
        // Body rows are deleted before the head is checked, and the WorkingException for a missing
        // head is thrown before tx.commit().
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery dsBody = new MysqlQuery(this);
            dsBody.add("select * from %s", "s_link_goods_bind_body");
            dsBody.add("where corp_no_='%s' and bind_sn_='%s'", this.getCorpNo(), bind_sn);
            dsBody.open();
            while (dsBody.fetch()) {
                dsBody.delete();
            }
            MysqlQuery dsHead = new MysqlQuery(this);
            dsHead.add("select * from %s", "s_link_goods_bind_head");
            dsHead.add("where corp_no_='%s' and bind_sn_='%s'", this.getCorpNo(), bind_sn);
            dsHead.open();
            if (dsHead.eof()) {
                throw new WorkingException(Lang.as("组合商品不存在，无法删除"));
            }
            dsHead.delete();
            tx.commit();
        }

        return true;
    }

    /**
     * 根据Excel 导入 商品组合 或者 套装商品 的信息
     */
    public boolean importRecordByExcel() throws DataValidateException, WorkingException {
        //接收数据
        DataRow headIn = this.dataIn().head();
        DataSet dataIn = this.dataIn();

        //验证商品编号 商品名称
        DataValidateException.stopRun(Lang.as("组合商品货号不允许为空"), !headIn.hasValue("bind_sn_"));
        DataValidateException.stopRun(Lang.as("组合商品名称不允许为空"), !headIn.hasValue("bind_name_"));
        String bindSn = headIn.getString("bind_sn_");

        // Head upsert and all body rows share one transaction, so an unknown item code thrown
        // later stops the call before anything is committed.
        try (Transaction tx = new Transaction(this)) {
        //商品组合头插入或更新
        MysqlQuery head = new MysqlQuery(this);
        head.add("select * from %s", "s_link_goods_bind_head");
        head.add("where corp_no_='%s'", this.getCorpNo());
        head.add("and bind_sn_='%s'", bindSn);
        head.open();

        // A new head gets corp, code and creation stamps; on both paths the name, weight and
        // update stamps are then set from the input.
        if (head.eof()) {
            head.append();
            head.setValue("corp_no_", this.getCorpNo());
            head.setValue("bind_sn_", bindSn);
            head.setValue("app_user_", this.getUserCode());
            head.setValue("app_date_", new Datetime());
        } else {
            head.edit();
        }
        head.setValue("bind_name_", headIn.getString("bind_name_"));
        // bind_weight_ is not checked here, unlike append and modify.
        head.setValue("bind_weight_", headIn.getDouble("bind_weight_"));
        head.setValue("update_user_", this.getUserCode());
        head.setValue("update_date_", new Datetime());
        head.post();

        //商品组合身插入或更新
        MysqlQuery body = new MysqlQuery(this);
        body.add("select * from %s", "s_link_goods_bind_body");
        body.add("where corp_no_='%s'", this.getCorpNo());
        body.add("and bind_sn_='%s'", bindSn);
        body.open();
        dataIn.first();

        // Components already stored but absent from the input are kept; the import only adds or
        // overwrites.
        while (dataIn.fetch()) {
            String itemCode = dataIn.getString("item_code_");
            // Every input item must exist in PartInfo for this corp, one query per row.
            if (!existInPartInfo(itemCode)) {
                throw new WorkingException(String.format(Lang.as("商品编号 %s 在系统中不存在，请确认！"), itemCode));
            }
            // Existing items keep their creation stamps and get new quantity, gift flag and update
            // stamps; new items also get corp, code and creation stamps.
            if (body.locate("item_code_", itemCode)) {
                body.edit();
            } else {
                body.append();
                body.setValue("corp_no_", this.getCorpNo());
                body.setValue("bind_sn_", bindSn);
                body.setValue("item_code_", itemCode);
                body.setValue("app_user_", this.getUserCode());
                body.setValue("app_date_", new Datetime());
            }
            body.setValue("item_quantity_", dataIn.getInt("item_quantity_"));
            body.setValue("is_gift_", dataIn.getBoolean("is_gift_"));
            body.setValue("update_user_", this.getUserCode());
            body.setValue("update_date_", new Datetime());
            body.post();
        }
        tx.commit();
        }
        return true;
    }

    /**
     * Returns true when PartInfo holds at least one row for this corp and part code.
     */
    private boolean existInPartInfo(String partCode) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "PartInfo");
        ds.add("where CorpNo_='%s'", this.getCorpNo());
        ds.add("and Code_='%s'", partCode);
        ds.open();

        return !ds.eof();
    }


}
