/*
 * Draws a QR code of the stored text on the server and emits it as an img tag with a base64 PNG
 * data URI, using the escaped text as its title. The image is drawn again on every output call.
 */
package site.diteng.common.my.forms.ui.qrcode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

import com.itextpdf.text.pdf.BarcodeQRCode;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

// QR code image of a text (PNG drawn on the server, inline in the page).
public class UIQrCode extends UIComponent {
    private String code = "";

    public UIQrCode(UIComponent owner) {
        super(owner);
    }

    public UIQrCode setCode(String code) {
        this.code = code;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        // Asks for a 200 by 200 symbol. The AWT image's real size is read back on the next line
        // rather than assumed.
        Image awt = new BarcodeQRCode(code, 200, 200, null).createAwtImage(Color.BLACK, Color.WHITE);
        // Copies the AWT image into an RGB BufferedImage because ImageIO writes a RenderedImage,
        // not a plain Image.
        BufferedImage img = new BufferedImage(awt.getWidth(null), awt.getHeight(null), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.drawImage(awt, 0, 0, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            // A failed write into memory becomes an unchecked exception, because output declares
            // no checked one.
            throw new RuntimeException(e);
        }
        html.print("<img class='ui-qrcode' title=\"%s\" src=\"data:image/png;base64,%s\"/>", escape(code),
                Base64.getEncoder().encodeToString(out.toByteArray()));
    }
}
