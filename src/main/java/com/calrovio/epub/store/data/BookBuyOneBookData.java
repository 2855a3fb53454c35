/*
 * Checks whether one book counts as bought. buildPayload sends the encrypted id, device id and
 * book id with url_gubun "200". applyPayload parses "result" and, when the code is "Y", scans the
 * "book" elements for one whose bookid text equals the freshly encrypted login id and whose gubn
 * is "Y". A match sets code "Y" with an empty message; otherwise the code becomes "N" with a
 * localized not-bought message. The payload's options must be a StoreParams carrying a loginToken.
 */
package com.calrovio.epub.store.data;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.request.BaseResult;
import com.calrovio.epub.request.Payload;
import com.calrovio.epub.request.XmlPayload;
import com.calrovio.epub.store.StoreParams;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.store.cipher.CalrovioReaderCipher;

import java.io.UnsupportedEncodingException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BookBuyOneBookData extends BaseResult implements DataInterface {

    public BookBuyOneBookParams params;
    public BookBuyOneBookItems items;

    public BookBuyOneBookData() {
        this.params = new BookBuyOneBookParams(this);
        this.items = new BookBuyOneBookItems(this);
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

        // The token holds the book id (stored encrypted); it is decrypted and then encrypted again
        // for the wire. The encrypted form is what gets compared with the bookid text in the
        // response.
        StoreParams params = ((StoreParams) ((XmlPayload) payload).getOptions());
        // The comparison in the loop is made on ciphertext, so the token is decoded with DrmUtil
        // and re-encoded with CalrovioReaderCipher. This only matches if encrypt gives the same
        // output for the same input.
        String loginId = DrmUtil.decrypt(params.loginToken);
        String encryptedLoginId = CalrovioReaderCipher.encrypt(loginId);

        boolean found = false;

        // When the parsed code is not "Y", nothing below runs and the server's own result stays as
        // parsed.
        if (getCode().equals("Y")) {
            NodeList nodes = ((XmlPayload) payload).getDocument().getElementsByTagName("book");
            int i = 0;
            while (i < nodes.getLength()) {
                Element element = (Element) nodes.item(i);
                String id = XmlPayload.getElementText(element, "bookid");
                String yn = XmlPayload.getElementText(element, "gubn");
                if (encryptedLoginId.equals(id) && yn.equals("Y")) {
                    found = true;
                    // The scan stops at the first matching element; later elements are not
                    // examined.
                    break;
                }
                i++;
            }

            if (found) {
                super.setResult("Y", "");
            } else {
                super.setResult("N", ((XmlPayload) payload).getContext().getString(R.string.book_list_not_buy_book));
            }
        }
    }

}
