package site.diteng.trade.api;

// 品牌资料接口（TAppBrandInfo）
public interface ApiBrandInfo {
}
