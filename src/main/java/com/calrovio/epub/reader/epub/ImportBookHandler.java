/*
 * Applies, on the handler's thread, the results of ImportBookList's background work, chosen by
 * msg.what. Code 100 refreshes the file list after a listing; 200, 300 and 301 report progress and
 * failures from BookImportThread; 400 opens an item after ImportStopThread; 225 and 600 end the
 * loading state. The selection counters and fileItems flags changed here feed updateSelectionUi.
 */
package com.calrovio.epub.reader.epub;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.database.AppPrefs;
import com.calrovio.epub.reader.entity.BookFile;
import com.calrovio.epub.reader.util.DialogUtil;

class ImportBookHandler extends Handler {
    final ImportBookList concern;

    ImportBookHandler(ImportBookList list){
        concern = list;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 100:
                int listStatus = concern.fileListView.getFirstVisiblePosition(); // 目前ListView
                int cursor = concern.fileListView.getLastVisiblePosition(); // 返回目前view最後一个的档案位置
                int index = 0;
                // A non-zero arg2 restores a folder's position: arg1 3 reads folderPositions entry
                // 2 and uses its endPage; otherwise the list returns to the top.
                if(msg.arg2!=0){
                    index = msg.arg1-1;
                    index = concern.folderPositions.get(index).endPage;
                }
                concern.fileListView.setSelectionFromTop(index, 0);
                // The visible range is read before setSelectionFromTop, so the smooth scroll runs
                // when the target was at or outside that earlier range.
                if(index <= listStatus || index >= cursor){//不在可见范围内时滚动到该位置
                    concern.fileListView.smoothScrollToPosition(index);
                }
                // Selection restarts at zero after each listing, while selectableCount is
                // recounted from the new items.
                concern.selectedCount = 0;

                //在此记忆档数(可选择的档数)
                int fileCnt = 0;
                // Only files (not folders) that are not yet imported count as selectable.
                for(int i=0; i< concern.fileItems.size(); i++){
                    BookFile f= concern.fileItems.get(i);
                    if(f.isDirectory == 0 && f.alreadyImported==0){
                        fileCnt++;
                    }
                }
                concern.selectableCount = fileCnt;

                concern.updateSelectionUi();
                // pathSaved stops the shown path from being stored as the last import location.
                if(!concern.pathSaved){
                    AppPrefs.setLastImportFilePath(concern.context, concern.filePathView.getText().toString()); //保存一个档案路径
                }
                concern.fileListView.invalidateViews();
                concern.fileListView.setVisibility(View.VISIBLE);
                break;
            case 200:
                String countText = "(" + msg.arg1 + ")";
                // A selected, selectable file became imported, so both counters drop by one and
                // the row at arg2 is marked imported and unselected.
                concern.selectedCount--;
                concern.selectableCount--;
                concern.updateSelectionUi();
                concern.importedCountView.setText(countText);
                concern.fileItems.get(msg.arg2).alreadyImported = 1;
                concern.fileItems.get(msg.arg2).selected = 0;
                concern.adapter.notifyDataSetChanged();
                concern.showOrUpdateProgress(concern.getString(R.string.import_book_list_msg_importing_book)+ " " + countText);
                break;
            case 300:
                DialogUtil.showLongToastText(concern.context, ((String) msg.obj) + " "+ concern.getString(R.string.import_book_list_msg_fail_to_import));
                break;
            case 301:
                concern.showOrUpdateProgress(concern.getString(R.string.insufficient_storage_freespace_for_importing_epub));
                break;
            case 400:
                // arg1 is the position that was given to ImportStopThread.
                concern.openItem(msg.arg1);
                break;
            case 500:
                DialogUtil.showLongToast(concern.context, R.string.book_list_msg_not_support_drm);
                break;
            case 225:
                // arg1 carries the folder-creation result; other negative codes show no dialog but
                // still reset the loading state.
                if(msg.arg1==-1){
                    DialogUtil.showInfoDialogText(concern.context, concern.context.getString(R.string.open_in_sdcard_no_permission));
                } else if(msg.arg1==-2){
                    DialogUtil.showInfoDialogText(concern.context, concern.context.getString(R.string.open_in_error_create_epub_pkg_folder));
                }
                concern.resetLoadingState();
                break;
            case 1225:
                concern.showOrUpdateProgress(concern.context.getString(R.string.jop_stopping_msg));
                break;
            case 600:
                concern.resetLoadingState();
                break;
            default:
                break;
        }
    }
}
