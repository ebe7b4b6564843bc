/*
 * execute resolves the supplier's linked account, collects every PartInfo code of the requested
 * brand in that account, and hands them with the supplier code to ApiPartInfo.AppendFromSup. It
 * returns true only when that call reports ok. A failed result or any exception becomes the
 * message sent to the handle's user, and false is returned.
 */
package site.diteng.common.link.task;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.queue.AbstractObjectQueue;
import site.diteng.common.crm.entity.MySupCorpInfo;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.trade.api.ApiPartInfo;

// 把上游供应商帐套中该品牌的商品加入本帐套（ApiPartInfo.AppendFromSup）；失败时发消息告知用户
@Component
public class QueueSyncSupPart extends AbstractObjectQueue<SyncSupPartData> {
    @Override
    public boolean execute(IHandle handle, SyncSupPartData data, MessageProps props) {
        String message;
        try {
            // Throws when the supplier is unknown or has no linked account; the catch below turns
            // that into the notice text.
            String supCorpNo = MySupCorpInfo.getSupCorpNo(handle, handle.getCorpNo(), data.getSupCode());
            MysqlQuery parts = new MysqlQuery(handle);
            parts.add("select Code_ from %s", "PartInfo");
            parts.addWhere().eq("CorpNo_", supCorpNo).eq("Brand_", data.getBrand()).build();
            parts.openReadonly();
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("SupCode_", data.getSupCode());
            // Each part becomes one body row holding only Code_. A brand with no parts still sends
            // an empty body.
            while (parts.fetch())
                dataIn.append().setValue("Code_", parts.getString("Code_"));
            DataSet dataOut = SpringBean.get(ApiPartInfo.class).AppendFromSup(handle, dataIn);
            if (dataOut.isOk())
                return true;
            message = dataOut.message();
        } catch (Exception e) {
            message = e.getMessage();
        }
        new MVDefaultSender(handle.getUserCode(), Lang.as("同步上游商品"),
                String.format(Lang.as("品牌 %s 加入我的库存失败：%s"), data.getBrand(), message)).send(handle);
        return false;
    }
}
