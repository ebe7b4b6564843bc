/*
 * Adds a part category. When no code is given, it builds one from the parent code plus a two-digit
 * serial, after checking that the parent exists and its last_code_ is 0. The category is then
 * inserted unless the lookup for the same code, or the same parent and name, finds a row, and the
 * head returns the code. validateHeadIn requires a code or a parent code, a two-character code, a
 * parent code of at most four characters, a name and a serial length of at least one.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.pdm.entity.PartCategoryEntity;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;

@Component
public class SvrPartCategoryAppend
        extends CustomEntityService<SvrPartCategoryAppend.HeadInEntity, EmptyEntity, EmptyEntity, PartCategoryEntity> {

    public static class HeadInEntity extends CustomEntity {
        @Column(name = "分类编号", length = 10)
        private String code_;
        @Column(name = "上级分类编号", length = 10)
        private String parent_code;
        @Column(name = "分类名称", length = 30)
        private String name_;
        @Column(name = "流水号长度", length = 11)
        private Integer serial_no_length_;
        @Column(name = "备注", length = 100)
        private String remark_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        String code = headIn.code_;
        String parentCode = headIn.parent_code == null ? "" : headIn.parent_code;
        // Example: parent "0102" whose largest child is "010207" takes suffix "07", adds one and
        // gives "010208"; with no children it gives "010201"; after "99" it fails.
        if (Utils.isEmpty(code)) {
            code = parentCode;
            PartCategoryEntity partCategory = EntityOne.open(handle, PartCategoryEntity.class, parentCode)
                    .getElseThrow(() -> new WorkingException(Lang.as("分类编码： %s 不存在！"), parentCode));
            Integer lastCode = partCategory.getLast_code_();
            // A parent whose last_code_ is non-zero is refused.
            if (lastCode != 0) {
                throw new WorkingException(Lang.as("上级分类： %s 已经被使用，不允许增加分类！"), parentCode);
            }
            MysqlQuery query = new MysqlQuery(handle);
            // max on text works here because every child shares the parent prefix and ends in a
            // zero-padded two-digit serial.
            query.add("select max(code_) as code_ from %s", "t_part_category");
            query.add("where corp_no_='%s' and parent_code_='%s'", handle.getCorpNo(), escapeSql(parentCode));
            query.openReadonly();
            String maxCode = query.getString("code_");
            if (Utils.isEmpty(maxCode)) {
                code = parentCode.concat("01");
            } else {
                int i = Integer.parseInt(maxCode.substring(maxCode.length() - 2)) + 1;
                if (i > 99) {
                    throw new WorkingException(Lang.as("分类编码超过最大长度！"));
                } else {
                    code = parentCode.concat(String.format("%02d", i));
                }
            }
        }

        // An effectively final copy is needed because code is reassigned above and the lambdas
        // below capture it.
        String code_ = code;
        String name = headIn.name_;
        EntityOne<PartCategoryEntity> open = EntityOne.open(handle, PartCategoryEntity.class, where -> {
            where.AND().eq("code_", code_)
                    .or()
                    .eq("parent_code_", parentCode)
                    .and()
                    .eq("name_", name);
        });
        // A found row fails the request; otherwise a new row is inserted with last_code_ 0.
        open.isPresentThrow(() -> new WorkingException(Lang.as("分类 %s ： %s 编码或名称已存在！"), name, code_))
                .orElseInsert(item -> {
                    item.setCode_(code_);
                    item.setName_(headIn.name_);
                    item.setSerial_no_length_(headIn.serial_no_length_);
                    item.setLast_code_(0);
                    item.setParent_code_(parentCode);
                    item.setRemark_(headIn.remark_);
                });

        DataSet dataSet = new DataSet();
        dataSet.head().setValue("code_", code);
        return dataSet.setOk();
    }

    private static String escapeSql(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    protected void validateHeadIn(HeadInEntity head) throws DataValidateException {
        // With the parent limited to four characters, generated codes are at most six characters,
        // e.g. "01" + "02" + "01".
        DataValidateException.stopRun(Lang.as("分类编号不能为空！"), Utils.isEmpty(head.code_) && Utils.isEmpty(head.parent_code));
        DataValidateException.stopRun(Lang.as("分类编号必须等于2位数！"), !Utils.isEmpty(head.code_) && head.code_.length() != 2);
        DataValidateException.stopRun(Lang.as("上级分类编号长度异常！"), !Utils.isEmpty(head.parent_code) && head.parent_code.length() > 4);
        DataValidateException.stopRun(Lang.as("分类名称不能为空！"), Utils.isEmpty(head.name_));
        DataValidateException.stopRun(Lang.as("流水号长度不能为空和不能小于1！"), head.serial_no_length_ == null || head.serial_no_length_ < 1);
    }

}
