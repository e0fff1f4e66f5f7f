// Stand-in for the Tencent IM SDK v2 (cannot be had here): SDK options (none are used in memory).
package com.tencent.imsdk.v2;

public class V2TIMSDKConfig {
}
