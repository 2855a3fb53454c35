/*
 * Marker interface with no members, implemented by the request data classes here.
 */
package com.calrovio.epub.store.data;

public interface DataInterface {

}
