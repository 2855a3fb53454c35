/*
 * Uploads sync records. buildPayload sends the encrypted id and the prepared sync text with
 * url_gubun "410". applyPayload reads the result from the resultcode and resultdesc fields under
 * "booksyncsres". When that code is "Y", a SyncStore built on the payload's context is told to
 * dispatch its stored records.
 */
package com.calrovio.epub.store.data;

import android.content.Context;

import com.calrovio.epub.reader.database.SyncRecordDao;
import com.calrovio.epub.reader.database.SyncRecordStore;
import com.calrovio.epub.reader.database.SyncStore;
import com.calrovio.epub.request.BaseResult;
import com.calrovio.epub.request.Payload;
import com.calrovio.epub.request.XmlPayload;
import com.calrovio.epub.store.cipher.CalrovioReaderCipher;

import java.io.UnsupportedEncodingException;

public class WriteBookSyncsData extends BaseResult implements DataInterface {

    public WriteBookSyncsParams params;
    public WriteBookSyncsCallback callback;

    public WriteBookSyncsData() {
        this.params = new WriteBookSyncsParams(this);
        this.callback = new WriteBookSyncsCallback(this);
    }

    @Override
    public Payload buildPayload() throws UnsupportedEncodingException {
        XmlPayload payload = new XmlPayload();
        payload.addParam("url_gubun", "410");
        payload.addParam("id", CalrovioReaderCipher.encrypt(params.id));
        // syncData is sent as given, without passing through the cipher, unlike id.
        payload.addParam("request_sync_write", params.syncData);
        this.payload = payload;
        return super.buildPayload();
    }

    @Override
    public void applyPayload(Payload payload) {
        // Unlike the other requests here, the result comes from named code and description fields
        // instead of parseByTag.
        super.parseByFields(payload, "booksyncsres", "resultcode", "resultdesc");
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
            syncRecordStore.dispatchStoredRecords();
        }
    }

}
