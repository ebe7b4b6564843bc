/*
 * Maintains assembly change documents, each a head row plus body rows numbered by it_, and applies
 * them to an assembly's part list. append creates the head with status 未生效, and appendMeterial
 * adds body rows. save and deleteBody edit a document, while search and download read documents
 * back. update_status with 已生效 checks the document and then either routes it into a workflow or
 * writes its body onto the PartAssemblyB rows through updatePartAssemblyB. appendMeterial writes
 * each change row directly after a 原始数据 row for the same part, and deleteBody and
 * updatePartAssemblyB both read the rows in that adjacent order.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.security.PassportRecord;

import com.sytenix.pdm.entity.AssemblyChangeBEntity;
import com.sytenix.pdm.entity.AssemblyChangeHEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.other.workflow.WorkflowImpl;
import site.diteng.common.pdm.entity.PartAssemblyBEntity;
import site.diteng.common.pdm.entity.PartAssemblyHEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.utils.EntityUtils;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.TradeServices;

@Component
public class SvrAssemblyChange implements IService {

    /**
     * Resolves user codes to display names for the create_name_ and update_name_ columns in
     * download and searchMeterial.
     */
    @Autowired
    private UserList userList;

    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrAssemblyChange.class);
    }

    /**
     * Lists change heads for the caller's corporation within the TBDate_From to TBDate_To range.
     * The list can be narrowed by tb_no_, status_, a free-text search and MaxRecord_, and each row
     * is enriched with the assembly name and, when sent for approval, the audit record.
     */
    public DataSet search(IHandle handle, DataRow headIn) throws DataValidateException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select h.tb_no_,h.tb_date_,h.src_code_,h.manage_no_,h.remark_,h.status_");
        query.add("from %s h", "t_assembly_change_h");
        SqlWhere where = query.addWhere(headIn);
        where.eq("h.corp_no_", handle.getCorpNo()).between("h.tb_date_",
                headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        where.eq("h.tb_no_");
        if (headIn.hasValue("status_")) {
            // A status_ of -2 is a special filter that shows every head except those with status
            // 已作废; any other value must match the status exactly.
            if (headIn.getInt("status_") == Integer.parseInt("-2")) {
                where.neq("h.status_", TBStatusEnum.已作废.ordinal()); // 排除已作废单据
            } else {
                where.eq("h.status_", headIn.getInt("status_"));
            }
        }
        // The search text goes into its own AND group, so the four LIKE conditions are ORed with
        // each other but not with the corporation, date or status filters.
        SqlWhere whereSearch = where.AND();
        if (headIn.hasValue("SearchText_")) {
            var searchText = headIn.getString("SearchText_").trim();
            whereSearch.like("h.manage_no_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("h.remark_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("h.src_code_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("h.tb_no_", searchText, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        // 最大记录数
        if (headIn.hasValue("MaxRecord_")) {
            query.setMaximum(headIn.getInt("MaxRecord_"));
        }

        // The query is opened read-only, yet setValue still adds the computed columns CheckRecord
        // and srcCodeName to the fetched rows for the response.
        query.openReadonly();

        // Loads the PartAssemblyH cache once before the loop, so each row's name lookup by
        // src_code_ is a cache get rather than a query per row.
        var partAssembly = EntityQuery.findBatch(handle, PartAssemblyHEntity.class);
        while (query.fetch()) {
            // 已送签的需要获取当前单据审核信息
            if (query.getInt("status_") == TBStatusEnum.已送签.ordinal()) {
                var tbNo = query.getString("tb_no_");
                // The audit service is called once per 已送签 row, and any failed call aborts the
                // whole search through stopRun rather than skipping that row.
                var svr = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(handle, DataRow.of("TBNo_", tbNo));
                DataValidateException.stopRun(svr.message(), svr.isFail());
                var result = svr.dataOut().head().getString("result");
                // Each <br> in the audit text is replaced by a non-breaking space, so a multi-line
                // audit record shows as a single line in the list.
                query.setValue("CheckRecord", result.replace("<br>", "&nbsp;"));
            }
            // 通过组件编号获取组件名称
            var assembly = partAssembly.get(query.getString("src_code_"));
            if (assembly.isPresent()) {
                query.setValue("srcCodeName", assembly.get().getName_());
            }
        }

        return query.setOk();
    }

    @DataValidate(value = "src_code_", name = "组件编号", message = "%s 不允许为空")
    public DataSet append(IHandle handle, DataRow headIn) throws DataQueryException {
        // Takes the next document number of type UP. The existence check below stops a number that
        // is already in use from producing a second head.
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.UP);

        // A new head starts with today's date, status 未生效 and final_ false, so it can still be
        // edited by save and by deleteBody.
        EntityOne.open(handle, AssemblyChangeHEntity.class, tbNo)
                .isPresentThrow(() -> new DataQueryException(Lang.as("变更单号已存在，请重新尝试新增")))
                .orElseInsert(item -> {
                    item.setTb_date_(new FastDate());
                    item.setTb_no_(tbNo);
                    item.setStatus_(TBStatusEnum.未生效.ordinal()); // 未生效状态
                    item.setFinal_(false);
                    item.setSrc_code_(headIn.getString("src_code_"));
                });
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("tb_no_", tbNo);

        return dataOut.setOk();
    }

    @DataValidate(value = "tb_no_", message = "变更单号不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws DataQueryException {
        // Returns the head, enriched with names, inside the head of the body query, so one DataSet
        // carries both levels.
        String tbNo = headIn.getString("tb_no_");

        // Storage is disabled on the head copy, so the name columns added below change only the
        // response and are never written back.
        DataRow dsH = EntityOne
                .open(handle, AssemblyChangeHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("料品组件变更单 %s 不存在！"), tbNo))
                .dataSet()
                .disableStorage()
                .current();

        var partAssembly = EntityQuery.findBatch(handle, PartAssemblyHEntity.class);
        var assembly = partAssembly.get(dsH.getString("src_code_"));
        dsH.setValue("update_name_", userList.getName(dsH.getString("update_user_")));
        dsH.setValue("create_name_", userList.getName(dsH.getString("create_user_")));
        if (assembly.isPresent()) {
            dsH.setValue("srcCodeName", assembly.get().getName_());
        }

        MysqlQuery dsB = new MysqlQuery(handle);
        dsB.add("select b.tb_no_,b.it_,b.part_code_,b.ass_num_,");
        dsB.add("b.opera_type_,p.Desc_,p.Spec_,b.remark_,b.select_");
        dsB.add("from %s b", "t_assembly_change_b");
        // The inner join drops any body row whose part_code_ has no PartInfo row for the same
        // corporation, so such rows never reach the caller.
        dsB.add("inner join %s p on p.CorpNo_=b.corp_no_ and p.Code_=b.part_code_", "PartInfo");
        dsB.addWhere().eq("b.corp_no_", handle.getCorpNo()).eq("b.tb_no_", tbNo).build();
        dsB.add("order by b.it_");
        dsB.open();
        dsB.head().copyValues(dsH);
        return dsB.setOk().disableStorage();
    }

    /**
     * Writes head fields and, when present, body rows in one transaction. Both are refused once
     * the head has final_ set.
     */
    public DataSet save(IHandle handle, DataSet dataIn) throws DataException {
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("tb_no_");
        DataValidateException.stopRun(Lang.as("变更单号不允许为空！"), Utils.isEmpty(tbNo));
        DataSet dataOut = new DataSet();
        try (Transaction tx = new Transaction(handle)) {
            EntityOne<AssemblyChangeHEntity> oneH = EntityOne.open(handle, AssemblyChangeHEntity.class, tbNo).isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号%s"), tbNo));
            DataValidateException.stopRun(Lang.as("变更单已生效！保存失败！"), oneH.get().getFinal_());

            // Only the fields that the stored head defines are copied from the input, so extra
            // input columns are ignored instead of failing the entity conversion.
            FieldDefs fields = oneH.dataSet().fields();
            DataRow drH = new DataRow(fields);
            drH.copyValues(headIn, fields);

            // 主表
            AssemblyChangeHEntity entityH = drH.asEntity(AssemblyChangeHEntity.class);
            entityH.setEntityHome(oneH);
            // A UID_ of 0 is turned into null, so an input row that carries no key reaches post
            // with null instead of the number 0.
            entityH.setUID_(entityH.getUID_() == 0 ? null : entityH.getUID_());

            // The body is saved before the head is posted. A body validation error therefore
            // throws before anything is committed.
            if (!dataIn.eof()) { // 从表不为空则保存
                dataOut.appendDataSet(saveBody(handle, entityH, dataIn));
            }

            oneH.post(entityH);
            dataOut.head().copyValues(drH);

            tx.commit();
        }

        return dataOut.setOk();
    }

    // 保存从表
    private DataSet saveBody(IHandle handle, AssemblyChangeHEntity oneH, DataSet dataIn) throws DataValidateException {
        EntityMany<AssemblyChangeBEntity> manyB = EntityMany.open(handle, AssemblyChangeBEntity.class, oneH.getTb_no_());
        Map<Integer, AssemblyChangeBEntity> map = manyB.map(AssemblyChangeBEntity::getIt_);

        // 验证传递的数据字段都存在于实体字段中
        if (!manyB.dataSet().fields().names().containsAll(dataIn.fields().names())) {
            throw new DataValidateException(Lang.as("传递的数据字段必须与实体中的字段对应，否则不要使用此方法！"));
        }
        while (dataIn.fetch()) {
            int it = dataIn.getInt("it_");
            Optional<Integer> fieldLength = EntityUtils.getEntityFieldLength(AssemblyChangeBEntity.class, "remark_");
            if (fieldLength.isPresent()) {
                // The remark limit comes from the entity's declared field length; for example,
                // with a length of 50, a 51-character remark stops the save for that document and
                // row number.
                DataValidateException.stopRun(String.format(Lang.as("%s-%s 的备注目前只支持%s个字符，请勿超出长度！"), oneH.getTb_no_(), it, fieldLength.get()), fieldLength.get() < dataIn.getString("remark_").length());
            }
            AssemblyChangeBEntity entityB = map.containsKey(it) ? map.get(it) : manyB.newEntity();
            {
                // Starts from the stored entity's values and overlays the input row, so a partial
                // input row changes only the columns it carries.
                DataRow drB = new DataRow().loadFromEntity(entityB);
                drB.copyValues(dataIn.current());
                entityB = drB.asEntity(AssemblyChangeBEntity.class);
                entityB.setUID_(entityB.getUID_() == 0 ? null : entityB.getUID_());
                entityB.setEntityHome(manyB);
                manyB.post(entityB);
            }
        }
        return manyB.dataSet();
    }

    @DataValidates({@DataValidate(value = "tb_no_", message = "变更单号不允许为空！"),
            @DataValidate(value = "status_", message = "变更状态不允许为空！"),})
    public DataSet update_status(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("tb_no_");
        var status = headIn.getEnum("status_", TBStatusEnum.class);
        try (Transaction tx = new Transaction(handle)) {
            DataSet result = switch (status) {
                case 已生效 -> updateStatus1(handle, tbNo);
                case 已作废 -> updateStatus3(handle, tbNo); // 变更单作废
                case 未生效 ->
                        throw new DataValidateException(Lang.as("料品组件变更单不允许撤销，请重新变更")); // 变更单撤销未生效（目前不允许撤销）
                default -> throw new IllegalArgumentException("Unexpected value: " + status);
            };

            // A commit happens only when the result state is 1. When a branch throws or returns
            // another state, the transaction is left without commit.
            if (result.state() == 1) { // 成功就提交事务
                tx.commit();
            }
            return result;
        }
    }

    // 变更单作废业务
    private DataSet updateStatus3(IHandle handle, String tbNo) throws DataException {
        // Voiding needs the recycle right on make.base.data. A head with final_ set cannot be
        // voided, so only documents that are not yet in effect can reach 已作废.
        var ps = new PassportRecord(handle, "make.base.data");
        DataValidateException.stopRun(Lang.as("您没有料品组件变更单作废权限，不允许作废！"), !ps.isRecycle());

        EntityOne<AssemblyChangeHEntity> entityH = EntityOne
                .open(handle, AssemblyChangeHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("料品组件变更单 %s 不存在！"), tbNo));
        AssemblyChangeHEntity dsH = entityH.get();

        if (dsH.getStatus_() == TBStatusEnum.已作废.ordinal()) {
            throw new DataValidateException(Lang.as("不可以重复作废单据！"));
        }

        if (dsH.getFinal_()) {
            throw new DataValidateException(Lang.as("您不可以直接作废已生效的单据！"));
        }

        entityH.update(item -> item.setStatus_(TBStatusEnum.已作废.ordinal()));

        return new DataSet().setOk();
    }

    // 变更单审核
    private DataSet updateStatus1(IHandle handle, String tbNo) throws DataException {
        // 检查权限
        var ps = new PassportRecord(handle, "make.base.data");
        DataValidateException.stopRun(Lang.as("您没有料品组件单生效权限，不允许生效！"), !ps.isFinish());

        // 已生效或已作废的单据不能再生效
        EntityOne<AssemblyChangeHEntity> entityH = EntityOne
                .open(handle, AssemblyChangeHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("料品组件变更单 %s 不存在！"), tbNo));
        AssemblyChangeHEntity dsH = entityH.get();

        if (dsH.getStatus_() == TBStatusEnum.已生效.ordinal()) {
            throw new DataValidateException(Lang.as("不可以重复生效单据！"));
        }

        // Both 已生效 and 已作废 heads are rejected, so only 未生效 and 已送签 heads continue, and a 已送签 head
        // can be re-submitted when its workflow check later passes.
        if (dsH.getStatus_() == TBStatusEnum.已作废.ordinal()) {
            throw new DataValidateException(Lang.as("不可以确认已作废单据！"));
        }

        EntityMany<AssemblyChangeBEntity> entityB = EntityMany.open(handle, AssemblyChangeBEntity.class, tbNo);
        if (entityB.isEmpty()) {
            throw new DataValidateException(Lang.as("单身不允许为空！"));
        }

        // 校验非原始数据的用量不为 0
        for (AssemblyChangeBEntity item : entityB) {
            // Rows of type 原始数据 may keep any quantity, while every other row type must have a
            // non-zero ass_num_. A 新增材料 row, which appendMeterial creates with 0.0, therefore
            // blocks approval until a quantity is saved.
            if (item.getOpera_type_() != AssemblyChangeBEntity.OperaTypeEnum.原始数据
                    && item.getOpera_type_() != AssemblyChangeBEntity.OperaTypeEnum.原始数据
                    && item.getAss_num_() == 0) {
                throw new DataValidateException(String.format(Lang.as("单序 %s 用量为0"), item.getIt_()));
            }
        }

        // 查询是否开启工作流
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                .callLocal(handle, DataRow.of("tb", TBType.UP.name()))
                .getHeadOutElseThrow()
                .getBoolean("WorkFlowEnabled_");
        // When the workflow for document type UP is on and its check returns false, the head only
        // moves to 已送签. The part list is not touched, and WorkFlow_ true in the output tells the
        // caller the document went to approval.
        if (workFlowEnabled) {
            // 获取 WorkflowImpl 子类对象
            String flowClass = TbUtils.getFlowClass(handle, TBType.UP);
            var obj = (WorkflowImpl) Application.getBean(handle, flowClass);
            // 进行审核
            if (!obj.check(entityH.current())) {
                entityH.update(item -> item.setStatus_(TBStatusEnum.已送签.ordinal())); // 已送签
                var dataOut = new DataSet();
                dataOut.head().setValue("WorkFlow_", true);
                return dataOut.setOk();
            }
        }

        // 主表
        entityH.update(item -> {
            item.setStatus_(TBStatusEnum.已生效.ordinal());
            item.setFinal_(true);
        });

        // 变更 PartAssemblyB 表
        updatePartAssemblyB(handle, entityH.get().getSrc_code_(), entityB);

        // 标记单身为已生效
        entityB.updateAll(item -> item.setFinal_(true));

        return new DataSet().setOk();
    }

    /**
     * Deletes one body row together with its paired row and then renumbers the rest, all in one
     * transaction.
     */
    public DataSet deleteBody(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("tb_no_");
        DataValidateException.stopRun(Lang.as("单据编号不允许为空！"), Utils.isEmpty(tbNo));
        int it = headIn.getInt("it_");
        DataValidateException.stopRun(Lang.as("需要删除的序号不允许为空！"), !headIn.hasValue("it_"));
        try (Transaction tx = new Transaction(handle)) {
            // 处理从表
            EntityMany<AssemblyChangeBEntity> manyB = EntityMany.open(handle, AssemblyChangeBEntity.class, tbNo);
            Map<Integer, AssemblyChangeBEntity> map = manyB.map(AssemblyChangeBEntity::getIt_);
            DataValidateException.stopRun(String.format(Lang.as("单序 %d 的数据不存在，请刷新后重试！"), it), !map.containsKey(it));
            AssemblyChangeBEntity encB = map.get(it);

            // 找到需要移除的从表序号
            var operaType = encB.getOpera_type_();
            List<Integer> deleteIt = new ArrayList<>();
            deleteIt.add(it);
            // 原始数据关联下一行的变更数据，需要连同删除
            if (operaType == AssemblyChangeBEntity.OperaTypeEnum.原始数据) {
                // For example, deleting row 3 of type 原始数据 also deletes row 4, its change row. Row
                // 4 is not checked to be the partner; it is simply the next number.
                deleteIt.add(it + 1); // 下个需要删除的序号
            }
            // 数据变更、替换材料、删除材料删除时，需要连删前一个原始数据
            if (operaType == AssemblyChangeBEntity.OperaTypeEnum.数据变更 || operaType == AssemblyChangeBEntity.OperaTypeEnum.替换材料
                    || operaType == AssemblyChangeBEntity.OperaTypeEnum.删除材料) {
                // Deleting a 数据变更, 替换材料 or 删除材料 row at number 4 also deletes row 3, its 原始数据
                // partner. A 新增材料 row has no partner and is deleted alone.
                deleteIt.add(it - 1); // 上一个需要删除的原始数据序号
            }

            // 移除对应要删除的从表数据
            manyB.deleteIf(item -> deleteIt.contains(item.getIt_()));

            // 重新编排序号
            manyB.updateAll(item -> item.setIt_(item.findRecNo()));

            tx.commit();
        }

        return new DataSet().setOk();
    }

    // 料品组件变更单添加材料
    @DataValidate(value = "tb_no_", message = "变更单号不允许为空")
    public boolean appendMeterial(IHandle handle, DataSet dataIn) throws DataException, TBNoNotFindException {
        String tbNo = dataIn.head().getString("tb_no_");
        String assemblyCode = dataIn.head().getString("assembly_code_");

        // 如果是新增材料，是没有组件编码的
        AssemblyChangeBEntity.OperaTypeEnum operaType = dataIn.head().getEnum("opera_type_", AssemblyChangeBEntity.OperaTypeEnum.class);
        // 如果添加的是已添加的材料，报错
        EntityMany<AssemblyChangeBEntity> entityMany = EntityMany.open(handle, AssemblyChangeBEntity.class, tbNo);
        DataSet data = entityMany.dataSet();

        while (dataIn.fetch()) {
            if (data.locate("part_code_", dataIn.getString("Code_"))) { // 料品已添加
                throw new DataQueryException(Lang.as("材料编号 %s 已添加到变更单中，不允许重复添加！"), dataIn.getString("Code_"));
            }
            if (operaType == AssemblyChangeBEntity.OperaTypeEnum.替换材料
                    && data.locate("opera_type_;part_code_", AssemblyChangeBEntity.OperaTypeEnum.替换材料.ordinal(),
                    dataIn.getString("ReplaceCode_"))) {
                throw new DataQueryException(Lang.as("替换材料 %s 已添加到变更单中，不允许重复添加！"), dataIn.getString("ReplaceCode_"));
            }
        }

        // 数据需要的序号
        int it = 1;
        if (!data.eof()) {
            data.last(); // 找到最后一条数据
            it = data.getInt("it_") + 1;
        }

        List<AssemblyChangeBEntity> items = new ArrayList<>();
        // The duplicate check above consumed the cursor, so it must be reset before the input rows
        // are read again.
        dataIn.first(); // 重置游标
        // A 新增材料 row is written alone with quantity 0.0, selection off and an empty remark,
        // because the part is not yet in the assembly.
        if (operaType == AssemblyChangeBEntity.OperaTypeEnum.新增材料) {
            while (dataIn.fetch()) {
                String code = dataIn.getString("Code_");

                AssemblyChangeBEntity item = new AssemblyChangeBEntity();
                item.setTb_no_(tbNo);
                item.setIt_(it);
                item.setOpera_type_(operaType);
                item.setPart_code_(code);
                item.setAss_num_(0.0);
                item.setSelect_(false);
                item.setFinal_(false);
                item.setRemark_(""); // 备注默认为空
                items.add(item);

                it++;
            }
        } else {
            // 组件的部件列表
            DataSet partAssembly = EntityQuery.findDataSet(handle, PartAssemblyBEntity.class,
                    where -> where.eq("code_", assemblyCode));
            while (dataIn.fetch()) {
                String code = dataIn.getString("Code_");
                // 查询部件列表有没有数据
                if (partAssembly.locate("part_code_", code)) {
                    // 增加原始数据队列
                    AssemblyChangeBEntity item = new AssemblyChangeBEntity();
                    item.setTb_no_(tbNo);
                    item.setIt_(it);
                    item.setOpera_type_(AssemblyChangeBEntity.OperaTypeEnum.原始数据);
                    item.setPart_code_(code);
                    item.setAss_num_(partAssembly.getDouble("ass_num_"));
                    item.setSelect_(partAssembly.getBoolean("select_"));
                    item.setRemark_(partAssembly.getString("remark_"));
                    item.setFinal_(false) ;
                    items.add(item);

                    // 若是替换材料就增加替换材料列表，否则使用原料号
                    AssemblyChangeBEntity item2 = new AssemblyChangeBEntity();
                    item2.setTb_no_(tbNo);
                    // Each matched code gives two rows: a 原始数据 copy of the current part-list
                    // values and a change row right after it. For example, starting at 5, the
                    // first code takes 5 and 6 and the next code starts at 7.
                    item2.setIt_(++it); // 序号自增
                    item2.setOpera_type_(operaType);
                    if (operaType == AssemblyChangeBEntity.OperaTypeEnum.替换材料) {
                        // For 替换材料, the change row carries the ReplaceCode_ part, while its 原始数据
                        // partner keeps the part being replaced. 数据变更 and 删除材料 repeat the same
                        // code.
                        item2.setPart_code_(dataIn.getString("ReplaceCode_"));
                    } else {
                        item2.setPart_code_(code);
                    }
                    item2.setAss_num_(partAssembly.getDouble("ass_num_"));
                    item2.setSelect_(partAssembly.getBoolean("select_"));
                    item2.setRemark_(partAssembly.getString("remark_"));
                    item2.setFinal_(false) ;
                    items.add(item2) ;

                    it++;
                }
            }
        }

        // All new rows are inserted in a single call, after every input row has passed the
        // duplicate checks.
        entityMany.insert(items);

        return true;
    }

    // 查询料品组件的材料列表
    @DataValidate(value = "code", name = "料品组件编码", message = "%s 不允许为空")
    public DataSet searchMeterial(IHandle handle, DataRow headIn) {
        String code = headIn.getString("code");

        // Storage is disabled on the result, so the added BomLevel_ and name columns are never
        // saved back to the part list.
        DataSet dataOut = EntityMany.open(handle, PartAssemblyBEntity.class, (Consumer<SqlWhere>) where -> {
            where.eq("code_", code);
            if (headIn.hasValue("search_text_")) {
                var searchText = headIn.getString("search_text_");
                where.AND()
                        .or().like("desc_", searchText, SqlWhere.LinkOptionEnum.All)
                        .like("spec_", searchText, SqlWhere.LinkOptionEnum.All)
                        .like("remark_", searchText, SqlWhere.LinkOptionEnum.All)
                        .like("part_code_", searchText, SqlWhere.LinkOptionEnum.All);
            }
        }).dataSet().disableStorage();

        // 查找对应料品层级
        var partList = EntityQuery.findBatch(handle, PartinfoEntity.class);
        for (var row : dataOut) {
            var partCode = row.getString("part_code_");
            partList.get(partCode).ifPresent(item -> dataOut.setValue("BomLevel_", item.getBomLevel_()));
            dataOut.setValue("create_name_", userList.getName(row.getString("create_user_")));
            dataOut.setValue("update_name_", userList.getName(row.getString("update_user_")));
        }

        return dataOut.setOk();
    }

    /**
     * Applies approved body rows to the assembly's part list in order. oldEntity keeps the most
     * recent row that fell to the default branch, which is the 原始数据 partner for the 数据变更 and 替换材料
     * rows that follow it.
     */
    private void updatePartAssemblyB(IHandle handle, String assemblyCode,
                                     EntityMany<AssemblyChangeBEntity> entityB) throws DataException {
        AssemblyChangeBEntity oldEntity = null;
        BatchCache<PartinfoEntity> partInfo = EntityQuery.findBatch(handle, PartinfoEntity.class);
        EntityMany<PartAssemblyBEntity> partAssemblyB = EntityMany.open(handle, PartAssemblyBEntity.class, assemblyCode);
        // 组件部件列表
        LinkedHashMap<String, PartAssemblyBEntity> assemblyMap = partAssemblyB.map(PartAssemblyBEntity::getPart_code_);
        for (var entityOne : entityB) {
            switch (entityOne.getOpera_type_()) {
                case 数据变更 -> {
                    // 验证是否存在原始数据
                    if (oldEntity == null || oldEntity.getOpera_type_() != AssemblyChangeBEntity.OperaTypeEnum.原始数据) {
                        throw new DataQueryException(Lang.as("数据变更未找到原始数据，无法变更"));
                    }
                    // 检测原始数据与变更数据的料号是否一致
                    if (!entityOne.getPart_code_().equals(oldEntity.getPart_code_())) {
                        throw new DataQueryException(Lang.as("原始数据和变更数据料号不一致，无法变更"));
                    }
                    // 组件列表数据
                    var partAssemblyBEntity = assemblyMap.get(entityOne.getPart_code_());
                    if (partAssemblyBEntity == null) {
                        throw new DataQueryException(Lang.as("原始数据单据数据不存在，无法变更"));
                    }

                    // 查找不同的数据，并更新部件列表数据
                    if (entityOne.getAss_num_() != oldEntity.getAss_num_()) {
                        partAssemblyBEntity.setAss_num_(entityOne.getAss_num_());
                    }
                    if (entityOne.isSelect_() != oldEntity.isSelect_()) {
                        partAssemblyBEntity.setSelect_(entityOne.isSelect_());
                    }
                    if (!entityOne.getRemark_().equals(oldEntity.getRemark_())) {
                        partAssemblyBEntity.setRemark_(entityOne.getRemark_());
                    }

                    // 更新部件列表
                    partAssemblyB.post(partAssemblyBEntity);
                }
                case 新增材料 -> {
                    // 插入新的部件列表
                    var partInfoEntity = partInfo.get(entityOne.getPart_code_());
                    if (partInfoEntity.isEmpty()) {
                        throw new DataQueryException(Lang.as("没有找到料号为 %s 的商品，新增失败"), entityOne.getPart_code_());
                    }
                    // 组件部件列表数据
                    PartAssemblyBEntity entity = partAssemblyB.newEntity();
                    entity.setCode_(assemblyCode);
                    entity.setPart_code_(entityOne.getPart_code_());
                    entity.setDesc_(partInfoEntity.get().getDesc_());
                    entity.setSpec_(partInfoEntity.get().getSpec_());
                    entity.setAss_num_(entityOne.getAss_num_());
                    entity.setRemark_(entityOne.getRemark_());
                    entity.setSelect_(entityOne.isSelect_());
                    partAssemblyB.post(entity);
                }
                case 删除材料 -> {
                    // 删除旧的部件列表
                    var partAssemblyBEntity = assemblyMap.get(entityOne.getPart_code_());
                    if (partAssemblyBEntity == null) {
                        throw new DataQueryException(Lang.as("原始数据单据数据不存在，无法删除"));
                    }
                    // 删除
                    partAssemblyB.deleteAll(List.of(partAssemblyBEntity));
                }
                case 替换材料 -> {
                    // 删除旧的料，替换成新的料
                    if (oldEntity == null || oldEntity.getOpera_type_() != AssemblyChangeBEntity.OperaTypeEnum.原始数据) {
                        throw new DataQueryException(Lang.as("替换材料未找到原始数据，无法变更"));
                    }
                    // 组件列表数据
                    var partAssemblyBEntity = assemblyMap.get(oldEntity.getPart_code_());
                    if (partAssemblyBEntity == null) {
                        throw new DataQueryException(Lang.as("原始数据单据数据不存在，无法删除"));
                    }
                    // 删除
                    partAssemblyB.deleteAll(List.of(partAssemblyBEntity));

                    var partInfoEntity = partInfo.get(entityOne.getPart_code_());
                    if (partInfoEntity.isEmpty()) {
                        throw new DataQueryException(Lang.as("没有找到料号为 %s 的商品，新增失败"), entityOne.getPart_code_());
                    }
                    // 组件部件列表新数据
                    PartAssemblyBEntity entity = partAssemblyB.newEntity();
                    entity.setCode_(assemblyCode);
                    entity.setPart_code_(entityOne.getPart_code_());
                    entity.setDesc_(partInfoEntity.get().getDesc_());
                    entity.setSpec_(partInfoEntity.get().getSpec_());
                    entity.setAss_num_(entityOne.getAss_num_());
                    entity.setRemark_(entityOne.getRemark_());
                    entity.setSelect_(entityOne.isSelect_());
                    partAssemblyB.post(entity);
                }
                // 原始数据 rows and any other type not handled above change nothing in the part list;
                // they only become the partner for the next change row.
                default -> {
                    // 原始数据等其它类型，记为旧的数据
                    oldEntity = entityOne;
                }
            }
        }
    }

    // 更新流程后将单据状态重置为未生效
    @DataValidate(value = "tb_no_", name = "单据编号")
    public boolean updateFlowHB(IHandle handle, DataRow headIn) throws DataException {
        // Runs the workflow update first and then returns the head to 未生效. A head that has reached
        // 已生效 throws instead of being reset.
        String tbNo = headIn.getString("tb_no_");

        WorkflowConfig.updateFlowH_B(handle, tbNo);

        // 流程执行后单据若已生效，则不允许撤销
        EntityOne<AssemblyChangeHEntity> one = EntityOne.open(handle, AssemblyChangeHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));
        AssemblyChangeHEntity entity = one.get();
        if (entity.getStatus_() == TBStatusEnum.已生效.ordinal()) {
            throw new DataQueryException(Lang.as("单据 %s 已生效，不允许撤销，请重新进入此页面！"), tbNo);
        } else {
            one.update(item -> item.setStatus_(TBStatusEnum.未生效.ordinal()));
        }

        return true;
    }
}
