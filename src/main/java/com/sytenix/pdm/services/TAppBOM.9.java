package com.sytenix.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.pdm.entity.MaterialCalculate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.FieldTypeEnum;
import site.diteng.common.admin.other.func.MathUtil;
import site.diteng.common.pdm.entity.BomL1Entity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.trade.api.ApiBomInfo;

@Scope("prototype")
@Component
public class TAppBOM extends CustomService implements ApiBomInfo {

    /**
     * Runs in one transaction and works in two passes. First it builds one BOM per distinct
     * PartCode_ and sub-BOMs for dotted part orders. Then it builds a BOM for every component row
     * with a non-letter order. Puts the new document numbers into TBNos, comma separated.
     */
    public boolean batchImportBom_204017() throws DataException {
        try (Transaction tx = new Transaction(this)) {
            DataSet dataIn = this.dataIn();
            List<String> partCodes = dataIn.records().stream().map(item -> item.getString("PartCode_")).distinct().collect(Collectors.toList());
            StringBuilder str = new StringBuilder();
            DataSet dsB = new DataSet();
            DataSet dsL1 = new DataSet();
            DataSet dsL2 = new DataSet();
            Map<String, DataRow> map = new HashMap<>();
            Map<String, String> bomMap = new HashMap<>();
            Map<String, SupInfoEntity> sup = new HashMap<>();
            // Suppliers are reachable by short name and by code. If one supplier's short name
            // equals another's code, the later put wins.
            EntityQuery.findMany(this, SupInfoEntity.class, where -> {
                where.eq("Disable_", 0);
            }).forEach(item -> {
                sup.put(item.getShortName_(), item);
                sup.put(item.getCode_(), item);
            });
            // 循环导入BOM
            for (String partCode : partCodes) {
                dsB.clear();
                dsB.append();
                dsB.setValue("PartCode_", partCode);
                dsL1.clear();
                dsL2.clear();
                // Each top-level BOM gets exactly one step, 包装, and its direct components are
                // filed under that step.
                dsL2.append();
                dsL2.setValue("ProcName_", Lang.as("包装"));
                dataIn.first();
                DataSet dsChildB = new DataSet();
                DataSet dsChildL1 = new DataSet();
                DataSet dsChildL2 = new DataSet();
                // Every product rescans all input rows, so rows for one product need not be
                // contiguous.
                while (dataIn.fetch()) {
                    if (partCode.equals(dataIn.getString("PartCode_"))) {
                        String partOrder = dataIn.getString("LPartOrder_");
                        String lPartCode = dataIn.getString("LPartCode_");
                        if (Utils.isEmpty(partOrder)) {
                            if (!Utils.isEmpty(lPartCode)) {
                                if (!dsL1.locate("LPartCode_", lPartCode)) {
                                    dsL1.append();
                                    // From the input row only Unit_ is copied; the remaining
                                    // fields are set explicitly below.
                                    dsL1.copyRecord(dataIn.current(), new String[]{"Unit_"});
                                    dsL1.setValue("ProcName_", Lang.as("包装"));
                                    dsL1.setValue("LPartCode_", lPartCode);
                                    dsL1.setValue("AssNum_", dataIn.getDouble("LAssNum_"));
                                    dsL1.setValue("BaseNum_", 1);
                                    dsL1.setValue("LoseRate_", 0);
                                    dsL1.setValue("FixedLoss_", 0);
                                    dsL1.setValue("MainMaterial_", false);
                                    dsL1.setValue("Genre_", dataIn.getString("PackLevel_"));
                                    dsL1.setValue("Remark_", dataIn.getString("LBandRemark_"));
                                }
                            }
                        } else {
                            // An order made only of letters is a top-level component, just like an
                            // order without a dot. A dotted order is a child, and its parent is
                            // the text before the last dot, so "2.1.3" hangs under "2.1".
                            boolean isCharact = partOrder.matches("[a-zA-Z]+");
                            if (Utils.isEmpty(lPartCode))
                                throw new DataValidateException(Lang.as("部件顺序不为空、部件料号不允许为空！"));

                            String supName = dataIn.getString("SupName_");
                            if (!Utils.isEmpty(supName)) {
                                // The name is resolved to a code and written back into the input
                                // row before saveLPartInfo reads that row.
                                DataValidateException.stopRun(String.format(Lang.as("厂商简称或代码 %s 不存在！"), supName), !sup.containsKey(supName));
                                dataIn.setValue("SupCode_", sup.get(supName).getCode_());
                            }

                            saveLPartInfo(dataIn.current(), isCharact);
                            // 子项处理
                            if (isCharact || !partOrder.contains(".")) {
                                if (!dsL1.locate("LPartCode_", lPartCode)) {
                                    dsL1.append();
                                    dsL1.copyRecord(dataIn.current(), new String[]{"Unit_"});
                                    dsL1.setValue("ProcName_", Lang.as("包装"));
                                    dsL1.setValue("LPartCode_", lPartCode);
                                    dsL1.setValue("AssNum_", dataIn.getDouble("LAssNum_"));
                                    dsL1.setValue("BaseNum_", 1);
                                    dsL1.setValue("LoseRate_", 0);
                                    dsL1.setValue("FixedLoss_", 0);
                                    dsL1.setValue("MainMaterial_", false);
                                    dsL1.setValue("Genre_", dataIn.getString("PackLevel_"));
                                    dsL1.setValue("Remark_", dataIn.getString("LBandRemark_"));
                                }
                                // The key is prefixed with the product code so the same order in
                                // two products cannot collide. A child is linked only if its
                                // parent order came earlier in the same product; otherwise the row
                                // is passed over here.
                                map.put(partCode + "-" + partOrder, dataIn.current());
                            } else {
                                // 处理子阶
                                String newOrder = partOrder.substring(0, partOrder.lastIndexOf("."));
                                if (map.containsKey(partCode + "-" + newOrder)) {
                                    DataRow dataParent = map.get(partCode + "-" + newOrder);
                                    String tbNo;
                                    // Sub-BOMs are keyed by the parent's component code across the
                                    // whole batch. Only the first child row that reaches a parent
                                    // supplies TProcName_ for its steps.
                                    if (bomMap.containsKey(dataParent.getString("LPartCode_")))
                                        tbNo = bomMap.get(dataParent.getString("LPartCode_"));
                                    else {
                                        dsChildB.clear();
                                        dsChildB.append();
                                        dsChildB.setValue("PartCode_", dataParent.getString("LPartCode_"));
                                        // Steps are split on the full-width comma "，"; locate
                                        // drops repeated names.
                                        String[] procNameList = dataIn.getString("TProcName_").split("，");
                                        dsChildL2.clear();
                                        for (String procName : procNameList) {
                                            if (!dsChildL2.locate("ProcName_", procName)) {
                                                dsChildL2.append();
                                                dsChildL2.setValue("ProcName_", procName);
                                            }
                                        }
                                        tbNo = createH("");
                                        createB(tbNo, dsChildB);
                                        createL2(tbNo, dsChildL2);
                                        bomMap.put(dataParent.getString("LPartCode_"), tbNo);
                                    }
                                    dsChildL1.clear();
                                    dsChildL1.append();
                                    // Child rows take both Unit_ and ProcName_ from the input row.
                                    dsChildL1.copyRecord(dataIn.current(), new String[]{"Unit_", "ProcName_"});
                                    dsChildL1.setValue("LPartCode_", lPartCode);
                                    dsChildL1.setValue("AssNum_", dataIn.getDouble("LAssNum_"));
                                    // The child's base quantity is the parent's own assembly
                                    // quantity.
                                    dsChildL1.setValue("BaseNum_", dataParent.getDouble("LAssNum_"));
                                    dsChildL1.setValue("LoseRate_", 0);
                                    dsChildL1.setValue("FixedLoss_", 0);
                                    dsChildL1.setValue("MainMaterial_", false);
                                    dsChildL1.setValue("Genre_", "");
                                    createL1(tbNo, dsChildL1, true);
                                    map.put(partCode + "-" + partOrder, dataIn.current());
                                }
                            }
                        }
                    }
                }
                // The top-level BOM is written even when no component row matched.
                String tbNo = createH("");
                createB(tbNo, dsB);
                createL1(tbNo, dsL1, false);
                createL2(tbNo, dsL2);
                str.append(tbNo).append(",");
            }
            // 处理辅料
            List<String> LPartCodes = dataIn.records().stream().map(item -> item.getString("LPartCode_")).distinct().collect(Collectors.toList());
            for (String lPartCode : LPartCodes) {
                dataIn.first();
                while (dataIn.fetch()) {
                    if (lPartCode.equals(dataIn.getString("LPartCode_"))) {
                        // Rows with an empty or letters-only order get no BOM of their own in this
                        // pass.
                        if (!Utils.isEmpty(dataIn.getString("LPartOrder_")) && !dataIn.getString("LPartOrder_").matches("[a-zA-Z]+")) {
                            if (Utils.isEmpty(dataIn.getString("LSpec_")))
                                throw new DataQueryException(Lang.as("部件编号 %s 对应的部件规格不允许为空"), dataIn.getString("LPartCode_"));
                            // LSpec_ must be length*width*height. Extra segments are ignored, and
                            // non-numeric length or width makes parseDouble throw.
                            String[] array = dataIn.getString("LSpec_").split("\\*");
                            if (array.length < 3)
                                throw new DataQueryException(Lang.as("部件编号 %s 对应的部件规格填写有误"), dataIn.getString("LPartCode_"));
                            double length = Double.parseDouble(array[0]), width = Double.parseDouble(array[1]);

                            dsB.clear();
                            dsB.append();
                            dsB.setValue("PartCode_", dataIn.getString("LPartCode_"));
                            dsL1.clear();
                            // 开料
                            if (!Utils.isEmpty(dataIn.getString("LPartCode1_"))) {
                                double assNum;
                                if (dataIn.getString("Material").contains(Lang.as("纹"))) {
                                    // The grain case counts whole pieces per 2440×1220 board in
                                    // both orientations and keeps the larger. The product is
                                    // truncated, not each factor. For 600×400 both give 12.40, so
                                    // 12, and 1/12/0.9 ≈ 0.0926.
                                    Double num = (2440.0 / length) * (1220.0 / width);
                                    Double num2 = (2440.0 / width) * (1220.0 / length);
                                    assNum = num.intValue();
                                    if (num.intValue() < num2.intValue())
                                        assNum = num2.intValue();
                                    assNum = 1 / assNum / 0.9;
                                } else {
                                    // 2976800 is 2440×1220, so this is the piece's share of one
                                    // board by area, divided by 0.9. For 600×400: 240000/2976800 ≈
                                    // 0.0806, then ≈ 0.0896.
                                    assNum = length * width / 2976800.00 / 0.9;
                                }
                                dsL1.append();
                                dsL1.setValue("LPartCode_", dataIn.getString("LPartCode1_"));
                                dsL1.setValue("Unit_", dataIn.getString("LUnit1_"));
                                dsL1.setValue("ProcName_", Lang.as("开料"));
                                dsL1.setValue("AssNum_", assNum);
                                dsL1.setValue("BaseNum_", 1);
                                dsL1.setValue("LoseRate_", 0);
                                dsL1.setValue("FixedLoss_", 0);
                                dsL1.setValue("MainMaterial_", false);
                                dsL1.setValue("Genre_", "");
                            }
                            // 封边
                            if (!Utils.isEmpty(dataIn.getString("LBandCode_"))) {
                                // A band code requires a band part code, and a formula must exist
                                // for that band code.
                                if (Utils.isEmpty(dataIn.getString("LPartCode2_")))
                                    throw new DataValidateException(Lang.as("封边带料号不允许为空！"));
                                DataSet data = this.getFormula(dataIn.getString("LBandCode_"), MaterialCalculate.ProductTypeEnum.封边);
                                double num = this.calculateAssNum(data.getString("formula_"), array[0], array[1], array[2]);
                                DataSet partInfo = getPartInfo(dataIn.getString("LPartCode2_"));
                                dsL1.append();
                                dsL1.setValue("LPartCode_", dataIn.getString("LPartCode2_"));
                                dsL1.setValue("Unit_", partInfo.getString("Unit_"));
                                dsL1.setValue("ProcName_", Lang.as("封边"));
                                dsL1.setValue("AssNum_", num);
                                dsL1.setValue("BaseNum_", 1);
                                dsL1.setValue("LoseRate_", 0);
                                dsL1.setValue("FixedLoss_", 0);
                                dsL1.setValue("MainMaterial_", false);
                                dsL1.setValue("Genre_", "");
                            }
                            // 贴纸
                            if (!Utils.isEmpty(dataIn.getString("LStickerCode_"))) {
                                if (Utils.isEmpty(dataIn.getString("LPartCode3_")))
                                    throw new DataValidateException(Lang.as("贴纸料号不允许为空！"));
                                DataSet data = this.getFormula(dataIn.getString("LStickerCode_"), MaterialCalculate.ProductTypeEnum.贴纸);
                                double num = this.calculateAssNum(data.getString("formula_"), array[0], array[1], array[2]);
                                DataSet partInfo = getPartInfo(dataIn.getString("LPartCode3_"));
                                dsL1.append();
                                dsL1.setValue("LPartCode_", dataIn.getString("LPartCode3_"));
                                dsL1.setValue("Unit_", partInfo.getString("Unit_"));
                                dsL1.setValue("ProcName_", Lang.as("封边"));
                                dsL1.setValue("AssNum_", num);
                                dsL1.setValue("BaseNum_", 1);
                                dsL1.setValue("LoseRate_", 0);
                                dsL1.setValue("FixedLoss_", 0);
                                dsL1.setValue("MainMaterial_", false);
                                dsL1.setValue("Genre_", "");
                            }
                            // 喷漆
                            if (!Utils.isEmpty(dataIn.getString("LSpoutCode_"))) {
                                if (Utils.isEmpty(dataIn.getString("LPartCode4_")))
                                    throw new DataValidateException(Lang.as("油漆料号不允许为空！"));
                                DataSet data = this.getFormula(dataIn.getString("LSpoutCode_"), MaterialCalculate.ProductTypeEnum.喷漆);
                                double num = this.calculateAssNum(data.getString("formula_"), array[0], array[1], array[2]);
                                // 按配方计算用量
                                String lPartCode4 = dataIn.getString("LPartCode4_");
                                MysqlQuery pc4 = new MysqlQuery(this);
                                // Looks for an active (Status_=1) BOM with no customer code whose
                                // product is the paint code. If one exists, only its first match
                                // is expanded.
                                pc4.add("select b.TBNo_,b.It_ from %s h", "BOMH");
                                pc4.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMB");
                                pc4.add("where h.CorpNo_='%s' and (h.CusCode_ is null or h.CusCode_='')", getCorpNo());
                                pc4.add("and h.Status_=1 and b.PartCode_='%s'", Utils.safeString(lPartCode4));
                                pc4.openReadonly();
                                if (!pc4.eof()) {
                                    Set<BomL1Entity> findMany = EntityQuery.findMany(this, BomL1Entity.class, where -> where.eq("TBNo_", pc4.getString("TBNo_")));
                                    findMany.forEach(item -> {
                                        dsL1.append().current().loadFromEntity(item);
                                        // loadFromEntity fills PartCode_, which becomes the
                                        // component code of the new row.
                                        dsL1.setValue("LPartCode_", dsL1.getString("PartCode_"));
                                        dsL1.setValue("ProcName_", Lang.as("喷漆"));
                                        dsL1.setValue("MainMaterial_", false);
                                        // BaseNum_ is read before it is overwritten with 100
                                        // below.
                                        double bn = dsL1.getDouble("BaseNum_");
                                        // Restates the recipe per 100 base units, scaled by num
                                        // and rounded to 4 decimals. With num 0.5, AssNum_ 2 and
                                        // BaseNum_ 10, this gives 0.5×0.2×100 = 10.
                                        dsL1.setValue("AssNum_", Utils.roundTo(num * (dsL1.getDouble("AssNum_") / bn) * 100, -4));
                                        dsL1.setValue("LoseRate_", Utils.roundTo(num * dsL1.getDouble("LoseRate_"), -4));
                                        dsL1.setValue("FixedLoss_", Utils.roundTo(num * dsL1.getDouble("FixedLoss_"), -4));
                                        dsL1.setValue("BaseNum_", 100);
                                    });
                                } else {
                                    DataSet partInfo = getPartInfo(dataIn.getString("LPartCode4_"));
                                    dsL1.append();
                                    dsL1.setValue("LPartCode_", dataIn.getString("LPartCode4_"));
                                    dsL1.setValue("Unit_", partInfo.getString("Unit_"));
                                    dsL1.setValue("ProcName_", Lang.as("喷漆"));
                                    dsL1.setValue("AssNum_", num);
                                    dsL1.setValue("BaseNum_", 1);
                                    dsL1.setValue("LoseRate_", 0);
                                    dsL1.setValue("FixedLoss_", 0);
                                    dsL1.setValue("MainMaterial_", false);
                                    dsL1.setValue("Genre_", "");
                                }
                            }
                            // A component that already got a sub-BOM in the first pass gets these
                            // rows appended to it. Its B and L2 are not created again, and its
                            // number can then appear twice in TBNos.
                            String tbNo;
                            if (bomMap.containsKey(dataIn.getString("LPartCode_")))
                                tbNo = bomMap.get(dataIn.getString("LPartCode_"));
                            else {
                                String[] procNameList = dataIn.getString("TProcName_").split("，");
                                dsL2.clear();
                                for (String procName : procNameList) {
                                    if (!dsL2.locate("ProcName_", procName)) {
                                        dsL2.append();
                                        dsL2.setValue("ProcName_", procName);
                                    }
                                }
                                tbNo = createH("");
                                createB(tbNo, dsB);
                                createL2(tbNo, dsL2);
                            }
                            createL1(tbNo, dsL1, true);
                            str.append(tbNo).append(",");
                        }
                    }
                }
            }
            // Needs at least one input row, so str holds at least one number; the substring drops
            // the trailing comma.
            dataOut().head().setValue("TBNos", str.toString().substring(0, str.toString().length() - 1));
            // Commit happens only after every row has passed. Any exception above leaves nothing
            // committed.
            tx.commit();
        }
        return true;
    }

    /**
     * Returns the query on its first matching row; a missing code throws instead of returning
     * empty.
     */
    private DataSet getPartInfo(String partCode) throws DataQueryException {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "PartInfo");
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", getCorpNo());
        where.eq("Code_", partCode);
        where.build();
        query.open();
        if (query.eof())
            throw new DataQueryException(Lang.as("找不到商品编号：%s"), partCode);
        return query;
    }

    /**
     * Each placeholder is replaced by the raw spec text and the result is evaluated. Any
     * evaluation failure is reported with the substituted expression.
     */
    private double calculateAssNum(String formula, String length, String width, String height) throws DataValidateException {
        if (Utils.isEmpty(formula))
            throw new DataValidateException(Lang.as("材料用量计算公式不允许为空！"));
        // replaceAll treats the field name as a regular expression.
        formula = formula.replaceAll(FieldTypeEnum.长.getField(), length);
        formula = formula.replaceAll(FieldTypeEnum.宽.getField(), width);
        formula = formula.replaceAll(FieldTypeEnum.高.getField(), height);
        try {
            return MathUtil.arithmetic(formula).doubleValue();
        } catch (Exception e) {
            throw new DataValidateException(String.format(Lang.as("表达式 %s 不正确，请检查！"), formula));
        }
    }

    /**
     * type_ is matched by the enum's ordinal, so reordering the ProductTypeEnum constants changes
     * which formulas are found.
     */
    private DataSet getFormula(String pdCode, MaterialCalculate.ProductTypeEnum type) throws DataQueryException {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "material_calculate");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", getCorpNo()).eq("name_", pdCode);
        where.eq("type_", type.ordinal()).build();
        query.open();
        if (query.eof()) {
            throw new DataQueryException(String.format(Lang.as("未找到【%s】相关的计算公式，请先维护材料用量计算公式！"), pdCode));
        }
        return query;
    }

}
