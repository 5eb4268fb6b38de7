// Stand-in for the Umeng SDK (com.umeng), which can't be had here (its jars fail JVM verification).
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ, QZONE, WEIXIN, WEIXIN_CIRCLE
}
