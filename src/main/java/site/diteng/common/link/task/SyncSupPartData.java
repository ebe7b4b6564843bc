package site.diteng.common.link.task;

public class SyncSupPartData {
}
