// Stand-in for the outside framework cn.cerc.*: the message groups still running in this process, by project name.
package cn.cerc.db.queue.sqlmq;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class SqlmqContainer {
    private static final Map<String, SqlmqGroupData> running = new ConcurrentHashMap<>();

    public static SqlmqGroupData register(String project, int total) {
        SqlmqGroupData data = new SqlmqGroupData(project, total);
        running.put(project, data);
        return data;
    }

    public static void finish(SqlmqGroupData data) {
        running.remove(data.getProject(), data);
    }

    public Optional<SqlmqGroupData> inProgress(String project) {
        return Optional.ofNullable(running.get(project));
    }
}
