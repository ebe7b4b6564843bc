/*
 * For each paired part, replaces our part's image links with links to the supplier part's image
 * files, updates its file count and returns how many parts were changed.
 */
package com.sytenix.scm.services;

import org.springframework.stereotype.Component;

import com.sytenix.trade.services.TranBill;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;
import site.diteng.common.my.services.MyOss;

// Copies the supplier parts' images (main and other images) to our paired parts.
@Component
public class TAppSyncSupImage implements IService {
    /**
     * Written as key1 on every link added or deleted here.
     */
    private static final String FORM = "TFrmPartInfo";

    // head SupCode_; records Brand_; head Num_ = parts whose images were replaced
    public DataSet execute(IHandle handle, DataSet dataIn) {
        MyOss oss = new MyOss(handle);
        int num = 0;
        for (DataRow pair : SupPairs.open(handle, dataIn)) {
            String partCode = pair.getString("PartCode_");
            DataSet sup = oss.getFileLinkList(pair.getString("SupCorpNo_"), pair.getString("SupPart_"));
            DataSet images = new DataSet();
            // Only links whose key2_ is mainImages or otherImages are kept; other file types are
            // neither copied nor removed.
            while (sup.fetch())
                if (isImage(sup.getString("key2_")))
                    images.append().setValue("file_id_", sup.getString("file_id_")).setValue("key2_", sup.getString("key2_"));
            // A supplier part without images leaves our part untouched and uncounted.
            if (images.eof())
                continue;
            DataSet own = oss.getFileLinkList(partCode);
            // Our existing image links are deleted first, so the result replaces our images
            // instead of adding to them.
            while (own.fetch()) {
                String type = own.getString("key2_");
                if (isImage(type))
                    oss.deleteLink(own.getString("file_id_"), partCode, item -> {
                        item.key1(FORM);
                        item.key2(type);
                    });
            }
            // The same file ids are linked, with key2 kept as main or other image and our part
            // code as data0.
            for (DataRow image : images)
                oss.appendLink(image.getString("file_id_"), partCode, item -> {
                    item.key1(FORM);
                    item.key2(image.getString("key2_"));
                    item.data0(partCode);
                });
            MysqlQuery part = SupPairs.part(handle, partCode);
            // FileNum_ becomes the number of images copied.
            part.edit().setValue("FileNum_", images.size());
            TranBill.stamp(handle, part.current(), false);
            part.post();
            num++;
        }
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("Num_", num);
        return dataOut.setOk();
    }

    private static boolean isImage(String type) {
        return "mainImages".equals(type) || "otherImages".equals(type);
    }
}
