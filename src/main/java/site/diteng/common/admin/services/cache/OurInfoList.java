/*
 * Looks up corp records in s_ourinfo through SysQuery, querying again on every call, and derives
 * names, the industry code, a permission check and a validation from them. An empty corp number
 * gives no record and runs no query.
 */
package site.diteng.common.admin.services.cache;

import java.util.Optional;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.admin.entity.OurInfoEntity;

// 帐套资料（s_ourinfo）
@Component
public class OurInfoList {
    public Optional<OurInfoEntity> get(String corpNo) {
        if (Utils.isEmpty(corpNo))
            return Optional.empty();
        return SysQuery.one(OurInfoEntity.class, "s_ourinfo", "CorpNo_", corpNo);
    }

    /**
     * Unknown corps give an empty string, unlike getShortName, which falls back to the code.
     */
    public String getName(String corpNo) {
        return get(corpNo).map(OurInfoEntity::getName_).orElse("");
    }

    // 找不到帐套时返回传入的代码
    public String getShortName(String corpNo) {
        return get(corpNo).map(OurInfoEntity::getShortName_).orElse(corpNo);
    }

    public String getIndustryCode(String corpNo) {
        return get(corpNo).map(OurInfoEntity::getIndustryCode_).orElse("");
    }

    // 帐套存在且不是集团的子公司（子公司的往来资料由集团维护）才允许新增
    public boolean isPermit(String corpNo) {
        // The && short-circuits, so the s_corp_group scan runs only when the corp record exists;
        // it makes two system queries in all.
        return get(corpNo).isPresent() && !SysQuery.exists("s_corp_group", "ChildCorpNo_", corpNo);
    }

    /**
     * Checks run in order: first that the record exists, then that both the full name and the
     * short name are non-empty. Each message goes through Lang.as before the corp number is
     * formatted in.
     */
    public void validate(String corpNo) throws DataValidateException {
        OurInfoEntity info = get(corpNo).orElse(null);
        DataValidateException.stopRun(String.format(Lang.as("帐套 %s 不存在"), corpNo), info == null);
        DataValidateException.stopRun(String.format(Lang.as("帐套 %s 的名称不允许为空"), corpNo),
                Utils.isEmpty(info.getName_()) || Utils.isEmpty(info.getShortName_()));
    }
}
