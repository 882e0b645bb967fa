// Stand-in for Tencent's live video SDK (the real one lists Tencent's servers): one server. The
// app only keeps lists of them.
package com.tencent.av;

public class ServerInfo {
}
