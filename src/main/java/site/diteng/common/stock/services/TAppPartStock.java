/*
 * Spring prototype service over the PartInfo and PartStock tables, with lookups in supinfo,
 * cusinfo, PartAreaD and PriceChange. Query methods read dataIn's head (and sometimes its
 * records), build a company-scoped SqlWhere, open a read-only MysqlQuery and append the rows to
 * dataOut. Write methods open editable queries, stamp user and time and post. Append creates the
 * PartInfo row, an EAN-13 internal barcode and a zero-stock PartStock row, and every modify path
 * funnels through modifyRow, which also logs price changes and mirrors safety and opening stock
 * into PartStock.
 */
package site.diteng.common.stock.services;

import java.util.Arrays;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.admin.utils.PyIme;
import site.diteng.common.crm.entity.CusInfoEntity.OutUPLevelEnum;
import site.diteng.common.pdm.utils.PdmTools;

// 商品库存资料的公用功能（服务 TAppPartStock）
@Component
@Scope("prototype")
public class TAppPartStock extends CustomService {
    // 查询条件（可直接并入 SQL）：每个字都须出现在料号、品名或规格中
    public static String AddSearch(String alias, String text) {
        // Starting with 1=1 keeps the result a valid condition even with no words; e.g. alias pi
        // and text "red  bolt" gives (1=1 and (pi.Code_ like '%red%' or ...) and (... '%bolt%'
        // ...)).
        StringBuilder sb = new StringBuilder("(1=1");
        // Null text counts as empty; splitting the trimmed text on runs of whitespace avoids empty
        // middle words, and the isEmpty check covers blank text, which splits into a single empty
        // word.
        for (String word : (text == null ? "" : text).trim().split("\\s+")) {
            if (word.isEmpty())
                continue;
            // Each word goes through Utils.safeString and is then formatted into the SQL text
            // itself rather than bound as a parameter.
            String v = Utils.safeString(word);
            // %1$s repeats the alias for all three columns, and %% yields a literal percent, so
            // each word becomes a contains-match.
            sb.append(String.format(" and (%1$s.Code_ like '%%%2$s%%' or %1$s.Desc_ like '%%%2$s%%' or %1$s.Spec_ like '%%%2$s%%')",
                    alias, v));
        }
        return sb.append(")").toString();
    }

    // 型号商品的售价区间：取其子项 OutUP_ 的最低、最高值
    public static void updateMarqueRangePrice(IHandle handle, String marque) {
        MysqlQuery range = new MysqlQuery(handle);
        range.add("select min(OutUP_) as Min_, max(OutUP_) as Max_ from %s", "PartInfo");
        // Child parts are those whose Marque_ is this code but whose own Code_ differs, so the
        // model row is left out of its own range.
        range.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Marque_", marque).neq("Code_", marque).build();
        range.openReadonly();
        MysqlQuery part = new MysqlQuery(handle);
        part.add("select * from %s", "PartInfo");
        part.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", marque).build();
        part.open();
        // Nothing is written when the model part itself does not exist; the aggregate query is
        // read without a fetch because it returns one row.
        if (!part.eof()) {
            part.edit();
            part.setValue("MinOutUP_", range.getDouble("Min_"));
            part.setValue("MaxOutUP_", range.getDouble("Max_"));
            part.post();
        }
    }

    // 品牌的商品分类清单（s_part_class_brand），没有则加入
    public static void updateMongoPartClass(IHandle handle, String brand, String class1, String class2,
            String class3) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "s_part_class_brand");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Brand_", brand).eq("Class1_", class1)
                .eq("Class2_", class2).eq("Class3_", class3).build();
        ds.open();
        // Only inserts: an existing brand and class1/class2/class3 combination for this company is
        // left as it is, so repeated calls add no duplicates.
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", handle.getCorpNo());
            ds.setValue("Brand_", brand);
            ds.setValue("Class1_", class1);
            ds.setValue("Class2_", class2);
            ds.setValue("Class3_", class3);
            ds.post();
        }
    }

    // 商品销售排序（partsalessort）：新商品排在最后
    public static void updatePartSalesSort(IHandle handle, String partCode, int salesStatus) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "partsalessort");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).build();
        ds.open();
        // Every sort row of the company is loaded and searched in memory with locate.
        if (ds.locate("PartCode_", partCode))
            ds.edit();
        else {
            // A new part gets one more than the highest It_; e.g. existing 1, 2 and 5 give 6, and
            // an empty table gives 1.
            int it = 0;
            for (DataRow row : ds.records())
                it = Math.max(it, row.getInt("It_"));
            ds.append();
            ds.setValue("CorpNo_", handle.getCorpNo());
            ds.setValue("PartCode_", partCode);
            ds.setValue("It_", it + 1);
        }
        // SalesStatus_ is written both for an existing row and for the newly appended one.
        ds.setValue("SalesStatus_", salesStatus);
        ds.post();
    }

    // 待审核的商品（Audit_ 或查询条件指定的审核状态）
    public DataSet getPartAuditList(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_,Desc_,Spec_,Unit_,Brand_,Class1_,Class2_,Class3_,Classify_,Audit_ from %s", "PartInfo");
        // Audit_ defaults to 0 when headIn lacks it, so with no filter the list shows parts whose
        // Audit_ is 0.
        var where = query.addWhere().eq("CorpNo_", handle.getCorpNo())
                .eq("Audit_", headIn.hasValue("Audit_") ? headIn.getInt("Audit_") : 0);
        // SearchText_ and Desc_ each add a like on Desc_, so sending both narrows by both.
        if (headIn.hasValue("SearchText_"))
            where.like("Desc_", headIn.getString("SearchText_"));
        for (String f : List.of("Desc_", "Spec_")) // the page's filters
            if (headIn.hasValue(f))
                where.like(f, headIn.getString(f));
        for (String f : List.of("Brand_", "Classify_"))
            if (headIn.hasValue(f))
                where.eq(f, headIn.getString(f));
        if (headIn.hasValue("PartClass_")) { // 商品类别：大类->中类->小类
            // e.g. "Tools->Hand" filters Class1_ and Class2_ and leaves Class3_ open; a value
            // without "->" filters on Class1_ only.
            String[] partClass = headIn.getString("PartClass_").split("->");
            if (partClass.length > 0)
                where.eq("Class1_", partClass[0]);
            if (partClass.length > 1)
                where.eq("Class2_", partClass[1]);
            if (partClass.length > 2)
                where.eq("Class3_", partClass[2]);
        }
        // The range runs from the start of StartDate_'s day to the end of EndDate_'s day; EndDate_
        // is read only when StartDate_ is present.
        if (headIn.hasValue("StartDate_"))
            where.between("AppDate_", headIn.getFastDate("StartDate_").toDayStart(), headIn.getFastDate("EndDate_").toDayEnd());
        where.build();
        if (headIn.hasValue("MaxRecord_"))
            query.setMaximum(headIn.getInt("MaxRecord_"));
        query.openReadonly();
        // The query itself, marked ok, is returned as the result DataSet.
        return query.setOk();
    }

    // 把 dataIn 各笔 Code_ 的审核状态改为单头的 Audit_
    public DataSet updatePartAuditList(IHandle handle, DataSet dataIn) {
        // Codes are collected from every record; an empty dataIn returns an ok empty set without
        // touching the database.
        List<String> codes = dataIn.records().stream().map(row -> row.getString("Code_")).toList();
        if (codes.isEmpty())
            return new DataSet().setOk();
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "PartInfo");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).in("Code_", codes).build();
        ds.open();
        // Every matched part gets the same head Audit_; codes not found for this company are
        // skipped.
        while (ds.fetch()) {
            ds.edit();
            ds.setValue("Audit_", dataIn.head().getInt("Audit_"));
            ds.post();
        }
        return new DataSet().setOk();
    }

    // 条码列印资料：单头 Code_（多个以逗号分隔）各商品的品名规格与条码；Barcode_ 按 Type_：idCode1 内部条码，
    // idCode3 外箱条码，其它商品条码（没有时用系统产生的内部条码，两者同样有效）；外箱条码没有时用商品条码
    public boolean printBarCodePDF() throws DataValidateException {
        DataRow headIn = dataIn().head();
        // Code_ is split on commas without trimming, so "A,B" finds A and B, but "A, B" looks for
        // " B".
        List<String> codes = List.of(headIn.getString("Code_").split(","));
        MysqlQuery query = new MysqlQuery(this);
        query.add("select Code_ as PartCode_,Code_,Desc_,Spec_,Unit_,Barcode_,OldBarcode_,IDCode_,BoxCode_,BoxNum_,ListUP_ from %s",
                "PartInfo");
        query.addWhere().eq("CorpNo_", getCorpNo()).in("Code_", codes).build();
        query.openReadonly();
        // Stops only when none of the codes exist; codes missing alongside found ones are simply
        // absent from the output.
        DataValidateException.stopRun(String.format(Lang.as("商品 %s 不存在"), headIn.getString("Code_")), query.eof());
        DataSet out = dataOut();
        String type = headIn.getString("Type_");
        for (DataRow row : query.records()) {
            // Each output row starts as a copy of the part, including PartCode_, which is Code_
            // under another name; BoxCode_ and Barcode_ are then overwritten.
            out.append().current().copyValues(row);
            // Fallback chain: Barcode_ falls back to IDCode_, and BoxCode_ falls back to that
            // result; e.g. with neither Barcode_ nor BoxCode_, Type_ idCode3 prints IDCode_.
            String barcode = row.hasValue("Barcode_") ? row.getString("Barcode_") : row.getString("IDCode_");
            String boxCode = row.hasValue("BoxCode_") ? row.getString("BoxCode_") : barcode;
            out.setValue("BoxCode_", boxCode);
            // idCode1 prints IDCode_ even when Barcode_ is set; any other Type_, including none,
            // prints the barcode fallback.
            out.setValue("Barcode_", "idCode1".equals(type) ? row.getString("IDCode_") : "idCode3".equals(type) ? boxCode : barcode);
        }
        return true;
    }

    /**
     * The left join keeps parts that have no PartStock row, whose stock columns are then empty.
     * Append and download use the read-only form; delete opens it editable.
     */
    private MysqlQuery openPart(String code, boolean readonly) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select pi.*,ps.Stock_,ps.AvaiStock_,ps.PurNum_,ps.OrdNum_,ps.PlanNum_,ps.InitStock_ from %s pi", "PartInfo");
        query.add("left join %s ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_", "PartStock");
        query.addWhere().eq("pi.CorpNo_", getCorpNo()).eq("pi.Code_", code).build();
        if (readonly)
            query.openReadonly();
        else
            query.open();
        return query;
    }

    // 商品资料与库存（单头 Code_），找不到时为空；无 Code_ 时按单头条件查询商品清单，前面加上 ObjType_ 的下级类别（IsType_）
    public boolean download() {
        // Without Code_ the call becomes a list query over the same head.
        if (!dataIn().head().hasValue("Code_"))
            return downloadList(dataIn().head());
        String code = dataIn().head().getString("Code_");
        MysqlQuery query = openPart(code, true);
        if (query.eof())
            return true; // 找不到：空结果（调用方看 eof）
        // The found row is both copied into the head and appended as a record, so callers can read
        // it from either place.
        dataOut().head().copyValues(query.current());
        dataOut().appendDataSet(query);
        // setValue acts on dataOut's current record, the one just appended.
        dataOut().setValue("OriUP_", query.getDouble("ListUP_")); // 选购单价：零售价
        return true;
    }

    private boolean downloadList(DataRow headIn) {
        String objType = headIn.getString("ObjType_");
        // When ObjType_ is set, PdmTools adds its rows to dataOut first, so the part rows follow
        // them.
        if (!objType.isEmpty())
            PdmTools.getObjTypeList(this, dataOut(), objType, "Desc_");
        MysqlQuery query = new MysqlQuery(this);
        query.add("select pi.*,ps.Stock_,ps.AvaiStock_,ps.InitStock_,si.ShortName_ as SupName_ from %s pi", "PartInfo");
        query.add("left join %s ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_", "PartStock");
        query.add("left join %s si on si.CorpNo_=pi.CorpNo_ and si.Code_=pi.SupCode_", "supinfo");
        // setDataRow binds headIn, and the single-argument eq calls in the loop take their values
        // from it.
        var where = query.addWhere().setDataRow(headIn).eq("pi.CorpNo_", getCorpNo());
        for (String field : new String[] { "Brand_", "Class1_", "Class2_", "Class3_", "CWCode_", "SupCode_",
                "SalesStatus_", "PartSource_", "AllowDiscount_", "Marque_", "DefaultCW_" })
            where.eq("pi." + field);
        where.like("pi.Desc_").like("pi.Spec_");
        if (headIn.hasValue("PushMonth_")) // 上市年月
            where.eq("pi.PushMonth_", headIn.getInt("PushMonth_"));
        if (headIn.hasValue("InUP_")) // 商品进价
            where.eq("pi.InUP_", headIn.getDouble("InUP_"));
        if (headIn.hasValue("WHCode_")) // 默认仓别
            where.eq("pi.CWCode_", headIn.getString("WHCode_"));
        // Without Used_, parts whose Used_ is 2 are excluded, while a null Used_ still passes.
        if (headIn.hasValue("Used_"))
            where.eq("pi.Used_", headIn.getInt("Used_"));
        else
            where.AND().neq("pi.Used_", 2).or().isNull("pi.Used_", true);
        if (headIn.getBoolean("PartViewTop_"))
            where.eq("pi.PartViewTop_", 1);
        if (headIn.getBoolean("LowerShelf_"))
            where.eq("pi.LowerShelf_", true);
        if (headIn.hasValue("Assortment"))
            where.eq("pi.Classify_", headIn.getInt("Assortment"));
        // FileNum_ above 0 asks for parts with files, and FileNum_ of 0 or below asks for parts
        // without, with null counted as none; without FileNum_ there is no file filter.
        if (headIn.hasValue("FileNum_") && headIn.getInt("FileNum_") > 0)
            where.gt("pi.FileNum_", 0);
        else if (headIn.hasValue("FileNum_"))
            where.AND().eq("pi.FileNum_", 0).or().isNull("pi.FileNum_", true);
        // Only an ObjType_ longer than four characters narrows the parts, through a like with
        // LinkOptionEnum.Right; a shorter one only adds the type rows.
        if (objType.length() > 4)
            where.like("pi.ObjType_", objType, SqlWhere.LinkOptionEnum.Right);
        // Any value of Stock_ means non-zero stock only; the value itself is never compared.
        if (headIn.hasValue("Stock_")) // the catalogue sends 0, the pickers' check box true
            where.neq("ps.Stock_", 0);
        where.between("pi.ListUP_", headIn.getValue("ListUP_From"), headIn.getValue("ListUP_To"))
                .between("pi.OutUP2_", headIn.getValue("OutUP2_From"), headIn.getValue("OutUP2_To"))
                .between("ps.Stock_", headIn.getValue("Stock_From"), headIn.getValue("Stock_To"))
                .between("date(pi.AppDate_)", headIn.getValue("AppDateFrom_"), headIn.getValue("AppDateTo_"))
                .between("date(pi.UpdateDate_)", headIn.getValue("UpdateDateFrom_"), headIn.getValue("UpdateDateTo_"));
        // Every word has to match at least one of Code_, Desc_ or Spec_; e.g. "bolt m8" needs both
        // words, each in any of the three columns.
        for (String word : headIn.getString("SearchText_").trim().split("\\s+"))
            if (!word.isEmpty())
                where.AND().like("pi.Code_", word).or().like("pi.Desc_", word).or().like("pi.Spec_", word);
        where.build();
        query.add("order by pi.Code_");
        // Capped at 500 rows unless MaxRecord_ is given.
        query.setMaximum(headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : 500);
        query.openReadonly();
        dataOut().appendDataSet(query);
        // Rows with IsType_ set keep no OriUP_; part rows get the retail price as their starting
        // unit price.
        for (DataRow row : dataOut().records())
            if (!row.getBoolean("IsType_"))
                row.setValue("OriUP_", row.getDouble("ListUP_")); // 选购单价：零售价
        return true;
    }

    // 商品图片维护：FileNum_ 0 全部、1 有图片、2 无图片；Classify_ 型号类别；SearchText_ 料号、品名或规格
    public boolean searchPartImageTOSS() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select Code_,Desc_,Spec_,Unit_,FileNum_,Classify_ from %s", "PartInfo");
        var where = query.addWhere().setDataRow(headIn).eq("CorpNo_", getCorpNo()).eq("Brand_").eq("Class1_")
                .eq("Class2_").eq("Class3_").eq("Classify_");
        // A FileNum_ of 0, or any value other than 1 and 2, applies no file filter.
        if (headIn.getInt("FileNum_") == 1)
            where.gt("FileNum_", 0);
        else if (headIn.getInt("FileNum_") == 2)
            where.AND().eq("FileNum_", 0).or().isNull("FileNum_", true);
        for (String word : headIn.getString("SearchText_").trim().split("\\s+"))
            if (!word.isEmpty())
                where.AND().like("Code_", word).or().like("Desc_", word).or().like("Spec_", word);
        where.build();
        query.add("order by Code_");
        query.setMaximum(headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : 500);
        query.openReadonly();
        dataOut().appendDataSet(query);
        return true;
    }

    // 品牌的商品条码：Brand_，可选 Class1_～Class3_、SearchText_（料号、品名、规格或条码）
    public boolean download_PartInfoForBrand() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select Code_,Class1_,Class2_,Class3_,Desc_,Spec_,Unit_,IDCode_,BoxCode_,Barcode_,OldBarcode_,ListUP_");
        query.add("from %s", "PartInfo");
        var where = query.addWhere().setDataRow(headIn).eq("CorpNo_", getCorpNo()).eq("Brand_", headIn.getString("Brand_"))
                .eq("Class1_").eq("Class2_").eq("Class3_");
        // Unlike the other searches, the whole trimmed text is one pattern that is also matched
        // against Barcode_, so "red bolt" has to appear as one phrase.
        String text = headIn.getString("SearchText_").trim();
        if (!text.isEmpty())
            where.AND().like("Code_", text).or().like("Desc_", text).or().like("Spec_", text).or().like("Barcode_", text);
        where.build();
        query.add("order by Class1_,Class2_,Class3_,Code_");
        // No row limit is set here.
        query.openReadonly();
        dataOut().appendDataSet(query);
        return true;
    }

    public boolean getOneInfo() {
        // Same result as download.
        return download();
    }

    // 选购：单头 PartCode_ 的商品资料（无 PartCode_ 时按条件查询），标准价 GoodUP_ 与单价 OriUP_ 取售价类别 PriceType_
    // （0 出厂价、1 批发价、2 零售价、3 会员价；不传时零售价）的售价，折数 Discount_ 为 1
    public boolean SelectProduct() {
        DataRow headIn = dataIn().head();
        // PartCode_ is copied into Code_ so that download reads the same head; an empty PartCode_
        // therefore leads to the list query.
        headIn.setValue("Code_", headIn.getString("PartCode_"));
        download();
        // PriceType_ must be a valid ordinal of OutUPLevelEnum, and the name of that constant is
        // used as the price column; without PriceType_ the column is ListUP_.
        String field = headIn.exists("PriceType_") ? OutUPLevelEnum.values()[headIn.getInt("PriceType_")].name() : "ListUP_";
        for (DataRow row : dataOut().records()) {
            // Type rows from the list query are skipped and get no prices.
            if (row.getBoolean("IsType_"))
                continue;
            row.setValue("GoodUP_", row.getDouble(field));
            row.setValue("Discount_", 1);
            row.setValue("OriUP_", row.getDouble(field));
        }
        return true;
    }

    // 查询商品：SearchText_ 的每个字须出现在料号、品名或规格中，Brand_、Class1_ 可选
    public boolean SearchPart() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select pi.*,ps.Stock_ from %s pi", "PartInfo");
        query.add("left join %s ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_", "PartStock");
        var where = query.addWhere().eq("pi.CorpNo_", getCorpNo());
        // Only Code_, Brand_ and Class1_ filter exactly, each only when present.
        for (String field : new String[] { "Code_", "Brand_", "Class1_" })
            if (headIn.hasValue(field))
                where.eq("pi." + field, headIn.getString(field));
        for (String word : headIn.getString("SearchText_").trim().split("\\s+"))
            if (!word.isEmpty())
                where.AND().like("pi.Code_", word).or().like("pi.Desc_", word).or().like("pi.Spec_", word);
        where.build();
        query.setMaximum(headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : 500);
        query.openReadonly();
        dataOut().appendDataSet(query);
        return true;
    }

    // 商品的区域专卖设置（单头 PartCode_），附客户简称
    public boolean SearchPartArea() {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select pa.*,ci.ShortName_ as CusName_ from %s pa", "PartAreaD");
        // Customers without a cusinfo row still appear, with an empty CusName_.
        query.add("left join %s ci on ci.CorpNo_=pa.CorpNo_ and ci.Code_=pa.CusCode_", "cusinfo");
        query.addWhere().eq("pa.CorpNo_", getCorpNo()).eq("pa.PartCode_", dataIn().head().getString("PartCode_")).build();
        query.openReadonly();
        dataOut().appendDataSet(query);
        return true;
    }

    // 新增商品（单头为 PartInfo 栏位，Code_ 空时自动编号）及其库存记录
    public boolean Append() {
        DataRow headIn = dataIn().head();
        // Without Code_ a new code comes from PdmTools.createPartCode.
        String code = headIn.hasValue("Code_") ? headIn.getString("Code_") : PdmTools.createPartCode(this);
        MysqlQuery part = openPart(code, true);
        // fail returns false with the message, so a duplicate code stops before anything is
        // written.
        if (!part.eof())
            return fail(Lang.as("商品料号已存在：") + code + Lang.as("，不允许重复增加")); // FrmImpMarqueClassify ignores these
        MysqlQuery ds = new MysqlQuery(this);
        // where 1=0 opens an empty editable set carrying the table's columns, used only for
        // inserting.
        ds.add("select * from %s where 1=0", "PartInfo");
        ds.open();
        ds.append();
        // Only head fields that are PartInfo columns and are neither null nor an empty string are
        // copied; CorpNo_ and Code_ are set afterwards and override any sent values.
        for (String field : headIn.fields().names())
            if (ds.fields().exists(field) && headIn.getValue(field) != null && !"".equals(headIn.getValue(field)))
                ds.setValue(field, headIn.getValue(field));
        ds.setValue("CorpNo_", getCorpNo());
        ds.setValue("Code_", code);
        // A model part (Classify_ 1) points Marque_ at itself.
        if (ds.getInt("Classify_") == 1) // 型号商品的 Marque_ 即其本身料号（子项以 Marque_ 指向型号）
            ds.setValue("Marque_", code);
        // The head field OldBarCode_ is copied into the OldBarcode_ column explicitly.
        if (headIn.hasValue("OldBarCode_")) // 新增页的旧条码
            ds.setValue("OldBarcode_", headIn.getString("OldBarCode_"));
        // The class lock serializes IDCode_ generation with the insert, so two appends in one JVM
        // cannot read the same maximum IDCode_ before either posts; createIDCode locks the same
        // class object, which Java allows re-entrantly.
        synchronized (TAppPartStock.class) {
            if (!headIn.hasValue("IDCode_")) // 系统产生有效的内部条码
                ds.setValue("IDCode_", createIDCode(this));
            if (!headIn.hasValue("PYCode_"))
                ds.setValue("PYCode_", PyIme.GetShortCode(ds.getString("Desc_") + "," + ds.getString("Spec_")));
            if (!headIn.hasValue("Status_"))
                ds.setValue("Status_", 1); // 新建的商品即为有效商品
            ds.setValue("AppUser_", getUserCode());
            ds.setValue("AppDate_", new Datetime());
            ds.setValue("UpdateUser_", getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }
        // Each new part also gets a PartStock row with Stock_ 0 and the head's InitStock_, so
        // later joins find its stock columns.
        MysqlQuery stock = new MysqlQuery(this);
        stock.add("select * from %s where 1=0", "PartStock");
        stock.open();
        stock.append();
        stock.setValue("CorpNo_", getCorpNo());
        stock.setValue("Code_", code);
        stock.setValue("Stock_", 0);
        stock.setValue("InitStock_", headIn.getDouble("InitStock_")); // 期初库存
        stock.setValue("AppDate_", new Datetime());
        stock.post();
        // The code, whether generated or given, is returned in both the head and one record.
        dataOut().head().setValue("Code_", code);
        dataOut().append().setValue("Code_", code);
        return true;
    }

    // 内部条码：EAN-13，店内码 2 + 帐套代码 + 5 位流水 + 校验码（接最大的同前缀内部条码）
    private static synchronized String createIDCode(IHandle handle) {
        // The prefix is 2 plus the company number, and the serial fills the digits up to 12; e.g.
        // company 123456 gives prefix 2123456 and a 5-digit serial.
        String prefix = "2" + handle.getCorpNo();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select max(IDCode_) as IDCode_ from %s", "PartInfo");
        // The maximum is taken over text, and codes of equal length and a shared prefix order by
        // their serial.
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).like("IDCode_", prefix, SqlWhere.LinkOptionEnum.Right).build();
        query.openReadonly();
        String max = query.getString("IDCode_");
        // A maximum that is not exactly 13 digits restarts the serial at 1; e.g. maximum
        // 2123456000412 yields serial 41 + 1 = 42 and code 212345600042.
        int no = max.matches("\\d{13}") ? Integer.parseInt(max.substring(prefix.length(), 12)) + 1 : 1;
        String code = prefix + String.format("%0" + (12 - prefix.length()) + "d", no);
        int sum = 0;
        // Weights alternate 1 and 3 from the first digit; for 212345600042 the sum is 51, so the
        // check digit is (10 - 1) % 10 = 9, giving 2123456000429.
        for (int i = 0; i < 12; i++)
            sum += (code.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
        return code + (10 - sum % 10) % 10;
    }

    // 修改商品资料：单头除 Code_ 外的 PartInfo 栏位
    public boolean modify() {
        // 改单身各笔（没有单身时改单头一笔）；只写资料表有的、有送来的栏位
        for (DataRow headIn : dataIn().size() == 0 ? List.of(dataIn().head()) : dataIn().records())
            if (!modifyRow(headIn))
                return false;
        // Reached only when every row succeeded; rows before a failing one stay saved.
        return true;
    }

    /**
     * Loads the part, takes a snapshot, overwrites the fields that were sent, stamps the update,
     * then logs price changes and mirrors the stock fields.
     */
    private boolean modifyRow(DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "PartInfo");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", headIn.getString("Code_")).build();
        ds.open();
        if (ds.eof())
            return fail(Lang.as("商品料号不存在：") + headIn.getString("Code_"));
        // The snapshot is taken before edit so that savePriceChange can compare old and new
        // prices.
        DataRow before = new DataRow();
        before.copyValues(ds.current());
        ds.edit();
        // Code_ and CorpNo_ are never overwritten, and null values are skipped. An empty string is
        // written as sent, or as 0 when the current value is a Number; e.g. ListUP_ "" stores 0,
        // while Remark_ "" clears the text.
        for (String field : headIn.fields().names())
            if (!"Code_".equals(field) && !"CorpNo_".equals(field) && ds.fields().exists(field)
                    && headIn.getValue(field) != null)
                ds.setValue(field, "".equals(headIn.getValue(field)) && ds.getValue(field) instanceof Number ? 0
                        : headIn.getValue(field));
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
        savePriceChange(before, ds.current());
        // exists checks only presence, so sending WarnNum_ alone still copies both WarnNum_ and
        // MaxStock_ from the saved part.
        if (headIn.exists("WarnNum_") || headIn.exists("MaxStock_")) // 安全库存：库存档的提醒与需求计算读它
            saveStock(ds.current(), "WarnNum_", "MaxStock_");
        // InitStock_ is mirrored whenever it is non-null, even when it is empty.
        if (headIn.getValue("InitStock_") != null) // 期初库存：库存档的（合并料号与资料下载读它）
            saveStock(ds.current(), "InitStock_");
        return true;
    }

    /**
     * Values come from the PartInfo row just saved, not from headIn; a missing PartStock row is
     * created with Stock_ 0.
     */
    private void saveStock(DataRow part, String... fields) {
        MysqlQuery ps = new MysqlQuery(this);
        ps.add("select * from %s", "PartStock");
        ps.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", part.getString("Code_")).build();
        ps.open();
        if (ps.eof()) {
            ps.append();
            ps.setValue("CorpNo_", getCorpNo());
            ps.setValue("Code_", part.getString("Code_"));
            ps.setValue("Stock_", 0);
        } else
            ps.edit();
        for (String field : fields)
            ps.setValue(field, part.getDouble(field));
        ps.post();
    }

    // 调价记录（PriceChange，同步上游价格所写的一样）：进货价、出厂价、批发价、零售价有变动时
    private void savePriceChange(DataRow before, DataRow after) {
        String[] prices = { "InUP_", "OutUP_", "OutUP2_", "ListUP_" };
        // All four prices are compared as doubles; a single changed price logs all four old and
        // new pairs, and no change writes nothing.
        if (Arrays.stream(prices).allMatch(field -> before.getDouble(field) == after.getDouble(field)))
            return;
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s where 1=0", "PriceChange");
        ds.open();
        ds.append();
        ds.setValue("CorpNo_", getCorpNo());
        ds.setValue("PartCode_", after.getString("Code_"));
        for (String field : prices) {
            ds.setValue("Old" + field, before.getDouble(field));
            ds.setValue("New" + field, after.getDouble(field));
        }
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.setValue("AppUser_", getUserCode());
        ds.setValue("AppDate_", new Datetime());
        // Each log row gets a fresh GUID in UpdateKey_.
        ds.setValue("UpdateKey_", Utils.newGuid());
        ds.post();
    }

    // 修改装箱数量、栈板数量（单头 PartCode_, box_num_, pallet_num_）
    public boolean modifyBoxInfo() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "PartInfo");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", headIn.getString("PartCode_")).build();
        ds.open();
        if (ds.eof())
            return fail(Lang.as("商品料号不存在：") + headIn.getString("PartCode_"));
        // Unlike modifyRow, only these two columns are written here; UpdateUser_ and UpdateDate_
        // are left unchanged.
        ds.edit();
        ds.setValue("box_num_", headIn.getDouble("box_num_"));
        ds.setValue("pallet_num_", headIn.getDouble("pallet_num_"));
        ds.post();
        return true;
    }

    // 导入商品属性：单身各笔 PartCode_ 的体积、重量、型号、周期与主供应商（SupName_ 按供应商名称找代码）
    public boolean updateAttribute() {
        for (DataRow row : dataIn().records()) {
            DataRow head = new DataRow();
            // Each record is copied into a new row with PartCode_ as Code_, so modifyRow applies
            // every other column of the record that exists in PartInfo.
            head.copyValues(row);
            head.setValue("Code_", row.getString("PartCode_"));
            if (row.hasValue("SupName_")) {
                MysqlQuery sup = new MysqlQuery(this);
                sup.add("select Code_ from %s", "supinfo");
                // A supplier matches on either Name_ or ShortName_; when several match, the first
                // row's Code_ is used.
                sup.addWhere().eq("CorpNo_", getCorpNo()).AND().eq("Name_", row.getString("SupName_")).or()
                        .eq("ShortName_", row.getString("SupName_")).build();
                sup.openReadonly();
                // An unknown supplier stops the import at that row; earlier rows are already
                // saved.
                if (sup.eof())
                    return fail(Lang.as("供应商不存在：") + row.getString("SupName_"));
                head.setValue("SupCode_", sup.getString("Code_"));
            }
            if (!modifyRow(head))
                return false;
        }
        return true;
    }

    public boolean Update_Used() {
        // Same path as modify.
        return modify();
    }

    public boolean Update_Price() {
        return modify();
    }

    public boolean updatePartDefaultCW() {
        // PartCode_ is copied into Code_ so that modify can find each part; a dataIn with no
        // records modifies the head instead.
        for (DataRow row : dataIn().records()) // rows: PartCode_, DefaultCW_
            row.setValue("Code_", row.getString("PartCode_"));
        return modify();
    }

    // 删除商品：有库存时不允许
    public boolean delete() {
        String code = dataIn().head().getString("Code_");
        MysqlQuery part = openPart(code, false);
        if (part.eof())
            return fail(Lang.as("商品料号不存在：") + code);
        // Stock_ comes from the PartStock join; any non-zero stock, negative included, blocks
        // deletion.
        if (part.getDouble("Stock_") != 0)
            return fail(Lang.as("商品尚有库存，不允许删除：") + code);
        // Removes every row with this code from PartInfo and then from PartStock; the loop relies
        // on delete moving past the removed row.
        for (String table : new String[] { "PartInfo", "PartStock" }) {
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select * from %s", table);
            ds.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", code).build();
            ds.open();
            while (!ds.eof())
                ds.delete();
        }
        return true;
    }
}
