/*
 * Maintains a company's tree of counterpart categories in the ObjType table, where each child code
 * is its parent code plus a four-digit suffix and the five four-character roots 1001 to 1005 stand
 * for customers, suppliers, goods, accounts and departments. Listing seeds the missing roots,
 * Append numbers a new child through GetNewObjCode, and Delete checks the business table matching
 * the root before removing a category. Each parent keeps a Children_ counter that updateChildren
 * raises on insert and lowers on delete, and deleteItem refuses while it is above zero. Every
 * query is limited to the current CorpNo_.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import java.util.function.Consumer;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.AppDB;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.entity.ObjectTypeEntity;
import site.diteng.common.scm.entity.SupInfoEntity;

/**
 * 往来对象分类
 */
@Component
@Scope("prototype")
public class TAppObjType extends CustomService {

    /**
     * 默认显示所有的分类
     * 
     * @param handle
     * @param headIn
     * @return
     */
    public DataSet GetTypeList(IHandle handle, DataRow headIn) {
	// Each optional head field (Level_, Code_, PCode_) adds an exact match, and SearchText_ is
	// matched against both Code_ and Name_; rows come back sorted by code.
	BuildQuery query = new BuildQuery(this);
	query.add("select * from %s ", "ObjType");
	query.byField("CorpNo_", getCorpNo());

	if (headIn.hasValue("Level_"))
	    query.byField("Level_", headIn.getInt("Level_"));

	if (headIn.hasValue("Code_"))
	    query.byField("Code_", headIn.getString("Code_"));
	if (headIn.hasValue("PCode_"))
	    query.byField("PCode_", headIn.getString("PCode_"));

	if (headIn.hasValue("SearchText_"))
	    query.byLink(new String[] { "Code_", "Name_" }, headIn.getString("SearchText_"));
	query.setOrderText("order by Code_");
	MysqlQuery cdsTmp = query.open();

	// 如果第一次打开分类且内容为空，则自动添加五种常用分类
	if (cdsTmp.eof() && (!headIn.hasValue("SearchText_")) && "".equals(headIn.getString("PCode_"))) {

	    // Seeding runs only when nothing was found, no search text was given and PCode_ is empty,
	    // which is how a top-level listing is asked for; all five roots are added in one
	    // transaction so a failure leaves none of them.
	    try (Transaction tx = new Transaction(this)) {
		addItem("1001", Lang.as("所有客户"));
		addItem("1002", Lang.as("所有供应商"));
		addItem("1003", Lang.as("所有商品"));
		addItem("1004", Lang.as("所有帐户"));
		addItem("1005", Lang.as("所有部门"));
		tx.commit();
	    }

	    // The list is read again without the caller's filters, so after seeding every category of
	    // the company is returned.
	    MysqlQuery query3 = new MysqlQuery(this);
	    query3.add("select * from %s where CorpNo_='%s' order by Code_", "ObjType", getCorpNo());
	    query3.open();
	    return query3.setState(1).disableStorage();
	}
	return cdsTmp.setState(1).disableStorage();
    }

    public boolean Append() throws DataValidateException {
	DataRow headIn = this.dataIn().head();
	String pcode = headIn.getString("PCode_");
	String name = headIn.getString("Name_");
	String remark = headIn.getString("Remark_");

	// 不允许新增一级分类
	if ("".equals(pcode))
	    return fail(Lang.as("不允许增加一级类别！"));

	// The duplicate check, the new code, the insert and the parent counter update run in one
	// transaction and are committed together.
	try (Transaction tx = new Transaction(this)) {
	    // 检查同级分类是否存在
	    SqlText sqlText = new SqlText(SqlServerType.Mysql);
	    sqlText.add("select * from %s", "ObjType");
	    sqlText.addWhere().eq("CorpNo_", getCorpNo()).eq("PCode_", pcode)
		    .eq("Name_", name).build();
	    EntityOne<ObjectTypeEntity> entity = EntityOne.open(this, ObjectTypeEntity.class, sqlText);

	    // A duplicate is a row with the same parent and the same name; with IgnoreError set, the
	    // existing code is returned and nothing is written.
	    if (entity.isPresent()) {
		ObjectTypeEntity item = entity.get();
		// 若有设置输入参数IgnoreError = true 则不报错
		if (!headIn.getBoolean("IgnoreError"))
		    throw new DataValidateException(String.format(Lang.as("此类别 %s 已经存在，不允许重复建立！"), name));
		dataOut().head().setValue("Code_", item.getCode_());
	    } else {
		// 如原来不存在同样的分类，则插入新记录，否则返回原来的编号
		String code = GetNewObjCode(pcode);
		// Level_ is derived from the parent code length, e.g. parent 1001 gives 4 / 4 = 1 and
		// parent 10010002 gives 8 / 4 = 2.
		entity.orElseInsert(item -> {
		    item.setCorpNo_(getCorpNo());
		    item.setPCode_(pcode);
		    item.setLevel_(pcode.length() / 4);
		    item.setCode_(code);
		    item.setName_(name);
		    item.setRemark_(remark);
		    item.setChildren_(0);
		});
		// 更新父分类的子目录数量
		updateChildren(pcode, 1);
		// Code_ in the output head lets the caller find the new row, or the existing one in the
		// IgnoreError case.
		dataOut().head().setValue("Code_", code);
	    }

	    tx.commit();
	}
	return true;
    }

    // 存在子类别时不允许删除，删除前更新父分类的子目录数量
    private void deleteItem(String acode) throws DataValidateException {
	// The parent code is the deleted code without its last four characters, e.g. 10010003 gives
	// 1001; the parent counter is lowered before the row itself is deleted.
	EntityOne<ObjectTypeEntity> entity = EntityOne.open(this, ObjectTypeEntity.class, acode)
		.isEmptyThrow(() -> new DataValidateException(acode));
	if (entity.get().getChildren_() > 0)
	    throw new DataValidateException(Lang.as("此类别下存在子类别，不允许删除！"));

	// 先取父分类代码
	String pcode = Utils.copy(acode, 1, acode.length() - 4);
	// 更新父分类的子目录数量
	updateChildren(pcode, -1);
	entity.delete();
    }

    /**
     * Codes shorter than eight characters are roots and cannot be deleted; the checks that apply
     * depend on which root the code sits under.
     */
    public boolean Delete() throws DataValidateException {
	DataRow headIn = this.dataIn().head();
	String code = headIn.getString("Code_");

	// 如为基础分类则无法删除
	if (code.length() < 8)
	    throw new DataValidateException(Lang.as("不允许删除基础的类别！"));

	// PCode here is always the first four characters, the root, e.g. 100200050001 gives 1002, and
	// it selects both the usage check and the category that disabled records are moved to.
	try (Transaction tx = new Transaction(this)) {
	    // 上级分类代码
	    String PCode = Utils.copy(code, 1, 4);

	    switch (PCode) {
	    // 客户
	    case "1001":
		// 还有客户不允许删除
		BuildQuery query = new BuildQuery(this);
		// Only active customers (Disable_=0) block the delete; one row is enough, so the query is
		// capped at 1.
		query.byField("CorpNo_", getCorpNo());
		query.byField("ObjType_", code);
		query.byParam("Disable_=0");
		query.setMaximum(1);
		query.add("select * ");
		query.add("from %s ", "cusinfo");
		query.open();
		if (!query.dataSet().eof())
		    throw new DataValidateException(String.format(Lang.as("对象代码 %s 下存在客户资料，不允许删除！"), code));

		// Disabled customers in this category are moved to the root code, so none of them is left
		// pointing at the deleted category.
		EntityMany<CusInfoEntity> cusInfos = EntityMany.open(this, CusInfoEntity.class, (Consumer<SqlWhere>) where -> {
		    where.eq("ObjType_", code).eq("Disable_", "1");
		});
		// 将失效客户全部更新为上级分类
		cusInfos.updateAll(cusInfo -> {
		    cusInfo.setObjType_(PCode);
		});
		deleteItem(code);
		break;

	    // 供应商
	    case "1002":
		// 还有供应商不允许删除
		BuildQuery query2 = new BuildQuery(this);
		query2.byField("CorpNo_", getCorpNo());
		query2.byField("ObjType_", code);
		query2.byParam("Disable_=0");
		query2.setMaximum(1);
		query2.add("select * ");
		query2.add("from %s ", "supinfo");
		query2.open();
		if (!query2.dataSet().eof())
		    throw new DataValidateException(String.format(Lang.as("对象代码 %s 下存在供应商资料，不允许删除！"), code));

		// As with customers, only active suppliers block the delete, and disabled ones are moved
		// to the root code.
		EntityMany<SupInfoEntity> supInfo = EntityMany.open(this, SupInfoEntity.class, (Consumer<SqlWhere>) where -> {
		    where.eq("ObjType_", code).eq("Disable_", 1);
		});
		// 将失效供应商更新为上级分类
		supInfo.updateAll(entity -> {
		    entity.setObjType_(PCode);
		});
		deleteItem(code);
		break;

	    // 商品
	    case "1003":
		// Goods are checked with CheckPartUsed and are not moved, so any goods row in the category
		// stops the delete.
		if (CheckPartUsed(code))
		    throw new DataValidateException(String.format(Lang.as("对象代码 %s 下存在商品资料，不允许删除！"), code));
		deleteItem(code);
		break;

	    // 帐户
	    case "1004":
		if (CheckBankUsed(code))
		    throw new DataValidateException(String.format(Lang.as("对象代码 %s 下存在帐户资料，不允许删除！"), code));
		deleteItem(code);
		break;

	    // 部门
	    case "1005":
		// 如果该分类下有部门存在不允许删除
		if (AppDB.getDeptTable(this).exists(code))
		    throw new DataValidateException(String.format(Lang.as("对象代码 %s 下存在部门资料，不允许删除！"), code));
		// Departments are checked against the department table from AppDB by the category code
		// before the row is removed.
		deleteItem(code);
		break;

	    default:
		// A code whose first four characters are not one of the five roots is rejected.
		throw new DataValidateException(String.format(Lang.as("不支持的对象类别： %s"), PCode));
	    }

	    tx.commit();

	}
	return true;
    }

    /**
     * Filters work like GetTypeList but without search text or ordering, and matching rows are
     * appended to dataOut as they come.
     */
    public boolean Download() {
	DataRow headIn = this.dataIn().head();

	BuildQuery query = new BuildQuery(this);
	query.byField("CorpNo_", getCorpNo());
	if (headIn.hasValue("Code_"))
	    query.byField("Code_", headIn.getString("Code_"));
	if (headIn.hasValue("PCode_"))
	    query.byField("PCode_", headIn.getString("PCode_"));
	if (headIn.hasValue("Level_"))
	    query.byField("Level_", headIn.getInt("Level_"));
	query.add("select * from ObjType");

	MysqlQuery cdsTmp = query.open();
	this.dataOut().appendDataSet(cdsTmp);
	return true;
    }

    /**
     * The next code is taken from the largest existing child code under pcode; the suffix is
     * zero-padded to four digits, so string order matches numeric order.
     */
    public String GetNewObjCode(String pcode) throws DataValidateException {
	BuildQuery bq = new BuildQuery(this);
	bq.byField("CorpNo_", getCorpNo());
	bq.byField("PCode_", pcode);
	bq.add("select max(Code_) as MaxCode_ from %s", "ObjType");
	MysqlQuery query = bq.open();
	String maxCode = query.getString("MaxCode_");
	// The last four characters are parsed as a number, e.g. max code 10010007 gives 7; text that
	// does not parse gives 0, so numbering starts at 0001.
	int acode = Utils.strToIntDef(Utils.copy(maxCode, maxCode.length() - 3, 4), 0);

	if (acode >= 9999)
	    throw new DataValidateException(Lang.as("同一个分类下，最多只允许9999个子分类！"));

	// Example: 7 + 1 gives "0008", and the last four characters are appended to the parent, giving
	// 10010008.
	String newcode = "000" + Utils.intToStr(acode + 1);
	return pcode + Utils.copy(newcode, newcode.length() - 3, 4);
    }

    // 更新父分类的子目录数量
    private void updateChildren(String pcode, int increase) throws DataValidateException {
	// Children_ is adjusted by increase (+1 on insert, -1 on delete); when the parent row is
	// missing, only a root code is created, and any other code fails.
	EntityOne<ObjectTypeEntity> ds = EntityOne.open(this, ObjectTypeEntity.class, pcode);
	if (ds.isPresent()) {
	    ds.update(entity -> entity.setChildren_(entity.getChildren_() + increase));
	} else {
	    // 如为顶级分类不存在则建立该分类
	    switch (pcode) {
	    case "1001":
		addItem("1001", Lang.as("所有客户"));
		break;
	    case "1002":
		addItem("1002", Lang.as("所有供应商"));
		break;
	    case "1003":
		addItem("1003", Lang.as("所有商品"));
		break;
	    case "1004":
		addItem("1004", Lang.as("所有帐户"));
		break;
	    case "1005":
		addItem("1005", Lang.as("所有部门"));
		break;
	    default:
		throw new DataValidateException(String.format(Lang.as("没有找到父分类: %s"), pcode));
	    }
	}
    }
    
    /**
     * orElseInsert writes only when the code is not already there, so seeding a root twice does
     * not duplicate it; rows added here always get Level_ 0.
     */
    private void addItem(String code, String name) {
	EntityOne.open(this, ObjectTypeEntity.class, code).orElseInsert(entity -> {
	    entity.setCorpNo_(getCorpNo());
	    if (code.length() == 4) {
		entity.setPCode_("");
	    } else {
		String pcode = Utils.copy(code, code.length() - 7, code.length() - 4);
		entity.setPCode_(pcode);
	    }
	    entity.setLevel_(0);
	    entity.setCode_(code);
	    entity.setName_(name);
	    entity.setChildren_(0);
	});
    }
    

    /**
     * Returns true when at least one PartInfo row of the company uses this category; one row is
     * enough.
     */
    public boolean CheckPartUsed(String ACode) {
	BuildQuery query = new BuildQuery(this);
	query.byField("CorpNo_", getCorpNo());
	query.byField("ObjType_", ACode);
	query.setMaximum(1);
	query.add("select * from %s ", "PartInfo");
	query.open();
	return !query.dataSet().eof();
    }

    public boolean CheckBankUsed(String ACode) {
	return false;
    }
}
