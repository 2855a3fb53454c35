/*
 * Wraps the memo's toggleSoftInput call in a Runnable, so it can be passed to code that takes one.
 */
package com.calrovio.epub.reader.highlight;

class MemoSoftInputRunnable
  implements Runnable
{
  MemoSoftInputRunnable(HighLightMemo memo)
  {
    this.memo = memo;
  }

  @Override
  public void run()
  {
    this.memo.toggleSoftInput();
  }

  final HighLightMemo memo;
}
