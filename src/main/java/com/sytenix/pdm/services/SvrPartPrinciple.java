/*
 * Serves part code-principle categories: headers in codeprincipleh, which may point to a parent
 * through Parent_, and their ordered, typed segment rows in codeprincipleb, plus some part and
 * order lookups. getPartPrinciple walks a category's Parent_ chain up to "1000" and takes the body
 * rows of the nearest category that has any; getConfigList, buildPartInfo and the getPrinciple
 * methods build on it. buildPartInfo hands those rows and the chosen options to createPartInfo,
 * which assembles the long code, part code, description and spec. append and modify write headers
 * and body rows, and clear the cached class-1 list that getNameList fills.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.ado.UsedEnum;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.PluginFactory;

import com.sytenix.pdm.entity.Codeprincipleb;
import com.sytenix.pdm.entity.Codeprincipleh;
import com.sytenix.pdm.entity.Partspecb;
import com.sytenix.pdm.entity.Partspech;
import com.sytenix.pdm.forms.FrmPrincipleCreatePart;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.PartPricipleSerialNumber;
import site.diteng.common.ord.entity.OrdBodyEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.entity.PartinfoExtendEntity;
import site.diteng.common.sign.TradeServices;
import site.diteng.csp.api.ApiPartClass;
import site.diteng.csp.api.CspServer;

@Component
@Scope("prototype")
public class SvrPartPrinciple implements IService {

    /**
     * Builds the header list for the current corporation with BuildQuery, adding one filter for
     * each supplied key of headIn and ordering by the three class levels and then the name.
     * checkCodePrincipleInit runs first, so top-level rows missing for class names from the
     * part-class API are appended before the query is read.
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        checkCodePrincipleInit(handle);
        var f = new BuildQuery(handle);
        f.byField("CorpNo_", handle.getCorpNo());
        // Code_ is matched exactly, while Name_ goes through byLink rather than an exact match.
        if (headIn.hasValue("Code_")) {
            f.byField("Code_", headIn.getString("Code_"));
        }
        if (headIn.hasValue("Name_")) {
            f.byLink(new String[]{"Name_"}, headIn.getString("Name_"));
        }
        // Either key, createPart present or isShowName true, limits the result to headers whose
        // Name_ is neither empty nor null.
        if (headIn.hasValue("createPart") || headIn.getBoolean("isShowName")) {
            f.byParam("Name_<>'' and Name_ is not null");
        }
        // Used_ works in two ways: the 已停用 ordinal selects only rows in that state, and any other
        // supplied value is not matched exactly but selects every row whose Used_ differs from
        // that ordinal.
        if (headIn.hasValue("Used_")) {
            if (headIn.getInt("Used_") == UsedEnum.已停用.ordinal()) {
                f.byField("Used_", UsedEnum.已停用.ordinal());
            } else {
                f.byParam(String.format("Used_<>%d", UsedEnum.已停用.ordinal()));
            }
        }
        // partClass is a path such as "A->B->C". The cases have no break, so 3 parts filter
        // Class3_=C, Class2_=B and Class1_=A, 2 parts filter the first two levels, and 1 part
        // filters only Class1_. A path with more than three parts matches no case and adds no
        // class filter.
        if (headIn.hasValue("partClass")) {
            var partClass = headIn.getString("partClass").split("->");
            switch (partClass.length) {
                case 3:
                    f.byField("Class3_", partClass[2]);
                case 2:
                    f.byField("Class2_", partClass[1]);
                case 1:
                    f.byField("Class1_", partClass[0]);
                    break;
            }
        }
        // SearchText_ is matched across name, code, rule, class code and all three class columns
        // in one byLink call.
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{ "Name_", "Code_", "Rule_", "ClassCode_", "Class1_", "Class2_", "Class3_" }, headIn.getString("SearchText_"));
        }
        f.add("select * from %s", "codeprincipleh");
        f.setOrderText("order by Class1_,Class2_,Class3_,Name_");
        f.open();
        return f.dataSet().disableStorage().setOk();
    }

    /**
     * Resolves user codes to display names for the UpdateName and AppName head fields in download
     * and getPartPrinciple.
     */
    @Autowired
    private UserList userList;

    /**
     * For each class name returned by the part-class API, looks for the header among rows whose
     * Parent_ is "1000" that has that Class1_. A matching row not yet flagged System_ gets the
     * flag and is posted. A missing name goes through append with System_ true, which assigns the
     * code and CustomCode_ itself. Rows whose Class1_ is not in the API list are left untouched.
     */
    private void checkCodePrincipleInit(IHandle handle) {
        var classNameList = CspServer.target(ApiPartClass.class).GetNameList(handle);
        var entityMany = EntityMany.open(handle, Codeprincipleh.class, (SqlWhere where) -> where.eq("Parent_", "1000"));
        var map = entityMany.map(Codeprincipleh::getClass1_);
        classNameList.first();
        while (classNameList.fetch()) {
            var class1 = classNameList.getString("Name_");
            if (map.containsKey(class1)) {
                var entity = map.get(class1);
                // Rows already flagged System_ need no write, so only unflagged ones are posted.
                if (entity.getSystem_()) {
                    continue;
                }
                entity.setSystem_(true);
                entityMany.post(entity);
            } else {
                append(handle, DataRow.of("Class1_", class1, "System_", true));
            }
        }
    }

    /**
     * Returns the header of the principle for Code_ plus a copy of each body row, with configName
     * taken from SpecName_ and Code_ set to the requested code on every copied row. A missing
     * Code_ yields an empty OK result, and a principle without Name_ returns only its head.
     */
    public DataSet getConfigList(IHandle handle, DataSet dataIn) {
        DataRow headIn = dataIn.head();
        final DataSet dataOut = new DataSet();
        if (!headIn.hasValue("Code_")) {
            return new DataSet().setOk();
        }
        var code = headIn.getString("Code_");
        // getPartPrinciple supplies both the header values and the body rows of the nearest
        // category in the Parent_ chain that has any.
        DataSet partPrinciple = getPartPrinciple(handle, new DataRow().setValue("Code_", code));
        dataOut.head().copyValues(partPrinciple.head());
        if (!partPrinciple.head().hasValue("Name_")) {
            return dataOut.setOk();
        }
        partPrinciple.first();
        while (partPrinciple.fetch()) {
            dataOut.append().copyRecord(partPrinciple.current());
            dataOut.setValue("configName", partPrinciple.getString("SpecName_"));
            dataOut.setValue("Code_", code);
        }
        return dataOut.setOk();
    }

    /**
     * Turns the options picked on the client into a generated part. Each input row becomes a
     * selectItem row, and createPartInfo writes LongPartCode_, PartCode_, Desc_, Spec_ and
     * possibly FlowNo_ into selectItem's head. Those head fields are then copied over the
     * principle head in dataOut, and body rows are returned only when the principle has a Name_.
     */
    public DataSet buildPartInfo(IHandle handle, DataSet dataIn) {
        DataRow headIn = dataIn.head();
        final DataSet dataOut = new DataSet();
        if (!headIn.hasValue("Code_")) {
            return new DataSet().setOk();
        }
        var code = headIn.getString("Code_");
        DataSet partPrinciple = getPartPrinciple(handle, new DataRow().setValue("Code_", code));
        dataOut.head().copyValues(partPrinciple.head());
        final DataSet selectItem = new DataSet();
        // currentCode is stored as specCode because createPartInfo locates selections by that
        // field against the SpecCode_ of each body row.
        while(dataIn.fetch()) {
            selectItem.append();
            selectItem.setValue("specCode", dataIn.getString("currentCode"));
            selectItem.setValue("customCode", dataIn.getString("customCode"));
            selectItem.setValue("childCode", dataIn.getString("childCode"));
            selectItem.setValue("childName", dataIn.getString("childName"));
        }
        createPartInfo(handle, selectItem, partPrinciple);
        // Copying field by field lets generated values overwrite same-named principle head values;
        // for example, a new FlowNo_ replaces the stored one.
        selectItem.head().fields().forEach(item -> dataOut.head().setValue(item.code(), selectItem.head().getValue(item.code())));
        if (!partPrinciple.head().hasValue("Name_")) {
            return dataOut.setOk();
        }
        partPrinciple.first();
        while (partPrinciple.fetch()) {
            dataOut.append().copyRecord(partPrinciple.current());
        }
        return dataOut.setOk();
    }

    /**
     * Feeds a drill-down picker. With SpecCode_ it lists the options of one spec; otherwise it
     * lists the next level of categories under the Class1_/Class2_/Class3_ already chosen,
     * excluding rows in the 已停用 state.
     */
    public DataSet getClassList(IHandle handle, DataRow headIn) {
        if (headIn.hasValue("SpecCode_")) {
            DataSet dataOut = EntityQuery.findDataSet(handle, Partspecb.class, where -> where.eq("Code_", headIn.getString("currentCode"))).disableStorage();
            dataOut.first();
            while (dataOut.fetch()) {
                // CustomCode_ falls back to SpecCode_ when empty, and selectCode is read after
                // that assignment, so it gets the fallback too. The options are then sorted by
                // description.
                dataOut.setValue("CustomCode_", dataOut.current().hasValue("CustomCode_") ? dataOut.getString("CustomCode_") : dataOut.getString("SpecCode_"));
                dataOut.setValue("showName", dataOut.getString("Description_"))
                        .setValue("isChild", true)
                        .setValue("selectCode", dataOut.getString("CustomCode_"));
            }
            dataOut.setSort("Description_");
            return dataOut.setOk();
        }

        // The first query looks one level down. With no class it takes class-1 nodes (only Class1_
        // set, no name); with Class1_, the class-2 nodes under it; with Class2_, the class-3
        // nodes; and with Class3_, the named entries of that exact class triple.
        DataSet dataOut = EntityQuery.findDataSet(handle, Codeprincipleh.class, where -> {
            where.neq("Used_", UsedEnum.已停用);
            if (headIn.hasValue("Class3_")) {
                where.eq("Class1_", headIn.getString("Class1_"))
                        .eq("Class2_", headIn.getString("Class2_"))
                        .eq("Class3_", headIn.getString("Class3_"))
                        .neq("Name_", "");
            } else if (headIn.hasValue("Class2_")) {
                where.eq("Class1_", headIn.getString("Class1_"))
                        .eq("Class2_", headIn.getString("Class2_"))
                        .neq("Class3_", "")
                        .eq("Name_", "");
            } else if (headIn.hasValue("Class1_")) {
                where.eq("Class1_", headIn.getString("Class1_"))
                        .eq("Class3_", "")
                        .neq("Class2_", "")
                        .eq("Name_", "");
            } else {
                where.neq("Class1_", "")
                        .eq("Class2_", "")
                        .eq("Class3_", "")
                        .eq("Name_", "");
            }
        }).disableStorage();

        // When the next class level has no rows, the fallback looks for named entries attached
        // directly at the current level, for example Class1_=X with empty Class2_ and Class3_ and
        // a non-empty Name_, and labels them by Name_. The no-class branch repeats the first
        // query, so it still finds nothing there.
        if (dataOut.eof()) {
            dataOut = EntityQuery.findDataSet(handle, Codeprincipleh.class, where -> {
                where.neq("Used_", UsedEnum.已停用);
                if (headIn.hasValue("Class3_")) {
                    where.eq("Class1_", headIn.getString("Class1_"))
                            .eq("Class2_", headIn.getString("Class2_"))
                            .eq("Class3_", headIn.getString("Class3_"))
                            .neq("Name_", "");
                } else if (headIn.hasValue("Class2_")) {
                    where.eq("Class1_", headIn.getString("Class1_"))
                            .eq("Class2_", headIn.getString("Class2_"))
                            .eq("Class3_", "")
                            .neq("Name_", "");
                } else if (headIn.hasValue("Class1_")) {
                    where.eq("Class1_", headIn.getString("Class1_"))
                            .eq("Class3_", "")
                            .eq("Class2_", "")
                            .neq("Name_", "");
                } else {
                    where.neq("Class1_", "")
                            .eq("Class2_", "")
                            .eq("Class3_", "")
                            .eq("Name_", "");
                }
            }).disableStorage();
            dataOut.forEach(item -> {
                item.setValue("showName", item.getString("Name_"));
            });
        }

        // Marks every row as a class, records whether it has a name and uses Code_ as selectCode.
        // Rows labelled by the fallback keep their Name_ label. The rest are labelled by the class
        // column one level below the deepest input class, or by Name_ when Class3_ was given.
        dataOut.first();
        while (dataOut.fetch()) {
            // 判断是否拥有名称
            dataOut.setValue("isName", dataOut.current().hasValue("Name_"));
            dataOut.setValue("selectCode", dataOut.getString("Code_"));
            // 判断是否类别
            dataOut.setValue("isClass", true);
            if (dataOut.current().hasValue("showName")) {
                continue;
            }
            if (headIn.hasValue("Class3_")) {
                dataOut.setValue("showName", dataOut.getString("Name_"));
            } else if (headIn.hasValue("Class2_")){
                dataOut.setValue("showName", dataOut.getString("Class3_"));
            } else if (headIn.hasValue("Class1_")){
                dataOut.setValue("showName", dataOut.getString("Class2_"));
            } else {
                dataOut.setValue("showName", dataOut.getString("Class1_"));
            }
        }
        return dataOut.setOk();
    }

    /**
     * 新的配置编码返回
     *
     * @param handle 上下文
     * @param headIn 编号代码
     * @return 当前类别及其各级上级的配置
     */
    public DataSet getPrincipleConfig2(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        if (!headIn.hasValue("Code_")) {
            return dataOut.setMessage(Lang.as("编码代码不允许为空!"));
        }
        var code = headIn.getString("Code_");
        dataOut.head().setValue("Code_", code);

        // One batch cache serves the lookup of the requested code and of each ancestor in the walk
        // below.
        var batchH = EntityQuery.findBatch(handle, Codeprincipleh.class);
        // Walks from the requested code up through Parent_, adding one row per header, and stops
        // at "1000", a null parent or a code with no header. For example, 1005 with parent 1002,
        // whose parent is 1000, yields rows for 1005 and 1002.
        while (code != null && !code.equals("1000")) {
            var entity = batchH.get(code);
            if (entity.isEmpty()) {
                break;
            }
            var item = entity.get();
            var row = dataOut.append().current();
            row.loadFromEntity(item);

            // 判断是否拥有名称
            row.setValue("isName", row.hasValue("Name_"))
                    .setValue("selectCode", row.getString("Code_"))
                    .setValue("isClass", true);
            // showName prefers Name_, then the deepest non-empty class column. These setValue
            // calls write to the row just appended, which is dataOut's current record.
            if (row.hasValue("Name_")) {
                dataOut.setValue("showName", dataOut.getString("Name_"));
            } else if (row.hasValue("Class3_")) {
                dataOut.setValue("showName", dataOut.getString("Class3_"));
            } else if (row.hasValue("Class2_")){
                dataOut.setValue("showName", dataOut.getString("Class2_"));
            } else if (row.hasValue("Class1_")){
                dataOut.setValue("showName", dataOut.getString("Class1_"));
            } else {
                dataOut.setValue("showName", dataOut.getString("Class1_"));
            }
            code = item.getParent_();
        }
        // The chain was collected child first; sorting by Level_ ascending reorders it.
        dataOut.setSort("Level_ ASC");
        return dataOut.setOk();
    }

    /**
     * Rebuilds the choices made for an existing part from its LongCode_. The first four characters
     * are the principle code, whose category chain is listed as in getPrincipleConfig2. The
     * remaining characters are cut into pieces by the Size_ of each Type_ 0 body row to find the
     * matching spec options.
     */
    public DataSet getPrincipleConfig(IHandle handle, DataRow headIn) {
        final DataSet dataOut = new DataSet();
        if (!headIn.hasValue("oldPartCode")) {
            return dataOut.setMessage(Lang.as("旧商品料号不允许为空!"));
        }
        var oldPartCode = headIn.getString("oldPartCode");

        TAppPartInfo service = SpringBean.get(TAppPartInfo.class);
        var partInfo = service.download_PartInfo(handle, new DataRow().setValue("Code_", oldPartCode));
        // A part without a LongCode_ cannot be decoded, so the call ends with a message.
        if (partInfo.eof() || !partInfo.current().hasValue("LongCode_")) {
            return dataOut.setMessage(Lang.as("商品没有长编码获取配置失败"));
        }

        var longCode = partInfo.getString("LongCode_");
        // For example, LongCode_ "1005RED42" gives code "1005", and the spec pieces are read from
        // position 4 onwards.
        int stringEnd = 4; // 默认4位开始
        var code = longCode.substring(0, stringEnd);
        dataOut.head().setValue("Code_", code);
        final var batchH = EntityQuery.findBatch(handle, Codeprincipleh.class);
        var princCode = code;
        while (princCode != null && !princCode.equals("1000")) {
            var entity = batchH.get(princCode);
            if (entity.isEmpty()) {
                break;
            }
            var item = entity.get();
            var row = dataOut.append().current();
            row.loadFromEntity(item);

            // 判断是否拥有名称
            row.setValue("isName", row.hasValue("Name_"))
                    .setValue("selectCode", row.getString("Code_"))
                    .setValue("isClass", true);
            if (row.hasValue("Name_")) {
                dataOut.setValue("showName", dataOut.getString("Name_"));
            } else if (row.hasValue("Class3_")) {
                dataOut.setValue("showName", dataOut.getString("Class3_"));
            } else if (row.hasValue("Class2_")){
                dataOut.setValue("showName", dataOut.getString("Class2_"));
            } else if (row.hasValue("Class1_")){
                dataOut.setValue("showName", dataOut.getString("Class1_"));
            } else {
                dataOut.setValue("showName", dataOut.getString("Class1_"));
            }
            princCode = item.getParent_();
        }
        dataOut.setSort("Level_ ASC");
        var partPrinciple = getPartPrinciple(handle, new DataRow().setValue("Code_", code));
        partPrinciple.first();
        while (partPrinciple.fetch()) {
            // Only Type_ 0 rows take characters from the long code here. With sizes 3 and 2,
            // "1005RED42" yields "RED" and then "42", while stringEnd advances 4 → 7 → 9.
            if (partPrinciple.getInt("Type_") != 0) {
                continue;
            }
            var childCode = longCode.substring(stringEnd, stringEnd + partPrinciple.getInt("Size_"));
            var specCode = partPrinciple.getString("SpecCode_");

            // Each piece must match a Partspecb row of that spec code; the first miss ends the
            // call with a message naming the spec code and the piece.
            var entityOne = EntityOne.open(handle, Partspecb.class, where -> where.eq("Code_", specCode).eq("SpecCode_", childCode));
            if (entityOne.isEmpty()) {
                return dataOut.setMessage(String.format(Lang.as("规格代码：%s,规格子项:%s,没有找到"), specCode, childCode));
            }
            Partspecb entity = entityOne.get();
            var row = dataOut.append().current();
            row.loadFromEntity(entity);
            row.setValue("CustomCode_", dataOut.current().hasValue("CustomCode_") ? dataOut.getString("CustomCode_") : dataOut.getString("SpecCode_"));
            // These fields match what buildPartInfo reads from its input rows (currentCode,
            // customCode, childCode, childName), so the decoded options can be sent back to build
            // a part. childCode and selectCode carry the piece, while currentCode and SpecCode_
            // carry the spec's Code_.
            row.setValue("customCode", entity.getCustomCode_())
                    .setValue("childCode", entity.getSpecCode_())
                    .setValue("childName", entity.getDescription_())
                    .setValue("configName", partPrinciple.getString("SpecName_"))
                    .setValue("showName", entity.getDescription_())
                    .setValue("selectCode", entity.getSpecCode_())
                    .setValue("currentCode", entity.getCode_())
                    .setValue("isChild", true)
                    .setValue("Code_", code)
                    .setValue("SpecCode_", entity.getCode_());
            stringEnd += partPrinciple.getInt("Size_");
        }
        return dataOut.setOk();
    }

    /**
     * 获取到旧商品数据
     * @param handle 上下文
     * @param headIn 传入参数
     * @return 返回结果
     */
    public DataSet getPrinciplePartInfo(IHandle handle, DataRow headIn) {
        // Prefills a new part from an existing one. It takes the principle from the first four
        // characters of LongCode_ and copies its head, then overlays the listed part fields that
        // have values and records the old long code and part code.
        final DataSet dataOut = new DataSet();
        if (!headIn.hasValue("oldPartCode")) {
            return dataOut.setMessage(Lang.as("旧商品料号不允许为空!"));
        }
        var oldPartCode = headIn.getString("oldPartCode");

        TAppPartInfo service = SpringBean.get(TAppPartInfo.class);
        var partInfoDs = service.download_PartInfo(handle, new DataRow().setValue("Code_", oldPartCode));
        if (partInfoDs.eof()) {
            return dataOut.setMessage(String.format(Lang.as("商品编号：%s，不存在，请确认"), oldPartCode));
        }
        String longCode = partInfoDs.getString("LongCode_");
        int stringEnd = 4; // 默认4位开始
        // Long codes shorter than four characters are refused before substring is called.
        if (longCode.length() < stringEnd) {
            return dataOut.setMessage(Lang.as("商品没有长编码获取配置失败"));
        }
        var code = longCode.substring(0, stringEnd);
        var partPrinciple = getPartPrinciple(handle, new DataRow().setValue("Code_", code));
        dataOut.head().copyValues(partPrinciple.head());
        DataRow partInfo = partInfoDs.current();
        // Only fields with a value overwrite the head, so empty part fields keep the principle's
        // values, such as Unit_ or Brand_.
        List.of("Brand_","Remark_","Unit_","Unit1_","Rate1_","CWCode_","SupCode_","SupName_","DeptCode_","DeptName_","PartSource_","Volume_",
                        "UseLotNumber_","OldBarCode_", "Desc_", "Spec_")
                .forEach(field -> {
                    if (partInfo.hasValue(field)) {
                        dataOut.head().setValue(field, partInfo.getValue(field));
                    }
                });
        dataOut.head().setValue("LongPartCode_", partInfo.getString("LongCode_"));
        dataOut.head().setValue("oldLongCode", partInfo.getString("LongCode_"));
        dataOut.head().setValue("PartCode_", partInfo.getString("Code_"));
        return dataOut.setOk();
    }

    /**
     * Returns only the principle head for Code_, without body rows.
     */
    public DataSet getPrinciplePartInfo2(IHandle handle, DataRow headIn) {
        final DataSet dataOut = new DataSet();
        if (!headIn.hasValue("Code_")) {
            return dataOut.setMessage(Lang.as("编码代码不允许为空!"));
        }
        var code = headIn.getString("Code_");
        var partPrinciple = getPartPrinciple(handle, new DataRow().setValue("Code_", code));
        dataOut.head().copyValues(partPrinciple.head());
        return dataOut.setOk();
    }

    /**
     * Loads one header by code from codeprincipleh, with its own body rows from codeprincipleb
     * read directly rather than inherited from ancestors as in getPartPrinciple. It adds user
     * names and two flags, existsName and existsChild, that describe which other headers share its
     * class path.
     */
    public DataSet download(IHandle handle, DataRow headIn) {
        String code = headIn.getString("Code_");
        if ("".equals(code))
            return new DataSet().setMessage(Lang.as(Lang.as("类别代码不允许为空！")));

        var dsH = new MysqlQuery(handle);
        dsH.add("select * from %s", "codeprincipleh");
        dsH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", code).build();
        dsH.open();
        if (dsH.eof()) {
            return new DataSet().setMessage(String.format(Lang.as("类别代码 %s 不存在！"), code));
        }
        DataSet dataOut = new DataSet();
        dataOut.head().copyValues(dsH.current());
        String updateUser = dsH.getString("UpdateUser_");
        dataOut.head().setValue("UpdateName", userList.getName(updateUser));
        String appUser = dsH.getString("AppUser_");
        dataOut.head().setValue("AppName", userList.getName(appUser));

        var dsB = new MysqlQuery(handle);
        dsB.add("select * from %s", "codeprincipleb");
        dsB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", code).build();
        dsB.open();

        // existsName is true when some header with a non-empty Name_ has the same Class1_, Class2_
        // and Class3_; this header itself counts when it is named.
        boolean existsName = EntityQuery.findDataSet(handle, Codeprincipleh.class, where -> {
                    DataRow head = dataOut.head();
                    where.neq("Name_", "");
                    where.eq("Class1_", head.getString("Class1_"));
                    where.eq("Class2_", head.getString("Class2_"));
                    where.eq("Class3_", head.getString("Class3_"));
                }).size() > 0;
        // The switch falls through, so Level_ 3 filters all three class columns, Level_ 2 the
        // first two, and Level_ 1 only Class1_. The header itself matches its own path, so
        // existsChild needs more than one row.
        boolean existsChild = EntityQuery.findDataSet(handle, Codeprincipleh.class, where -> {
                    DataRow head = dataOut.head();
                    switch (head.getInt("Level_")) {
                        case 3:
                            where.eq("Class3_", head.getString("Class3_"));
                        case 2:
                            where.eq("Class2_", head.getString("Class2_"));
                        case 1:
                            where.eq("Class1_", head.getString("Class1_"));
                            break;
                    }
                }).size() > 1;

        dataOut.head().setValue("existsName", existsName);
        dataOut.head().setValue("existsChild", existsChild);
        dataOut.appendDataSet(dsB);
        return dataOut.setOk();
    }

    /**
     * 获取商品的规则
     * @param handle 上下文
     * @param headIn 头部数据
     * @return 数据集
     */
    public DataSet getPartPrinciple(IHandle handle, DataRow headIn) {
        String code = headIn.getString("Code_");
        if ("".equals(code)) {
            return new DataSet().setMessage(Lang.as(Lang.as("类别代码不允许为空！")));
        }
        // One batch cache serves the lookup of the header and of each ancestor.
        BatchCache<Codeprincipleh> batchH = EntityQuery.findBatch(handle, Codeprincipleh.class);
        var dsH = batchH.get(code);
        if (dsH.isEmpty()) {
            return new DataSet().setMessage(String.format(Lang.as("类别代码 %s 不存在！"), code));
        }
        DataSet dataOut = new DataSet();
        dataOut.head().loadFromEntity(dsH.get());
        // BodyType and NeedFlowNo start false and are only raised below.
        dataOut.head().setValue("BodyType", false);
        dataOut.head().setValue("NeedFlowNo", false);

        String updateUser = dsH.get().getUpdateUser_();
        dataOut.head().setValue("UpdateName", userList.getName(updateUser));
        String appUser = dsH.get().getAppUser_();
        dataOut.head().setValue("AppName", userList.getName(appUser));

        // list holds the code followed by its ancestors, nearest first, and stops before "1000", a
        // null parent or a missing header. For example, 1005 → 1002 → 1000 gives [1005, 1002].
        List<String> list = new ArrayList<>();
        list.add(code);
        var parent = dsH.get().getParent_();
        while (parent != null && !parent.equals("1000")) {
            var entity = batchH.get(parent);
            if (entity.isEmpty()) {
                break;
            }
            list.add(parent);
            parent = entity.get().getParent_();
        }
        var ds = new MysqlQuery(handle);
        ds.add("select * from %s", "codeprincipleb");
        // All body rows of the chain are read in one query, ordered by SpecNameIt_ then It_, and
        // grouped by Code_. Grouping keeps that order within each code.
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).in("Code_", list).build();
        ds.add("order by SpecNameIt_,It_");
        ds.open();
        var mapEntity = ds.records().stream().collect(Collectors.groupingBy(item -> item.getString("Code_")));
        // Body rows are inherited. The loop takes the first code in list that has rows, copies
        // them and breaks, so a category with its own rows ignores its ancestors' rows. For
        // example, [1005, 1002] with rows only under 1002 returns 1002's rows.
        for (String key : list) {
            if (mapEntity.get(key) == null || mapEntity.get(key).size() <= 0) {
                continue;
            }
            boolean needFlowNo = false; // 需要自动流水号
            boolean existsFlowNo = false; // 存在流水号
            for (DataRow item : mapEntity.get(key)) {
                dataOut.append()
                       .current()
                       .copyValues(item);
                int type = item.getInt("Type_");
                // Any 类别 row sets BodyType. When the rows come from an ancestor, such a row is
                // rewritten to stand for the requested category: SpecCode_ becomes its CustomCode_
                // (or Code_ when that is empty), SpecName_ its name and Size_ that code's length.
                // For example, custom code "C1005" gives Size_ 5.
                if (type == Codeprincipleb.PrincipleType.类别.ordinal()) {
                    dataOut.head().setValue("BodyType", true);
                    if (!code.equals(key)) {
                        // 如果是类别就需要返回当前子项的规格
                        String customCode = Utils.isEmpty(dsH.get().getCustomCode_()) ? dsH.get().getCode_() : dsH.get().getCustomCode_();
                        dataOut.setValue("SpecCode_", customCode) // 自定义编码
                                .setValue("SpecName_", dsH.get().getName_())
                                .setValue("Size_", customCode.length());
                    }
                }
                // NeedFlowNo is raised when the rows contain a 规格 row not used in the part code
                // but no 流水号 row.
                if (needFlowNo == false)
                    needFlowNo = (type == Codeprincipleb.PrincipleType.规格.ordinal())
                            && (item.getBoolean("IsPartCode_") == false);
                if (existsFlowNo == false)
                    existsFlowNo = (type == Codeprincipleb.PrincipleType.流水号.ordinal());
            }
            // 是否需要强制流水号
            if (needFlowNo && !existsFlowNo)
                dataOut.head().setValue("NeedFlowNo", true);
            // Flow and code-length settings come from the header that owns the body rows, which
            // may be an ancestor rather than the requested category.
            batchH.get(key).ifPresent(item -> {
                dataOut.head().setValue("FlowLen_", item.getFlowLen_());
                dataOut.head().setValue("FlowNo_", item.getFlowNo_());
                dataOut.head().setValue("LongFlowNo_", item.getLongFlowNo_());
                dataOut.head().setValue("CodeLen_", item.getCodeLen_());
            });
            break;
        }
        if (!Utils.isNumeric(code)) {
            dataOut.head().setValue("BodyType", true);
        }
        // 更新元素的长度
        BatchCache<Partspech> specH = EntityQuery.findBatch(handle, Partspech.class);
        // Sums Size_ over rows marked IsPartCode_, and a positive total replaces the inherited
        // CodeLen_; for example, sizes 2, 1 and 4 give 7. Each row also gets UsedAppend_ from the
        // Partspech header of its SpecCode_, or false when there is none.
        AtomicInteger totalSize = new AtomicInteger();
        for (DataRow item : dataOut) {
            if (item.getBoolean("IsPartCode_")) {
                totalSize.addAndGet(item.getInt("Size_"));
            }
            var spec = specH.get(item.getString("SpecCode_"));
            boolean usedAppend = false;
            if (spec.isPresent()) {
                usedAppend = spec.get().getUsedAppend_();
            }
            item.setValue("UsedAppend_", usedAppend);
        }
        if (totalSize.get() > 0) {
            dataOut.head().setValue("CodeLen_", totalSize.get());
        }
        return dataOut.setOk();
    }

    /**
     * 新增类别 
     *
     * @param handle 上下文
     * @param headIn 头部dataRow 
     * @return 返回结果
     */
    public DataSet append(IHandle handle, DataRow headIn) {

        var brand = headIn.getString("Brand_");
        // Class1_ is the only field that must be present; Class2_, Class3_ and Name_ may be empty.
        if (!headIn.hasValue("Class1_")) {
            return new DataSet().setMessage(Lang.as("大类不允许为空！"));
        }
        var name = headIn.getString("Name_");
        var class1 = headIn.getString("Class1_");
        var class2 = headIn.getString("Class2_");
        var class3 = headIn.getString("Class3_");

        var customCode = headIn.getString("CustomCode_");

        // The combination of name and all three class columns must be new; an identical
        // combination is refused.
        EntityOne<Codeprincipleh> entityOne = EntityOne.open(handle, Codeprincipleh.class, where -> where.eq("Name_", name).eq("Class1_", class1)
                .eq("Class2_", class2).eq("Class3_", class3));
        if (entityOne.isPresent()) {
            return new DataSet().setMessage(String.format(Lang.as("名称：%s、大类:%s、中类:%s、小类:%s,已存在添加失败！"), name, class1, class2, class3));
        }

        // The new code is one more than the corporation's largest numeric Code_, where Code_*1
        // makes MySQL compare the codes as numbers; it is 1001 when there is no maximum. For
        // example, a maximum of 1042 gives 1043.
        AtomicInteger code = new AtomicInteger(1001);
        var ds = new MysqlQuery(handle);
        ds.add("select max(Code_*1) as codeNo from %s", "codeprincipleh");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).build();
        ds.open();
        if (!ds.eof() && ds.current().hasValue("codeNo")) {
            code.set(ds.getInt("codeNo") + 1);
        }

        var codeNo = String.valueOf(code.get());
        // If a header is already stored under the computed code, the call ends with a message
        // instead of overwriting it.
        EntityOne<Codeprincipleh> open = EntityOne.open(handle, Codeprincipleh.class, codeNo);
        if (open.isPresent()) {
            return new DataSet().setMessage(String.format(Lang.as("类别代码 %s 已存在，请重新输入！"), codeNo));
        }

        // Without a CustomCode_, the new code itself is used. If that custom code is already held
        // by a header not in the 已停用 state, a caller-supplied value is refused, while a generated
        // one is replaced once by a "C"-prefixed value, for example "1043" becomes "C1043", and
        // the prefixed value is not checked again.
        boolean isCustomCodeNull = !headIn.hasValue("CustomCode_");
        if (isCustomCodeNull) {
            headIn.setValue("CustomCode_", codeNo);
        }

        EntityOne<Codeprincipleh> entityCodeCheck = EntityOne.open(handle, Codeprincipleh.class, where -> where.eq("CustomCode_", headIn.getString("CustomCode_"))
                .neq("Used_", UsedEnum.已停用));
        if (entityCodeCheck.isPresent()) {
            if (!isCustomCodeNull) {
                return new DataSet().setMessage(String.format(Lang.as("类别自编码:%s,已存在重复保存失败！"), customCode));
            }
            headIn.setValue("CustomCode_", "C" + codeNo);
        }

        // open found nothing under codeNo (checked above), so the insert branch fills in the new
        // header. Rule_ starts empty and CodeLen_ at 0; modify recomputes both from the body rows.
        open.orElseInsert(item -> {
            if (headIn.hasValue("Parent_")) {
                item.setParent_(headIn.getString("Parent_"));
            }
            item.setCode_(codeNo);
            item.setName_(name);
            item.setRule_("");
            item.setCodeDesc_(headIn.getString("CodeDesc_"));
            item.setCWCode_(headIn.getString("CWCode_"));
            item.setBrand_(brand);
            item.setClass1_(class1);
            item.setClass2_(class2);
            item.setClass3_(class3);
            item.setCustomCode_(headIn.getString("CustomCode_"));
            item.setUnit_(headIn.getString("Unit_"));
            item.setUnit1_(headIn.getString("Unit1_"));
            item.setRate1_(headIn.getDouble("Rate1_"));
            item.setPartSource_(headIn.getEnum("PartSource_", PartinfoEntity.PartSourceEnum.class));
            item.setCodeLen_(0);
            item.setFlowLen_(headIn.getInt("FlowLen_"));
            // Level_ comes from the caller-supplied ParentLevel plus one, not from the stored
            // parent header.
            item.setLevel_(headIn.getInt("ParentLevel") + 1);
            if (headIn.hasValue("System_")) {
                item.setSystem_(headIn.getBoolean("System_"));
            }
        });

        // Clears the cached class-1 list that getNameList builds, so a new top-level class appears
        // on its next call.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getClass1List, handle.getCorpNo(), SvrPartPrinciple.class.getSimpleName())) {
            buff.clear();
        }

        DataSet dataOut = new DataSet();
        dataOut.head().setValue("Code_", code);
        return dataOut.setOk();
    }


    /**
     * 类别修改更新
     *
     * @param handle 上下文
     * @param dataIn 修改内容
     * @return 返回结果
     */
    public DataSet modify(IHandle handle, DataSet dataIn) {
        DataRow headIn = dataIn.head();
        String code = headIn.getString("Code_");

        if (Utils.isEmpty(code)) {
            return new DataSet().setMessage(Lang.as("类别代码不允许为空！"));
        }

        // All checks and writes run inside one transaction that is committed only at the end; each
        // early return leaves it uncommitted.
        try (Transaction tx = new Transaction(handle)) {
            EntityOne<Codeprincipleh> headEntity = EntityOne.open(handle, Codeprincipleh.class, code);
            // 该代码不存在
            if (headEntity.isEmpty()) {
                return new DataSet().setMessage(String.format(Lang.as("类别代码 %s 不存在！"), code));
            }

            String name = headIn.getString("Name_");
            String class1 = headIn.getString("Class1_");
            String class2 = headIn.getString("Class2_");
            String class3 = headIn.getString("Class3_");

            String customCode = headIn.getString("CustomCode_");

            Codeprincipleh entityH = headEntity.get();

            // A header flagged System_ cannot be renamed; checkCodePrincipleInit sets that flag on
            // the class rows it maintains.
            if (!entityH.getName_().equals(name) && entityH.getSystem_()) {
                return new DataSet().setMessage(Lang.as("当前类别是系统内置类别不允许修改名称，修改失败"));
            }

            // A header with Level_ below 3 that has children cannot take a changed name.
            if (!entityH.getName_().equals(name) && entityH.getLevel_() < 3) {
                EntityMany<Codeprincipleh> entityMany = EntityMany.open(handle, Codeprincipleh.class, where -> where.eq("Parent_", entityH.getCode_()));
                if (entityMany.isPresent()) {
                    return new DataSet().setMessage(Lang.as("当前类别存在下级不允许添加名称，添加失败！"));
                }
            }

            // When the name or any class column changes, the new combination must not already
            // belong to a header. The unchanged header cannot match itself, since at least one of
            // its values differs.
            if (!entityH.getName_().equals(name)
                    || !entityH.getClass1_().equals(class1)
                    || !entityH.getClass2_().equals(class2)
                    || !entityH.getClass3_().equals(class3)) {
                EntityOne<Codeprincipleh> entityOne = EntityOne.open(
                        handle, Codeprincipleh.class,
                        where -> where.eq("Name_", name)
                                .eq("Class1_", class1)
                                .eq("Class2_", class2)
                                .eq("Class3_", class3));
                if (entityOne.isPresent()) {
                    return new DataSet().setMessage(String.format(Lang.as("名称：%s、大类:%s、中类:%s、小类:%s,已存在重复保存失败！"), name, class1, class2, class3));
                }
            }

            // A changed CustomCode_ must not be held by any header outside the 已停用 state.
            if (!customCode.equals(entityH.getCustomCode_())) {
                EntityOne<Codeprincipleh> entityOne = EntityOne.open(handle, Codeprincipleh.class, where -> where.eq("CustomCode_", customCode).neq("Used_", UsedEnum.已停用));
                if (entityOne.isPresent()) {
                    return new DataSet().setMessage(String.format(Lang.as("类别自编码:%s,已存在重复保存失败！"), customCode));
                }
            }
            // Class renames cascade to other headers before this header is updated, and a clash
            // stops the save.
            DataSet classResult = udpateClassName(handle, entityH, headIn);
            if (classResult.isFail()) {
                return classResult;
            }

            // Sorting by SpecNameIt_ then It_ fixes the order in which segments are added to Rule_
            // and in which recNo numbers the new body rows.
            dataIn.setSort("SpecNameIt_ ", "It_");

            // 更新元素的长度
            AtomicInteger totalSize = new AtomicInteger();
            AtomicInteger flowLen = new AtomicInteger();
            StringBuffer rule = new StringBuffer();

            // Only IsPartCode_ rows count. Each adds its Size_ to CodeLen_ and a token to Rule_: a
            // separator's own SpecCode_, or a letter plus size (D for 特殊规格, A for 类别, B for 规格, C
            // for 流水号), and 流水号 sizes also make up FlowLen_. For example, 类别 2, separator "-" of
            // size 1, 规格 3 and 流水号 4 give "A2-B3C4", CodeLen_ 10 and FlowLen_ 4.
            for (DataRow item : dataIn) {
                if (item.getBoolean("IsPartCode_")) {
                    totalSize.addAndGet(item.getInt("Size_"));

                    var type = item.getEnum("Type_", Codeprincipleb.PrincipleType.class);
                    switch (type) {
                        case 分隔符:
                            rule.append(item.getString("SpecCode_"));
                            break;
                        case 特殊规格:
                            rule.append("D").append(item.getInt("Size_"));
                            break;
                        case 类别:
                            rule.append("A").append(item.getInt("Size_"));
                            break;
                        case 规格:
                            rule.append("B").append(item.getInt("Size_"));
                            break;
                        case 流水号:
                            rule.append("C").append(item.getInt("Size_"));
                            flowLen.addAndGet(item.getInt("Size_"));
                            break;
                        default:
                            break;
                    }
                }
            }
            // Brand_ and Class1_ are kept when absent from the input, while Class2_, Class3_ and
            // the other listed columns are overwritten with whatever the input holds.
            headEntity.update(item -> {
                item.setName_(headIn.getString("Name_"));
                item.setCodeDesc_(headIn.getString("CodeDesc_"));
                item.setUnit_(headIn.getString("Unit_"));
                item.setUnit1_(headIn.getString("Unit1_"));
                item.setRate1_(headIn.getDouble("Rate1_"));
                item.setRule_(rule.toString());

                if (headIn.hasValue("Brand_")) {
                    item.setBrand_(headIn.getString("Brand_"));
                }
                if (headIn.hasValue("Class1_")) {
                    item.setClass1_(headIn.getString("Class1_"));
                }
                item.setClass2_(headIn.getString("Class2_"));
                item.setClass3_(headIn.getString("Class3_"));
                item.setCustomCode_(customCode);
                item.setCWCode_(headIn.getString("CWCode_"));
                item.setPartSource_(headIn.getEnum("PartSource_", PartinfoEntity.PartSourceEnum.class));
                item.setCodeLen_(totalSize.get());
                item.setFlowLen_(flowLen.get());
            });
            // 删除旧单身后重新写入
            EntityMany<Codeprincipleb> bodyEntity = EntityMany.open(handle, Codeprincipleb.class, code);
            // The body is replaced as a whole: every stored row for the code is deleted and the
            // input rows are written again, with It_ renumbered from their sorted position.
            bodyEntity.deleteAll();
            Set<String> map = new HashSet<>();
            List<Codeprincipleb> list = new ArrayList<>();
            dataIn.first();
            while (dataIn.fetch()) {
                // map collects the SpecCode_ of every row already taken, whatever its type. A 规格,
                // 特殊规格 or 类别 row that repeats an earlier SpecCode_ aborts the save inside the
                // transaction, while rows of other types may repeat.
                if ((dataIn.getInt("Type_") == Codeprincipleb.PrincipleType.规格.ordinal()
                        || dataIn.getInt("Type_") == Codeprincipleb.PrincipleType.特殊规格.ordinal())
                        && map.contains(dataIn.getString("SpecCode_"))) {
                    return new DataSet().setMessage(String.format(Lang.as("序 %s 类型为[规格]的规格类码不允许重复！"), dataIn.getInt("It_")));
                }
                if (dataIn.getInt("Type_") == Codeprincipleb.PrincipleType.类别.ordinal() && map.contains(dataIn.getString("SpecCode_"))) {
                    return new DataSet().setMessage(String.format(Lang.as("序 %s 类型为[类别]的规格类码不允许重复！"), dataIn.getInt("It_")));
                }
                Codeprincipleb item = bodyEntity.newEntity();
                item.setCode_(code);
                item.setIt_(dataIn.recNo());
                item.setType_(dataIn.getInt("Type_"));
                item.setSpecCode_(dataIn.getString("SpecCode_"));
                // A 类别 row takes the header's new Name_ as SpecName_ instead of the input value.
                if (dataIn.getInt("Type_") == Codeprincipleb.PrincipleType.类别.ordinal()) {
                    item.setSpecName_(name);
                } else {
                    item.setSpecName_(dataIn.getString("SpecName_"));

                }
                item.setSize_(dataIn.getInt("Size_"));
                item.setSpecNameIt_(dataIn.getInt("SpecNameIt_"));
                item.setDescSpecIt_(dataIn.getInt("DescSpecIt_"));
                item.setPartCode_(dataIn.getBoolean("IsPartCode_"));
                item.setDescName_(dataIn.getBoolean("IsDescName_"));
                item.setSpecName_(dataIn.getBoolean("IsSpecName_"));
                list.add(item);
                map.add(item.getSpecCode_());
            }
            // The rows are inserted together once every row has passed the duplicate checks, and
            // the transaction is then committed.
            bodyEntity.insert(list);
            tx.commit();
        }

        // The class-1 cache is cleared after the commit, so getNameList reads it again.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getClass1List, handle.getCorpNo(), SvrPartPrinciple.class.getSimpleName())) {
            buff.clear();
        }

        return new DataSet().setOk();
    }

    // 修改下级的所有大中小类
    private DataSet udpateClassName(IHandle handle, Codeprincipleh entityH, DataRow headIn) {
        var class1 = headIn.getString("Class1_");
        var class2 = headIn.getString("Class2_");
        var class3 = headIn.getString("Class3_");
        // 判断修改的类别与旧类别是否存在修改
        var className = "";
        // Only the first differing level among Class1_, Class2_ and Class3_ is recorded. When none
        // differs, nothing is checked or cascaded; a class changed to an empty value is also
        // treated as no change, because className is then empty.
        if (!entityH.getClass1_().equals(class1)) {
            className = class1;
        } else if (!entityH.getClass2_().equals(class2)) {
            className = class2;
        } else if (!entityH.getClass3_().equals(class3)) {
            className = class3;
        }
        if (Utils.isEmpty(className)) {
            return new DataSet().setOk();
        }

        // At the header's own level the new value is used, and the other levels keep their old
        // values. Another header already at that class path blocks the rename; for example,
        // renaming the Level_ 2 header A/B to A/C is refused when another header has Class1_ A,
        // Class2_ C and this header's Class3_.
        EntityMany<Codeprincipleh> check = EntityMany.open(handle, Codeprincipleh.class, where -> {
            where.eq("Class1_", entityH.getLevel_() == 1 ? class1 : entityH.getClass1_());
            where.eq("Class2_", entityH.getLevel_() == 2 ? class2 : entityH.getClass2_());
            where.eq("Class3_", entityH.getLevel_() == 3 ? class3 : entityH.getClass3_());
            where.neq("Code_", entityH.getCode_());
        });
        if (check.isPresent()) {
            return new DataSet().setMessage(String.format(Lang.as("大类:%s、中类:%s、小类:%s,已存在重复保存失败！"),
                    class1, class2, class3));
        }

        // Falling-through switches select every other header sharing this header's old class path
        // down to its level, and overwrite those same levels with the new values. For example,
        // renaming level-1 "A" to "X" moves every header with Class1_ "A".
        EntityMany.open(handle, Codeprincipleh.class, where -> {
            switch (entityH.getLevel_()) {
                case 3:
                    where.eq("Class3_", entityH.getClass3_());
                case 2:
                    where.eq("Class2_", entityH.getClass2_());
                case 1:
                    where.eq("Class1_", entityH.getClass1_());
                    break;
            }
            where.neq("Code_", entityH.getCode_());
        }).updateAll(item -> {
            switch (entityH.getLevel_()) {
                case 3:
                    item.setClass3_(class3);
                case 2:
                    item.setClass2_(class2);
                case 1:
                    item.setClass1_(class1);
                    break;
            }
        });
        return new DataSet().setOk();
    }

    // 锁定当前类别
    public DataSet lockPrinciple(IHandle handle, DataRow headIn) {
        // Sets Lock_ on the header and then on its ancestors by walking Parent_ inside one
        // transaction. The walk stops at "1000", at a missing header, or right after locking an
        // ancestor that has body rows of its own. A header that is already locked returns at once
        // without touching its ancestors.
        if (!headIn.hasValue("Code_")) {
            return new DataSet().setMessage(Lang.as("类别代码不允许为空！"));
        }
        String code = headIn.getString("Code_");
        try (Transaction tx = new Transaction(handle)) {
            EntityOne<Codeprincipleh> entityOne = EntityOne.open(handle, Codeprincipleh.class, code);
            // 该代码不存在
            if (entityOne.isEmpty()) {
                return new DataSet().setMessage(String.format(Lang.as("类别代码 %s 不存在！"), code));
            }
            // 已锁定则直接退出即可
            if (entityOne.get().getLock_()) {
                return new DataSet().setOk();
            }
            // 锁定当前单头
            entityOne.update(item -> item.setLock_(true));
            //  向上继续锁定头部数据
            String parent = entityOne.get().getParent_();
            while (!"1000".equals(parent)) {
                EntityOne<Codeprincipleh> parentOne = EntityOne.open(handle, Codeprincipleh.class, parent);
                if (parentOne.isEmpty()) {
                    break;
                }
                parentOne.update(item -> item.setLock_(true));

                // 检查当前是否存在单身
                if (EntityMany.open(handle, Codeprincipleb.class, parent).size() > 0) {
                    break;
                }
                parent = parentOne.get().getParent_();
            }
            tx.commit();
        }
        return new DataSet().setOk();
    }

    // 更新启用
    public DataSet updateUsed(IHandle handle, String code, UsedEnum used) {
        // Sets Used_ on one header only; other headers and the body rows are not changed.
        if (Utils.isEmpty(code)) {
            return new DataSet().setMessage(Lang.as("类别代码不允许为空！"));
        }

        if (used == null) {
            return new DataSet().setMessage(Lang.as("类别代码启用状态不允许为空！"));
        }

        EntityOne<Codeprincipleh> entityOne = EntityOne.open(handle, Codeprincipleh.class, code);
        if (entityOne.isEmpty()) {
            return new DataSet().setMessage(String.format(Lang.as("类别代码 %s 不存在！"), code));
        }

        entityOne.update(item -> item.setUsed_(used));
        return new DataSet().setOk();
    }

    // 更新最新的编号
    public DataSet updateLastNo(IHandle handle, DataRow headIn) {
        // Writes FlowNo_, LongFlowNo_, brand, classes and units onto the header named by Code_.
        // Only PartCode_ is checked for emptiness.
        var partCode = headIn.getString("PartCode_");
        if ("".equals(partCode)) {
            return new DataSet().setMessage(Lang.as("商品编号不允许为空！"));
        }
        // Every listed column is overwritten, so the caller has to supply all of them to keep the
        // stored values.
        EntityOne.open(handle, Codeprincipleh.class, headIn.getString("Code_")).update(item -> {
            item.setBrand_(headIn.getString("Brand_"));
            item.setClass1_(headIn.getString("Class1_"));
            item.setClass2_(headIn.getString("Class2_"));
            item.setClass3_(headIn.getString("Class3_"));
            item.setUnit_(headIn.getString("Unit_"));
            item.setUnit1_(headIn.getString("Unit1_"));
            item.setRate1_(headIn.getDouble("Rate1_"));
            item.setFlowNo_(headIn.getInt("FlowNo_"));
            item.setLongFlowNo_(headIn.getInt("LongFlowNo_"));
        });
        return new DataSet().setOk();
    }

    /**
     * Marks one option of a spec as selected and optionally updates the brand or Class3_ of a
     * category header.
     */
    public DataSet saveOption(IHandle handle, DataRow headIn) {
        var code = headIn.getString("Code_");
        var specCode = headIn.getString("SpecCode_");
        var categoryCode = headIn.getString("CategoryCode_");
        var class3 = headIn.getString("Class3_");
        var brand = headIn.getString("Brand_");

        var ds = new MysqlQuery(handle);
        ds.add("select * from %s", "partspecb");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", code).build();
        ds.open();
        // Every option row of spec Code_ is cleared first, so at most one row has IsSelect_ set
        // after the locate below; an empty SpecCode_ only clears them.
        while (ds.fetch()) {
            ds.edit();
            ds.setValue("IsSelect_", false);
            ds.post();
        }
        if (!"".equals(specCode)) {
            ds.first();
            if (ds.locate("SpecCode_", specCode)) {
                ds.edit();
                ds.setValue("IsSelect_", true);
                ds.post();

            }
        }
        // The header at CategoryCode_ is opened only when Brand_ or Class3_ is non-empty, and only
        // the non-empty values are written.
        if(Utils.isEmpty(brand) && Utils.isEmpty(class3)) return new DataSet().setOk();
        var dsH = new MysqlQuery(handle);
        dsH.add("select * from %s", "codeprincipleh");
        dsH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", categoryCode).build();
        dsH.open();
        if (dsH.eof()) {
            return new DataSet().setMessage(String.format(Lang.as("类别代码 %s 不存在！"), categoryCode));
        }
        dsH.edit();
        if(!Utils.isEmpty(brand)) {
            dsH.setValue("Brand_", brand);
        }
        if(!Utils.isEmpty(class3)) {
            dsH.setValue("Class3_", class3);
        }
        dsH.post();
        return new DataSet().setOk();
    }

    /**
     * Returns the stored principle_buff_ from the part's extended record and its LongCode_ as
     * oldLongCode; each field is left out when its record is missing.
     */
    public DataSet partInfoRecovery(IHandle handle, DataRow headIn) {
        final DataSet dataOut = new DataSet();
        if (!headIn.hasValue("PartCode_")) {
            return dataOut.setMessage(Lang.as("商品料号不允许为空!"));
        }

        EntityQuery.findOne(handle, PartinfoExtendEntity.class, headIn.getString("PartCode_"))
                .ifPresent(item -> {
                    dataOut.head().setValue("principle_buff_", item.getPrinciple_buff_());
                });
        EntityQuery.findOne(handle, PartinfoEntity.class, headIn.getString("PartCode_"))
                .ifPresent(item -> {
                    dataOut.head().setValue("oldLongCode", item.getLongCode_());
                });
        return dataOut.setOk();
    }

    /**
     * For each order body line holding oldPartCode, downloads the order through TAppTranOD,
     * removes the first line with that part code and saves the order back through modify. It
     * returns one row per processed line with TBNo_ and the removed line's Num_, and stops with a
     * message at the first failing download or modify.
     */
    public DataSet substitutionTranODPart(IHandle handle, DataRow headIn) {
        final DataSet dataOut = new DataSet();
        if (!headIn.hasValue("oldPartCode")) {
            return dataOut.setMessage(Lang.as("旧商品料号不允许为空!"));
        }

        var oldPartCode = headIn.getString("oldPartCode");

        // Each matching body line starts its own round, so an order with two such lines is
        // downloaded and modified twice.
        Set<OrdBodyEntity> ordB = EntityQuery.findMany(handle, OrdBodyEntity.class, where -> where.eq("PartCode_", oldPartCode));
        if (ordB.isEmpty()) {
            return dataOut.setOk();
        }
        for (OrdBodyEntity item : ordB) {
            ServiceSign tranOD = TradeServices.TAppTranOD.download.callLocal(handle, new DataRow().setValue("TBNo_", item.getTBNo_()));
            if (tranOD.isFail()) {
                return dataOut.setMessage(tranOD.message());
            }

            DataRow oldRow = new DataRow();

            DataSet modifyDs = tranOD.dataOut();
            // When the part is no longer in the order, the order is saved unchanged and Num_ is
            // read from an empty row.
            if (modifyDs.locate("PartCode_", oldPartCode)) {
                oldRow.copyValues(modifyDs.current());
                modifyDs.delete();
            }

            ServiceSign modifyOD = TradeServices.TAppTranOD.modify.callLocal(handle, modifyDs);
            if (modifyOD.isFail()) {
                return dataOut.setMessage(modifyOD.message());
            }
            dataOut.append().setValue("TBNo_", item.getTBNo_()).setValue("Num_", oldRow.getInt("Num_"));
        }
        return dataOut.setOk();
    }

    /**
     * Returns the active top-level class names (Level_ 1, empty Name_, not in the 已停用 state) from
     * a per-corporation memory buffer, and fills the buffer when it is empty. append and modify
     * clear the buffer, so it is rebuilt after category changes.
     */
    public DataSet getNameList(IHandle handle) {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getClass1List, handle.getCorpNo(), SvrPartPrinciple.class.getSimpleName())) {
            final var dataOut = new DataSet();
            if (buff.isNull()) {
                var getNameList = CspServer.target(ApiPartClass.class).GetNameList(handle);
                // The API's class names are escaped, quoted and joined into a list such as 'A','B'
                // for MySQL FIELD(), which orders rows by their position in that list. Names
                // absent from the list get position 0 and sort first.
                String srcClass = getNameList.records().stream()
                        .map(i -> escapeSqlText(i.getString("Name_")))
                        .collect(Collectors.joining("','", "'", "'"));

                var cdsTmp = new MysqlQuery(handle);
                cdsTmp.add("select Class1_ from %s", "codeprincipleh");
                cdsTmp.addWhere()
                        .eq("CorpNo_", handle.getCorpNo())
                        .neq("Used_", PartinfoEntity.PartUsed.已停用.ordinal())
                        .eq("Level_", 1)
                        .eq("Name_", "")
                        .build();
                cdsTmp.add("order by field(Class1_," + srcClass + ")");
                cdsTmp.open();
                while (cdsTmp.fetch()) {
                    dataOut.append().setValue("Name_", cdsTmp.getString("Class1_"));
                }

                // The result is stored as JSON in the buffer and restored with setJson on later
                // calls.
                buff.setValue("DataSet", dataOut.json());
            } else {
                dataOut.setJson(buff.getString("DataSet"));
            }
            return dataOut.setOk();
        }
    }

    /**
     * Prepares a value for a single-quoted MySQL literal by doubling backslashes and single
     * quotes, so a'b becomes a''b; null becomes an empty string.
     */
    private static String escapeSqlText(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * 智能创建商品
     * @param handle 上下文
     * @param selectItem 已经选择好的列表项目
     * @param principleBody 附加需要带回的单身规格
     */
    private void createPartInfo(IHandle handle, DataSet selectItem, DataSet principleBody) {
        DataRow headOut = selectItem.head();
        String longPartCode = "";
        String partCode = "";
        String desc = "";
        String spec = "";
        // The long code starts with the principle code from the head, and the childCode of each
        // selected option is appended to it below.
        longPartCode = principleBody.head().getString("Code_");

        // 商品编号
        while (principleBody.fetch()) {
            if (principleBody.getInt("Type_") == 1 && principleBody.getBoolean("IsPartCode_")) {
                partCode = principleBody.getString("SpecCode_");
                break;
            }
        }
        // PartPricipleSerialNumber chooses between two part-code schemes: a prefix, a dash and a
        // serial filling fourteen characters in total, or segments built from the body rows.
        boolean isOpenPriciple = PartPricipleSerialNumber.isOn(handle);
        BatchCache<PartinfoEntity> batch = EntityQuery.findBatch(handle, PartinfoEntity.class);
        selectItem.first();
        principleBody.first();

        // 拼接长编码
        while (principleBody.fetch()) {
            // Rows of Type_ 2 and 3 add nothing. Any other row whose SpecCode_ was selected
            // appends that option's childCode; for example, Code_ "1005" with childCodes "RED" and
            // "42" gives "1005RED42".
            if (principleBody.getInt("Type_") != 2
                    && principleBody.getInt("Type_") != 3
                    && selectItem.locate("specCode", principleBody.getString("SpecCode_"))) {
                longPartCode += selectItem.getString("childCode");
            }
        }

        // Serial scheme: the prefix gets a dash, and the serial fills the rest of 14 characters.
        // With prefix "AB-" (3 characters) the width is 11, so FlowNo_ 41 gives "AB-00000000042".
        // Numbers are tried upward until no part has the code or 200 tries have passed, and the
        // number used is returned as FlowNo_.
        if (isOpenPriciple) {
            int lastNo = principleBody.head().getInt("FlowNo_");
            String partCodeTemp = "";
            partCode = partCode + "-";
            int partflowLen = 14 - partCode.length();
            int i = 0;
            do {
                i++;
                String str = "00000000000000" + (lastNo + i);
                partCodeTemp = partCode + str.substring(str.length() - partflowLen);
            } while (batch.get(partCodeTemp).isPresent() && i < 200);
            partCode = partCodeTemp;
            headOut.setValue("FlowNo_", lastNo + i);
        } else {
            // 拼接商品编号
            selectItem.first();
            principleBody.first();
            // Segment scheme: only IsPartCode_ rows contribute, in body order. A selected option
            // adds its customCode, a Type_ 2 row adds a dash, and a Type_ 3 row adds a serial of
            // FlowLen_ digits taken from the head.
            while (principleBody.fetch()) {
                if (!principleBody.getBoolean("IsPartCode_")) {
                    continue;
                }
                if (selectItem.locate("specCode", principleBody.getString("SpecCode_"))) {
                    partCode += selectItem.getString("customCode");
                }
                if (principleBody.getInt("Type_") == 2) {
                    partCode += "-";
                }
                if (principleBody.getInt("Type_") == 3) {
                    // The serial starts at FlowNo_+1 and climbs until the code is unused or 200
                    // tries have passed; for example, FlowLen_ 4 and FlowNo_ 7 append "0008". A
                    // FlowLen_ of 0 or less skips the serial.
                    int lastNo = principleBody.head().getInt("FlowNo_");
                    int flowLen = principleBody.head().getInt("FlowLen_");
                    String partCodeTemp = "";
                    if (flowLen <= 0 && !isOpenPriciple) {
                        continue;
                    }
                    int i = 0;
                    do {
                        i++;
                        String str = "000000000" + (lastNo + i);
                        partCodeTemp = partCode + str.substring(str.length() - flowLen);
                    } while (batch.get(partCodeTemp).isPresent() && i < 200);
                    partCode = partCodeTemp;
                    headOut.setValue("FlowNo_", lastNo + i);
                }
            }
        }

        // 拼接描述
        principleBody.setSort("DescSpecIt_", "SpecNameIt_");
        // The description follows DescSpecIt_ then SpecNameIt_ order. It starts with the SpecName_
        // of Type_ 1 rows marked IsDescName_, then adds the childName of each selected option
        // whose row is marked IsDescName_, each part followed by the splitter. The long code and
        // part code above were built before this sort.
        principleBody.first();
        // Corporations listed by CustomerList get no separator between description parts; all
        // others get a comma.
        String splitter = CustomerList.CustomerWeiPaiList().contains(handle.getCorpNo()) ? "" : ",";
        while (principleBody.fetch()) {
            if (principleBody.getInt("Type_") == 1 && principleBody.getBoolean("IsDescName_")) {
                desc += principleBody.getString("SpecName_") + splitter;
            }
        }
        selectItem.first();
        principleBody.first();
        while (principleBody.fetch()) {
            if (principleBody.getBoolean("IsDescName_") &&
                    selectItem.locate("specCode", principleBody.getString("SpecCode_"))) {
                if (selectItem.current().hasValue("childName")) {
                    desc += selectItem.getString("childName") + splitter;
                }
            }
        }

        // 拼接规格
        selectItem.first();
        principleBody.first();
        // The spec text joins the childName of options on rows marked IsSpecName_, always
        // separated by commas.
        while (principleBody.fetch()) {
            if (principleBody.getBoolean("IsSpecName_") &&
                    selectItem.locate("specCode", principleBody.getString("SpecCode_"))) {
                if (selectItem.current().hasValue("childName")) {
                    spec += selectItem.getString("childName") + ",";
                }
            }
        }
        headOut.setValue("LongPartCode_", longPartCode);
        headOut.setValue("PartCode_", partCode);


        // Each plugin may rewrite the description in turn, given the selections, before the
        // trailing separator is removed.
        List<FrmPrincipleCreatePart.Plugin_FrmPrincipleCreatePart_createPart> pluginsList = PluginFactory.getPlugins(this, FrmPrincipleCreatePart.Plugin_FrmPrincipleCreatePart_createPart.class);
        for (var plugin : pluginsList) {
            desc = plugin.createPart_attachDesc(desc, selectItem);
        }

        // The last character is dropped whenever a comma appears anywhere, so "Bolt,M6," becomes
        // "Bolt,M6". With the empty splitter nothing is dropped unless some part itself contains a
        // comma.
        if (desc.contains(",")) {
            headOut.setValue("Desc_", desc.substring(0, desc.length() - 1));
        } else {
            headOut.setValue("Desc_", desc);
        }
        if (spec.contains(",")) {
            headOut.setValue("Spec_", spec.substring(0, spec.length() - 1));
        } else {
            headOut.setValue("Spec_", spec);
        }
    }
}
