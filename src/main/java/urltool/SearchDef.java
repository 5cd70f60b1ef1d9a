/*
 * Holds three int settings in static fields, so every caller in the process shares one set of
 * values; each reads 0 until its setter runs.
 */
package urltool;

public class SearchDef {
    private static int styleId;
    private static int systemId;
    private static int isDefault;

    public static int getStyleId() {
        return styleId;
    }

    public static void setStyleId(int styleId) {
        SearchDef.styleId = styleId;
    }

    public static int getSystemId() {
        return systemId;
    }

    public static void setSystemId(int systemId) {
        SearchDef.systemId = systemId;
    }

    public static int getIsDefault() {
        return isDefault;
    }

    public static void setIsDefault(int isDefault) {
        SearchDef.isDefault = isDefault;
    }
}
