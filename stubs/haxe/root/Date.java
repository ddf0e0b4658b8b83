// Stands in for part of the Haxe runtime: Haxe's Date, to the second, in local time.
package haxe.root;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class Date
{
	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private final LocalDateTime local;

	private Date(LocalDateTime local)
	{
		this.local = local;
	}

	// milliseconds since the epoch
	public static Date fromTime(double t)
	{
		return new Date(LocalDateTime.ofInstant(Instant.ofEpochMilli((long) t), ZoneId.systemDefault()));
	}

	// reads back what toString gives
	public static Date fromString(String s)
	{
		return new Date(LocalDateTime.parse(s, FORMAT));
	}

	@Override
	public String toString()
	{
		return local.format(FORMAT);
	}
}
