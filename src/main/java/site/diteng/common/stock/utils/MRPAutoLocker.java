package site.diteng.common.stock.utils;

public class MRPAutoLocker {
}
