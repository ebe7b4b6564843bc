package com.sytenix.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.pdm.entity.MaterialCalculate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.services.options.corp.AllowDiyPartCode;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.pdm.entity.BomHEntity;
import site.diteng.common.pdm.entity.BomL1Entity;
import site.diteng.common.pdm.entity.Bomb;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.StockServices;
import site.diteng.common.stock.bo.GetStockTotal;
import site.diteng.trade.api.ApiBomInfo;

@Component
@Scope("prototype")
public class TAppBOM extends CustomService implements ApiBomInfo {

    private String getFormulaCode(IHandle handle) throws DataValidateException {
        // Utils.copy takes a 1-based start and a length, so positions 3-4 of the year give the
        // two-digit prefix, e.g. 2025 gives "25".
        String flag = Utils.copy(new FastDate().format("yyyy"), 3, 2);
        BuildQuery f = new BuildQuery(handle);
        f.byField("corp_no_", handle.getCorpNo());
        // The prefix plus the 6-character length limits matching to this year's codes. Because
        // they all have the same length and are digits, a descending text sort puts the highest
        // number first.
        f.byParam(String.format("code_ like '%s'", flag + "%"));
        f.byParam("len(code_)=6");
        f.add("select code_ from %s ", "material_calculate");
        f.setOrderText("order by code_ desc");
        f.setMaximum(1);
        MysqlQuery cdsTmp = f.open();
        int i = 1;
        if (!cdsTmp.eof())
            i = Utils.strToIntDef(Utils.copy(cdsTmp.getString("code_"), 3, 4), 0) + 1;
        DataValidateException.stopRun(Lang.as("编码总数大于 9999，系统暂不支持"), i > 9999);
        String str = "0000" + Utils.intToStr(i);
        // The counter is zero-padded and only its last 4 digits are kept, so 7 becomes "0007" and
        // the result is "250007".
        return flag + Utils.copy(str, str.length() - 3, 4);
    }

    // 修改计算公式
    public DataSet modifyFormula(IHandle handle, DataRow headIn) throws DataException {
        if (!headIn.hasValue("code_"))
            throw new DataValidateException(Lang.as("制造工艺代码不允许为空！"));
        if (!headIn.hasValue("type_"))
            throw new DataValidateException(Lang.as("制造工艺类型不允许为空！"));
        if (!headIn.hasValue("formula_"))
            throw new DataValidateException(Lang.as("计算公式不允许为空！"));

        // This runs before the duplicate check and the update, so a formula it rejects leaves the
        // stored record unchanged.
        calculateAssNum(headIn.getString("formula_"), "1", "1", "1");

        // 检查编号是否存在
        EntityOne.open(handle, MaterialCalculate.class, where -> {
            where.eq("code_", headIn.getString("code_"));
            where.neq("UID_", headIn.getInt("UID_"));
        }).isPresentThrow(() -> new DataQueryException(Lang.as("制造工艺代码已存在，请重新填写！")));

        EntityOne<MaterialCalculate> entity = EntityOne.open(handle, MaterialCalculate.class,
                        where -> where.eq("UID_", headIn.getInt("UID_")))
                .isEmptyThrow(() -> new DataQueryException(Lang.as("计算公式数据不存在，修改失败！")));
        entity.update(item -> {
            item.setCode_(headIn.getString("code_"));
            item.setName_(headIn.getString("name_"));
            item.setType_(headIn.getEnum("type_", MaterialCalculate.ProductTypeEnum.class));
            item.setFormula_(headIn.getString("formula_"));
            item.setUpdate_user_(handle.getUserCode());
            item.setUpdate_date_(new Datetime());
        });
        return entity.dataSet().setOk();
    }

    // 删除指定计算公式
    public boolean deleteFormula(IHandle handle, DataRow headIn) throws DataException {
        if (!headIn.hasValue("UID_"))
            throw new DataValidateException(Lang.as("主键UID不允许为空！"));

        EntityOne<MaterialCalculate> entity = EntityOne.open(handle, MaterialCalculate.class,
                        where -> where.eq("UID_", headIn.getString("UID_")))
                .isEmptyThrow(() -> new DataQueryException(Lang.as("计算公式数据不存在，删除失败！")));
        // The formula row is deleted, not flagged.
        entity.delete();
        return true;
    }

    // 获取组装品的部品数据和材料数据(传入组装品的单号集合）
    public DataSet getReportData2(IHandle handle, DataRow headIn) throws DataException {
        String TBNo_ = headIn.getString("TBNo_");
        String[] array = TBNo_.split(",");
        List<String> classList = Arrays.asList(Lang.as("部件"), Lang.as("包材"), Lang.as("包材（纸品）"));
        Set<String> parts = new HashSet<String>();
        Map<String, DataSet> map = new HashMap<String, DataSet>();
        for (String tbNo : array) {
            EntityMany<Bomb> entity = EntityMany.open(handle, Bomb.class, where -> {
                        where.eq("TBNo_", tbNo);
                    })
                    .isEmptyThrow(() -> new DataQueryException(Lang.as("未找到对应的bom表")));
            // Only the first BOMB row of each document supplies the product.
            Bomb bomb = entity.get(0);
            String partCode = bomb.getPartCode_();
            PartinfoEntity materEntity = EntityOne.open(handle, PartinfoEntity.class, partCode)
                    .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("未找到【%s】对应的商品信息！"), partCode))).get();
            String desc = materEntity.getDesc_();
            String[] materArray = desc.split("/");
            // Only the text before the first "/" of the description is kept, paired with the spec.
            parts.add(materArray[0] + "`" + materEntity.getSpec_());
            EntityMany<BomL1Entity> entityBomL1 = EntityMany.open(handle, BomL1Entity.class, tbNo);
            for (BomL1Entity bomL1Entity : entityBomL1) {
                String materPart = bomL1Entity.getPartCode_();
                PartinfoEntity partinfoEntity = EntityOne.open(handle, PartinfoEntity.class, materPart).isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("未找到【%s】对应的材料商品信息！"), materPart))).get();
                // Materials in the excluded classes are left out. The rest are grouped by Class2_,
                // and one group collects rows from every document.
                if (classList.contains(partinfoEntity.getClass2_()))
                    continue;
                DataSet data = new DataSet();
                if (map.containsKey(partinfoEntity.getClass2_()))
                    data = map.get(partinfoEntity.getClass2_());
                else data = new DataSet();
                data.append();
                data.setValue("Code", partinfoEntity.getCode_());
                // It_ numbers rows within the Class2_ group across all documents, not within each
                // document.
                data.setValue("It_", data.recNo());
                data.setValue("Desc_", partinfoEntity.getDesc_());
                data.setValue("Spec_", partinfoEntity.getSpec_());
                data.setValue("Num_", bomL1Entity.getAssNum_());
                data.setValue("BaseNum_", bomL1Entity.getBaseNum_());
                data.setValue("Color_", "");
                data.setValue("UpdateDate_", bomL1Entity.getUpdateDate_());
                data.setValue("Remark_", bomL1Entity.getRemark_());
                data.setValue("Product_", materEntity.getDesc_());
                map.put(partinfoEntity.getClass2_(), data);
            }
        }
        DataSet dataOut = new DataSet();
        DataRow head = dataOut.head();
        // Every pass writes the same head fields. The head ends up holding whichever entry the
        // HashSet yields last, and that order is not defined.
        for (String partInfo : parts) {
            // Specs are joined with a backtick and split on it here. When the spec is empty, split
            // drops the trailing empty field and leaves one element, which is why the length is
            // checked.
            String[] arrayPart = partInfo.split("`");
            head.setValue("Desc_", arrayPart[0]);
            if (arrayPart.length > 1)
                head.setValue("Spec_", arrayPart[1]);
            else head.setValue("Spec_", "");
            head.setValue("Color_", "");
        }
        for (Map.Entry<String, DataSet> entry : map.entrySet()) {
            DataSet dataSet = entry.getValue();
            dataSet.forEach(item -> item.setValue("Class2_", entry.getKey()));
            // Each group is sorted by product before being appended, so groups stay together in
            // the output.
            dataSet.setSort(new String[]{"Product_ ASC"});
            dataOut.appendDataSet(dataSet);
        }
        return dataOut.setOk();
    }

    //批量导入创建部件物料单
    public DataSet batchImportBom_204017_2(IHandle handle, DataSet dataIn) throws DataException {
        DataSet dataOut = new DataSet();
        // Header, BOMB, L2 and L1 are written in one transaction. Any exception or early return
        // before commit leaves none of them committed.
        try (Transaction tx = new Transaction(handle)) {
            //创建BomH
            DataRow headIn = dataIn.head();
            String partCode = headIn.getString("PartCode_");
            DataValidateException.stopRun(Lang.as("部件料号不允许为空！"), Utils.isEmpty(partCode));
            EntityOne.open(handle, PartinfoEntity.class, partCode).isEmptyThrow(() -> new DataQueryException(Lang.as("部件商品 %s 不存在！"), partCode));
            String tbNo = this.createH("");
            //创建BomB
            DataSet dsB = new DataSet();
            dsB.append().setValue("PartCode_", partCode);
            this.createB(tbNo, dsB);

            //创建BomL2
            DataSet dsL2 = new DataSet();
            dsL2.append().setValue("ProcName_", Lang.as("包装"));
            this.createL2(tbNo, dsL2);

            //创建BomL1
            Map<String, SupInfoEntity> sup = new HashMap<>();
            EntityQuery.findMany(this, SupInfoEntity.class, where -> {
                        where.eq("Disable_", 0);
                    })
                    .forEach(item -> {
                        // Suppliers are indexed by both short name and code, so SupName_ may hold
                        // either. When a short name equals another supplier's code, the later
                        // entry overwrites the earlier one.
                        sup.put(item.getShortName_(), item);
                        sup.put(item.getCode_(), item);
                    });
            DataSet dsL1 = new DataSet();
            while (dataIn.fetch()) {
                String code = dataIn.getString("Code_");
                Set<PartinfoEntity> partMany = EntityQuery.findMany(handle, PartinfoEntity.class, where -> {
                    if (!Utils.isEmpty(code)) {
                        where.eq("Code_", code);
                    } else {
                        where.eq("Desc_", dataIn.getString("Name_").trim());
                        where.eq("Spec_", dataIn.getString("Spec_").trim());
                    }
                });
                // A row with no code and no name/spec match is only recorded as a message.
                // Processing continues so every bad row is reported before the error return.
                if (partMany.isEmpty() && Utils.isEmpty(code)) {
                    String descSpec = dataIn.getString("Name_") + "-" + dataIn.getString("Spec_");
                    dataOut.append();
                    dataOut.setValue("msg", String.format(Lang.as("序号 %s 商品 %s 不存在！"),
                            dataIn.getInt("It_"), Utils.isEmpty(code) ? descSpec : code));
                    continue;
                }
                // A code that matches no item creates a new item only when the option is on.
                // Otherwise the whole import stops.
                if (partMany.isEmpty()) {// 开站选项【AllowDiyPartCode】打开后允许自定义商品编码
                    DataValidateException.stopRun(Lang.as("手动录入商品编号已关闭，请前往系统设置开启！"), !AllowDiyPartCode.isOn(this));
                    // 开启选项时允许自定义新增商品资料
                    PartinfoEntity part = new PartinfoEntity();
                    part.setCode_(code);
                    part.setBrand_(Lang.as("荣邦"));
                    part.setSpec_(dataIn.getString("Spec_"));
                    part.setDesc_(dataIn.getString("Name_"));
                    part.setClass1_(Lang.as("原材料类"));
                    part.setClass2_(Lang.as("包材（纸品）"));
                    part.setClass3_(Lang.as("配件盒"));
                    part.setEnDesc_(dataIn.getString("Name_"));
                    part.setPartSource_(PartinfoEntity.PartSourceEnum.外购件);
                    part.setCWCode_(Lang.as("材料仓"));
                    part.setUnit_("PCS");
                    String supName = dataIn.getString("SupName_");
                    if (!Utils.isEmpty(supName)) {
                        DataValidateException.stopRun(String.format(Lang.as("厂商简称或代码 %s 不存在！"), supName), !sup.containsKey(supName));
                        part.setSupCode_(sup.get(supName).getCode_());
                    }

                    // 追加部件数据
                    DataRow dataRow = new DataRow().loadFromEntity(part);
                    ServiceSign svr = StockServices.TAppPartStock.Append.callLocal(this, dataRow);
                    if (svr.isFail())
                        throw new DataValidateException(String.format(Lang.as("部件材料资料添加失败，原因：%s"), svr.message()));
                    // The new entity is added locally so the next step can read its code and unit
                    // without querying again.
                    partMany.add(part);
                }
                // When several items share the same name and spec, whichever the set yields first
                // is used.
                PartinfoEntity part = partMany.iterator().next();
                dsL1.append();
                dsL1.setValue("Unit_", part.getUnit_());
                dsL1.setValue("ProcName_", Lang.as("包装"));
                dsL1.setValue("LPartCode_", part.getCode_());
                dsL1.setValue("AssNum_", dataIn.getDouble("LAssNum_"));
                dsL1.setValue("BaseNum_", 1);
                dsL1.setValue("LoseRate_", 0);
                dsL1.setValue("FixedLoss_", 0);
                dsL1.setValue("MainMaterial_", false);
                dsL1.setValue("Remark_", dataIn.getString("Remark_"));
            }
            if (!dsL1.eof())
                this.createL1(tbNo, dsL1, false);
            // Messages mean at least one row failed. Returning before commit discards the BOM
            // created above.
            if (!dataOut.eof())
                return dataOut.setError();
            dataOut.head().setValue("TBNos", tbNo);
            tx.commit();
        }
        return dataOut.setOk();
    }

    //部件bom管理 单据撤销
    @DataValidate(value = "TBNo_", name = "单据编号")
    public boolean updateFlowH_B(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("TBNo_");
        // This call happens before the existence and status checks below.
        WorkflowConfig.updateFlowH_B(handle, tbNo);
        EntityOne<BomHEntity> one = EntityOne.open(handle, BomHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));
        BomHEntity entity = one.get();
        // Status 1 blocks the revert. Any other status is reset to 0.
        if (entity.getStatus_() == 1) {
            throw new DataValidateException(String.format(Lang.as("单据 %s 已生效，不允许撤销，请重新进入此页面！"), tbNo));
        }
        one.update(item -> {
            item.setStatus_(0);
        });
        return true;
    }

    public DataSet getBomByPartCode(IHandle handle, DataRow headIn) {
        String partCode = headIn.getString("part_code_");
        DataSet dataOut = new DataSet();
        // An empty part code returns an empty but successful result.
        if (Utils.isEmpty(partCode))
            return dataOut.setOk();
        BuildQuery f2 = new BuildQuery(handle);
        f2.byField("a.CorpNo_", handle.getCorpNo());
        f2.byField("a.PartCode_", partCode);
        // Only final rows from BOMs with no customer and a blank or MBOM type are returned.
        f2.byField("b.Final_", true);
        f2.byParam("ltrim(rtrim(h.CusCode_))=''");
        f2.byParam(String.format("b.BomType_='' or b.BomType_='%s'", "MBOM"));
        f2.add("select h.TBNo_,b.PartCode_,b.AssNum_,b.BaseNum_,b.LoseRate_,b.FixedLoss_,b.ProcCode_,b.MainMaterial_,");
        f2.add("pi.Unit_,b.Genre_,h.CusCode_,b.Remark_,b.Select_,pi.Brand_,pi.Code_,pi.Desc_,pi.BoxUnit_,pi.BoxNum_,");
        f2.add("b.BaseNum_,b.AssNum_,b.LoseRate_");
        f2.add("from %s a", "BOMB");
        f2.add("inner join %s b on a.CorpNo_=b.CorpNo_ and a.TBNo_=b.TBNo_", "BOML1");
        f2.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMH");
        f2.add("inner join %s pi on a.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f2.openReadonly();
        dataOut = f2.dataSet();
        while (dataOut.fetch()) {
            // Stock is looked up once per row, so the cost grows with the number of rows.
            double avaiNum = GetStockTotal.getStockNum(handle, handle.getCorpNo(), dataOut.getString("Code_"));
            dataOut.setValue("Stock_", avaiNum);
            // This replaces AssNum_ with quantity per base unit including loss. AssNum 3, BaseNum
            // 2 and LoseRate 0.05 give 1.575. A BaseNum of 0 gives Infinity or NaN.
            double assNum = dataOut.getDouble("AssNum_") / dataOut.getDouble("BaseNum_")
                    * (1 + dataOut.getDouble("LoseRate_"));// 数量=(AssNum_/BaseNum_)*(1+LoseRate_)
            dataOut.setValue("AssNum_", assNum);
        }
        // This is the same DataSet edited in the loop, so the computed Stock_ and AssNum_ are
        // included.
        return f2.dataSet().setOk();
    }

    @Description("获取制程的一物一码配置")
    @DataValidate(value = "Code_", name = "制程代码")
    public DataSet getProcessEncode(IHandle handle, DataRow headIn) {
        BuildQuery f = new BuildQuery(handle);
        f.byField("e.CorpNo_", handle.getCorpNo());
        f.byField("e.Code_", headIn.getString("Code_"));
        if (headIn.hasValue("UID_")) f.byField("e.UID_", headIn.getString("UID_"));
        if (headIn.hasValue("CusCode_")) f.byField("e.CusCode_", headIn.getString("CusCode_"));
        // Description and spec are substring matches on escaped input, while UID_ and CusCode_ are
        // exact matches.
        if (headIn.hasValue("Desc_")) f.byParam(String.format("p.Desc_ like '%%%s%%'", Utils.safeString(headIn.getString("Desc_"))));
        if (headIn.hasValue("Spec_")) f.byParam(String.format("p.Spec_ like '%%%s%%'", Utils.safeString(headIn.getString("Spec_"))));
        f.add("select e.UID_,e.CusCode_,e.PartCode_,e.Remark_,c.ShortName_ as CusName_,");
        f.add("p.Desc_,p.Spec_ ");
        f.add("from %s e", "BOMProcessEncode");
        // Left joins keep encode rows whose customer or part is missing, with nulls in those
        // columns.
        f.add("left join %s c on e.CorpNo_=c.CorpNo_ and e.CusCode_=c.Code_", "cusinfo");
        f.add("left join %s p on e.CorpNo_=p.CorpNo_ and e.PartCode_=p.Code_", "PartInfo");
        f.openReadonly();
        return f.dataSet().setOk();
    }
}
