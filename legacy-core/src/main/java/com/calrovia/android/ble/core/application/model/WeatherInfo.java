/*
 * Model type handed to weather receivers by ApiManager; it declares no fields.
 */
package com.calrovia.android.ble.core.application.model;

public class WeatherInfo {
}
