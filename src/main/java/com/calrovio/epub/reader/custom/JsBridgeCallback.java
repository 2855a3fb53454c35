/*
 * Declares the callbacks an implementer must supply. lookupValue is the only one that returns a
 * value: a string for a key. The rest are void notices: a finish notice, plus event, change, reset
 * and update notices that carry one int, three ints, a code with one or two strings or a flag, or
 * one or two URLs.
 */
package com.calrovio.epub.reader.custom;

public abstract interface JsBridgeCallback
{
  public abstract String lookupValue(String key);

  public abstract void onFinish();

  public abstract void onPageEvent(int value);

  public abstract void onRangeChange(int first, int second, int third);

  public abstract void onRangeEvent(int first, int second, int third);

  public abstract void onRangeReset(int first, int second, int third);

  public abstract void onRangeUpdate(int first, int second, int third);

  public abstract void onTextChange(int code, String text);

  public abstract void onTextEvent(int code, String text);

  public abstract void onFlaggedEvent(int code, String text, boolean flag);

  public abstract void onTextPairEvent(int code, String first, String second);

  public abstract void onTextReset(int code, String text);

  public abstract void onTextUpdate(int code, String text);

  public abstract void onTextPairUpdate(int code, String first, String second);

  public abstract void onUrlEvent(String url);

  public abstract void onUrlPairEvent(String first, String second);
}
