// Stand-in for Tencent's IM SDK (the real one signs in against Tencent's cloud): its log levels.
package com.tencent;

public enum TIMLogLevel {
    DEBUG,
    INFO
}
