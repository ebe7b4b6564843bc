package site.diteng.common.pdm.utils;

public class PdmTools {
}
