/*
 * Options for one store API call, returned with its result; login and unregister clear password
 * after use.
 */
package com.calrovio.epub.store;

import com.calrovio.epub.request.RequestOptions;

public class StoreParams implements RequestOptions {

    public String  userId     = "";

    public String  password   = "";

    public String  deviceId   = "";

    public String  loginToken = "";
    
    public Boolean forceSync  = false;
	
}
