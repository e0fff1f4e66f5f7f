// Stand-in for the Tencent SuperPlayer kit (cannot be had here): settings shared by every player view; the
// stand-in view reads enableFloatWindow only.
package com.tencent.liteav.demo.play;

public class SuperPlayerGlobalConfig {
    private static final SuperPlayerGlobalConfig instance = new SuperPlayerGlobalConfig();
    public boolean enableFloatWindow = true;
    public TXRect floatViewRect = new TXRect();
    public int maxCacheItem;
    public boolean enableHWAcceleration = true;
    public int renderMode;
    public String playShiftDomain;

    public static SuperPlayerGlobalConfig getInstance() {
        return instance;
    }

    public static class TXRect {
        public int x;
        public int y;
        public int width;
        public int height;
    }
}
