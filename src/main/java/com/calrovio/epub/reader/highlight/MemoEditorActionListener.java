/*
 * Saves the memo through finishWithSave when the editor's Done action fires; all other actions are
 * ignored.
 */
package com.calrovio.epub.reader.highlight;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class MemoEditorActionListener
  implements TextView.OnEditorActionListener
{
  MemoEditorActionListener(HighLightMemo memo)
  {
    this.memo = memo;
  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
  {
    // Returning false still lets the editor apply its default handling.
    if (actionId == EditorInfo.IME_ACTION_DONE)
      this.memo.finishWithSave();
    return false;
  }

  final HighLightMemo memo;
}
