/* Stand-in for the Tencent open SDK (com.tencent.connect), which no registry serves: a plain stand-in. */
package com.tencent.connect;

public class UserInfo {
}
