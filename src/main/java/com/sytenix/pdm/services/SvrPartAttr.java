/*
 * Reads and writes per-part values of the extension attributes defined for a part class in the
 * company's industry. search and getPartAttrData find the industry from the cached company info,
 * join class_attr to PartClass by industry and class name, and left join part_attr so attributes
 * without a stored value still appear. save and importExcel write part_attr one part and attribute
 * at a time: an empty value deletes the stored row, and a non-empty value inserts or edits it.
 * Only save pushes its inserts and updates through PushMallB2C. Request values are passed through
 * escapeSql before being formatted into SQL text.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.OurInfoEntity;
import site.diteng.common.admin.other.CorpNotFindException;
import site.diteng.common.admin.other.PushMallB2C;
import site.diteng.common.admin.services.cache.OurInfoList;

@Description("商品属性设置")
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class SvrPartAttr extends CustomService {

    @Autowired
    private OurInfoList ourInfoList;

    /**
     * Returns one row per attribute of the class, with its name, code and this part's value;
     * Value_ is null where the part has no part_attr row.
     */
    public boolean search() throws CorpNotFindException {
        DataRow headIn = dataIn().head();
        String partCode = headIn.getString("PartCode_");
        String class1 = headIn.getString("Class1_");

        // Throws CorpNotFindException when the current corporation has no cached entry; the
        // industry limits PartClass to the company's industry, and the class is matched by name,
        // not by code.
        OurInfoEntity info = ourInfoList.get(getCorpNo()).orElseThrow(() -> new CorpNotFindException(getCorpNo()));
        String industry = info.getIndustry_();

        MysqlQuery attr = new MysqlQuery(this);
        attr.add("select ca.Name_,ca.Code_,pa.Value_ from %s as ca", "class_attr");
        attr.add("inner join %s as pc on pc.Code_=ca.ClassCode_", "PartClass");
        // The part and corporation filters sit in the join condition rather than the where clause;
        // moving them to where would drop every attribute that has no value for this part.
        attr.add("left join %s as pa on pa.AttrCode_=ca.Code_ and pa.PartCode_='%s' and pa.CorpNo_='%s'", "part_attr",
                escapeSql(partCode), getCorpNo());
        attr.add("where pc.Industry_='%s' and pc.Name_='%s'", escapeSql(industry), escapeSql(class1));
        attr.open();

        dataOut().appendDataSet(attr);
        return true;
    }

    /**
     * Builds a pivot with one output row per part of the class and one extra column per attribute
     * code holding that part's value, plus head value "set" listing the class's attributes.
     */
    public boolean getPartAttrData() throws CorpNotFindException {
        // 有哪些属性
        DataRow headIn = dataIn().head();
        String class1 = headIn.getString("Class1_");

        OurInfoEntity info = ourInfoList.get(getCorpNo()).orElseThrow(() -> new CorpNotFindException(getCorpNo()));
        String industry = info.getIndustry_();

        // 所有商品
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Code_,Desc_,Spec_ from %s", "PartInfo");
        ds.add("where CorpNo_='%s' and Class1_='%s'", getCorpNo(), escapeSql(class1));
        ds.open();
        // The part rows stay in dataOut, so ds can be cleared and reused for the attribute query.
        DataSet dataOut = dataOut().appendDataSet(ds);
        ds.clear();

        // 待更新的商品属性
        ds.add("select ca.Code_,ca.Name_,pa.Value_,pa.PartCode_ from %s ca", "class_attr");
        ds.add("inner join %s pc on pc.Industry_='%s' and pc.Name_='%s' and pc.Code_=ca.ClassCode_", "PartClass",
                escapeSql(industry), escapeSql(class1));
        // part_attr is joined for the whole corporation, so each attribute yields one row per part
        // that has a value, or a single row with a null PartCode_ when no part has one.
        ds.add("left join %s pa on pa.CorpNo_='%s' and pa.AttrCode_=ca.Code_", "part_attr", getCorpNo());
        // This order decides the order in which attributes first enter the LinkedHashSet, and so
        // the order of entries in "set".
        ds.add("order by pa.PartCode_ desc,ca.Code_");
        ds.open();

        // 有效属性集合
        Set<String> set = new LinkedHashSet<>();

        while (ds.fetch()) {
            String partCode = ds.getString("PartCode_");
            String attrCode = ds.getString("Code_");
            String name = ds.getString("Name_");
            // Rows whose part is not in dataOut, including null PartCode_ rows, set no value but
            // still add their attribute to the set; e.g. part P1 with attribute A1 "Color" = "Red"
            // sets column A1 of row P1 to "Red".
            if (dataOut.locate("Code_", partCode)) {
                dataOut.setValue(attrCode, ds.getString("Value_"));
            }

            // Entries are code and name joined by a backtick, e.g. "A1`Color"; the set drops the
            // repeats caused by one row per part while keeping first-seen order.
            if (!Utils.isEmpty(attrCode)) {
                set.add(attrCode + "`" + name);
            }
        }

        dataOut().head().setValue("set", set);
        return true;
    }

    /**
     * Each input row names a part, an attribute and a value. Inserts stamp creator and updater,
     * while edits stamp the updater only. Deletions are not pushed to PushMallB2C.
     */
    public boolean save() {
        DataSet dataIn = this.dataIn();
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_");
            String attrCode = dataIn.getString("AttrCode_");
            String value = dataIn.getString("Value_");
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select UID_,CorpNo_,PartCode_,AttrCode_,Value_,AppUser_,AppDate_,UpdateUser_,UpdateDate_ from %s", "part_attr");
            ds.add("where CorpNo_='%s'", this.getCorpNo());
            ds.add("and PartCode_='%s'", escapeSql(partCode));
            ds.add("and AttrCode_='%s'", escapeSql(attrCode));
            ds.open();
            if (Utils.isEmpty(value)) {
                if (!ds.eof()) {
                    ds.delete();
                }
            } else {
                if (ds.eof()) {
                    ds.append();
                    ds.setValue("CorpNo_", getCorpNo());
                    ds.setValue("PartCode_", partCode);
                    ds.setValue("AttrCode_", attrCode);
                    ds.setValue("AppUser_", getUserCode());
                    ds.setValue("AppDate_", new Datetime());
                    ds.setValue("Value_", value);
                    ds.setValue("UpdateUser_", getUserCode());
                    ds.setValue("UpdateDate_", new Datetime());
                    ds.post();
                    PushMallB2C.appendPartAttr(this.getSession(), ds.current());
                } else {
                    ds.edit();
                    ds.setValue("Value_", value);
                    ds.setValue("UpdateUser_", getUserCode());
                    ds.setValue("UpdateDate_", new Datetime());
                    ds.post();
                    PushMallB2C.updatePartAttr(this.getSession(), ds.current());
                }

            }
        }
        return true;
    }

    /**
     * Input rows carry the part code in Code_ and one column per attribute code, the same shape
     * getPartAttrData returns. Each part runs one select per class attribute, so the cost is parts
     * times attributes queries.
     */
    public boolean importExcel() throws CorpNotFindException {
        DataSet dataIn = this.dataIn();
        DataRow headIn = this.dataIn().head();
        String class1 = headIn.getString("Class1_");

        OurInfoEntity info = ourInfoList.get(getCorpNo()).orElseThrow(() -> new CorpNotFindException(getCorpNo()));
        String industry = info.getIndustry_();

        //扩展属性目录
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select ca.Code_ from %s ca", "class_attr");
        ds.add("inner join %s pc on pc.Industry_='%s' and pc.Name_='%s' and pc.Code_=ca.ClassCode_", "PartClass",
                escapeSql(industry), escapeSql(class1));
        ds.add("order by ca.Code_");
        ds.open();

        MysqlQuery cdsTmp = new MysqlQuery(this);
        // first() rewinds before fetching, and the inner loop rewinds ds for every part so each
        // part is checked against all class attributes.
        for(dataIn.first(); dataIn.fetch();){
            String partCode = dataIn.getString("Code_");
            for(ds.first(); ds.fetch();){
                String attrCode = ds.getString("Code_");
                String value = dataIn.getString(attrCode);

                // One query object serves every part and attribute pair, so it is cleared before
                // each select is built.
                cdsTmp.clear();
                cdsTmp.add("select * from %s", "part_attr");
                cdsTmp.add("where CorpNo_='%s' and PartCode_='%s' and AttrCode_='%s'", getCorpNo(), escapeSql(partCode),
                        escapeSql(attrCode));
                cdsTmp.open();

                if (Utils.isEmpty(value)) {
                    if (!cdsTmp.eof()) {
                        cdsTmp.delete();
                    }
                } else {
                    if (cdsTmp.eof()) {
                        cdsTmp.append();
                        cdsTmp.setValue("CorpNo_", getCorpNo());
                        cdsTmp.setValue("PartCode_", partCode);
                        cdsTmp.setValue("AttrCode_", attrCode);
                        cdsTmp.setValue("AppUser_", getUserCode());
                        cdsTmp.setValue("AppDate_", new Datetime());
                    } else {
                        cdsTmp.edit();
                    }
                    cdsTmp.setValue("Value_", value);
                    cdsTmp.setValue("UpdateUser_", getUserCode());
                    cdsTmp.setValue("UpdateDate_", new Datetime());
                    cdsTmp.post();
                }
            }
        }

        return true;
    }

    /**
     * Doubles backslashes, then single quotes, e.g. O'Brien\x becomes O''Brien\\x; null stays
     * null, which String.format writes into the SQL as the text null.
     */
    private static String escapeSql(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
