// Stand-in for the Weibo SDK's share exception (com.sina.weibo.sdk.exception.WeiboShareException), thrown by
// the stand-in share API WeiboShareAPIImpl when no Weibo client is installed.
package com.sina.weibo.sdk.exception;

public class WeiboShareException extends RuntimeException {
    public WeiboShareException(String message) {
        super(message);
    }
}
