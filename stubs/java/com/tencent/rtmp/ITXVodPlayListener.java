// Stand-in for Tencent LiteAV (cannot be had here): player events (2004 begin, 2005 progress, 2006 end).
package com.tencent.rtmp;

import android.os.Bundle;

public interface ITXVodPlayListener {
    void onPlayEvent(TXVodPlayer player, int event, Bundle param);

    void onNetStatus(TXVodPlayer player, Bundle status);
}
