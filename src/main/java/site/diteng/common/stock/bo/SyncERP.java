package site.diteng.common.stock.bo;

public class SyncERP {
}
