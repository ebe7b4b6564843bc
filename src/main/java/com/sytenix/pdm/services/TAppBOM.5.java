package com.sytenix.pdm.services;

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
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.security.SecurityPolice;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.ord.services.TBChangeLog;
import site.diteng.common.pdm.entity.BomL1Entity;
import site.diteng.common.pdm.entity.BomL2Entity;
import site.diteng.trade.api.ApiBomInfo;

@Component
@Scope("prototype")
public class TAppBOM extends CustomService implements ApiBomInfo {

	/**
	 * 删除BOM使用的材料，若该工序下已无材料则同时删除该工序
	 * 
	 * @param dataIn TBNo_:单头编号，It_:整型 数据集
	 * @throws DataQueryException
	 */
	public boolean DeleteBOMPartList(IHandle handle, DataSet dataIn) throws DataQueryException {
		if (!SecurityPolice.check(this, "make.base.data", "update"))
			return this.fail(Lang.as("您没有BOM表修改权限，无法修改材料清单！"));
		dataIn.first();
		while (dataIn.fetch()) {
			String tbNo = dataIn.getString("TBNo_");
			int it = dataIn.getInt("It_");

			// 按ID查找目标数据
			EntityOne<BomL1Entity> boml1 = EntityOne.open(this, BomL1Entity.class, new String[] { tbNo, String.valueOf(it) })
					.isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("单据编号 %s 不存在！"), tbNo)));
			String procCode_ = boml1.get().getProcCode_(); // 选配工序
			
			try (Transaction tx = new Transaction(this)) {
				// 记录变更日志
				TBChangeLog obj = new TBChangeLog();
				obj.setTb(TBType.OM.name());
				obj.setTbNo(tbNo);
				obj.setIt(it);
				obj.setLog(Lang.as("删除BOM使用材料"));
				obj.setField("PartCode_");
				obj.setFieldName(Lang.as("商品编号"));
				obj.setOldValue(boml1.get().getPartCode_());
				obj.setNewValue("");
				obj.save(this);
				// 删除BOM选配的材料
				boml1.delete();

				// 判断该工序选配的材料是否全部清空
				// 1.是，删除BOML2工序数据
				// 2.否，不做处理
				boolean result = EntityMany.open(this, BomL1Entity.class, where -> {
					where.eq("TBNo_", tbNo);
					where.eq("ProcCode_", procCode_);
				}).isEmpty();
				if (result) {
					EntityOne<BomL2Entity> boml2 =EntityOne.open(this, BomL2Entity.class, where ->
					{
						where.eq("TBNo_", tbNo);
						where.eq("ProcCode_", procCode_);});
					boml2.delete();
				}
				tx.commit();
			}
		}
		return true;
	}

	
	/**
	 * 查找BOM的适用单品
	 *
	 * @throws DataQueryException 
	 */
	public boolean SearchBOMB() throws DataQueryException {
		String TBNo = this.dataIn().head().getString("TBNo_");

		MysqlQuery cdsTmp = new MysqlQuery(this);
		cdsTmp.add("select b.It_,b.PartCode_,b.AppUser_,b.AppDate_,b.UpdateUser_,b.UpdateDate_,pi.Desc_,pi.Spec_");
		cdsTmp.add("from %s b", "BOMB");
		cdsTmp.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
		cdsTmp.add("where b.CorpNo_='%s' and b.TBNo_='%s'", this.getCorpNo(), Utils.safeString(TBNo));
		cdsTmp.open();
		if (!cdsTmp.eof()) {
			this.dataOut().appendDataSet(cdsTmp);
			boolean Result = true;
			return Result;
		} else
			throw new DataQueryException(String.format(Lang.as("单据编号为 %s 的BOM不存在适用产品信息！"), TBNo));
	}

	/**
	 * 查找BOM的材料
	 */
	public boolean SearchBOML1() {
		String TBNo = this.dataIn().head().getString("TBNo_");

		MysqlQuery cdsTmp = new MysqlQuery(this);
		cdsTmp.add("select l1.CorpNo_,l1.It_,l1.ProcCode_,l1.PartCode_,l1.AssNum_,l1.BaseNum_,l1.Unit_,");
		cdsTmp.add("l1.LoseRate_,l1.FixedLoss_,l1.AxleNum_,l1.Remark_,bp.Name_ as ProcName_,pi.Desc_,pi.Spec_");
		cdsTmp.add("from %s l1", "BOML1");
		cdsTmp.add("inner join %s bp on l1.CorpNo_=bp.CorpNo_ and l1.ProcCode_=bp.Code_", "BOMProcess");
		cdsTmp.add("inner join %s pi on l1.CorpNo_=pi.CorpNo_ and l1.PartCode_=pi.Code_", "PartInfo");
		cdsTmp.add("where l1.CorpNo_='%s' and l1.TBNo_='%s'", this.getCorpNo(), Utils.safeString(TBNo));
		cdsTmp.open();
		this.dataOut().appendDataSet(cdsTmp);
		return true;
	}
	
	/**
	 * 查找BOM的工序
	 */
	public boolean SearchBOML2() {
		String TBNo = this.dataIn().head().getString("TBNo_");

		MysqlQuery cdsTmp = new MysqlQuery(this);
		cdsTmp.add("select l2.It_,l2.ProcCode_,l2.ProcUP_,l2.MakeUP_,l2.Remark_,bp.Name_ as ProcName_");
		cdsTmp.add("from %s l2", "BOML2");
		cdsTmp.add("inner join %s bp on l2.CorpNo_=bp.CorpNo_ and l2.ProcCode_=bp.Code_", "BOMProcess");
		cdsTmp.add("where l2.CorpNo_='%s' and l2.TBNo_='%s' and (l2.BomType_='' or l2.BomType_='%s')", this.getCorpNo(), Utils.safeString(TBNo), "MBOM");
		cdsTmp.open();
		this.dataOut().appendDataSet(cdsTmp);
		return true;
	}
	

	/**
	 * 将一个BOM内容复制给另一个不存在的新的编号
	 * 1.获取输入的单据编号
	 * 2.获取历史BOM
	 * 2.1获取历史BOM的表头信息
	 * 2.2获取历史BOM的单身信息
	 * 2.3获取历史BOM的材料信息
	 * 2.4获取历史BOM的工序信息
	 * 3.根据历史BOM的表头信息生成新BOM的表头信息
	 * 3.1将历史BOM的表头信息复制到新生成的BOM的表头信息中
	 * 3.2为新BOM生成新的单号
	 * 3.3设置BOM的相关信息
	 * 4.根据历史BOM的单身信息生成新BOM的单身信息
	 * 4.1将历史BOM的单身信息复制到新生成的BOM的单身信息中
	 * 5.根据历史BOM的材料信息生成新BOM的材料信息
	 * 5.1将历史BOM的材料信息复制到新生成的BOM的材料信息中
	 * 6.根据历史BOM的工序信息生成新BOM的工序信息
	 * 6.1将历史BOM的工序信息复制到新生成的BOM的工序中
	 */
	@Override
	public boolean AppendBOM() throws DataQueryException {
		try (Transaction tx = new Transaction(this)) {
			// 获取各个表
			BuildQuery f1 = new BuildQuery(this); // BOMH
			BuildQuery f2 = new BuildQuery(this); // BOMH
			BuildQuery f3 = new BuildQuery(this); // BOMB
			BuildQuery f4 = new BuildQuery(this); // BOMB
			BuildQuery f5 = new BuildQuery(this); // BOML1
			BuildQuery f6 = new BuildQuery(this); // BOML1
			BuildQuery f7 = new BuildQuery(this); // BOML2
			BuildQuery f8 = new BuildQuery(this); // BOML2
			
			// 获取历史BOM的单号
			String TBNo = this.dataIn().head().getString("TBNo_");
			String partCode = this.dataIn().head().getString("PartCode_");

			// 获取历史BOM
			// 历史BOM表头信息
			f1.byField("CorpNo_", this.getCorpNo());// 历史客户代码
			f1.byField("TBNo_", TBNo);// 历史BOM单号
			f1.setMaximum(1);
			f1.add("select * ");
			f1.add("from %s ", "BOMH");
			f1.open();

			if (f1.dataSet().eof())
				throw new DataQueryException(String.format(Lang.as("不存在单据编号为 %s 的历史BOM，无法复制！"), TBNo));

			// 将历史BOM的表头信息复制一份给新生成的BOM
			f2.setMaximum(0);
			f2.add("select * ");
			f2.add("from %s", "BOMH");
			f2.open();
			f2.dataSet().append();
			f2.dataSet().copyRecord(f1.dataSet().current(),
					new String[] { "CorpNo_", "TB_", "CusCode_", "ManageNo_", "Remark_", "PartCode_" });
			f2.dataSet().setValue("TBNo_", BuildTBNo.CreateOfTB(this, TBType.OM)); // 单号
			f2.dataSet().setValue("TBDate_", new FastDate()); // 单据日期
			f2.dataSet().setValue("Ver_", 0); // 版本号
			f2.dataSet().setValue("Status_", 0); // 状态
			f2.dataSet().setValue("Final_", false); // 是否系统生成
			f2.dataSet().setValue("UpdatePartLevel_", true); // 是否更新零件的层序
			f2.dataSet().setValue("AppUser_", this.getUserCode());// 创建人
			f2.dataSet().setValue("AppDate_", new Datetime());// 创建时间
			f2.dataSet().setValue("UpdateUser_", this.getUserCode());// 修改人
			f2.dataSet().setValue("UpdateDate_", new Datetime());// 修改时间
			f2.dataSet().post();
			this.dataOut().head().setValue("TBNo_", f2.dataSet().getString("TBNo_")); // 获取生成后的BOM的单号

			// 历史BOM单身信息，若传入了商品编号则以该商品作为单身
			if (Utils.isEmpty(partCode)) {
				f3.byField("CorpNo_", this.getCorpNo());// 历史客户代码
				f3.byField("TBNo_", TBNo);// 历史BOM单号
				f3.add("select * from %s ", "BOMB");
				f3.open();
			} else {
				f3.dataSet().disableStorage().append().setValue("CorpNo_", getCorpNo());
				f3.dataSet().setValue("It_", "1").setValue("PartCode_", partCode);
			}

			// 历史BOM不存在单身信息，则抛出异常
			if (f3.dataSet().eof())
				throw new DataQueryException(String.format(Lang.as("单据编号为 %s 的BOM不存在单身信息，无法复制！"), TBNo));

			// 将历史BOM的单身信息复制一份给新生成的BOM
			f4.setMaximum(0);
			f4.add("select * ");
			f4.add("from %s", "BOMB");
			f4.open();
			while (!f3.dataSet().eof()) {
				f4.dataSet().append();
				f4.dataSet().copyRecord(f3.dataSet().current(), new String[] { "CorpNo_", "It_", "PartCode_" });
				f4.dataSet().setValue("TBNo_", f2.dataSet().getString("TBNo_")); // 该条BOM的单号
				f4.dataSet().setValue("Final_", false); // 是否系统生成
				f4.dataSet().setValue("AppUser_", this.getUserCode());// 创建人
				f4.dataSet().setValue("AppDate_", new Datetime());// 创建时间
				f4.dataSet().setValue("UpdateUser_", this.getUserCode());// 修改人
				f4.dataSet().setValue("UpdateDate_", new Datetime());// 修改时间
				f4.dataSet().post();
				f3.dataSet().next();
			}

			// 历史BOM的材料信息
			f5.byField("CorpNo_", this.getCorpNo());// 历史客户代码
			f5.byField("TBNo_", TBNo);// 历史BOM单号
			f5.add("select * from %s ", "BOML1");
			f5.open();
			// 历史BOM不存在材料信息,不抛异常

			// 历史BOM存在材料信息
			if (!f5.dataSet().eof()) {
				f6.setMaximum(0);
				f6.add("select * ");
				f6.add("from %s", "BOML1");
				f6.open();

				// 将历史BOM的材料信息复制到新生成的BOM的材料信息中
				while (!f5.dataSet().eof()) {
					f6.dataSet().append();
					f6.dataSet().copyRecord(f5.dataSet().current(), new String[] { "CorpNo_", "It_", "ProcCode_", "PartCode_",
							"AssNum_", "BaseNum_", "Unit_", "LoseRate_", "FixedLoss_", "AxleNum_", "Remark_", "Genre_", "Select_", "AtCost_" });
					f6.dataSet().setValue("TBNo_", f2.dataSet().getString("TBNo_")); // 新生成BOM的单号
					f6.dataSet().setValue("BomType_", f5.dataSet().getString("BomType_")); // 新生成BOM的类型
					f6.dataSet().setValue("Final_", false); // 是否系统生成
					f6.dataSet().setValue("AppUser_", this.getUserCode());// 创建人
					f6.dataSet().setValue("AppDate_", new Datetime());// 创建时间
					f6.dataSet().setValue("UpdateUser_", this.getUserCode());// 修改人
					f6.dataSet().setValue("UpdateDate_", new Datetime());// 修改时间
					f6.dataSet().post();
					f5.dataSet().next();
				}
			}

			// 历史BOM的工序信息
			f7.byField("CorpNo_", this.getCorpNo());// 历史客户代码
			f7.byField("TBNo_", TBNo);// 历史BOM单号
			f7.add("select * from %s ", "BOML2");
			f7.open();
			// 历史BOM不存在工序信息,不抛异常

			// 历史BOM存在工序信息
			if (!f7.dataSet().eof()) {
				f8.setMaximum(0);
				f8.add("select * ");
				f8.add("from %s", "BOML2");
				f8.open();

				// 将历史BOM的工序信息复制到新生成的BOM的工序信息中
				while (!f7.dataSet().eof()) {
					f8.dataSet().append();
					f8.dataSet().copyRecord(f7.dataSet().current(),
							new String[] { "CorpNo_", "It_", "ProcCode_", "ProcUP_", "MakeUP_", "Remark_" });
					f8.dataSet().setValue("TBNo_", f2.dataSet().getString("TBNo_")); // 新生成BOM的单号
					f8.dataSet().setValue("BomType_", f7.dataSet().getString("BomType_")); // 新生成BOM的类型
					f8.dataSet().setValue("StandardTime_", this.getProcStdHour(f7.dataSet().getString("ProcCode_")));
					f8.dataSet().setValue("Final_", false); // 是否系统生成
					f8.dataSet().setValue("AppUser_", this.getUserCode());// 创建人
					f8.dataSet().setValue("AppDate_", new Datetime());// 创建时间
					f8.dataSet().setValue("UpdateUser_", this.getUserCode());// 修改人
					f8.dataSet().setValue("UpdateDate_", new Datetime());// 修改时间
					f8.dataSet().post();
					f7.dataSet().next();
				}
			}
			tx.commit();
		}
		return true;
	}


	/**
	 * 根据传进来的父件规格获取替换的材料
	 * 1.汇总传入的全部父件规格
	 * 2.按品名和规格查找匹配的商品
	 * 3.循环遍历传入的父件规格，输出匹配的商品信息
	 * 
	 * @return true/false
	 */
	@Override
	public boolean ReplaceBOML1() {
		try (Transaction tx = new Transaction(this)) {
			BuildQuery f1 = new BuildQuery(this);
			String Spec = "";			
			
			// 汇总传入的父件规格
			dataIn().first();
			while (!dataIn().eof()) {
				if ("".equals(Spec))
					Spec = String.format("'%s'", Utils.safeString(dataIn().getString("ParentSpec")));
				else
					Spec += String.format(",'%s'", Utils.safeString(dataIn().getString("ParentSpec")));

				dataIn().next();
			}

			// 通过规格查找出匹配的全部父件
			f1.byField("CorpNo_", this.getCorpNo());
			f1.byField("Desc_", dataIn().head().getString("Desc_"));
			f1.byParam(String.format("Spec_ in (%s)", Spec));
			f1.add("select Code_, Desc_, Spec_, Unit_ from %s", "PartInfo");
			f1.open();

			if (f1.dataSet().size() > 0) {
				dataIn().first();
				while (!dataIn().eof()) {
					if (f1.dataSet().locate("Spec_", dataIn().getString("ParentSpec"))) {
						// 获取匹配的数据
						dataOut().append();
						dataOut().setValue("ParentCode_", dataIn().getString("ParentCode_"));
						dataOut().setValue("ParentSpec", dataIn().getString("ParentSpec"));
						dataOut().setValue("PartCode_", f1.dataSet().getString("Code_"));
						dataOut().setValue("Desc_", f1.dataSet().getString("Desc_"));
						dataOut().setValue("Spec_", f1.dataSet().getString("Spec_"));
						dataOut().setValue("Unit_", f1.dataSet().getString("Unit_"));
					}

					dataIn().next();
				}
			}
			tx.commit();
		}
		return true;
	}
	
	
	/**
	 * 根据传进来的成品信息复制一份新的BOM
	 * 1.获取历史BOM单号，新的成品的代码
	 * 2.获取历史BOM
	 * 2.1获取历史BOM的表头信息
	 * 2.2获取历史BOM的单身信息
	 * 2.3获取历史BOM的工序信息
	 * 3.根据历史BOM的表头信息生成新BOM的表头信息
	 * 3.1将历史BOM的表头信息复制到新生成的BOM的表头信息中
	 * 3.2为新BOM生成新的单号
	 * 3.3设置新的商品代码
	 * 3.4设置单据日期、版本号、状态、是否系统生成
	 * 3.5设置创建人、创建时间、修改人、修改时间
	 * 4.根据历史BOM的表头单身信息生成新BOM的单身信息
	 * 4.1将历史BOM的单身信息复制到新生成的BOM的单身信息中
	 * 5.将传入的材料信息写入新生成的BOM
	 * 6.根据历史BOM的工序信息生成新BOM的工序信息
	 * 6.1将历史BOM的单身工序信息复制一份给新生成的BOM
	 */
	@Override
	public boolean EasyAppendBOM() throws DataQueryException {
		try (Transaction tx = new Transaction(this)) {
			// 获取各个表
			BuildQuery f1 = new BuildQuery(this); // BOMH
			BuildQuery f2 = new BuildQuery(this); // BOMH
			BuildQuery f3 = new BuildQuery(this); // BOMB
			BuildQuery f4 = new BuildQuery(this); // BOMB
			BuildQuery f6 = new BuildQuery(this); // BOML1
			BuildQuery f7 = new BuildQuery(this); // BOML2
			BuildQuery f8 = new BuildQuery(this); // BOML2

			// 获取历史BOM的单号
			String TBNo = this.dataIn().head().getString("TBNo_");
			String PartCode = this.dataIn().head().getString("PartCode_");

			// 获取历史BOM
			// 历史BOM表头信息
			f1.byField("CorpNo_", this.getCorpNo());// 历史客户代码
			f1.byField("TBNo_", TBNo);// 历史BOM单号
			f1.setMaximum(1);
			f1.add("select * ");
			f1.add("from %s ", "BOMH");
			f1.open();

			if (f1.dataSet().eof())
				throw new DataQueryException(String.format(Lang.as("不存在单据编号为 %s 的历史BOM，无法复制！"), TBNo));

			// 将历史BOM的表头信息复制一份给新生成的BOM
			f2.setMaximum(0);
			f2.add("select * ");
			f2.add("from %s", "BOMH");
			f2.open();
			f2.dataSet().append();
			f2.dataSet().copyRecord(f1.dataSet().current(),
					new String[] { "CorpNo_", "TB_", "CusCode_", "ManageNo_", "Remark_"});
			f2.dataSet().setValue("TBNo_", BuildTBNo.CreateOfTB(this, TBType.OM)); // 单号
			f2.dataSet().setValue("PartCode_", PartCode); // 新复制的成品的代码
			f2.dataSet().setValue("TBDate_", new FastDate()); // 单据日期
			f2.dataSet().setValue("Ver_", 0); // 版本号
			f2.dataSet().setValue("Status_", 0); // 状态
			f2.dataSet().setValue("Final_", false); // 是否系统生成
			f2.dataSet().setValue("AppUser_", this.getUserCode());// 创建人
			f2.dataSet().setValue("AppDate_", new Datetime());// 创建时间
			f2.dataSet().setValue("UpdateUser_", this.getUserCode());// 修改人
			f2.dataSet().setValue("UpdateDate_", new Datetime());// 修改时间
			f2.dataSet().post();
			this.dataOut().head().setValue("TBNo_", f2.dataSet().getString("TBNo_")); // 获取生成后的BOM的单号

			// 历史BOM单身信息
			f3.byField("CorpNo_", this.getCorpNo());// 历史客户代码
			f3.byField("TBNo_", TBNo);// 历史BOM单号
			f3.add("select * from %s ", "BOMB");
			f3.open();
			// 历史BOM不存在单身信息，则抛出异常
			if (f3.dataSet().eof())
				throw new DataQueryException(String.format(Lang.as("单据编号为 %s 的BOM不存在单身信息，无法复制！"), TBNo));

			// 将历史BOM的单身信息复制一份给新生成的BOM
			f4.setMaximum(0);
			f4.add("select * ");
			f4.add("from %s", "BOMB");
			f4.open();
			while (!f3.dataSet().eof()) {
				f4.dataSet().append();
				f4.dataSet().copyRecord(f3.dataSet().current(), new String[] { "CorpNo_", "It_" });
				f4.dataSet().setValue("TBNo_", f2.dataSet().getString("TBNo_")); // 该条BOM的单号
				f4.dataSet().setValue("PartCode_", PartCode); // 填充新选择的成品在BOM中
				f4.dataSet().setValue("Final_", false); // 是否系统生成
				f4.dataSet().setValue("AppUser_", this.getUserCode());// 创建人
				f4.dataSet().setValue("AppDate_", new Datetime());// 创建时间
				f4.dataSet().setValue("UpdateUser_", this.getUserCode());// 修改人
				f4.dataSet().setValue("UpdateDate_", new Datetime());// 修改时间
				f4.dataSet().post();
				f3.dataSet().next();
			}

			// 填充导入的BOM材料到复制的BOM中
			if (!dataIn().eof()) {
				f6.setMaximum(0);
				f6.add("select * ");
				f6.add("from %s", "BOML1");
				f6.open();

				// 将导入的材料信息写入新生成的BOM的材料信息中
				dataIn().first();
				while (!dataIn().eof()) {
					f6.dataSet().append();
					f6.dataSet().copyRecord(dataIn().current(), new String[] { "CorpNo_", "It_", "ProcCode_", "PartCode_",
							"AssNum_", "BaseNum_", "Unit_", "LoseRate_", "FixedLoss_", "AxleNum_", "Remark_" });
					f6.dataSet().setValue("TBNo_", f2.dataSet().getString("TBNo_")); // 新生成BOM的单号
					f6.dataSet().setValue("Final_", false); // 是否系统生成
					f6.dataSet().setValue("BomType_", ""); // 新生成BOM的类型
					f6.dataSet().setValue("AppUser_", this.getUserCode());// 创建人
					f6.dataSet().setValue("AppDate_", new Datetime());// 创建时间
					f6.dataSet().setValue("UpdateUser_", this.getUserCode());// 修改人
					f6.dataSet().setValue("UpdateDate_", new Datetime());// 修改时间
					f6.dataSet().post();
					dataIn().next();
				}
			}
		
			// 历史BOM的工序信息
			f7.byField("CorpNo_", this.getCorpNo());// 历史客户代码
			f7.byField("TBNo_", TBNo);// 历史BOM单号
			f7.add("select * from %s ", "BOML2");
			f7.open();
			// 历史BOM不存在工序信息,不抛异常

			// 历史BOM存在工序信息
			if (!f7.dataSet().eof()) {
				f8.setMaximum(0);
				f8.add("select * ");
				f8.add("from %s", "BOML2");
				f8.open();

				// 将历史BOM的工序信息复制到新生成的BOM的工序信息中
				while (!f7.dataSet().eof()) {
					f8.dataSet().append();
					f8.dataSet().copyRecord(f7.dataSet().current(),
							new String[] { "CorpNo_", "It_", "ProcCode_", "ProcUP_", "MakeUP_", "Remark_" });
					f8.dataSet().setValue("BomType_", f7.dataSet().getString("BomType_")); // 新生成BOM的类型
					f8.dataSet().setValue("TBNo_", f2.dataSet().getString("TBNo_")); // 新生成BOM的单号
					f8.dataSet().setValue("Final_", false); // 是否系统生成
					f8.dataSet().setValue("StandardTime_", this.getProcStdHour(f7.dataSet().getString("ProcCode_")));
					f8.dataSet().setValue("AppUser_", this.getUserCode());// 创建人
					f8.dataSet().setValue("AppDate_", new Datetime());// 创建时间
					f8.dataSet().setValue("UpdateUser_", this.getUserCode());// 修改人
					f8.dataSet().setValue("UpdateDate_", new Datetime());// 修改时间
					f8.dataSet().post();
					f7.dataSet().next();
				}
			}
			tx.commit();
		}
		return true;
	}

	/**
	 * 用于显示BOM的详细子阶配置表
	 */
	public boolean ExpandBOM() {
		String PartCode = dataIn().head().getString("PartCode_");
		ReportOptions report = new ReportOptions(this);
		boolean showInUP = report.getShowInUP() != UserPriceControlEnum.upHide;
		ExpandBOMDetail(PartCode, "", showInUP);
		return true;
	}

}
