package site.diteng.common.trade.other;

public class ChildProductCost {
}
