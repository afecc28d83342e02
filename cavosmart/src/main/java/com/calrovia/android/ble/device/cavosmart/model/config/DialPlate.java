/*
 * Carries the selected watch face index and encodes it as a single byte for the dial plate
 * command; defaultValue selects index 0.
 */
package com.calrovia.android.ble.device.cavosmart.model.config;

import com.calrovia.android.ble.core.util.ArrayListUtil;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.cavosmart.protocol.CavoCommand;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * 表盘
 */
public class DialPlate extends AbstractConfig {

  private int index;

  @Override
  public ByteBuffer createBuffer() {
    // The cast keeps only the low 8 bits, so index 256 is sent as 0.
    return ByteBuffer.allocate(1).order(ByteOrder.BIG_ENDIAN).put((byte) index);
  }

  public List<? extends AbstractConfig> defaultValue() {
    this.index = 0;
    return ArrayListUtil.newArrayList(this);
  }

  @Override
  public MeasureCommand getCommand() {
    return CavoCommand.DIAL_PLATE;
  }

  /**
   * Equality and the hash depend only on getCommand, which returns the same constant for every
   * instance, so any two DialPlate objects compare equal and hash alike whatever their index.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    DialPlate that = (DialPlate) o;

    return getCommand() != null ? getCommand().equals(that.getCommand())
        : that.getCommand() == null;
  }

  @Override
  public int hashCode() {
    return getCommand() != null ? getCommand().hashCode() : 0;
  }

  public int getIndex() {
    return index;
  }

  public void setIndex(int index) {
    this.index = index;
  }


}
