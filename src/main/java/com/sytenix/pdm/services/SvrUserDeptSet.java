/*
 * Manages which extra departments a user is linked to, through DeptUserPermissionEntity rows keyed
 * by user code and linked department code. The two download methods read the links of the user
 * named by UserCode_ in the input. They leave out the department of the logged-in user, which is
 * found through the cached UserList. downloadPermission merges those links with every enabled
 * department into a checklist with a Status_ flag, and saveSelect writes a submitted selection
 * back so that the stored links match it.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.UserInfoEntity;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.pdm.entity.DeptUserPermissionEntity;
import site.diteng.common.sign.PdmServices;

@Component
public class SvrUserDeptSet implements IService {
    @Autowired
    private UserList userList;

    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrUserDeptSet.class);
    }

    // 查询用户的额外权限部门
    public DataSet downloadDeptPermission(IHandle handle, DataRow headIn) throws UserNotFindException {
        // This looks up the logged-in user, not the UserCode_ from the input; a missing cache
        // entry raises UserNotFindException.
        UserInfoEntity userinfo = userList.get(handle.getUserCode())
                .orElseThrow(() -> new UserNotFindException(handle.getUserCode()));
        return EntityMany.open(handle, DeptUserPermissionEntity.class, (Consumer<SqlWhere>) sql -> {
                    sql.eq("UserCode_", headIn.getString("UserCode_"));
                    //屏蔽用户自己所处在的部门
                    sql.neq("LinkDeptCode_",userinfo.getDeptCode_());
                })
                .dataSet()
                .setState(1);
    }

    // 查询用户的部门权限设定
    @DataValidate(value = "UserCode_", message = "用户代码不允许为空")
    public DataSet downloadPermission(IHandle handle, DataRow headIn) throws WorkingException, UserNotFindException {
        UserInfoEntity userinfo = userList.get(handle.getUserCode())
                .orElseThrow(() -> new UserNotFindException(handle.getUserCode()));
        // 查询用户已有部门权限
        DataSet dataOut = EntityMany.open(handle, DeptUserPermissionEntity.class, (Consumer<SqlWhere>) sql -> {
                    sql.eq("UserCode_", headIn.getString("UserCode_"));
                    //屏蔽用户自己所处在的部门
                    sql.neq("LinkDeptCode_",userinfo.getDeptCode_());
                })
                .dataSet()
                .disableStorage();

        // 查询所有部门资料
        ServiceSign svr = PdmServices.TAppDept.Download.callLocal(handle, DataRow.of("Disable_", false));
        if (svr.isFail()) {
            throw new WorkingException(svr.dataOut().message());
        }
        DataSet ds = svr.dataOut();

        // 遍历所有部门资料
        for (ds.first(); ds.fetch(); ) {
            //部门代码非为当前用户所属部门
            if(!ds.getString("Code_").equals(userinfo.getDeptCode_())) {
                // 判断用户所在输出内的部门是否包含此部门
                if (!dataOut.locate("LinkDeptCode_", ds.getString("Code_"))) {
                    dataOut.append();
                    dataOut.setValue("LinkDeptCode_", ds.getString("Code_"));
                    dataOut.setValue("Status_", false);
                } else {
                    // Status_ true marks a department the user is already linked to, and false
                    // marks one offered but not yet selected; links to departments missing from
                    // the list get no DeptName_ or Status_.
                    dataOut.setValue("Status_", true);
                }
                dataOut.setValue("DeptName_", ds.getString("Name_"));
                dataOut.setValue("Remark_", ds.getString("Remark_"));
            }

        }
        // Sorting by department code gives one order, whether a row came from an existing link or
        // was appended.
        dataOut.setSort("LinkDeptCode_");
        return dataOut.setState(1);
    }


    //保存用户额外的部门开窗权限
    @DataValidate(value = "UserCode_", message = "用户代码不允许为空")
    public DataSet saveSelect(IHandle handle, DataSet dataIn) {
        String userCode = dataIn.head().getString("UserCode_");
        // 查询用户已有部门权限
        EntityMany<DeptUserPermissionEntity> entityMany = EntityMany.open(handle, DeptUserPermissionEntity.class);
        DataSet dataOut = EntityMany.open(handle, DeptUserPermissionEntity.class, (Consumer<SqlWhere>) sql -> {
                    sql.eq("UserCode_", dataIn.head().getString("UserCode_"));
                })
                .dataSet()
                .disableStorage();

        // The first pass removes every stored link for this user whose department is not among the
        // submitted rows, so submitting no rows removes all of them.
        for (; dataOut.fetch(); ) {
            if (!dataIn.locate("LinkDeptCode_", dataOut.getString("LinkDeptCode_"))) {
                entityMany.deleteIf(tmp -> tmp.getLinkDeptCode_().equals(dataOut.getString("LinkDeptCode_"))
                        && tmp.getUserCode_().equals(userCode));
            }
        }

        //查询已有权限
        DataSet ds = entityMany
                .dataSet();

        // 遍历权限
        for (; dataIn.fetch(); ) {
            String deptCode = dataIn.getString("LinkDeptCode_");
            // The second pass inserts a link for each submitted department not already stored for
            // this user, so existing links are kept rather than recreated.
            boolean exists = ds.locate("LinkDeptCode_;UserCode_", deptCode, userCode);
            if (!exists) {
                entityMany.insert(item -> {
                    item.setUserCode_(userCode);
                    item.setLinkDeptCode_(deptCode);
                });
            }
        }
        // An empty data set with state 1 signals success.
        return new DataSet().setState(1);
    }
}
