/*
 * Contract for a protocol command tied to a peripheral type and a TLFrame type: it decodes a frame
 * into measure data, exposes its numeric value and action, and names the next and waiting
 * commands.
 */
package com.calrovia.android.ble.core.serializer;

import com.calrovia.android.ble.core.aggregate.Peripheral;
import com.calrovia.android.ble.core.serializer.command.IAction;
import com.calrovia.android.ble.core.serializer.protocol.TLFrame;

import java.util.List;

public interface BasicCommand<P extends Peripheral, T extends TLFrame> {

    List<AbstractMeasureData> decode(T frame, P peripheral);

    int getCommandValue();

    IAction<P> getAction();

    BasicCommand nextCommand(P peripheral);

    BasicCommand getWaitCommand(P peripheral);
}
