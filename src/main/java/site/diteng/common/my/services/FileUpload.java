/*
 * Reads a multipart request through MultipartFiles. setFieldName copies chosen form fields as
 * UTF-8 text. upload checks each file's extension, optionally stores the file through MyOss, and
 * groups FileInfo records by upload field. Call upload before getFileList; getValue returns empty
 * text for fields that were not read.
 */
package site.diteng.common.my.services;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload2.core.FileUploadException;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.DiskFileItem;
import cn.cerc.mis.core.MultipartFiles;
import cn.cerc.mis.core.MultipartFiles.MultipartFileEnum;

// 多部分表单：读取栏位值，上传文件（检查副档名，存入 MyOss）
public class FileUpload {
    private final IHandle handle;
    private final Map<String, String> values = new HashMap<>();
    /**
     * Filled by upload and keyed by the item's upload field; a field with several files keeps them
     * in the order iterated.
     */
    private final Map<MultipartFileEnum, List<FileInfo>> files = new HashMap<>();
    /**
     * Compared against the lowercased file name, so only lowercase suffixes such as ".pdf" can
     * match; an empty array accepts any name.
     */
    private String[] fileTypes = new String[0];
    /**
     * When false, files are checked and listed but not stored, and their fileId is empty.
     */
    private boolean useMyOss;

    public record FileInfo(String fileId, String name, long size) {
        public String getFileId() {
            return fileId;
        }
    }

    public FileUpload(IHandle handle) {
        this.handle = handle;
    }

    public void setUseMyOss(boolean useMyOss) {
        this.useMyOss = useMyOss;
    }

    // 读取这些表单栏位的值
    public void setFieldName(String... fields) {
        for (DiskFileItem item : MultipartFiles.get(handle)) {
            if (!item.isFormField())
                continue;
            for (String field : fields)
                if (field.equals(item.getFieldName())) {
                    try {
                        // Field bytes are decoded as UTF-8; a field that appears twice keeps its
                        // last value.
                        values.put(field, new String(item.get(), StandardCharsets.UTF_8));
                    } catch (IOException e) {
                        throw new RuntimeException(e.getMessage(), e);
                    }
                }
        }
    }

    public String getValue(String field) {
        return values.getOrDefault(field, "");
    }

    public void setFileType(String[] fileTypes) {
        this.fileTypes = fileTypes;
    }

    public void upload() throws IOException {
        MyOss oss = new MyOss(handle);
        for (DiskFileItem item : MultipartFiles.get(handle)) {
            // Skips form fields, empty files and items that have no upload field.
            if (item.isFormField() || item.getSize() == 0 || item.getFileId() == null)
                continue;
            String name = item.getName().toLowerCase();
            // Starts true only for an empty type list; any matching suffix then makes it true,
            // e.g. "Scan.PDF" matches ".pdf" after lowercasing.
            boolean ok = fileTypes.length == 0;
            for (String type : fileTypes)
                ok = ok || name.endsWith(type);
            if (!ok)
                throw new FileUploadException(String.format(Lang.as("不支持的文件类型：%s"), item.getName()));
            String fileId = useMyOss ? oss.upload(item) : "";
            files.computeIfAbsent(item.getFileId(), k -> new ArrayList<>())
                    .add(new FileInfo(fileId, item.getName(), item.getSize()));
        }
    }

    // 该上传栏位的文件，没有时为 null
    public List<FileInfo> getFileList(MultipartFileEnum field) {
        return files.get(field);
    }
}
