/*
 * Inputs for device unregistration; each is encrypted when the request is built, with null sent as
 * empty.
 */
package com.calrovio.epub.store.data;

public class DeviceUnregisterParams {

    final DeviceUnregisterData owner;
    public String id;
    public String password;
    public String deviceId;

    public DeviceUnregisterParams(DeviceUnregisterData owner) {
        this.owner = owner;
    }

}
