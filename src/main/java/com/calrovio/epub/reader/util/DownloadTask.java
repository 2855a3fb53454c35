/*
 * Copies one file into the owner's exchange folder in the background and reports to the owner's
 * handler. The file is fetched over HTTP from a URL, or read from a supplied input stream when the
 * scheme is content. Callers set the file name, title, position, scheme and, for content, the
 * stream before executing with the URL as first argument. doInBackground runs download.
 * onProgressUpdate turns byte counts into message 3 text. onPostExecute passes the result to
 * handleResult, which sends message 1 after 900 ms on success. Failure, the owner's cancelled
 * flag, and onCancelled lead to message 2, carrying a DownloadStatus with the error text.
 */
package com.calrovio.epub.reader.util;

import android.os.AsyncTask;
import android.os.Message;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.config.PathConfig;
import com.calrovio.epub.reader.entity.DownloadStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * downloads files opened by external application to exchange folder.
 */
class DownloadTask extends AsyncTask
{
  /**
   * fileName is both the name of the saved file in the exchange folder and the suffix searched for
   * in the URL.
   */
  private String fileName = "";
  private String title = "";
  private int position = -1;
  /**
   * Any scheme other than "content" takes the HTTP path. "content" reads from inputStream instead
   * and ignores the URL.
   */
  private String scheme = "http";
  private InputStream inputStream = null;
  /**
   * contentLength comes from the HTTP response, or -1 when the server sends none. downloadedBytes
   * accumulates across reads and is what progress reports.
   */
  private long contentLength = 0;
  private long downloadedBytes = 0;

  /**
   * Stays empty when the total size is unknown, which drops the total from the progress text.
   */
  private String totalSizeText = "";

  /**
   * Resolves fileName inside the exchange folder and throws IOException for any name whose
   * canonical path leaves it, e.g. "../x.epub". The trailing separator on the prefix stops a
   * sibling such as "exchange2" from passing a check for "exchange".
   */
  private File exchangeFile(String exchangePath) throws IOException
  {
    final File file = new File(exchangePath, fileName);
    final String basePath = new File(exchangePath).getCanonicalPath();
    final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    if (!file.getCanonicalPath().startsWith(prefix))
    {
      throw new IOException("file name outside exchange folder: " + fileName);
    }
    return file;
  }

  private void notifyFailure()
  {
    // Any partial file is removed first. Then the handler gets message 2, with the error text in
    // message.
    final String exchangePath = FileUtil.createExternalDirectory(owner.folderName);
    // If exchangeFile rejects the name, nothing is deleted, but the failure message is still sent.
    try
    {
      File file = exchangeFile(exchangePath);
      if (file.exists())
      {
        file.delete();
      }
    }
    catch (IOException e)
    {
    }

    final DownloadStatus sr = new DownloadStatus();
    sr.fileName = fileName;
    sr.title = title;
    sr.position = position;
    sr.message = owner.context.getString(R.string.open_in_download_error);

    final Message m = owner.handler.obtainMessage(2);
    m.obj = sr;
    owner.handler.sendMessage(m);
  }

  /**
   * The owner supplies the handler, context and folder name, plus the cancelled flag that this
   * task polls between steps.
   */
  final DownloadStarter owner;

  DownloadTask(DownloadStarter owner)
  {
    super();
    this.owner = owner;
  }

  protected String download(String... sUrl)
  {
    if (!scheme.equals("content"))
    {
      InputStream input = null;
      OutputStream output = null;
      HttpURLConnection connection = null;
      // A cancel before connecting skips the network entirely.
      if (owner.cancelled)
      {
        notifyFailure();
        return "fail";
      }
      try
      {
        // encode spaces in the file name part of the url
        String s = sUrl[0];
        // Only the part from the last occurrence of fileName gets its spaces encoded. For example,
        // ".../my books/a b.epub" with fileName "a b.epub" becomes ".../my books/a%20b.epub". If
        // fileName is absent, lastIndexOf gives -1, substring throws, and the catch reports
        // failure.
        String namePart = s.substring(s.lastIndexOf(fileName));
        s = s.replace(namePart, "") + namePart.replace(" ", "%20");
        URL url = new URL(s);
        connection = (HttpURLConnection) url.openConnection();
        if (PathConfig.useSdCard)
        {
          connection.setRequestProperty("User-Agent", PathConfig.customRootPath + "/1.0");
        }
        // Connecting waits at most 10 s and each read at most 15 s. A timeout throws into the
        // catch and ends as failure.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);

        connection.connect();
        this.contentLength = connection.getContentLength();
        // A length of -1 leaves totalSizeText empty, so progress shows only the downloaded amount.
        if (this.contentLength > 0)
        {
          totalSizeText = ReaderUtil.formatMegabytes(this.contentLength);
        }
        else
        {
          totalSizeText = "";
        }
        final String exchangePath = FileUtil.createExternalDirectory(owner.folderName);
        File file = exchangeFile(exchangePath);
        if (file.exists())
        {
          file.delete();
        }
        else
        {
          file.createNewFile();
        }

        // download the file
        input = connection.getInputStream();
        BufferedInputStream bis = new BufferedInputStream(input);
        output = new FileOutputStream(file, false);
        BufferedOutputStream bos = new BufferedOutputStream(output);
        byte data[] = new byte[10240];

        while (true)
        {
          // Cancellation is checked after each read of up to 10240 bytes, so it takes effect
          // within one chunk.
          int readed = bis.read(data);

          // end of file or cancelled
          if (readed == -1 || owner.cancelled)
          {
            break;
          }
          bos.write(data, 0, readed);
          this.downloadedBytes += readed;

          // Each chunk publishes the running total, which reaches updateProgressMessage on the UI
          // thread.
          publishProgress(new Integer[] { (int) this.downloadedBytes });
        }

        // Buffers are flushed before closing so the file is complete. Close failures are ignored.
        bos.flush();
        output.flush();
        try
        {
          bos.close();
        }
        catch (Exception e)
        {
        }
        try
        {
          output.close();
        }
        catch (Exception e)
        {
        }
        try
        {
          bis.close();
        }
        catch (Exception e)
        {
        }
        try
        {
          input.close();
        }
        catch (Exception e)
        {
        }

        // cancel
        if (owner.cancelled)
        {
          // A cancel seen in the loop still closes the streams first; notifyFailure then deletes
          // the partial file.
          notifyFailure();
          return "fail";
        }
      }
      catch (Exception e)
      {
        try
        {
          if (output != null)
          {
            output.close();
          }
        }
        catch (Exception e2)
        {
        }
        notifyFailure();
        return "fail";
      }
      finally
      {
        // The connection is released on every exit from the try, including the early returns.
        if (connection != null)
        {
          connection.disconnect();
        }
      }
      // Success is signalled by the string "1", which handleResult compares against.
      return Integer.toString(1);
    }

    // Content path: the stream from setInputStream is read the same way and closed here, so this
    // task ends its use; the URL argument plays no part.
    final InputStream input = this.inputStream;
    OutputStream output = null;
    try
    {

      final String exchangePath = FileUtil.createExternalDirectory(owner.folderName);
      File file = exchangeFile(exchangePath);
      if (file.exists())
      {
        file.delete();
      }
      else
      {
        file.createNewFile();
      }

      // download the file
      BufferedInputStream bis = new BufferedInputStream(inputStream);
      output = new FileOutputStream(file, false);
      BufferedOutputStream bos = new BufferedOutputStream(output);
      byte data[] = new byte[10240];

      while (true)
      {
        int readed = bis.read(data);

        // end of file or cancelled
        if (readed == -1 || owner.cancelled)
        {
          break;
        }

        bos.write(data, 0, readed);
        this.downloadedBytes += readed;

        if (this.contentLength > 0)
        {
          publishProgress(new Integer[] { (int) this.downloadedBytes });
        }
      }

      bos.flush();
      output.flush();
      try
      {
        bos.close();
      }
      catch (Exception e)
      {
      }
      try
      {
        output.close();
      }
      catch (Exception e)
      {
      }
      try
      {
        bis.close();
      }
      catch (Exception e)
      {
      }
      try
      {
        input.close();
      }
      catch (Exception e)
      {
      }

      // cancel
      if (owner.cancelled)
      {
        notifyFailure();
        return "fail";
      }
    }
    catch (Exception e)
    {
      try
      {
        if (output != null)
        {
          output.close();
        }
      }
      catch (Exception e2)
      {
      }
      // Unlike the HTTP path, the input stream is also closed on failure, since it came from the
      // caller rather than from a connection.
      try
      {
        if (input != null)
        {
          input.close();
        }
      }
      catch (Exception e2)
      {
      }
      notifyFailure();
      return "fail";
    }
    return Integer.toString(1);
  }

  public void setPosition(int position)
  {
    this.position = position;
  }

  public void setInputStream(InputStream inputStream)
  {
    this.inputStream = inputStream;
  }

  public void setFileName(String fileName)
  {
    this.fileName = fileName;
  }

  /**
   * values[0] is the running byte count. The text gives the downloaded megabytes, then " / " and
   * the total when the length is known, then " MB".
   */
  public void updateProgressMessage(Integer... values)
  {
    final Message m = owner.handler.obtainMessage(3);

    if (totalSizeText.isEmpty())
    {
      m.obj = ReaderUtil.formatMegabytes(values[0]) + " MB";
    }
    else
    {
      m.obj = ReaderUtil.formatMegabytes(values[0]) + " / " + totalSizeText + " MB";
    }
    owner.handler.sendMessage(m);
  }

  public void setTitle(String title)
  {
    this.title = title;
  }

  public void setScheme(String scheme)
  {
    this.scheme = scheme;
  }

  protected void handleResult(String result)
  {
    // Only "1" sends the success message. A "fail" result has already sent message 2 through
    // notifyFailure.
    if (result.compareTo(Integer.toString(1)) == 0)
    {
      final DownloadStatus sr = new DownloadStatus();
      sr.fileName = fileName;
      sr.title = title;
      sr.position = position;
      final Message m = owner.handler.obtainMessage(1);
      m.obj = sr;
      // The success message is posted 900 ms later rather than at once.
      owner.handler.sendMessageDelayed(m, 900);
    }
  }

  @Override
  protected Object doInBackground(Object... arg)
  {
    // Only the first argument is used, as the URL string.
    return this.download((String) arg[0]);
  }

  @Override
  protected void onCancelled()
  {
    // Runs instead of onPostExecute when the task is cancelled through AsyncTask.cancel. It sends
    // the same message 2 as notifyFailure but deletes no partial file.
    super.onCancelled();

    final DownloadStatus sr = new DownloadStatus();
    sr.fileName = fileName;
    sr.title = title;
    sr.position = position;
    sr.message = owner.context.getString(R.string.open_in_download_error);

    final Message m = owner.handler.obtainMessage(2);
    m.obj = sr;
    owner.handler.sendMessage(m);
  }

  // onPostExecute hands the result of the AsyncTask to handleResult.
  @Override
  protected void onPostExecute(Object result)
  {
    this.handleResult((String) result);
  }

  @Override
  protected void onPreExecute()
  {
    super.onPreExecute();
  }

  @Override
  public void onProgressUpdate(Object... values)
  {
    // The Integer[] passed to publishProgress arrives as Object varargs and is cast back.
    this.updateProgressMessage((Integer[]) values);
  }

}
