/*
 * A log4j appender that turns each event into a numeric level, location, short logger name,
 * thread, NDC-prefixed message and joined stack trace, and passes them to WSAppenderNative.log.
 * That happens only once the native library has loaded. Otherwise it prints the thread and message
 * to standard output. requiresLayout triggers the load, and close calls exit and clears the flag,
 * so later events fall back to printing.
 */
package net.calvero.workspace.windowsagent.appender;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

public class WSAppender extends AppenderSkeleton {

  private boolean loaded = false;

  public void append(LoggingEvent event) {

    // Numeric level passed to the native logger
    int level = 0;

    Level logLevel = event.getLevel();

    // Levels are compared by identity, so a level not listed keeps 0; for example WARN gives 3,
    // while OFF drops the event.
    if (logLevel == Level.ALL)
      level = 0;
    else if (logLevel == Level.TRACE)
      level = 0;
    else if (logLevel == Level.DEBUG)
      level = 1;
    else if (logLevel == Level.INFO)
      level = 2;
    else if (logLevel == Level.WARN)
      level = 3;
    else if (logLevel == Level.ERROR)
      level = 4;
    else if (logLevel == Level.FATAL)
      level = 5;
    else if (logLevel == Level.OFF)
      return;

    String fileInfo = "";

    if (event.getLocationInformation() != null) {
      fileInfo = event.getLocationInformation().fullInfo;
    }

    String thread = event.getThreadName();
    Object message = "";

    if (event.getRenderedMessage() != null) {
      message = event.getRenderedMessage();
    }

    String className = "";

    String[] traces = event.getThrowableStrRep();

    String ndc = event.getNDC();

    StringBuilder sb = new StringBuilder();

    if (ndc != null && !ndc.equals("")) {
      sb.append("(").append(ndc).append(") ");
    }

    if (message != null) {
      sb.append(message.toString());
    }

    className = event.getLoggerName();

    // "a.b.Foo" becomes "Foo"; a name without a dot is kept whole.
    int index = className.lastIndexOf(".");

    if (index != -1) {
      className = className.substring(index + 1);
    }

    String throwable = new String();

    if (traces != null) {
      // Each trace line ends with a newline; with no throwable the string stays empty.
      for (int i = 0; i < traces.length; i++) {
        throwable += traces[i];
        throwable += "\n";
      }
    }

    if (loaded) {
      WSAppenderNative.log(level, fileInfo, className, thread, sb.toString(), throwable);
    } else {
      // The fallback omits the NDC prefix.
      System.out.println(thread + " " + message);
    }
  }

  private void loadNativeLibrary() {
    if (!loaded) {
      try {
        System.loadLibrary("ws_appendersupport");
        WSAppenderNative.init();
        // Set only after init succeeds, so any failure leaves the fallback path active.
        loaded = true;
      } catch (Exception e) {
        System.out.println("Unable to load ws_appendersupport - please check this is in the path - " + e.getMessage());
      } catch (Throwable t) {
        System.out.println("Unable to load ws_appendersupport - please check this is in the path - " + t.getMessage());
      }
    }
  }

  public void close() {
    if (loaded) {
      WSAppenderNative.exit();
      loaded = false;
    }
  }

  public boolean requiresLayout() {
    // Called by log4j during configuration; used as the point to load the native library
    loadNativeLibrary();
    return false;
  }
}
