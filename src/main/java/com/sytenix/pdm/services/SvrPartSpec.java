/*
 * Maintains per-company spec classes: header rows in partspech, their numbered detail lines in
 * partspecb, and material lists in code_class_inventory that are split by Type_ (1 spec, 2
 * subclass) and, for subclasses, by SpecCode_. search and download read headers and lines. append
 * creates a header with the next numeric code. modify rewrites a header and fully synchronises its
 * lines, and appendBody adds one line by feeding download's result back through modify. delete
 * removes a header only when it has no lines and no material list. The list methods read, save,
 * sort and import material rows, each scoped by Code_, Type_ and optionally SpecCode_.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.SecurityPolice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.PdmServices;

/**
 * 产品的规格定义中的`规格底稿资料`
 */
@Component
@Scope("prototype")
public class SvrPartSpec extends CustomService {
    /**
     * Resolves stored user codes into display names for the UpdateName and AppName output fields,
     * both on headers and on material rows.
     */
    @Autowired
    private UserList userList;

    // 获取所有的规格资料
    public boolean search() {
        // Conditions are collected on the BuildQuery first and applied when it opens, so every
        // search stays inside the caller's company (CorpNo_).
        BuildQuery f = new BuildQuery(this);
        DataRow headIn = dataIn().head();
        f.byField("CorpNo_", this.getCorpNo());
        if (headIn.hasValue("Code_")) {
            f.byField("Code_", headIn.getString("Code_"));
        }

        if (headIn.hasValue("Name_")) {
            // Adds a fuzzy match on Name_. When SearchText_ is also given, both conditions apply
            // together, so a row must satisfy each of them.
            f.byLink(new String[]{"Name_"}, headIn.getString("Name_"));
        }
        if (headIn.hasValue("SearchText_")) {
            // The trimmed text may match either Code_ or Name_, so one box can search by code or
            // by name.
            f.byLink(new String[]{"Code_", "Name_"}, headIn.getString("SearchText_").trim());
        }

        f.add("select * from %s", "partspech");
        f.open();
        // All matching header rows go into the output body, and the method returns true even when
        // nothing matched.
        this.dataOut().appendDataSet(f.dataSet());

        return true;
    }

    // 查询某一条规格资料
    public DataSet download(IHandle handle, DataRow headIn) {
        String code = headIn.getString("Code_");
        if ("".equals(code)) {
            return new DataSet().setMessage(Lang.as(Lang.as("规格类码不允许为空！")));
        }

        MysqlQuery dsH = new MysqlQuery(handle);
        dsH.add("select * from %s", "partspech");
        dsH.add("where CorpNo_='%s' and Code_='%s'", handle.getCorpNo(), code);
        dsH.open();
        // An unknown code yields a failed DataSet. The detail query below is never run in that
        // case.
        if (dsH.eof()) {
            return new DataSet().setMessage(String.format(Lang.as("规格类码 %s 不存在！"), code));
        }

        DataSet dataOut = new DataSet();
        // The output head is the header row itself, plus two resolved names, so callers such as
        // appendBody can read CodeLen_ from it.
        dataOut.head().copyValues(dsH.current());
        var updateUser = dsH.getString("UpdateUser_");
        dataOut.head().setValue("UpdateName", userList.getName(updateUser));
        var appUser = dsH.getString("AppUser_");
        dataOut.head().setValue("AppName", userList.getName(appUser));

        MysqlQuery dsB = new MysqlQuery(handle);
        dsB.add("select * from %s", "partspecb");
        dsB.add("where CorpNo_='%s' and Code_='%s'", handle.getCorpNo(), code);

        // Both filters are optional. SpecCode_ must match exactly, while Description_ is a
        // contains match: the doubled percent signs survive String.format as literal wildcards, so
        // "red" becomes like '%red%'.
        if (headIn.hasValue("SpecCode_")) {
            dsB.add("and SpecCode_='%s'", headIn.getString("SpecCode_"));
        }
        if (headIn.hasValue("Description_")) {
            dsB.add("and Description_ like '%%%s%%'", headIn.getString("Description_"));
        }

        // Lines are returned ordered by SpecCode_, not by It_.
        dsB.add("order by SpecCode_");
        dsB.open();
        dataOut.appendDataSet(dsB);
        // setOk marks success, which is what appendBody checks through isFail.
        return dataOut.setOk();
    }

    // 新增规格资料
    public boolean append() throws DataValidateException {
        DataRow headIn = dataIn().head();
        // 1001 is the code used when the company has no header yet, or when the maximum comes back
        // empty.
        var code = new AtomicInteger(1001);

        var ds = new MysqlQuery(this);
        // Multiplying by 1 makes MySQL compare codes as numbers, so "1000" ranks above "999". For
        // example, a maximum of 1005 gives the new code 1006.
        ds.add("select max(Code_*1) as codeNo from %s", "partspech");
        ds.addWhere().eq("CorpNo_", this.getCorpNo());
        ds.open();
        if (!ds.eof() && ds.current().hasValue("codeNo")) {
            var codeNo = ds.getInt("codeNo");
            code.set(codeNo + 1);
        }
        String codeNo = String.valueOf(code.get());

        var partSpec = new MysqlQuery(this);
        partSpec.add("select * from %s", "partspech");
        partSpec.add("where CorpNo_='%s' and Code_='%s'", this.getCorpNo(), codeNo);
        partSpec.open();
        // A row already holding the generated code stops the insert with a validation error
        // instead of writing a duplicate.
        if (!partSpec.eof()) {
            throw new DataValidateException(String.format(Lang.as("规格类码 %s 已存在，请重新输入！"), codeNo));
        }
        partSpec.append();
        partSpec.setValue("CorpNo_", this.getCorpNo());
        partSpec.setValue("Code_", codeNo);
        partSpec.setValue("Name_", headIn.getString("Name_"));
        partSpec.setValue("CodeLen_", headIn.getInt("CodeLen_"));
        partSpec.setValue("UsedAppend_", headIn.getBoolean("UsedAppend_"));
        partSpec.setValue("UpdateUser_", this.getUserCode());
        partSpec.setValue("UpdateDate_", new Datetime());
        partSpec.setValue("AppUser_", this.getUserCode());
        partSpec.setValue("AppDate_", new Datetime());
        partSpec.post();

        // Returns the generated code so the caller can open the new header.
        dataOut().head().setValue("Code_", code);
        return true;
    }

    // 修改规格资料
    public boolean modify() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataSet dataIn = dataIn();
        String code = headIn.getString("Code_");
        String customCode = headIn.getString("CustomCode_");
        // When the head field delete equals "delete", the material list check below runs before
        // the lines are rewritten.
        String delete = headIn.getString("delete");
        // stopRun throws the given message when the condition is true, so an empty Code_ ends the
        // call before any query runs.
        DataValidateException.stopRun(Lang.as("规格类码不允许为空！"), "".equals(code));

        // All header and line changes share this transaction. Any exception thrown before commit,
        // such as a length or duplicate error, rolls back every edit made so far.
        try (Transaction tx = new Transaction(this)) {
            // 更新主表
            MysqlQuery dsH = new MysqlQuery(this);
            dsH.add("select * from %s", "partspech");
            dsH.add("where CorpNo_='%s' and Code_='%s'", this.getCorpNo(), code);
            dsH.open();
            if (dsH.eof()) {
                throw new DataValidateException(String.format(Lang.as("规格类码 %s 不存在！"), code));
            }
            dsH.edit();
            dsH.setValue("Name_", headIn.getString("Name_"));
            // Only CodeLen_ and UsedAppend_ values that differ from the stored ones are written.
            // Name_, the update user and the update time are always written.
            if (headIn.getInt("CodeLen_") != dsH.getInt("CodeLen_")) {
                dsH.setValue("CodeLen_", headIn.getInt("CodeLen_"));
            }
            if (headIn.getBoolean("UsedAppend_") != dsH.getBoolean("UsedAppend_")) {
                dsH.setValue("UsedAppend_", headIn.getBoolean("UsedAppend_"));
            }
            dsH.setValue("UpdateUser_", this.getUserCode());
            dsH.setValue("UpdateDate_", new Datetime());
            dsH.post();

            //判断是否删除当前规格代码
            if ("delete".equals(delete)) {
                // Refuses when material rows exist for this code, narrowed to the head's
                // CustomCode_ as SpecCode_ when one is given.
                MysqlQuery ds = new MysqlQuery(this);
                ds.add("select * from %s", "code_class_inventory");
                ds.add("where CorpNo_='%s' and Code_='%s'", this.getCorpNo(), code);
                if (!"".equals(customCode)) {
                    ds.add("and SpecCode_='%s'", customCode);
                }
                ds.open();
                if (!ds.eof()) {
                    throw new DataValidateException(Lang.as("材料清单不为空，不允许删除！"));
                }
                ds.clear();
            }

            // 更新明细表
            MysqlQuery dsB = new MysqlQuery(this);
            dsB.add("select * from %s", "partspecb");
            dsB.add("where CorpNo_='%s' and Code_='%s'", this.getCorpNo(), code);
            dsB.open();

            //dataIn是否存在dsB里的值
            while (dsB.fetch()) {
                // The incoming body is treated as the complete list of lines, so any stored line
                // whose It_ is absent from it is deleted.
                if (!dataIn.locate("It_", dsB.getInt("It_"))) {
                    dsB.delete();
                }
            }

            // 当前最大的数字规格代码
            int maxNo = dsB.records().stream()
                    .map(i -> Utils.strToIntDef(i.getString("SpecCode_"), 0))
                    .max(Integer::compare)
                    .orElse(0);
            // maxNo above is the largest SpecCode_ that parses as an integer, with non-numeric
            // codes counting as 0. no_list holds every SpecCode_ still present, so
            // single-character codes generated below never repeat an existing one.
            char no = '0';
            List<String> no_list = new ArrayList<>();
            dsB.forEach(i -> {
                no_list.add(i.getString("SpecCode_"));
            });
            // 获取代码长度
            int codeLen = dsH.getInt("CodeLen_");

            // Both cursors are rewound because the loops above left them at the end.
            dsB.first();
            dataIn.first();
            //更新已有的数据
            while (dataIn.fetch()) {
                //判断明细表里有没有dataIn的值，有的话直接修改，没有则新增
                if (dsB.locate("It_", dataIn.getInt("It_"))) {
                    // A line whose It_ is already stored is edited in place. Any other line is
                    // appended and gets a newly generated SpecCode_.
                    dsB.edit();
                } else {
                    String code2 = "";
                    // With a code length of 0 or 1, codes step through 0-9 then A-Z starting after
                    // '0', so '0' itself is never produced. If "1" and "2" are taken, the loop
                    // tries '1', then '2', and settles on "3".
                    if (codeLen <= 1) {
                        do {
                            no = getNextEncoding(no);
                            code2 = String.valueOf(no);
                        } while (no_list.contains(code2));
                        no_list.add(code2);
                    } else {
                        // Longer codes are numeric and zero-padded. With CodeLen_ 3 and maxNo 7,
                        // the next code is 8 and the last three characters of the padded string
                        // give "008". Reaching 1000 with CodeLen_ 3 throws instead.
                        maxNo++;
                        if (String.valueOf(maxNo).length() > dsH.getInt("CodeLen_")) {
                            throw new DataValidateException(Lang.as("编码长度超过了代码长度，系统编码：") + maxNo);
                        }
                        String str = "00000000000000" + maxNo;
                        code2 = str.substring(str.length() - codeLen);
                    }
                    dsB.append();
                    dsB.setValue("CorpNo_", this.getCorpNo());
                    dsB.setValue("Code_", code);
                    dsB.setValue("It_", dataIn.getInt("It_"));
                    dsB.setValue("SpecCode_", code2);
                    if (dataIn.current().hasValue("CustomCode_")) {
                        dsB.setValue("CustomCode_", dataIn.getString("CustomCode_"));
                    }
                }
                // The length rule and the uniqueness check run only when the incoming CustomCode_
                // differs from the line's current value. A new line whose CustomCode_ was just
                // copied therefore compares equal here.
                if (!dataIn.getString("CustomCode_").equals(dsB.getString("CustomCode_"))) {
                    if (dataIn.getString("CustomCode_").length() != dsH.getInt("CodeLen_")) {
                        throw new DataValidateException(Lang.as("不符合编码长度要求！"));
                    }
                    // validateFiled checks the stored lines of this Code_ and throws if any of
                    // them already holds the value.
                    validateFiled(code, "CustomCode_", dataIn.getString("CustomCode_"));
                    dsB.setValue("CustomCode_", dataIn.getString("CustomCode_"));
                }
                // Description_ must also be unique within the code, but it has no length rule.
                if (!dataIn.getString("Description_").equals(dsB.getString("Description_"))) {
                    validateFiled(code, "Description_", dataIn.getString("Description_"));
                    dsB.setValue("Description_", dataIn.getString("Description_"));
                }
                // Remark_ is always overwritten, even with an empty value.
                dsB.setValue("Remark_", dataIn.getString("Remark_"));
                dsB.post();
            }

            // Renumbers It_ to each line's position in dsB, so after deletions the items run 1, 2,
            // 3 without gaps.
            dsB.first();
            while (dsB.fetch()) {
                dsB.edit();
                dsB.setValue("It_", dsB.recNo());
                dsB.post();
            }

            tx.commit();
        }
        return true;
    }

    // 新增规格定义
    public DataSet appendBody(IHandle handle, DataRow headIn) {
        String code = headIn.getString("Code_");
        if ("".equals(code)) {
            return new DataSet().setMessage(Lang.as(Lang.as("规格代码不允许为空！")));
        }
        // A line needs at least a custom code or a description.
        if (!headIn.hasValue("CustomCode_") && !headIn.hasValue("Description_")) {
            return new DataSet().setMessage(Lang.as("描述和代码不允许都为空"));
        }

        // 获取该代码的长度
        DataSet ds = this.download(handle, DataRow.of("Code_", code));
        if (ds.isFail()) {
            return new DataSet().setMessage(ds.message());
        }
        final int cusLength = ds.head().getInt("CodeLen_");

        // Checked here because modify applies its length rule only when an existing line's code
        // changes.
        if (headIn.hasValue("CustomCode_")) {
            // 判断自定义代码长度是否与规格定义长度一致
            if (headIn.getString("CustomCode_").length() != cusLength) {
                return new DataSet()
                        .setMessage(String.format(Lang.as("代码长度 %s 和规格定义的 %s 代码长度不一致，请确认"),
                                headIn.getString("CustomCode_").length(), cusLength));
            }
        }

        // Sorting by It_ descending puts the largest It_ first. Lines numbered 1, 2 and 5 give the
        // new line It_ 6, and a code with no lines gives 1.
        ds.setSort(new String[]{"It_ DESC"});
        ds.first();
        int it = 1;
        if (!ds.eof()) {
            it = ds.getInt("It_") + 1;
        }
        String customCode = headIn.getString("CustomCode_");

        // An empty custom code skips the duplicate check, so several lines may carry no custom
        // code.
        if (!"".equals(customCode) && ds.locate("CustomCode_", customCode)) {
            return new DataSet()
                    .setMessage(String.format(Lang.as("自定义编码：%s，已存在请重新编码"), customCode));
        }

        // The new line has no SpecCode_, and its It_ is not stored yet, so modify treats it as new
        // and generates the code.
        ds.append();
        ds.setValue("It_", it);
        ds.setValue("CustomCode_", headIn.getString("CustomCode_"));
        ds.setValue("Description_", headIn.getString("Description_"));
        ds.setValue("Remark_", headIn.getString("Remark_"));
        ds.first();

        DataSet dataSet = new DataSet();
        // Rows are copied in their current descending It_ order into a plain body for the service
        // call.
        while (ds.fetch()) {
            dataSet.append();
            dataSet.copyRecord(ds.current());
        }
        DataSet dataIn = new DataSet();
        // The head carries the stored header values, so modify rewrites Name_, CodeLen_ and
        // UsedAppend_ with the values they already have.
        dataIn.head().copyValues(ds.head());
        dataIn.appendDataSet(dataSet);

        // Runs modify locally with this handle. Its transaction and exceptions are reported back
        // through the returned sign.
        ServiceSign svr = PdmServices.SvrPartSpec.modify.callLocal(handle, dataIn);

        if (svr.isFail()) {
            return new DataSet().setMessage(svr.message());
        }

        // On success, the assembled request is returned, not a fresh read of the table.
        return dataIn.setOk();
    }

    /**
     * field is placed straight into the statement, and the callers in this class pass only
     * CustomCode_ or Description_. The error message names the field accordingly.
     */
    private void validateFiled(String code, String field, String value) throws DataValidateException {
        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select * from %s", "partspecb");
        dsB.add("where CorpNo_='%s' and Code_='%s' and %s='%s'", this.getCorpNo(), code, field, value);
        dsB.open();
        if (!dsB.eof()) {
            String fieldName = "CustomCode_".equals(field) ? Lang.as("自定义编码") : Lang.as("描述");
            throw new DataValidateException(String.format(Lang.as("此规格下已存在相同%s：%s"), fieldName, value));
        }
    }

    // 删除规格定义资料
    public boolean delete() throws DataValidateException {
        // Deletion order is lines first, then material list, then header. The header is removed
        // only when both earlier checks found nothing.
        DataRow headIn = dataIn().head();
        String code = headIn.getString("Code_");
        DataValidateException.stopRun(Lang.as("规格类码不允许为空！"), "".equals(code));
        var ds = new MysqlQuery(this);
        ds.add("select * from %s", "partspecb");
        ds.add("where CorpNo_='%s' and Code_='%s'", this.getCorpNo(), code);
        ds.open();
        if (!ds.eof()) {
            throw new DataValidateException(Lang.as("规格明细不为空，不允许删除！"));
        }
        // The same query object is cleared and reused for each table in turn.
        ds.clear();

        ds.add("select * from %s", "code_class_inventory");
        ds.add("where CorpNo_='%s' and Code_='%s'", this.getCorpNo(), code);
        ds.open();
        if (!ds.eof()) {
            throw new DataValidateException(Lang.as("材料清单不为空，不允许删除！"));
        }
        ds.clear();

        ds.add("select * from %s", "partspech");
        ds.add("where CorpNo_='%s' and Code_='%s'", this.getCorpNo(), code);
        ds.open();
        if (ds.eof()) {
            throw new DataValidateException(String.format(Lang.as("规格类码 %s 不存在！"), code));
        }
        ds.delete();
        return true;
    }

    // 获取规格物料清单
    public boolean downloadList() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String code = headIn.getString("Code_");
        DataValidateException.stopRun(Lang.as("规格类码不允许为空！"), "".equals(code));

        // The "type" head field picks which material list is read. Values other than 1 and 2
        // simply match no rows.
        int type = this.dataIn().head().getInt("type"); //1:规格    2:子类
        String specCode = headIn.getString("specCode");

        // 获取表头
        MysqlQuery dsH = new MysqlQuery(this);
        // Without specCode only the header is read. With specCode, the join also puts that line's
        // It_, SpecCode_, Description_ and Remark_ into the head, and an unknown specCode reports
        // the code as missing even when the header exists.
        if ("".equals(specCode)) {
            dsH.add("select * from %s", "partspech");
            dsH.add("where CorpNo_='%s' and Code_='%s'", this.getCorpNo(), code);
        } else {
            dsH.add("select h.*,b.It_,b.SpecCode_,b.Description_,b.Remark_ from %s h", "partspech");
            dsH.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.Code_=b.Code_", "partspecb");
            dsH.add("where h.CorpNo_='%s' and h.Code_='%s'", this.getCorpNo(), code);
            dsH.add("and b.SpecCode_='%s'", specCode);
        }
        dsH.open();

        if (dsH.eof()) {
            throw new DataValidateException(String.format(Lang.as("规格类码 %s 不存在！"), code));
        }
        this.dataOut().head().copyValues(dsH.current());
        var updateUser = dsH.getString("UpdateUser_");
        this.dataOut().head().setValue("UpdateName", userList.getName(updateUser));
        var appUser = dsH.getString("AppUser_");
        this.dataOut().head().setValue("AppName", userList.getName(appUser));

        // 获取表身
        MysqlQuery dsL = new MysqlQuery(this);
        // The inner join with PartInfo leaves out material rows whose PartCode_ has no part
        // record.
        dsL.add("select p.Desc_,p.Spec_,p.ReadmeUrl_,p.SupCode_,");
        dsL.add("c.CorpNo_,c.Code_,p.BomLevel_,");
        dsL.add("c.It_,c.ProcCode_,c.PartCode_,c.AssNum_,c.BaseNum_,c.Unit_,");
        dsL.add("c.LoseRate_,c.Remark_,c.Final_,c.MainMaterial_,c.AppUser_,c.AppDate_,");
        dsL.add("c.UpdateUser_,c.UpdateDate_,c.Type_");
        dsL.add("from %s c ", "code_class_inventory");
        dsL.add("inner join %s p on c.CorpNo_=p.CorpNo_ and c.PartCode_=p.Code_ ", "PartInfo");
        var sqlWhere = dsL.addWhere();
        sqlWhere.eq("c.CorpNo_", this.getCorpNo());
        sqlWhere.eq("c.Code_", code);
        sqlWhere.eq("c.Type_", type);
        //判断规格表体代码是否为空
        if (!"".equals(specCode)) {
            sqlWhere.eq("c.SpecCode_", specCode);
        }
        // build must run after all conditions are added, so the optional SpecCode_ condition is
        // included.
        sqlWhere.build();
        dsL.open();

        DataSet dataOut = this.dataOut().appendDataSet(dsL);
        // 批量读取已经缓存的“制程”资料
        var procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        // 批量读取已经缓存的“供应商”资料
        var supList = EntityQuery.findBatch(this, SupInfoEntity.class);

        // Each row gets user names, a supplier short name looked up by SupCode_, and a process
        // name looked up by ProcCode_ from the batch caches loaded above. Type_ is then replaced
        // by a localized label derived from the request type rather than the stored value.
        dataOut.first();
        while (dataOut.fetch()) {
            var bodyAppUser = dataOut.getString("AppUser_");
            dataOut.setValue("AppName", userList.getName(bodyAppUser));
            var bodyUpdateUser = dataOut.getString("UpdateUser_");
            dataOut.setValue("UpdateName", userList.getName(bodyUpdateUser));

            // 从缓存中读取供应商简称
            String supShortName = supList.getOrDefault(SupInfoEntity::getShortName_, dataOut.getString("SupCode_"));
            dataOut.setValue("SupName_", supShortName);

            // 从缓存中读取制程名称
            var procCode = dataOut.getString("ProcCode_");
            // 处理制程显示
            var procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
            dataOut.setValue("ProcName_", procName);

            // 类型显示
            dataOut.setValue("Type_", type == 2 ? Lang.as("子类") : Lang.as("规格"));
        }
        return true;
    }

    // 保存材料清单信息
    public boolean modifyList() throws TBNoNotFindException, DataValidateException {
        // Without the update right on make.base.data, fail records the message and the method
        // returns false before any write.
        if (!SecurityPolice.check(this, "make.base.data", "update"))
            return fail(Lang.as("您没有规格代码定义表修改权限，无法修改材料清单！"));

        try (Transaction tx = new Transaction(this)) {
            BuildQuery f1 = new BuildQuery(this);
            BuildQuery f2 = new BuildQuery(this);
            String code = this.dataIn().head().getString("Code_");
            int type = this.dataIn().head().getInt("type"); //1:规格    2:子类
            String specCode = this.dataIn().head().getString("specCode");
            if ("".equals(code)) {
                throw new DataValidateException(Lang.as("规格代码不允许为空！"));
            }

            // setMaximum(1) limits the header read to a single row for this company and code.
            f1.byField("CorpNo_", this.getCorpNo());
            f1.byField("Code_", code);
            f1.setMaximum(1);
            f1.add("select * ");
            f1.add("from %s", "partspech");
            f1.open();
            if (f1.dataSet().eof())
                throw new TBNoNotFindException(code);

            f1.dataSet().edit();
            // Head values are copied only into fields the header row has, so matching names such
            // as Name_ overwrite the stored header before the update stamp is set.
            f1.dataSet().copyRecord(this.dataIn().head(), f1.dataSet().fields());
            f1.dataSet().setValue("UpdateUser_", this.getUserCode());
            f1.dataSet().setValue("UpdateDate_", new Datetime());
            f1.dataSet().post();

            // The SpecCode_ filter is added only for a subclass list. Without it, the query covers
            // every row of this code and type.
            if (!"".equals(specCode)) {
                f2.byField("SpecCode_", specCode);
            }
            f2.byField("CorpNo_", this.getCorpNo());
            f2.byField("Code_", code);
            f2.byField("Type_", type);
            f2.add("select * from %s", "code_class_inventory");
            f2.open();
            f2.dataSet().first();

            // 删除前端已删掉的数据
            while (!f2.dataSet().eof()) {
                // Rows missing from the request are deleted. The cursor advances only for kept
                // rows, because deleting removes the current row and leaves the cursor on the
                // following one.
                if (dataIn().locate("It_", f2.dataSet().getInt("It_"))) {
                    f2.dataSet().next();
                } else {
                    f2.dataSet().delete();
                }
            }
            dataIn().first();
            // Allows at most one main material. The second row flagged MainMaterial_ throws, and
            // the whole save rolls back.
            boolean existsMainMaterial = false;
            while (!dataIn().eof()) {
                int It = dataIn().getInt("It_");
                // Rows are matched by It_: a stored It_ is edited, anything else is appended.
                if (f2.dataSet().locate("It_", It)) {
                    f2.dataSet().edit();
                } else {
                    f2.dataSet().append();
                }
                if (existsMainMaterial && dataIn().getBoolean("MainMaterial_"))
                    throw new DataValidateException(Lang.as("材料清单中只允许一个材料为主材！"));
                if (dataIn().getBoolean("MainMaterial_"))
                    existsMainMaterial = true;

                // After the copy, the key fields are reset from the head, so a body row cannot
                // move into another code, type or spec code.
                f2.dataSet().copyRecord(dataIn().current(), f2.dataSet().fields());

                f2.dataSet().setValue("CorpNo_", this.getCorpNo());
                f2.dataSet().setValue("Code_", code);
                f2.dataSet().setValue("Type_", type);
                f2.dataSet().setValue("SpecCode_", specCode);
                f2.dataSet().setValue("MainMaterial_", dataIn().getBoolean("MainMaterial_"));
                f2.dataSet().setValue("UpdateUser_", this.getUserCode());
                f2.dataSet().setValue("UpdateDate_", new Datetime());
                f2.dataSet().post();

                // Advances manually because the loop tests eof instead of calling fetch.
                dataIn().next();
            }
            tx.commit();
        }

        return true;
    }

    // 获取规格排序资料
    public boolean getSortData() throws TBNoNotFindException {
        DataRow headIn = this.dataIn().head();
        String code = headIn.getString("Code_");
        // Kept as a string and quoted in the SQL, so it is compared as text against Type_.
        String type = headIn.getString("type");//规格的类别 1:规格    2:子类 用于区分
        String specCode = headIn.getString("specCode");//子类的规格代码
        // 表头
        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select * from %s where CorpNo_='%s' and Code_='%s'", "partspech", this.getCorpNo(), code);
        cdsTranH.open();
        // A missing header throws before the material rows are read.
        if (cdsTranH.eof()) {
            throw new TBNoNotFindException(code);
        }
        this.dataOut().head().copyValues(cdsTranH.current());

        // 表身
        MysqlQuery cdsTranB = new MysqlQuery(this);
        cdsTranB.add("select c.* from %s c", "code_class_inventory");
        cdsTranB.add("inner join %s p on c.CorpNo_=p.CorpNo_ and c.PartCode_=p.Code_", "PartInfo");
        cdsTranB.add("where c.CorpNo_='%s' and c.Code_='%s' and c.Type_ = '%s'", this.getCorpNo(), code, type);
        if (!"".equals(specCode)) {
            cdsTranB.add("and c.SpecCode_ = '%s'", specCode);
        }
        // Converting to gbk makes MySQL order the Chinese class, name and spec texts by GBK
        // encoding order instead of the column collation. Rows are sorted by the three part
        // classes, then Desc_, then Spec_.
        cdsTranB.add("order by convert(p.Class1_ using gbk),convert(p.Class2_ using gbk),convert(p.Class3_ using gbk),");
        cdsTranB.add("convert(p.Desc_ using gbk),convert(p.Spec_ using gbk)");
        cdsTranB.open();

        this.dataOut().appendDataSet(cdsTranB);

        return true;
    }

    // 导入材料清单信息
    public boolean importMaterial() throws DataValidateException, PartNotFindException {
        DataRow headIn = dataIn().head();
        String code = headIn.getString("Code_");
        String oldSpecCode = headIn.getString("specCode");
        DataValidateException.stopRun(Lang.as("大类代码不允许为空！"), Utils.isEmpty(code));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s ", "code_class_inventory");
        ds.add("where CorpNo_='%s' and Code_='%s' ", this.getCorpNo(), code);
        // An empty specCode targets the spec list (Type_ 1), and a given one targets that subclass
        // (Type_ 2). Import is refused if the target list already has any row.
        if ("".equals(oldSpecCode)) {
            ds.add("and Type_ = 1");
        } else {
            ds.add("and Type_ = 2 and SpecCode_ = '%s'", oldSpecCode);
        }
        ds.open();
        if (!ds.eof()) {
            throw new DataValidateException(String.format(Lang.as("规格代码定义表 %s 当前材料清单不为空，不允许导入！"), code));
        }

        DataSet dataIn = this.dataIn();
        // An empty body is rejected before the transaction starts.
        DataValidateException.stopRun(Lang.as("导入数据为空，无法执行！"), dataIn.eof());

        try (Transaction tx = new Transaction(this)) {
            // Maps process names to codes from all process entities, so the import can use names.
            // If two processes share a name, the one read last wins.
            var process = new HashMap<String, String>();
            EntityQuery.findMany(this, BomProcessEntity.class).forEach(entity -> {
                process.put(entity.getName_(), entity.getCode_());
            });

            var cdsTmp = new MysqlQuery(this);
            dataIn.first();
            while (dataIn.fetch()) {
                String partCode = dataIn.getString("PartCode_");
                String desc = dataIn.getString("Desc_");
                String spec = dataIn.getString("Spec_");
                String procName = dataIn.getString("ProcName_");
                String specCode = dataIn.getString("SpecCode_");
                String typeName = dataIn.getString("Type_");
                int type = 0;
                // oldSpecCode有值 说明是从子类直接导入的
                if (!"".equals(oldSpecCode)) {
                    type = 2;
                    if (!oldSpecCode.equals(specCode)) {
                        throw new DataValidateException(String.format(Lang.as("材料[%s]规格代码定义-表身代码不一致！"), specCode));
                    }
                    if (!Lang.as("子类").equals(typeName)) {
                        throw new DataValidateException(String.format(Lang.as("%s 当前材料清单类别必须为子类！"), code));
                    }
                } else if ("".equals(oldSpecCode)) {
                    type = 1;
                    if (!"".equals(specCode)) {
                        throw new DataValidateException(String.format(Lang.as("材料[%s]规格代码定义-表身代码必须为空！"), code));
                    }
                    if (!Lang.as("规格").equals(typeName)) {
                        throw new DataValidateException(String.format(Lang.as("%s 当前材料清单类别必须为规格！"), code));
                    }
                }

                // A part is found by PartCode_ when given. Otherwise it is found by exact Desc_
                // and Spec_, taking the first matching part's code.
                if (!Utils.isEmpty(partCode)) {
                    cdsTmp.clear();
                    cdsTmp.add("select * from %s where CorpNo_='%s' and Code_='%s'",
                            "PartInfo", this.getCorpNo(), partCode);
                    cdsTmp.openReadonly();
                    if (cdsTmp.eof()) {
                        throw new PartNotFindException(partCode);
                    }
                } else {
                    cdsTmp.clear();
                    cdsTmp.add("select * from %s", "PartInfo");
                    cdsTmp.add("where CorpNo_='%s' and Desc_='%s' and Spec_='%s'", this.getCorpNo(), desc, spec);
                    cdsTmp.openReadonly();
                    if (cdsTmp.eof()) {
                        throw new DataValidateException(String.format(Lang.as("品名规格[%s,%s]在系统中不存在对应料号"), desc, spec));
                    }
                    partCode = cdsTmp.getString("Code_");
                }
                // Unit_ always comes from the matched part record, not from the imported row.
                String unit = cdsTmp.getString("Unit_");

                // 根据procName判断是否存在
                if (Utils.isEmpty(procName))
                    throw new DataValidateException(Lang.as("制程不允许为空！"));
                // An unknown process name aborts the whole import.
                String procCode = process.get(procName);
                if (Utils.isEmpty(procCode)) {
                    throw new DataValidateException(String.format(Lang.as("制程 %s 在系统中不存在对应代码！"), procName));
                }

                ds.append();
                ds.setValue("CorpNo_", this.getCorpNo());
                ds.setValue("Code_", code);
                // It_ is the input row's position, so imported items are numbered 1 to n in file
                // order.
                ds.setValue("It_", dataIn.recNo());
                ds.setValue("PartCode_", partCode);
                ds.setValue("ProcCode_", procCode);
                ds.setValue("Unit_", unit);
                ds.setValue("AssNum_", dataIn.getDouble("AssNum_"));
                ds.setValue("BaseNum_", dataIn.getDouble("BaseNum_"));
                ds.setValue("LoseRate_", dataIn.getDouble("LoseRate_"));
                ds.setValue("Final_", false);
                ds.setValue("Remark_", dataIn.getString("Remark_"));
                ds.setValue("Type_", type);
                ds.setValue("SpecCode_", specCode);
                ds.setValue("UpdateUser_", this.getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
                ds.setValue("AppUser_", this.getUserCode());
                ds.setValue("AppDate_", new Datetime());
                ds.post();
            }
            // Rows are committed only after every input row has passed validation. Any exception
            // leaves the list empty.
            tx.commit();
        }

        return true;
    }


    /**
     * Steps a single-character code through 0-9 then A-Z.
     */
    public static char getNextEncoding(char no) {
        int old = no;
        // 已经到Z，无法继续
        if (old == 90) {
            throw new RuntimeException(Lang.as("已经是最后一个编码，无法获取下一个编码"));
        }
        // Any character outside 48-90 throws, and characters between '9' and 'A' step forward to
        // 'A'.
        if (old >= 48 && old <= 90) {  // ASCII码从48-57是0-9，从65-90是A-Z
            // 跳过数字与字母之间的符号
            for (int i = old + 1; i <= 90; i++) {
                // Skips 58-64, the symbols between the digits and the letters. From '9' (57), the
                // loop passes 58-64 and returns 'A' (65).
                if (i < 58 || i > 64) {
                    return (char) i;
                }
            }
            return no;
        } else {
            throw new RuntimeException(Lang.as("编码不在0-9 A-Z之间，请确认"));
        }
    }
}
