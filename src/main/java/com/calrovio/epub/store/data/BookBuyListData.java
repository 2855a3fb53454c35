/*
 * Requests the list of books an account has bought. buildPayload encrypts id, deviceId and bookId
 * from params into an XML request with url_gubun "200". applyPayload parses the "result" element
 * into the inherited code and message. Only when that code is "Y" does it pass the whole response
 * document to a BookBuyListStore, built on the payload's context, to replace the stored books.
 * Params must be set before buildPayload runs.
 */
package com.calrovio.epub.store.data;

import com.calrovio.epub.reader.database.BookBuyListStore;
import com.calrovio.epub.request.BaseResult;
import com.calrovio.epub.request.Payload;
import com.calrovio.epub.request.XmlPayload;
import com.calrovio.epub.store.cipher.CalrovioReaderCipher;

import java.io.UnsupportedEncodingException;

public class BookBuyListData extends BaseResult implements DataInterface {

    public BookBuyListParams params;
    public BookBuyListItems items;

    public BookBuyListData() {
        this.params = new BookBuyListParams(this);
        this.items = new BookBuyListItems(this);
    }

    @Override
    public Payload buildPayload() throws UnsupportedEncodingException {
        XmlPayload payload = new XmlPayload();
        payload.addParam("url_gubun", "200");
        payload.addParam("id", CalrovioReaderCipher.encrypt(params.id));
        payload.addParam("device_id", CalrovioReaderCipher.encrypt(params.deviceId));
        payload.addParam("book_id", CalrovioReaderCipher.encrypt(params.bookId));
        this.payload = payload;
        return super.buildPayload();
    }

    @Override
    public void applyPayload(Payload payload) {
        super.parseByTag(payload, "result");

        if (getCode().equals("Y")) {
            new BookBuyListStore(((XmlPayload) payload).getContext()).replaceBooks(((XmlPayload) payload).getDocument());
        }
    }

}
