/*
 * Carries one product's display values in a plain mutable bean, with no persistence annotations,
 * no validation and no logic beyond getters and setters. Values such as goodUP, listup, oriup,
 * outup2, stock and boxNum are kept as String, so any parsing or formatting happens outside. Flags
 * are primitive boolean and the two int fields are primitive too, so a new instance starts at
 * false and 0.
 */
package site.diteng.common.pdm.entity;

// 商品简要信息（商品目录显示用）
public class EasyDetail_Recoder {
    /**
     * classify and outUpLevel are primitive int. An unset value reads as 0 and cannot be told
     * apart from a real 0.
     */
    private int classify;
    /**
     * Every boolean field here is primitive and defaults to false. Unlike the entities' Boolean
     * fields, there is no null state meaning "not set".
     */
    private boolean collate;
    /**
     * Each String field is null until set, and its getter returns null rather than an empty
     * string.
     */
    private String desc;
    private String goodUP;
    private String imgUrl;
    private String listup;
    private String oriup;
    private String partCode;
    private String readmeurl;
    private String spec;
    private String stock;
    private String unit;
    private boolean classic;
    private boolean heatSale;
    private boolean lowerShelf;
    private boolean newProductImg;
    private boolean sales;
    private boolean specialOffer;
    private String boxNum;
    private String brand;
    private String class1;
    private String class2;
    private String class3;
    private int outUpLevel;
    private String outup2;
    private boolean promotion;
    private String unit1;

    public int getClassify() {
        return classify;
    }

    public void setClassify(int classify) {
        this.classify = classify;
    }

    /**
     * This boolean getter uses the get prefix where the others use is. JavaBeans accepts both for
     * a boolean, so bean tools still see a property named collate.
     */
    public boolean getCollate() {
        return collate;
    }

    public void setCollate(boolean collate) {
        this.collate = collate;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getGoodUP() {
        return goodUP;
    }

    public void setGoodUP(String goodUP) {
        this.goodUP = goodUP;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getListup() {
        return listup;
    }

    public void setListup(String listup) {
        this.listup = listup;
    }

    public String getOriup() {
        return oriup;
    }

    public void setOriup(String oriup) {
        this.oriup = oriup;
    }

    public String getPartCode() {
        return partCode;
    }

    public void setPartCode(String partCode) {
        this.partCode = partCode;
    }

    public String getReadmeurl() {
        return readmeurl;
    }

    public void setReadmeurl(String readmeurl) {
        this.readmeurl = readmeurl;
    }

    public String getSpec() {
        return spec;
    }

    public void setSpec(String spec) {
        this.spec = spec;
    }

    public String getStock() {
        return stock;
    }

    public void setStock(String stock) {
        this.stock = stock;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * The boolean getters from here on use the is prefix, so bean tools expose them as classic,
     * heatSale, lowerShelf, newProductImg, sales and specialOffer.
     */
    public boolean isClassic() {
        return classic;
    }

    public void setClassic(boolean classic) {
        this.classic = classic;
    }

    public boolean isHeatSale() {
        return heatSale;
    }

    public void setHeatSale(boolean heatSale) {
        this.heatSale = heatSale;
    }

    public boolean isLowerShelf() {
        return lowerShelf;
    }

    public void setLowerShelf(boolean lowerShelf) {
        this.lowerShelf = lowerShelf;
    }

    public boolean isNewProductImg() {
        return newProductImg;
    }

    public void setNewProductImg(boolean newProductImg) {
        this.newProductImg = newProductImg;
    }

    public boolean isSales() {
        return sales;
    }

    public void setSales(boolean sales) {
        this.sales = sales;
    }

    public boolean isSpecialOffer() {
        return specialOffer;
    }

    public void setSpecialOffer(boolean specialOffer) {
        this.specialOffer = specialOffer;
    }

    public String getBoxNum() {
        return boxNum;
    }

    public void setBoxNum(String boxNum) {
        this.boxNum = boxNum;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    /**
     * class1, class2 and class3 are independent strings. Nothing here keeps them consistent with
     * each other or with classify.
     */
    public String getClass1() {
        return class1;
    }

    public void setClass1(String class1) {
        this.class1 = class1;
    }

    public String getClass2() {
        return class2;
    }

    public void setClass2(String class2) {
        this.class2 = class2;
    }

    public String getClass3() {
        return class3;
    }

    public void setClass3(String class3) {
        this.class3 = class3;
    }

    public int getOutUpLevel() {
        return outUpLevel;
    }

    /**
     * Accepts any int, including negatives, because no range is enforced.
     */
    public void setOutUpLevel(int outUpLevel) {
        this.outUpLevel = outUpLevel;
    }

    public String getOutup2() {
        return outup2;
    }

    public void setOutup2(String outup2) {
        this.outup2 = outup2;
    }

    public boolean isPromotion() {
        return promotion;
    }

    public void setPromotion(boolean promotion) {
        this.promotion = promotion;
    }

    public String getUnit1() {
        return unit1;
    }

    /**
     * unit and unit1 are stored separately, and setting one leaves the other unchanged.
     */
    public void setUnit1(String unit1) {
        this.unit1 = unit1;
    }
}
