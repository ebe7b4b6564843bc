package site.diteng.common.link.task;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.queue.AbstractObjectQueue;
import site.diteng.common.crm.entity.MySupCorpInfo;
import site.diteng.trade.api.ApiPartInfo;

// 把上游供应商帐套中该品牌的商品加入本帐套（ApiPartInfo.AppendFromSup）
@Component
public class QueueSyncSupPart extends AbstractObjectQueue<SyncSupPartData> {
    @Override
    public boolean execute(IHandle handle, SyncSupPartData data, MessageProps props) {
        try {
            String supCorpNo = MySupCorpInfo.getSupCorpNo(handle, handle.getCorpNo(), data.getSupCode());
            MysqlQuery parts = new MysqlQuery(handle);
            parts.add("select Code_ from %s", "PartInfo");
            parts.addWhere().eq("CorpNo_", supCorpNo).eq("Brand_", data.getBrand()).build();
            parts.openReadonly();
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("SupCode_", data.getSupCode());
            while (parts.fetch())
                dataIn.append().setValue("Code_", parts.getString("Code_"));
            return SpringBean.get(ApiPartInfo.class).AppendFromSup(handle, dataIn).isOk();
        } catch (Exception e) {
            return false;
        }
    }
}
