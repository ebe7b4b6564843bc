/*
 * Carries one ECN number as a queue message payload; its setter returns this, so building the
 * message can be chained in one expression.
 */
package com.sytenix.pdm.queue.data;

import cn.cerc.db.core.LastModified;
import cn.cerc.mis.queue.CustomMessageData;

@LastModified(name = "王明", date = "2023-11-06")
public class ECNChangeMRPData extends CustomMessageData {
    private String ecn_no_;

    public String getEcn_no_() {
        return ecn_no_;
    }

    public ECNChangeMRPData setEcn_no_(String ecn_no_) {
        this.ecn_no_ = ecn_no_;
        return this;
    }
}
