// Stand-in for the outside framework cn.cerc.*: the system table names used here, and the manage book's corp number.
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

    // the manage book is the corp whose brands and products other corps copy: the seed corp
    @Override
    public String getManageBook() {
        return "000000";
    }
}
