/*
 * Queue consumer for AsyncServiceData messages: it runs the payload against the handle and returns
 * the boolean that the payload's run gives as the result.
 */
package site.diteng.common.admin.task;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.queue.AbstractObjectQueue;
import cn.cerc.mis.queue.AsyncServiceData;

// 异步调用服务
@Component
public class QueueCallRequest extends AbstractObjectQueue<AsyncServiceData> {
    @Override
    public boolean execute(IHandle handle, AsyncServiceData data, MessageProps props) {
        return data.run(handle);
    }
}
