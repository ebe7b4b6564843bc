/*
 * Queues a general-level message to the handle's current user. The report class's Description
 * annotation supplies the subject and the given HTML text supplies the content.
 */
package com.sytenix.pur.task;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.message.MessageLevel;

import org.springframework.context.annotation.Description;

import site.diteng.common.admin.task.TaskReport;
import site.diteng.common.my.queue.QueueSendMessage;

public class TaskReportUtils {

  public static void sendMail(TaskReport self, IHandle handle, String content) {
    Description annotation = self.getClass().getAnnotation(Description.class);
    // A report class without Description has no subject, so sending is refused.
    if (annotation == null)
      throw new RuntimeException(Lang.as("Subject 不允许为空！"));

    // 创建消息体
    DataRow data = new DataRow();
    data.setValue("CorpNo_", handle.getCorpNo());
    data.setValue("UserCode_", handle.getUserCode());
    data.setValue("Level_", MessageLevel.General);
    data.setValue("Process_", 0);
    data.setValue("Subject_", annotation.value());
    data.setValue("Content_", content);
    data.setValue("Sound_", "");

    // 写入队列消息
    QueueSendMessage queue = SpringBean.get(QueueSendMessage.class);
    queue.execute(handle, data, null);
  }

}
