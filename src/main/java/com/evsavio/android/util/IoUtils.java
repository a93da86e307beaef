/*
 * Stream helpers. copyStream pumps bytes from one stream to another through a buffer, and
 * inputStreamToString uses it to read a whole stream into memory and decode it.
 */
package com.evsavio.android.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class IoUtils {

  public static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
    copyStream(inputStream, outputStream, new byte[1024]); /* 1KB buffer */
  }

  public static void copyStream(InputStream inputStream, OutputStream outputStream, byte[] buf) throws IOException {
    int numRead;
    int bufSize = buf.length;
    // A zero-length read returns 0 without reaching end of stream, so an empty buffer would loop
    // forever.
    if (buf.length == 0) {
      throw new IllegalArgumentException("Buffer length must be > 0");
    }

    // Runs until read returns -1; neither stream is closed or flushed here.
    while ((numRead = inputStream.read(buf, 0, bufSize)) > -1) {
      if (numRead > 0) {
        outputStream.write(buf, 0, numRead);
      }
    }
  }

  public static String inputStreamToString(InputStream inputStream) throws IOException {
     return inputStreamToString(inputStream, null);
  }

  public static String inputStreamToString(InputStream inputStream, String charsetName) throws IOException {
     ByteArrayOutputStream baos = new ByteArrayOutputStream();
     copyStream(inputStream, baos);
     // Null means the platform default charset.
     if (charsetName == null) {
        charsetName = Charset.defaultCharset().name();
     }
     return baos.toString(charsetName);
  }

}
