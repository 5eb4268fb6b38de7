// Stand-in for Banner 1.4 (com.youth.banner), which can't be had here (not served on Maven Central).
package com.youth.banner.listener;

public interface OnBannerListener {
    void OnBannerClick(int position);
}
