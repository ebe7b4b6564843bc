/*
 * Stores file contents in a MongoOSS GridFS bucket by ObjectId and keeps the links between those
 * files and business records in s_oss_link. The private links method builds each query on
 * s_oss_link from a company, an optional file id and link code, and the non-null, non-"*" values
 * of a FileLink filter. Appending, deleting, updating, download counting and listing all go
 * through it. Listing can add each file's name, size and download path.
 */
package site.diteng.common.my.services;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.bson.types.ObjectId;

import com.mongodb.client.gridfs.model.GridFSFile;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.AppSession;
import cn.cerc.mis.core.DiskFileItem;

// 文件存储：文件存于 MongoOSS，文件与资料（帐套 + 关联代码）的关联存于 s_oss_link
public class MyOss {
    /**
     * Supplies the company and user written on link rows and the connection used for queries.
     */
    private final IHandle handle;

    public MyOss(IHandle handle) {
        this.handle = handle;
    }

    // 指定帐套与用户
    public MyOss(String corpNo, String userCode) {
        this.handle = new Handle(new AppSession(corpNo, userCode, ""));
    }

    public String upload(DiskFileItem item) throws IOException {
        try (InputStream in = item.getInputStream()) {
            // Stores the stream under the item's name and returns the new id as a 24-character hex
            // string, the form that findById accepts.
            return MongoOSS.bucket().uploadFromStream(item.getName(), in).toHexString();
        }
    }

    public Optional<GridFSFile> findById(String fileId) {
        // A null or malformed id gives an empty result instead of an exception from the ObjectId
        // constructor.
        if (fileId == null || !ObjectId.isValid(fileId))
            return Optional.empty();
        return Optional.ofNullable(MongoOSS.bucket().find(Map.of("_id", new ObjectId(fileId))).first());
    }

    public Optional<String> getUrl(String fileId, String process) {
        return getUrl(handle.getCorpNo(), fileId, process);
    }

    // 文件的下载网址（process 为图片处理参数，可为空）
    public Optional<String> getUrl(String corpNo, String fileId, String process) {
        // Builds /files/, the id and the URL-encoded file name with spaces as %20, adding
        // ?process= only for a non-empty process, e.g. name "a b.png" ends in a%20b.png. An
        // unknown id gives an empty result.
        return findById(fileId).map(file -> "/files/" + fileId + "/"
                + URLEncoder.encode(file.getFilename(), StandardCharsets.UTF_8).replace("+", "%20")
                + (process == null || process.isEmpty() ? "" : "?process=" + process));
    }

    public void appendLink(String fileId, String linkCode, Consumer<FileLink> action) {
        FileLink link = new FileLink();
        action.accept(link);
        // The links query is used here for its columns; append adds a new row after whatever it
        // loaded.
        MysqlQuery ds = links(handle.getCorpNo(), "0", null, null);
        ds.append();
        ds.setValue("corp_no_", handle.getCorpNo());
        ds.setValue("file_id_", fileId);
        ds.setValue("link_code_", linkCode);
        // Every value the action set is written under its column name, nulls included.
        link.values.forEach(ds::setValue);
        ds.setValue("create_user_", handle.getUserCode());
        ds.setValue("create_time_", new Datetime());
        ds.post();
    }

    public void deleteLink(String fileId, String linkCode, Consumer<FileLink> filter) {
        deleteLink(handle.getCorpNo(), fileId, linkCode, filter);
    }

    public void deleteLink(String corpNo, String fileId, String linkCode, Consumer<FileLink> filter) {
        MysqlQuery ds = links(corpNo, fileId, linkCode, filter);
        // Deletes every matching row; a null fileId or linkCode widens the match to all rows of
        // the company.
        while (!ds.eof())
            ds.delete();
    }

    public void updateLink(String fileId, String linkCode, Consumer<FileLink> filter, FileLink values) {
        MysqlQuery ds = links(handle.getCorpNo(), fileId, linkCode, filter);
        while (ds.fetch()) {
            ds.edit();
            values.values.forEach((field, value) -> {
                // Null values leave that column unchanged, so a FileLink can update a subset of
                // the fields.
                if (value != null)
                    ds.setValue(field, value);
            });
            ds.post();
        }
    }

    public void updateDownloadTimes(String fileId, String linkCode, String key1, String key2) {
        // Null or "*" keys add no condition, so the count rises on every link of that file and
        // code.
        MysqlQuery ds = links(handle.getCorpNo(), fileId, linkCode, item -> item.key1(key1).key2(key2));
        while (ds.fetch()) {
            ds.edit();
            ds.setValue("download_times_", ds.getInt("download_times_") + 1);
            ds.post();
        }
    }

    public DataSet getFileLinkList(String linkCode) {
        return getFileLinkList(handle.getCorpNo(), null, linkCode, null, null, false);
    }

    public DataSet getFileLinkList(String linkCode, boolean withUrl) {
        return getFileLinkList(handle.getCorpNo(), null, linkCode, null, null, withUrl);
    }

    /**
     * Lists a link code for the given company instead of the handle's company.
     */
    public DataSet getFileLinkList(String corpNo, String linkCode) {
        return getFileLinkList(corpNo, null, linkCode, null, null, false);
    }

    public DataSet getFileLinkList(String fileId, String linkCode, String key1, String key2) {
        return getFileLinkList(handle.getCorpNo(), fileId, linkCode, key1, key2, false);
    }

    public DataSet getFileLinkList(String fileId, String linkCode, String key1, String key2, boolean withUrl) {
        return getFileLinkList(handle.getCorpNo(), fileId, linkCode, key1, key2, withUrl);
    }

    // 空值不作条件；withUrl 时加上 url_、name_
    public DataSet getFileLinkList(String corpNo, String fileId, String linkCode, String key1, String key2,
            boolean withUrl) {
        // a copy: the pages drop rows from the list without touching the links
        DataSet ds = new DataSet().appendDataSet(links(corpNo, fileId, linkCode, item -> item.key1(key1).key2(key2)));
        ds.first();
        if (withUrl) {
            // Rows whose file is missing from the bucket get no name_, size_ or url_ values.
            for (var row : ds.records()) {
                String id = row.getString("file_id_");
                findById(id).ifPresent(file -> row.setValue("name_", file.getFilename()).setValue("size_", file.getLength()).setValue("url_",
                        getUrl(corpNo, id, null).orElse("")));
            }
        }
        return ds.setOk();
    }

    private MysqlQuery links(String corpNo, String fileId, String linkCode, Consumer<FileLink> filter) {
        FileLink link = new FileLink();
        if (filter != null)
            filter.accept(link);
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "s_oss_link");
        // The company condition is always applied; the file id and link code conditions are added
        // only when given.
        SqlWhere where = ds.addWhere().eq("corp_no_", corpNo);
        if (fileId != null)
            where.eq("file_id_", fileId);
        if (linkCode != null)
            where.eq("link_code_", linkCode);
        link.values.forEach((field, value) -> {
            // A null or "*" value puts no condition on that column, e.g. key1 "A01" with key2 "*"
            // filters on key1_ only.
            if (value != null && !"*".equals(value))
                where.eq(field, value);
        });
        where.build();
        // Ordering by UID_ gives a stable order, which listing and the fetch loops follow.
        ds.add("order by UID_");
        ds.open();
        return ds;
    }
}
