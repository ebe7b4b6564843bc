package site.diteng.common.make.utils;

public class ManufactureTools {
}
