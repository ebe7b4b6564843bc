/*
 * Static methods supply the names of page-script functions that open a picker. Each returns its
 * own method name as a string, so callers can write the function call into HTML without repeating
 * literals.
 */
package site.diteng.common.my.forms.ui.config;

// Names of the page-script functions that open a picker for an input (called with the input's id).
public class DialogConfig {

    public static String showBrandDialog() {
        return "showBrandDialog";
    }

    public static String showProductDialog() {
        return "showProductDialog";
    }

    public static String showDateDialog() {
        return "showDateDialog";
    }

    public static String showSupDialog() {
        return "showSupDialog";
    }

    public static String showUserDialog() {
        return "showUserDialog";
    }

    public static String showProductClassDialog() {
        return "showProductClassDialog";
    }

    public static String showPartStockDialog() {
        return "showPartStockDialog";
    }

    public static String showCusDialog() {
        return "showCusDialog";
    }

    public static String showYMDialog() {
        return "showYMDialog";
    }

    public static String showDepartmentDialog() {
        return "showDepartmentDialog";
    }

    /**
     * The returned text equals the method name, with its doubled Dialog suffix included.
     */
    public static String showBOMProcessDialogDialog() {
        return "showBOMProcessDialogDialog";
    }

    public static String showProcDepartmentDialog() {
        return "showProcDepartmentDialog";
    }
}
