/*
 * Fills a Banner with image urls, loads each one through Glide into the banner's ImageView, and
 * starts the rotation once images and loader are set.
 */
package com.syrivik.student.utils

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.youth.banner.Banner
import com.youth.banner.loader.ImageLoader

/**
 * 设置轮播图片(Glide加载)并开始轮播
 */
fun Banner.initBanner(imgUrls: List<String>) {
    setImages(imgUrls)
            .setImageLoader(object : ImageLoader() {
                override fun displayImage(context: Context, path: Any, imageView: ImageView) {
                    Glide.with(context).load(path).into(imageView)
                }
            })
            .start()
}
