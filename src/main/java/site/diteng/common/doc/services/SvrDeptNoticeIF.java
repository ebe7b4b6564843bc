package site.diteng.common.doc.services;

public class SvrDeptNoticeIF {
}
