/*
 * Loads one document's head and body rows for the current company from a table pair chosen by
 * TBType. open must run before head() or getBody(); until then both return null.
 */
package site.diteng.common.ord.other;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;

// 单据（单头 + 单身），按单别取对应的表
public class CustomCredential {
    private final IHandle handle;
    private final TBType tb;
    private String tbNo;
    private MysqlQuery head;
    private MysqlQuery body;

    public CustomCredential(IHandle handle, TBType tb) {
        this.handle = handle;
        this.tb = tb;
    }

    /**
     * CC maps to OrdSupply; every other type uses Tran plus its enum name, to which H or B is then
     * appended. For example, a type named AB reads TranABH and TranABB.
     */
    private String table() {
        return switch (tb) {
        case CC -> "OrdSupply";
        default -> "Tran" + tb.name();
        };
    }

    // mustExists: 单头不存在时抛出异常
    public CustomCredential open(String tbNo, boolean mustExists) throws TBNoNotFindException {
        this.tbNo = tbNo;
        head = new MysqlQuery(handle);
        head.add("select * from %s", table() + "H");
        head.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        head.open();
        // With mustExists false, a missing head is accepted and the body query still runs.
        if (mustExists && head.eof())
            throw new TBNoNotFindException(tbNo);
        body = new MysqlQuery(handle);
        body.add("select * from %s", table() + "B");
        body.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        // Body rows come back in It_ order.
        body.add("order by It_");
        body.open();
        return this;
    }

    public String getTbNo() {
        return tbNo;
    }

    public MysqlQuery head() {
        return head;
    }

    public MysqlQuery getBody() {
        return body;
    }
}
