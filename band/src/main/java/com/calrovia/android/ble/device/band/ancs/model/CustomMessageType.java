/*
 * Identifies a custom message category by an app id and a package name. Equality and hashing cover
 * both fields, so instances can serve as map keys or set members.
 */
package com.calrovia.android.ble.device.band.ancs.model;

/**
 * 自定义消息类型 需要设置app的package name
 */
public class CustomMessageType implements MessageType {
    int appId;

    @Override
    public int getAppId() {
        return appId;
    }

    String packageName;

    @Override
    public String getPackageName() {
        return this.packageName;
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

        CustomMessageType that = (CustomMessageType) o;

        if (appId != that.appId) return false;
        // Two null package names count as equal.
        return packageName != null ? packageName.equals(that.packageName) : that.packageName == null;
    }

    @Override
    public int hashCode() {
        int result = appId;
        // A null package name contributes 0. Changing either field through the setters changes the
        // hash, so a stored instance should not be mutated.
        result = 31 * result + (packageName != null ? packageName.hashCode() : 0);
        return result;
    }
}
