/*
 * createChangeApply takes one UA document number and uploads each real file, linking it to that
 * number under ChangeApply, the owner form and the code. It then inserts a status-0 t_change_apply
 * row. Callers check the returned row: tb_no_ is present on success, and errorMsg on any
 * exception.
 */
package site.diteng.common.doc.utils;

import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DiskFileItem;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.my.services.MyOss;

// 文件变更申请：上传文件并建立待审的申请单（t_change_apply），失败时返回 errorMsg
public class ChangeApplyUtils {
    public static DataRow createChangeApply(IHandle handle, List<DiskFileItem> files, String ownerForm,
            String code) {
        DataRow result = new DataRow();
        try {
            MyOss oss = new MyOss(handle);
            // The number is taken before uploading so every link can point at it. An empty file
            // list still produces an application with no files.
            String tbNo = BuildTBNo.CreateOfTB(handle, TBType.UA);
            for (DiskFileItem file : files) {
                // Form fields and zero-byte uploads are skipped rather than rejected.
                if (file.isFormField() || file.getSize() == 0)
                    continue;
                String fileId = oss.upload(file);
                oss.appendLink(fileId, tbNo, item -> item.key1("ChangeApply").key2(ownerForm).data0(code));
            }
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select * from %s where 1=0", "t_change_apply");
            ds.open();
            ds.append();
            ds.setValue("corp_no_", handle.getCorpNo());
            ds.setValue("tb_no_", tbNo);
            ds.setValue("owner_form_", ownerForm);
            ds.setValue("code_", code);
            ds.setValue("status_", 0);
            ds.setValue("create_user_", handle.getUserCode());
            ds.setValue("create_time_", new Datetime());
            ds.post();
            result.setValue("tb_no_", tbNo);
        } catch (Exception e) {
            // Uploads and links made before the failure are not undone here, and tb_no_ is absent
            // from the result.
            result.setValue("errorMsg", e.getMessage());
        }
        return result;
    }
}
