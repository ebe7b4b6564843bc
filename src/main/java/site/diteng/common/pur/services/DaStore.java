/*
 * Contract for opening a document by number, saving it, and reaching its head and body queries.
 */
package site.diteng.common.pur.services;

import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.admin.other.exception.WorkingException;
import cn.cerc.mis.core.DataValidateException;

// 采购单的读写
public interface DaStore {
    int open(String tbNo);

    void save() throws WorkingException, DataValidateException;

    MysqlQuery getTranH();

    MysqlQuery getTranB();
}
