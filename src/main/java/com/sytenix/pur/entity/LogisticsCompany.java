/*
 * Lists courier carriers, each paired with a display label that getLogic returns. Code should use
 * the constant names, such as SF, as identifiers and the labels only for display text. main prints
 * a constant's name.
 */
package com.sytenix.pur.entity;

/**
 * 物流公司类型
 */
public enum LogisticsCompany {
    /**
     * 顺丰
     */
    SF("顺丰"),

    /**
     * 韵达
     */
    YUNDA("韵达"),

    /**
     * 中通
     */
    ZTO("中通"),
    /**
     * 圆通
     */
    YTO("圆通"),
    /**
     * 申通
     */
    STO("申通"),
    /**
     * 百世汇通
     */
    HTKY("百世汇通"),
    /**
     * EMS快递
     */
    EMS("标准快递"),
    /**
     * 邮政小包
     */
    POSTB("邮政小包"),
    /**
     * 经济快递
     */
    EYB("经济快件"),
    /**
     * 宅急送
     */
    ZJS("宅急送"),
    /**
     * 优速快递
     */
    UC("优速"),
    /**
     * 天天快递
     */
    TTKDEX("天天快递"),
    /**
     * 全峰快递
     */
    QFKD("全峰"),
    /**
     * 快捷快递
     */
    FAST("快捷"),

    GTO("国通"),

    // 京东
    JD("京东配送"),

    DD("当当宅配"),
    /**
     * 亚马逊物流
     */
    AMAZON("亚马逊物流"),

    OTHER("其他");

    /**
     * Set only by the constructor. No setter exists, so each label stays fixed for the constant.
     */
    private String logic;

    private LogisticsCompany(String logic) {
        this.logic = logic;
    }

    public String getLogic() {
        return logic;
    }

    /**
     * Prints "SF", the constant's name, not its label.
     */
    public static void main(String[] args) {
        System.out.println(LogisticsCompany.SF.name());
    }
}
