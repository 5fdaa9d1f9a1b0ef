/*
 * Logs to logcat and keeps the same lines, each prefixed with a millisecond timestamp, in an
 * in-memory buffer. flush appends the buffer to a file that is cut back to its last half once it
 * exceeds its limit, and getTail returns the file's end plus the unflushed lines. Exception traces
 * can also be queued in a bounded list that takeReports empties. The buffer and the report list
 * each have their own lock, and file access is serialised on the class.
 */
package com.rallerix.library;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * The library's log: android.util.Log under the tag "Bx", each line prefixed with the tag of the
 * thread that writes it. Lines are also collected and appended to the log file "bx.log" in the
 * host's files directory on flush; its tail is what the diagnostics upload sends. Reported
 * exceptions are queued for the diagnostics upload.
 */
public class Log2
	{
	private static final String TAG = "Bx";
	private static final String LOG_FILE = "bx.log";
	/**
	 * The in-memory buffer's limit in characters (65536); past it the oldest text is dropped.
	 */
	private static final int MAX_PENDING = 64 * 1024;
	/**
	 * The file's limit in bytes (262144); past it flush keeps only the last 131072 bytes.
	 */
	private static final long MAX_FILE = 256 * 1024;
	private static final int MAX_REPORTS = 20;

	/**
	 * Per-thread tag, so concurrent threads prefix their lines independently.
	 */
	private static final ThreadLocal<String> _threadTag = new ThreadLocal<String>();
	private static final StringBuilder _pending = new StringBuilder();
	private static final List<String> _reports = new ArrayList<String>();

	public static void info(String message) { write(Log.INFO, message); }
	public static void debug(String message) { write(Log.DEBUG, message); }
	public static void trace(String message) { write(Log.VERBOSE, message); }

	public static void error(Throwable ex) { error(ex, true); }

	public static void error(String message, Throwable ex)
		{
		String trace = message + ": " + traceOf(ex);
		write(Log.ERROR, trace);
		report(trace);
		}

	/**
	 * Logs the exception with its trace; when report is true the trace is also queued for the
	 * diagnostics upload.
	 */
	public static void error(Throwable ex, Boolean report)
		{
		String trace = traceOf(ex);
		write(Log.ERROR, trace);
		// A null report is treated like false: the trace is logged but not queued.
		if (report != null && report)
			report(trace);
		}

	/** Tags the lines the current thread writes. */
	public static void setThreadTag(String tag) { _threadTag.set(tag); }
	public static void clearThreadTag() { _threadTag.remove(); }

	/** Tags the current thread and logs its start; endThread logs its end and drops the tag. */
	public static void startThread(String tag)
		{
		_threadTag.set(tag);
		write(Log.INFO, "Start thread " + tag);
		}

	public static void endThread()
		{
		// Must run on the thread that called startThread, since the tag is thread-local; elsewhere
		// the line reads "End thread null".
		write(Log.INFO, "End thread " + _threadTag.get());
		_threadTag.remove();
		}

	/** Appends the lines written since the last flush to the log file. */
	public static void flush()
		{
		String lines;
		synchronized (_pending)
			{
			lines = _pending.toString();
			// The buffer is taken and emptied under its lock, and the file is written outside that
			// lock, so other threads can keep logging during file I/O.
			_pending.setLength(0);
			}
		File file = logFile();
		if (file == null || lines.length() == 0)
			return;
		try
			{
			synchronized (Log2.class)
				{
				// Example: a 270000-byte file is rewritten with its last 131072 bytes before the
				// new lines are appended.
				if (file.length() > MAX_FILE)
					{
					String tail = readTail(file, MAX_FILE / 2);
					FileWriter writer = new FileWriter(file, false);
					writer.write(tail);
					writer.close();
					}
				FileWriter writer = new FileWriter(file, true);
				writer.write(lines);
				writer.close();
				}
			}
		catch (Throwable ex)
			{
			Log.e(TAG, "Log flush: " + ex.toString());
			}
		}

	/** The last maxChars characters of the log: the file and what is not flushed yet. */
	public static String getTail(int maxChars)
		{
		String text = "";
		File file = logFile();
		try
			{
			if (file != null && file.exists())
				{
				synchronized (Log2.class)
					{
					text = readTail(file, maxChars);
					}
				}
			}
		catch (Throwable ex)
			{
			Log.e(TAG, "Log tail: " + ex.toString());
			}
		synchronized (_pending)
			{
			text = text + _pending.toString();
			}
		// Example: with maxChars 1000, a 1000-character file tail and 300 pending characters, the
		// result is the last 700 characters of the file tail followed by all 300 pending ones.
		return(text.length() > maxChars ? text.substring(text.length() - maxChars) : text);
		}

	/** Takes the exception traces queued for the diagnostics upload. */
	public static List<String> takeReports()
		{
		synchronized (_reports)
			{
			List<String> reports = new ArrayList<String>(_reports);
			_reports.clear();
			return(reports);
			}
		}

	/** Masks all but the first and last characters. */
	public static String redact(String text)
		{
		if (text == null)
			return("null");
		// Strings of one or two characters have nothing between the ends and are returned
		// unmasked; for example, "abcd" becomes "a**d".
		if (text.length() <= 2)
			return(text);
		StringBuilder masked = new StringBuilder(text.length());
		masked.append(text.charAt(0));
		for (int i = 1; i < text.length() - 1; i++)
			masked.append('*');
		masked.append(text.charAt(text.length() - 1));
		return(masked.toString());
		}

	/** A decrypted value as shown in a log line: masked and marked as decrypted. */
	public static String formatDecrypted(String value)
		{
		return("[decrypted] " + redact(value));
		}

	private static void write(int priority, String message)
		{
		String tag = _threadTag.get();
		String line = (tag != null ? "[" + tag + "] " : "") + message;
		Log.println(priority, TAG, line);
		synchronized (_pending)
			{
			_pending.append(System.currentTimeMillis()).append(' ').append(line).append('\n');
			// Example: at 65600 characters, the first 32832 are deleted, leaving the last 32768
			// (MAX_PENDING / 2).
			if (_pending.length() > MAX_PENDING)
				_pending.delete(0, _pending.length() - MAX_PENDING / 2);
			}
		}

	/** Queues a trace for the diagnostics upload, keeping the latest MAX_REPORTS. */
	private static void report(String trace)
		{
		synchronized (_reports)
			{
			// With 20 traces queued, the oldest is dropped before the new one is added.
			if (_reports.size() >= MAX_REPORTS)
				_reports.remove(0);
			_reports.add(trace);
			}
		}

	private static String traceOf(Throwable ex)
		{
		if (ex == null)
			return("null");
		StringWriter text = new StringWriter();
		ex.printStackTrace(new PrintWriter(text));
		return(text.toString());
		}

	private static File logFile()
		{
		Context context = BxManager.getContext();
		// Without a context or a files directory there is no file: flush writes nothing and
		// getTail returns only the buffered lines.
		if (context == null || context.getFilesDir() == null)
			return(null);
		return(new File(context.getFilesDir(), LOG_FILE));
		}

	private static String readTail(File file, long maxChars) throws java.io.IOException
		{
		RandomAccessFile in = new RandomAccessFile(file, "r");
		try
			{
			// Example: a 300000-byte file read with maxChars 131072 starts at byte 168928 and
			// reads 131072 bytes; a shorter file is read whole.
			long start = Math.max(0, in.length() - maxChars);
			byte[] bytes = new byte[(int)(in.length() - start)];
			in.seek(start);
			in.readFully(bytes);
			return(new String(bytes, "UTF-8"));
			}
		finally
			{
			in.close();
			}
		}
	}
