package site.diteng.common.admin.services;

public class SvrApplyLink {
}
