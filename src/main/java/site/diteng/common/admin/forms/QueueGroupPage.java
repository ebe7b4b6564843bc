/*
 * Writes one line into the given page with the group's project, total, done and failed counts,
 * then returns that same page for the caller to send.
 */
package site.diteng.common.admin.forms;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.Lang;
import cn.cerc.db.queue.sqlmq.SqlmqGroupData;
import cn.cerc.mis.core.IPage;
import cn.cerc.ui.vcl.UIText;
import site.diteng.common.my.forms.ui.UICustomPage;

// Progress of a queued job group shown on the page (reloads every 5 seconds while running).
@Component
public class QueueGroupPage {

    public IPage execute(UICustomPage page, SqlmqGroupData group) {
        int done = group.getDoneNum();
        new UIText(page.getContent()).setText(String.format(Lang.as("%s：共 %d 项，已完成 %d 项，失败 %d 项"),
                group.getProject(), group.getTotal(), done, group.getFailNum()));
        // Only the done count is compared with the total, so reloading stops once done reaches the
        // total, whatever the failed count.
        if (done < group.getTotal())
            page.addScriptCode(html -> html.println("setTimeout(function() { location.reload(); }, 5000);"));
        return page;
    }
}
