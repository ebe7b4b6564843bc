/*
 * A single ServiceSign keyed SvrGeocode.execute, in a nested class named after its key prefix.
 */
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

public class PApiServices {
    public static class SvrGeocode {
        public static final ServiceSign execute = new ServiceSign("SvrGeocode.execute");
    }
}
