// Stand-in for the outside framework cn.cerc.*: the system table names used here.
package cn.cerc.mis.core;

import org.springframework.stereotype.Component;

@Component
public class SystemTable implements ISystemTable {
    @Override
    public String getBookInfo() {
        return "s_ourinfo";
    }

    @Override
    public String getCurrentUser() {
        return "s_currentuser";
    }

    @Override
    public String getManageBook() {
        return "s_managebook";
    }
}
