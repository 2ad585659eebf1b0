/*
 * Wraps android.util.Log so that every message starts with a prefix naming the calling thread,
 * source file and method, which it finds from a stack trace made at the call. One family of
 * overloads takes an isMust flag and logs only when that flag is true, whatever the level mask
 * says. Another family checks the bit for its level against Global.getAllowLogLevel(). The list
 * overloads join array or collection elements into one info line, cut off at about 1024
 * characters. Every public logger builds its own trace and passes it to makeMsg, which depends on
 * that exact call depth.
 */
package com.almero.app.musicfx.utils;

import android.database.Cursor;
import android.util.Log;

import com.almero.app.musicfx.common.Global;

import java.util.ArrayList;
import java.util.Vector;

public class MLog
{
    private static final String TAG = "VMusicFX";

	public static final String TagDB = "VMusicFX_DB";
	public static final String TagIns = "VMusicFX_Ins";
	public static final String TagService = "VMusicFX_Service";
	public static final String TagSettingP = "VMusicFX_SettingP";
	public static final String TagEQP = "VMusicFX_EQP";
	
	public static void i(String msg, boolean isMust) 
	{
		if(isMust){
			// The trace must be made right here in the public method: index 0 is this method, so
			// index 1, which makeMsg reads, is the caller.
			StackTraceElement[] ste = new Throwable().getStackTrace();
			String totalMsg = makeMsg(msg, ste);
			Log.i(TAG, totalMsg);		
		}
	}

	public static void d(String msg, boolean isMust) 
	{
		if(isMust){
			StackTraceElement[] ste = new Throwable().getStackTrace();
			String totalMsg = makeMsg(msg, ste);
			Log.d(TAG, totalMsg);		
		}
	}
	public static void v(String msg, boolean isMust) 
	{
		if(isMust){
			StackTraceElement[] ste = new Throwable().getStackTrace();
			String totalMsg = makeMsg(msg, ste);
			Log.v(TAG, totalMsg);		
		}
	}
	
	public static void i(String tag, String msg, boolean isMust) 
	{
		if(isMust){
			StackTraceElement[] ste = new Throwable().getStackTrace();
			String totalMsg = makeMsg(msg, ste);
			Log.i(tag, totalMsg);	
		}
	}

	public static void d(String tag, String msg, boolean isMust) 
	{
		if(isMust){
			StackTraceElement[] ste = new Throwable().getStackTrace();
			String totalMsg = makeMsg(msg, ste);
			Log.d(tag, totalMsg);		
		}
	}
	public static void v(String tag, String msg, boolean isMust) 
	{
		if(isMust){
			StackTraceElement[] ste = new Throwable().getStackTrace();
			String totalMsg = makeMsg(msg, ste);
			Log.v(tag, totalMsg);		
		}
	}
	
    // Verbose
    public static final int LEVEL_VERBOSE =  1;
    public static void v(String msg) {
        // The LEVEL_* constants are single bits. For example, a mask of 28 (4+8+16) lets i, w and
        // e through while v and d log nothing.
        if ((Global.getAllowLogLevel() & LEVEL_VERBOSE) != 0) {
			StackTraceElement[] ste = new Throwable().getStackTrace();
			String totalMsg = makeMsg(msg, ste);
            Log.v(TAG, totalMsg);
        }
    }
    public static void v(String tag, String msg) {
        if ((Global.getAllowLogLevel() & LEVEL_VERBOSE) != 0) {
			StackTraceElement[] ste = new Throwable().getStackTrace();
			String totalMsg = makeMsg(msg, ste);
            Log.v(tag, totalMsg);
        }
    }

    public static void v(String tag, String msg, Throwable tr) {
        if ((Global.getAllowLogLevel() & LEVEL_VERBOSE) != 0) {
			StackTraceElement[] ste = new Throwable().getStackTrace();
			String totalMsg = makeMsg(msg, ste);
            Log.v(tag, totalMsg, tr);
        }

    }

    // Debug
    public static final int LEVEL_DEBUG     =  2;
    public static void d(String msg) {
        if ((Global.getAllowLogLevel() & LEVEL_DEBUG) != 0) {
			StackTraceElement[] ste = new Throwable().getStackTrace();
			String totalMsg = makeMsg(msg, ste);
            Log.d(TAG, totalMsg);
        }
    }
    public static void d(String tag, String msg) {
        if ((Global.getAllowLogLevel() & LEVEL_DEBUG) != 0) {
			StackTraceElement[] ste = new Throwable().getStackTrace();
			String totalMsg = makeMsg(msg, ste);
            Log.d(tag, totalMsg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if ((Global.getAllowLogLevel() & LEVEL_DEBUG) != 0) {
			StackTraceElement[] ste = new Throwable().getStackTrace();
			String totalMsg = makeMsg(msg, ste);
            Log.d(tag, totalMsg, tr);
        }
    }

    // Info
    public static final int LEVEL_INFO     =  4;
    public static void i(String msg) {
        if ((Global.getAllowLogLevel() & LEVEL_INFO) != 0) {
			StackTraceElement[] ste = new Throwable().getStackTrace();
			String totalMsg = makeMsg(msg, ste);
            Log.i(TAG, totalMsg);
        }
    }
    public static void i(String tag, String msg) {
        if ((Global.getAllowLogLevel() & LEVEL_INFO) != 0) {
			StackTraceElement[] ste = new Throwable().getStackTrace();
			String totalMsg = makeMsg(msg, ste);
            Log.i(tag, totalMsg);
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        if ((Global.getAllowLogLevel() & LEVEL_INFO) != 0) {
			StackTraceElement[] ste = new Throwable().getStackTrace();
			String totalMsg = makeMsg(msg, ste);
            Log.i(tag, totalMsg, tr);
        }
    }

    // Warning
    public static final int LEVEL_WARNING     =  8;
    public static void w(String msg) {
        if ((Global.getAllowLogLevel() & LEVEL_WARNING) != 0) {
			StackTraceElement[] ste = new Throwable().getStackTrace();
			String totalMsg = makeMsg(msg, ste);
            Log.w(TAG, totalMsg);
        }
    }
    public static void w(String tag, String msg) {
        if ((Global.getAllowLogLevel() & LEVEL_WARNING) != 0) {
			StackTraceElement[] ste = new Throwable().getStackTrace();
			String totalMsg = makeMsg(msg, ste);
            Log.w(tag, totalMsg);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if ((Global.getAllowLogLevel() & LEVEL_WARNING) != 0) {
			StackTraceElement[] ste = new Throwable().getStackTrace();
			String totalMsg = makeMsg(msg, ste);
            Log.w(tag, totalMsg, tr);
        }
    }

    // Error
    public static final int LEVEL_ERROR     =  16;
    public static void e(String msg) {
        if ((Global.getAllowLogLevel() & LEVEL_ERROR) != 0) {
			StackTraceElement[] ste = new Throwable().getStackTrace();
			String totalMsg = makeMsg(msg, ste);
            Log.e(TAG, totalMsg);
        }
    }
    public static void e(String tag, String msg) {
        if ((Global.getAllowLogLevel() & LEVEL_ERROR) != 0) {
			StackTraceElement[] ste = new Throwable().getStackTrace();
			String totalMsg = makeMsg(msg, ste);
            Log.e(tag, totalMsg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if ((Global.getAllowLogLevel() & LEVEL_ERROR) != 0) {
			StackTraceElement[] ste = new Throwable().getStackTrace();
			String totalMsg = makeMsg(msg, ste);
            Log.e(tag, totalMsg, tr);
        }
    }

    public static void list(String title, String[] audioIDs) {
        if ((Global.getAllowLogLevel() & LEVEL_INFO) != 0) {
            if (audioIDs != null) {
                // Output looks like "ids=,5,9,12": each element, the first included, is preceded
                // by a comma.
                String msg = title + "=";
                for (String id : audioIDs) {
                    msg += "," + id;
                    // The length is checked after an element is appended, so the line can run past
                    // 1024 characters by the length of that last element; the remaining elements
                    // are dropped.
                    if (msg.length() >= 1024) break;
                }
                Log.i(TAG, msg);
            } else {
                Log.i(TAG, title + " = null");
            }
        }
    }
    
    public static void list(String tag, int [] list , String message , boolean isMust) {
        // Logs when the info bit is set or when isMust is true, so a caller can force output even
        // with info logging off.
        if (((Global.getAllowLogLevel() & LEVEL_INFO) != 0) || isMust) {
            if (list != null) {
                String msg = message+":";
                for (int id : list) {
                    msg += "," + id;
                    if (msg.length() >= 1024) break;
                }
                Log.i(tag, msg);
            } else {
                // The null case prints only " = null", without the message text.
                Log.i(tag, " = null");
            }
        }
    }  
    
    public static void list(String tag, short [] list , String message , boolean isMust) {
        if (((Global.getAllowLogLevel() & LEVEL_INFO) != 0) || isMust) {
            if (list != null) {
                String msg = message+":";
                for (short id : list) {
                    msg += "," + id;
                    if (msg.length() >= 1024) break;
                }
                Log.i(tag, msg);
            } else {
                Log.i(tag, " = null");
            }
        }
    }

    public static void list(String title, long[] audioIDs) {
        if ((Global.getAllowLogLevel() & LEVEL_INFO) != 0) {
            if (audioIDs != null) {
                String msg = title + "=";
                for (long id : audioIDs) {
                    msg += "," + id;
                    if (msg.length() >= 1024) break;
                }
                Log.i(TAG, msg);
            } else {
                Log.i(TAG, title + " = null");
            }
        }
    }    

    public static void list(String title, short[] audioIDs) {
        if ((Global.getAllowLogLevel() & LEVEL_INFO) != 0) {
            if (audioIDs != null) {
                String msg = title + "=";
                for (short id : audioIDs) {
                    msg += "," + id;
                    if (msg.length() >= 1024) break;
                }
                Log.i(TAG, msg);
            } else {
                Log.i(TAG, title + " = null");
            }
        }
    } 
    
    public static void list(String title, int[] audioIDs) {
        if ((Global.getAllowLogLevel() & LEVEL_INFO) != 0) {
            if (audioIDs != null) {
                String msg = title + "=";
                // Each int widens to long, which prints the same digits.
                for (long id : audioIDs) {
                    msg += "," + id;
                    if (msg.length() >= 1024) break;
                }
                Log.i(TAG, msg);
            } else {
                Log.i(TAG, title + " = null");
            }
        }
    }

    public static <K> void list(String title, Vector<K> audioIDs) {
        if ((Global.getAllowLogLevel() & LEVEL_INFO) != 0) {
            String msg = title + "=";
            for (K id : audioIDs) {
                // Elements are added through string concatenation, so each one shows its
                // toString() and a null element shows as "null".
                msg += "," + id;
                if (msg.length() >= 1024) break;
            }
            Log.i(TAG, msg);
        }
    }

    public static <K> void list(String title, ArrayList<K> audioIDs) {
        if ((Global.getAllowLogLevel() & LEVEL_INFO) != 0) {
            String msg = title + "=";
            for (K id : audioIDs) {
                msg += "," + id;
                if (msg.length() >= 1024) break;
            }
            Log.i(TAG, msg);
        }
    }

    public static <K> void list(Cursor cursor) {
        String[] szCol = cursor.getColumnNames();

        // Walks every row and logs each column as "name=value" through i(String), then a separator
        // line, so the output depends on the info bit. The prefix names MLog's list method,
        // because that is the caller i sees. The cursor is left on its last row.
        for (int i = 0; cursor != null && i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            for (int j = 0; j < szCol.length; j++) {
                i(szCol[j] + "=" + cursor.getString(cursor.getColumnIndex(szCol[j])));
            }
            i("============================================");
        }
    }
    
    private static String makeMsg(String msg , StackTraceElement[] ste ){
    	// Index 1 is the method that called the public logger, because index 0 is the logger that
    	// built the trace.
    	String tmp = ste[1].getFileName();
    	// Removes the extension, i.e. ".java" from "Utils.java" or ".kt" from "Utils.kt", giving
    	// "Utils". A trace without file names gives "Unknown".
    	String filename = (tmp == null) ? "Unknown" : tmp.replaceFirst("\\.[^.]*$", "");
		// Thread 7 calling from Utils.getEqualizerText gives "07|Utils|getEqualizerText] #"
		// followed by the message; %02d pads IDs below 10 and prints longer IDs in full.
		String logPrefix = String.format("%02d|%s|%s"
				, Thread.currentThread().getId()
				, filename
				, ste[1].getMethodName()
				);
		return logPrefix+"] #"+msg;    	
    }

}
