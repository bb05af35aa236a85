/*
 * Static logging hub over Android's Log under the tag "YoPrint", with global switches held in
 * public static fields. Severe messages go to Log.e and, when bufferEnabled is set, to logBuffer.
 * They then either throw, when throwOnSevere is set, or go out as a "severe" event on a lazily
 * created EventDispatcher. logException, logErrorWithStack and logFatal all funnel into logSevere.
 * logWithTexture and appendToTrace append timestamped lines to the in-memory strings textureLog
 * and traceLog.
 */
package rs.lib;

import android.util.Log;

import java.util.Date;
import java.util.Map;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.display.Texture;
import rs.lib.time.TimeUtil;
import rs.lib.util.ExceptionUtil;

public class DebugLog {
    private static EventDispatcher logger;
    public static boolean flagA_buffered;
    public static boolean throwOnWarning;
    public static boolean debugFlag;
    public static boolean throwOnSevere = false;
    public static boolean throwOnStack = false;
    public static int maxLevel = -1;
    public static int minLevel = -1;
    public static int traceLevel = -1;
    public static boolean flagI = false;
    public static boolean flagJ = false;
    public static boolean flagK = false;
    public static float timeScale = 1f;
    public static float maxScale = 2.5f;
    public static long fileThreadsRunning = 0;
    public static long fileThreadsStarted = 0;
    public static boolean flagP = false;
    public static boolean bufferEnabled = false;
    public static String logBuffer = "", textureLog = "", traceLog = "";
    public static boolean flagU = false;
    public static boolean flagV = false;
    public static boolean flagW = false;
    public static boolean flagX = false;
    public static boolean flagY = false;
    public static boolean flagZ = false;
    public static boolean flagA = false;
    public static boolean flagB = false;
    public static boolean flagC = false;
    public static boolean consoleEnabled = true;
    public static boolean logEnabled = true;
    public static boolean enabled = false;
    public static boolean isDebug = false;
    public static boolean verbose = false;
    public static boolean debug = false;
    public static boolean disableWeatherUpdates = false;
    public static boolean debugMode = false;
    public static boolean topSpaceFlag = false;
    public static boolean copyrightOffFlag = false;
    public static boolean brandingOffFlag = false;
    public static boolean simulateCrash = false;

    // Long messages are written in chunks of at most 4000 characters
    public static void logDebug(String debugMsg) {
        // Recursion splits the message, so 9000 characters go out as 4000, 4000 and 1000.
        if (debugMsg.length() > 4000){
            Log.d("YoPrint", debugMsg.substring(0, 4000));
            logDebug(debugMsg.substring(4000));
        }else
            Log.d("YoPrint", debugMsg);

        // Only a call whose message fits in 4000 characters writes to logBuffer, so of a long
        // message only the final chunk is buffered. Milliseconds are zero-padded, so 7 ms prints
        // as 007.
        if (debugMsg.length() <= 4000 && bufferEnabled) {
            Date now = new Date();
            logBuffer = logBuffer + TimeUtil.formatTime(now) + "." + String.format("%03d", now.getTime() % 1000) + " " + debugMsg + "\n";
        }
    }

    public static void logSevere(String severeMsg){
        // Buffered severe lines carry no timestamp, unlike logDebug lines.
        Log.e("YoPrint"," [SEVERE] " + severeMsg);
        if (bufferEnabled)
            logBuffer = logBuffer + severeMsg + "\n";

        // The throw comes before the event dispatch, so with throwOnSevere set the listeners never
        // see the message.
        if(throwOnSevere)
        {
            throw new RuntimeException(severeMsg);
        }
        // The message string itself is the event target, for listeners to read back.
        Event severeEvent = new Event("severe");
        severeEvent.setTarget(severeMsg);
        getLogger().dispatch(severeEvent);
    }

    public static void logException (Exception e){
        logSevere(ExceptionUtil.stackTraceToString(e));
    }

    public static void logExceptionWithMessage (String message, Exception e){
        logSevere(message + "\n" + ExceptionUtil.stackTraceToString(e));
    }

    public static void logCurrentStack(){
        logErrorWithStack(null);
    }

     public static void logErrorWithStack(String message)
     {
         // throwOnStack takes precedence over logging, and the thrown message is null when called
         // from logCurrentStack.
         if(throwOnStack)
         {
             throw new RuntimeException(message);
         }

         if(message != null) logSevere(message);
         // The trace comes from a fresh Exception made here, so this method is its top frame. When
         // a message is given, two separate severe entries are logged.
         logSevere(ExceptionUtil.stackTraceToString(new Exception()));
     }

    public static void logFatal(String fatalMsg){
        // This check uses throwOnWarning rather than throwOnSevere; if it does not throw,
        // logSevere may still throw under throwOnSevere.
        if(throwOnWarning) {
            throw new RuntimeException(fatalMsg);
        }
        logSevere(fatalMsg);
    }

    public static EventDispatcher getLogger() {
        if(logger == null){
            logger  = new EventDispatcher();
        }
        return logger;
    }

    public static String mapToString(Map<String, String> map){
        // Builds one "key: value" line per entry, in the map's keySet order.
        StringBuilder stringBuilder = new StringBuilder();
        for (String key : map.keySet())
            stringBuilder.append(key).append(": ").append(map.get(key)).append("\n");

        return stringBuilder.toString();
    }

    public static void logMessage(String s) {
        logWithTexture(s,null);
    }

    public static void logWithTexture(String s, Texture texture) {
        if (texture != null)
            s = s + ", texture=" + texture.hashCode();

        Date date = new Date();
        // The texture is identified only by its hashCode. Milliseconds here are not padded, so 7
        // ms shows as .7.
        textureLog = textureLog + TimeUtil.formatTime(date) + "." + (date.getTime() % 1000) + " " + s + "\n";
    }

    public static void appendToTrace(String s) {
        Date date = new Date();
        traceLog = traceLog + TimeUtil.formatTime(date) + "." + (date.getTime() % 1000) + " " + s + "\n";
    }
}
