// Stand-in for the outside framework cn.cerc.*: one part of an uploaded multipart request (field or file).
package cn.cerc.mis.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class DiskFileItem {
    private final org.apache.commons.fileupload2.core.DiskFileItem item;
    private String fieldName;

    public DiskFileItem(org.apache.commons.fileupload2.core.DiskFileItem item) {
        this.item = item;
    }

    public boolean isFormField() {
        return item.isFormField();
    }

    public String getFieldName() {
        return fieldName != null ? fieldName : item.getFieldName();
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    // Which upload input (file1..file3) this part came from, or null.
    public MultipartFiles.MultipartFileEnum getFileId() {
        for (var e : MultipartFiles.MultipartFileEnum.values())
            if (e.name().equals(item.getFieldName()))
                return e;
        return null;
    }

    public String getName() {
        return item.getName();
    }

    public long getSize() {
        return item.getSize();
    }

    public InputStream getInputStream() throws IOException {
        return item.getInputStream();
    }

    public byte[] get() throws IOException {
        return item.get();
    }

    public String getString() throws IOException {
        return item.getString(StandardCharsets.UTF_8);
    }
}
