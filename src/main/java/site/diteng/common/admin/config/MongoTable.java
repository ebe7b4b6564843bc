/*
 * Each getter returns a fixed collection name, giving callers one spelling per collection.
 */
package site.diteng.common.admin.config;

// MongoDB 集合名称
public class MongoTable {
    public static String getPartInfo() {
        return "partinfo";
    }

    public static String getTemplate() {
        return "template";
    }

    public static String getBookInfo() {
        return "bookinfo";
    }

    public static String getTranDEH() {
        return "trandeh";
    }
}
