/*
 * Logs in. buildPayload sends the encrypted id, password and device id, plus the device name, with
 * url_gubun "100". applyPayload reads the result from the "auth_result" element rather than
 * "result".
 */
package com.calrovio.epub.store.data;

import com.calrovio.epub.request.BaseResult;
import com.calrovio.epub.request.Payload;
import com.calrovio.epub.request.XmlPayload;
import com.calrovio.epub.store.cipher.CalrovioReaderCipher;

import java.io.UnsupportedEncodingException;

public class LoginData extends BaseResult implements DataInterface {

    public LoginParams params;
    public LoginCallback callback;

    public LoginData() {
        this.params = new LoginParams(this);
        this.callback = new LoginCallback(this);
    }

    @Override
    public Payload buildPayload() throws UnsupportedEncodingException {
        XmlPayload payload = new XmlPayload();
        payload.addParam("url_gubun", "100");
        payload.addParam("id", CalrovioReaderCipher.encrypt(params.id));
        payload.addParam("pwd", CalrovioReaderCipher.encrypt(params.password));
        payload.addParam("device_id", CalrovioReaderCipher.encrypt(params.deviceId));
        // The device name is the only field sent as plain text, without passing through the
        // cipher.
        payload.addParam("device_name", params.deviceName);

        this.payload = payload;

        return super.buildPayload();
    }

    @Override
    public void applyPayload(Payload payload) {
        super.parseByTag(payload, "auth_result");
    }

}
