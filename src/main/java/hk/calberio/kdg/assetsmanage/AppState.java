/*
 * Holds three mutable static fields that any code in the process can read and write.
 */
package hk.calberio.kdg.assetsmanage;

public class AppState {
    public static boolean inventoryManagement;
    public static String label;
    public static int userRole;
}
