/*
 * Maintains the attributes of a major category in class_attr, reading request head fields. search
 * lists a category's attributes with optional filters and resolves user codes to names. append
 * creates an attribute with a generated code unless the same name already exists in the category.
 * download and modify read and change one attribute by code. delete refuses when part_attr
 * references the code. Codes are the category code padded to three characters followed by a
 * four-digit serial.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.pdm.entity.ClassAttrEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;

@Scope("prototype")
@Component
public class SvrClassAttr extends CustomService {
    @Autowired
    private UserList userList;

    // 查询大类属性
    public boolean search() throws DataValidateException {
        DataRow headIn = this.dataIn().head();

        DataValidateException.stopRun(Lang.as("大类代码不允许为空"), !headIn.hasValue("ClassCode_"));
        String code = headIn.getString("ClassCode_");
        BuildQuery query = new BuildQuery(this);
        query.byField("ClassCode_", code);
        query.add("select * from %s", "class_attr");

        // 属性名称特殊处理
        if (headIn.hasValue("Property_")) {
            // Property_ and SearchText_ can both apply. Property_ matches only Name_, while
            // SearchText_ also matches Remark_ and is trimmed first.
            String name = headIn.getString("Property_");
            query.byLink(new String[]{"Name_"}, name);
        }

        // 属性名称或备注模糊查询
        if (headIn.hasValue("SearchText_")) {
            query.byLink(new String[]{"Name_", "Remark_"}, headIn.getString("SearchText_").trim());
        }

        DataSet dataSet = query.open();

        // Adds UpdateName_ and AppName_ to each row from the stored user codes.
        while (dataSet.fetch()) {
            String updateUser = dataSet.getString("UpdateUser_");
            dataSet.setValue("UpdateName_", userList.getName(updateUser));
            String appUser = dataSet.getString("AppUser_");
            dataSet.setValue("AppName_", userList.getName(appUser));
        }

        this.dataOut().appendDataSet(dataSet);
        return true;
    }

    // 添加大类属性
    public boolean append() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun(Lang.as("大类代码不允许为空"), !headIn.hasValue("ClassCode_"));
        String classCode = headIn.getString("ClassCode_");

        // Duplicates are checked by category plus name. The code is generated only in the insert
        // branch, so a rejected duplicate consumes no serial.
        EntityOne.open(this, ClassAttrEntity.class, sql -> {
            sql.eq("ClassCode_", classCode).eq("Name_", headIn.getString("Name_"));
        }).isPresentThrow(() -> new WorkingException(Lang.as("属性已经存在，不允许重复新增"))).orElseInsert(item -> {
            item.setClassCode_(classCode);
            item.setCode_(generatorAttrCode(classCode));
            item.setName_(headIn.getString("Name_"));
            item.setRemark_(headIn.getString("Remark_"));
        });
        return true;
    }

    // 查看数据
    public boolean download() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        DataRow headOut = this.dataOut().head();
        DataValidateException.stopRun(Lang.as("属性编号不允许为空"), !headIn.hasValue("Code_"));

        ClassAttrEntity entity = EntityOne.open(this, ClassAttrEntity.class, sql -> {
            sql.eq("Code_", headIn.getString("Code_"));
        }).isEmptyThrow(() -> new WorkingException(Lang.as("属性不存在"))).get();
        headOut.setValue("Name_", entity.getName_());
        headOut.setValue("Remark_", entity.getRemark_());
        return true;
    }

    // 修改大类属性
    public boolean modify() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun(Lang.as("属性编号不允许为空"), !headIn.hasValue("Code_"));
        DataValidateException.stopRun(Lang.as("属性名称不允许为空"), !headIn.hasValue("Name_"));

        EntityOne.open(this, ClassAttrEntity.class, sql -> {
                    sql.eq("Code_", headIn.getString("Code_"));
                }).isEmptyThrow(() -> new WorkingException(Lang.as("属性不存在")))
                .update(item -> {
                    item.setName_(headIn.getString("Name_"));
                    item.setRemark_(headIn.getString("Remark_"));
                });
        return true;
    }

    // 删除大类属性
    public boolean delete() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun(Lang.as("属性编号不允许为空"), !headIn.hasValue("Code_"));

        // 确认属性是否存在
        String code = headIn.getString("Code_");
        EntityOne<ClassAttrEntity> classAttr = EntityOne.open(this, ClassAttrEntity.class, sql -> {
            sql.eq("Code_", code);
        }).isEmptyThrow(() -> new WorkingException(Lang.as("属性不存在")));

        // 确认属性是否被使用过，如果已使用则不允许删除
        MysqlQuery partAttr = new MysqlQuery(this);
        partAttr.add("select 1 from %s", "part_attr");
        partAttr.addWhere().eq("AttrCode_", code).build();
        partAttr.open();
        // Any part_attr row carrying this code blocks deletion.
        DataValidateException.stopRun(Lang.as("当前属性已经被使用过，不允许删除"), !partAttr.eof());

        // Deletion runs only after both the existence check and the usage check pass.
        classAttr.delete();
        return true;
    }

    // 生成属性编号(类别编码3码+序列号4码)
    private String generatorAttrCode(String classCode) {
        MysqlQuery query = new MysqlQuery(this);
        // right(...,4) takes the last four characters of each code. Because serials are
        // zero-padded to four digits, comparing them as text gives the same order as comparing
        // numbers. For example, codes ending 0001 to 0012 yield 0012, and the next serial is 13.
        // For an empty category, the aggregate still yields one row, with a null maxCode.
        query.add("select max(right(ifnull(Code_,0),4)) as maxCode from %s", "class_attr");
        query.addWhere().eq("ClassCode_", classCode).build();
        query.open();
        int serialNumber;
        if (query.eof()) {
            serialNumber = 1;
        } else {
            serialNumber = query.getInt("maxCode") + 1;
        }
        // The check rejects 9999 itself, so the largest serial ever issued is 9998.
        if (serialNumber >= 9999) {
            throw new RuntimeException(Lang.as("当前大类属性数量超过9999了，添加失败"));
        }
        // For example, class code A1 is padded to A10 and serial 13 gives A100013. A class code
        // longer than three characters is kept whole.
        return fillZero(3, classCode) + String.format("%04d", serialNumber);
    }

    private String fillZero(int length, String classCode) {
        int cLength = classCode.length();
        StringBuilder sb = new StringBuilder(classCode);
        if (cLength < length) {
            sb.append("0".repeat(Math.max(0, length - cLength)));
        }
        classCode = sb.toString();
        return classCode;
    }

}
