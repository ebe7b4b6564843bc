/*
 * Keeps material replacement records, each tying a bill number, a material part code and a
 * replacement part code. It lets callers list, add, read and edit those records, and find the
 * replacement parts that apply to one order line. Readers look up part descriptions, units,
 * classes, brands and stock through batch caches of part and stock entities, and fill fields only
 * when the part is found. Adding and editing reject a part replaced by itself and reject a second
 * record with the same bill, part and replacement triple. The @DataValidate annotations name the
 * request fields each method requires.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.make.entity.MaterialReplaceEntity;
import site.diteng.common.ord.entity.OrdBodyEntity;
import site.diteng.common.ord.entity.OrdHeadEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.entity.PartreplaceEntity;
import site.diteng.common.pdm.entity.PartstockEntity;

@Component
public class SvrMaterialReplace implements IService {

    /**
     * Injected user cache, used only by download to turn the creator and updater codes into
     * display names.
     */
    @Autowired
    private UserList userList;

    @DataValidate(value = "tb_no_", name = "单据编号")
    public DataSet search(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("tb_no_");

        // Loads every replacement row for the bill, looked up by its tb_no_ key; an unknown bill
        // gives an empty result rather than an error.
        Set<MaterialReplaceEntity> set = EntityQuery.findMany(handle, MaterialReplaceEntity.class, tbNo);
        BatchCache<PartinfoEntity> partList = EntityQuery.findBatch(handle, PartinfoEntity.class);
        var dataOut = new DataSet();
        for (MaterialReplaceEntity entity : set) {
            // Each row starts as a copy of the entity's fields, and the setValue calls below write
            // into this current row.
            dataOut.createDataRow().loadFromEntity(entity);
            // Part data fills Desc_/Spec_/Unit_ for the material, and the Re-prefixed fields below
            // hold the replacement's data; a code missing from the part cache leaves its three
            // fields unset.
            partList.get(entity.getPart_code_()).ifPresent(item -> {
                dataOut.setValue("Desc_", item.getDesc_());
                dataOut.setValue("Spec_", item.getSpec_());
                dataOut.setValue("Unit_", item.getUnit_());
            });
            partList.get(entity.getRepart_code_()).ifPresent(item -> {
                dataOut.setValue("ReDesc_", item.getDesc_());
                dataOut.setValue("ReSpec_", item.getSpec_());
                dataOut.setValue("ReUnit_", item.getUnit_());
            });
        }
        // Sorting by part_code_ groups all replacements of the same material together in the
        // output.
        dataOut.setSort("part_code_");
        return dataOut.setOk();
    }

    @DataValidates({ //
            @DataValidate(value = "tb_no_", name = "单据编号"), //
            @DataValidate(value = "part_code_", name = "材料料号"), //
            @DataValidate(value = "repart_code_", name = "替换材料料号"), //
            }) //
    public DataSet append(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("tb_no_");
        String partCode = headIn.getString("part_code_");
        String rePartCode = headIn.getString("repart_code_");

        // A part cannot be its own replacement; the check is case-sensitive, so codes that differ
        // only in letter case pass.
        if (partCode.equals(rePartCode)) {
            throw new DataValidateException(Lang.as("材料料号和替换材料料号不能相同"));
        }

        // The triple of bill, part and replacement is the key: if a record with it already exists,
        // isPresentThrow aborts with a query error, otherwise orElseInsert creates it enabled with
        // the request's remark.
        MaterialReplaceEntity entity = EntityOne.open(handle, MaterialReplaceEntity.class, tbNo, partCode, rePartCode)
                .isPresentThrow(() -> new DataQueryException(Lang.as("该记录已经存在")))
                .orElseInsert(item -> {
                    item.setTb_no_(tbNo);
                    item.setPart_code_(partCode);
                    item.setRepart_code_(rePartCode);
                    item.setRemark_(headIn.getString("remark_"));
                    item.setEnable_(true);

                });

        DataSet dataOut = new DataSet();
        // Only the new record's UID_ is returned, which callers can then pass to download or
        // modify.
        dataOut.head().setValue("UID_", entity.getUID_());
        return dataOut.setOk();
    }

    @DataValidate(value = "UID_", name = "UID_")
    public DataSet download(IHandle handle, DataRow headIn) throws DataException {
        // Records are fetched by UID_ alone, so any bill's record can be read this way.
        MaterialReplaceEntity entity = EntityOne.open(handle, MaterialReplaceEntity.class
                , ((SqlWhere where) -> where.eq("UID_", headIn.getString("UID_"))))
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到该记录")))
                .get();
        DataSet dataOut = new DataSet();
        dataOut.head().loadFromEntity(entity);
        BatchCache<PartinfoEntity> partList = EntityQuery.findBatch(handle, PartinfoEntity.class);
        partList.get(entity.getPart_code_()).ifPresent(item -> {
            // The display name is the description alone when the spec is empty, else description
            // and spec joined by a comma, e.g. desc "Screw" and spec "M3" give "Screw,M3".
            if (Utils.isEmpty(item.getSpec_())){
                dataOut.head().setValue("part_name_", item.getDesc_());
            } else {
                dataOut.head().setValue("part_name_", String.join(",", item.getDesc_(), item.getSpec_()));
            }
        });
        partList.get(entity.getRepart_code_()).ifPresent(item -> {
            if (Utils.isEmpty(item.getSpec_())){
                dataOut.head().setValue("repart_name_", item.getDesc_());
            } else {
                dataOut.head().setValue("repart_name_", String.join(",", item.getDesc_(), item.getSpec_()));
            }
        });
        // Names come from the user cache by the stored create and update user codes.
        dataOut.head().setValue("create_name_",   userList.getName(entity.getCreate_user_()));
        dataOut.head().setValue("update_name_",   userList.getName(entity.getUpdate_user_()));
        return dataOut.setOk();
    }

    @DataValidates({ //
            @DataValidate(value = "UID_", name = "UID_"), //
            @DataValidate(value = "tb_no_", name = "单据编号"), //
            @DataValidate(value = "part_code_", name = "材料料号"), //
            @DataValidate(value = "repart_code_", name = "替换材料料号"), //
            }) //
    public boolean modify(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("tb_no_");
        String partCode = headIn.getString("part_code_");
        String rePartCode = headIn.getString("repart_code_");
        String uid = headIn.getString("UID_");

        if (partCode.equals(rePartCode)) {
            throw new DataValidateException(Lang.as("材料料号和替换材料料号不能相同"));
        }

        // The record is opened by UID_ and kept as an EntityOne so that the update below writes
        // back to that same row.
        EntityOne<MaterialReplaceEntity> head = EntityOne.open(handle, MaterialReplaceEntity.class
                , ((SqlWhere where) -> where.eq("UID_", uid)))
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到该记录")));
        MaterialReplaceEntity entity = head.get();

        // The duplicate check runs only when the part or replacement code changes; saving the same
        // pair again with a new remark or enable flag skips it. The check uses the request's
        // tb_no_, while the update below leaves the record's tb_no_ unchanged.
        if ((!partCode.equals(entity.getPart_code_())) || !rePartCode.equals(entity.getRepart_code_())) {
            EntityOne.open(handle, MaterialReplaceEntity.class, tbNo, partCode, rePartCode)
                    .isPresentThrow(() -> new DataQueryException(Lang.as("已经存在相同的记录，禁止保存")));
        }

        // Only the two codes, the remark and the enable flag are rewritten; a failure reaches the
        // caller as an exception, so the method returns only true.
        head.update(item -> {
            item.setPart_code_(partCode);
            item.setRepart_code_(rePartCode);
            item.setRemark_(headIn.getString("remark_"));
            item.setEnable_(headIn.getBoolean("enable_"));
        });
        return true;
    }

    // 查询替换料号 （指定料号、订单及单序）
    @DataValidates({ //
            @DataValidate(value = "PartCode_", name = "商品编号"), //
            @DataValidate(value = "OrdNo_", name = "订单编号"), //
            @DataValidate(value = "OrdIt_", name = "订单序"), //
            })
    public DataSet searchReplacePart(IHandle handle, DataRow headIn) throws DataException {
        String partCode = headIn.getString("PartCode_");
        String ordNo = headIn.getString("OrdNo_");
        String ordIt = headIn.getString("OrdIt_");

        // First source: the general replacement table rows for this part code with Disable_ equal
        // to true, each added as one output row.
        Set<PartreplaceEntity> replaceSet = EntityQuery.findMany(handle, PartreplaceEntity.class,
                ((SqlWhere where) -> where.eq("PartCode_", partCode)
                        .eq("Disable_", true)));

        DataSet dataOut = new DataSet();
        BatchCache<PartinfoEntity> partList = EntityQuery.findBatch(handle, PartinfoEntity.class);
        BatchCache<PartstockEntity> stockList = EntityQuery.findBatch(handle, PartstockEntity.class);

        for (PartreplaceEntity entity : replaceSet) {
            // append moves the cursor to a new row, so the setValue calls that follow fill that
            // row; parts without cache entries keep only RePartCode_, and parts without stock data
            // get no Stock_.
            dataOut.append();
            dataOut.setValue("RePartCode_", entity.getRePartCode_());
            partList.get(entity.getRePartCode_()).ifPresent(item -> {
                dataOut.setValue("Desc_", item.getDesc_());
                dataOut.setValue("Spec_", item.getSpec_());
                dataOut.setValue("Unit_", item.getUnit_());
                dataOut.setValue("Class1_", item.getClass1_());
                dataOut.setValue("Class2_", item.getClass2_());
                dataOut.setValue("Class3_", item.getClass3_());
                dataOut.setValue("Brand_", item.getBrand_());
            });
            stockList.get(entity.getRePartCode_()).ifPresent(item -> {
                dataOut.setValue("Stock_", item.getStock_());
            });
        }

        // The order is checked only after the first source has filled the output, so an unknown
        // order still fails the whole call.
        Optional<OrdHeadEntity> optional = EntityQuery.findOne(handle, OrdHeadEntity.class, ordNo);

        if (optional.isEmpty()) {
            throw new DataQueryException(Lang.as("找不到订单编号：%s"), ordNo);
        }

        OrdHeadEntity ordHeadEntity = optional.get();
        List<String> tbNoList = new ArrayList<>();

        // An order line of "0" means every line of the order: each line's product is mapped to its
        // first-level BOM for the order's customer, and lines without a BOM are skipped.
        if (ordIt.equals("0")) {
            Set<OrdBodyEntity> ordbSet = EntityQuery.findMany(handle, OrdBodyEntity.class, ordNo);
            for (var entity : ordbSet) {
                // 查找对应料号(成品)的材料清单主表
                DataSet cdsBOM = OrdHeadEntity.getBOML1(handle, ordHeadEntity.getCusCode_(), entity.getPartCode_());
                if (cdsBOM.eof()) {
                    continue;
                }
                // The bill number of the BOM row found is collected; several lines with the same
                // product can add the same number more than once.
                tbNoList.add(cdsBOM.getString("TBNo_"));
            }
        } else {
            // With a specific line, an unknown line or a product without a BOM leaves the bill
            // list empty and the second source is skipped.
            EntityQuery.findOne(handle, OrdBodyEntity.class, ordNo, ordIt)
                    .ifPresent(item -> {
                        DataSet cdsBom = OrdHeadEntity.getBOML1(handle, ordHeadEntity.getCusCode_(), item.getPartCode_());

                        if (!cdsBom.eof()) {
                            tbNoList.add(cdsBom.getString("TBNo_"));
                        }
                    });
        }

        if (!Utils.isEmpty(tbNoList)) {
            // Second source: enabled bill-specific replacements for this part in any collected
            // BOM, e.g. bills A and B both listing part P replaced by Q give two matches for Q.
            Set<MaterialReplaceEntity> materialSet = EntityQuery.findMany(handle, MaterialReplaceEntity.class,
                    ((SqlWhere where) -> where.in("tb_no_", tbNoList)
                            .eq("part_code_", partCode)
                            .eq("enable_", true)));

            for (MaterialReplaceEntity entity : materialSet) {
                // locate skips replacement codes already in the output, so in that example Q
                // appears once, and a code already given by the general table keeps that row.
                if (!dataOut.locate("RePartCode_", entity.getRepart_code_())) {
                    dataOut.append().setValue("RePartCode_", entity.getRepart_code_());
                    partList.get(entity.getRepart_code_()).ifPresent(item -> {
                        dataOut.setValue("Desc_", item.getDesc_());
                        dataOut.setValue("Spec_", item.getSpec_());
                        dataOut.setValue("Unit_", item.getUnit_());
                        dataOut.setValue("Class1_", item.getClass1_());
                        dataOut.setValue("Class2_", item.getClass2_());
                        dataOut.setValue("Class3_", item.getClass3_());
                        dataOut.setValue("Brand_", item.getBrand_());
                    });
                    stockList.get(entity.getRepart_code_()).ifPresent(item -> {
                        dataOut.setValue("Stock_", item.getStock_());
                    });
                }
            }
        }

        return dataOut.setOk();
    }

    /**
     * Standalone entry point that hands this class to ServiceSign.buildSourceCode; none of the
     * service methods call it.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrMaterialReplace.class);
    }


}
