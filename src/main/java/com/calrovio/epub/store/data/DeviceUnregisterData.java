/*
 * Unregisters a device. buildPayload encrypts id, password and deviceId from params into an XML
 * request with url_gubun "700". applyPayload only parses the "result" element into the inherited
 * code and message, with no local store changes. Params must be filled before buildPayload, and
 * the payload is stored in the inherited field before the base class builds from it.
 */
package com.calrovio.epub.store.data;

import com.calrovio.epub.request.BaseResult;
import com.calrovio.epub.request.Payload;
import com.calrovio.epub.request.XmlPayload;
import com.calrovio.epub.store.cipher.CalrovioReaderCipher;

import java.io.UnsupportedEncodingException;

public class DeviceUnregisterData extends BaseResult implements DataInterface {

    public DeviceUnregisterParams params;
    public DeviceUnregisterCallback callback;

    public DeviceUnregisterData() {
        this.params = new DeviceUnregisterParams(this);
        this.callback = new DeviceUnregisterCallback(this);
    }

    @Override
    public Payload buildPayload() throws UnsupportedEncodingException {
        XmlPayload payload = new XmlPayload();
        payload.addParam("url_gubun", "700");
        payload.addParam("id", CalrovioReaderCipher.encrypt(params.id));
        payload.addParam("pwd", CalrovioReaderCipher.encrypt(params.password));
        payload.addParam("device_id", CalrovioReaderCipher.encrypt(params.deviceId));
        this.payload = payload;
        return super.buildPayload();
    }

    @Override
    public void applyPayload(Payload payload) {
        super.parseByTag(payload, "result");
    }

}
