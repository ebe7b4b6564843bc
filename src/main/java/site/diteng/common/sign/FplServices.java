/*
 * One sign, SvrDept.download, in a nested class named after its key prefix.
 */
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

public class FplServices {
    public static class SvrDept {
        public static final ServiceSign download = new ServiceSign("SvrDept.download");
    }
}
