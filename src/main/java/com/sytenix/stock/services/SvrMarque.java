/*
 * Manages part models in PartInfo. A model row keeps its attribute list as JSON in Option_, and
 * its sub items point to it through Marque_ with Classify_ 2. Each editing method loads the row
 * with part(), which throws for an unknown code, decodes the list with attrs(), changes it in
 * memory and writes it back with save(). modifyMarque also carries attribute and option renames
 * into each sub item's Option_ and Spec_. updateOption widens a model's choices to the values its
 * sub items use.
 */
package com.sytenix.stock.services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Component;

import com.sytenix.trade.services.TranBill;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.other.exception.WorkingException;

// Part models: a model (PartInfo.Classify_=1) keeps its attributes in Option_ as a JSON dataset
// (Name_, Option_ comma list, Default_); its sub items (Classify_=2, Marque_=model) keep Name_/Value_ pairs.
@Component
public class SvrMarque implements IService {

    // PartCode_, Name_, Option_, Default_
    public boolean appendMarque(IHandle handle, DataRow headIn) throws WorkingException {
        // part() runs first, so an unknown code is reported before a blank name.
        MysqlQuery part = part(handle, headIn.getString("PartCode_"));
        DataSet attrs = attrs(part);
        if (headIn.getString("Name_").isBlank())
            throw new WorkingException(Lang.as("属性名称不允许为空"));
        // locate both rejects an exact duplicate name and moves the cursor; append then adds the
        // attribute at the end.
        if (attrs.locate("Name_", headIn.getString("Name_")))
            throw new WorkingException(Lang.as("属性 %s 已存在"), headIn.getString("Name_"));
        attrs.append().setValue("Name_", headIn.getString("Name_")).setValue("Option_", headIn.getString("Option_"))
                .setValue("Default_", headIn.getString("Default_"));
        save(handle, part, attrs);
        return true;
    }

    // OldName_ located; Name_, Option_, Default_ replace it; DeleteOption drops a choice, ModifyOption "old；new" renames one
    public boolean modifyMarque(IHandle handle, DataRow headIn) throws WorkingException {
        MysqlQuery part = part(handle, headIn.getString("PartCode_"));
        DataSet attrs = attrs(part);
        if (!attrs.locate("Name_", headIn.getString("OldName_")))
            throw new WorkingException(Lang.as("没有找到属性为【%s】的记录，请核查！"), headIn.getString("OldName_"));
        // Option_ is split on commas and empty pieces are dropped, so "red,,blue" gives [red,
        // blue].
        List<String> options = new ArrayList<>(Arrays.asList(headIn.getString("Option_").split(",")));
        options.removeIf(String::isBlank);
        // Only the first equal entry is removed; a DeleteOption that is not in the list changes
        // nothing.
        options.remove(headIn.getString("DeleteOption"));
        // Both the plain semicolon and the full-width one separate old from new, as in
        // "red；crimson". Any other shape, or an old choice not in the list, is ignored; "red；"
        // splits to one part.
        String[] change = headIn.getString("ModifyOption").split("[;；]");
        boolean renamed = change.length == 2 && options.contains(change[0]);
        if (renamed)
            options.set(options.indexOf(change[0]), change[1]);
        // A default that is no longer a choice is cleared. With choices red,blue, Default_ red and
        // ModifyOption "red；crimson", def becomes "" unless the caller also sends crimson.
        String def = headIn.getString("Default_");
        if (!options.contains(def))
            def = "";
        // The cursor still rests on the attribute located above, so these values overwrite it in
        // place.
        attrs.setValue("Name_", headIn.getString("Name_")).setValue("Option_", String.join(",", options)).setValue("Default_", def);
        save(handle, part, attrs);
        String oldName = headIn.getString("OldName_"), name = headIn.getString("Name_");
        if (!oldName.equals(name) || renamed) { // a renamed attribute or option is renamed in its sub items' Name_/Value_ and Spec_ too
            MysqlQuery items = subItems(handle, headIn.getString("PartCode_"));
            // fetch moves through the sub items one at a time, so each edit and post applies to
            // the current item.
            while (items.fetch()) {
                DataSet values = new DataSet();
                if (items.current().hasValue("Option_"))
                    values.setJson(items.getString("Option_"));
                // Sub items that never set this attribute are left as they are.
                if (!values.locate("Name_", oldName))
                    continue;
                String oldValue = values.getString("Value_");
                String value = renamed && oldValue.equals(change[0]) ? change[1] : oldValue;
                // An item whose name and value would both stay the same is not rewritten, for
                // example when an option rename does not touch its value.
                if (oldName.equals(name) && value.equals(oldValue))
                    continue;
                values.setValue("Name_", name).setValue("Value_", value);
                // Spec_ is a full-width-comma list of "name：value" items, and any item starting
                // with the old name is rebuilt. Renaming Color to Shade and red to crimson turns
                // "Color：red，Size：L" into "Shade：crimson，Size：L".
                List<String> spec = new ArrayList<>(Arrays.asList(items.getString("Spec_").split("，")));
                spec.replaceAll(item -> item.startsWith(oldName + "：") ? name + "：" + value : item);
                items.edit().setValue("Option_", values.json()).setValue("Spec_", String.join("，", spec));
                TranBill.stamp(handle, items.current(), false);
                items.post();
            }
        }
        return true;
    }

    /**
     * Only the model's list loses the attribute; sub items keep any values they stored under that
     * name.
     */
    public boolean deleteMarque(IHandle handle, DataRow headIn) throws WorkingException {
        MysqlQuery part = part(handle, headIn.getString("PartCode_"));
        DataSet attrs = attrs(part);
        if (!attrs.locate("Name_", headIn.getString("Name_")))
            throw new WorkingException(Lang.as("没有找到属性为【%s】的记录，请核查！"), headIn.getString("Name_"));
        attrs.delete();
        save(handle, part, attrs);
        return true;
    }

    // head Code_, Desc_ of the model; records: its sub items
    public DataSet getSubItem(IHandle handle, DataRow headIn) throws WorkingException {
        // part() throws for an unknown model before its sub items are read; the model's Code_ and
        // Desc_ go into the result's head.
        MysqlQuery part = part(handle, headIn.getString("Marque_"));
        MysqlQuery query = subItems(handle, headIn.getString("Marque_"));
        query.disableStorage();
        query.head().setValue("Code_", part.getString("Code_")).setValue("Desc_", part.getString("Desc_"));
        return query.setOk();
    }

    // the models the part can join: Code_, Desc_, Spec_, Marque_
    public DataSet searchPartCode(IHandle handle, DataRow headIn) {
        // Lists models (Classify_ 1, Used_ below 2) other than the part itself, so a part is never
        // offered as its own model; Marque_ repeats Code_.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_,Desc_,Spec_,Code_ as Marque_ from %s", "PartInfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Classify_", 1).lt("Used_", 2)
                .neq("Code_", headIn.getString("PartCode_")).build();
        query.add("order by Code_");
        query.openReadonly();
        return query.setOk();
    }

    // PartCode_ joins Marque_ as Classify_ (Marque_ empty: leaves its model); Desc_, Spec_, Option_ when given
    public boolean updateMarque(IHandle handle, DataRow headIn) throws WorkingException {
        MysqlQuery part = part(handle, headIn.getString("PartCode_"));
        if (headIn.hasValue("Marque_")) // classify 0 (back to an ordinary part) names no model
            part(handle, headIn.getString("Marque_"));
        // Classify_ comes from the caller, so the same call both joins a model and leaves one.
        part.edit().setValue("Marque_", headIn.getString("Marque_")).setValue("Classify_", headIn.getInt("Classify_"));
        // Only fields present in the head are written; absent ones keep their stored values.
        for (String f : new String[] { "Desc_", "Spec_", "Option_" })
            if (headIn.exists(f))
                part.setValue(f, headIn.getString(f));
        TranBill.stamp(handle, part.current(), false);
        part.post();
        return true;
    }

    /**
     * Turns the part into a sub item (Classify_ 2) of Marque_, writing Marque_ as given without
     * reading the model.
     */
    public boolean updateClassifyToMarque(IHandle handle, DataRow headIn) throws WorkingException {
        MysqlQuery part = part(handle, headIn.getString("PartCode_"));
        part.edit().setValue("Marque_", headIn.getString("Marque_")).setValue("Classify_", 2);
        TranBill.stamp(handle, part.current(), false);
        part.post();
        return true;
    }

    // Code_ (model): the model's attributes take in every Name_/Value_ its sub items use (after an import of sub items)
    public boolean updateOption(IHandle handle, DataRow headIn) throws WorkingException {
        // The model's list only grows: missing names are appended with an empty Default_, and new
        // values are added as choices in sub item code order. With Color:red and sub items
        // Color=red, Color=blue and Size=L, the list becomes Color:red,blue and Size:L.
        MysqlQuery part = part(handle, headIn.getString("Code_"));
        DataSet attrs = attrs(part);
        for (DataRow item : subItems(handle, headIn.getString("Code_"))) {
            DataSet values = new DataSet();
            if (item.hasValue("Option_"))
                values.setJson(item.getString("Option_"));
            for (DataRow value : values) {
                if (!attrs.locate("Name_", value.getString("Name_")))
                    attrs.append().setValue("Name_", value.getString("Name_")).setValue("Option_", "").setValue("Default_", "");
                // After locate or append the cursor is on this value's attribute, so the choice
                // list read and written here is that attribute's.
                List<String> options = new ArrayList<>(Arrays.asList(attrs.getString("Option_").split(",")));
                options.removeIf(String::isBlank);
                if (!options.contains(value.getString("Value_")))
                    options.add(value.getString("Value_"));
                attrs.setValue("Option_", String.join(",", options));
            }
        }
        save(handle, part, attrs);
        return true;
    }

    /**
     * Opens the corp's row for code as editable and throws when there is none; callers rely on the
     * cursor resting on that row.
     */
    private static MysqlQuery part(IHandle handle, String code) throws WorkingException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "PartInfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", code).build();
        query.open();
        if (query.eof())
            throw new WorkingException(Lang.as("商品编号 %s 不存在"), code);
        return query;
    }

    /**
     * Ordering by Code_ fixes the order in which updateOption adds choices.
     */
    private static MysqlQuery subItems(IHandle handle, String marque) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "PartInfo");
        SqlWhere where = query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Marque_", marque).eq("Classify_", 2);
        where.build();
        query.add("order by Code_");
        query.open();
        return query;
    }

    private static DataSet attrs(MysqlQuery part) {
        DataSet attrs = new DataSet();
        // A missing or empty Option_ gives an empty list instead of a parse.
        if (part.current().hasValue("Option_"))
            attrs.setJson(part.getString("Option_"));
        return attrs;
    }

    /**
     * Rewrites the whole list as JSON; part must still be on the row part() opened.
     */
    private static void save(IHandle handle, MysqlQuery part, DataSet attrs) {
        part.edit().setValue("Option_", attrs.json());
        TranBill.stamp(handle, part.current(), false);
        part.post();
    }
}
