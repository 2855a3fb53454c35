/*
 * Downloads reading sync records and applies them locally. buildPayload asks for all books with
 * url_gubun "510", or for one book with "500", depending on params.allBooks. applyPayload turns
 * each "sync" element into a SyncRecord appended to items. Only if the code is "Y" does it hand
 * this object to a SyncStore, and when the StoreParams options set forceSync, it also has a
 * BookListStore reload the collection.
 */
package com.calrovio.epub.store.data;

import android.content.Context;

import com.calrovio.epub.reader.database.BookCollectionTask;
import com.calrovio.epub.reader.database.BookListDao;
import com.calrovio.epub.reader.database.BookListStore;
import com.calrovio.epub.reader.database.SyncRecordDao;
import com.calrovio.epub.reader.database.SyncRecordStore;
import com.calrovio.epub.reader.database.SyncStore;
import com.calrovio.epub.reader.util.ReaderUtil;
import com.calrovio.epub.request.BaseResult;
import com.calrovio.epub.request.Payload;
import com.calrovio.epub.request.XmlPayload;
import com.calrovio.epub.store.StoreParams;
import com.calrovio.epub.store.cipher.CalrovioReaderCipher;

import java.io.UnsupportedEncodingException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ReadBookSyncsData extends BaseResult implements DataInterface {

    public ReadBookSyncsParams params;
    public ReadBookSyncsItems items;

    public ReadBookSyncsData() {
        this.params = new ReadBookSyncsParams(this);
        this.items = new ReadBookSyncsItems(this);
    }

    /**
     * Reverses the markers used in kind "03" text: "^>|" becomes a space and "^<|" a newline, so
     * "a^>|b^<|c" becomes "a b", a newline, then "c". The text must not be null.
     */
    private String unescapeText(String text) {
        return text.replace("^>|", " ").replace("^<|", "\n");
    }

    @Override
    public Payload buildPayload() throws UnsupportedEncodingException {
        XmlPayload payload = new XmlPayload();
        // allBooks starts true, so the single-book form with book_id is used only when a caller
        // clears it.
        if (params.allBooks) {
            payload.addParam("url_gubun", "510");
            payload.addParam("id", CalrovioReaderCipher.encrypt(params.id));
            payload.addParam("device_id", CalrovioReaderCipher.encrypt(params.deviceId));
        } else {
            payload.addParam("url_gubun", "500");
            payload.addParam("id", CalrovioReaderCipher.encrypt(params.id));
            payload.addParam("device_id", CalrovioReaderCipher.encrypt(params.deviceId));
            payload.addParam("book_id", CalrovioReaderCipher.encrypt(params.bookId));
        }
        this.payload = payload;
        return super.buildPayload();
    }

    @Override
    public void applyPayload(Payload payload) {
        super.parseByTag(payload, "result");

        // Records are parsed into items whatever the code is; only the local store update further
        // down depends on "Y".
        NodeList nodes = ((XmlPayload) payload).getDocument().getElementsByTagName("sync");
        int i = 0;
        while (i < nodes.getLength()) {
            Element element = (Element) nodes.item(i);

            SyncRecord info = new SyncRecord(this);
            // Only the first key_info and datas child of each sync is read. The book id alone is
            // decrypted; dates, kind and gubn are kept as sent.
            Element keyInfo = (Element) element.getElementsByTagName("key_info").item(0);
            info.bookId = CalrovioReaderCipher.decrypt(XmlPayload.getElementText(keyInfo, "bookid"));
            info.createDate = XmlPayload.getElementText(keyInfo, "createdt");
            info.sourceDate = XmlPayload.getElementText(keyInfo, "sourcedt");
            info.kind = XmlPayload.getElementText(keyInfo, "kind");
            info.gubn = XmlPayload.getElementText(keyInfo, "gubn");

            Element datas = (Element) element.getElementsByTagName("datas").item(0);
            // The ten data children are positional: 0 spine index, 1 and 2 anchor node and offset,
            // 3 and 4 focus node and offset, 5 toc text, 6 selection, 7 memo, 8 keyword, 9 col2.
            info.spineIndex = XmlPayload.getElementTextAt(datas, "data", 0);
            info.anchorNodeId = XmlPayload.getElementTextAt(datas, "data", 1);
            info.anchorOffset = XmlPayload.getElementTextAt(datas, "data", 2);
            info.focusNodeId = XmlPayload.getElementTextAt(datas, "data", 3);
            info.focusOffset = XmlPayload.getElementTextAt(datas, "data", 4);
            info.tocText = XmlPayload.getElementTextAt(datas, "data", 5);
            info.selectionText = XmlPayload.getElementTextAt(datas, "data", 6);
            // Only records of kind "03" have their selection, memo and keyword text unescaped;
            // other kinds keep the raw text.
            if (info.kind.equals("03")) {
                info.selectionText = this.unescapeText(info.selectionText);
            }
            info.memoText = XmlPayload.getElementTextAt(datas, "data", 7);
            if (info.kind.equals("03")) {
                info.memoText = this.unescapeText(info.memoText);
            }
            info.keyword = XmlPayload.getElementTextAt(datas, "data", 8);
            if (info.kind.equals("03")) {
                info.keyword = this.unescapeText(info.keyword);
            }
            info.col2 = XmlPayload.getElementTextAt(datas, "data", 9);

            // Values that parse above 10000 are reset to "0". For example, an offset of "20000"
            // becomes "0", while "10000" is kept because the test is strictly greater.
            if (ReaderUtil.parseLongOrZero(info.spineIndex) > 10000) {
                info.spineIndex = "0";
            }
            if (ReaderUtil.parseLongOrZero(info.anchorOffset) > 10000) {
                info.anchorOffset = "0";
            }
            if (ReaderUtil.parseLongOrZero(info.focusOffset) > 10000) {
                info.focusOffset = "0";
            }

            this.items.items.add(info);
            i++;
        }

        if (getCode().equals("Y")) {
            Context context = ((XmlPayload) payload).getContext();
            // the store implementation is fixed at 1
            int dao = 1;
            SyncRecordStore syncRecordStore = null;
            switch (dao) {
            case 1:
                syncRecordStore = new SyncStore(context);
                break;
            case 2:
                syncRecordStore = new SyncRecordDao(context);
                break;
            }
            // The SyncStore receives this whole object, including the parsed items, to apply.
            syncRecordStore.applySyncData(this);

            StoreParams params = (StoreParams) ((XmlPayload) payload).getOptions();
            // forceSync also refreshes the book collection through a BookListStore, passing the
            // login token as stored in the options.
            if (params.forceSync) {
                BookCollectionTask task = null;
                switch (dao) {
                case 1:
                    task = new BookListStore(context);
                    break;
                case 2:
                    task = new BookListDao(context);
                    break;
                }
                task.onCollectionSelected(params.loginToken);
            }
        }
    }

}
