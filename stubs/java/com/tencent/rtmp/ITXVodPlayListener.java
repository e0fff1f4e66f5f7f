// Stand-in for Tencent LiteAV (cannot be had here): the player's event listener; the TXVodPlayer stand-in never calls it.
package com.tencent.rtmp;

import android.os.Bundle;

public interface ITXVodPlayListener {
    void onPlayEvent(TXVodPlayer player, int event, Bundle param);

    void onNetStatus(TXVodPlayer player, Bundle status);
}
