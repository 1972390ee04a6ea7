/*
 * Sends log text to two sinks controlled by static flags: isShowLog passes it to listeners held on
 * one shared instance, and isShowLogText writes it to Android Log under a single tag. Both flags
 * start false, so nothing is emitted until a caller turns one on. i, v and e differ only in the
 * Log level they use, and all three feed the same onLogInfo listener. deviceLog turns a byte frame
 * into text and sends it to a separate device listener.
 */
package com.selmetix.pnote.util;

import android.util.Log;

import com.selmetix.pnote.ui.DevicesLogDataListener;
import com.selmetix.pnote.ui.LogDataListener;

public class PNoteLogger {
  private static String TAG = "PNoteLogger";
  public static boolean isShowLogText = false;
  public static boolean isShowLog = false;

  public LogDataListener logDataListener;
  public DevicesLogDataListener devicesLogDataListener;
  static PNoteLogger logger;

  /**
   * The shared instance is created on the first call and reused after that, so listeners set on it
   * stay for later calls.
   */
  public static PNoteLogger sharePNoteLogger(){
    if (logger == null){
      logger = new PNoteLogger();
    }
    return logger;
  }
  public static void i(String message){
    // A null message is dropped before it reaches either sink.
    if (message == null){
      return;
    }
    if (isShowLog){
      if (sharePNoteLogger().logDataListener != null){
        sharePNoteLogger().logDataListener.onLogInfo(message);
      }
    }
    if (isShowLogText){
      Log.i(TAG,message);
    }
  }
  public static void v(String message){
    if (message == null){
      return;
    }
    if (isShowLog){
      if (sharePNoteLogger().logDataListener != null){
        sharePNoteLogger().logDataListener.onLogInfo(message);
      }
    }
    if (isShowLogText){
      Log.v(TAG,message);
    }
  }

  public static void e(String message){
    if (message == null){
      return;
    }
    if (isShowLog){
      if (sharePNoteLogger().logDataListener != null){
        sharePNoteLogger().logDataListener.onLogInfo(message);
      }
    }
    if (isShowLogText){
      Log.e(TAG,message);
    }
  }

  /**
   * type 1: a frame sent to the device, 2: a frame received from it; handed on as hex text.
   */
  public static void deviceLog(int type,byte[] log){
    if (log == null){
      return;
    }
    // Only type 1 gets the send prefix; every other value is labeled as received.
    String message = (type == 1 ? "发送:" : "接收:") + ByteUtils.bytesToHex(log);
    if (isShowLog){
      if (sharePNoteLogger().devicesLogDataListener != null){
        sharePNoteLogger().devicesLogDataListener.onDeviceLogInfo(message);
      }
    }
    if (isShowLogText){
      Log.i(TAG,message);
    }
  }
}
