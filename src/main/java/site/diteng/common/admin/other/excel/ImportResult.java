/*
 * Holds one row's import outcome as a fluent builder: each setter returns the same object, and the
 * static factories start a new one. message defaults to empty, and tid stays null unless it is
 * set.
 */
package site.diteng.common.admin.other.excel;

// Excel 导入一行的结果
public class ImportResult {
    private boolean result;
    private String message = "";
    private Long tid;

    /**
     * Unlike the static succeed, this instance form changes only the flag and keeps the current
     * message and tid.
     */
    public ImportResult succeed() {
        return result(true);
    }

    public static ImportResult succeed(int tid, String message) {
        return new ImportResult().result(true).tid((long) tid).message(message);
    }

    public static ImportResult fail(String message) {
        return new ImportResult().result(false).message(message);
    }

    public ImportResult fail() {
        return result(false);
    }

    public boolean result() {
        return result;
    }

    public ImportResult result(boolean result) {
        this.result = result;
        return this;
    }

    public String message() {
        return message;
    }

    public ImportResult message(String message) {
        this.message = message;
        return this;
    }

    public Long tid() {
        return tid;
    }

    public ImportResult tid(Long tid) {
        this.tid = tid;
        return this;
    }
}
