package site.diteng.common.pur.utils;

public class CollectorUtils {
}
