/*
 * Maintains a supplier's numbered list of extra contacts in the supcontact table, and keeps the
 * supplier master record in step with whichever contact holds number 1. download reads the rows
 * for the current company and a supplier code. append adds a row after the highest number, modify
 * edits one row, and delete removes one row and renumbers the rest. Each write path that touches
 * contact 1 ends in updateSupInfo, which logs contact and mobile changes to the history and copies
 * contact, mobile and email onto the supplier record.
 */
package com.sytenix.sup.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.sup.entity.SupcontactEntity;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;

@Description("\u4f9b\u5e94\u5546\u8d44\u6599\u767b\u8bb0\u66f4\u591a\u8054\u7cfb\u4eba")
@Component
@Scope("prototype")
public class SvrSupContact extends CustomService {

    /**
     * Returns every contact of the supplier, or only one when It_ is supplied. The supplier code
     * is escaped because it is pasted into the SQL text, while It_ is read as an integer.
     */
    public boolean download() {
        DataRow headIn = this.dataIn().head();
        String supCode = headIn.getString("SupCode_");

        // 下载数据
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s ", "supcontact");
        cdsTmp.add("where CorpNo_='%s' and SupCode_='%s' ", this.getCorpNo(), escapeSql(supCode));
        if (headIn.hasValue("It_"))
            cdsTmp.add("and It_=%s", headIn.getInt("It_"));
        cdsTmp.open();
        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    public boolean append() throws SupNotFindException, DataValidateException {
        DataRow headIn = this.dataIn().head();
        String supCode = headIn.getString("SupCode_");
        DataValidateException.stopRun(Lang.as("\u4f9b\u5e94\u5546\u4ee3\u7801\u4e0d\u5141\u8bb8\u4e3a\u7a7a"), Utils.isEmpty(supCode));

        SqlWhere where = SqlWhere.create(this, SupcontactEntity.class, supCode);
        SqlText sql = where.build();
        // Sorting by number descending puts the highest It_ first, so the new number is that plus
        // one: with rows 1, 2 and 5 the new row gets 6, and with no rows it gets 1.
        sql.add("order by It_ desc");

        EntityMany<SupcontactEntity> cdsTmp = EntityMany.open(this, SupcontactEntity.class, sql);

        int it = cdsTmp.isEmpty() ? 1 : cdsTmp.get(0).getIt_() + 1;
        cdsTmp.insert(item -> {
            item.setCorpNo_(this.getCorpNo());
            item.setSupCode_(supCode);
            item.setIt_(it);
            item.setContact_(headIn.getString("Contact_"));
            item.setEmail_(headIn.getString("Email_"));
            item.setQQ_(headIn.getString("QQ_"));
            item.setMobile_(headIn.getString("Mobile_"));
            item.setRemark_(headIn.getString("Remark_"));
        });

        // Only the first contact a supplier receives is mirrored onto the supplier record here;
        // later additions leave it untouched.
        if (it == 1) {
            updateSupInfo(supCode, headIn.getString("Contact_"), headIn.getString("Mobile_"),
                    headIn.getString("Email_"));
        }
        return true;
    }

    public boolean modify() throws SupNotFindException, DataValidateException {
        DataRow headIn = this.dataIn().head();
        String supCode = headIn.getString("SupCode_");
        DataValidateException.stopRun(Lang.as("\u4f9b\u5e94\u5546\u4ee3\u7801\u4e0d\u5141\u8bb8\u4e3a\u7a7a"), Utils.isEmpty(supCode));
        String it = headIn.getString("It_");
        DataValidateException.stopRun(Lang.as("\u5e8f\u4e0d\u5141\u8bb8\u4e3a\u7a7a"), Utils.isEmpty(it));

        EntityOne<SupcontactEntity> cdsTmp = EntityOne.open(this, SupcontactEntity.class, where -> {
            where.eq("SupCode_", supCode)
                    .eq("It_", it);
        });
        cdsTmp.update(item -> {
            item.setContact_(headIn.getString("Contact_"));
            item.setEmail_(headIn.getString("Email_"));
            item.setQQ_(headIn.getString("QQ_"));
            item.setMobile_(headIn.getString("Mobile_"));
            item.setRemark_(headIn.getString("Remark_"));
        });

        // The supplier record is refreshed only when the row was found and it is contact number 1.
        if (cdsTmp.isPresent() && Integer.parseInt(it) == 1) {
            updateSupInfo(supCode, headIn.getString("Contact_"), headIn.getString("Mobile_"),
                    headIn.getString("Email_"));
        }
        return true;
    }

    public boolean delete() throws SupNotFindException, DataValidateException {
        String supCode = this.dataIn().head().getString("SupCode_");
        DataValidateException.stopRun(Lang.as("\u4f9b\u5e94\u5546\u4ee3\u7801\u4e0d\u5141\u8bb8\u4e3a\u7a7a"), Utils.isEmpty(supCode));

        String it = this.dataIn().head().getString("It_");
        DataValidateException.stopRun(Lang.as("\u5e8f\u4e0d\u5141\u8bb8\u4e3a\u7a7a"), Utils.isEmpty(it));

        EntityOne.open(this, SupcontactEntity.class, where -> {
            where.eq("SupCode_", supCode)
                    .eq("It_", it);
        }).delete();

        // Renumbering gives each remaining row its record position in this set, so deleting 2 from
        // rows 1, 2 and 3 leaves rows numbered 1 and 2. The row now at position 1 is copied to the
        // supplier record.
        EntityMany<SupcontactEntity> cdsTmp = EntityMany.open(this, SupcontactEntity.class, where -> {
            where.eq("SupCode_", supCode);
        });
        // 刪除後重排序
        for (SupcontactEntity item : cdsTmp) {
            item.setIt_(cdsTmp.findRecNo(item));
            item.post();

            if (cdsTmp.findRecNo(item) == 1) {
                updateSupInfo(supCode, item.getContact_(), item.getMobile_(),
                        item.getEmail_());
            }
        }
        return true;
    }

    /**
     * Loads the supplier record, throwing SupNotFindException when the code is unknown, and writes
     * only when the incoming contact or mobile differs from what is stored, so a change to email
     * alone never triggers a write. Contact and mobile are stored trimmed. A contact change is
     * logged only when the trimmed values differ, so a change in surrounding spaces alone still
     * rewrites the record without a log entry.
     */
    private void updateSupInfo(String supCode, String contact, String mobile, String email) throws SupNotFindException {
        EntityOne<SupInfoEntity> cdsSup = EntityOne.open(this, SupInfoEntity.class, supCode)
                .isEmptyThrow(() -> new SupNotFindException(supCode));

        // 更新供应商资料-联络人或者电话一个有变化则全部更新
        SupInfoEntity supInfo = cdsSup.get();
        String contactOld = (String) supInfo.getContact_().orElse("");
        if (!contact.equals(contactOld) || !supInfo.getMobile_().equals(mobile)) {
            // 修改了联络人与电话到系统日志
            if (!contact.trim().equals(contactOld.trim())) {
                String tempStr = String.format(Lang.as("\u5c06\u4f9b\u5e94\u5546 %s \u8054\u7cfb\u4eba  %s \u6539\u4e3a\u4e86 %s "), supCode, contactOld, contact);
                HistoryLevel.Year3.append(this, tempStr);
            }
            if (!mobile.equals(supInfo.getMobile_())) {
                String tempStr = String.format(Lang.as("\u5c06\u4f9b\u5e94\u5546 %s \u624b\u673a\u53f7\u7801  %s \u6539\u4e3a\u4e86 %s "), supCode, supInfo.getMobile_(),
                        mobile);
                HistoryLevel.Year3.append(this, tempStr);
            }
            cdsSup.update(item -> {
                item.setContact_(contact.trim());
                item.setMobile_(mobile.trim());
                item.setEmail_(email);
            });
        }
    }

    // 转义 SQL 字符串字面量中的反斜杠与单引号
    private static String escapeSql(String value) {
        if (value == null)
            return null;
        // Doubles backslashes and single quotes so the value stays inside its quoted literal: a'b
        // becomes a''b. A null value passes through as null.
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
