/*
 * Registers the book in bookInfoStore when its spine count is 0, loads TOC entries, dismisses
 * dialogs, then sends message 1 to uiHandler.
 */
package com.calrovio.epub.reader.epub;

class SpineLoadThread extends Thread {

    final FixedLayoutBookOnePage bookPage;

    public SpineLoadThread(FixedLayoutBookOnePage onePage) {
        bookPage = onePage;
    }

    @Override
    public void run() {
        // 资料库中还没有这本书时登录书本资料
        if(bookPage.bookInfoStore.getSpineCount(bookPage.bookInfo)==0){
            bookPage.bookInfoStore.initialize(bookPage.bookInfo, bookPage.context);//首次读入时,把书本的相关资料存入数据库
        }
        //加载TOC资料
        bookPage.loadTocEntries();
        //值恢复
        bookPage.dismissDialogs();
        bookPage.uiHandler.sendEmptyMessage(1);
    }
}
