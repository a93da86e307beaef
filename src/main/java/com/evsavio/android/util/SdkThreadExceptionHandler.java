/*
 * Installs an uncaught-exception handler that reports crashes through PCSingleton. addToAllThreads
 * and addToMainThread hand the shared instrumenter to ThreadUtils. The instrumenter gives each
 * thread a new handler combined with the handler the thread already had. Factory supplies plain
 * handlers with no wrapping.
 */
package com.evsavio.android.util;

import com.evsavio.android.PCSingleton;

public class SdkThreadExceptionHandler extends LoggingThreadExceptionHandler {

  public static void addToAllThreads() {
      ThreadUtils.instrumentAllThreads(threadInstrumenter);
  }

  public static void addToMainThread() {
      ThreadUtils.instrumentMainThread(threadInstrumenter);
  }

  public static Thread.UncaughtExceptionHandler wrap(Thread.UncaughtExceptionHandler existingHandler) {
      Thread.UncaughtExceptionHandler newHandler = new SdkThreadExceptionHandler();
      if (existingHandler != null)
          newHandler = UncaughtExceptionHandlerWrapper.wrap(existingHandler, newHandler);
      return newHandler;
  }

  private static final ThreadUtils.ThreadInstrumenter threadInstrumenter  = new ThreadUtils.ThreadInstrumenter() {
      @Override
      public void instrumentThread(Thread thread) {
          // Each call wraps again, so instrumenting the same thread twice nests two handlers.
          thread.setUncaughtExceptionHandler(SdkThreadExceptionHandler.wrap(thread.getUncaughtExceptionHandler()));
      }
  };

  @Override
  protected void logException(Thread thread, Throwable ex) {
      // Reports whether the crash happened on the main thread.
      PCSingleton.staticRecordException(ex, ThreadUtils.isMainThread(thread), false);
  }

  public static class Factory implements ThreadUtils.UncaughtExceptionHandlerFactory {
      @Override
      public SdkThreadExceptionHandler newUncaughtExceptionHandler() {
          return new SdkThreadExceptionHandler();
      }
  }
}
