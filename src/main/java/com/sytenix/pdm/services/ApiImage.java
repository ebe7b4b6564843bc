/*
 * Exposes image search as a service: the request head is passed to the local image search service,
 * and that service's output dataset is returned unchanged.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.diteng.common.sign.PdmServices;

@Component
public class ApiImage implements IService {

    public DataSet search(IHandle handle, DataRow headIn) {
        DataSet sqlResult = PdmServices.SvrImage.search.callLocal(handle, headIn).dataOut();
        return sqlResult;
    }

}
