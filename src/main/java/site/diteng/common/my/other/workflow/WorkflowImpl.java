package site.diteng.common.my.other.workflow;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;

// 单据送签：check 返回 true 表示无需签核（可直接生效），false 表示已送签等待签核
public interface WorkflowImpl {
    boolean check(DataRow head) throws DataException;
}
