/*
 * Declares a source of ANCS messages that a caller subscribes to with a consumer and later
 * unsubscribes from.
 */
package com.calrovia.android.ble.core.ancs.provider;

import android.content.Context;

import com.calrovia.android.ble.core.ancs.model.ANCSMessage;

import io.reactivex.functions.Consumer;

public interface ANCSMessageProvider<T extends ANCSMessage> {

    void subscribe(Context context, Consumer<T> receiver);

    void unsubscribe();

    void publish(T message);
}
