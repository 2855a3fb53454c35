/*
 * Login inputs read by LoginData; every field except deviceName is encrypted before sending.
 */
package com.calrovio.epub.store.data;

public class LoginParams {

    final LoginData owner;
    public String id;
    public String password;
    public String deviceId;
    public String deviceName;

    public LoginParams(LoginData owner) {
        this.owner = owner;
    }

}
