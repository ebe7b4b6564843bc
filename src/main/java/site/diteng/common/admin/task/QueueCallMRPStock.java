package site.diteng.common.admin.task;

public class QueueCallMRPStock {
}
