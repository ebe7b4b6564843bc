// Stand-in for the outside framework cn.cerc.*: the parts of the current multipart request (commons-fileupload2), parsed once.
package cn.cerc.mis.core;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.fileupload2.core.DiskFileItemFactory;
import org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletFileUpload;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import jakarta.servlet.http.HttpServletRequest;

public class MultipartFiles {
    public static final String REQUEST = "request";

    // Names of the file inputs the upload pages use.
    public enum MultipartFileEnum {
        file1, file2, file3
    }

    public static List<DiskFileItem> get(IHandle handle) {
        return get(handle.getSession());
    }

    @SuppressWarnings("unchecked")
    public static List<DiskFileItem> get(ISession session) {
        HttpServletRequest request = (HttpServletRequest) session.getProperty(REQUEST);
        Object parsed = request.getAttribute(MultipartFiles.class.getName());
        if (parsed != null)
            return (List<DiskFileItem>) parsed;
        List<DiskFileItem> list = new ArrayList<>();
        try {
            if (JakartaServletFileUpload.isMultipartContent(request)) {
                var upload = new JakartaServletFileUpload<>(DiskFileItemFactory.builder().get());
                for (var item : upload.parseRequest(request))
                    list.add(new DiskFileItem(item));
            }
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        request.setAttribute(MultipartFiles.class.getName(), list);
        return list;
    }
}
