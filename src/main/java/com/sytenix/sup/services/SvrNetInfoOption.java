/*
 * Reads and writes NetInfoOptionEntity rows keyed by net code and option code. search filters on
 * any supplied combination of net code, option code and option name. It returns the matching rows
 * and also copies each option's value into the head under its option code. modify upserts one row
 * per input record and returns an empty OK dataset.
 */
package com.sytenix.sup.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.IService;

import com.sytenix.sup.entity.NetInfoOptionEntity;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SvrNetInfoOption implements IService {

  /**
   * 对象查询
   * 
   * @param headIn
   */
  public DataSet search(IHandle handle, DataRow headIn) {
    var entity = EntityQuery.findDataSet(handle, NetInfoOptionEntity.class, (where) -> {
      // Each condition is added only when the head carries that value. With an empty head, no
      // filter is added here.
      if (headIn.hasValue("net_code_")) {
        where.eq("net_code_", headIn.getString("net_code_"));
      }
      if (headIn.hasValue("option_code_")) {
        where.eq("option_code_", headIn.getString("option_code_"));
      }
      if (headIn.hasValue("option_name_")) {
        where.eq("option_name_", headIn.getString("option_name_"));
      }
    }).disableStorage();

    DataRow head = entity.head();
    entity.first();
    while (entity.fetch()) {
      // Flattens the rows into head values keyed by option code. For example, rows (A, 1) and (B,
      // 2) give head A=1 and B=2. When two rows share an option code, as can happen without a
      // net_code_ filter, the later row's value wins.
      head.setValue(entity.getString("option_code_"), entity.getString("option_value_"));
    }

    return entity.setOk();
  }

  /**
   * 对象修改
   * 
   * @param handle
   * @param dataIn
   */
  public DataSet modify(IHandle handle, DataSet dataIn) {
    // For each input row, an existing record matching net_code_ and option_code_ only has its
    // option_value_ replaced, and option_name_ is ignored. When no record matches, a new one is
    // inserted with all four values.
    for (DataRow current : dataIn) {
      String net_code_ = current.getString("net_code_");
      String option_code_ = current.getString("option_code_");
      String option_name_ = current.getString("option_name_");
      String option_value_ = current.getString("option_value_");

      EntityOne.open(handle, NetInfoOptionEntity.class, net_code_, option_code_)
          .update(ent -> ent.setOption_value_(option_value_))
          .orElseInsert(ent -> {
            ent.setNet_code_(net_code_);
            ent.setOption_code_(option_code_);
            ent.setOption_name_(option_name_);
            ent.setOption_value_(option_value_);
          });
    }

    return new DataSet().setOk();
  }
}
