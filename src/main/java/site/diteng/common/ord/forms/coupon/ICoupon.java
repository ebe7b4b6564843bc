package site.diteng.common.ord.forms.coupon;

public interface ICoupon {
}
