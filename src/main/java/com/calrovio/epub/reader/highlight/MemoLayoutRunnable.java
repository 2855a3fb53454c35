/*
 * Wraps the memo's adjustMemoLayout call in a Runnable, so it can be passed to code that takes
 * one.
 */
package com.calrovio.epub.reader.highlight;

class MemoLayoutRunnable
  implements Runnable
{
  MemoLayoutRunnable(HighLightMemo memo)
  {
    this.memo = memo;
  }

  @Override
  public void run()
  {
    this.memo.adjustMemoLayout();
  }

  final HighLightMemo memo;
}
