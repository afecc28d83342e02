package com.calrovia.android.ble.core.ancs.provider;

import android.content.Context;

import com.calrovia.android.ble.core.ancs.model.AncsNotification;

import io.reactivex.functions.Consumer;

/**
 * 消息提供者
 *
 */
public interface MessageProvider<T extends AncsNotification> {

    /**
     * 订阅提通知
     * @param consumer
     */
    void subscribe(Context context, Consumer<T> consumer);

    /**
     * 取消订阅
     */
    void unsubscribe();

    /**
     * 发布通知
     * @param notification
     */
    void publish(T notification);
}
