/*
 * Maps file names to MIME types by their lowercase extension. getMimeType covers pages,
 * stylesheets, images and fonts, returning an empty string for anything else. getDocumentMimeType
 * picks between only two types, XHTML or HTML.
 */
package com.calrovio.epub.reader.util;

public class MimeTypeUtil
{

  public static String getMimeType(String fileUri)
  {
    String mimetype = "";
    // Lowercasing makes matching case-insensitive: "Cover.JPG" gives image/jpeg. Only the end is
    // checked, so anything after the extension, such as a query string, gives "".
    fileUri = fileUri.toLowerCase();

    if (fileUri.endsWith(".xhtml"))
    {
      mimetype = "application/xhtml+xml";
    }
    else if (fileUri.endsWith(".html") || fileUri.endsWith(".htm"))
    {
      mimetype = "text/html";
    }
    else if (fileUri.endsWith(".css"))
    {
      mimetype = "text/css";
    }
    else if (fileUri.endsWith(".jpe") || fileUri.endsWith(".jpg") || fileUri.endsWith(".jpeg"))
    {
      mimetype = "image/jpeg";
    }
    else if (fileUri.endsWith(".png"))
    {
      mimetype = "image/png";
    }
    else if (fileUri.endsWith(".bmp"))
    {
      mimetype = "image/bmp";
    }
    else if (fileUri.endsWith(".gif"))
    {
      mimetype = "image/gif";
    }
    else if (fileUri.endsWith(".otf"))
    {
      mimetype = "application/x-font-opentype";
    }
    else if (fileUri.endsWith(".ttf"))
    {
      mimetype = "application/x-font-ttf";
    }
    else if (fileUri.endsWith(".woff"))
    {
      mimetype = "application/font-woff";
    }

    return mimetype;
  }

  public static String getDocumentMimeType(String fileUri)
  {
    String mimetype;
    mimetype = "application/xhtml+xml";
    fileUri = fileUri.toLowerCase();
    // Everything defaults to XHTML. HTML files and image extensions, including SVG, report
    // text/html: "fig.svg" gives text/html, while "ch1.xhtml" keeps application/xhtml+xml.
    if (fileUri.endsWith(".html") || fileUri.endsWith(".htm") || fileUri.endsWith(".jpe") || fileUri.endsWith(".jpg") || fileUri.endsWith(".jpeg") || fileUri.endsWith(".png") || fileUri.endsWith(".bmp") || fileUri.endsWith(".gif") || fileUri.endsWith(".svg"))
    {
      mimetype = "text/html";
    }
    return mimetype;
  }
}
