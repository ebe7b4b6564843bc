/*
 * Schedules a daily pass, on one daemon thread, over every corp that has an enabled user. Each
 * corp gets its own session under its smallest enabled user code, and run then invokes every
 * TaskReport bean and every IReportService bean in that session. A successful, non-empty
 * IReportService result is sent on as a general message through QueueSendMessage; TaskReport
 * results are discarded. Errors are logged per bean, so one failing report does not stop the
 * others.
 */
package site.diteng.common.admin.task;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.AppSession;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.message.MessageLevel;
import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import site.diteng.common.my.queue.QueueSendMessage;
import site.diteng.common.pur.report.IReportService;

// 每天在设定 task.report.hour 点（默认 8，-1 为不运行）为每个帐套运行 TaskReport 与 IReportService；runAll 可手动运行
@Component
public class ReportRunner {
    private static final Logger log = LoggerFactory.getLogger(ReportRunner.class);
    private ScheduledExecutorService timer;

    @PostConstruct
    public void start() {
        // A non-numeric setting makes parseInt throw during bean start-up, and a value above 23
        // makes withHour throw DateTimeException.
        int hour = Integer.parseInt(ServerConfig.get("task.report.hour", "8"));
        if (hour < 0)
            return;
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime next = now.withHour(hour).withMinute(0).withSecond(0).withNano(0);
        // If the hour has already passed today, the first run moves to tomorrow: at 09:30 with
        // hour 8, next is 08:00 the next day and the delay is 22.5 hours. isAfter is strict, so
        // starting at exactly 08:00 also moves the run a day.
        if (!next.isAfter(now))
            next = next.plusDays(1);
        // A daemon thread, so a pending schedule does not keep the JVM alive.
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "report-runner");
            t.setDaemon(true);
            return t;
        });
        // The period is a fixed 24 hours in milliseconds counted from the first run, so it does
        // not follow wall-clock shifts. A pass that runs long delays the next pass rather than
        // overlapping it.
        timer.scheduleAtFixedRate(this::runAll, Duration.between(now, next).toMillis(), TimeUnit.DAYS.toMillis(1),
                TimeUnit.MILLISECONDS);
    }

    @PreDestroy
    public void stop() {
        // timer is null when start returned early for a negative hour; shutdownNow interrupts a
        // pass that is in progress.
        if (timer != null)
            timer.shutdownNow();
    }

    // 各帐套以其第一位启用用户的身份运行
    public void runAll() {
        // The catch keeps the scheduled task repeating, since a ScheduledExecutorService stops
        // rescheduling a task that throws. Because the catch sits outside the loop, an exception
        // outside run, such as one opening a corp session, skips the remaining corps for this
        // pass.
        try (AppSession sys = new AppSession()) {
            MysqlQuery users = new MysqlQuery(new Handle(sys));
            // One row per corp, with min(Code_) choosing the smallest enabled user code by the
            // column's ordering.
            users.add("select CorpNo_,min(Code_) as Code_ from %s where Enabled_=1 group by CorpNo_", "s_userinfo");
            users.openReadonly();
            while (users.fetch()) {
                // Each corp's session is closed before the next corp starts.
                try (AppSession session = new AppSession(users.getString("CorpNo_"), users.getString("Code_"), "")) {
                    run(new Handle(session));
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    public void run(IHandle handle) {
        // Bean names come from the Spring context and each bean is fetched with this corp's
        // handle; the returned DataSet is ignored.
        for (String name : Application.getContext().getBeanNamesForType(TaskReport.class)) {
            try {
                ((TaskReport) Application.getBean(handle, name)).execute(handle, new DataRow());
            } catch (Exception e) {
                // Only the message is logged, without the stack trace, unlike the log in runAll.
                log.error("{}: {}", name, e.getMessage());
            }
        }
        for (String name : Application.getContext().getBeanNamesForType(IReportService.class)) {
            try {
                IReportService report = (IReportService) Application.getBean(handle, name);
                DataSet out = report.execute(handle, new DataSet());
                // A message is queued only when the report returned a DataSet that is ok and has
                // at least one row. The whole DataSet goes out as JSON under the report's title,
                // addressed to the corp's run-as user.
                if (out != null && out.isOk() && !out.eof())
                    Application.getBean(QueueSendMessage.class).execute(handle,
                            DataRow.of("CorpNo_", handle.getCorpNo(), "UserCode_", handle.getUserCode(), "Level_",
                                    MessageLevel.General, "Process_", 0, "Subject_", report.title(), "Content_",
                                    out.json(), "Sound_", ""), null);
            } catch (Exception e) {
                log.error("{}: {}", name, e.getMessage());
            }
        }
    }
}
