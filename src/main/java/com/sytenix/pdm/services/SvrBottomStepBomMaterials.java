/*
 * Flattens a part's multi-level BOM into its bottom-level materials and sums usage per unit of the
 * top part by part code. searchBottomStepMaterials resets the per-call state on this
 * prototype-scoped bean, then openBottomStepBomList recurses through the BOM lines and collects
 * the leaves into an insertion-ordered map, which the entry point copies into the result. At each
 * level the customer's BOM is preferred over a blank-customer BOM. The bean implements IHandle so
 * that its queries run under the caller's session.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.mysql.BuildQuery;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component
public class SvrBottomStepBomMaterials implements IHandle {
    private ISession session;
    private DataSet dataOut;
    private String cusCode;
    /**
     * Keyed by part code. The value is the row of the first leaf occurrence, into which later
     * occurrences are added. LinkedHashMap keeps first-seen order for the output.
     */
    private Map<String, DataRow> mapSource;

    /**
     * 根据品号取得最末阶BOM料件信息
     *
     * @param handle   代理接口
     * @param cusCode  客户代码
     * @param partCode 品号
     * @return 最末阶料件清单
     */
    public DataSet searchBottomStepMaterials(IHandle handle, String cusCode, String partCode) {
        this.setSession(handle.getSession());
        this.cusCode = cusCode;
        dataOut = new DataSet();
        mapSource = new LinkedHashMap<>();
        // A null parent marks the top part, so if the top part itself has no BOM, nothing is
        // collected and the result is empty.
        openBottomStepBomList(partCode, null);
        for (DataRow dataRow : mapSource.values()) {
            double assNum = dataRow.getDouble("AssNum_");
            // 小数位超过4位时放大1000倍
            if (countDecimalPlaces(assNum) > 4) {
                // For example, 0.12345 has five decimals and becomes 123.45. BaseNum_ is scaled by
                // the same factor, so the ratio AssNum_/BaseNum_ stays unchanged.
                dataRow.setValue("AssNum_", assNum * 1000);
                dataRow.setValue("BaseNum_", dataRow.getDouble("BaseNum_") * 1000);
            }
            dataOut.append().copyRecord(dataRow, new String[0]);
        }
        return dataOut.setState(1);
    }

    /**
     * 递归获取所有最末阶料件，并按品号汇总用量
     */
    private void openBottomStepBomList(String partCode, DataRow partData) {
        // 优先获取指定客户BOM
        BuildQuery bomByCus = new BuildQuery(this);
        bomByCus.byField("a.CorpNo_", getCorpNo());
        bomByCus.byField("a.PartCode_", partCode);
        bomByCus.byField("b.Final_", true);// 只搜索独立
        bomByCus.byField("h.CusCode_", cusCode);
        // Only lines with a blank BOM type or MBOM are accepted.
        bomByCus.byParam(String.format("b.BomType_='' or b.BomType_='%s'", "MBOM"));
        bomByCus.add("select h.TBNo_,b.PartCode_,b.AssNum_,b.BaseNum_,b.LoseRate_,b.FixedLoss_,b.ProcCode_,b.MainMaterial_,");
        bomByCus.add("b.Unit_,b.Genre_,h.CusCode_,b.Remark_,b.Select_");
        bomByCus.add("from %s a", "BOMB");
        bomByCus.add("inner join %s b on a.CorpNo_=b.CorpNo_ and a.TBNo_=b.TBNo_", "BOML1");
        bomByCus.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMH");
        DataSet cdsBOM = bomByCus.openReadonly();
        // 再获取空白BOM
        if (cdsBOM.eof()) {
            BuildQuery bomNoCus = new BuildQuery(this);
            bomNoCus.byField("a.CorpNo_", getCorpNo());
            bomNoCus.byField("a.PartCode_", partCode);
            bomNoCus.byField("b.Final_", true);// 只搜索独立
            bomNoCus.byParam("ltrim(rtrim(h.CusCode_))=''");
            bomNoCus.byParam(String.format("b.BomType_='' or b.BomType_='%s'", "MBOM"));
            bomNoCus.add("select h.TBNo_,b.PartCode_,b.AssNum_,b.BaseNum_,b.LoseRate_,b.FixedLoss_,b.ProcCode_,b.MainMaterial_,");
            bomNoCus.add("b.Unit_,b.Genre_,h.CusCode_,b.Remark_,b.Select_");
            bomNoCus.add("from %s a", "BOMB");
            bomNoCus.add("inner join %s b on a.CorpNo_=b.CorpNo_ and a.TBNo_=b.TBNo_", "BOML1");
            bomNoCus.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMH");
            cdsBOM = bomNoCus.openReadonly();
        }
        // 如果BOM不存在，则为最末阶料件
        if (cdsBOM.eof()) {
            if (partData != null) {
                // The stored usage is made net per unit of the parent. For example, AssNum_ 2,
                // BaseNum_ 4 and LoseRate_ 0.1 give 2/4*1.1 = 0.55. Resetting BaseNum_ to 1 and
                // LoseRate_ to 0 keeps later ratio math from applying them twice.
                double assNum = (partData.getDouble("AssNum_") / partData.getDouble("BaseNum_")) * (1 + partData.getDouble("LoseRate_"));
                partData.setValue("AssNum_", assNum);
                partData.setValue("BaseNum_", 1);
                partData.setValue("LoseRate_", 0);

                if (mapSource.containsKey(partCode)) {
                    DataRow data = mapSource.get(partCode);
                    // For a repeated leaf, only usage and fixed loss are added into the first row.
                    // The later row's other fields are dropped.
                    data.setValue("AssNum_", data.getDouble("AssNum_") + assNum);
                    data.setValue("FixedLoss_", data.getDouble("FixedLoss_") + partData.getDouble("FixedLoss_"));
                } else {
                    // The row is stored as-is and becomes the accumulator for later occurrences of
                    // this part.
                    mapSource.put(partCode, partData);
                }
            }
        } else {
            while (cdsBOM.fetch()) {
                // Each child line's row is passed down and, if the child is a leaf, becomes its
                // accumulated row. Below a subassembly its usage counts per unit of the parent.
                if (partData != null)
                    cdsBOM.setValue("AssNum_", cdsBOM.getDouble("AssNum_") * partData.getDouble("AssNum_")
                            / partData.getDouble("BaseNum_") * (1 + partData.getDouble("LoseRate_")));
                // Passing the current row lets the child's lines scale by it. If the child has no
                // BOM, this same row is normalized and collected.
                openBottomStepBomList(cdsBOM.getString("PartCode_"), cdsBOM.current());
            }
        }
    }

    // 计算小数位数[非通用方法]
    private int countDecimalPlaces(double number) {
        String numStr = Double.toString(number);
        int dotIndex = numStr.indexOf('.');
        // Counts the characters after the dot in Double.toString. For example, 1.0 gives 1 and
        // 0.125 gives 3.
        return (dotIndex == -1) ? 0 : numStr.length() - dotIndex - 1;
    }

    @Override
    public ISession getSession() {
        // This returns the session set at entry, which every BuildQuery created with this bean
        // uses.
        return this.session;
    }

    public void setSession(ISession session) {
        this.session = session;
    }
}
