/*
 * Manages part assemblies as a head record (code, name, type, enable flag, remark) with body rows
 * keyed by assembly code plus part code, each carrying description, spec, quantity, select flag
 * and remark. search and download read heads and bodies, and download adds user names and BOM
 * level from cached lookups. appendHead, modify, appendBody, deleteBody, importExcel and copy
 * write them. The multi-row writers work inside a Transaction and reach commit only after every
 * row has passed its checks, so a thrown DataQueryException mid-loop leaves commit uncalled. Part
 * descriptions and specs are copied into body rows from PartinfoEntity at insert time rather than
 * joined on read.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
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
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.pdm.entity.PartAssemblyBEntity;
import site.diteng.common.pdm.entity.PartAssemblyHEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.other.PartNotFindException;

@Component
public class SvrPartAssembly implements IService {

    /**
     * Resolves creator and updater user codes to display names for download.
     */
    @Autowired
    private UserList userList;

    /**
     * Lists heads matching optional filters and attaches a material string built from each head's
     * body descriptions; a filter is applied only when its field has a value.
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        Set<PartAssemblyHEntity> many = EntityQuery.findMany(handle, PartAssemblyHEntity.class, (where) -> {
            // Only start_date_ is tested, but end_date_ is read too; the range runs from the start
            // of the first day to the end of the last day.
            if (headIn.hasValue("start_date_")) {
                where.between("create_time_", headIn.getDatetime("start_date_").toDayStart(), headIn.getDatetime("end_date_").toDayEnd());
            }
            if (headIn.hasValue("enable_")) {
                where.eq("enable_", headIn.getBoolean("enable_"));
            }
            // The OR group is ANDed with the other filters, so a head matches when the text is
            // like either its code_ or its name_.
            if (headIn.hasValue("search_text_")) {
                where.AND().or().like("code_", headIn.getString("search_text_"), SqlWhere.LinkOptionEnum.All)
                        .like("name_", headIn.getString("search_text_"), SqlWhere.LinkOptionEnum.All);
            }
        });
        DataSet dataSet = new DataSet();
        for (PartAssemblyHEntity entity : many) {
            dataSet.createDataRow().loadFromEntity(entity);
            // Runs one body query per head; descriptions are joined with commas, e.g. bodies
            // "Bolt" and "Nut" give "Bolt,Nut", and a head with no body rows gets an empty string.
            String material = EntityQuery.findMany(handle, PartAssemblyBEntity.class, entity.getCode_())
                    .stream().map(PartAssemblyBEntity::getDesc_)
                    .collect(Collectors.joining(","));
            // setValue writes to the row just created at the top of this iteration.
            dataSet.setValue("material", material);
        }
        // The Set from findMany carries no guaranteed order, so rows are sorted by code before
        // returning.
        dataSet.setSort("code_");
        return dataSet.setOk();
    }

    /**
     * Creates a head with a supplied or generated code and returns that code in the output head so
     * callers learn a generated one.
     */
    @DataValidate(value = "name_", name = "组件名称")
    public DataSet appendHead(IHandle handle, DataRow headIn) throws DataException {
        String code;
        if (headIn.hasValue("code_")) {
            code = headIn.getString("code_");
        } else {
            code = getCode(handle);
        }
        String name = headIn.getString("name_");
        // Name uniqueness is checked before the code check, so a clash on both reports the name.
        EntityOne.open(handle, PartAssemblyHEntity.class, where -> where.eq("name_", name))
                .isPresentThrow(() -> new DataQueryException(Lang.as("组件名称 %s 已存在"), name));

        // orElseInsert runs only when no head with this code exists; new heads start disabled,
        // unlike those created by importExcel.
        EntityOne.open(handle, PartAssemblyHEntity.class, code)
                .isPresentThrow(() -> new DataQueryException(Lang.as("组件编码 %s 已存在"), code))
                .orElseInsert(item -> {
                    item.setCode_(code);
                    item.setName_(headIn.getString("name_"));
                    item.setType_(PartAssemblyHEntity.PartAssemblyHTypeEnum.组件);
                    item.setEnable_(false);
                    item.setRemark_(headIn.getString("remark_"));
                });
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("code_", code);
        return dataOut.setOk();
    }

    // 以当天日期 yyMMdd 为前缀，生成 3 位流水号的组件编码
    private String getCode(IHandle handle) {
        FastDate date = new FastDate();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select max(code_) as max from %s", "part_assembly_h");
        // Limiting to this corp, today's creation time, today's prefix and exactly 9 characters
        // keeps codes of other shapes, such as part codes used by copy, out of the max lookup.
        query.addWhere()
                .eq("corp_no_", handle.getCorpNo())
                .between("create_time_", date.toDayStart(), date.toDayEnd())
                .like("code_", date.format("yyMMdd"), SqlWhere.LinkOptionEnum.Right)
                .eq("length(code_)", 9)
                .build();
        query.open();
        String maxCode = query.getString("max");
        if (Utils.isEmpty(maxCode)) {
            return String.format("%s001", date.format("yyMMdd"));
        }
        // Characters after the six-digit date prefix are the counter, e.g. max "yyMMdd007" gives 7
        // and the next code is "yyMMdd008".
        int maxNo = Integer.parseInt(maxCode.substring(6));
        return String.format("%s%03d", date.format("yyMMdd"), maxNo + 1);
    }

    /**
     * Returns the head plus its body rows, with user names and each part's BomLevel_ added; a
     * missing head throws.
     */
    @DataValidate(value = "code_", name = "组件编码")
    public DataSet download(IHandle handle, DataRow headIn) throws DataException {
        String code = headIn.getString("code_");
        Optional<PartAssemblyHEntity> headOption = EntityQuery.findOne(handle, PartAssemblyHEntity.class, code);
        if (headOption.isEmpty()) {
            throw new DataQueryException(Lang.as("找不到组件编码：%s"), code);
        }
        PartAssemblyHEntity head = headOption.get();
        DataSet dataOut = new DataSet();
        dataOut.head().loadFromEntity(head);
        dataOut.head().setValue("create_name_", userList.getName(head.getCreate_user_()));
        dataOut.head().setValue("update_name_", userList.getName(head.getUpdate_user_()));

        Set<PartAssemblyBEntity> bodySet = EntityQuery.findMany(handle, PartAssemblyBEntity.class, code);
        // Part info is read through a BatchCache; a body row whose part is not found simply gets
        // no BomLevel_ value.
        BatchCache<PartinfoEntity> partList = EntityQuery.findBatch(handle, PartinfoEntity.class);

        for (PartAssemblyBEntity entity : bodySet) {
            dataOut.createDataRow().loadFromEntity(entity);
            String partCode = entity.getPart_code_();
            partList.get(partCode).ifPresent(item -> dataOut.setValue("BomLevel_", item.getBomLevel_()));
            dataOut.setValue("create_name_", userList.getName(entity.getCreate_user_()));
            dataOut.setValue("update_name_", userList.getName(entity.getUpdate_user_()));
        }
        // Body rows are sorted by creation time so lines come back in the order they were added.
        dataOut.setSort("create_time_");
        return dataOut.setOk();
    }

    @DataValidate(value = "code_", name = "组件编码")
    public boolean modify(IHandle handle, DataSet dataIn) throws DataException {
        DataRow headIn = dataIn.head();
        String code = headIn.getString("code_");

        EntityOne<PartAssemblyHEntity> head = EntityOne.open(handle, PartAssemblyHEntity.class, code)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到组件编码：%s"), code));

        String name = headIn.getString("name_");
        // The name check runs only when the name changes, so resaving the current name does not
        // clash with the head itself.
        if(!name.equals(head.get().getName_())){
            EntityOne.open(handle, PartAssemblyHEntity.class, where -> where.eq("name_", name))
                    .isPresentThrow(() -> new DataQueryException(Lang.as("组件名称 %s 已存在"), name));
        }

        try (Transaction tx = new Transaction(handle)) {
            head.update(item -> {
                item.setName_(headIn.getString("name_"));
                item.setEnable_(headIn.getBoolean("enable_"));
                item.setRemark_(headIn.getString("remark_"));
            });

            EntityMany<PartAssemblyBEntity> many = EntityMany.open(handle, PartAssemblyBEntity.class, code);
            // Body rows are keyed by part code to match each incoming row to the one it edits.
            LinkedHashMap<String, PartAssemblyBEntity> map = many.map(PartAssemblyBEntity::getPart_code_);

            while (dataIn.fetch()) {
                String partCode = dataIn.getString("part_code_");
                // An unknown part code throws before commit, so none of the head or body edits in
                // this call are committed.
                if (!map.containsKey(partCode)) {
                    throw new DataQueryException(Lang.as("找不到商品编号：%s"), partCode);
                }
                PartAssemblyBEntity entity = map.get(partCode);
                // Only quantity, remark and select flag change; body rows absent from dataIn keep
                // their values.
                entity.setAss_num_(dataIn.getDouble("ass_num_"));
                entity.setRemark_(dataIn.getString("remark_"));
                entity.setSelect_(dataIn.getBoolean("select_"));
                many.post(entity);
            }
            tx.commit();
        }
        return true;
    }

    @DataValidate(value = "code_", name = "组件编码")
    public boolean appendBody(IHandle handle, DataSet dataIn) throws DataException {
        DataRow headIn = dataIn.head();
        String code = headIn.getString("code_");
        EntityMany<PartAssemblyBEntity> many = EntityMany.open(handle, PartAssemblyBEntity.class, code);
        try (Transaction tx = new Transaction(handle)) {
            LinkedHashMap<String, PartAssemblyBEntity> map = many.map(PartAssemblyBEntity::getPart_code_);

            BatchCache<PartinfoEntity> partList = EntityQuery.findBatch(handle, PartinfoEntity.class);
            while (dataIn.fetch()) {
                String partCode = dataIn.getString("part_code_");
                // The map also receives each new row below, so a part repeated within dataIn
                // throws just like one already in the assembly.
                if (map.containsKey(partCode)) {
                    throw new DataQueryException(Lang.as("商品编号 %s 已存在"), partCode);
                }
                // Part codes not found in part info are skipped without error, unlike importExcel,
                // which throws.
                partList.get(partCode).ifPresent(item -> {
                    PartAssemblyBEntity entity = new PartAssemblyBEntity();
                    entity.setCode_(code);
                    entity.setPart_code_(partCode);
                    entity.setDesc_(item.getDesc_());
                    entity.setSpec_(item.getSpec_());
                    entity.setAss_num_(1.);
                    many.post(entity);
                    map.put(partCode, entity);
                });
            }
            tx.commit();
        }
        return true;
    }


    @DataValidates({
            @DataValidate(value = "code_", name = "组件编码"),
            @DataValidate(value = "part_code_", name = "商品编码")
    })
    public boolean deleteBody(IHandle handle, DataRow headIn) {
        // Deletes a single body row by its composite key of assembly code and part code, outside
        // any transaction.
        EntityOne.open(handle, PartAssemblyBEntity.class, headIn.getString("code_"), headIn.getString("part_code_")).delete();
        return true;
    }

    /**
     * Imports one spreadsheet line: finds or creates the head, then adds one body row with the
     * given quantity and remark.
     */
    @DataValidate(value = "name1_", name = "组件品名")
    public DataSet importExcel(IHandle handle, DataRow headIn) throws DataException {
        // Line breaks are stripped after trimming so a multi-line cell becomes one name; name1
        // "Frame" and name2 "Steel" give "Frame,Steel".
        String name1 = headIn.getString("name1_").trim().replaceAll("\\r\\n", "").replaceAll("\\r", "").replaceAll("\\n", "");
        String name2 = headIn.getString("name2_").trim().replaceAll("\\r\\n", "").replaceAll("\\r", "").replaceAll("\\n", "");
        String name = Utils.isEmpty(name2) ? name1 : String.format("%s,%s", name1, name2);
        String code;
        // Code is chosen as the supplied code, else the code of a head already holding this name,
        // else a new generated code, so repeated lines sharing a name collect under one head.
        if (headIn.hasValue("code_")) {
            code = headIn.getString("code_");
        } else {
            EntityOne<PartAssemblyHEntity> head = EntityOne.open(handle, PartAssemblyHEntity.class, where -> where.eq("name_", name));
            if (head.isPresent()) {
                code = head.get().getCode_();
            } else {
                code = getCode(handle);
            }
        }
        DataSet dataOut = new DataSet();
        try (Transaction tx = new Transaction(handle)) {
            EntityOne<PartAssemblyHEntity> head = EntityOne.open(handle, PartAssemblyHEntity.class, code);
            if (head.isEmpty()) {
                // The name clash check is needed only for a supplied code; otherwise the name
                // either matched the reused head or belongs to a freshly generated code.
                if (headIn.hasValue("code_")) {
                    EntityOne<PartAssemblyHEntity> nameHead = EntityOne.open(handle, PartAssemblyHEntity.class, where -> where.eq("name_", name));
                    if (nameHead.isPresent() && !code.equals(nameHead.get().getCode_())) {
                        throw new DataQueryException(Lang.as("组件名称 %s 已存在"), name);
                    }
                }
                head.orElseInsert(item -> {
                    item.setCode_(code);
                    item.setName_(name);
                    item.setType_(PartAssemblyHEntity.PartAssemblyHTypeEnum.组件);
                    // Imported heads are created enabled, whereas appendHead creates them
                    // disabled.
                    item.setEnable_(true);
                });
            }
            EntityMany<PartAssemblyBEntity> many = EntityMany.open(handle, PartAssemblyBEntity.class, code);
            LinkedHashMap<String, PartAssemblyBEntity> map = many.map(PartAssemblyBEntity::getPart_code_);

            BatchCache<PartinfoEntity> partList = EntityQuery.findBatch(handle, PartinfoEntity.class);
            PartAssemblyBEntity entity = new PartAssemblyBEntity();
            String partCode = headIn.getString("part_code_");
            // Each call adds one row, so a part already present in the assembly aborts the import
            // line before commit.
            if (map.containsKey(partCode)) {
                throw new DataQueryException(Lang.as("商品编号 %s 已存在"), partCode);
            }
            Optional<PartinfoEntity> optional = partList.get(partCode);
            if (optional.isEmpty()) {
                throw new DataQueryException(Lang.as("商品 %s 不存在"), partCode);
            }
            PartinfoEntity partEntity = optional.get();
            entity.setCode_(code);
            entity.setPart_code_(partCode);
            entity.setDesc_(partEntity.getDesc_());
            entity.setSpec_(partEntity.getSpec_());
            entity.setAss_num_(headIn.getDouble("ass_num_"));
            entity.setRemark_(headIn.getString("remark_"));
            many.post(entity);
            // The UID_ read after posting is returned so the caller can refer to the new body row.
            dataOut.head().setValue("UID_", entity.getUID_());
            tx.commit();
        }
        return dataOut.setOk();
    }

    @DataValidates({
            @DataValidate(value = "code_", name = "组件编码"),
            @DataValidate(value = "part_code_", name = "商品编号")
    })
    public DataSet copy(IHandle handle, DataRow headIn) throws DataException, PartNotFindException {
        String code = headIn.getString("code_");
        String partCode = headIn.getString("part_code_");

        try (Transaction tx = new Transaction(handle)) {
            //复制主表信息
            EntityOne<PartAssemblyHEntity> head = EntityOne.open(handle, PartAssemblyHEntity.class, code)
                    .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到组件编码：%s"), code));
            PartAssemblyHEntity headEntity = head.get();
            PartAssemblyHEntity newHeadEntity = new PartAssemblyHEntity();
            BatchCache<PartinfoEntity> partList = EntityQuery.findBatch(handle, PartinfoEntity.class);

            //以商品编号为编号，以「商品品名,商品规格」为名称
            newHeadEntity.setCode_(partCode);
            // The target part must exist, because its description and spec form the new head's
            // name.
            PartinfoEntity partInfo = partList.get(partCode).orElseThrow(() -> new PartNotFindException(partCode));
            String spec = partInfo.getSpec_();
            String desc = partInfo.getDesc_();
            // E.g. desc "Bolt" with spec "M8" gives "Bolt,M8"; an empty spec gives just "Bolt".
            String name = Utils.isEmpty(spec) ? desc : String.join(",", desc, spec);

            //如果数据库里已存在相同名称或者编号的物料组件，则抛出异常
            EntityMany<PartAssemblyHEntity> many = EntityMany.open(handle, PartAssemblyHEntity.class, (whereH) -> {
                whereH.AND()
                        .or()
                        .eq("name_", name).eq("code_", partCode);
            });
            // Any head with the same name or the same code blocks the copy; the message shows the
            // first match's code.
            if (many.isPresent()) {
                throw new DataQueryException(Lang.as("已存在重复的料品组件：%s"), many.stream().findFirst().get().getCode_());
            }

            newHeadEntity.setName_(name);
            // The copy starts disabled and takes type and remark from the source head.
            newHeadEntity.setEnable_(false);
            newHeadEntity.setType_(headEntity.getType_());
            newHeadEntity.setRemark_(headEntity.getRemark_());
            head.post(newHeadEntity);

            //复制从表信息
            EntityMany<PartAssemblyBEntity> body = EntityMany.open(handle, PartAssemblyBEntity.class, code);
            List<PartAssemblyBEntity> list = new ArrayList<>();
            // Each source row is rebuilt under the new code with the same part, quantity, flag and
            // texts, then all are inserted in one batch below.
            for (PartAssemblyBEntity entity : body) {
                PartAssemblyBEntity newEntity = body.newEntity();
                newEntity.setCode_(partCode);
                newEntity.setDesc_(entity.getDesc_());
                newEntity.setSpec_(entity.getSpec_());
                newEntity.setSelect_(entity.isSelect_());
                newEntity.setRemark_(entity.getRemark_());
                newEntity.setPart_code_(entity.getPart_code_());
                newEntity.setAss_num_(entity.getAss_num_());
                list.add(newEntity);
            }
            body.insert(list);

            tx.commit();
        }
        DataSet dataOut = new DataSet();
        // The new assembly's code is the part code.
        dataOut.head().setValue("code_", partCode);
        return dataOut.setOk();
    }

    /**
     * Passes this class to ServiceSign.buildSourceCode; none of the service methods call it.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrPartAssembly.class);
    }

}
