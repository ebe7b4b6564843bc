/*
 * Finds the current corp's logo for a style from the first file link with key1 "logo" and key2 the
 * style number.
 */
package site.diteng.common.admin.other;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import site.diteng.common.my.services.MyOss;

// 帐套标志图：文件关联（关联代码为帐套代码，key1_ = logo，key2_ = 样式序号）
@Component
public class OurInfoAgent {
    public String getLogo(IHandle handle, int style) {
        MyOss oss = new MyOss(handle);
        DataSet files = oss.getFileLinkList(null, handle.getCorpNo(), "logo", String.valueOf(style));
        // No link, or a link without a URL, gives an empty string rather than null.
        return files.eof() ? "" : oss.getUrl(files.getString("file_id_"), null).orElse("");
    }
}
