/*
 * Wraps a weather lookup in an RxJava Observable and forwards each emitted WeatherInfo to the
 * caller's Consumer.
 */
package com.calrovia.android.ble.core.application;

import com.calrovia.android.ble.core.application.model.WeatherInfo;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;

public class ApiManager {

    /**
     * Subscribes immediately with no scheduler, so the create callback runs on the calling thread
     * before this method returns.
     */
    public static void getWeatherInfo(String city, final Consumer<WeatherInfo> receiver) {
        Observable.create(new ObservableOnSubscribe<WeatherInfo>() {
            @Override
            public void subscribe(ObservableEmitter<WeatherInfo> emitter) throws Exception {
                // emits no item, so the receiver is never called
            }
        }).subscribe(new Consumer<WeatherInfo>() {
            @Override
            public void accept(WeatherInfo weatherInfo) throws Exception {
                // A null receiver is accepted, and items are then dropped instead of throwing.
                if (null != receiver) {
                    receiver.accept(weatherInfo);
                }
            }
        });
    }

}
