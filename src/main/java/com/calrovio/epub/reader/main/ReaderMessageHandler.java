package com.calrovio.epub.reader.main;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.app.CalrovioReaderApplication;
import com.calrovio.epub.reader.manager.AppComponent;
import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.entity.ReaderSettings;
import com.calrovio.epub.reader.util.DialogUtil;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.ReaderUtil;
import com.calrovio.epub.store.StoreParams;

/**
 * The type of msg.obj depends on what: StoreParams for login and unregister, a String for 131012,
 * a StoreParams (the shelf's PageSettings) for 131111 and ReaderSettings for 131211 and 131212.
 */
class ReaderMessageHandler extends Handler {

        final ReaderBaseActivity owner;

        ReaderMessageHandler(ReaderBaseActivity owner) {
            this.owner = owner;
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 130530:

                    // 로그인
                    owner.bookController.login(((StoreParams) msg.obj));
                    break;

                case 130709:
                    owner.bookController.unregisterDevice(((StoreParams) msg.obj));
                    break;

                case 131011:

                    // 로그인
                    owner.bookController.login(((StoreParams) msg.obj));
                    break;

                case 131012:
                    String bookId = (String) msg.obj;

                    // Encrypted form, compared with loginId the same way openBookById does.
                    String plainUserId1 = DrmUtil.encrypt("calrovio user");

                    EntityBookInfo bookInfo1 = owner.bookRepository.getBookInfo(bookId);
                    // A book whose drmVersion parses above 0 opens only when the default user owns
                    // it.
                    if (ReaderUtil.parseIntOrZero(bookInfo1.drmVersion) > 0 && !bookInfo1.loginId.equals(plainUserId1)) {
                        DialogUtil.showInfoDialog(owner.context, R.string.login_for_book_open_dont_have_authority);
                    } else {
                        AppComponent bookRepository = CalrovioReaderApplication.getInstance().getDataManager();
                        bookRepository.openBook((Activity) owner.context, bookId);
                    }
                    break;

                case 131111:
                    // the result comes back in onBookBought
                    owner.bookController.prepareBook((StoreParams) msg.obj);
                    break;

                case 131211:

                    owner.openBook((ReaderSettings)msg.obj);

                    break;

                case 131212:

                    owner.routeBookAction((ReaderSettings)msg.obj);
                    break;

                case 131213:

                    owner.dismissLoadingOrRefresh();

                    break;

                default:
                    break;
            }
        }
    }
