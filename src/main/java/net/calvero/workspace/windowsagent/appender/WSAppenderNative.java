package net.calvero.workspace.windowsagent.appender;

/**
 * The native side of WSAppender, in the ws_appendersupport library.
 */
public class WSAppenderNative {

  static native void init();

  static native void exit();

  static native void log(int level, String fileInfo, String className, String thread, String message, String throwable);
}
