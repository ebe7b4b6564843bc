// Stand-in for the outside framework cn.cerc.*: progress of a running message group.
package cn.cerc.db.queue.sqlmq;

public class SqlmqGroupData {
    private final String project;
    private final int total;
    private int doneNum;
    private int failNum;

    public SqlmqGroupData(String project, int total) {
        this.project = project;
        this.total = total;
    }

    public synchronized void done(boolean ok) {
        doneNum++;
        if (!ok)
            failNum++;
    }

    public String getProject() {
        return project;
    }

    public int getTotal() {
        return total;
    }

    public synchronized int getDoneNum() {
        return doneNum;
    }

    public synchronized int getFailNum() {
        return failNum;
    }
}
