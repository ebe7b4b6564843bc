// Stand-in for the outside framework cn.cerc.*: base of the object messages of an AbstractObjectQueue (sent as JSON).
package cn.cerc.mis.queue;

public class CustomMessageData {
    private String corpNo;
    private String userCode;

    public String getCorpNo() {
        return corpNo;
    }

    public void setCorpNo(String corpNo) {
        this.corpNo = corpNo;
    }

    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }
}
