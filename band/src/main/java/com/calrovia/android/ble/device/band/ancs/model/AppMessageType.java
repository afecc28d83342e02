/*
 * A plain holder of an app id and package name implementing MessageType; AppMessage writes the app
 * id into its frames. equals and hashCode both use the app id and package name, and two null
 * package names count as equal, so instances can serve as map keys or set members.
 */
package com.calrovia.android.ble.device.band.ancs.model;

/**
 * App 消息类型
 */
public class AppMessageType implements MessageType {

    int appId;
    String packageName;

    @Override
    public int getAppId() {
        return appId;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AppMessageType that = (AppMessageType) o;

        if (appId != that.appId) return false;
        return packageName != null ? packageName.equals(that.packageName) : that.packageName == null;

    }

    @Override
    public int hashCode() {
        int result = appId;
        result = 31 * result + (packageName != null ? packageName.hashCode() : 0);
        return result;
    }
}
