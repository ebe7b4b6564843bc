// Stand-in for the public geocoding service: turns an address into "lng,lat" by hashing it into mainland China's box.
package site.diteng.stub.papi;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.IService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;

@Component
public class SvrGeocode implements IService {

    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) throws WorkingException, NoSuchAlgorithmException {
        String address = dataIn.head().getString("address_").trim().replaceAll("\\s+", "");
        if (address.isEmpty())
            throw new WorkingException(Lang.as("地址不允许为空"));
        // Unlike a real geocoder, nothing is looked up here: any non-empty text, once its
        // whitespace is stripped, gets a repeatable point from its SHA-256 hash, unrelated to
        // where it lies.
        byte[] h = MessageDigest.getInstance("SHA-256").digest(address.getBytes(StandardCharsets.UTF_8));
        double lng = 97.5 + 25.0 * fraction(h, 0); // 97.5 .. 122.5
        double lat = 22.0 + 18.0 * fraction(h, 8); // 22.0 .. 40.0
        DataSet dataOut = new DataSet();
        dataOut.append().setValue("address_", address)
                .setValue("location_", String.format(java.util.Locale.ROOT, "%.6f,%.6f", lng, lat));
        return dataOut.setOk();
    }

    // 0 <= result < 1 from 6 bytes of the hash
    private static double fraction(byte[] h, int from) {
        long v = 0;
        for (int i = from; i < from + 6; i++)
            v = (v << 8) | (h[i] & 0xff);
        return v / (double) (1L << 48);
    }
}
