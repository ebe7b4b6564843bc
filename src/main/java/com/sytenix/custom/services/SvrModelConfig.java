/*
 * Serves two tables of the current corp: material templates and material groups. Templates are
 * edited by UID_ and read through a join that adds the process name and the part's description,
 * spec and unit. Groups are identified by Value_, Group_, Class3_ and, when it is given,
 * MainColor_. Template writes go through copy, which sets the same six text fields and MainColor_
 * on both append and modify. groupModification either moves a group to a new Class3_ and colour or
 * switches it on or off, finding the row by the old key or the current key accordingly.
 */
package com.sytenix.custom.services;

import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.other.exception.WorkingException;

// Material templates (ModelTemplate) and material groups (ModelGroup) of the part model configuration.
@Component
public class SvrModelConfig implements IService {
    /**
     * Names of the template and group tables, used by the queries below.
     */
    private static final String T = "ModelTemplate", G = "ModelGroup";

    // filters searchText_, Group_, partInfo_; rows with ProcName_, MainColorName and the part's Desc_, Spec_
    public DataSet getTemplate(IHandle handle, DataRow headIn) {
        MysqlQuery query = joined(handle);
        // All filters are optional; with none, every template of the corp is returned.
        SqlWhere where = query.addWhere().eq("t.CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("searchText_"))
            where.AND().or().like("t.Value_", headIn.getString("searchText_")).like("t.Description_", headIn.getString("searchText_"));
        if (headIn.hasValue("Group_"))
            where.eq("t.Group_", headIn.getString("Group_"));
        if (headIn.hasValue("partInfo_"))
            where.AND().or().like("pi.Desc_", headIn.getString("partInfo_")).like("pi.Spec_", headIn.getString("partInfo_"))
                    .like("t.PartCode_", headIn.getString("partInfo_"));
        where.build();
        query.add("order by t.Group_,t.Value_");
        query.openReadonly();
        // Adds a display name to each result row; for example, MainColor_ 3 gives 配色 followed by
        // 3.
        for (DataRow row : query) // MainColor_ 0 主色, 1-6 配色1-配色6
            row.setValue("MainColorName",
                    row.getInt("MainColor_") == 0 ? Lang.as("主色") : Lang.as("配色") + row.getInt("MainColor_"));
        return query.setOk();
    }

    // the template with its ProcName_ and the part's Desc_, Spec_
    public DataSet modifyTemplateDownload(IHandle handle, DataRow headIn) throws WorkingException {
        MysqlQuery query = joined(handle);
        // No match returns an empty set rather than failing, unlike modifyTemplate and
        // deleteTemplate.
        query.addWhere().eq("t.CorpNo_", handle.getCorpNo()).eq("t.UID_", headIn.getLong("UID_")).build();
        query.openReadonly();
        return query.setOk();
    }

    public boolean appendTemplate(IHandle handle, DataRow headIn) throws WorkingException {
        // Value_ is the only field checked before the other fields are copied.
        if (!headIn.hasValue("Value_"))
            throw new WorkingException(Lang.as("值不允许为空！"));
        // UID 0 is used only to get a writable query on the table for the append.
        MysqlQuery query = template(handle, 0);
        query.append().setValue("CorpNo_", handle.getCorpNo());
        copy(query.current(), headIn);
        query.post();
        return true;
    }

    public boolean modifyTemplate(IHandle handle, DataRow headIn) throws WorkingException {
        MysqlQuery query = template(handle, headIn.getLong("UID_"));
        if (query.eof())
            throw new WorkingException(Lang.as("模板不存在"));
        query.edit();
        // copy overwrites all six text fields and MainColor_ with the request's values, so a
        // caller must send the whole template.
        copy(query.current(), headIn);
        query.post();
        return true;
    }

    public boolean deleteTemplate(IHandle handle, DataRow headIn) throws WorkingException {
        MysqlQuery query = template(handle, headIn.getLong("UID_"));
        if (query.eof())
            throw new WorkingException(Lang.as("模板不存在"));
        // Deletes the row found by UID_ within the corp.
        query.delete();
        return true;
    }

    // head dataStr: the groups, comma separated
    public DataSet grouping(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select distinct Group_ from %s", G);
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Disable_", false).build();
        query.add("order by Group_");
        query.openReadonly();
        Set<String> groups = new LinkedHashSet<>();
        // The set keeps the query's sort order; for example, groups A and B give dataStr "A,B".
        for (DataRow row : query)
            groups.add(row.getString("Group_"));
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("dataStr", String.join(",", groups));
        return dataOut.setOk();
    }

    // filters Group_, Value_, Class3_, MainColor_, Disable_ ("" = all)
    public DataSet getGroup(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", G);
        SqlWhere where = query.addWhere().eq("CorpNo_", handle.getCorpNo());
        // Each filter is an exact match; for example, Group_ G1 with MainColor_ 2 returns only
        // groups that match both.
        for (String f : new String[] { "Group_", "Value_", "Class3_", "MainColor_" })
            if (headIn.hasValue(f))
                where.eq(f, headIn.getString(f));
        if (headIn.hasValue("Disable_"))
            where.eq("Disable_", "true".equals(headIn.getString("Disable_")));
        where.build();
        query.add("order by Group_,Value_");
        query.openReadonly();
        return query.setOk();
    }

    public boolean groupAdd(IHandle handle, DataRow headIn) throws WorkingException {
        // The key must be free; an empty MainColor_ leaves colour out of the check, so any colour
        // with the same value, group and Class3_ counts as existing.
        MysqlQuery query = group(handle, headIn.getString("Value_"), headIn.getString("Group_"), headIn.getString("Class3_"),
                headIn.getString("MainColor_"));
        if (!query.eof())
            throw new WorkingException(Lang.as("该组别配置已存在"));
        query.append().setValue("CorpNo_", handle.getCorpNo()).setValue("Value_", headIn.getString("Value_"));
        query.setValue("Group_", headIn.getString("Group_")).setValue("Class3_", headIn.getString("Class3_"));
        query.setValue("MainColor_", headIn.getInt("MainColor_")).setValue("Disable_", false).post();
        return true;
    }

    // save: Class3_/MainColor_ replace OldClass3_/OldColor_; else Disable_ "1"/"0"
    public boolean groupModification(IHandle handle, DataRow headIn) throws WorkingException {
        // Save mode applies when OldClass3_ is sent or Disable_ is absent, otherwise the call
        // toggles; for example, Disable_ "1" without OldClass3_ disables the row found by the
        // current Class3_ and MainColor_.
        boolean save = headIn.hasValue("OldClass3_") || !headIn.exists("Disable_");
        // In save mode the row is found by its old Class3_ and colour, because those are the
        // values being replaced.
        String class3 = save ? headIn.getString("OldClass3_") : headIn.getString("Class3_");
        String color = save ? headIn.getString("OldColor_") : headIn.getString("MainColor_");
        // With an empty colour the lookup ignores MainColor_, and the first row returned is
        // edited.
        MysqlQuery query = group(handle, headIn.getString("Value_"), headIn.getString("Group_"), class3, color);
        if (query.eof())
            throw new WorkingException(Lang.as("该组别配置不存在"));
        query.edit();
        // Save writes the new Class3_ and MainColor_ and leaves Disable_ unchanged, while toggle
        // changes only Disable_.
        if (save)
            query.setValue("Class3_", headIn.getString("Class3_")).setValue("MainColor_", headIn.getInt("MainColor_"));
        else
            query.setValue("Disable_", "1".equals(headIn.getString("Disable_")));
        query.post();
        return true;
    }

    private static void copy(DataRow row, DataRow headIn) {
        for (String f : new String[] { "Value_", "Description_", "Group_", "ProcCode_", "PartCode_", "Unit_" })
            row.setValue(f, headIn.getString(f));
        // MainColor_ is stored as a number and the other fields as text.
        row.setValue("MainColor_", headIn.getInt("MainColor_"));
    }

    // templates with their process name, the part's Desc_, Spec_, and the template's Unit_ (the part's where it has none)
    private static MysqlQuery joined(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select t.*,p.Name_ as ProcName_,pi.Desc_,pi.Spec_,if(t.Unit_='',pi.Unit_,t.Unit_) as Unit_ from %s t", T);
        // Left joins keep templates whose process or part is missing, with empty names for them.
        query.add("left join %s p on p.CorpNo_=t.CorpNo_ and p.Code_=t.ProcCode_", "BOMProcess");
        query.add("left join %s pi on pi.CorpNo_=t.CorpNo_ and pi.Code_=t.PartCode_", "PartInfo");
        return query;
    }

    private static MysqlQuery template(IHandle handle, long uid) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", T);
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("UID_", uid).build();
        query.open();
        return query;
    }

    private static MysqlQuery group(IHandle handle, String value, String group, String class3, String color) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", G);
        // Class3_ always takes part in the match, even when it is empty.
        SqlWhere where = query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Value_", value).eq("Group_", group);
        where.eq("Class3_", class3);
        // A colour is compared only when one is given, and a non-numeric value makes parseInt
        // throw NumberFormatException.
        if (color != null && !color.isEmpty())
            where.eq("MainColor_", Integer.parseInt(color));
        where.build();
        // Opened writable because callers edit or append through this same query.
        query.open();
        return query;
    }
}
