/*
 * Maintains code classes in the codeclass table and each class's material list in
 * code_class_inventory, filtering its own queries by the current corporation number. search,
 * download, append, modify, delete and updateFinal read and write single class records from the
 * request head. downloadCodeClass, modifyCodeClass, getSortData and importMaterial work on the
 * material rows, joined with PartInfo for part details. Every method reads the request from
 * dataIn() and writes results to dataOut(); userList turns stored user codes into display names.
 * modifyCodeClass and importMaterial do their writes inside a Transaction that commits only after
 * every row has passed validation.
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
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.SecurityPolice;

import com.sytenix.pdm.entity.CodeclassEntity;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.scm.entity.SupInfoEntity;

/**
 * Prototype scope makes Spring create a new instance each time the bean is requested, so the
 * dataIn/dataOut of one request are not shared with another.
 */
@Description("自动编码相关")
@Component
@Scope("prototype")
public class SvrCodeClass extends CustomService {
    /**
     * Resolves the AppUser_ and UpdateUser_ codes into the AppName and UpdateName display fields
     * in download and downloadCodeClass.
     */
    @Autowired
    private UserList userList;

    /**
     * Each optional head field adds one more condition on top of the corporation filter, so
     * sending Code_, Name_ and SearchText_ together narrows the result by all of them. When
     * nothing matches, an empty set is appended and the call still returns true.
     */
    public boolean search() {
        BuildQuery f = new BuildQuery(this);
        DataRow headIn = dataIn().head();

        // 按代号搜索查询
        f.byField("CorpNo_", getCorpNo());
        // Code_ is an exact field match, while Name_ and SearchText_ go through byLink.
        if (headIn.hasValue("Code_")) {
            f.byField("Code_", headIn.getString("Code_"));
        }
        // 按名称搜索查询
        if (headIn.hasValue("Name_")) {
            f.byLink(new String[]{"Name_"}, headIn.getString("Name_"));
        }
        if (headIn.hasValue("SearchText_")) {
            // SearchText_ is trimmed and then matched against Code_ and Name_ as a single
            // condition, so one search box covers both columns.
            f.byLink(new String[]{"Code_", "Name_"}, headIn.getString("SearchText_").trim());
        }
        // The conditions are registered before the select text, and BuildQuery combines them when
        // open() runs.
        f.add("select * from %s", "codeclass");
        f.open();

        dataOut().appendDataSet(f.dataSet());
        return true;
    }

    /**
     * Loads one code class into the output head and adds the creator and last-updater names for
     * display.
     */
    public boolean download() throws DataValidateException {
        DataRow headIn = dataIn().head();

        // 检查大类代号是否为空
        String code = headIn.getString("Code_");
        // Unlike append, the code is not trimmed here, so only a truly empty value is rejected; a
        // code made only of spaces is passed on to the query.
        DataValidateException.stopRun(Lang.as("大类代码不允许为空！"), "".equals(code));

        // 从数据库查询数据
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("Code_", code);
        f.add("select * from %s", "codeclass");
        f.open();
        DataSet ds = f.dataSet();

        // 如果数据集为空
        if (ds.eof()) {
            throw new DataValidateException(String.format(Lang.as("大类代码%s不存在！"), code));
        }

        // Only the current (first) matching row is copied into the head.
        dataOut().head().copyValues(ds.current());

        // 获取并设置更新人姓名
        String updateUser = ds.getString("UpdateUser_");
        dataOut().head().setValue("UpdateName", userList.getName(updateUser));

        // 获取并设置创建人姓名
        String appUser = ds.getString("AppUser_");
        dataOut().head().setValue("AppName", userList.getName(appUser));

        return true;
    }

    /**
     * Creates a code class. The code is trimmed before it is used, so " A01 " is stored as "A01",
     * but the name is stored exactly as sent.
     */
    public boolean append() throws DataValidateException {
        DataRow headIn = dataIn().head();

        // 检查大类代号是否为空
        String code = headIn.getString("Code_").trim();
        // The check runs after trimming, so a code of only spaces is rejected as empty.
        DataValidateException.stopRun(Lang.as("大类代码不允许为空！"), "".equals(code));

        // 检查大类名称是否为空
        String name = headIn.getString("Name_");
        DataValidateException.stopRun(Lang.as("大类名称不允许为空！"), "".equals(name));

        // A code that already exists raises an error instead of being overwritten; only an absent
        // code reaches orElseInsert.
        EntityOne.open(this, CodeclassEntity.class, new String[] { code })
                .isPresentThrow(() -> new DataValidateException(String.format(Lang.as("大类代码%s已存在，请重新输入！"), code)))
                .orElseInsert(item -> {
                    item.setCorpNo_(getCorpNo());
                    item.setCode_(code);
                    item.setName_(headIn.getString("Name_"));
                    item.setMaxLength_(headIn.getInt("MaxLength_"));
                    item.setFlowLen_(headIn.getInt("FlowLen_"));
                    // A new class always starts as not final; updateFinal is the only method here
                    // that sets this flag.
                    item.setFinal_(false);
                });

        // 返回数据集
        dataOut().head().setValue("Code_", code);
        return true;
    }

    /**
     * Updates the name and length settings of an existing class. When the head field "delete"
     * equals "delete", the class must first have no material rows of any Type_, or the call stops
     * before anything is changed.
     */
    public boolean modify() throws DataValidateException {
        DataRow headIn = dataIn().head();

        // 检查大类代号和操作类型
        String code = headIn.getString("Code_");
        String delete = headIn.getString("delete");
        DataValidateException.stopRun(Lang.as("大类代码不允许为空！"), "".equals(code));

        // 检查大类名称是否为空
        String name = headIn.getString("Name_");
        DataValidateException.stopRun(Lang.as("大类名称不允许为空！"), "".equals(name));

        // 删除校验是否有大类是否有绑定子件编码
        if ("delete".equals(delete)) {
            BuildQuery f = new BuildQuery(this);
            f.byField("CorpNo_", getCorpNo());
            f.byField("Code_", code);
            f.add("select * from %s", "code_class_inventory");
            f.open();
            DataSet ds = f.dataSet();
            if (!ds.eof()) {
                throw new DataValidateException(Lang.as("材料清单不为空，不允许删除！"));
            }
            ds.clear();
        }

        // 查询database表中Code_字段等于code的记录
        EntityOne.open(this, CodeclassEntity.class, new String[] { code })
                .isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("大类代码%s不存在，无法修改！"), code)))
                .update(item -> {
                    // Only Name_, MaxLength_ and FlowLen_ are rewritten; Code_ and Final_ keep
                    // their stored values.
                    item.setName_(headIn.getString("Name_"));
                    item.setMaxLength_(headIn.getInt("MaxLength_"));
                    item.setFlowLen_(headIn.getInt("FlowLen_"));
                });
        return true;
    }

    /**
     * Deletes a class only when it has no material rows of any Type_. The check runs before the
     * delete, so a class that still has rows is left untouched.
     */
    public boolean delete() throws DataValidateException {
        DataRow headIn = dataIn().head();

        // 检查大类代号是否为空
        String code = headIn.getString("Code_");
        DataValidateException.stopRun(Lang.as("大类代码不允许为空！"), "".equals(code));

        // 删除校验是否有大类是否有绑定子件编码
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("Code_", code);
        f.add("select * from %s", "code_class_inventory");
        f.open();
        DataSet ds = f.dataSet();
        if (!ds.eof()) {
            throw new DataValidateException(Lang.as("材料清单不为空，不允许删除！"));
        }
        ds.clear();

        // 查询database表中Code_字段等于code的记录
        EntityOne.open(this, CodeclassEntity.class, new String[] { code })
                .isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("大类代码%s不存在！"), code)))
                .delete();
        return true;
    }

    /**
     * Changes only the Final_ flag of an existing class, leaving every other column unchanged.
     */
    public boolean updateFinal() throws DataValidateException {
        DataRow headIn = dataIn().head();

        // 检查大类代号是否为空
        String code = headIn.getString("Code_");
        DataValidateException.stopRun(Lang.as("大类代码不允许为空！"), "".equals(code));

        // 修改是否末级码
        boolean fnl = headIn.getBoolean("Final_");

        // 查询database表中Code_字段等于code的记录
        EntityOne.open(this, CodeclassEntity.class, new String[] { code })
                .isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("大类代码%s不存在！"), code)))
                .update(item -> item.setFinal_(fnl));
        return true;
    }

    /**
     * Returns the class header together with its material rows of the requested type, each filled
     * in with part details, user names, supplier name and process name.
     */
    @DataValidate(value = "Code_")
    public boolean downloadCodeClass() throws DataValidateException {
        BuildQuery f1 = new BuildQuery(this);
        BuildQuery f2 = new BuildQuery(this);
        String code = dataIn().head().getString("Code_");
        int type = dataIn().head().getInt("type");

        f1.byField("CorpNo_", getCorpNo());
        f1.byField("Code_", code);
        // A single header row is enough, so the query is capped at one record.
        f1.setMaximum(1);
        f1.add("select * from %s ", "codeclass");
        f1.open();
        if (f1.dataSet().eof())
            throw new DataValidateException(String.format(Lang.as("大类代码 %s 不存在！"), code));

        dataOut().head().copyValues(f1.dataSet().current());

        f2.byField("c.CorpNo_", getCorpNo());
        f2.byField("c.Code_", code);
        // Only rows whose Type_ equals the head field "type" are returned.
        f2.byField("c.Type_", type);
        f2.add("select p.Desc_,p.Spec_,p.ReadmeUrl_,p.SupCode_,");
        f2.add("c.CorpNo_,c.Code_,p.BomLevel_,");
        f2.add("c.It_,c.ProcCode_,c.PartCode_,c.AssNum_,c.BaseNum_,c.Unit_,");
        f2.add("c.LoseRate_,c.Remark_,c.Final_,c.MainMaterial_,c.AppUser_,c.AppDate_,");
        f2.add("c.UpdateUser_,c.UpdateDate_,c.Type_");
        f2.add("from %s c ", "code_class_inventory");
        // The inner join drops any material row whose PartCode_ has no matching PartInfo record
        // for the same corporation.
        f2.add("inner join %s p on c.CorpNo_=p.CorpNo_ and c.PartCode_=p.Code_ ", "PartInfo");
        f2.open();

        DataSet dataOut = dataOut().appendDataSet(f2.dataSet());

        // The batch caches look up process and supplier names by code for each row; getOrDefault
        // is used so that a code with no entry still gives a value.
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);

        // Calling first() before the fetch() loop makes sure every appended row is visited once.
        dataOut.first();
        while (dataOut.fetch()) {
            // 读取CreateUserName
            String appUser = dataOut.getString("AppUser_");
            dataOut.setValue("AppName", userList.getName(appUser));

            // 读取UpdateUserName
            String updateUser = dataOut.getString("UpdateUser_");
            dataOut.setValue("UpdateName", userList.getName(updateUser));

            // 读取供应商名称
            dataOut.setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, dataOut.getString("SupCode_")));

            // 读取制程名称
            String procCode = dataOut.getString("ProcCode_");
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
            dataOut.setValue("ProcName_", procName);

            // Type_ is replaced by the localized class label, the same text importMaterial
            // requires in its Type_ column, so exported rows can be imported again.
            dataOut.setValue("Type_", Lang.as("大类"));
        }

        return true;
    }

    /**
     * Needs the make.base.data update permission. It then rewrites the class header and replaces
     * the Type_ 0 material list with the rows sent in dataIn, all in one transaction.
     */
    public boolean modifyCodeClass() throws TBNoNotFindException, DataValidateException {
        // Without the permission, the call returns a failure result before any read or write.
        if (!SecurityPolice.check(this, "make.base.data", "update"))
            return fail(Lang.as("您没有编码大类维护表修改权限，无法修改材料清单！"));

        try (Transaction tx = new Transaction(this)) {
            BuildQuery f1 = new BuildQuery(this);
            BuildQuery f2 = new BuildQuery(this);
            String code = dataIn().head().getString("Code_");
            int type = 0;
            if ("".equals(code))
                throw new DataValidateException(Lang.as("大类代码不允许为空！"));

            f1.byField("CorpNo_", getCorpNo());
            f1.byField("Code_", code);
            f1.setMaximum(1);
            f1.add("select * ");
            f1.add("from %s", "codeclass");
            f1.open();
            if (f1.dataSet().eof())
                throw new TBNoNotFindException(code);

            f1.dataSet().edit();
            // Fields in the head that match codeclass columns overwrite the stored values, and the
            // update user and time are then set by the server.
            f1.dataSet().copyRecord(dataIn().head(), f1.dataSet().fields());
            f1.dataSet().setValue("UpdateUser_", getUserCode());
            f1.dataSet().setValue("UpdateDate_", new Datetime());
            f1.dataSet().post();

            f2.byField("CorpNo_", getCorpNo());
            f2.byField("Code_", code);
            // The sync only touches Type_ 0 rows; rows of other types are never deleted or edited
            // here.
            f2.byField("Type_", type);
            f2.add("select * from %s", "code_class_inventory");
            f2.open();

            // Removes stored rows whose It_ is not among the incoming rows. The cursor moves
            // forward only for kept rows, because a delete already removes the current row from
            // under it. For example, stored 1,2,3 against incoming 1,3 deletes row 2.
            f2.dataSet().first();
            while (!f2.dataSet().eof()) {
                // locate moves the dataIn cursor, which is why dataIn is rewound with first()
                // before the upsert loop below.
                if (dataIn().locate("It_", f2.dataSet().getInt("It_")))
                    f2.dataSet().next();
                else
                    f2.dataSet().delete();
            }

            dataIn().first();
            // Tracks whether a main material has been seen yet. With incoming flags false, true,
            // true, the third row throws, so the transaction ends without a commit.
            boolean existsMainMaterial = false;
            while (!dataIn().eof()) {
                int It = dataIn().getInt("It_");
                if (f2.dataSet().locate("It_", It))
                    f2.dataSet().edit();
                else
                    f2.dataSet().append();

                if (existsMainMaterial && dataIn().getBoolean("MainMaterial_"))
                    throw new DataValidateException(Lang.as("材料清单中只允许一个材料为主材！"));
                else
                    if (dataIn().getBoolean("MainMaterial_"))
                        existsMainMaterial = true;

                // After the incoming values are copied, the key fields are forced to this
                // corporation, this code and Type_ 0, so incoming data cannot move rows to another
                // class or type.
                f2.dataSet().copyRecord(dataIn().current(), f2.dataSet().fields());
                f2.dataSet().setValue("CorpNo_", getCorpNo());
                f2.dataSet().setValue("Code_", code);
                f2.dataSet().setValue("Type_", 0);
                f2.dataSet().setValue("MainMaterial_", dataIn().getBoolean("MainMaterial_"));
                f2.dataSet().setValue("UpdateUser_", getUserCode());
                f2.dataSet().setValue("UpdateDate_", new Datetime());
                f2.dataSet().post();
                dataIn().next();
            }

            // Only reached after every row has been posted. Any earlier exception leaves the try
            // block without a commit.
            tx.commit();
            return true;
        }
    }

    /**
     * Returns the class header and its Type_ 0 material rows, ordered by the part's class levels,
     * description and spec.
     */
    public boolean getSortData() throws TBNoNotFindException {
        DataRow headIn = dataIn().head();
        String code = headIn.getString("Code_");
        int type = 0;

        BuildQuery fH = new BuildQuery(this);
        fH.byField("CorpNo_", getCorpNo());
        fH.byField("Code_", code);
        fH.add("select * from %s", "codeclass");
        fH.open();
        DataSet cdsTranH = fH.dataSet();
        if (cdsTranH.eof())
            throw new TBNoNotFindException(code);
        dataOut().head().copyValues(cdsTranH.current());

        BuildQuery fB = new BuildQuery(this);
        fB.byField("c.CorpNo_", getCorpNo());
        fB.byField("c.Code_", code);
        fB.byField("c.Type_", type);
        fB.add("select c.* from %s c", "code_class_inventory");
        fB.add("inner join %s p on c.CorpNo_=p.CorpNo_ and c.PartCode_=p.Code_", "PartInfo");
        // Converting to gbk makes Chinese text sort by its GBK order rather than by the column's
        // own collation.
        fB.setOrderText("order by convert(p.Class1_ using gbk),convert(p.Class2_ using gbk),convert(p.Class3_ using gbk),"
                + "convert(p.Desc_ using gbk),convert(p.Spec_ using gbk)");
        fB.open();
        dataOut().appendDataSet(fB.dataSet());
        return true;
    }

    /**
     * Imports a material list into a class whose Type_ 0 list is empty. Each incoming row is
     * resolved to a part code and a process code before it is appended to the empty query result.
     */
    public boolean importMaterial() throws DataValidateException, PartNotFindException {
        DataRow headIn = dataIn().head();

        // 检查大类代号是否为空
        String code = headIn.getString("Code_");

        int typeCode = 0;

        DataValidateException.stopRun(Lang.as("大类代码不允许为空！"), Utils.isEmpty(code));

        // 检查当前材料清单是否为空
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("Code_", code);
        f.byField("Type_", typeCode);
        f.add("select * from %s", "code_class_inventory");
        f.open();
        DataSet ds = f.dataSet();
        // Import is only allowed into an empty list. The empty set ds is then reused below as the
        // target for the new rows.
        if (ds.eof() == false)
            throw new DataValidateException(
                    String.format(Lang.as("编码大类维护表 %s 当前材料清单不为空，不允许导入！"), code));

        // 检查数据集是否为空
        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun(Lang.as("导入数据为空，无法执行！"), dataIn.eof());

        try (Transaction tx = new Transaction(this)) {
            // Maps process names to codes. If two processes share a name, the one read later
            // replaces the earlier entry.
            Map<String, String> process = new HashMap<>();
            EntityQuery.findMany(this, BomProcessEntity.class)
                    .forEach(e -> process.put(e.getName_(), e.getCode_()));
            DataSet cdsTmp;
            // 循环处理导入的数据
            dataIn.first();
            while (dataIn.fetch()) {
                // 获取导入数据中的品名规格信息
                String partCode = dataIn.getString("PartCode_");
                String desc = dataIn.getString("Desc_");
                String spec = dataIn.getString("Spec_");
                String type = dataIn.getString("Type_");

                // Every row must carry the localized class label in Type_; a single mismatch
                // aborts the whole import before the commit.
                if (!Lang.as("大类").equals(type))
                    throw new DataValidateException(String.format(Lang.as("%s 当前材料清单类别必须为大类！"), code));

                // A part code takes priority over the description and spec. When only Desc_ and
                // Spec_ are given and several parts match them, the first row returned supplies
                // the code.
                if (!Utils.isEmpty(partCode)) {
                    // 检查条码信息类中是否存在该料号
                    BuildQuery fTmp = new BuildQuery(this);
                    fTmp.byField("CorpNo_", getCorpNo());
                    fTmp.byField("Code_", partCode);
                    fTmp.add("select * from %s", "PartInfo");
                    fTmp.open();
                    cdsTmp = fTmp.dataSet();
                    if (cdsTmp.eof())
                        throw new PartNotFindException(partCode);
                } else {
                    // 检查条码信息类中是否存在该品名规格
                    BuildQuery fTmp = new BuildQuery(this);
                    fTmp.byField("CorpNo_", getCorpNo());
                    fTmp.byField("Desc_", desc);
                    fTmp.byField("Spec_", spec);
                    fTmp.add("select * from %s", "PartInfo");
                    fTmp.open();
                    cdsTmp = fTmp.dataSet();
                    if (cdsTmp.eof())
                        throw new DataValidateException(
                                String.format(Lang.as("品名规格[%s,%s]在系统中不存在对应料号"), desc, spec));
                    // 如果品名规格在条码信息类中存在，则获取料号
                    partCode = cdsTmp.getString("Code_");
                }
                // 获取料号对应的单位
                String unit = cdsTmp.getString("Unit_");

                // 根据制程名称获取制程代码
                String procName = dataIn.getString("ProcName_");
                // The process is looked up by name, so a blank name or a name with no entry in the
                // map stops the import.
                if (Utils.isEmpty(procName))
                    throw new DataValidateException(Lang.as("制程不允许为空！"));
                String procCode = process.get(procName);
                if (Utils.isEmpty(procCode))
                    throw new DataValidateException(String.format(Lang.as("制程 %s 在系统中不存在对应代码！"), procName));

                ds.append();
                ds.setValue("CorpNo_", getCorpNo());
                ds.setValue("Code_", code);
                // It_ is taken from the input row's position, so line numbers follow the order of
                // the import file.
                ds.setValue("It_", dataIn.recNo());
                ds.setValue("PartCode_", partCode);
                ds.setValue("ProcCode_", procCode);
                // The unit comes from the PartInfo record found above, not from the imported data.
                ds.setValue("Unit_", unit);
                ds.setValue("AssNum_", dataIn.getDouble("AssNum_"));
                ds.setValue("BaseNum_", dataIn.getDouble("BaseNum_"));
                ds.setValue("LoseRate_", dataIn.getDouble("LoseRate_"));
                // Imported rows are always saved as not final with Type_ 0, and both the creation
                // and update audit fields are set to the current user and time.
                ds.setValue("Final_", false);
                ds.setValue("Remark_", dataIn.getString("Remark_"));
                ds.setValue("Type_", typeCode);
                ds.setValue("UpdateUser_", getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
                ds.setValue("AppUser_", getUserCode());
                ds.setValue("AppDate_", new Datetime());
                ds.post();
            }
            // The commit happens only after every row has passed all the checks; any exception
            // before this leaves the appended rows uncommitted.
            tx.commit();
        }
        return true;
    }
}
