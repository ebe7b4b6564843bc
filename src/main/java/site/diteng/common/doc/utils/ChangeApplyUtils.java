package site.diteng.common.doc.utils;

public class ChangeApplyUtils {
}
