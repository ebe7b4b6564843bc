package site.diteng.common.admin.other;

public class PushMallB2C {
}
