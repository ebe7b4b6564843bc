/*
 * Manages the cost items of one process in a BOM document, keyed by document number and process
 * code. download returns the items ordered by it_. modify treats the input rows as the full new
 * list in one transaction: it deletes stored items whose it_ is missing, updates or creates the
 * rest, rejects a repeated item name, writes the summed prices to the BOM process record and
 * renumbers it_. getBOMCostItem returns the items of every process in a document.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import com.sytenix.pdm.entity.ProcessDetailEntity;

import java.util.LinkedHashMap;
import java.util.function.Consumer;

import org.springframework.stereotype.Component;

import site.diteng.common.pdm.entity.BomL2Entity;

@Component
public class SvrProcessDetail implements IService {

    /**
     * Both tb_no_ and proc_code_ are declared as required inputs.
     */
    @DataValidates({
            @DataValidate(value = "tb_no_", name = "单据编号"),
            @DataValidate(value = "proc_code_", name = "制程代码")
    })
    public DataSet download(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("tb_no_");
        String procCode = headIn.getString("proc_code_");
        // 查询对应的数据
        EntityMany<ProcessDetailEntity> many = EntityMany.open(handle, ProcessDetailEntity.class,
                new String[]{tbNo, procCode});
        many.setSort("it_");
        DataSet dataOut = many.dataSet().disableStorage();
        // Copies the request head into the output head, so the caller gets its keys back.
        dataOut.head().copyValues(headIn);
        return dataOut.setOk();
    }

    @DataValidates({
            @DataValidate(value = "tb_no_", name = "单据编号"),
            @DataValidate(value = "proc_code_", name = "制程代码")
    })
    public DataSet modify(IHandle handle, DataSet dataIn) throws DataException {

        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("tb_no_");
        String procCode = headIn.getString("proc_code_");

        try (Transaction tx = new Transaction(handle)) {

            // 查询对应的数据
            EntityMany<ProcessDetailEntity> many = EntityMany.open(handle, ProcessDetailEntity.class,new String[]{tbNo, procCode});
            many.setSort("it_");
            // 删除传入的明细表中不存在的明细
            many.deleteIf(b -> !dataIn.locate("it_", b.getIt_()));

            // The map is built after the deletions, so it holds only the surviving items by it_.
            LinkedHashMap<Integer, ProcessDetailEntity> map = many.map(ProcessDetailEntity::getIt_);

            SqlQuery dataSet = many.dataSet();
            // 加工单价明细合计为加工单价，其余明细合计为制造单价
            double sumProcUP = 0, sumMakeUP = 0;
            while (dataIn.fetch()) {
                ProcessDetailEntity entity = null;
                int it = dataIn.getInt("it_");
                // An it_ that is not stored yet becomes a new entity under this document and
                // process.
                if(!map.containsKey(it)) {
                    entity = many.newEntity();
                    entity.setTb_no_(tbNo);
                    entity.setProc_code_(procCode);
                    entity.setIt_(dataIn.getInt("it_"));
                } else {
                    entity = map.get(it);
                }
                String name = dataIn.getString("name_");
                // 不能存在相同的成本名称，其中itNo要区分出来
                if(dataSet.locate("name_", name) && it != dataSet.getInt("it_")){
                    throw new DataQueryException(Lang.as("成本项目 %s 已存在"),name);
                }

                entity.setName_(dataIn.getString("name_"));
                entity.setType_(dataIn.getEnum("type_", ProcessDetailEntity.ProcessDetailType.class));
                entity.setOri_up_(dataIn.getDouble("ori_up_"));
                entity.setRemark_(dataIn.getString("remark_"));
                many.post(entity);
                // Items of the processing unit price type add to ProcUP_, and every other type
                // adds to MakeUP_. For example, prices 2.0 (processing), 3.0 and 1.5 give ProcUP_
                // 2.0 and MakeUP_ 4.5.
                if(entity.getType_() == ProcessDetailEntity.ProcessDetailType.加工单价)
                    sumProcUP += entity.getOri_up_();
                else
                    sumMakeUP += entity.getOri_up_();
            }

            // The BOM process record must exist; otherwise the call aborts before commit.
            EntityOne<BomL2Entity> one = EntityOne.open(handle, BomL2Entity.class, (Consumer<SqlWhere>) where -> {
                where.eq("TBNo_", tbNo).eq("ProcCode_", procCode);
            }).isEmptyThrow(()->new DataQueryException(Lang.as("找不到单号 %s 制程 %s 的记录"), tbNo, procCode));

            BomL2Entity bomL2Entity = one.get();
            // A BOM already marked final stops the call, and tx.commit is never reached for the
            // item changes made above.
            if(bomL2Entity.getFinal_()){
                throw new DataQueryException(Lang.as("BOM表已经生效，禁止修改"));
            }
            bomL2Entity.setProcUP_(sumProcUP);
            bomL2Entity.setMakeUP_(sumMakeUP);

            one.post(bomL2Entity);


            // 把rn序号用转为it序号
            many.updateAll(b -> b.setIt_(b.findRecNo()));
            // Commit is reached only after the item changes, the duplicate checks and the BOM
            // update have all succeeded.
            tx.commit();
        }

        return new DataSet().setOk();
    }

    @DataValidate(value = "tb_no_", name = "单据编号")
    public DataSet getBOMCostItem(IHandle handle, DataRow headIn) {

        // Only tb_no_ is filtered, so items for all processes of the document are returned
        // together.
        return EntityQuery.findDataSet(handle, ProcessDetailEntity.class, where ->{
           where.eq("tb_no_", headIn.getString("tb_no_"));
        }).setOk();
    }

    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrProcessDetail.class);
    }
}
