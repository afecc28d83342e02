/*
 * Contract for a source of ANCS messages: subscribe attaches a consumer using a context, publish
 * hands a message in, and unsubscribe detaches.
 */
package com.calrovia.android.ble.device.band.ancs.provider;

import android.content.Context;

import com.calrovia.android.ble.device.band.ancs.model.ANCSMessage;

import io.reactivex.functions.Consumer;

/**
 * messageprovider 提供消息数据
 */
public interface ANCSMessageProvider<T extends ANCSMessage> {
    void subscribe(Context context, Consumer<T> receiver);

    void unsubscribe();

    void publish(T message);
}
