package sba.common.util;

import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;

/** Métodos para manejo de fechas. Los formatos son inmutables, por lo que todos los métodos son thread-safe. */
public final class DateUtil {
	/** Da formato a una fecha según el código: 0 fecha y hora de máquina (yyyy-MM-dd HH:mm:ss), 1 fecha
	 * (dd/MM/yyyy), 2 hora (HH:mm:ss), 3 fecha y hora (dd/MM/yyyy HH:mm:ss), 7 timestamp con milisegundos
	 * (yyyy-MM-dd HH:mm:ss.SSS). Retorna null para null. */
	public static String fastDateFormat(Calendar cal, int code) {
		if (cal == null)
			return null;
		return format(cal.getTimeInMillis(), cal.getTimeZone().toZoneId(), code);
	}

	public static String fastDateFormat(java.util.Date date, int code) {
		if (date == null)
			return null;
		return format(date.getTime(), ZoneId.systemDefault(), code);
	}

	public static String fastDateFormat(long millis, int code) {
		return format(millis, ZoneId.systemDefault(), code);
	}

	/** Formato yyyy-MM-dd HH:mm:ss.nnnnnnnnn (nueve dígitos de nanosegundos); null para null. */
	public static String fastDateFormat(Timestamp timestamp) {
		if (timestamp == null)
			return null;
		String nanos = Integer.toString(1000000000 + timestamp.getNanos()).substring(1);
		return StringUtil.concat(fastDateFormat(timestamp, 0), ".", nanos);
	}

	/** Calendario con la fecha dada (milisegundos incluidos); null para null. */
	public static Calendar toCalendar(java.util.Date date) {
		if (date == null)
			return null;
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal;
	}

	public static java.sql.Date toSqlDate(Calendar cal) {
		return (cal == null) ? null : new java.sql.Date(cal.getTimeInMillis());
	}

	public static Time toTime(Calendar cal) {
		return (cal == null) ? null : new Time(cal.getTimeInMillis());
	}

	public static Timestamp toTimestamp(Calendar cal) {
		return (cal == null) ? null : new Timestamp(cal.getTimeInMillis());
	}

	public static Timestamp toTimestamp(java.util.Date date) {
		return (date == null) ? null : new Timestamp(date.getTime());
	}

	private static String format(long millis, ZoneId zone, int code) {
		return sm_formats[code].format(Instant.ofEpochMilli(millis).atZone(zone));
	}

	/** Indexados por código; los códigos sin formato quedan en null. */
	private static final DateTimeFormatter[] sm_formats = {
		DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
		DateTimeFormatter.ofPattern("dd/MM/yyyy"),
		DateTimeFormatter.ofPattern("HH:mm:ss"),
		DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"),
		null,
		null,
		null,
		DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"),
	};

	/** No debe crearse este tipo de objetos */
	private DateUtil() {}
}
