// Stand-in for the Tencent IM SDK v2 (cannot be had here): connection events (the in-memory IM never disconnects).
package com.tencent.imsdk.v2;

public abstract class V2TIMSDKListener {
}
