// Stand-in for Tencent's live video SDK (the real one measures Tencent's servers): one server's
// ping result. The app only keeps lists of them.
package com.tencent.av;

public class PingResult {
}
