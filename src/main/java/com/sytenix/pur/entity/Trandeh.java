/*
 * Maps the trandeh table, which holds the header rows of purchase orders, as a persisted entity
 * with one field per column and plain getters and setters that do no checks. @EntityKey names
 * CorpNo_ and TBNo_ as the lookup key with corpNo set. The unique indexes keep document numbers
 * distinct within a company. @Describe gives the starting values of the counter, flag and amount
 * columns.
 */
package com.sytenix.pur.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Describe;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * Within one CorpNo_, the same TB_ plus TBNo_ pair can appear only once, and so can TBNo_ with
 * CusCode_ and CusCorpNo_. The non-unique CorpNo_, TBDate_, TB_ index serves date-ordered lookups
 * inside a company.
 */
@Component
@Entity
@Table(name = "trandeh", indexes = {
		@Index(name = "PRIMARY", columnList = "UID_", unique = true),
		@Index(name = "CorpNo_TBNo", columnList = "CorpNo_,TB_,TBNo_", unique = true),
		@Index(name = "CorpNo_CusCorpNo_", columnList = "CorpNo_,TBNo_,CusCode_,CusCorpNo_", unique = true),
		@Index(name = "CorpNo_TBDate_", columnList = "CorpNo_,TBDate_,TB_")})
@EntityKey(fields = {"CorpNo_", "TBNo_"}, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
@Description("在线采购单-单头")
public class Trandeh extends CustomEntity {

	// The value is generated on insert, so callers creating a new row leave it unset, and it is
	// the only single-column unique key.
	private @Id
	@GeneratedValue
	@Column(name = "主键", length = 11, nullable = false)
	Integer UID_; // 主键，自增

	@Column(name = "企业编号", length = 10, nullable = false)
	private String CorpNo_;

	@Column(name = "系统单别", length = 4, nullable = false)
	private String TB_;

	@Column(name = "订单单号", length = 20, nullable = false)
	private String TBNo_;

	@Column(name = "单据日期", nullable = false, columnDefinition = "datetime")
	private Datetime TBDate_;

	@Column(name = "客户企业编号", length = 10, nullable = false)
	private String CusCorpNo_;

	@Column(name = "客户代码", length = 10)
	private String CusCode_;

	@Column(name = "会员卡号", length = 10)
	private String CardNo_;

	// Stored as an integer code in a not-null column, so it must be set before saving.
	@Column(name = "用户类型", length = 11, nullable = false)
	private Integer CusType_;

	// The default "0" applies when no value is given, so a new order starts at progress 0.
	@Column(name = "处理进度", length = 11, nullable = false)
	@Describe(def = "0")
	private Integer Process_;

	// Optional, unlike TBDate_, and may stay null.
	@Column(name = "期望交期", columnDefinition = "datetime")
	private Datetime ReceiveDate_;

	@Column(name = "管理编号", length = 30)
	private String ManageNo_;

	@Column(name = "备注", length = 100)
	private String Remark_;

	// Not null and without a default, so every insert must supply a status code.
	@Column(name = "单据状态", length = 11, nullable = false)
	private Integer Status_;

	// Held as a Boolean in a one-character column that defaults to "0", which reads back as false.
	@Column(name = "确认否", length = 1, nullable = false)
	@Describe(def = "0")
	private Boolean Final_;

	// The column keeps 18 digits, four of them after the point, and defaults to 0.0000 when the
	// order has no lines.
	@Column(name = "单据总额", precision = 18, scale = 4, nullable = false)
	@Describe(def = "0.0000")
	private Double TOriAmount_;

	// Starts at 0 through its default and is stored as a plain integer count.
	@Column(name = "打印次数", length = 11, nullable = false)
	@Describe(def = "0")
	private Integer PrintTimes_;

	// All four audit columns (UpdateUser_, UpdateDate_, AppUser_, AppDate_) are not null, so both
	// the creator and the last updater with their times must be set before a save.
	@Column(name = "更新人员", length = 10, nullable = false)
	private String UpdateUser_;

	@Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
	private Datetime UpdateDate_;

	@Column(name = "建档人员", length = 10, nullable = false)
	private String AppUser_;

	@Column(name = "建档日期", nullable = false, columnDefinition = "datetime")
	private Datetime AppDate_;

	// The accessors below only read and write the matching field. Setter parameters lower-case the
	// first letter of the field name, as with uID_ for UID_.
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

	public String getTB_() {
		return TB_;
	}

	public void setTB_(String tB_) {
		TB_ = tB_;
	}

	public String getTBNo_() {
		return TBNo_;
	}

	public void setTBNo_(String tBNo_) {
		TBNo_ = tBNo_;
	}

	public Datetime getTBDate_() {
		return TBDate_;
	}

	public void setTBDate_(Datetime tBDate_) {
		TBDate_ = tBDate_;
	}

	public String getCusCorpNo_() {
		return CusCorpNo_;
	}

	public void setCusCorpNo_(String cusCorpNo_) {
		CusCorpNo_ = cusCorpNo_;
	}

	public String getCusCode_() {
		return CusCode_;
	}

	public void setCusCode_(String cusCode_) {
		CusCode_ = cusCode_;
	}

	public String getCardNo_() {
		return CardNo_;
	}

	public void setCardNo_(String cardNo_) {
		CardNo_ = cardNo_;
	}

	public Integer getCusType_() {
		return CusType_;
	}

	public void setCusType_(Integer cusType_) {
		CusType_ = cusType_;
	}

	public Integer getProcess_() {
		return Process_;
	}

	public void setProcess_(Integer process_) {
		Process_ = process_;
	}

	public Datetime getReceiveDate_() {
		return ReceiveDate_;
	}

	public void setReceiveDate_(Datetime receiveDate_) {
		ReceiveDate_ = receiveDate_;
	}

	public String getManageNo_() {
		return ManageNo_;
	}

	public void setManageNo_(String manageNo_) {
		ManageNo_ = manageNo_;
	}

	public String getRemark_() {
		return Remark_;
	}

	public void setRemark_(String remark_) {
		Remark_ = remark_;
	}

	public Integer getStatus_() {
		return Status_;
	}

	public void setStatus_(Integer status_) {
		Status_ = status_;
	}

	public Boolean getFinal_() {
		return Final_;
	}

	public void setFinal_(Boolean final_) {
		Final_ = final_;
	}

	public Double getTOriAmount_() {
		return TOriAmount_;
	}

	public void setTOriAmount_(Double tOriAmount_) {
		TOriAmount_ = tOriAmount_;
	}

	public Integer getPrintTimes_() {
		return PrintTimes_;
	}

	public void setPrintTimes_(Integer printTimes_) {
		PrintTimes_ = printTimes_;
	}

	public String getUpdateUser_() {
		return UpdateUser_;
	}

	public void setUpdateUser_(String updateUser_) {
		UpdateUser_ = updateUser_;
	}

	public Datetime getUpdateDate_() {
		return UpdateDate_;
	}

	public void setUpdateDate_(Datetime updateDate_) {
		UpdateDate_ = updateDate_;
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
}
