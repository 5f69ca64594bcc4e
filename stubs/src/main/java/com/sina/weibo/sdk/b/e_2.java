// Stand-in for the Weibo SDK's share exception (com.sina.weibo.sdk.b, called as e_2), thrown by the
// stand-in share API i_2 when no Weibo client is installed.
package com.sina.weibo.sdk.b;

public class e_2 extends RuntimeException {
    public e_2(String message) {
        super(message);
    }
}
