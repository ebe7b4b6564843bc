/*
 * The category page runs in three modes, all keyed by the per-user buffer "TFrmMoveCategory". On
 * entry, a posted PCode stores the root and the checked codes. A request with objType moves the
 * stored codes into that category and returns to the owner list. Otherwise the page draws the
 * root's category tree. appendCusObject and deleteCusObject pass through back(), which stores a
 * message and redirects to owner.moveCategory; execute then shows that message once and clears it.
 */
package site.diteng.common.admin.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.Permission;
import cn.cerc.ui.core.UIComponent;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.ScmServices;
import site.diteng.common.sign.StockServices;

// 分类授权管控: a list page (the owner) posts its checked rows (checkBoxName) and its root category PCode (1002
// suppliers, 1003 products) to its own moveCategory, which runs this page through FormQuery on the same request; the
// owner is the form of the request URI. The tree of that root (table objtype) links back through the owner:
// <Owner>.moveCategory?objType= moves the rows there, <Owner>.appendCusObject (PCode_, Name_) adds a sub-category,
// <Owner>.deleteCusObject?Code_= deletes one.
@Component
@Scope("prototype")
@Permission("users")
public class TFrmMoveCategory extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        // The owner comes from the request URI, so links and redirects go through the owner's
        // methods and not through this page's own name.
        String owner = owner();
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle(Lang.as("分类授权管控"));
        page.addMenuPath(owner, Lang.as("返回"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmMoveCategory")) {
            // Only the first, posted entry carries PCode; later clicks on links reuse the stored
            // root and codes. When no boxes are checked, an empty string is stored.
            if (getRequest().getParameter("PCode") != null) {
                String[] items = getRequest().getParameterValues("checkBoxName");
                buff.setValue("PCode", getRequest().getParameter("PCode"));
                buff.setValue("codes", items == null ? "" : String.join(",", items));
            }
            String root = buff.getString("PCode");
            String codes = buff.getString("codes");
            // The page is refused when the root is neither 1002 nor 1003, or when it was opened
            // under its own name instead of through an owner form.
            if (!"1002".equals(root) && !"1003".equals(root) || getId().equals(owner))
                return page.setMessage(Lang.as("请从商品或供应商资料的列表勾选资料后进入！"));
            // The message left by back() or by the owner is shown once; clearing it keeps it from
            // showing again on the next visit.
            page.setMessage(buff.getString("msg"));
            buff.setValue("msg", "");

            String objType = getRequest().getParameter("objType");
            // A move needs checked codes and a target inside the root's tree, tested by prefix:
            // with root 1003, 10030001 passes and 10020001 is refused.
            if (!Utils.isEmpty(objType) && ("".equals(codes) || !objType.startsWith(root))) {
                page.setMessage(Lang.as("请先勾选需要移动的资料，再选择所属的分类！"));
            } else if (!Utils.isEmpty(objType)) {
                DataSet dataIn = new DataSet();
                // The target type goes in the head and in each row; there is one row per checked
                // code.
                dataIn.head().setValue("ObjType_", objType);
                for (String code : codes.split(","))
                    dataIn.append().setValue("Code_", code).setValue("ObjType_", objType);
                // Suppliers (1002) are moved by the supplier service, and products by the stock
                // product modify service.
                ServiceSign svr = ("1002".equals(root) ? ScmServices.TAppSupInfo.UpdateObjType
                        : StockServices.TAppPartStock.modify).callLocal(this, dataIn);
                if (svr.isOk()) {
                    // On success the owner list reopens filtered to the target; moving three codes
                    // to 10030001 reports "已将 3 笔资料移至分类 10030001".
                    RedirectPage redirect = new RedirectPage(this, owner).put("objType", objType);
                    if ("1003".equals(root))
                        redirect.put("submit", "updateBuff"); // the product list's category links carry it
                    return redirect.put("msg",
                            String.format(Lang.as("已将 %d 笔资料移至分类 %s"), dataIn.size(), objType));
                }
                // A failed move falls through, so the tree is drawn with the service's message.
                page.setMessage(svr.message());
            }

            // The full type list is loaded, and each of the loops below keeps only the codes under
            // the root.
            ServiceSign svr = PdmServices.TAppObjType.GetTypeList.callLocal(this, new DataRow());
            if (svr.isFail())
                return page.setMessage(svr.message());
            DataSet types = svr.dataOut();
            page.appendContent(html -> {
                html.print("<p>%s%s</p><ul style='list-style:none;padding:0'>", Lang.as("已勾选："),
                        "".equals(codes) ? Lang.as("无") : UIComponent.escape(codes));
                for (types.first(); types.fetch();) {
                    String code = types.getString("Code_");
                    if (!code.startsWith(root))
                        continue;
                    // Each 4 characters of a code is one level, indented 1.5em per level: 1003
                    // gives 0em, 10030001 gives 1.5em, and 100300010002 gives 3em.
                    html.print("<li style='padding-left:%sem'>%s (%s)", (code.length() / 4 - 1) * 1.5,
                            UIComponent.escape(types.getString("Name_")), code);
                    // "Move here" links appear only when codes are checked.
                    if (!"".equals(codes))
                        html.print(" <a href='%s.moveCategory?objType=%s'>%s</a>", owner, code, Lang.as("移至此分类"));
                    // The 4-character root itself has no delete link.
                    if (code.length() > 4)
                        html.print(" <a href='%s.deleteCusObject?Code_=%s' onclick=\"return confirm('%s')\">%s</a>",
                                owner, code, Lang.as("确定要删除此分类吗？"), Lang.as("删除"));
                    html.print("</li>");
                }
                // The second pass rewinds the same dataset with first(); the parent choices
                // include the root, so sub-categories can be added directly under it.
                html.print("</ul><form method='post' action='%s.appendCusObject'><select name='PCode_'>", owner);
                for (types.first(); types.fetch();) {
                    if (types.getString("Code_").startsWith(root))
                        html.print("<option value='%s'>%s</option>", types.getString("Code_"),
                                UIComponent.escape(types.getString("Name_")));
                }
                html.print("</select> <input name='Name_' placeholder='%s'> <button>%s</button></form>",
                        Lang.as("下级分类名称"), Lang.as("增加下级分类"));
            });
        }
        return page;
    }

    /**
     * Adds a category named Name_ under the posted parent PCode_; an empty name is refused before
     * the service is called.
     */
    public IPage appendCusObject() throws Exception {
        DataRow headIn = new DataRow();
        headIn.setValue("PCode_", getRequest().getParameter("PCode_"));
        headIn.setValue("Name_", getRequest().getParameter("Name_"));
        if (Utils.isEmpty(headIn.getString("Name_")))
            return back(Lang.as("分类名称不允许为空！"));
        ServiceSign svr = PdmServices.TAppObjType.Append.callLocal(this, headIn);
        return back(svr.isFail() ? svr.message() : String.format(Lang.as("已增加分类 %s"), headIn.getString("Name_")));
    }

    /**
     * The code is passed to the service unchecked, and the service's result decides the message.
     */
    public IPage deleteCusObject() throws Exception {
        String code = getRequest().getParameter("Code_");
        ServiceSign svr = PdmServices.TAppObjType.Delete.callLocal(this, new DataRow().setValue("Code_", code));
        return back(svr.isFail() ? svr.message() : String.format(Lang.as("已删除分类 %s"), code));
    }

    // back to the tree through the owner, the message kept for it
    private IPage back(String msg) {
        // The message is kept in the shared buffer for execute to show after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmMoveCategory")) {
            buff.setValue("msg", msg);
        }
        // The redirect carries no PCode, so execute reuses the stored root and codes.
        return new RedirectPage(this, owner() + ".moveCategory");
    }

    // the form whose method runs this page: /forms/<Owner>.<method>
    private String owner() {
        // For example, /forms/TFrmPartInfo.moveCategory gives TFrmPartInfo; a last segment without
        // a dot is used whole.
        String uri = getRequest().getRequestURI();
        uri = uri.substring(uri.lastIndexOf('/') + 1);
        return uri.contains(".") ? uri.substring(0, uri.indexOf('.')) : uri;
    }
}
