// Stand-in for the outside framework cn.cerc.*: the parts of the current multipart request (commons-fileupload2), parsed once.
package cn.cerc.mis.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.fileupload2.core.DiskFileItemFactory;
import org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletFileUpload;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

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

    // A multipart request whose form fields answer getParameter, as a plain form's do.
    public static HttpServletRequest withFields(HttpServletRequest request, ISession session) throws IOException {
        if (!JakartaServletFileUpload.isMultipartContent(request))
            return request;
        Map<String, String[]> params = new LinkedHashMap<>(request.getParameterMap());
        for (DiskFileItem item : get(session))
            if (item.isFormField())
                params.merge(item.getFieldName(), new String[] { item.getString() },
                        (a, b) -> Stream.concat(Stream.of(a), Stream.of(b)).toArray(String[]::new));
        return new HttpServletRequestWrapper(request) {
            public String getParameter(String name) {
                return params.containsKey(name) ? params.get(name)[0] : null;
            }

            public String[] getParameterValues(String name) {
                return params.get(name);
            }

            public Map<String, String[]> getParameterMap() {
                return params;
            }

            public Enumeration<String> getParameterNames() {
                return Collections.enumeration(params.keySet());
            }
        };
    }
}
