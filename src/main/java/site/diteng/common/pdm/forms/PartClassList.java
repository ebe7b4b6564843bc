/*
 * Fetches the corp's product category names through the CSP part class API and wraps each one as a
 * selectable record.
 */
package site.diteng.common.pdm.forms;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.csp.api.ApiPartClass;
import site.diteng.csp.api.CspServer;

// The corp's product categories (class 1 names).
public class PartClassList {

    /**
     * Throws WorkingException with the service message when the call fails.
     */
    public static List<Class1Record> getClass1(IHandle handle, String corpNo) throws WorkingException {
        List<Class1Record> items = new ArrayList<>();
        DataSet ds = CspServer.target(ApiPartClass.class).GetNameList(handle);
        if (ds.isFail())
            throw new WorkingException(ds.message());
        // Each row's Name_ serves as both code and name of its record, so two records with the
        // same name cannot be told apart.
        while (ds.fetch())
            items.add(new Class1Record(ds.getString("Name_"), ds.getString("Name_")));
        return items;
    }
}
