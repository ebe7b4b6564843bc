package site.diteng.common.my.other;

public class CardGroup {
}
