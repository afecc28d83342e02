/*
 * Contract for a source of Packet messages: subscribe supplies the consumer, publish pushes one
 * item to it, and unsubscribe stops delivery.
 */
package com.calrovia.android.ble.device.band.ancs.provider;

import android.content.Context;

import com.calrovia.android.ble.device.band.ancs.model.Packet;

import io.reactivex.functions.Consumer;

/**
 * app消息提供者
 */
public interface MessageProvider<T extends Packet> {

    void subscribe(Context context, Consumer<T> consumer);

    void unsubscribe();

    void publish(T t);
}
