/*
 * Holds only a back-reference to its LoginData and defines no behaviour.
 */
package com.calrovio.epub.store.data;

public class LoginCallback {

    final LoginData owner;

    public LoginCallback(LoginData owner) {
        this.owner = owner;
    }

}
