-- Schema of the program on MariaDB (the server runs with lower_case_table_names=1): every table the jobs
-- use, in its plainest form, and the seed rows the start needs (one corp, one admin user).
-- The code's SQL also calls SQL Server functions; these give their MariaDB meaning.
create function if not exists GETDATE() returns datetime return now();
create function if not exists NEWID() returns varchar(36) return uuid();
create function if not exists len(s text) returns int return char_length(s);

create table if not exists `t_make_capacity` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) not null default '',
  `dept_code_` varchar(10) not null default '',
  `date_` date not null,
  `work_times_` int not null default 0,
  `used_times_` int not null default 0,
  `left_times_` int not null default 0,
  `create_user_` varchar(10) not null default '',
  `create_time_` datetime not null,
  `update_user_` varchar(10) not null default '',
  `update_time_` datetime not null,
  primary key (`UID_`),
  unique key `uk_dept_code_date` (`corp_no_`,`dept_code_`,`date_`)
);

create table if not exists `t_assembly_change_b` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) not null default '',
  `tb_no_` varchar(20) not null default '',
  `it_` int not null default 0,
  `opera_type_` int not null default 0,
  `part_code_` varchar(18) not null default '',
  `ass_num_` decimal(18,4) not null default 0,
  `select_` bit(1) not null default 0,
  `remark_` varchar(100),
  `final_` bit(1) not null default 0,
  `create_user_` varchar(10) not null default '',
  `create_time_` datetime not null,
  `update_user_` varchar(10) not null default '',
  `update_time_` datetime not null,
  primary key (`UID_`),
  unique key `uk_tb_no_it` (`corp_no_`,`tb_no_`,`it_`)
);

create table if not exists `t_assembly_change_h` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) not null default '',
  `tb_no_` varchar(20) not null default '',
  `tb_date_` date not null,
  `src_code_` varchar(30) not null default '',
  `manage_no_` varchar(30),
  `remark_` varchar(100),
  `status_` int not null default 0,
  `final_` bit(1) not null default 0,
  `create_user_` varchar(10) not null default '',
  `create_time_` datetime not null,
  `update_user_` varchar(10) not null default '',
  `update_time_` datetime not null,
  primary key (`UID_`),
  unique key `uk_tb_no` (`corp_no_`,`tb_no_`)
);

create table if not exists `batchnumber` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `PartCode_` varchar(18) not null default '',
  `TBNo_` varchar(30) not null default '',
  `ProduceDate_` datetime not null,
  `Num_` int not null default 0,
  `AppUser_` varchar(10) not null default '',
  `AppDate_` datetime not null,
  `UpdateUser_` varchar(10) not null default '',
  `UpdateDate_` datetime not null,
  primary key (`UID_`),
  unique key `uk_tbno` (`CorpNo_`,`TBNo_`),
  key `IX_PartCode_` (`CorpNo_`,`PartCode_`)
);

create table if not exists `partunique` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `TBNo_` varchar(30) not null default '',
  `SerialNumber_` varchar(20) not null default '',
  `Status_` int not null default 0,
  `OutDate_` datetime null,
  `OutObject_` varchar(100) not null default '',
  `AppUser_` varchar(10) not null default '',
  `AppDate_` datetime null,
  `UpdateUser_` varchar(10) not null default '',
  `UpdateDate_` datetime null,
  primary key (`UID_`),
  key `ix_tbno` (`CorpNo_`,`TBNo_`),
  key `ix_serial` (`SerialNumber_`)
);

create table if not exists `scanrecord` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `SerialNumber_` varchar(20) not null default '',
  `Type_` int not null default 0,
  `AppUser_` varchar(10) not null default '',
  `AppDate_` datetime null,
  primary key (`UID_`),
  key `ix_serial` (`SerialNumber_`,`Type_`)
);

create table if not exists `class_attr` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `ClassCode_` varchar(10) not null default '',
  `Code_` varchar(10) not null default '',
  `Name_` varchar(50) not null default '',
  `Remark_` varchar(100),
  `AppUser_` varchar(10) not null default '',
  `AppDate_` datetime not null,
  `UpdateUser_` varchar(10) not null default '',
  `UpdateDate_` datetime not null,
  primary key (`UID_`),
  unique key `uk_code` (`CorpNo_`,`Code_`),
  key `IX_ClassCode_` (`CorpNo_`,`ClassCode_`,`Name_`)
);

create table if not exists `part_attr` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `PartCode_` varchar(30) not null default '',
  `AttrCode_` varchar(10) not null default '',
  `Value_` varchar(100) not null default '',
  `AppUser_` varchar(10) not null default '',
  `AppDate_` datetime,
  `UpdateUser_` varchar(10) not null default '',
  `UpdateDate_` datetime,
  primary key (`UID_`)
);

create table if not exists `partsalessort` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `PartCode_` varchar(30) not null default '',
  `SalesStatus_` int not null default 0,
  `It_` int not null default 0,
  primary key (`UID_`)
);

create table if not exists `codeclass` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `Code_` varchar(10) not null default '',
  `Name_` varchar(50) not null default '',
  `MaxLength_` int default '12',
  `FlowLen_` int default '3',
  `LastNo_` int default '0',
  `ClassifyLastNo_` varchar(255),
  `Final_` bit(1) not null default 0,
  `UpdateUser_` varchar(10) not null default '',
  `UpdateDate_` datetime not null,
  `AppUser_` varchar(10) not null default '',
  `AppDate_` datetime not null,
  primary key (`UID_`),
  unique key `IX_Code_` (`CorpNo_`,`Code_`),
  key `IX_Name_` (`CorpNo_`,`Name_`)
);

create table if not exists `t_part_point` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `PartCode_` varchar(30) not null default '',
  `Integral_` int not null default 0,
  `Remark_` varchar(255) not null default '',
  `AppUser_` varchar(10) not null default '',
  `AppDate_` datetime null,
  `UpdateUser_` varchar(10) not null default '',
  `UpdateDate_` datetime null,
  primary key (`UID_`),
  unique key `uk_part` (`CorpNo_`,`PartCode_`)
);

create table if not exists `code_class_inventory` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `Code_` varchar(10) not null default '',
  `Type_` int not null default 0,
  `SpecCode_` varchar(30) not null default '',
  `It_` int not null default 0,
  `ProcCode_` varchar(10) not null default '',
  `PartCode_` varchar(30) not null default '',
  `AssNum_` decimal(18,4) not null default 0,
  `BaseNum_` decimal(18,4) not null default 1,
  `Unit_` varchar(10) not null default '',
  `LoseRate_` decimal(18,4) not null default 0,
  `Remark_` varchar(255) not null default '',
  `Final_` bit(1) not null default 0,
  `MainMaterial_` bit(1) not null default 0,
  `AppUser_` varchar(10) not null default '',
  `AppDate_` datetime null,
  `UpdateUser_` varchar(10) not null default '',
  `UpdateDate_` datetime null,
  primary key (`UID_`),
  key `IX_Code_` (`CorpNo_`,`Code_`,`Type_`)
);

create table if not exists `codeprincipleb` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `Code_` varchar(10) not null default '',
  `It_` int not null default 0,
  `Type_` int not null default 0,
  `SpecCode_` varchar(10),
  `SpecName_` varchar(50),
  `Size_` int not null default 0,
  `IsPartCode_` bit(1) not null default 0,
  `IsDescName_` bit(1) not null default 0,
  `IsSpecName_` bit(1) not null default 0,
  `SpecNameIt_` int not null default 0,
  `DescSpecIt_` int not null default 0,
  primary key (`UID_`),
  key `IX_CorpNo_` (`CorpNo_`,`Code_`),
  key `IX_SpecCode_` (`CorpNo_`,`SpecCode_`)
);

create table if not exists `codeprincipleh` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `ClassCode_` varchar(10) not null default '',
  `Parent_` varchar(10) not null default '',
  `Code_` varchar(10) not null default '',
  `CustomCode_` varchar(10),
  `Name_` varchar(30),
  `Rule_` varchar(30) not null default '',
  `CodeDesc_` varchar(200),
  `CWCode_` varchar(10),
  `Brand_` varchar(30) not null default '',
  `Class1_` varchar(30) not null default '',
  `Class2_` varchar(30),
  `Class3_` varchar(30),
  `Unit_` varchar(4),
  `Unit1_` varchar(4),
  `Rate1_` decimal(18,4),
  `PartSource_` int default '0',
  `CodeLen_` int not null default 0,
  `Used_` int not null default 0,
  `System_` bit(1) not null default 0,
  `FlowLen_` int not null default 0,
  `FlowNo_` int not null default 0,
  `LongFlowNo_` int not null default 0,
  `Level_` int not null default 0,
  `Lock_` bit(1) not null default 0,
  `UpdateUser_` varchar(10) not null default '',
  `UpdateDate_` datetime not null,
  `AppUser_` varchar(10) not null default '',
  `AppDate_` datetime not null,
  primary key (`UID_`),
  unique key `IX_Code_` (`CorpNo_`,`Code_`),
  key `IX_Name_` (`CorpNo_`,`Name_`),
  key `IX_ClassCode_` (`CorpNo_`,`ClassCode_`)
);

create table if not exists `t_ecn_change_mrp` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) not null default '',
  `tb_no_` varchar(20) not null default '',
  `part_code_` varchar(18) not null default '',
  `desc_` varchar(100),
  `spec_` varchar(100),
  `unit_` varchar(10),
  `cur_stock_` decimal(18,4) not null default 0,
  `warn_num_` decimal(18,4) not null default 0,
  `max_stock_` decimal(18,4) not null default 0,
  `pur_num_` decimal(18,4) not null default 0,
  `ord_num_` decimal(18,4) not null default 0,
  `make_num_` decimal(18,4) not null default 0,
  `plan_num_` decimal(18,4) not null default 0,
  `balance_num_` decimal(18,4) not null default 0,
  `suggest_back_` decimal(18,4) not null default 0,
  `suggest_pur_` decimal(18,4) not null default 0,
  `bom_level_` int not null default 0,
  `update_user_` varchar(10) not null default '',
  `update_date_` datetime not null,
  primary key (`UID_`),
  unique key `uk_tb_no_part_code` (`corp_no_`,`tb_no_`,`part_code_`)
);

create table if not exists `t_ecn_change_ord` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) not null default '',
  `tb_no_` varchar(20) not null default '',
  `it_` int not null default 0,
  `ord_no_` varchar(20) not null default '',
  `ord_it_` int not null default 0,
  `create_user_` varchar(10) not null default '',
  `create_time_` datetime not null,
  `update_user_` varchar(10) not null default '',
  `update_time_` datetime not null,
  primary key (`UID_`),
  unique key `uk_tb_no_it` (`corp_no_`,`tb_no_`,`it_`)
);

create table if not exists `material_calculate` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) not null default '',
  `code_` varchar(10) not null default '',
  `name_` varchar(50) not null default '',
  `type_` int not null default 0,
  `formula_` varchar(200) not null default '',
  `create_user_` varchar(10) not null default '',
  `create_date_` datetime not null,
  `update_user_` varchar(10) not null default '',
  `update_date_` datetime not null,
  primary key (`UID_`),
  unique key `uk_code` (`corp_no_`,`code_`)
);

create table if not exists `p_cost_estimate_b` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) not null default '',
  `tb_no_` varchar(20) not null default '',
  `it_` int not null default 0,
  `part_code_` varchar(18) not null default '',
  `proc_code_` varchar(10),
  `unit_` varchar(10),
  `price_` decimal(18,4) not null default 0,
  `ass_num_` decimal(18,4) not null default 0,
  `base_num_` int not null default 0,
  `lose_rate_` decimal(18,4) not null default 0,
  `fixed_loss_` decimal(18,4) not null default 0,
  `main_material_` bit(1) not null default 0,
  `genre_code_` varchar(30),
  `amount_` decimal(18,4) not null default 0,
  `final_` bit(1) not null default 0,
  `remark_` varchar(100),
  `obj_tb_` varchar(4),
  `obj_no_` varchar(20),
  `obj_it_` int,
  `create_user_` varchar(10) not null default '',
  `create_time_` datetime not null,
  `update_user_` varchar(10) not null default '',
  `update_time_` datetime not null,
  primary key (`UID_`),
  unique key `uk_tb_no_it` (`corp_no_`,`tb_no_`,`it_`),
  key `IX_obj_no_` (`corp_no_`,`obj_no_`)
);

create table if not exists `p_cost_estimate_h` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) not null default '',
  `tb_no_` varchar(20) not null default '',
  `tb_date_` date not null,
  `tb_` varchar(4) not null default '',
  `part_code_` varchar(18) not null default '',
  `cus_code_` varchar(10),
  `manage_no_` varchar(30),
  `num_` decimal(18,4) not null default 0,
  `amount_` decimal(18,4) not null default 0,
  `total_amount_` decimal(18,4) not null default 0,
  `status_` int not null default 0,
  `remark_` varchar(200),
  `create_user_` varchar(10) not null default '',
  `create_time_` datetime not null,
  `update_user_` varchar(10) not null default '',
  `update_time_` datetime not null,
  primary key (`UID_`),
  unique key `uk_tb_no` (`corp_no_`,`tb_no_`)
);

create table if not exists `t_part_category` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) not null default '',
  `code_` varchar(10) not null default '',
  `parent_code_` varchar(10) not null default '',
  `name_` varchar(30) not null default '',
  `serial_no_length_` int not null default 0,
  `last_code_` int not null default 0,
  `remark_` varchar(100),
  `create_user_` varchar(10) not null default '',
  `create_time_` datetime not null,
  `update_user_` varchar(10) not null default '',
  `update_time_` datetime not null,
  primary key (`UID_`),
  unique key `uk_code` (`corp_no_`,`code_`),
  key `IX_parent_code_` (`corp_no_`,`parent_code_`)
);

create table if not exists `part_sync_info` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) not null default '',
  `shop_code_` varchar(30) not null default '',
  `code_` varchar(18) not null default '',
  `create_user_` varchar(10) not null default '',
  `create_time_` datetime not null,
  `update_user_` varchar(10) not null default '',
  `update_time_` datetime not null,
  primary key (`UID_`),
  unique key `uk_shop_code_code` (`corp_no_`,`shop_code_`,`code_`)
);

create table if not exists `partaread` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `PartCode_` varchar(18) not null default '',
  `AreaCode_` varchar(30) not null default '',
  `CusCode_` varchar(10) not null default '',
  `Control_` bit(1) not null default 0,
  `AppUser_` varchar(10) not null default '',
  `AppDate_` datetime not null,
  `UpdateKey_` varchar(38) not null default '',
  primary key (`UID_`),
  unique key `CorpNo_` (`CorpNo_`,`PartCode_`,`CusCode_`)
);

create table if not exists `partareat` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `It_` int not null default 0,
  `Code_` varchar(30) not null default '',
  `ManageCorpNo_` varchar(10),
  `Remark_` varchar(50),
  `UpdateUser_` varchar(10) not null default '',
  `UpdateDate_` datetime not null,
  `AppUser_` varchar(10) not null default '',
  `AppDate_` datetime not null,
  `UpdateKey_` varchar(38) not null default '',
  primary key (`UID_`),
  unique key `CorpNo_` (`CorpNo_`,`Code_`)
);

create table if not exists `partbind` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `MainCode_` varchar(18) not null default '',
  `BindCode_` varchar(18) not null default '',
  `AppUser_` varchar(10) not null default '',
  `AppDate_` datetime not null,
  primary key (`UID_`),
  unique key `IX_Code_` (`CorpNo_`,`MainCode_`,`BindCode_`)
);

create table if not exists `partcwlist` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `PartCode_` varchar(18) not null default '',
  `CWCode_` varchar(10) not null default '',
  `WHCode_` varchar(10) not null default '',
  `AppUser_` varchar(10) not null default '',
  `AppDate_` datetime not null,
  `UpdateKey_` varchar(38) not null default '',
  primary key (`UID_`),
  key `CorpNo_` (`CorpNo_`,`PartCode_`)
);

create table if not exists `partsalesarea` (
  `BrandCorpNo_` varchar(10) not null default '',
  `PartCode_` varchar(18) not null default '',
  `SalesArea_` varchar(30) not null default '',
  `CusCode_` varchar(10) not null default '',
  `Status_` int not null default 0,
  `UpdateUser_` varchar(10) not null default '',
  `UpdateDate_` datetime not null,
  `UpdateKey_` varchar(38) not null default '',
  primary key (`PartCode_`,`SalesArea_`,`CusCode_`)
);

create table if not exists `partsecurity` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `LotNo_` varchar(20) not null default '',
  `SecurityCode_` varchar(20) not null default '',
  `PartCode_` varchar(18),
  `OutBoxCode_` varchar(30),
  `CWCode_` varchar(10),
  `Status_` int not null default 0,
  `ABNo_` varchar(20),
  `ABIt_` int,
  `BCNo_` varchar(20),
  `BCIt_` int,
  `BGNo_` varchar(20),
  `BGIt_` int,
  `AGNo_` varchar(20),
  `AGIt_` int,
  `AHNo_` varchar(20),
  `AHIt_` int,
  `ALNo_` varchar(20),
  `ALIt_` int,
  `BRNo_` varchar(20),
  `BRIt_` int,
  `Remark_` varchar(100),
  `AppUser_` varchar(10) not null default '',
  `AppDate_` datetime not null,
  `UpdateUser_` varchar(10) not null default '',
  `UpdateDate_` datetime not null,
  primary key (`UID_`),
  unique key `uk_lotno_securitycode` (`CorpNo_`,`LotNo_`,`SecurityCode_`),
  key `IX_SecurityCode_` (`CorpNo_`,`SecurityCode_`)
);

create table if not exists `partspecb` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `Code_` varchar(10) not null default '',
  `It_` int not null default 0,
  `SpecCode_` varchar(10) not null default '',
  `CustomCode_` varchar(30),
  `Description_` varchar(100),
  `Remark_` varchar(100),
  `AppUser_` varchar(10) not null default '',
  `AppDate_` datetime null,
  `UpdateUser_` varchar(10) not null default '',
  `UpdateDate_` datetime null,
  primary key (`UID_`),
  unique key `uk_code_it` (`CorpNo_`,`Code_`,`It_`),
  key `IX_SpecCode_` (`CorpNo_`,`Code_`,`SpecCode_`)
);

create table if not exists `partspech` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `Code_` varchar(10) not null default '',
  `Name_` varchar(50) not null default '',
  `CodeLen_` int not null default 0,
  `UsedAppend_` bit(1) not null default 0,
  `AppUser_` varchar(10) not null default '',
  `AppDate_` datetime not null,
  `UpdateUser_` varchar(10) not null default '',
  `UpdateDate_` datetime not null,
  primary key (`UID_`),
  unique key `uk_code` (`CorpNo_`,`Code_`)
);

create table if not exists `t_process_detail` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) not null default '',
  `tb_no_` varchar(20) not null default '',
  `proc_code_` varchar(10) not null default '',
  `it_` int not null default 0,
  `name_` varchar(50) not null default '',
  `type_` int not null default 0,
  `ori_up_` decimal(18,4) not null default 0,
  `remark_` varchar(100),
  `create_user_` varchar(10) not null default '',
  `create_time_` datetime not null,
  `update_user_` varchar(10) not null default '',
  `update_time_` datetime not null,
  primary key (`UID_`),
  unique key `uk_tb_no_proc_code_it` (`corp_no_`,`tb_no_`,`proc_code_`,`it_`)
);

create table if not exists `s_link_goods_bind_body` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) not null default '',
  `bind_sn_` varchar(30) not null default '',
  `item_code_` varchar(18) not null default '',
  `item_quantity_` int not null default 0,
  `is_gift_` bit(1) not null default 0,
  `app_user_` varchar(10) not null default '',
  `app_date_` datetime not null,
  `update_user_` varchar(10) not null default '',
  `update_date_` datetime not null,
  primary key (`UID_`),
  unique key `uk_bind_sn_item_code` (`corp_no_`,`bind_sn_`,`item_code_`)
);

create table if not exists `t_part_year_sale` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `Year_` int not null default 0,
  `PartCode_` varchar(18) not null default '',
  `OutNum1_` decimal(18,4) default '0.0000',
  `BackNum1_` decimal(18,4) default '0.0000',
  `OutNum2_` decimal(18,4) default '0.0000',
  `BackNum2_` decimal(18,4) default '0.0000',
  `OutNum3_` decimal(18,4) default '0.0000',
  `BackNum3_` decimal(18,4) default '0.0000',
  `OutNum4_` decimal(18,4) default '0.0000',
  `BackNum4_` decimal(18,4) default '0.0000',
  `OutNum5_` decimal(18,4) default '0.0000',
  `BackNum5_` decimal(18,4) default '0.0000',
  `OutNum6_` decimal(18,4) default '0.0000',
  `BackNum6_` decimal(18,4) default '0.0000',
  `OutNum7_` decimal(18,4) default '0.0000',
  `BackNum7_` decimal(18,4) default '0.0000',
  `OutNum8_` decimal(18,4) default '0.0000',
  `BackNum8_` decimal(18,4) default '0.0000',
  `OutNum9_` decimal(18,4) default '0.0000',
  `BackNum9_` decimal(18,4) default '0.0000',
  `OutNum10_` decimal(18,4) default '0.0000',
  `BackNum10_` decimal(18,4) default '0.0000',
  `OutNum11_` decimal(18,4) default '0.0000',
  `BackNum11_` decimal(18,4) default '0.0000',
  `OutNum12_` decimal(18,4) default '0.0000',
  `BackNum12_` decimal(18,4) default '0.0000',
  `TotalOutNum_` decimal(18,4) default '0.0000',
  `TotalBackNum_` decimal(18,4) default '0.0000',
  primary key (`UID_`),
  unique key `Index1_` (`CorpNo_`,`Year_`,`PartCode_`),
  key `Index2_` (`CorpNo_`,`PartCode_`)
);

create table if not exists `transecurity` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `TBDate_` datetime not null,
  `ObjCode_` varchar(30),
  `TB_` varchar(4) not null default '',
  `TBNo_` varchar(20) not null default '',
  `It_` int default '0',
  `PartCode_` varchar(18) not null default '',
  `CWCode_` varchar(10),
  `SecurityCode_` varchar(20) not null default '',
  `Final_` bit(1) not null default 0,
  `Remark_` varchar(100),
  primary key (`UID_`),
  key `IX_TBDate_` (`CorpNo_`,`TBDate_`),
  key `IX_PartCode_` (`CorpNo_`,`PartCode_`),
  key `IX_SecurityCode_` (`CorpNo_`,`SecurityCode_`),
  key `IX_TBNo_` (`CorpNo_`,`TBNo_`)
);

create table if not exists `barcoderecord` (
  `CorpNo_` varchar(10) not null default '',
  `It_` int not null default 0,
  `Barcode_` varchar(18) not null default '',
  `PartCode_` varchar(18) not null default '',
  `Num_` decimal(18,4) not null default 0,
  `Used_` bit(1) not null default 0,
  `AppUser_` varchar(10) not null default '',
  `AppDate_` datetime not null,
  primary key (`CorpNo_`,`It_`)
);

create table if not exists `barcodetype` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `Prefix_` int not null default 0,
  `Type_` int not null default 0,
  `LastNo_` int not null default 0,
  `Default_` bit(1) not null default 0,
  `AppUser_` varchar(10) not null default '',
  `AppDate_` datetime not null,
  primary key (`UID_`),
  unique key `CorpNo_` (`CorpNo_`,`Prefix_`),
  key `IX_BarcodeType` (`CorpNo_`,`Prefix_`,`Type_`)
);

create table if not exists `t_collector_detail` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(10) not null default '',
  `proj_code_` varchar(20) not null default '',
  `code_` varchar(18),
  `desc_` varchar(100),
  `num_` decimal(18,4) not null default 0,
  `last_scan_time_` datetime,
  `remark_` varchar(100),
  `update_user_` varchar(10) not null default '',
  `update_time_` datetime not null,
  `create_user_` varchar(10) not null default '',
  `create_time_` datetime not null,
  `version_` int not null default 0,
  primary key (`UID_`),
  unique key `uk_corp_proj_code` (`corp_no_`,`proj_code_`,`code_`)
);

create table if not exists `t_trana2_change_b` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) not null default '',
  `tb_no_` varchar(20) not null default '',
  `it_` int not null default 0,
  `src_no_` varchar(20) not null default '',
  `src_it_` int not null default 0,
  `num_` decimal(18,4) not null default 0,
  `price_` decimal(18,4) not null default 0,
  `src_num_` decimal(18,4) not null default 0,
  `src_price_` decimal(18,4) not null default 0,
  `remark_` varchar(100),
  `create_user_` varchar(10) not null default '',
  `create_time_` datetime not null,
  `update_user_` varchar(10) not null default '',
  `update_time_` datetime not null,
  primary key (`UID_`),
  unique key `uk_tb_no_it` (`corp_no_`,`tb_no_`,`it_`)
);

create table if not exists `t_trana2_change_h` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) not null default '',
  `tb_no_` varchar(20) not null default '',
  `tb_date_` date not null,
  `status_` int not null default 0,
  `remark_` varchar(100),
  `create_user_` varchar(10) not null default '',
  `create_time_` datetime not null,
  `update_user_` varchar(10) not null default '',
  `update_time_` datetime not null,
  primary key (`UID_`),
  unique key `uk_tb_no` (`corp_no_`,`tb_no_`)
);

create table if not exists `trandeh` (
  `UID_` int not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `TB_` varchar(4) not null default '',
  `TBNo_` varchar(20) not null default '',
  `TBDate_` datetime not null,
  `CusCorpNo_` varchar(10) not null default '',
  `CusCode_` varchar(10),
  `CardNo_` varchar(10),
  `CusType_` int not null default 0,
  `Process_` int not null default 0,
  `ReceiveDate_` datetime,
  `ManageNo_` varchar(30),
  `Remark_` varchar(100),
  `Status_` int not null default 0,
  `Final_` bit(1) not null default 0,
  `TOriAmount_` decimal(18,4) not null default 0.0000,
  `PrintTimes_` int not null default 0,
  `UpdateUser_` varchar(10) not null default '',
  `UpdateDate_` datetime not null,
  `AppUser_` varchar(10) not null default '',
  `AppDate_` datetime not null,
  primary key (`UID_`),
  unique key `CorpNo_TBNo` (`CorpNo_`,`TB_`,`TBNo_`),
  unique key `CorpNo_CusCorpNo_` (`CorpNo_`,`TBNo_`,`CusCode_`,`CusCorpNo_`),
  key `CorpNo_TBDate_` (`CorpNo_`,`TBDate_`,`TB_`)
);

create table if not exists `p_net_info` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) not null default '',
  `code_` varchar(10) not null default '',
  `name_` varchar(30) not null default '',
  `short_name_` varchar(30) not null default '',
  `credit_code_` varchar(30),
  `net_url_` varchar(200),
  `contact_` varchar(30),
  `mobile_` varchar(30),
  `address_` varchar(200),
  `remark_` varchar(100),
  `used_` int not null default 0,
  `create_user_` varchar(10) not null default '',
  `create_time_` datetime not null,
  `update_user_` varchar(10) not null default '',
  `update_time_` datetime not null,
  primary key (`UID_`),
  unique key `uk_code` (`corp_no_`,`code_`),
  unique key `UK_Corp_ShortName` (`corp_no_`,`short_name_`)
);

create table if not exists `p_net_info_option` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) not null default '',
  `net_code_` varchar(10) not null default '',
  `option_code_` varchar(30) not null default '',
  `option_name_` varchar(50),
  `option_value_` varchar(200),
  `create_user_` varchar(10) not null default '',
  `create_time_` datetime not null,
  `update_user_` varchar(10) not null default '',
  `update_time_` datetime not null,
  primary key (`UID_`),
  unique key `uk_net_code_option_code` (`corp_no_`,`net_code_`,`option_code_`)
);

create table if not exists `supcontact` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `SupCode_` varchar(10) not null default '',
  `It_` int not null default 0,
  `Contact_` varchar(30),
  `Email_` varchar(50),
  `QQ_` varchar(20),
  `Mobile_` varchar(30),
  `Remark_` varchar(100),
  `AppUser_` varchar(10) not null default '',
  `AppDate_` datetime not null,
  `UpdateUser_` varchar(10) not null default '',
  `UpdateDate_` datetime not null,
  primary key (`UID_`),
  unique key `uk_supcode_it` (`CorpNo_`,`SupCode_`,`It_`)
);

create table if not exists `supinfo_process` (
  `UID_` int not null auto_increment,
  `corp_no_` varchar(10) not null default '',
  `sup_code_` varchar(10) not null default '',
  `proc_code_` varchar(10) not null default '',
  `dept_code_` varchar(28) not null default '',
  `line_code_` varchar(28) not null default '',
  `remark_` varchar(100) not null default '',
  `update_user_` varchar(10) not null default '',
  `update_time_` datetime not null,
  `create_user_` varchar(10) not null default '',
  `create_time_` datetime not null,
  `version_` int not null default 0,
  primary key (`UID_`)
);

create table if not exists `accounting_obj` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10),
  `Code_` varchar(30),
  `Name_` varchar(100),
  `Used_` int,
  `AppUser_` varchar(100),
  `AppDate_` datetime,
  `UpdateUser_` varchar(100),
  `UpdateDate_` datetime,
  `ObjType_` int not null default 0,
  primary key (`UID_`)
);

create table if not exists `acctype2` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10),
  `Code_` varchar(30),
  `Name_` varchar(100),
  `PCode_` varchar(100),
  `ObjCode_` varchar(100),
  `AssistControl_` bit(1),
  `AppUser_` varchar(100),
  `AppDate_` datetime,
  `UpdateUser_` varchar(100),
  `UpdateDate_` datetime,
  primary key (`UID_`)
);

create table if not exists `t_csm_access` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10),
  `csm_corp_no_` varchar(100),
  `sales_code_` varchar(100),
  `wh_code_` varchar(100),
  `create_user_` varchar(100),
  `create_time_` datetime,
  `update_user_` varchar(100),
  `update_time_` datetime,
  `status_` int not null default 0,
  primary key (`UID_`)
);

create table if not exists `dept` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10),
  `Code_` varchar(30),
  `Name_` varchar(100),
  `ObjCode_` varchar(100),
  `PersonMachineryNum_` int,
  `Positions_` varchar(100),
  `Amount_` decimal(18,4),
  `Assignee_` varchar(100),
  `CalType_` int,
  `Depute_` bit(1),
  `Disable_` bit(1),
  `EfficiencyCoefficient_` decimal(18,4),
  `MakeDept_` bit(1),
  `ProcCode_` varchar(100),
  `Remark_` varchar(100),
  `AppUser_` varchar(100),
  `AppDate_` datetime,
  `UpdateUser_` varchar(100),
  `UpdateDate_` datetime,
  primary key (`UID_`)
);

create table if not exists `t_import_file` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10),
  `create_user_` varchar(100),
  `create_time_` datetime,
  `update_user_` varchar(100),
  `update_time_` datetime,
  primary key (`UID_`)
);

create table if not exists `t_link_shop_info` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10),
  `shop_code_` varchar(30),
  `create_user_` varchar(100),
  `create_time_` datetime,
  `update_user_` varchar(100),
  `update_time_` datetime,
  `shop_name_` varchar(255) not null default '',
  primary key (`UID_`)
);

create table if not exists `s_ourinfo` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10),
  `Status_` int,
  `Name_` varchar(100),
  `ShortName_` varchar(100),
  `IndustryCode_` varchar(100),
  `Address_` varchar(100),
  `Area1_` varchar(100),
  `Area2_` varchar(100),
  `Area3_` varchar(100),
  `Area4_` varchar(100),
  `Contact_` varchar(100),
  `Currency_` varchar(100),
  `Industry_` varchar(100),
  `ManagerPhone_` varchar(100),
  `Original_` int not null default 0,
  `Tel_` varchar(100),
  `CorpMailbox_` varchar(100),
  `Fax_` varchar(100),
  `AppUser_` varchar(100),
  `AppDate_` datetime,
  `UpdateUser_` varchar(100),
  `UpdateDate_` datetime,
  primary key (`UID_`)
);

create table if not exists `t_qrcode` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10),
  `Code_` varchar(30),
  `Class_` varchar(100),
  `Data_` varchar(100),
  `ExpirationTime_` datetime,
  `Name_` varchar(100),
  `AppUser_` varchar(100),
  `AppDate_` datetime,
  `UpdateUser_` varchar(100),
  `UpdateDate_` datetime,
  primary key (`UID_`)
);

create table if not exists `unit_dictionary` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10),
  `unit_` varchar(30),
  `decimal_reserve_` int,
  `enable_` bit(1),
  `remark_` varchar(100),
  `create_user_` varchar(100),
  `create_time_` datetime,
  `update_user_` varchar(100),
  `update_time_` datetime,
  primary key (`UID_`)
);

create table if not exists `useraccredit` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10),
  `UserCode_` varchar(30),
  `ObjCode_` varchar(30),
  `AppUser_` varchar(100),
  `AppDate_` datetime,
  `UpdateUser_` varchar(100),
  `UpdateDate_` datetime,
  primary key (`UID_`)
);

create table if not exists `s_currentuser` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `UserCode_` varchar(30) not null default '',
  `ParamValue_` varchar(30) not null default '',
  `LoginTime_` datetime,
  primary key (`UID_`)
);

create table if not exists `s_userinfo` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10),
  `Code_` varchar(30),
  `Name_` varchar(100),
  `Enabled_` bit(1),
  `Permissions_` varchar(100),
  `DeptCode_` varchar(100),
  `Mobile_` varchar(100),
  `PersonCode_` varchar(100),
  `AppUser_` varchar(100),
  `AppDate_` datetime,
  `UpdateUser_` varchar(100),
  `UpdateDate_` datetime,
  primary key (`UID_`)
);

create table if not exists `ac_cp_init` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10),
  `ym_` varchar(30),
  `sup_code_` varchar(30),
  `amount_` decimal(18,4),
  `final_` bit(1),
  `remark_` varchar(100),
  `create_user_` varchar(100),
  `create_time_` datetime,
  `update_user_` varchar(100),
  `update_time_` datetime,
  primary key (`UID_`)
);

create table if not exists `ac_cp_per_init` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10),
  `ym_` varchar(30),
  `sup_code_` varchar(30),
  `per_code_` varchar(30),
  `amount_` decimal(18,4),
  `final_` bit(1),
  `remark_` varchar(100),
  `create_user_` varchar(100),
  `create_time_` datetime,
  `update_user_` varchar(100),
  `update_time_` datetime,
  primary key (`UID_`)
);

create table if not exists `ac_bank_init` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10),
  `ym_` varchar(30),
  `bank_name_` varchar(30),
  `amount_` decimal(18,4),
  `final_` bit(1),
  `remark_` varchar(100),
  `create_user_` varchar(100),
  `create_time_` datetime,
  `update_user_` varchar(100),
  `update_time_` datetime,
  primary key (`UID_`)
);

create table if not exists `scmbankconfig` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10),
  `Name_` varchar(30),
  `ConfigClass_` varchar(100),
  `ConfigContent_` varchar(100),
  `AppUser_` varchar(100),
  `AppDate_` datetime,
  `UpdateUser_` varchar(100),
  `UpdateDate_` datetime,
  primary key (`UID_`)
);

create table if not exists `scmbank` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10),
  `Code_` varchar(30),
  `AccCode_` varchar(100),
  `InitAmount_` decimal(18,4),
  `Name_` varchar(100),
  `AccountBank_` varchar(100),
  `AccountName_` varchar(100),
  `AccountNo_` varchar(100),
  `Automatic_` int,
  `Currency_` varchar(100),
  `Cusopr_` varchar(100),
  `Custid_` varchar(100),
  `DealType_` int,
  `Disable_` bit(1),
  `IsDefault_` bit(1),
  `It_` int,
  `OriAmount_` decimal(18,4),
  `PreHost_` varchar(100),
  `PrePassword_` varchar(100),
  `Remark_` varchar(100),
  `ShareInfo_` bit(1),
  `TermId_` varchar(100),
  `Type_` int,
  `Used_` int,
  `AppUser_` varchar(100),
  `AppDate_` datetime,
  `UpdateUser_` varchar(100),
  `UpdateDate_` datetime,
  primary key (`UID_`)
);

create table if not exists `currency_h` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10),
  `Code_` varchar(30),
  `NewRate_` decimal(18,4),
  `AppUser_` varchar(100),
  `AppDate_` datetime,
  `UpdateUser_` varchar(100),
  `UpdateDate_` datetime,
  primary key (`UID_`)
);

create table if not exists `cusinfo` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10),
  `Code_` varchar(30),
  `CommonCusCode_` varchar(100),
  `Currency_` varchar(100),
  `OutUPLevel_` int default 0,
  `SalesCode_` varchar(100),
  `ShortName_` varchar(100),
  `ObjType_` varchar(100),
  `AppUser_` varchar(100),
  `AppDate_` datetime,
  `UpdateUser_` varchar(100),
  `UpdateDate_` datetime,
  `VineCorp_` varchar(30) not null default '',
  `Name_` varchar(255) not null default '',
  `Disable_` tinyint(1) not null default 0,
  `Discount_` double not null default 1,
  `Contact_` varchar(30) not null default '',
  `Mobile_` varchar(20) not null default '',
  `Tel1_` varchar(30) not null default '',
  `Address_` varchar(255) not null default '',
  `Fax_` varchar(30) not null default '',
  `FreightWay_` varchar(30) not null default '',
  `SalesArea_` varchar(30) not null default '',
  `CusType_` varchar(30) not null default '',
  primary key (`UID_`)
);

create table if not exists `cussales` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10),
  `CusCode_` varchar(30),
  `SalesCode_` varchar(30),
  `AppUser_` varchar(100),
  `Level_` varchar(100),
  `Source_` int,
  `Status_` int,
  `AppDate_` datetime,
  `UpdateUser_` varchar(100),
  `UpdateDate_` datetime,
  primary key (`UID_`)
);

create table if not exists `objtype` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10),
  `Code_` varchar(30),
  `Children_` int,
  `Name_` varchar(100),
  `Level_` int,
  `PCode_` varchar(100),
  `Remark_` varchar(100),
  `AppUser_` varchar(100),
  `AppDate_` datetime,
  `UpdateUser_` varchar(100),
  `UpdateDate_` datetime,
  primary key (`UID_`)
);

create table if not exists `t_ecn_change_b` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10),
  `tb_no_` varchar(30),
  `it_` int,
  `app_user_` varchar(100),
  `ass_num_` decimal(18,4),
  `base_num_` int,
  `fixed_loss_` decimal(18,4),
  `lose_rate_` decimal(18,4),
  `opera_type_` int,
  `part_code_` varchar(100),
  `proc_code_` varchar(100),
  `remark_` varchar(100),
  `update_user_` varchar(100),
  `select_` bit(1),
  `final_` bit(1),
  `create_user_` varchar(100),
  `create_time_` datetime,
  `update_time_` datetime,
  primary key (`UID_`)
);

create table if not exists `t_ecn_change_h` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10),
  `tb_no_` varchar(30),
  `app_user_` varchar(100),
  `bom_type_` varchar(100),
  `change_bom_` bit(1),
  `change_need_` bit(1),
  `final_` bit(1),
  `manage_no_` varchar(100),
  `obj_code_` varchar(100),
  `part_code_` varchar(100),
  `remark_` varchar(100),
  `status_` int,
  `subject_` varchar(100),
  `update_user_` varchar(100),
  `tb_date_` date,
  `create_user_` varchar(100),
  `create_time_` datetime,
  `update_time_` datetime,
  primary key (`UID_`)
);

create table if not exists `t_makelistb_secondary` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10),
  `tb_no_` varchar(30),
  `it_` int,
  `part_code_` varchar(30),
  `ass_num_` decimal(18,4),
  `base_num_` int,
  `fixed_loss_` decimal(18,4),
  `lose_rate_` decimal(18,4),
  `proc_code_` varchar(100),
  `create_user_` varchar(100),
  `create_time_` datetime,
  `update_user_` varchar(100),
  `update_time_` datetime,
  primary key (`UID_`)
);

create table if not exists `makelistb` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10),
  `OrdNo_` varchar(30),
  `OrdIt_` int,
  `Finish_` int default 0,
  `NeedNum_` decimal(18,4),
  `OrdNum_` decimal(18,4),
  `PartCode_` varchar(100),
  `PurStatus_` int,
  `TBDate_` datetime,
  `TakeNum_` decimal(18,4),
  `DullAdd_` decimal(18,4),
  `DullDel_` decimal(18,4),
  `Final_` bit(1),
  `Remark_` varchar(100),
  `ReqNum_` decimal(18,4),
  `CurStock_` decimal(18,4),
  `AppUser_` varchar(100),
  `AppDate_` datetime,
  `UpdateUser_` varchar(100),
  `UpdateDate_` datetime,
  primary key (`UID_`)
);

create table if not exists `t_material_replace` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10),
  `tb_no_` varchar(30),
  `part_code_` varchar(30),
  `repart_code_` varchar(30),
  `create_user_` varchar(100),
  `update_user_` varchar(100),
  `enable_` bit(1),
  `remark_` varchar(100),
  `create_time_` datetime,
  `update_time_` datetime,
  primary key (`UID_`)
);

create table if not exists `ordb` (
  `UID_` bigint not null auto_increment,
  `CusPurNo_` varchar(20) not null default '',
  `CusPurIt_` int not null default 0,
  `CorpNo_` varchar(10),
  `TBNo_` varchar(20) not null default '',
  `It_` int,
  `CWCode_` varchar(100),
  `MRPDisable_` bit(1),
  `MakeNum_` decimal(18,4),
  `Num_` decimal(18,4),
  `OutNum_` decimal(18,4),
  `PartCode_` varchar(100),
  `Rate1_` decimal(18,4),
  `SpareNum_` decimal(18,4),
  `CurStock_` decimal(18,4),
  `Desc_` varchar(100),
  `InNum_` decimal(18,4),
  `Spec_` varchar(100),
  `UPControl_` int,
  `Unit1_` varchar(100),
  `Unit_` varchar(100),
  `Num1_` decimal(18,4),
  `OutDate_` datetime,
  `AppUser_` varchar(100),
  `AppDate_` datetime,
  `UpdateUser_` varchar(100),
  `UpdateDate_` datetime,
  `Finish_` int not null default 0,
  `MKFinish_` int not null default 0,
  `ToMK_` tinyint(1) not null default 0,
  `OriUP_` double not null default 0,
  `Final_` tinyint(1) not null default 0,
  `Remark_` varchar(255) not null default '',
  primary key (`UID_`)
);

create table if not exists `ordh` (
  `UID_` bigint not null auto_increment,
  `OutDate_` datetime null,
  `SalesCode_` varchar(10) not null default '',
  `CusOrdNo_` varchar(20) not null default '',
  `CorpNo_` varchar(10),
  `TBNo_` varchar(20) not null default '',
  `CusCode_` varchar(100),
  `ManageNo_` varchar(100),
  `Status_` int,
  `TBDate_` datetime,
  `WHCode_` varchar(100),
  `AppUser_` varchar(100),
  `AppDate_` datetime,
  `UpdateUser_` varchar(100),
  `UpdateDate_` datetime,
  `TB_` varchar(4) not null default '',
  `Final_` tinyint(1) not null default 0,
  `Remark_` varchar(255) not null default '',
  `DeptCode_` varchar(30) not null default '',
  `MakeDate_` datetime null,
  primary key (`UID_`)
);

create table if not exists `bomh` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10),
  `TBNo_` varchar(30),
  `Status_` int,
  `UpdatePartLevel_` bit(1),
  `AppDate_` datetime,
  `AppUser_` varchar(100),
  `CusCode_` varchar(100),
  `Final_` bit(1),
  `ManageNo_` varchar(100),
  `Remark_` varchar(100),
  `TBDate_` date,
  `UpdateDate_` datetime,
  `UpdateUser_` varchar(100),
  `Ver_` int,
  `TB_` varchar(100),
  `PrintTimes_` int not null default 0,
  primary key (`UID_`)
);

create table if not exists `productcost` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `YM_` int not null default 0,
  `PartCode_` varchar(30) not null default '',
  `MaterialUP_` decimal(18,4) not null default 0,
  primary key (`UID_`)
);

create table if not exists `boml1` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10),
  `TBNo_` varchar(30),
  `It_` int,
  `AssNum_` decimal(18,4),
  `BaseNum_` int,
  `BomType_` varchar(100) default '',
  `Genre_` varchar(100),
  `PartCode_` varchar(100),
  `ProcCode_` varchar(100),
  `Remark_` varchar(100),
  `Unit_` varchar(100),
  `UpdateDate_` datetime,
  `AppDate_` datetime,
  `AppUser_` varchar(100),
  `AtCost_` bit(1),
  `AxleNum_` decimal(18,4),
  `Final_` bit(1),
  `FixedLoss_` decimal(18,4),
  `LoseRate_` decimal(18,4),
  `MainMaterial_` bit(1),
  `Select_` bit(1),
  `UpdateUser_` varchar(100),
  primary key (`UID_`)
);

create table if not exists `boml2` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10),
  `TBNo_` varchar(30),
  `It_` int,
  `BomType_` varchar(100) default '',
  `DeptCode_` varchar(100),
  `EndProcess_` bit(1),
  `Final_` bit(1),
  `MakeUP_` decimal(18,4),
  `ProcCode_` varchar(100),
  `ProcUP_` decimal(18,4),
  `StandardTime_` decimal(18,4),
  `LeadDay_` int,
  `Remark_` varchar(255),
  `AppDate_` datetime,
  `AppUser_` varchar(100),
  `UpdateDate_` datetime,
  `UpdateUser_` varchar(100),
  primary key (`UID_`)
);

create table if not exists `bomprocessencode` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10),
  `Code_` varchar(30),
  `CusCode_` varchar(100),
  `PartCode_` varchar(100),
  `Remark_` varchar(100),
  `AppUser_` varchar(100),
  `AppDate_` datetime,
  `UpdateUser_` varchar(100),
  `UpdateDate_` datetime,
  primary key (`UID_`)
);

create table if not exists `bomprocess` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10),
  `Code_` varchar(30),
  `DeptCode_` varchar(100),
  `Disable_` bit(1),
  `MakeUP_` decimal(18,4),
  `Name_` varchar(100),
  `ProcUP_` decimal(18,4),
  `Assistant_` decimal(18,4),
  `It_` int,
  `MachineHead_` decimal(18,4),
  `Remark_` varchar(100),
  `AppUser_` varchar(100),
  `AppDate_` datetime,
  `UpdateUser_` varchar(100),
  `UpdateDate_` datetime,
  primary key (`UID_`)
);

create table if not exists `bomb` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10),
  `TBNo_` varchar(30),
  `It_` int,
  `PartCode_` varchar(100),
  `AppDate_` datetime,
  `AppUser_` varchar(100),
  `Final_` bit(1),
  `UpdateDate_` datetime,
  `UpdateUser_` varchar(100),
  primary key (`UID_`)
);

create table if not exists `dept_user_permission` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10),
  `UserCode_` varchar(30),
  `LinkDeptCode_` varchar(30),
  `AppUser_` varchar(100),
  `AppDate_` datetime,
  `UpdateUser_` varchar(100),
  `UpdateDate_` datetime,
  primary key (`UID_`)
);

create table if not exists `t_ecn_change_mrp_detail` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10),
  `tb_no_` varchar(30),
  `it_` int,
  `part_code_` varchar(30) not null default '',
  `src_type_` int not null default 0,
  `src_tb_` varchar(4) not null default '',
  `src_date_` date null,
  `src_no_` varchar(20) not null default '',
  `src_it_` int not null default 0,
  `manage_no_` varchar(30) not null default '',
  `num_` double not null default 0,
  `finish_num_` double not null default 0,
  `remain_num_` double not null default 0,
  `create_user_` varchar(100),
  `create_time_` datetime,
  `update_user_` varchar(100),
  `update_time_` datetime,
  primary key (`UID_`)
);

create table if not exists `field_dictionary` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10),
  `table_name_` varchar(30),
  `field_code_` varchar(30),
  `default_` text,
  `text_` text,
  `create_user_` varchar(100),
  `create_time_` datetime,
  `update_user_` varchar(100),
  `update_time_` datetime,
  primary key (`UID_`)
);

create table if not exists `s_link_goods_bind_head` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10),
  `bind_sn_` varchar(30),
  `bind_name_` varchar(100),
  `bind_weight_` decimal(18,4),
  `app_user_` varchar(100),
  `app_date_` datetime,
  `update_user_` varchar(100),
  `update_date_` datetime,
  primary key (`UID_`)
);

create table if not exists `part_assembly_b` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10),
  `code_` varchar(30),
  `it_` int,
  `ass_num_` decimal(18,4),
  `create_user_` varchar(100),
  `desc_` varchar(100),
  `part_code_` varchar(100),
  `remark_` varchar(100),
  `spec_` varchar(100),
  `update_user_` varchar(100),
  `select_` bit(1),
  `create_time_` datetime,
  `update_time_` datetime,
  primary key (`UID_`)
);

create table if not exists `part_assembly_h` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10),
  `code_` varchar(30),
  `create_user_` varchar(100),
  `name_` varchar(100),
  `remark_` varchar(100),
  `type_` int,
  `update_user_` varchar(100),
  `enable_` bit(1),
  `create_time_` datetime,
  `update_time_` datetime,
  primary key (`UID_`)
);

create table if not exists `partinfo` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) default '',
  `Code_` varchar(30) default '',
  `PYCode_` varchar(100) default '',
  `BomLevel_` int default 0,
  `BoxNum_` decimal(18,4) default 0,
  `Brand_` varchar(100) default '',
  `Class1_` varchar(100) default '',
  `Class2_` varchar(100) default '',
  `Class3_` varchar(100) default '',
  `Classify_` int default 0,
  `CostUP_` decimal(18,4) default 0,
  `Desc_` varchar(100) default '',
  `FileNum_` int default 0,
  `InUP_` decimal(18,4) default 0,
  `LongCode_` varchar(100) default '',
  `Marque_` varchar(100) default '',
  `PartSource_` int default 0,
  `Spec_` varchar(100) default '',
  `SupCode_` varchar(100) default '',
  `Unit_` varchar(100) default '',
  `UseLotNumber_` bit(1) default 0,
  `Used_` int default 0,
  `AllowDiscount_` int default 0,
  `CWCode_` varchar(100) default '',
  `DefaultCW_` varchar(100) default '',
  `EnDesc_` varchar(100) default '',
  `ListUP_` decimal(18,4) default 0,
  `LowerShelf_` bit(1) default 0,
  `ObjType_` varchar(100) default '',
  `OutUP2_` decimal(18,4) default 0,
  `OutUP_` decimal(18,4) default 0,
  `MinOutUP_` decimal(18,4) default 0,
  `MaxOutUP_` decimal(18,4) default 0,
  `PartViewTop_` int default 0,
  `PushMonth_` int default 0,
  `SalesStatus_` int default 0,
  `Status_` int default 0,
  `UPControl_` int default 0,
  `VipUP_` decimal(18,4) default 0,
  `AppUser_` varchar(100) default '',
  `AppDate_` datetime,
  `UpdateUser_` varchar(100) default '',
  `UpdateDate_` datetime,
  `Barcode_` varchar(30) not null default '',
  `OldBarcode_` varchar(30) not null default '',
  `IDCode_` varchar(30) not null default '',
  `BoxCode_` varchar(30) not null default '',
  `ReadmeUrl_` varchar(255) not null default '',
  `EShopDesc_` varchar(255) not null default '',
  `EnSpec_` varchar(255) not null default '',
  `OldCode_` varchar(30) not null default '',
  `ModelCode_` varchar(30) not null default '',
  `PartType_` varchar(30) not null default '',
  `LogisticsNo_` varchar(30) not null default '',
  `BoxUnit_` varchar(10) not null default '',
  `Audit_` int not null default 0,
  `WarrantyDay_` int not null default 0,
  `OnlineSale_` int not null default 0,
  `QCCycle_` int not null default 0,
  `MakeCycle_` int not null default 0,
  `PurFrontDay_` int not null default 0,
  `DeliveryCycle_` int not null default 0,
  `ForecastCountMonth_` int not null default 0,
  `ForecastCountMRP_` tinyint(1) not null default 0,
  `Exchange_` tinyint(1) not null default 0,
  `ForbidPur_` tinyint(1) not null default 0,
  `BoxSales_` tinyint(1) not null default 0,
  `BoxPurchase_` tinyint(1) not null default 0,
  `GoodsValue_` double not null default 0,
  `VirtualStock_` double not null default 0,
  `OverScale_` double not null default 0,
  `ShareRate_` double not null default 0,
  `DullStock_` double not null default 0,
  `MaxStock_` double not null default 0,
  `WarnNum_` double not null default 0,
  `InitStock_` double not null default 0,
  `Weight_` double not null default 0,
  `Volume_` double not null default 0,
  `Option_` text null,
  `Unit1_` varchar(30) not null default '',
  `Rate1_` double not null default 0,
  `Remark_` varchar(255) not null default '',
  `DeptCode_` varchar(30) not null default '',
  `box_num_` double not null default 0,
  `pallet_num_` double not null default 0,
  `CusCode_` varchar(30) not null default '',
  `UpdateKey_` varchar(40) not null default '',
  primary key (`UID_`)
);

create table if not exists `partinfo_extend` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10),
  `PartCode_` varchar(30),
  `principle_buff_` varchar(100),
  `AppUser_` varchar(100),
  `AppDate_` datetime,
  `UpdateUser_` varchar(100),
  `UpdateDate_` datetime,
  primary key (`UID_`)
);

create table if not exists `t_part_replace` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10),
  `PartCode_` varchar(30),
  `RePartCode_` varchar(30),
  `Disable_` bit(1),
  `Remark_` varchar(100),
  `AppUser_` varchar(100),
  `AppDate_` datetime,
  `UpdateUser_` varchar(100),
  `UpdateDate_` datetime,
  primary key (`UID_`)
);

create table if not exists `t_part_replace_log` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10),
  `Num_` decimal(18,4),
  `OrdIt_` int,
  `OrdNo_` varchar(100),
  `PartCode_` varchar(100),
  `RePartCode_` varchar(100),
  `ReplaceType_` int,
  `ReplaceDate_` datetime default current_timestamp,
  `AppUser_` varchar(100),
  `AppDate_` datetime,
  `UpdateUser_` varchar(100),
  `UpdateDate_` datetime,
  primary key (`UID_`)
);

create table if not exists `partstock` (
  `UID_` bigint not null auto_increment,
  `LastUpdate_` datetime null,
  `CorpNo_` varchar(10),
  `Code_` varchar(30),
  `Stock_` decimal(18,4),
  `PlanNum_` decimal(18,4),
  `OrdNum_` decimal(18,4),
  `PurNum_` decimal(18,4),
  `MakeNum_` decimal(18,4),
  `WarnNum_` decimal(18,4),
  `MaxStock_` decimal(18,4),
  `AvaiStock_` decimal(18,4),
  `AppUser_` varchar(100),
  `AppDate_` datetime,
  `UpdateUser_` varchar(100),
  `UpdateDate_` datetime,
  `InitStock_` double not null default 0,
  `UPControl_` int not null default 0,
  `UpdateKey_` varchar(40) not null default '',
  primary key (`UID_`)
);

create table if not exists `t_total_security` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10),
  `lot_no_` varchar(30),
  `remark_` varchar(100),
  `total_num_` int,
  `unused_num_` int,
  `site_` varchar(100),
  `create_user_` varchar(100),
  `create_time_` datetime,
  `update_user_` varchar(100),
  `update_time_` datetime,
  primary key (`UID_`)
);

create table if not exists `workstep` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10),
  `StepCode_` varchar(30),
  `AppUser_` varchar(100),
  `It_` int,
  `StdHour_` decimal(18,4),
  `UpdateUser_` varchar(100),
  `AutoEquipment_` int,
  `BarcodeInspect_` bit(1),
  `DataUpdate_` int,
  `Disable_` bit(1),
  `GroupName_` varchar(100),
  `MakeType_` int,
  `Piecework_` bit(1),
  `ProcCode_` varchar(100),
  `QualityInspection_` int,
  `Remark_` varchar(100),
  `StepName_` varchar(100),
  `StepWage_` decimal(18,4),
  `AppDate_` datetime,
  `UpdateDate_` datetime,
  primary key (`UID_`)
);

create table if not exists `p_hr` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10),
  `Code_` varchar(30),
  `DeptCode_` varchar(100),
  `WorkStatus_` int not null default 1,
  `AppUser_` varchar(100),
  `AppDate_` datetime,
  `UpdateUser_` varchar(100),
  `UpdateDate_` datetime,
  primary key (`UID_`)
);

create table if not exists `t_collector_project` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10),
  `code_` varchar(30),
  `callback_` varchar(100),
  `confirm_` varchar(100),
  `name_` varchar(100),
  `obj_type_` int,
  `remark_` varchar(100),
  `type_` int,
  `create_user_` varchar(100),
  `create_time_` datetime,
  `update_user_` varchar(100),
  `update_time_` datetime,
  primary key (`UID_`)
);

create table if not exists `purb` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10),
  `TBNo_` varchar(20) not null default '',
  `It_` int,
  `AppUser_` varchar(100),
  `AppDate_` datetime,
  `UpdateUser_` varchar(100),
  `UpdateDate_` datetime,
  `PartCode_` varchar(18) not null default '',
  `Num_` double not null default 0,
  `InNum_` double not null default 0,
  `Finish_` int not null default 0,
  `Desc_` varchar(255) not null default '',
  `Spec_` varchar(255) not null default '',
  `Unit_` varchar(30) not null default '',
  `OriUP_` double not null default 0,
  `GoodUP_` double not null default 0,
  `OriAmount_` double not null default 0,
  `CWCode_` varchar(30) not null default '',
  `Final_` tinyint(1) not null default 0,
  `FinishRemark_` varchar(255) not null default '',
  `OrdNo_` varchar(30) not null default '',
  `ODNo_` varchar(30) not null default '',
  `ODIt_` int not null default 0,
  `Approval_` tinyint(1) not null default 0,
  `LastInDate_` datetime,
  `Remark_` varchar(255) not null default '',
  primary key (`UID_`)
);

create table if not exists `purh` (
  `UID_` bigint not null auto_increment,
  `Amount_` decimal(18,4) not null default 0,
  `CorpNo_` varchar(10),
  `TBNo_` varchar(20) not null default '',
  `Status_` int,
  `AppUser_` varchar(100),
  `AppDate_` datetime,
  `UpdateUser_` varchar(100),
  `UpdateDate_` datetime,
  `TB_` varchar(4) not null default '',
  `TBDate_` datetime not null default current_timestamp,
  `ManageNo_` varchar(30) not null default '',
  `Final_` tinyint(1) not null default 0,
  `SupCode_` varchar(30) not null default '',
  `WHCode_` varchar(30) not null default '',
  `Remark_` varchar(255) not null default '',
  `DeptCode_` varchar(30) not null default '',
  `TOriAmount_` double not null default 0,
  `PrintTimes_` int not null default 0,
  `ReceiveDate_` datetime null,
  `Achieve_` decimal(18,4) not null default 0,
  primary key (`UID_`)
);

create table if not exists `trana2b` (
  `UID_` bigint not null auto_increment,
  `SupBCNo_` varchar(20) not null default '',
  `SupBCIt_` int not null default 0,
  `CorpNo_` varchar(10),
  `TBNo_` varchar(20) not null default '',
  `It_` int,
  `PurIt_` varchar(100),
  `PurNo_` varchar(100),
  `AppUser_` varchar(100),
  `AppDate_` datetime,
  `UpdateUser_` varchar(100),
  `UpdateDate_` datetime,
  `PartCode_` varchar(30) not null default '',
  `Desc_` varchar(255) not null default '',
  `Spec_` varchar(255) not null default '',
  `Unit_` varchar(30) not null default '',
  `Num_` double not null default 0,
  `OriUP_` double not null default 0,
  `GoodUP_` double not null default 0,
  `OriAmount_` double not null default 0,
  `CWCode_` varchar(30) not null default '',
  `Final_` tinyint(1) not null default 0,
  `QCType_` int not null default 0,
  `Remark_` varchar(255) not null default '',
  primary key (`UID_`)
);

create table if not exists `trana2h` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10),
  `TBNo_` varchar(20) not null default '',
  `AppUser_` varchar(100),
  `AppDate_` datetime,
  `UpdateUser_` varchar(100),
  `UpdateDate_` datetime,
  `Status_` int not null default 0,
  `TB_` varchar(4) not null default '',
  `TBDate_` date null,
  `Final_` tinyint(1) not null default 0,
  `SupCode_` varchar(30) not null default '',
  `WHCode_` varchar(30) not null default '',
  `ManageNo_` varchar(30) not null default '',
  `Remark_` varchar(255) not null default '',
  `TOriAmount_` double not null default 0,
  `Currency_` varchar(30) not null default '',
  `PrintTimes_` int not null default 0,
  primary key (`UID_`)
);

create table if not exists `salary_dept_acc` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10),
  `dept_code_` varchar(30),
  `cr_birth_code_` varchar(100),
  `cr_housing_code_` varchar(100),
  `cr_injury_code_` varchar(100),
  `cr_medical_code_` varchar(100),
  `cr_pension_code_` varchar(100),
  `cr_unemployment_code_` varchar(100),
  `dr_acc_code_` varchar(100),
  `create_user_` varchar(100),
  `create_time_` datetime,
  `update_user_` varchar(100),
  `update_time_` datetime,
  primary key (`UID_`)
);

create table if not exists `per_supinfo` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10),
  `code_` varchar(30),
  `amount_` decimal(18,4),
  `sup_code_` varchar(100),
  `disable_` bit(1),
  `final_` bit(1),
  `obj_code_` varchar(100),
  `obj_type_` int,
  `per_code_` varchar(100),
  `per_name_` varchar(100),
  `create_user_` varchar(100),
  `create_time_` datetime,
  `update_user_` varchar(100),
  `update_time_` datetime,
  primary key (`UID_`)
);

create table if not exists `supinfo` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10),
  `Code_` varchar(30),
  `PYCode_` varchar(100),
  `Address_` varchar(100),
  `Contact_` varchar(100),
  `Currency_` varchar(100),
  `Depute_` bit(1),
  `InitAmount_` decimal(18,4),
  `Mobile_` varchar(100),
  `Name_` varchar(100),
  `ObjCode_` varchar(100),
  `PurCheckCode_` varchar(100),
  `Remark_` varchar(100),
  `ShortName_` varchar(100),
  `TaxRate_` decimal(18,4),
  `TaxType_` int default 0,
  `VineCorp_` varchar(100),
  `Accredit_` int,
  `AllowCreatePart_` bit(1),
  `ApDay_` int,
  `Area1_` varchar(100),
  `Area2_` varchar(100),
  `Area3_` varchar(100),
  `Area4_` varchar(100),
  `Area5_` varchar(100),
  `CWCode_` varchar(100),
  `Disable_` bit(1),
  `Discount_` decimal(18,4),
  `ERPCode_` varchar(100),
  `Email_` varchar(100),
  `Fax_` varchar(100),
  `Final_` bit(1),
  `GetLastUP_` bit(1),
  `InVine_` bit(1),
  `Latitude_` varchar(100),
  `Longitude_` varchar(100),
  `ObjType_` varchar(100),
  `PayClass_` varchar(100),
  `PayDays_` int,
  `PayType_` int,
  `RegCode_` varchar(100),
  `ReportRemark_` varchar(100),
  `SalesCode_` varchar(100),
  `SupAccountBank_` varchar(100),
  `SupAccountNo_` varchar(100),
  `SupType_` int default 0,
  `Tel1_` varchar(100),
  `AppUser_` varchar(100),
  `AppDate_` datetime,
  `UpdateUser_` varchar(100),
  `UpdateDate_` datetime,
  primary key (`UID_`)
);

create table if not exists `stocknum` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10),
  `YM_` varchar(30),
  `CWCode_` varchar(30),
  `PartCode_` varchar(30),
  `Stock_` decimal(18,4),
  `PlanNum_` decimal(18,4),
  `OrdNum_` decimal(18,4),
  `AppUser_` varchar(100),
  `AppDate_` datetime,
  `UpdateUser_` varchar(100),
  `UpdateDate_` datetime,
  primary key (`UID_`)
);

create table if not exists `tranb1b` (
  `UID_` bigint not null auto_increment,
  `OrdNo_` varchar(20) not null default '',
  `OrdIt_` int not null default 0,
  `CorpNo_` varchar(10),
  `TBNo_` varchar(20) not null default '',
  `It_` int,
  `AppUser_` varchar(100),
  `AppDate_` datetime,
  `UpdateUser_` varchar(100),
  `UpdateDate_` datetime,
  `PartCode_` varchar(30) not null default '',
  `Desc_` varchar(255) not null default '',
  `Spec_` varchar(255) not null default '',
  `Unit_` varchar(30) not null default '',
  `Num_` double not null default 0,
  `SpareNum_` double not null default 0,
  `OriUP_` double not null default 0,
  `GoodUP_` double not null default 0,
  `OriAmount_` double not null default 0,
  `CWCode_` varchar(30) not null default '',
  `Final_` tinyint(1) not null default 0,
  `Remark_` varchar(255) not null default '',
  primary key (`UID_`)
);

create table if not exists `tranb2h` (
  `UID_` bigint not null auto_increment,
  `ManageNo_` varchar(30) not null default '',
  `CorpNo_` varchar(10) not null default '',
  `TBNo_` varchar(20) not null default '',
  `TB_` varchar(4) not null default '',
  `TBDate_` date null,
  `CusCode_` varchar(30) not null default '',
  `CardNo_` varchar(30) not null default '',
  `Status_` int not null default 0,
  `Final_` tinyint(1) not null default 0,
  `AppUser_` varchar(10) not null default '',
  primary key (`UID_`)
);

create table if not exists `tranb1h` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10),
  `TBNo_` varchar(20) not null default '',
  `AppUser_` varchar(100),
  `AppDate_` datetime,
  `UpdateUser_` varchar(100),
  `UpdateDate_` datetime,
  `Status_` int not null default 0,
  `TB_` varchar(4) not null default '',
  `TBDate_` date null,
  `Final_` tinyint(1) not null default 0,
  `CusCode_` varchar(30) not null default '',
  `WHCode_` varchar(30) not null default '',
  `ManageNo_` varchar(30) not null default '',
  `Remark_` varchar(255) not null default '',
  `TOriAmount_` double not null default 0,
  `CardNo_` varchar(30) not null default '',
  primary key (`UID_`)
);

create table if not exists `tranc2b` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10),
  `TBNo_` varchar(20) not null default '',
  `It_` int,
  `Num_` decimal(18,4),
  `OrdIt_` int,
  `OrdNo_` varchar(100),
  `OriUP_` decimal(18,4),
  `PartCode_` varchar(100),
  `Rate1_` decimal(18,4),
  `CWCode_` varchar(100),
  `Final_` bit(1),
  `Num1_` decimal(18,4),
  `ProcCode_` varchar(100),
  `Remark_` varchar(100),
  `SpareNum_` decimal(18,4),
  `WKNo_` varchar(100),
  `CostUP_` decimal(18,4),
  `CurStock_` decimal(18,4),
  `Desc_` varchar(100),
  `OriAmount_` decimal(18,4),
  `Spec_` varchar(100),
  `Unit_` varchar(100),
  `AppUser_` varchar(100),
  `AppDate_` datetime,
  `UpdateUser_` varchar(100),
  `UpdateDate_` datetime,
  `NewStock_` double not null default 0,
  primary key (`UID_`)
);

create table if not exists `tranc2h` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10),
  `TBNo_` varchar(20) not null default '',
  `Status_` int,
  `AppUser_` varchar(100),
  `AppDate_` datetime,
  `UpdateUser_` varchar(100),
  `UpdateDate_` datetime,
  `TB_` varchar(4) not null default '',
  `TBDate_` date null,
  `Final_` tinyint(1) not null default 0,
  `WHCode_` varchar(30) not null default '',
  `ManageNo_` varchar(30) not null default '',
  `Remark_` varchar(255) not null default '',
  `TOriAmount_` double not null default 0,
  primary key (`UID_`)
);

create table if not exists `s_history` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `UserCode_` varchar(10) not null default '',
  `Level_` int not null default 0,
  `Type_` int not null default 0,
  `Log_` text null,
  `AppDate_` datetime null,
  primary key (`UID_`)
);

create table if not exists `s_industry` (
  `UID_` bigint not null auto_increment,
  `Code_` varchar(10) not null default '',
  `Name_` varchar(50) not null default '',
  primary key (`UID_`)
);

create table if not exists `s_corp_option` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `Code_` varchar(50) not null default '',
  `Value_` varchar(255) not null default '',
  primary key (`UID_`),
  unique key `uk_corp_option` (`CorpNo_`, `Code_`)
);

create table if not exists `s_user_option` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `UserCode_` varchar(10) not null default '',
  `Code_` varchar(50) not null default '',
  `Value_` varchar(255) not null default '',
  primary key (`UID_`),
  unique key `uk_user_option` (`CorpNo_`, `UserCode_`, `Code_`)
);

create table if not exists `s_order_menu` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `MenuCode_` varchar(50) not null default '',
  `AppDate_` datetime null,
  primary key (`UID_`),
  unique key `uk_order_menu` (`CorpNo_`, `MenuCode_`)
);

create table if not exists `s_shopping` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `UserCode_` varchar(10) not null default '',
  `TB_` varchar(10) not null default '',
  `TBNo_` varchar(30) not null default '',
  `Num_` int not null default 0,
  `UpdateDate_` datetime null,
  primary key (`UID_`)
);

create table if not exists `t_tb_change_log` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `TB_` varchar(10) not null default '',
  `TBNo_` varchar(30) not null default '',
  `It_` int not null default 0,
  `Field_` varchar(50) not null default '',
  `FieldName_` varchar(50) not null default '',
  `OldValue_` varchar(255) not null default '',
  `NewValue_` varchar(255) not null default '',
  `Log_` varchar(255) not null default '',
  `AppUser_` varchar(10) not null default '',
  `AppDate_` datetime null,
  primary key (`UID_`),
  key `ix_tbno` (`CorpNo_`, `TBNo_`, `It_`)
);

create table if not exists `s_oss_link` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) not null default '',
  `file_id_` varchar(40) not null default '',
  `link_code_` varchar(50) not null default '',
  `key1_` varchar(50) not null default '',
  `key2_` varchar(100) not null default '',
  `data0_` varchar(255) not null default '',
  `data1_` varchar(255) not null default '',
  `data2_` varchar(255) not null default '',
  `data3_` varchar(255) not null default '',
  `download_times_` int not null default 0,
  `create_user_` varchar(10) not null default '',
  `create_time_` datetime null,
  primary key (`UID_`)
);

create table if not exists `s_message` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `UserCode_` varchar(10) not null default '',
  `Level_` int not null default 0,
  `Process_` int not null default 0,
  `Subject_` varchar(255) not null default '',
  `Content_` text null,
  `Sound_` varchar(50) not null default '',
  `Read_` tinyint(1) not null default 0,
  `AppDate_` datetime null,
  primary key (`UID_`)
);

create table if not exists `tboptions` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `TB_` varchar(10) not null default '',
  `Name_` varchar(30) not null default '',
  `WorkFlowEnabled_` tinyint(1) not null default 0,
  `AllowDraftPrint_` tinyint(1) not null default 0,
  `FlowClass_` varchar(50) not null default '',
  primary key (`UID_`)
);

create table if not exists `s_workflow` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `TB_` varchar(10) not null default '',
  `TBNo_` varchar(30) not null default '',
  `It_` int not null default 0,
  `Subject_` varchar(255) not null default '',
  `Remark_` varchar(255) not null default '',
  `CheckUser_` varchar(10) not null default '',
  `Status_` int not null default 0,
  `CheckRemark_` varchar(255) not null default '',
  `AppUser_` varchar(10) not null default '',
  `AppDate_` datetime null,
  `CheckDate_` datetime null,
  primary key (`UID_`)
);

create table if not exists `s_workflow_user` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `TB_` varchar(10) not null default '',
  `It_` int not null default 0,
  `UserCode_` varchar(10) not null default '',
  primary key (`UID_`)
);

create table if not exists `s_tb_serial` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `TB_` varchar(10) not null default '',
  `Day_` varchar(8) not null default '',
  `LastNo_` int not null default 0,
  primary key (`UID_`)
);

create table if not exists `s_corp_group` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `ChildCorpNo_` varchar(10) not null default '',
  primary key (`UID_`)
);

create table if not exists `t_csm_cw_map` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) not null default '',
  `cw_code_` varchar(30) not null default '',
  `net_code_` varchar(30) not null default '',
  primary key (`UID_`)
);

create table if not exists `s_menu_sample` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `MenuCode_` varchar(50) not null default '',
  `Data_` text null,
  primary key (`UID_`)
);

create table if not exists `s_barcode_prefix` (
  `UID_` bigint not null auto_increment,
  `Prefix_` varchar(10) not null default '',
  `Type_` int not null default 0,
  primary key (`UID_`)
);

create table if not exists `s_part_class_brand` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `Brand_` varchar(30) not null default '',
  `Class1_` varchar(30) not null default '',
  `Class2_` varchar(30) not null default '',
  `Class3_` varchar(30) not null default '',
  primary key (`UID_`)
);

create table if not exists `s_mall_push` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `Action_` varchar(50) not null default '',
  `Data_` text null,
  `AppDate_` datetime null,
  primary key (`UID_`)
);

create table if not exists `t_dept_notice` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) not null default '',
  `tb_no_` varchar(30) not null default '',
  `src_tb_` varchar(10) not null default '',
  `src_no_` varchar(30) not null default '',
  `status_` int not null default 0,
  `create_user_` varchar(10) not null default '',
  `create_time_` datetime null,
  primary key (`UID_`)
);

create table if not exists `t_change_apply` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) not null default '',
  `tb_no_` varchar(30) not null default '',
  `owner_form_` varchar(50) not null default '',
  `code_` varchar(30) not null default '',
  `status_` int not null default 0,
  `create_user_` varchar(10) not null default '',
  `create_time_` datetime null,
  primary key (`UID_`)
);

create table if not exists `s_sync_erp` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `Type_` varchar(30) not null default '',
  `Data_` mediumtext null,
  `AppUser_` varchar(10) not null default '',
  `AppDate_` datetime null,
  primary key (`UID_`)
);

create table if not exists `csp_link_card` (
  `UID_` bigint not null auto_increment,
  `CardNo_` varchar(40) not null default '',
  `SupCorpNo_` varchar(10) not null default '',
  `SupCode_` varchar(10) not null default '',
  `CusCorpNo_` varchar(10) not null default '',
  `CusCode_` varchar(10) not null default '',
  `UpSupCode_` varchar(10) not null default '',
  `ShortName_` varchar(50) not null default '',
  `VineCorp_` varchar(10) not null default '',
  `Brand_` varchar(30) not null default '',
  `CusUPLevel_` int not null default 0,
  `Red_` tinyint(1) not null default 0,
  `Final_` tinyint(1) not null default 0,
  `DownCusCode_` varchar(30) not null default '',
  primary key (`UID_`)
);

create table if not exists `csp_part_class` (
  `UID_` bigint not null auto_increment,
  `Industry_` varchar(30) not null default '',
  `Code_` varchar(10) not null default '',
  `Name_` varchar(50) not null default '',
  `Level_` int not null default 1,
  `Parent_` varchar(50) not null default '',
  primary key (`UID_`)
);

-- PartClass (the industry's part classes that SvrPartAttr reads) is the central platform's level-1 classes
create view if not exists `partclass` as
select `UID_`, `Industry_`, `Code_`, `Name_` from `csp_part_class` where `Level_` = 1;

create table if not exists `csp_qrcode` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) not null default '',
  `code_` varchar(40) not null default '',
  `obj_type_` varchar(30) not null default '',
  `data_` text null,
  `name_` varchar(100) not null default '',
  `class_` varchar(100) not null default '',
  `expiration_time_` datetime null,
  primary key (`UID_`)
);

create table if not exists `csp_menu_sync` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) not null default '',
  `menu_` varchar(50) not null default '',
  `sync_code_` varchar(40) not null default '',
  `sync_token_` varchar(80) not null default '',
  `sync_user_` varchar(10) not null default '',
  primary key (`UID_`)
);

create table if not exists `csp_apply_link` (
  `UID_` bigint not null auto_increment,
  `CardNo_` varchar(40) not null default '',
  `SupCorpNo_` varchar(10) not null default '',
  `CusCorpNo_` varchar(10) not null default '',
  `ShortName_` varchar(50) not null default '',
  `Status_` int not null default 0,
  `CorpNo_` varchar(10) not null default '',
  `IsSup` tinyint(1) not null default 0,
  `Contact_` varchar(30) not null default '',
  `Tel_` varchar(20) not null default '',
  `CorpNoType` int not null default 0,
  primary key (`UID_`)
);

create table if not exists `csp_mall_share_corp` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `ShortName_` varchar(50) not null default '',
  `Contact_` varchar(30) not null default '',
  `Mobile_` varchar(20) not null default '',
  `readme_` varchar(255) not null default '',
  primary key (`UID_`)
);

create table if not exists `t_part_day_target` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `CWGroup_` varchar(30) not null default '',
  `PartCode_` varchar(18) not null default '',
  `DayTarget_` double not null default 0,
  `DayTarget7_` double not null default 0,
  `DayCoefficient_` double not null default 1.3,
  `DayMultiple_` double not null default 20,
  `AppUser_` varchar(10) not null default '',
  `AppDate_` datetime null,
  `UpdateUser_` varchar(10) not null default '',
  `UpdateDate_` datetime null,
  primary key (`UID_`),
  unique key `uk_part_day_target` (`CorpNo_`, `CWGroup_`, `PartCode_`)
);

create table if not exists `studentfile` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `CusCorpNo_` varchar(10) not null default '',
  `CusCode_` varchar(30) not null default '',
  `BENo_` varchar(20) not null default '',
  `StudentName_` varchar(30) not null default '',
  `Sex_` int not null default 0,
  `BirthDay_` date null,
  `Grade_` int not null default 0,
  `GradeDiff_` int not null default 0,
  `IDNumber_` varchar(30) not null default '',
  `ParentName_` varchar(30) not null default '',
  `Mobile_` varchar(20) not null default '',
  `School_` varchar(60) not null default '',
  `Address_` varchar(120) not null default '',
  `Remark_` varchar(255) not null default '',
  `Final_` tinyint(1) not null default 0,
  `AppUser_` varchar(10) not null default '',
  `AppDate_` datetime null,
  primary key (`UID_`)
);

create table if not exists `t_part_period_target` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `Year_` int not null default 0,
  `PartCode_` varchar(18) not null default '',
  `Status_` int not null default 0,
  `Final_` tinyint(1) not null default 0,
  `AnnualNum_` double not null default 0,
  `SaleDays_` int not null default 0,
  `SaleDate_` date null,
  `FinishDate_` date null,
  `FirstPurNum_` double not null default 0,
  `FirstReceiveDate_` date null,
  `CountInNum_` double not null default 0,
  `DayAvgTarget_` double not null default 0,
  `DayAvgSaleNum_` double not null default 0,
  `CountSaleNum_` double not null default 0,
  `DayAvgRate_` double not null default 0,
  `TotalRate_` double not null default 0,
  `AppUser_` varchar(10) not null default '',
  `AppDate_` datetime null,
  `UpdateUser_` varchar(10) not null default '',
  `UpdateDate_` datetime null,
  primary key (`UID_`),
  unique key `uk_part_period_target` (`CorpNo_`, `Year_`, `PartCode_`)
);

create table if not exists `t_part_sale_detail` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `CusCode_` varchar(10) not null default '',
  `TBDate_` date null,
  `PartCode_` varchar(30) not null default '',
  `CWCode_` varchar(10) not null default '',
  `Num_` double not null default 0,
  `OriUP_` double not null default 0,
  `ManageNo_` varchar(50) not null default '',
  `AppUser_` varchar(10) not null default '',
  `AppDate_` datetime null,
  primary key (`UID_`),
  key `ix_part_sale_detail` (`CorpNo_`, `PartCode_`, `TBDate_`)
);

create table if not exists `t_part_cw_stock` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `CusCode_` varchar(10) not null default '',
  `PartCode_` varchar(30) not null default '',
  `CWCode_` varchar(10) not null default '',
  `Stock_` double not null default 0,
  `FileName_` varchar(100) not null default '',
  `UpdateUser_` varchar(10) not null default '',
  `UpdateDate_` datetime null,
  primary key (`UID_`),
  unique key `uk_part_cw_stock` (`CorpNo_`, `CusCode_`, `PartCode_`, `CWCode_`)
);

create table if not exists `t_part_sku` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `Sku_` varchar(50) not null default '',
  `PartCode_` varchar(30) not null default '',
  `UpdateUser_` varchar(10) not null default '',
  `UpdateDate_` datetime null,
  primary key (`UID_`),
  unique key `uk_part_sku` (`CorpNo_`, `Sku_`)
);

create table if not exists `t_part_cw_compare` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `DefaultCW_` varchar(30) not null default '',
  `CWCode_` varchar(10) not null default '',
  `UpdateUser_` varchar(10) not null default '',
  `UpdateDate_` datetime null,
  primary key (`UID_`),
  unique key `uk_part_cw_compare` (`CorpNo_`, `DefaultCW_`)
);

create table if not exists `partmodel` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `Code_` varchar(30) not null default '',
  `Name_` varchar(100) not null default '',
  `Remark_` varchar(255) not null default '',
  `AppUser_` varchar(10) not null default '',
  `AppDate_` datetime null,
  `UpdateUser_` varchar(10) not null default '',
  `UpdateDate_` datetime null,
  primary key (`UID_`),
  unique key `uk_part_model` (`CorpNo_`, `Code_`)
);

create table if not exists `pricechange` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `PartCode_` varchar(18) not null default '',
  `OldInUP_` double not null default 0,
  `NewInUP_` double not null default 0,
  `OldOutUP_` double not null default 0,
  `NewOutUP_` double not null default 0,
  `OldOutUP2_` double not null default 0,
  `NewOutUP2_` double not null default 0,
  `OldListUP_` double not null default 0,
  `NewListUP_` double not null default 0,
  `AppUser_` varchar(10) not null default '',
  `AppDate_` datetime null,
  `UpdateUser_` varchar(10) not null default '',
  `UpdateDate_` datetime null,
  `UpdateKey_` varchar(40) not null default '',
  primary key (`UID_`),
  key `ix_price_change` (`CorpNo_`, `UpdateDate_`)
);

create table if not exists `part_cus` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `CusCorpNo_` varchar(10) not null default '',
  `CusCode_` varchar(10) not null default '',
  `PartCode_` varchar(18) not null default '',
  `CusPart_` varchar(18) not null default '',
  `Remark_` varchar(255) not null default '',
  `AppUser_` varchar(10) not null default '',
  `AppDate_` datetime null,
  `UpdateUser_` varchar(10) not null default '',
  `UpdateDate_` datetime null,
  primary key (`UID_`),
  unique key `uk_part_cus` (`CorpNo_`, `CusCorpNo_`, `PartCode_`)
);

create table if not exists `inbound_h` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) not null default '',
  `tb_` varchar(4) not null default '',
  `tb_no_` varchar(20) not null default '',
  `tb_date_` date null,
  `et_date_` date null,
  `obj_code_` varchar(20) not null default '',
  `wh_code_` varchar(20) not null default '',
  `tra_no_` varchar(20) not null default '',
  `target_no_` varchar(20) not null default '',
  `target_status_` int not null default 0,
  `status_` int not null default 0,
  `final_` tinyint(1) not null default 0,
  `print_times_` int not null default 0,
  `remark_` varchar(255) not null default '',
  `create_user_` varchar(10) not null default '',
  `create_date_` datetime null,
  `create_time_` datetime null,
  `update_user_` varchar(10) not null default '',
  `update_date_` datetime null,
  `update_time_` datetime null,
  primary key (`UID_`),
  unique key `uk_inbound_h` (`corp_no_`, `tb_no_`)
);

create table if not exists `inbound_b` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) not null default '',
  `tb_no_` varchar(20) not null default '',
  `it_` int not null default 0,
  `part_code_` varchar(30) not null default '',
  `desc_` varchar(100) not null default '',
  `spec_` varchar(100) not null default '',
  `unit_` varchar(10) not null default '',
  `num_` double not null default 0,
  `price_` double not null default 0,
  `amount_` double not null default 0,
  `final_` tinyint(1) not null default 0,
  `remark_` varchar(255) not null default '',
  primary key (`UID_`),
  key `ix_inbound_b` (`corp_no_`, `tb_no_`, `it_`)
);

create table if not exists `inbound_apply_h` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) not null default '',
  `tb_` varchar(4) not null default '',
  `tb_no_` varchar(20) not null default '',
  `tb_date_` date null,
  `et_date_` date null,
  `obj_code_` varchar(20) not null default '',
  `wh_code_` varchar(20) not null default '',
  `tra_no_` varchar(20) not null default '',
  `target_no_` varchar(20) not null default '',
  `target_status_` int not null default 0,
  `status_` int not null default 0,
  `final_` tinyint(1) not null default 0,
  `print_times_` int not null default 0,
  `remark_` varchar(255) not null default '',
  `create_user_` varchar(10) not null default '',
  `create_date_` datetime null,
  `create_time_` datetime null,
  `update_user_` varchar(10) not null default '',
  `update_date_` datetime null,
  `update_time_` datetime null,
  primary key (`UID_`),
  unique key `uk_inbound_apply_h` (`corp_no_`, `tb_no_`)
);

create table if not exists `inbound_apply_b` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) not null default '',
  `tb_no_` varchar(20) not null default '',
  `it_` int not null default 0,
  `part_code_` varchar(30) not null default '',
  `desc_` varchar(100) not null default '',
  `spec_` varchar(100) not null default '',
  `unit_` varchar(10) not null default '',
  `num_` double not null default 0,
  `price_` double not null default 0,
  `amount_` double not null default 0,
  `final_` tinyint(1) not null default 0,
  `remark_` varchar(255) not null default '',
  primary key (`UID_`),
  key `ix_inbound_apply_b` (`corp_no_`, `tb_no_`, `it_`)
);

create table if not exists `inbound_entrust_h` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) not null default '',
  `tb_` varchar(4) not null default '',
  `tb_no_` varchar(20) not null default '',
  `tb_date_` date null,
  `et_date_` date null,
  `obj_code_` varchar(20) not null default '',
  `wh_code_` varchar(20) not null default '',
  `tra_no_` varchar(20) not null default '',
  `target_no_` varchar(20) not null default '',
  `target_status_` int not null default 0,
  `status_` int not null default 0,
  `final_` tinyint(1) not null default 0,
  `print_times_` int not null default 0,
  `remark_` varchar(255) not null default '',
  `create_user_` varchar(10) not null default '',
  `create_date_` datetime null,
  `create_time_` datetime null,
  `update_user_` varchar(10) not null default '',
  `update_date_` datetime null,
  `update_time_` datetime null,
  primary key (`UID_`),
  unique key `uk_inbound_entrust_h` (`corp_no_`, `tb_no_`)
);

create table if not exists `inbound_entrust_b` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) not null default '',
  `tb_no_` varchar(20) not null default '',
  `it_` int not null default 0,
  `part_code_` varchar(30) not null default '',
  `desc_` varchar(100) not null default '',
  `spec_` varchar(100) not null default '',
  `unit_` varchar(10) not null default '',
  `num_` double not null default 0,
  `price_` double not null default 0,
  `amount_` double not null default 0,
  `final_` tinyint(1) not null default 0,
  `remark_` varchar(255) not null default '',
  primary key (`UID_`),
  key `ix_inbound_entrust_b` (`corp_no_`, `tb_no_`, `it_`)
);

create table if not exists `outbound_h` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) not null default '',
  `tb_` varchar(4) not null default '',
  `tb_no_` varchar(20) not null default '',
  `tb_date_` date null,
  `et_date_` date null,
  `obj_code_` varchar(20) not null default '',
  `wh_code_` varchar(20) not null default '',
  `tra_no_` varchar(20) not null default '',
  `target_no_` varchar(20) not null default '',
  `target_status_` int not null default 0,
  `status_` int not null default 0,
  `final_` tinyint(1) not null default 0,
  `print_times_` int not null default 0,
  `remark_` varchar(255) not null default '',
  `create_user_` varchar(10) not null default '',
  `create_date_` datetime null,
  `create_time_` datetime null,
  `update_user_` varchar(10) not null default '',
  `update_date_` datetime null,
  `update_time_` datetime null,
  primary key (`UID_`),
  unique key `uk_outbound_h` (`corp_no_`, `tb_no_`)
);

create table if not exists `outbound_b` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) not null default '',
  `tb_no_` varchar(20) not null default '',
  `it_` int not null default 0,
  `part_code_` varchar(30) not null default '',
  `desc_` varchar(100) not null default '',
  `spec_` varchar(100) not null default '',
  `unit_` varchar(10) not null default '',
  `num_` double not null default 0,
  `price_` double not null default 0,
  `amount_` double not null default 0,
  `final_` tinyint(1) not null default 0,
  `remark_` varchar(255) not null default '',
  primary key (`UID_`),
  key `ix_outbound_b` (`corp_no_`, `tb_no_`, `it_`)
);

create table if not exists `outbound_apply_h` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) not null default '',
  `tb_` varchar(4) not null default '',
  `tb_no_` varchar(20) not null default '',
  `tb_date_` date null,
  `et_date_` date null,
  `obj_code_` varchar(20) not null default '',
  `wh_code_` varchar(20) not null default '',
  `tra_no_` varchar(20) not null default '',
  `target_no_` varchar(20) not null default '',
  `target_status_` int not null default 0,
  `status_` int not null default 0,
  `final_` tinyint(1) not null default 0,
  `print_times_` int not null default 0,
  `remark_` varchar(255) not null default '',
  `create_user_` varchar(10) not null default '',
  `create_date_` datetime null,
  `create_time_` datetime null,
  `update_user_` varchar(10) not null default '',
  `update_date_` datetime null,
  `update_time_` datetime null,
  primary key (`UID_`),
  unique key `uk_outbound_apply_h` (`corp_no_`, `tb_no_`)
);

create table if not exists `outbound_apply_b` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) not null default '',
  `tb_no_` varchar(20) not null default '',
  `it_` int not null default 0,
  `part_code_` varchar(30) not null default '',
  `desc_` varchar(100) not null default '',
  `spec_` varchar(100) not null default '',
  `unit_` varchar(10) not null default '',
  `num_` double not null default 0,
  `price_` double not null default 0,
  `amount_` double not null default 0,
  `final_` tinyint(1) not null default 0,
  `remark_` varchar(255) not null default '',
  primary key (`UID_`),
  key `ix_outbound_apply_b` (`corp_no_`, `tb_no_`, `it_`)
);

create table if not exists `outbound_entrust_h` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) not null default '',
  `tb_` varchar(4) not null default '',
  `tb_no_` varchar(20) not null default '',
  `tb_date_` date null,
  `et_date_` date null,
  `obj_code_` varchar(20) not null default '',
  `wh_code_` varchar(20) not null default '',
  `tra_no_` varchar(20) not null default '',
  `target_no_` varchar(20) not null default '',
  `target_status_` int not null default 0,
  `status_` int not null default 0,
  `final_` tinyint(1) not null default 0,
  `print_times_` int not null default 0,
  `remark_` varchar(255) not null default '',
  `create_user_` varchar(10) not null default '',
  `create_date_` datetime null,
  `create_time_` datetime null,
  `update_user_` varchar(10) not null default '',
  `update_date_` datetime null,
  `update_time_` datetime null,
  primary key (`UID_`),
  unique key `uk_outbound_entrust_h` (`corp_no_`, `tb_no_`)
);

create table if not exists `outbound_entrust_b` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) not null default '',
  `tb_no_` varchar(20) not null default '',
  `it_` int not null default 0,
  `part_code_` varchar(30) not null default '',
  `desc_` varchar(100) not null default '',
  `spec_` varchar(100) not null default '',
  `unit_` varchar(10) not null default '',
  `num_` double not null default 0,
  `price_` double not null default 0,
  `amount_` double not null default 0,
  `final_` tinyint(1) not null default 0,
  `remark_` varchar(255) not null default '',
  primary key (`UID_`),
  key `ix_outbound_entrust_b` (`corp_no_`, `tb_no_`, `it_`)
);

create table if not exists `return_entrust_h` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) not null default '',
  `tb_` varchar(4) not null default '',
  `tb_no_` varchar(20) not null default '',
  `tb_date_` date null,
  `et_date_` date null,
  `obj_code_` varchar(20) not null default '',
  `wh_code_` varchar(20) not null default '',
  `tra_no_` varchar(20) not null default '',
  `target_no_` varchar(20) not null default '',
  `target_status_` int not null default 0,
  `status_` int not null default 0,
  `final_` tinyint(1) not null default 0,
  `print_times_` int not null default 0,
  `remark_` varchar(255) not null default '',
  `create_user_` varchar(10) not null default '',
  `create_date_` datetime null,
  `create_time_` datetime null,
  `update_user_` varchar(10) not null default '',
  `update_date_` datetime null,
  `update_time_` datetime null,
  primary key (`UID_`),
  unique key `uk_return_entrust_h` (`corp_no_`, `tb_no_`)
);

create table if not exists `return_entrust_b` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) not null default '',
  `tb_no_` varchar(20) not null default '',
  `it_` int not null default 0,
  `part_code_` varchar(30) not null default '',
  `desc_` varchar(100) not null default '',
  `spec_` varchar(100) not null default '',
  `unit_` varchar(10) not null default '',
  `num_` double not null default 0,
  `price_` double not null default 0,
  `amount_` double not null default 0,
  `final_` tinyint(1) not null default 0,
  `remark_` varchar(255) not null default '',
  primary key (`UID_`),
  key `ix_return_entrust_b` (`corp_no_`, `tb_no_`, `it_`)
);

create table if not exists `csm_quote` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) not null default '',
  `tb_` varchar(4) not null default '',
  `tb_no_` varchar(20) not null default '',
  `erp_corp_no_` varchar(10) not null default '',
  `erp_tb_no_` varchar(20) not null default '',
  `status_` int not null default 0,
  `update_date_` datetime null,
  primary key (`UID_`),
  unique key `uk_csm_quote` (`corp_no_`, `tb_no_`)
);

create table if not exists `csm_entrust` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) not null default '',
  `code_` varchar(30) not null default '',
  `name_` varchar(100) not null default '',
  `group_code_` varchar(30) not null default '',
  `cus_code_` varchar(10) not null default '',
  primary key (`UID_`),
  unique key `uk_csm_entrust` (`corp_no_`, `code_`)
);

create table if not exists `csm_sup` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) not null default '',
  `net_corp_no_` varchar(10) not null default '',
  `net_sup_code_` varchar(20) not null default '',
  `sup_code_` varchar(20) not null default '',
  `entrust_code_` varchar(30) not null default '',
  `name_` varchar(100) not null default '',
  `short_name_` varchar(50) not null default '',
  `update_date_` datetime null,
  primary key (`UID_`),
  unique key `uk_csm_sup` (`corp_no_`, `net_corp_no_`, `net_sup_code_`)
);

create table if not exists `csm_part` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) not null default '',
  `net_corp_no_` varchar(10) not null default '',
  `code_` varchar(30) not null default '',
  `brand_` varchar(100) not null default '',
  `class1_` varchar(100) not null default '',
  `desc_` varchar(100) not null default '',
  `spec_` varchar(100) not null default '',
  `unit_` varchar(10) not null default '',
  `cw_code_` varchar(20) not null default '',
  `update_user_` varchar(10) not null default '',
  `update_date_` datetime null,
  primary key (`UID_`),
  unique key `uk_csm_part` (`corp_no_`, `net_corp_no_`, `code_`)
);

create table if not exists `fpl_dept` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) not null default '',
  `code_` varchar(20) not null default '',
  `name_` varchar(100) not null default '',
  `remark_` varchar(255) not null default '',
  primary key (`UID_`),
  unique key `uk_fpl_dept` (`corp_no_`, `code_`)
);

create table if not exists `workflowh` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `TBNo_` varchar(20) not null default '',
  `TB_` varchar(4) not null default '',
  `Subject_` varchar(100) not null default '',
  `Remark_` varchar(255) not null default '',
  `Status_` int not null default 0,
  `AppUser_` varchar(10) not null default '',
  `AppDate_` datetime null,
  `UpdateUser_` varchar(10) not null default '',
  `UpdateDate_` datetime null,
  primary key (`UID_`),
  unique key `uk_tbno` (`CorpNo_`, `TBNo_`)
);

create table if not exists `workflowb` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `TBNo_` varchar(20) not null default '',
  `It_` int not null default 0,
  `FlowIt_` int not null default 0,
  `CheckUser_` varchar(10) not null default '',
  `IsAgree_` tinyint(1) not null default 0,
  `CheckRemark_` varchar(255) not null default '',
  `CheckDate_` datetime null,
  `Sign_` mediumtext null,
  `SignExpire_` datetime null,
  primary key (`UID_`),
  key `ix_tbno` (`CorpNo_`, `TBNo_`, `It_`)
);

create table if not exists `modeltemplate` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `Value_` varchar(50) not null default '',
  `Description_` varchar(100) not null default '',
  `Group_` varchar(30) not null default '',
  `ProcCode_` varchar(20) not null default '',
  `PartCode_` varchar(30) not null default '',
  `Unit_` varchar(10) not null default '',
  `MainColor_` int not null default 0,
  primary key (`UID_`),
  key `ix_corp` (`CorpNo_`, `Group_`)
);

create table if not exists `modelgroup` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `Value_` varchar(50) not null default '',
  `Group_` varchar(30) not null default '',
  `Class3_` varchar(50) not null default '',
  `MainColor_` int not null default 0,
  `Disable_` tinyint(1) not null default 0,
  primary key (`UID_`),
  key `ix_corp` (`CorpNo_`, `Group_`)
);

create table if not exists `t_proday_detail` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) not null default '',
  `tb_no_` varchar(20) not null default '',
  `it_` int not null default 0,
  `pur_no_` varchar(20) not null default '',
  `part_code_` varchar(30) not null default '',
  `num_` double not null default 0,
  primary key (`UID_`),
  key `ix_pur` (`corp_no_`, `pur_no_`, `part_code_`)
);

create table if not exists `t_obj_option` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) not null default '',
  `obj_code_` varchar(20) not null default '',
  `obj_option_` int not null default 0,
  `code_` varchar(50) not null default '',
  `name_` varchar(100) not null default '',
  `value_` varchar(255) not null default '',
  primary key (`UID_`),
  unique key `uk_obj_code` (`corp_no_`, `obj_code_`, `code_`)
);

create table if not exists `t_tran_fa_b` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) not null default '',
  `tb_no_` varchar(20) not null default '',
  `it_` int not null default 0,
  `part_code_` varchar(30) not null default '',
  `num_` double not null default 0,
  `obj_no_` varchar(20) not null default '',
  `obj_it_` int not null default 0,
  `finish_` tinyint(1) not null default 0,
  primary key (`UID_`),
  unique key `uk_tb_no_it` (`corp_no_`, `tb_no_`, `it_`),
  key `ix_obj` (`corp_no_`, `obj_no_`, `obj_it_`)
);

create table if not exists `vipcard` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `Code_` varchar(30) not null default '',
  `Name_` varchar(50) not null default '',
  `CusCode_` varchar(10) not null default '',
  `VineCorp_` varchar(10) not null default '',
  `Phone_` varchar(30) not null default '',
  `Tel1_` varchar(30) not null default '',
  `BirthDay_` date null,
  `Default_` tinyint(1) not null default 0,
  `Status_` int not null default 0,
  `Remark_` varchar(255) not null default '',
  `AppUser_` varchar(10) not null default '',
  `AppDate_` datetime null,
  `UpdateUser_` varchar(10) not null default '',
  `UpdateDate_` datetime null,
  primary key (`UID_`),
  unique key `uk_code` (`CorpNo_`, `Code_`)
);

create table if not exists `t_184009_template` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `PartCode_` varchar(30) not null default '',
  `TemplateType_` int not null default 0,
  `Remark_` varchar(255) not null default '',
  `AppUser_` varchar(10) not null default '',
  `AppDate_` datetime null,
  `UpdateUser_` varchar(10) not null default '',
  `UpdateDate_` datetime null,
  primary key (`UID_`),
  key `ix_part` (`CorpNo_`, `PartCode_`)
);

create table if not exists `part_sup` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `SupCode_` varchar(10) not null default '',
  `SupCorpNo_` varchar(10) not null default '',
  `PartCode_` varchar(18) not null default '',
  `SupPart_` varchar(18) not null default '',
  `CusCode_` varchar(10) not null default '',
  `CusPart_` varchar(18) not null default '',
  `AppUser_` varchar(10) not null default '',
  `AppDate_` datetime null,
  `UpdateUser_` varchar(10) not null default '',
  `UpdateDate_` datetime null,
  primary key (`UID_`),
  key `ix_sup` (`CorpNo_`, `SupCode_`, `PartCode_`),
  key `ix_sup_part` (`CorpNo_`, `SupCorpNo_`, `SupPart_`)
);

create table if not exists `partsupplyb` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `TBNo_` varchar(20) not null default '',
  `It_` int not null default 0,
  `PartCode_` varchar(18) not null default '',
  `Desc_` varchar(255) not null default '',
  `Spec_` varchar(255) not null default '',
  `Unit_` varchar(30) not null default '',
  `OriUP_` double not null default 0,
  `ExUP_` double not null default 0,
  `Final_` tinyint(1) not null default 0,
  `Remark_` varchar(255) not null default '',
  `BoxUnit_` varchar(30) not null default '',
  `BoxNum_` double not null default 0,
  `BoxExUP_` double not null default 0,
  `BoxOriUP_` double not null default 0,
  `TaxUP_` double not null default 0,
  `MinNum_` double not null default 0,
  `MaxNum_` double not null default 0,
  primary key (`UID_`),
  key `ix_tbno` (`CorpNo_`, `TBNo_`, `It_`)
);

create table if not exists `partsupplyh` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `TB_` varchar(4) not null default '',
  `TBNo_` varchar(20) not null default '',
  `TBDate_` date null,
  `SupCode_` varchar(10) not null default '',
  `EndDate_` date null,
  `ManageNo_` varchar(30) not null default '',
  `Remark_` varchar(255) not null default '',
  `Status_` int not null default 0,
  `Final_` tinyint(1) not null default 0,
  `CurrencyCode_` varchar(10) not null default '',
  `CurrencyRate_` double not null default 1,
  `TaxType_` int not null default 0,
  `TaxRate_` double not null default 0,
  `ProcCode_` varchar(30) not null default '',
  `IsContract_` tinyint(1) not null default 0,
  `ContractAmount_` double not null default 0,
  `PrintTimes_` int not null default 0,
  `AppUser_` varchar(10) not null default '',
  `AppDate_` datetime null,
  `UpdateUser_` varchar(10) not null default '',
  `UpdateDate_` datetime null,
  primary key (`UID_`),
  key `ix_tbno` (`CorpNo_`, `TBNo_`)
);

create table if not exists `workplan` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `TBNo_` varchar(20) not null default '',
  `OrdNo_` varchar(20) not null default '',
  `OrdIt_` int not null default 0,
  primary key (`UID_`)
);

create table if not exists `cussharebrand` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `Brand_` varchar(100) not null default '',
  `CusCode_` varchar(30) not null default '',
  `LinkCard_` varchar(40) not null default '',
  `UpdateKey_` varchar(40) not null default '',
  `AppUser_` varchar(30) not null default '',
  `AppDate_` datetime,
  `UpdateUser_` varchar(30) not null default '',
  `UpdateDate_` datetime,
  primary key (`UID_`)
);

create table if not exists `shoppingcart` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `UserCode_` varchar(30) not null default '',
  `PartCode_` varchar(30) not null default '',
  `Desc_` varchar(100) not null default '',
  `Spec_` varchar(100) not null default '',
  `Unit_` varchar(10) not null default '',
  `Num_` decimal(18,4) not null default 0,
  `SpareNum_` decimal(18,4) not null default 0,
  `GoodUP_` decimal(18,4) not null default 0,
  `Discount_` decimal(18,4) not null default 1,
  `OriUP_` decimal(18,4) not null default 0,
  `OriAmount_` decimal(18,4) not null default 0,
  `UPControl_` int not null default 0,
  `Remark_` varchar(255) not null default '',
  `CWCode_` varchar(30) not null default '',
  `CurStock_` decimal(18,4) not null default 0,
  `Unit1_` varchar(10) not null default '',
  `Rate1_` decimal(18,4) not null default 0,
  `Num1_` decimal(18,4) not null default 0,
  `SPNo_` varchar(30) not null default '',
  `BoxSales_` tinyint(1) not null default 0,
  primary key (`UID_`)
);

create table if not exists `part_gre` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `SupCode_` varchar(30) not null default '',
  `SupCorpNo_` varchar(10) not null default '',
  `PartCode_` varchar(30) not null default '',
  `SupPart_` varchar(30) not null default '',
  primary key (`UID_`)
);

create table if not exists `scmsupbrand` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `BrandCorpNo_` varchar(10) not null default '',
  `Brand_` varchar(100) not null default '',
  `PYCode_` varchar(100) not null default '',
  `Public_` int not null default 0,
  `ShareMode_` int not null default 0,
  `Disable_` tinyint(1) not null default 0,
  `StockShare_` tinyint(1) not null default 0,
  `It_` int not null default 0,
  `BrandLogo_` varchar(255) not null default '',
  `Remark_` varchar(255) not null default '',
  `UpdateKey_` varchar(40) not null default '',
  `AppUser_` varchar(30) not null default '',
  `AppDate_` datetime,
  `UpdateUser_` varchar(30) not null default '',
  `UpdateDate_` datetime,
  primary key (`UID_`)
);

create table if not exists `duplicateproduct` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `DisablePartCode_` varchar(30) not null default '',
  `PartCode_` varchar(30) not null default '',
  `AppUser_` varchar(30) not null default '',
  `AppDate_` datetime,
  `UpdateKey_` varchar(40) not null default '',
  primary key (`UID_`)
);

create table if not exists `partwithoutscan` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `TBNo_` varchar(20) not null default '',
  `It_` int not null default 0,
  `PartCode_` varchar(30) not null default '',
  primary key (`UID_`)
);

create table if not exists `scanbcb` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `TBNo_` varchar(20) not null default '',
  `It_` int not null default 0,
  `PartCode_` varchar(30) not null default '',
  primary key (`UID_`)
);

create table if not exists `tranb2b` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `TBNo_` varchar(20) not null default '',
  `It_` int not null default 0,
  `PartCode_` varchar(30) not null default '',
  `Desc_` varchar(255) not null default '',
  `Spec_` varchar(255) not null default '',
  `Unit_` varchar(30) not null default '',
  `Num_` double not null default 0,
  `SpareNum_` double not null default 0,
  `OriUP_` double not null default 0,
  `OriAmount_` double not null default 0,
  `Final_` tinyint(1) not null default 0,
  primary key (`UID_`)
);

create table if not exists `tranb3b` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `TBNo_` varchar(20) not null default '',
  `It_` int not null default 0,
  `PartCode_` varchar(30) not null default '',
  primary key (`UID_`)
);

create table if not exists `tranhae` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `TBNo_` varchar(20) not null default '',
  `It_` int not null default 0,
  `PartCode_` varchar(30) not null default '',
  primary key (`UID_`)
);

create table if not exists `trand2b` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `TBNo_` varchar(20) not null default '',
  `It_` int not null default 0,
  `PartCode_` varchar(30) not null default '',
  primary key (`UID_`)
);

create table if not exists `trandeb` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `TBNo_` varchar(20) not null default '',
  `It_` int not null default 0,
  `PartCode_` varchar(30) not null default '',
  `Num_` decimal(18,4) not null default 0,
  `SpareNum_` decimal(18,4) not null default 0,
  `GoodUP_` decimal(18,6) not null default 0,
  `Discount_` decimal(18,4) not null default 1,
  `OriUP_` decimal(18,6) not null default 0,
  `OriAmount_` decimal(18,4) not null default 0,
  `BoxSales_` bit(1) not null default 0,
  `Final_` bit(1) not null default 0,
  `Remark_` varchar(255) not null default '',
  `SPNo_` varchar(20) not null default '',
  `EntrustCode_` varchar(20) not null default '',
  `CouponCode_` varchar(30) not null default '',
  `CouponIt_` int not null default 0,
  `CusPurNo_` varchar(20) not null default '',
  `CusPurIt_` int not null default 0,
  `SupBCNo_` varchar(20) not null default '',
  `SupBCIt_` int not null default 0,
  primary key (`UID_`)
);

create table if not exists `prodayb` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `TBNo_` varchar(20) not null default '',
  `It_` int not null default 0,
  `PartCode_` varchar(30) not null default '',
  `ProcCode_` varchar(10) not null default '',
  `OriUP_` decimal(18,6) not null default 0,
  `Final_` bit(1) not null default 0,
  primary key (`UID_`)
);

create table if not exists `ordsupplyb` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `TBNo_` varchar(20) not null default '',
  `It_` int not null default 0,
  `PartCode_` varchar(30) not null default '',
  `Desc_` varchar(255) not null default '',
  `Spec_` varchar(255) not null default '',
  `Unit_` varchar(30) not null default '',
  `BoxUnit_` varchar(30) not null default '',
  `BoxNum_` double not null default 0,
  `ExUP_` double not null default 0,
  `BoxExUP_` double not null default 0,
  `OriUP_` double not null default 0,
  `BoxOriUP_` double not null default 0,
  `MinNum_` double not null default 0,
  `MaxNum_` double not null default 0,
  `DeliveryTime_` varchar(30) not null default '',
  `Final_` tinyint(1) not null default 0,
  `Remark_` varchar(255) not null default '',
  primary key (`UID_`)
);

create table if not exists `procdeputeb` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `TBNo_` varchar(20) not null default '',
  `It_` int not null default 0,
  `PartCode_` varchar(30) not null default '',
  `OriUP_` decimal(18,6) not null default 0,
  primary key (`UID_`)
);

create table if not exists `stepdeputeb` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `TBNo_` varchar(20) not null default '',
  `It_` int not null default 0,
  `PartCode_` varchar(30) not null default '',
  primary key (`UID_`)
);

create table if not exists `scmnetaccredit` (
  `UID_` bigint not null auto_increment,
  `SupCode_` varchar(10) not null default '',
  `CusCode_` varchar(10) not null default '',
  `DownCusCode_` varchar(30) not null default '',
  `Final_` tinyint(1) not null default 0,
  primary key (`UID_`)
);

create table if not exists `ordsupplyh` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `TB_` varchar(4) not null default '',
  `TBNo_` varchar(20) not null default '',
  `TBDate_` date null,
  `CusCode_` varchar(10) not null default '',
  `ManageNo_` varchar(30) not null default '',
  `Remark_` varchar(255) not null default '',
  `Status_` int not null default 0,
  `Final_` tinyint(1) not null default 0,
  `EndDate_` date null,
  `CurrencyCode_` varchar(10) not null default '',
  `CurrencyRate_` double not null default 1,
  `IsContract_` tinyint(1) not null default 0,
  `ContractAmount_` double not null default 0,
  `PrintTimes_` int not null default 0,
  `AppUser_` varchar(10) not null default '',
  `AppDate_` datetime null,
  `UpdateUser_` varchar(10) not null default '',
  `UpdateDate_` datetime null,
  primary key (`UID_`),
  key `ix_tbno` (`CorpNo_`, `TBNo_`)
);

create table if not exists `part_eshop` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `PartCode_` varchar(30) not null default '',
  `Status_` int not null default 0,
  `EshopType_` int not null default 0,
  `EshopName_` varchar(30) not null default '',
  `EshopPartUrl_` varchar(500) not null default '',
  `AppUser_` varchar(30) not null default '',
  `AppDate_` datetime,
  `UpdateUser_` varchar(30) not null default '',
  `UpdateDate_` datetime,
  primary key (`UID_`)
);

create table if not exists `salespromotionh` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `TB_` varchar(4) not null default '',
  `TBNo_` varchar(20) not null default '',
  `ManageNo_` varchar(30) not null default '',
  `Subject_` varchar(255) not null default '',
  `BeginDate_` date null,
  `EndDate_` date null,
  `SPType_` int not null default 0,
  `PriceType_` int not null default 0,
  `Status_` int not null default 0,
  `Final_` tinyint(1) not null default 0,
  `Remark_` varchar(255) not null default '',
  `AppUser_` varchar(10) not null default '',
  `AppDate_` datetime null,
  `UpdateUser_` varchar(10) not null default '',
  `UpdateDate_` datetime null,
  primary key (`UID_`),
  key `ix_tbno` (`CorpNo_`, `TBNo_`)
);

create table if not exists `salespromotionb` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `TBNo_` varchar(20) not null default '',
  `It_` int not null default 0,
  `PartCode_` varchar(30) not null default '',
  `GoodUP_` double not null default 0,
  `Discount_` double not null default 0,
  `OriUP_` double not null default 0,
  `Num_` double not null default 0,
  `IsSpare_` tinyint(1) not null default 0,
  `Final_` tinyint(1) not null default 0,
  `Remark_` varchar(255) not null default '',
  primary key (`UID_`),
  key `ix_tbno` (`CorpNo_`, `TBNo_`, `It_`)
);

create table if not exists `arapamount` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10),
  `ObjCode_` varchar(30),
  `YM_` int,
  `TB_` varchar(10),
  `EndAmount_` decimal(18,4),
  primary key (`UID_`)
);

create table if not exists `sup_bank_info` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10),
  `SupCode_` varchar(30),
  `It_` int,
  `Code_` varchar(30),
  `Name_` varchar(100),
  `AccountBank_` varchar(100),
  `AccountNo_` varchar(100),
  `Remark_` varchar(255),
  `AppUser_` varchar(30),
  `AppDate_` datetime,
  `UpdateUser_` varchar(30),
  `UpdateDate_` datetime,
  primary key (`UID_`)
);

create table if not exists `t_enterprise_address_book` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10),
  `source_type_` int,
  `source_uid_` varchar(30),
  `corp_code_` varchar(30),
  `corp_name_` varchar(100),
  `address_` varchar(255),
  `contact_` varchar(100),
  `phone_` varchar(30),
  `update_user_` varchar(30),
  `update_time_` datetime,
  primary key (`UID_`)
);

-- Seed: the corp 000000 (in the industry 制造业普及版, seeded below) and its administrator, who holds every permission.
insert into s_ourinfo (CorpNo_, Status_, Name_, ShortName_, Industry_)
select '000000', 1, '示范公司', '示范公司', '制造业普及版' from dual where not exists (select 1 from s_ourinfo where CorpNo_ = '000000');
insert into s_userinfo (CorpNo_, Code_, Name_, Enabled_, Permissions_)
select '000000', 'admin', '管理员', 1, '*' from dual where not exists (select 1 from s_userinfo where CorpNo_ = '000000' and Code_ = 'admin');
-- Seed for adding suppliers: the finance start month, the category roots (those TAppObjType makes for an empty corp,
-- among them the supplier root 1002), and the industry an upstream corp gets.
insert ignore into s_corp_option (CorpNo_, Code_, Value_) values ('000000', 'AccInitYearMonth', date_format(curdate(), '%Y%m'));
insert into objtype (CorpNo_, Code_, PCode_, Level_, Name_, Children_)
select '000000', r.Code_, '', 0, r.Name_, 0 from (select '1001' Code_, '所有客户' Name_ union all select '1002', '所有供应商'
    union all select '1003', '所有商品' union all select '1004', '所有帐户' union all select '1005', '所有部门') r
where not exists (select 1 from objtype o where o.CorpNo_ = '000000' and o.Code_ = r.Code_);
insert into s_industry (Code_, Name_)
select 'ZZ003', '制造业普及版' from dual where not exists (select 1 from s_industry where Name_ = '制造业普及版');

create table if not exists `apcashh` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `TB_` varchar(4) not null default '',
  `BankName_` varchar(100) not null default '',
  `TBNo_` varchar(20) not null default '',
  `TBDate_` date null,
  `OriAmount_` decimal(18,4) not null default 0,
  `Status_` int not null default 0,
  `Final_` bit(1) not null default 0,
  `AppUser_` varchar(10) not null default '',
  `AppDate_` datetime null,
  `UpdateUser_` varchar(10) not null default '',
  `UpdateDate_` datetime null,
  primary key (`UID_`)
);

create table if not exists `reportmsg` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `Class_` varchar(50) not null default '',
  `Data_` text,
  `ReportType_` int not null default 0,
  `Sort_` int not null default 0,
  `AppUser_` varchar(10) not null default '',
  `AppDate_` datetime null,
  primary key (`UID_`)
);

create table if not exists `tranxjh` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `TBNo_` varchar(20) not null default '',
  `SupCode_` varchar(255) not null default '',
  primary key (`UID_`)
);

create table if not exists `tranxjb` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `TBNo_` varchar(20) not null default '',
  `It_` int not null default 0,
  `PartCode_` varchar(30) not null default '',
  `Desc_` varchar(255) not null default '',
  `Spec_` varchar(255) not null default '',
  `Unit_` varchar(10) not null default '',
  `Num_` decimal(18,4) not null default 0,
  primary key (`UID_`)
);

create table if not exists `supxjinfo` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `SupCode_` varchar(10) not null default '',
  `TBNo_` varchar(20) not null default '',
  `It_` int not null default 0,
  `PartCode_` varchar(30) not null default '',
  `Desc_` varchar(255) not null default '',
  `Spec_` varchar(255) not null default '',
  `Unit_` varchar(10) not null default '',
  `Num_` decimal(18,4) not null default 0,
  `OriUP_` decimal(18,6) not null default 0,
  `Remark_` varchar(255) not null default '',
  `SupFinal_` bit(1) not null default 0,
  `Status_` int not null default 0,
  primary key (`UID_`)
);

create table if not exists `t_entrust_partstock` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) not null default '',
  `code_` varchar(30) not null default '',
  `stock_` decimal(18,4) not null default 0,
  primary key (`UID_`)
);

create table if not exists `p_owner_info` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) not null default '',
  `cus_code_` varchar(10) not null default '',
  `owner_name_` varchar(50) not null default '',
  `owner_user_code_` varchar(10) not null default '',
  primary key (`UID_`)
);

create table if not exists `prodayh` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `TBNo_` varchar(20) not null default '',
  `TB_` varchar(4) not null default '',
  `TBDate_` date null,
  `Status_` int not null default 0,
  `AppUser_` varchar(10) not null default '',
  primary key (`UID_`)
);

create table if not exists `procdeputeh` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `TBNo_` varchar(20) not null default '',
  `TBDate_` date null,
  `ProcCode_` varchar(10) not null default '',
  `Final_` bit(1) not null default 0,
  primary key (`UID_`)
);

create table if not exists `bankamount` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `YM_` varchar(6) not null default '',
  `BankCode_` varchar(50) not null default '',
  `InitAmount_` decimal(18,4) not null default 0,
  `InAmount_` decimal(18,4) not null default 0,
  `OutAmount_` decimal(18,4) not null default 0,
  `EndAmount_` decimal(18,4) not null default 0,
  primary key (`UID_`)
);

create table if not exists `discountreason` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `Subject_` varchar(50) not null default '',
  `AppUser_` varchar(10) not null default '',
  `AppDate_` datetime null,
  primary key (`UID_`)
);

create table if not exists `t_make_calendar` (
  `UID_` bigint not null auto_increment,
  `corp_no_` varchar(10) not null default '',
  `date_` date null,
  `dept_code_` varchar(10) not null default '',
  `parent_dept_` varchar(10) not null default '',
  `coefficient_` decimal(18,4) not null default 0,
  `work_times_` int not null default 0,
  primary key (`UID_`)
);

create table if not exists `arcashh` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `TB_` varchar(4) not null default '',
  `TBNo_` varchar(20) not null default '',
  `TBDate_` date null,
  `BankName_` varchar(100) not null default '',
  `OriAmount_` decimal(18,4) not null default 0,
  `Status_` int not null default 0,
  `AppUser_` varchar(10) not null default '',
  `AppDate_` datetime null,
  primary key (`UID_`)
);

create table if not exists `t_invoice_h` (
  `UID_` bigint not null auto_increment,
  `CorpNo_` varchar(10) not null default '',
  `TB_` varchar(4) not null default '',
  `TBNo_` varchar(20) not null default '',
  `TBDate_` date null,
  `Status_` int not null default 0,
  `Remark_` varchar(255) not null default '',
  `AppUser_` varchar(10) not null default '',
  `AppDate_` datetime null,
  `UpdateUser_` varchar(10) not null default '',
  `UpdateDate_` datetime null,
  primary key (`UID_`)
);
