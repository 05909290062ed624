/*
 * Turns each log record into one comma-separated line: date, level name, thread id, a field chosen
 * by the format mode, the formatted message if present, and then either a line separator or the
 * printed stack trace. The mode is fixed at construction, and MEDIUM is the default.
 */
package sba.common.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import sba.common.util.DateUtil;

/**
 * Clase para producir record logs.
 */
public class SimpleFormatter
		extends Formatter
{
	/*
	 * Long mode ('verbose')
	 */
	public static final int LONG = 2;

	/*
	 * Medium mode ('normal')
	 */
	public static final int MEDIUM = 1;

	/*
	 * Short mode
	 */
	public static final int SHORT = 0;
	/**
	 * Expected to be SHORT, MEDIUM or LONG; any other value takes the default branch in format,
	 * which adds no mode field.
	 */
	private int m_formatMode = -1;
	private static final String LINE_SEP  = System.getProperty("line.separator");

	public SimpleFormatter()
	{
		this(MEDIUM);
	}

	public SimpleFormatter(
	int formatMode)
	{
		m_formatMode = formatMode;
	}

	public String format(
	LogRecord record)
	{
		StringBuffer sb = new StringBuffer();

		String date = DateUtil.fastDateFormat(
				record.getMillis(), 7);
		sb.append(date);
		sb.append(',');
		sb.append(record.getLevel().getName());
		sb.append(',');
		sb.append(record.getThreadID());

		switch (m_formatMode)
			{
				case SHORT:
					{
						// Do nothing
						break;
					}
				case MEDIUM:
					{
						sb.append(',');
						sb.append(record.getLoggerName());
						break;
					}
				case LONG:
					{
						sb.append(',');
						sb.append(record.getSourceClassName());
						sb.append('.');
						sb.append(record.getSourceMethodName());
						break;
					}
				default:
					{
						assert false;
					}
			}

		if (record.getMessage() != null)
			{
				sb.append(',');
				String msg = formatMessage(record);
				sb.append(msg);
			}

		// A printed stack trace already ends with a line separator, so one is appended only when
		// no throwable is attached.
		if (record.getThrown() == null)
			{
				sb.append(LINE_SEP);
			}
		else
			{
				StringWriter sw = new StringWriter(1024);
				PrintWriter pw = new PrintWriter(sw);
				record.getThrown().printStackTrace(pw);
				pw.close();

				// With both a message and a throwable, the line reads "...,msg:,trace".
				if (record.getMessage() != null)
					{
						sb.append(':');
					}

				sb.append(',');
				sb.append(sw.toString());
			}

		return sb.toString();
	}
}
