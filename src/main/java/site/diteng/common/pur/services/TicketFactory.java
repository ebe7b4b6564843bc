/*
 * Keeps one copied-document ticket per user in a memory buffer. save writes the ticket and load
 * reads it back. copyTicket passes the stored source and a target to a named service.
 */
package site.diteng.common.pur.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.other.MemoryBuffer;
import site.diteng.common.admin.services.cache.BufferType;

// 单据复制/粘贴：用户复制的单据存于缓存 (getUserForm, 用户, "ticket")，字段 tb、tbNo
public class TicketFactory {
    /**
     * The returned ticket has no number yet.
     */
    public static CredentialTicket create(String tb) {
        return new CredentialTicket(tb);
    }

    public static CredentialTicket load(IHandle handle) {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, handle.getUserCode(), "ticket")) {
            // A missing buffer or an empty number means nothing was copied, so load returns null.
            if (!buff.exists() || buff.getString("tbNo").isEmpty())
                return null;
            CredentialTicket ticket = new CredentialTicket(buff.getString("tb"));
            ticket.setTBNo(buff.getString("tbNo"));
            return ticket;
        }
    }

    // 复制单据到内存（FrmTicket.save）
    public static void save(IHandle handle, String tb, String tbNo) {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, handle.getUserCode(), "ticket")) {
            buff.setValue("tb", tb).setValue("tbNo", tbNo);
        }
    }

    // 把内存中的单据经服务 service 复制到目标单据
    public static void copyTicket(IHandle handle, String corpNo, String service, String targetTB, String targetTBNo)
            throws DataValidateException {
        CredentialTicket ticket = load(handle);
        // Throws with this message when no ticket is stored, before the service is built.
        DataValidateException.stopRun(Lang.as("内存中没有复制的单据"), ticket == null);
        LocalService svr = new LocalService(handle, service);
        // The service receives the source from the ticket and the target from the arguments, all
        // in its input head.
        svr.dataIn().head().copyValues(DataRow.of("corpNo", corpNo, "srcTB", ticket.getTB(), "srcTBNo",
                ticket.getTBNo(), "targetTB", targetTB, "targetTBNo", targetTBNo));
        boolean ok = svr.exec();
        // A failed run throws with the service's own message.
        DataValidateException.stopRun(svr.message(), !ok);
    }
}
