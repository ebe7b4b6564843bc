/*
 * Maps one row of the PartAreaD table, which ties a part code and a customer code within a
 * corporation to an area code and a control flag, along with audit fields. Plain getters and
 * setters carry the values. onInsertPost is the only method with behavior: it stamps the
 * corporation, creator, creation time and a fresh GUID onto the entity, so callers need not supply
 * them.
 */
package com.sytenix.pdm.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

@Component
@Entity
@EntityKey(fields = { "CorpNo_", "PartCode_", "CusCode_" }, corpNo = true)
@Table(name = "PartAreaD", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "CorpNo_", columnList = "CorpNo_,PartCode_,CusCode_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("专卖商品区域列表")
public class PartareadEntity extends CustomEntity {

	@Id
	@GeneratedValue
	@Column(name = "主键", length = 10, nullable = false)
	private Integer UID_;
	@Column(name = "企业编号", length = 10, nullable = false)
	private String CorpNo_;
	@Column(name = "商品料号", length = 18, nullable = false)
	private String PartCode_;
	@Column(name = "专卖区域", length = 30, nullable = false)
	private String AreaCode_;
	@Column(name = "客户编号", length = 10, nullable = false)
	private String CusCode_;
	@Column(name = "控制", length = 1, nullable = false)
	private Boolean Control_;
	@Column(name = "建档人员", length = 10, nullable = false)
	private String AppUser_;
	@Column(name = "建档时间", nullable = false, columnDefinition = "datetime")
	private Datetime AppDate_;
	@Column(name = "更新ID", length = 38, nullable = false)
	private String UpdateKey_;

	public Integer getUID_() {
		return UID_;
	}

	public void setUID_(Integer uID_) {
		UID_ = uID_;
	}

	public String getCorpNo_() {
		return CorpNo_;
	}

	public void setCorpNo_(String corpNo_) {
		CorpNo_ = corpNo_;
	}

	public String getPartCode_() {
		return PartCode_;
	}

	public void setPartCode_(String partCode_) {
		PartCode_ = partCode_;
	}

	public String getAreaCode_() {
		return AreaCode_;
	}

	public void setAreaCode_(String areaCode_) {
		AreaCode_ = areaCode_;
	}

	public String getCusCode_() {
		return CusCode_;
	}

	public void setCusCode_(String cusCode_) {
		CusCode_ = cusCode_;
	}

	public Boolean getControl_() {
		return Control_;
	}

	public void setControl_(Boolean control_) {
		Control_ = control_;
	}

	public String getAppUser_() {
		return AppUser_;
	}

	public void setAppUser_(String appUser_) {
		AppUser_ = appUser_;
	}

	public Datetime getAppDate_() {
		return AppDate_;
	}

	public void setAppDate_(Datetime appDate_) {
		AppDate_ = appDate_;
	}

	public String getUpdateKey_() {
		return UpdateKey_;
	}

	public void setUpdateKey_(String updateKey_) {
		UpdateKey_ = updateKey_;
	}

	// Super runs first, then four fields are overwritten whatever the caller set. CorpNo_ and
	// AppUser_ come from the handle, AppDate_ is the current time and UpdateKey_ is a new GUID.
	// Because CorpNo_ is a key field taken from the handle, the row's corporation is the handle's,
	// not any value set earlier.
	@Override
	public void onInsertPost(IHandle handle) {
		super.onInsertPost(handle);
		this.setCorpNo_(handle.getCorpNo());
		this.setAppDate_(new Datetime());
		this.setAppUser_(handle.getUserCode());
		this.setUpdateKey_(Utils.newGuid());
	}

}
