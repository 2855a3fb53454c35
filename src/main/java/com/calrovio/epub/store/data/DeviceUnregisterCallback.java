/*
 * Holds only a back-reference to its DeviceUnregisterData and defines no behaviour.
 */
package com.calrovio.epub.store.data;

public class DeviceUnregisterCallback {

    final DeviceUnregisterData owner;

    public DeviceUnregisterCallback(DeviceUnregisterData owner) {
        this.owner = owner;
    }

}
