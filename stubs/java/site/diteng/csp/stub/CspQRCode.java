// Stand-in for the central platform (CSP): QR codes and the data they carry (csp_qrcode).
package site.diteng.csp.stub;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import site.diteng.csp.api.ApiQRCode;

@Component
public class CspQRCode implements ApiQRCode {
    @Override
    public DataSet create(IHandle handle, DataRow headIn) {
        String code = headIn.hasValue("code_") ? headIn.getString("code_") : Utils.getGuid();
        return CspStore.insert(handle, "csp_qrcode", DataRow.of("corp_no_", handle.getCorpNo(), "code_", code,
                "obj_type_", headIn.getString("obj_type_"), "data_", headIn.getString("data_")));
    }

    @Override
    public DataSet download(IHandle handle, DataRow headIn) {
        return CspStore.find(handle, "csp_qrcode", "code_", headIn.getString("code_"));
    }
}
