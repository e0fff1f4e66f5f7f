/*
 * Two public fields: a flag starting true, and currentVersion starting at -1.
 */
package hk.calberio.kdg.bean;

public class AppVersion {
    public boolean isFirstUseDaily = true;
    public int currentVersion = -1;
}
