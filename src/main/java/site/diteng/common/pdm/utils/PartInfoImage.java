/*
 * For each given part code, resolves the address of its first file link whose key2_ is mainImages,
 * and serves those addresses by part code.
 */
package site.diteng.common.pdm.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import site.diteng.common.my.services.MyOss;

// 商品主图（文件关联 key2_ = mainImages 的第一张）
public class PartInfoImage {
    private final Map<String, String> items = new HashMap<>();

    public PartInfoImage(IHandle handle, List<String> partCodes) {
        MyOss oss = new MyOss(handle);
        for (String partCode : partCodes) {
            DataSet files = oss.getFileLinkList(partCode);
            while (files.fetch()) {
                // The loop stops at the first mainImages link even when no address comes back for
                // it, which leaves that part without an entry.
                if ("mainImages".equals(files.getString("key2_"))) {
                    oss.getUrl(files.getString("file_id_"), null).ifPresent(url -> items.put(partCode, url));
                    break;
                }
            }
        }
    }

    public String getPartImage(String partCode) {
        // A part without an entry gives an empty string.
        return items.getOrDefault(partCode, "");
    }
}
