package site.diteng.common.admin.other;

public class OurInfoAgent {
}
