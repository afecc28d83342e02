package com.calrovia.android.ble.device.band.model.enums;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One pause interval of a sport record (SportReport): start and end as the band's 4-byte UTC
 * seconds.
 */
@Getter
@Setter
@ToString
public class SportState {
    private int start;
    private int end;
}
