package com.telveria.smartpen.network;

import android.graphics.Bitmap;

/**
 * 图片下载回调，失败时 image 为 null
 */
public interface NetworkImageListener {

    void downloadImageCallback(String imageUrl, Bitmap image);
}
