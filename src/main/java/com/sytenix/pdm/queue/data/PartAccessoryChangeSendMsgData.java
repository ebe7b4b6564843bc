/*
 * Queue message payload that pairs a part code with an operation type, one of the two OperateType
 * constants for delete and add, each set through a plain setter.
 */
package com.sytenix.pdm.queue.data;

import cn.cerc.mis.queue.CustomMessageData;

public class PartAccessoryChangeSendMsgData extends CustomMessageData {
    private String partCode; // 代号
    private OperateType operateType;// 操作类型

    public enum OperateType {删除, 新增}

    public String getPartCode() {
        return partCode;
    }

    public void setPartCode(String partCode) {
        this.partCode = partCode;
    }

    public OperateType getOperateType() {
        return operateType;
    }

    public void setOperateType(OperateType operateType) {
        this.operateType = operateType;
    }
}
