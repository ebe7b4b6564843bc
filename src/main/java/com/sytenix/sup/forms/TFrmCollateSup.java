/*
 * These pages link a supplier's part to one of the user's own parts. Every method opens a per-user
 * MemoryBuffer named after this form and reads supCode, supPart and partCode through
 * jspPage.getValue with that buffer. The desktop and phone pages turn supCode into the supplier's
 * corp number, fetch the part pair from the collate service and show both sides. If no link exists
 * they offer a way to make one; if one exists they offer a delete link. On the phone the user
 * picks a part, previews it in setCollate, then confirms. append and delete write a message to
 * "msg", clear "partCode" and redirect back, and the main pages show that message once.
 */
package com.sytenix.sup.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.phone.Block102;
import cn.cerc.ui.phone.Block104;
import cn.cerc.ui.phone.Block107;
import cn.cerc.ui.phone.Block112;
import cn.cerc.ui.phone.Block307;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.entity.MySupCorpInfo;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetCard;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.Class1Record;
import site.diteng.common.pdm.forms.PartClassList;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.ScmServices;
import site.diteng.common.sign.StockServices;

/**
 * A prototype-scoped Spring component, so each lookup gets a new form instance; access needs the
 * "conn.base.manage" permission.
 */
@Webform(module = "TLink", name = "对照上游商品", group = MenuGroupEnum.基本设置)
@Permission("conn.base.manage")
@Component
@Scope("prototype")
public class TFrmCollateSup extends CustomForm {

    /**
     * Builds the desktop page. Each failed check returns the page early with only its message set,
     * so later sections are never built. getSupCorpNo can throw SupNotFindException, which leaves
     * this method instead of becoming a page message.
     */
    @Override
    public IPage execute() throws DataValidateException, SupNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        // 设置页面标题
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("对照上游商品"));

        // 设置帮助信息
        UIToolbar toolbar = jspPage.getToolBar(this);
        // The help block and the link to the purchase-receipt page are built before any check, so
        // they appear even when the page returns early.
        var section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("如果您的料号未与上游建立对照关系，请您先设置对照关系，才能进行上游接单操作！"));
        var section2 = new UISheetUrl(toolbar);
        section2.addUrl()
                .setName(Lang.as("进货单"))
                .setSite("TFrmTranAB");

        // The buffer key is the user code plus this form name, so all methods of this class share
        // the same stored values for one user.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCollateSup")) {
            // 检查供应商代码
            String supCode = jspPage.getValue(buff, "supCode");
            // The check compares only against the empty string; a null value would not match and
            // would be passed on to the service.
            if ("".equals(supCode)) {
                jspPage.setMessage(Lang.as("供应商代码不允许为空!"));
                return jspPage;
            }
            // 检查供应商账套号
            String supCorpNo = getSupCorpNo(supCode);

            // 检查上游料号
            String supPart = jspPage.getValue(buff, "supPart");
            if ("".equals(supPart)) {
                jspPage.setMessage(Lang.as("上游料号不允许为空!"));
                return jspPage;
            }

            // 调用服务获取DataSet
            var svr = ScmServices.TAppCollateSup.getPartInfo.callLocal(this,
                    DataRow.of("SupCorpNo_", supCorpNo, "SupCode_", supCode, "SupPart_", supPart));
            // A failed lookup shows the service message and returns before any card is built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // Only the head row of the service output is used; it carries the supplier fields
            // (Sup*), the customer fields (Cus*) and the CollateSup_ flag.
            DataRow record = svr.dataOut().head();

            // 展示上游商品资料
            var card1 = new UISheetCard(jspPage.getDocument().getContent());
            card1.setCaption(Lang.as("上游资料"));
            // Each value goes through escapeHtml before it is formatted into the line, so
            // characters such as < or & in part data show as literal text.
            new UIText(card1).setText(String.format(Lang.as("上游料号：%s"), escapeHtml(record.getString("SupPart_"))));
            new UIText(card1).setText(String.format(Lang.as("品名规格：%s"), escapeHtml(record.getString("SupDesc_"))));
            new UIText(card1).setText(String.format(Lang.as("商品单位：%s"), escapeHtml(record.getString("SupUnit_"))));
            new UIText(card1).setText(String.format(Lang.as("商品品牌：%s"), escapeHtml(record.getString("SupBrand_"))));
            new UIText(card1).setText(String.format(Lang.as("商品类别：%s"), escapeHtml(record.getString("SupClass_"))));

            // 显示我的商品资料
            var card2 = new UISheetCard(jspPage.getDocument().getContent());
            card2.setCaption(Lang.as("我的资料"));
            // The CollateSup_ flag picks the branch. False gives an entry form, true shows the
            // linked part and a delete link.
            boolean collateSup = record.getBoolean("CollateSup_");
            if (!collateSup) {
                new UIText(card2).setText("请前往 <a href='TFrmPartInfo'>商品基本资料</a> 获取您要与上游对照的料号");
                // The form sends its partCode field to append, which reads partCode through
                // getValue.
                new UIText(card2).setText("<form id='form1' action='TFrmCollateSup.append'><input id='partCode' name='partCode' value='' placeholder='填写您的商品料号进行对照' />  <button>建立对照</button></form>");
            } else {
                new UIText(card2).setText(String.format(Lang.as("我的料号：%s"), escapeHtml(record.getString("CusPart_"))));
                new UIText(card2).setText(String.format(Lang.as("品名规格：%s"), escapeHtml(record.getString("CusDesc_"))));
                new UIText(card2).setText(String.format(Lang.as("商品单位：%s"), escapeHtml(record.getString("CusUnit_"))));
                new UIText(card2).setText(String.format(Lang.as("商品品牌：%s"), escapeHtml(record.getString("CusBrand_"))));
                new UIText(card2).setText(String.format(Lang.as("商品类别：%s"), escapeHtml(record.getString("CusClass_"))));
                // CusPart_ is URL-encoded as UTF-8 so reserved characters survive in the query
                // string. For example, "A&B 1" becomes "A%26B+1", and delete then reads it back as
                // partCode.
                new UIText(card2).setText("<a href='TFrmCollateSup.delete?partCode="
                        + URLEncoder.encode(record.getString("CusPart_"), StandardCharsets.UTF_8) + "';>删除对照</a>");
            }

            // 操作提示
            String msg = jspPage.getValue(buff, "msg");
            // A message left in the buffer by append or delete is shown once. It is then reset to
            // empty so a reload does not show it again.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Phone version of the main page. It runs the same checks and the same part lookup. When no
     * link exists it builds a search form over the user's own parts, and each result links to
     * setCollate with its part code. Service failures in getBrands throw WorkingException out of
     * this method.
     */
    public IPage execute_phone() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        // 设置页面标题
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("对照上游商品"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCollateSup")) {
            // 检查供应商代码
            String supCode = jspPage.getValue(buff, "supCode");
            if ("".equals(supCode)) {
                jspPage.setMessage(Lang.as("供应商代码不允许为空"));
                return jspPage;
            }
            // 检查供应商账套号
            String supCorpNo = getSupCorpNo(supCode);

            // 检查上游料号
            String supPart = jspPage.getValue(buff, "supPart");
            if ("".equals(supPart)) {
                jspPage.setMessage(Lang.as("上游商品料号不允许为空"));
                return jspPage;
            }

            // 调用服务获取DataSet
            var svr = ScmServices.TAppCollateSup.getPartInfo.callLocal(this,
                    DataRow.of("SupCorpNo_", supCorpNo, "SupCode_", supCode, "SupPart_", supPart));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // 展示上游商品资料
            var header1 = new Block102(jspPage.getContent());
            header1.getTitle().setText(Lang.as("上游商品资料"));

            var box1 = new UIGroupBox(jspPage.getContent());
            DataRow record = svr.dataOut().head();
            new Block112(box1).setLeftText(Lang.as("上游料号：")).setRightText(record.getString("SupPart_"));
            new Block112(box1).setLeftText(Lang.as("品名规格：")).setRightText(record.getString("SupDesc_"));
            new Block112(box1).setLeftText(Lang.as("商品单位：")).setRightText(record.getString("SupUnit_"));
            new Block112(box1).setLeftText(Lang.as("商品品牌：")).setRightText(record.getString("SupBrand_"));
            new Block112(box1).setLeftText(Lang.as("商品类别：")).setRightText(record.getString("SupClass_"));

            // 显示我的商品资料
            var header2 = new Block102(jspPage.getContent());
            header2.getTitle().setText(Lang.as("我的商品资料"));

            var box2 = new UIGroupBox(jspPage.getContent());
            boolean collateSup = record.getBoolean("CollateSup_");
            // When the link exists, the five customer fields come from the same head row the
            // supplier fields used.
            if (collateSup) {
                var line21 = new Block112(box2);
                line21.setLeftText(Lang.as("我的料号："));
                line21.setRightText(record.getString("CusPart_"));
                var line22 = new Block112(box2);
                line22.setLeftText(Lang.as("品名规格："));
                line22.setRightText(record.getString("CusDesc_"));
                var line23 = new Block112(box2);
                line23.setLeftText(Lang.as("商品单位："));
                line23.setRightText(record.getString("CusUnit_"));
                var line24 = new Block112(box2);
                line24.setLeftText(Lang.as("商品品牌："));
                line24.setRightText(record.getString("CusBrand_"));
                var line25 = new Block112(box2);
                line25.setLeftText(Lang.as("商品类别："));
                line25.setRightText(record.getString("CusClass_"));

                var footer = jspPage.getFooter();
                // The delete button passes the mapped part of mine from CusPart_, as the
                // desktop link does.
                footer.addButton(Lang.as("删除对照"), String.format("TFrmCollateSup.delete?partCode=%s",
                        URLEncoder.encode(record.getString("CusPart_"), StandardCharsets.UTF_8)));
            } else {
                // The filter form submits back to this page's default entry. Brand, class1 and
                // searchBox are then read again through getValue to rebuild the filtered list.
                var acform = new UIForm(box2);
                acform.setAction("TFrmCollateSup");
                acform.setId("form2");
                // 获取筛选条件
                String brand = jspPage.getValue(buff, "brand");
                // These three values prefill the inputs and also filter the stock download below,
                // so the list always matches what the inputs show.
                String class1 = jspPage.getValue(buff, "class1");
                String searchText = jspPage.getValue(buff, "searchBox");

                // 显示商品品牌选项
                var block1 = new Block107(acform);
                block1.getCaption().setText(Lang.as("商品品牌："));
                block1.getInput().setName("brand");
                block1.getInput().setValue(brand);
                block1.getInput().setPlaceholder(Lang.as("请点击选择商品品牌"));
                // The first entry in the brand list is the translated "all brands" option,
                // followed by one entry per row from the brand service.
                var brands = getBrands();
                for (var brarnd : brands) {
                    block1.getItems().add(brarnd);
                }

                // 显示商品大类
                var block2 = new Block107(acform);
                block2.setId("pType1");
                block2.getCaption().setText(Lang.as("商品大类："));
                block2.getInput().setName("class1");
                block2.getInput().setValue(class1);
                block2.getInput().setType("text");
                block2.getInput().setPlaceholder(Lang.as("请点击选择商品大类"));
                // Major category names come from PartClassList for the current corp, in the order
                // it returns them.
                var class1List = getClass1();
                for (var str : class1List) {
                    block2.getItems().add(str);
                }

                // 添加搜索框
                var block5 = new Block104(acform);
                block5.getInput().setId("searchBox");
                block5.getInput().setName("searchBox");
                block5.getInput().setValue(searchText);
                block5.getInput().setAutofocus(true);

                // 设置提交按钮
                block5.getSubmit().setName("submit");
                // The submit button is sent as submit=search along with the filter fields.
                block5.getSubmit().setValue("search");

                // 调用服务获取商品数据
                var svr2 = StockServices.TAppPartStock.download.callLocal(this, DataRow.of("SearchText_", searchText,
                        "Brand_", brand, "Class1_", class1));
                // If the search fails, the message is shown and the method returns with the filter
                // form already built but no result list.
                if (svr2.isFail()) {
                    jspPage.setMessage(svr2.message());
                    return jspPage;
                }
                DataSet dataOut = svr2.dataOut();
                // The service's head "message" is set as the page message. The buffered "msg"
                // shown further down replaces it when that is not empty.
                jspPage.setMessage(dataOut.head().getString("message")); // 显示服务返回的消息
                var box31 = new UIGroupBox(jspPage.getContent());
                // Each fetched row becomes one result block. The loop ends when fetch returns
                // false, so an empty result leaves box31 empty.
                while (dataOut.fetch()) {
                    // 循环显示商品数据
                    var block6 = new Block307(box31);
                    String desc = dataOut.getString("Desc_");
                    String spec = dataOut.getString("Spec_");
                    // The name and spec are joined with "_" only when a spec is present. For
                    // example, Desc_ "Bolt" and Spec_ "M6" give "Bolt_M6", while an empty spec
                    // leaves "Bolt".
                    if (!"".equals(spec)) {
                        desc = desc + "_" + spec;
                    }
                    block6.getTitle().setText(desc);
                    block6.addItem(Lang.as("商品品牌：") + dataOut.getString("Brand_"));
                    String partClass1 = dataOut.getString("Class1_"), partClass2 = dataOut.getString("Class2_"),
                            partClass3 = dataOut.getString("Class3_");
                    // Each class level is added with "-" only when it is not empty. "Metal",
                    // "Screw", "" gives "Metal-Screw", and "Metal", "", "Hex" gives "Metal-Hex".
                    if (!"".equals(partClass2)) {
                        partClass1 = partClass1 + "-" + partClass2;
                    }
                    if (!"".equals(partClass3)) {
                        partClass1 = partClass1 + "-" + partClass3;
                    }
                    block6.addItem(Lang.as("商品类别：") + partClass1);
                    block6.addItem(Lang.as("商品料号：") + dataOut.getString("Code_"));
                    // Tapping a result opens setCollate with partCode set to this row's Code_.
                    var url = block6.getUrl();
                    url.setSite("TFrmCollateSup.setCollate");
                    url.putParam("partCode", dataOut.getString("Code_"));
                }
            }

            // 操作提示
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Preview before linking. It needs supCode, supPart and partCode, shows the supplier part next
     * to the user's own part, and offers a button that leads to append.
     */
    public IPage setCollate() throws DataValidateException, SupNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        // 设置页面标题
        UIHeader header = jspPage.getHeader();
        // The left menu entry goes back to the main page without linking anything.
        header.addLeftMenu("TFrmCollateSup", Lang.as("对照上游商品"));
        header.setPageTitle(Lang.as("设置商品对照"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCollateSup")) {
            // 检查供应商代码
            String supCode = jspPage.getValue(buff, "supCode");
            if ("".equals(supCode)) {
                jspPage.setMessage(Lang.as("供应商代码不允许为空!"));
                return jspPage;
            }
            // 检查供应商账套号
            String supCorpNo = getSupCorpNo(supCode);
            // 检查上游料号
            String supPart = jspPage.getValue(buff, "supPart");
            if ("".equals(supPart)) {
                jspPage.setMessage(Lang.as("上游商品料号不允许为空"));
                return jspPage;
            }
            // 检查我的商品料号
            String partCode = jspPage.getValue(buff, "partCode");
            if ("".equals(partCode)) {
                jspPage.setMessage(Lang.as("我的商品料号不允许为空"));
                return jspPage;
            }

            // This is the same supplier part lookup the main pages make, keyed by corp number,
            // supplier code and supplier part.
            var svr1 = ScmServices.TAppCollateSup.getPartInfo.callLocal(this,
                    DataRow.of("SupCorpNo_", supCorpNo, "SupCode_", supCode, "SupPart_", supPart));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }

            // 展示上游商品资料
            var header1 = new Block102(jspPage.getContent());
            header1.getTitle().setText(Lang.as("上游商品资料"));
            var box1 = new UIGroupBox(jspPage.getContent());
            DataRow record = svr1.dataOut().head();
            new Block112(box1).setLeftText(Lang.as("上游料号：")).setRightText(record.getString("SupPart_"));
            new Block112(box1).setLeftText(Lang.as("品名规格：")).setRightText(record.getString("SupDesc_"));
            new Block112(box1).setLeftText(Lang.as("商品单位：")).setRightText(record.getString("SupUnit_"));
            new Block112(box1).setLeftText(Lang.as("商品品牌：")).setRightText(record.getString("SupBrand_"));
            new Block112(box1).setLeftText(Lang.as("商品类别：")).setRightText(record.getString("SupClass_"));

            // Here the stock download is filtered only by Code_, the part chosen on the phone
            // page.
            var svr2 = StockServices.TAppPartStock.download.callLocal(this, DataRow.of("Code_", partCode));
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }
            // 显示我的商品资料
            DataSet dataOut = svr2.dataOut();
            var header2 = new Block102(jspPage.getContent());
            header2.getTitle().setText(Lang.as("我的商品资料"));
            var box2 = new UIGroupBox(jspPage.getContent());
            // Fields are read from the download result's current row with no fetch loop; only that
            // one row is shown.
            new Block112(box2).setLeftText(Lang.as("我的料号：")).setRightText(dataOut.getString("Code_"));

            String desc = dataOut.getString("Desc_");
            String spec = dataOut.getString("Spec_");
            // The name/spec joining and the class chain follow the same rules as in execute_phone,
            // so the preview matches the search list.
            if (!"".equals(spec)) {
                desc = desc + "_" + spec;
            }
            new Block112(box2).setLeftText(Lang.as("品名规格：")).setRightText(desc);
            new Block112(box2).setLeftText(Lang.as("商品单位：")).setRightText(dataOut.getString("Unit_"));
            new Block112(box2).setLeftText(Lang.as("商品品牌：")).setRightText(dataOut.getString("Brand_"));
            String partClass1 = dataOut.getString("Class1_"), partClass2 = dataOut.getString("Class2_"),
                    partClass3 = dataOut.getString("Class3_");
            if (!"".equals(partClass2)) {
                partClass1 = partClass1 + "-" + partClass2;
            }
            if (!"".equals(partClass3)) {
                partClass1 = partClass1 + "-" + partClass3;
            }
            new Block112(box2).setLeftText(Lang.as("商品类别：")).setRightText(partClass1);

            var footer = jspPage.getFooter();
            // The button leads to append, which reads supCode, supPart and partCode through
            // getValue with this same buffer.
            footer.addButton(Lang.as("设置商品对照"), "TFrmCollateSup.append");
        }

        return jspPage;
    }

    /**
     * Removes the link for the given part. The service outcome goes into the buffer and the user
     * is sent back to the main page to see it. JspPageDialog is used here only to read values.
     */
    public IPage delete() throws DataValidateException, SupNotFindException {
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCollateSup")) {
            String supCode = jspPage.getValue(buff, "supCode");
            String supPart = jspPage.getValue(buff, "supPart");
            String partCode = jspPage.getValue(buff, "partCode");

            // The supplier corp number is looked up again rather than reused from a page, so a bad
            // supCode throws here.
            String supCorpNo = this.getSupCorpNo(supCode);
            var svr = ScmServices.TAppCollateSup.delete.callLocal(this,
                    DataRow.of("PartCode_", partCode, "SupCorpNo_", supCorpNo, "SupCode_", supCode, "SupPart_", supPart));
            // The success or failure text is stored in "msg" instead of being shown. The redirect
            // drops this response, and the main page reads "msg" on its next render.
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("成功删除与上游商品的对照关系"));
            }
            // Clearing partCode keeps a later page from picking up the part just unlinked.
            buff.setValue("partCode", "");
        }
        // The redirect goes to the main page, where the stored message is displayed and then
        // cleared.
        return new RedirectPage(this, "TFrmCollateSup");
    }

    /**
     * Creates the link between the supplier part and the given own part. It mirrors delete: same
     * inputs, same message handling and the same redirect back to the main page.
     */
    public IPage append() throws DataValidateException, SupNotFindException {
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCollateSup")) {
            String supCode = jspPage.getValue(buff, "supCode");
            String supPart = jspPage.getValue(buff, "supPart");
            String partCode = jspPage.getValue(buff, "partCode");

            String supCorpNo = this.getSupCorpNo(supCode);
            var svr = ScmServices.TAppCollateSup.append.callLocal(this,
                    DataRow.of("PartCode_", partCode, "SupCorpNo_", supCorpNo, "SupCode_", supCode, "SupPart_", supPart));
            // A failure, such as the service rejecting the part code, is reported through "msg"
            // rather than thrown.
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("成功建立与上游商品的对照关系"));
            }
            // Reset so the next visit's entry form or search does not carry the part code just
            // linked.
            buff.setValue("partCode", "");
        }
        return new RedirectPage(this, "TFrmCollateSup");
    }

    /**
     * A null input gives an empty string. The ampersand is replaced first. If it came later, the
     * entities made by the other replacements would be escaped again. For example, "<" would
     * become "&amp;lt;" instead of "&lt;".
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    // 根据供应商代码查询对方的账套号
    private String getSupCorpNo(String supCode) throws DataValidateException, SupNotFindException {
        // The supplier's corp number is resolved from this user's corp number plus the supplier
        // code. The two exceptions declared here come from that lookup and pass out of every page
        // method that calls it.
        return MySupCorpInfo.getSupCorpNo(this, this.getCorpNo(), supCode);
    }

    // 商品品牌查询
    private List<String> getBrands() throws WorkingException {
        // The list is built fresh on each call, with the "all brands" choice placed first.
        List<String> items = new ArrayList<>();
        items.add(Lang.as("所有品牌"));
        var svr = ScmServices.TAppSCMBrand.Search_Brand.callLocal(this);
        if (svr.isFail()) {
            // A failed brand search throws, which ends the phone page render instead of showing a
            // partial brand list.
            throw new WorkingException(svr.message());
        }
        DataSet dataOut = svr.dataOut();
        while (dataOut.fetch()) {
            items.add(dataOut.getString("Brand_"));
        }
        return items;
    }

    // 商品大类查询
    private List<String> getClass1() throws WorkingException {
        List<String> items = new ArrayList<>();
        // Only category names are kept from each Class1Record; the other record fields are not
        // used.
        List<Class1Record> list = PartClassList.getClass1(this, this.getCorpNo());
        for (Class1Record item : list) {
            items.add(item.getName());
        }
        return items;
    }

    /**
     * Passes the function id to the base class's default dispatch, which the framework uses to
     * reach entries such as append, delete and setCollate.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
