/*
 * Searches the p_net_info table for the freight companies the platform is connected to, and
 * returns the matching rows read-only. The optional header fields narrow the query: code and usage
 * status are matched exactly, and the name text is matched as a substring of either the full name
 * or the short name. The corporation filter is a fixed value, not the caller's corp number, so
 * every caller sees the same shared list.
 */
package com.sytenix.sup.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;

import com.sytenix.sup.entity.NetInfoEntity;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.csp.api.ApiNetInfoSearch;

@Component
@Description("查询平台所对接网货公司表数据")
public class SvrNetInfoSearch extends CustomEntityService<SvrNetInfoSearch.HeadInEntity,
        EmptyEntity, EmptyEntity, NetInfoEntity> implements ApiNetInfoSearch {

    @Strict(false)
    public static class HeadInEntity extends CustomEntity {
        @Column(name = "网货公司代码", length = 10)
        String code_;
        @Column(name = "第三方平台名称", length = 30)
        String name_;
        @Column(name = "供应商名称", length = 30)
        String sup_name_;
        @Column(name = "使用状态", length = 1)
        String used_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn)
            throws DataException {
        // A missing header is replaced by an empty one. Every optional filter below is then
        // skipped, and only the fixed corporation condition applies.
        if (headIn == null) {
            headIn = new HeadInEntity();
        }
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "p_net_info");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", "000000");
        if (!Utils.isEmpty(headIn.code_)) {
            where.eq("code_", headIn.code_);
        }
        if (!Utils.isEmpty(headIn.used_)) {
            where.eq("used_", headIn.used_);
        }
        // AND() groups the two like conditions, so the or stays inside the name test and does not
        // widen the whole where clause. For example, name_ "abc" matches rows whose name_ or
        // short_name_ contains abc.
        if (!Utils.isEmpty(headIn.name_)) {
            where.AND().like("name_", headIn.name_, SqlWhere.LinkOptionEnum.All)
                .or()
                .like("short_name_", headIn.name_, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        query.openReadonly();

        return query.setOk();
    }

}
