package site.diteng.common.stock.utils;

// MRP 自动回算的锁（其类名作为 Locker 的分组）
public class MRPAutoLocker {
}
