package com.sytenix.sup.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DiskFileItem;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.MultipartFiles;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIUrl;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.fileupload2.core.FileUploadException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableBusiCenterMode;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.crm.other.option.IObjOption;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.page.UIPage;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.ScmServices;

@Webform(module = "Scm", name = "供应商资料维护", group = MenuGroupEnum.日常操作)
@Permission("purchase.base.manage")
@Component
@Scope("prototype")
public class TFrmSupInfo extends CustomForm {
    /**
     * Equals the class name "TFrmSupInfo" and is stored as key1 on every attachment link, so
     * renaming the class stops existing links from matching.
     */
    public static final String SUP_ANNEX = TFrmSupInfo.class.getSimpleName();

    public IPage ownerModify() throws DataException {

        // UI 定义
        UICustomPage jspPage = new UICustomPage(this);

        // Values missing from the request are looked up in this per-user buffer, keyed by this
        // form and method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSupInfo.ownerModify")) {
            String objCode = jspPage.getValue(buff, "obj_code_");
            String code = jspPage.getValue(buff, "code_");

            // header
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("TFrmSupInfo.ownerDetail?objCode=" + objCode, Lang.as("供应商参数设置"));
            header.setPageTitle(Lang.as("设置"));

            ServiceSign svr = FinanceServices.SvrObjOption.searchSupOption.callLocal(this, DataRow.of(//
                    "obj_code_", objCode, //
                    "code_", code));
            // A failed call and an empty result are reported separately. Only an existing option
            // record goes on to build the form.
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            if (svr.dataOut().eof()) {
                return jspPage.setMessage(String.format(Lang.as("参数 %s 不存在"), code));
            }
            DataRow current = svr.dataOut().current();

            // form 定义
            UIFormVertical form = jspPage.createForm();
            form.setRecord(current);
            form.setId("form");
            form.setAction("TFrmSupInfo.ownerModify");
            form.setCssClass("ownerModify");

            // 取得option
            String beanName = code;
            // Derives the bean name from the option code. If the first two characters are not both
            // upper case, only the first is lowered, so "SupDefault" becomes "supDefault", while
            // "ABCode" stays "ABCode". The code must have at least two characters, or substring
            // throws.
            if (!(beanName.substring(0, 2).toUpperCase().equals(beanName.substring(0, 2)))) {
                beanName = code.substring(0, 1).toLowerCase() + code.substring(1);
            }
            new StringField(form, Lang.as("对象代码"), "obj_code_").setHidden(true);
            new StringField(form, Lang.as("参数代码"), "code_").setHidden(true);
            // The bean found under that name must implement IObjOption, or this cast fails.
            IObjOption cusOption = (IObjOption) Application.getBean(this, beanName);

            cusOption.setField(form);
            // footer
            jspPage.getFooter().addButton(Lang.as("保存"),
                    String.format("javascript:submitForm('%s','ownerModify')", form.getId()));

            // 保存数据
            String sumbit = form.readAll();
            // readAll returns content only when the form was submitted. A first visit skips saving
            // and just shows the form.
            if (!Utils.isEmpty(sumbit)) {
                ServiceSign modify = FinanceServices.SvrObjOption.ownerModify.callLocal(this, form.current());
                if (modify.isFail()) {
                    buff.setValue("msg", modify.message());
                } else {
                    buff.setValue("msg", Lang.as("修改成功"));
                }
                // After saving, the page redirects to itself so a reload does not resubmit. The
                // outcome travels in the buffer's "msg".
                return new RedirectPage(this,
                        new UIUrl().setSite("TFrmSupInfo.ownerModify").putParam("objCode", objCode)
                                .putParam("code", code).getHref());
            } else if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            }
            return jspPage;
        }
    }

    // 上传附件
    public IPage uploadSupAnnex() throws FileUploadException, IOException, WorkingException, DataValidateException {
        // 获取上传的文件
        List<DiskFileItem> uploadFiles = MultipartFiles.get(this);
        // 先取第一项
        DiskFileItem fileItem = uploadFiles.get(0);
        // The first multipart item may be a plain form field. In that case the first non-empty
        // file is used, and if there is none the form field is kept. An empty upload list makes
        // get(0) throw.
        if (fileItem.isFormField()) {
            // 寻找第一个 存在数据的文件 若没有则返回原值
            fileItem = uploadFiles.stream().filter((item) -> !item.isFormField() && item.getSize() != 0).findFirst()
                    .orElse(fileItem);
        }
        // 获取文件的fileId
        String oldFileId = getRequest().getParameter("fileId");
        // 获取厂商代码
        String code = getRequest().getParameter("code");
        if (Utils.isEmpty(code)) {
            throw new DataValidateException(Lang.as("上传失败，厂商代码为空！"));
        }
        // 获取厂商名称
        String shortName = getRequest().getParameter("shortName");
        if (Utils.isEmpty(shortName)) {
            throw new DataValidateException(Lang.as("上传失败，厂商名称为空！"));
        }
        // 获取文件的附件类型
        String type = getRequest().getParameter("type");
        if (Utils.isEmpty(type)) {
            throw new DataValidateException(Lang.as("上传失败，附件类型为空！"));
        }

        // 上传附件
        MyOss myOss = new MyOss(this);
        // The old link is removed with the same key1/key2 used when appending, so the new file
        // replaces it rather than sitting beside it.
        if (Utils.isNotEmpty(oldFileId)) {
            myOss.deleteLink(oldFileId, code, item -> {
                item.key1(SUP_ANNEX);
                item.key2(type);
            });
        }
        // The file is stored only once. Branch companies below get links to this same fileId, not
        // their own copies.
        String newFileId = myOss.upload(fileItem);
        myOss.appendLink(newFileId, code, item -> {
            item.key1(SUP_ANNEX);
            item.key2(type);
            item.data0(code);
        });

        // 是总部且启用业务中心模式需要共享更新下级分公司
        if (DitengCommon.isServiceCenter(this) && EnableBusiCenterMode.isOn(this)) {
            // Supplier records in other companies are matched by short name only, not by supplier
            // code.
            DataSet dataOut = ScmServices.TAppSupInfo.searchGroupByShortName
                    .callLocal(this, DataRow.of("ShortName_", shortName)).dataOut();
            if (!dataOut.eof()) {
                // 取得厂商集团内的数据
                Map<String, String> collect = dataOut.records().stream()
                        .collect(Collectors.toMap(row -> row.getString("CorpNo_"), row -> row.getString("Code_")));

                for (Map.Entry<String, String> entry : collect.entrySet()) {
                    String corpNo = entry.getKey();
                    String supCode = entry.getValue();
                    // Each company gets its own MyOss, so each link is written under that
                    // company's supplier code.
                    MyOss oss = new MyOss(corpNo, getUserCode());

                    // 删除原附件
                    if (Utils.isNotEmpty(oldFileId)) {
                        oss.deleteLink(oldFileId, supCode, item -> {
                            item.key1(SUP_ANNEX);
                            item.key2(type);
                        });
                    }

                    // 上传附件
                    oss.appendLink(newFileId, supCode, item -> {
                        item.key1(SUP_ANNEX);
                        item.key2(type);
                        item.data0(code);
                    });
                }
            }
        }

        // 响应前端 将文件url/fileId返回
        DataRow data = DataRow.of("path_", myOss.getUrl(newFileId, null).get(), "fileId_", newFileId);
        // The JSON-like row is written straight to the response, which is why the method returns
        // null and renders no page.
        getResponse().getWriter().print(data);

        // 不需要前端跳转了留空
        return null;
    }

    // 删除附件
    public IPage deleteSupAnnex()
            throws FileUploadException, IOException, WorkingException, DataValidateException {

        // Messages are written under the "TWebSup" buffer key, not this form's own key, so the
        // page that shows them must read that key.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebSup")) {
            // 获取fileId
            String fileId = getRequest().getParameter("fileId");
            if (Utils.isEmpty(fileId)) {
                buff.setValue("msg", Lang.as("删除失败，fileId不允许为空！"));
                // Every validation failure still redirects to the modify page, with the reason
                // left in the buffer.
                return new RedirectPage(this, "TFrmSupInfo.modify");
            }

            // 获取厂商代码
            String code = getRequest().getParameter("code");
            if (Utils.isEmpty(code)) {
                buff.setValue("msg", Lang.as("删除失败，厂商代码不允许为空！"));
                return new RedirectPage(this, "TFrmSupInfo.modify");
            }
            // 获取厂商名称
            String shortName = getRequest().getParameter("shortName");
            if (Utils.isEmpty(shortName)) {
                buff.setValue("msg", Lang.as("删除失败，厂商名称不允许为空！"));
                return new RedirectPage(this, "TFrmSupInfo.modify");
            }
            // 获取文件的附件类型
            String type = getRequest().getParameter("type");
            if (Utils.isEmpty(type)) {
                buff.setValue("msg", Lang.as("删除失败，附件类型不允许为空！"));
                return new RedirectPage(this, "TFrmSupInfo.modify");
            }

            MyOss myOss = new MyOss(this);
            // 删除当前附件
            myOss.deleteLink(fileId, code, item -> {
                item.key1(SUP_ANNEX);
                item.key2(type);
            });

            // 是总部且启用业务中心模式需要共享更新下级分公司
            if (DitengCommon.isServiceCenter(this) && EnableBusiCenterMode.isOn(this)) {
                // Mirrors the upload path: the same short-name lookup picks the branch links to
                // remove.
                DataSet dataOut = ScmServices.TAppSupInfo.searchGroupByShortName
                        .callLocal(this, DataRow.of("ShortName_", shortName)).dataOut();
                if (!dataOut.eof()) {
                    // 取得厂商集团内的数据
                    Map<String, String> collect = dataOut.records().stream()
                            .collect(Collectors.toMap(row -> row.getString("CorpNo_"), row -> row.getString("Code_")));

                    // 删除集团内下级附件
                    for (Map.Entry<String, String> entry : collect.entrySet()) {
                        String corpNo = entry.getKey();
                        String supCode = entry.getValue();
                        MyOss oss = new MyOss(corpNo, getUserCode());

                        // 删除原附件
                        oss.deleteLink(fileId, supCode, item -> {
                            item.key1(SUP_ANNEX);
                            item.key2(type);
                        });
                    }
                }
            }
        }

        // 前端指向这里 任然是跳转回供应商修改界面（即此窗口重新加载一次）
        return new RedirectPage(this, "TFrmSupInfo.modify");
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Dispatches to the public method named by funcId.
        return super.callDefault(funcId);
    }

    /**
     * Hook points that plugins implement to extend this form's search, field building and
     * attachment handling.
     */
    public static interface Plugin_TFrmSupInfo_execute extends Plugin {

        void execute_attachSearch(VuiForm vuiForm, IHandle handle);

        void execute_searchSubCorpNo(IHandle handle, DataSet dataSet, DataRow current) throws DataQueryException;

        void append_appendField(IHandle handle, UIFormVertical form);

        void modify_appendField(IHandle handle, UIFormVertical form, String code);
    }

    public static interface Plugin_TFrmSupInfoContactAndBank_execute extends Plugin {
        void contact_append(IHandle handle, DataRow current);

        void contact_modify(IHandle handle, DataRow current);

        void contact_delete(IHandle handle, DataRow current);

        void bank_append(IHandle handle, DataRow current);

        void bank_modify(IHandle handle, DataRow current);

        void bank_delete(IHandle handle, DataRow current);
    }

    public static interface Plugin_TFrmSupInfo_modify extends Plugin {
        void modify_attachColumn(UIPage page, UIFormVertical fv, String code, String nullValue);

        void update_attach_files(IHandle handle, String attach_file_list, String shortName);
    }
}
