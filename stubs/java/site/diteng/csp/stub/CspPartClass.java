// Stand-in for the central platform (CSP): the shared part-class names by level (csp_part_class).
package site.diteng.csp.stub;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import site.diteng.csp.api.ApiPartClass;

@Component
public class CspPartClass implements ApiPartClass {
    @Override
    public DataSet GetNameList(IHandle handle) {
        return CspStore.find(handle, "csp_part_class", "Level_", 1);
    }

    @Override
    public DataSet SearchClass1(IHandle handle, DataRow headIn) {
        return CspStore.find(handle, "csp_part_class", "Level_", 1, "Code_", headIn.getString("Code_"), "Name_",
                headIn.getString("Name_"));
    }
}
