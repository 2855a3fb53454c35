package com.calrovio.epub.reader.highlight;

import android.view.KeyEvent;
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
    // 6 is IME_ACTION_DONE. Returning false still lets the editor apply its default handling.
    if (actionId == 6)
      this.memo.finishWithSave();
    return false;
  }

  final HighLightMemo memo;
}
