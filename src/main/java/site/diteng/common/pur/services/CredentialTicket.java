/*
 * Value object that pairs a fixed doc type with a settable number; equality and hash use both.
 */
package site.diteng.common.pur.services;

import java.util.Objects;

// 复制到内存的单据（单别 + 单号）
public class CredentialTicket {
    private final String tb;
    /**
     * Stays null until setTBNo is called.
     */
    private String tbNo;

    public CredentialTicket(String tb) {
        this.tb = tb;
    }

    public String getTB() {
        return tb;
    }

    public String getTBNo() {
        return tbNo;
    }

    public void setTBNo(String tbNo) {
        this.tbNo = tbNo;
    }

    // 粘贴到目标单据的网址
    public String getPasteUrl(String page, String targetTbNo) {
        // Uses only its arguments, not this ticket's fields: page "FrmX" with target "AB001" gives
        // "FrmX?tbNo=AB001&ticket=1".
        return String.format("%s?tbNo=%s&ticket=1", page, targetTbNo);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CredentialTicket other && Objects.equals(tb, other.tb) && Objects.equals(tbNo, other.tbNo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tb, tbNo);
    }
}
