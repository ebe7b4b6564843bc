package site.diteng.common.crm.services;

public class TAppCusShareBrand {
}
