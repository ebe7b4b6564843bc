/*
 * A Spring component whose methods each return the path of one PNG under /static/images, built by
 * the shared img helper from a short name.
 */
package site.diteng.common.my.forms.ui.config;

import org.springframework.stereotype.Component;

// Addresses of the images the pages show.
@Component
public class ImageConfig {
    /**
     * Adds the /static/images/ prefix and the .png suffix, so img("search") gives
     * /static/images/search.png; names are not checked against existing files.
     */
    private static String img(String name) {
        return "/static/images/" + name + ".png";
    }

    public String TAOBAO() {
        return img("taobao");
    }

    public String SEARCH_ICON() {
        return img("search");
    }

    public String BLOCK301_LEFT() {
        return img("block301_left");
    }

    public String CardGroup2() {
        return img("card_group2");
    }

    public String CardGroup4() {
        return img("card_group4");
    }

    public String CardGroup16() {
        return img("card_group16");
    }

    public String Device_Pc() {
        return img("device_pc");
    }

    /**
     * Hover variants are separate files named with a _hover suffix, e.g.
     * /static/images/device_pc_hover.png.
     */
    public String Device_Pc_Hover() {
        return img("device_pc_hover");
    }

    public String Device_Kanban() {
        return img("device_kanban");
    }

    public String Device_Kanban_Hover() {
        return img("device_kanban_hover");
    }

    public String PART_LINK() {
        return img("part_link");
    }

    public String Plate_Certified() {
        return img("plate_certified");
    }
}
