/*
 * Holds four per-station lists, normalizes them on construction, and converts each list separately
 * to and from a compact binary form. Every constructor, including those of the row records, caps
 * strings and list sizes, so values from direct construction, with() or decode() all meet the same
 * bounds. write() and the decode switch must keep identical field order and types.
 */
package com.callaza.soundstage.core.hive365;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The Hive365 sidebar lists of one station. Every list is a bounded
 * immutable collection, and every text is stripped and capped. Everything
 * here is pure: fetching lives elsewhere.
 */
public record HiveLists(
		String stationId,
		List<Played> recent,
		List<Top40> top40,
		List<Show> schedule,
		List<News> news
) {

	public HiveLists {
		// Capped with FeaturedStations.MAX_ID (32), not this record's own MAX_ID (64).
		stationId = text(stationId, FeaturedStations.MAX_ID);
		recent = bound(recent, MAX_RECENT);
		top40 = bound(top40, MAX_TOP40);
		schedule = bound(schedule, MAX_SHOWS);
		news = bound(news, MAX_NEWS);
	}

	public static HiveLists empty(String stationId) {
		return new HiveLists(stationId, List.of(), List.of(), List.of(), List.of());
	}

	/** The four lists, each individually encodable. */
	public enum Part { RECENT, TOP40, SCHEDULE, NEWS }

	/** This value with one part replaced. */
	public HiveLists with(Part part, List<?> list) {
		// The list's element type is not checked here. It must match the part, or encode() later
		// fails with ClassCastException.
		return new HiveLists(stationId,
				part == Part.RECENT ? cast(list) : recent,
				part == Part.TOP40 ? cast(list) : top40,
				part == Part.SCHEDULE ? cast(list) : schedule,
				part == Part.NEWS ? cast(list) : news);
	}

	/** The typed part; callers must agree with the enum's element type. */
	public List<?> part(Part part) {
		return switch (part) {
			case RECENT -> recent;
			case TOP40 -> top40;
			case SCHEDULE -> schedule;
			case NEWS -> news;
		};
	}

	/** Packed encoding: u16 row count then rows; strings u16-length-prefixed. Never exceeds MAX_PART_BYTES. */
	public byte[] encode(Part part) {
		ByteArrayOutputStream rows = new ByteArrayOutputStream();
		// kept and keptBytes trail the loop by one row. A row that overflows the budget, counting
		// the two header bytes, is written to the buffer but never copied out.
		int kept = 0;
		int keptBytes = 0;
		try (DataOutputStream out = new DataOutputStream(rows)) {
			for (Object row : part(part)) {
				write(out, part, row);
				if (2 + rows.size() > MAX_PART_BYTES) break; // this row crossed the budget; it and later rows are dropped
				kept++;
				keptBytes = rows.size();
			}
		} catch (IOException impossible) {
			throw new IllegalStateException(impossible);
		}
		// kept is at most 200, so it fits the unsigned 16-bit count written big-endian in the
		// first two bytes.
		byte[] data = new byte[2 + keptBytes];
		data[0] = (byte) (kept >>> 8);
		data[1] = (byte) kept;
		System.arraycopy(rows.toByteArray(), 0, data, 2, keptBytes);

		return data;
	}

	private static void write(DataOutputStream out, Part part, Object row) throws IOException {
		switch (part) {
			case RECENT -> {
				Played p = (Played) row;
				// Text is capped at 2000 characters at most, which stays under writeUTF's
				// 65535-byte limit even at three bytes per character.
				out.writeUTF(p.title);
				out.writeUTF(p.artist);
				out.writeUTF(p.art);
				out.writeLong(p.playedAtMillis);
			}
			case TOP40 -> {
				Top40 t = (Top40) row;
				// place is clamped to 0-40, so one byte holds it; decode reads it back unsigned.
				out.writeByte(t.place);
				out.writeUTF(t.title);
				out.writeUTF(t.artist);
				out.writeUTF(t.art);
			}
			case SCHEDULE -> {
				Show s = (Show) row;
				out.writeInt(s.streamerId);
				out.writeUTF(s.dj);
				out.writeUTF(s.djArt);
				out.writeUTF(s.title);
				out.writeLong(s.startMillis);
				out.writeLong(s.endMillis);
				out.writeBoolean(s.autoDj);
			}
			case NEWS -> {
				News n = (News) row;
				out.writeUTF(n.id);
				out.writeUTF(n.author);
				out.writeUTF(n.authorId);
				out.writeUTF(n.content);
				out.writeLong(n.timeMillis);
				out.writeByte(n.images.size());
				for (String image : n.images) out.writeUTF(image);
			}
		}
	}

	/** Strict decode: violations reject the part, never truncate it. */
	public HiveLists decode(Part part, byte[] data) throws IOException {
		if (data.length > MAX_PART_BYTES) throw new IOException("list too large");
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		// Any missing byte makes a read throw EOFException, which is an IOException, so truncated
		// data is rejected rather than partly read.
		int size = in.readUnsignedShort();
		int max = switch (part) {
			case RECENT -> MAX_RECENT;
			case TOP40 -> MAX_TOP40;
			case SCHEDULE -> MAX_SHOWS;
			case NEWS -> MAX_NEWS;
		};
		if (size > max) throw new IOException("too many rows");
		List<Object> rows = new ArrayList<>(size);
		for (int i = 0; i < size; i++) {
			rows.add(switch (part) {
				// Java evaluates constructor arguments left to right, so these reads follow the
				// field order write() used.
				case RECENT -> new Played(read(in, MAX_TEXT), read(in, MAX_TEXT),
						read(in, MAX_TEXT), in.readLong());
				case TOP40 -> new Top40(in.readUnsignedByte(), read(in, MAX_TEXT),
						read(in, MAX_TEXT), read(in, MAX_TEXT));
				case SCHEDULE -> new Show(in.readInt(), read(in, MAX_TEXT), read(in, MAX_TEXT),
						read(in, MAX_TEXT), in.readLong(), in.readLong(), in.readBoolean());
				case NEWS -> {
					// News ids are read against MAX_ID (64), the same cap the News record applies,
					// so any encoded value passes.
					String id = read(in, MAX_ID);
					String author = read(in, MAX_TEXT);
					String authorId = read(in, MAX_ID);
					String content = read(in, MAX_NEWS_TEXT);
					long time = in.readLong();
					int images = in.readUnsignedByte();
					if (images > MAX_IMAGES) throw new IOException("too many images");
					List<String> ids = new ArrayList<>(images);
					for (int j = 0; j < images; j++) ids.add(read(in, MAX_ID));
					yield new News(id, author, authorId, content, time, ids);
				}
			});
		}
		// ByteArrayInputStream reports exactly the unread bytes, so leftover data after the last
		// row fails the decode.
		if (in.available() > 0) throw new IOException("trailing bytes");

		// Returns a new value with only this part replaced; the constructor bounds it again.
		return with(part, rows);
	}

	private static String read(DataInputStream in, int max) throws IOException {
		String s = in.readUTF();
		if (s.length() > max) throw new IOException("text too long");

		return s;
	}

	private static <T> List<T> cast(List<?> list) {
		return (List<T>) list;
	}

	/** Defensive bound for constructor inputs: nulls dropped, at most max entries kept. */
	private static <T> List<T> bound(List<T> list, int max) {
		if (list == null) return List.of();
		// Entries are counted after nulls are skipped. A list of 25 with 5 nulls at max 20 keeps
		// all 20 non-null entries.
		List<T> out = new ArrayList<>(Math.min(max, list.size()));
		for (T entry : list) {
			if (out.size() >= max) break;
			if (entry != null) out.add(entry);
		}

		return List.copyOf(out);
	}

	/** The stripped text, null as empty, cut to max chars without splitting a surrogate pair. */
	static String text(String s, int max) {
		// Example with max 3 and "ab" followed by one character made of a surrogate pair: length
		// is 4 and index 2 holds the high surrogate, so end drops to 2 and the result is "ab".
		String t = Objects.requireNonNullElse(s, "").strip();
		if (t.length() <= max) return t;
		int end = max;
		if (Character.isHighSurrogate(t.charAt(end - 1))) end--;

		// The final strip removes spaces the cut may leave at the end, so the result can be
		// shorter than max.
		return t.substring(0, end).strip();
	}

	/** A track that played recently on the station. */
	public record Played(String title, String artist, String art, long playedAtMillis) {

		public Played {
			title = text(title, MAX_TEXT);
			artist = text(artist, MAX_TEXT);
			art = text(art, MAX_TEXT);
		}
	}

	/** A chart entry; place is clamped to 0-40. */
	public record Top40(int place, String title, String artist, String art) {

		public Top40 {
			// Out-of-range places are pinned to the nearest end: 55 becomes 40 and -1 becomes 0.
			place = Math.max(0, Math.min(MAX_TOP40, place));
			title = text(title, MAX_TEXT);
			artist = text(artist, MAX_TEXT);
			art = text(art, MAX_TEXT);
		}
	}

	/** A scheduled show; its end is never before its start. */
	public record Show(int streamerId, String dj, String djArt, String title,
					   long startMillis, long endMillis, boolean autoDj) {

		public Show {
			dj = text(dj, MAX_TEXT);
			djArt = text(djArt, MAX_TEXT);
			title = text(title, MAX_TEXT);
			// An end before the start is raised to the start, giving an empty interval.
			endMillis = Math.max(startMillis, endMillis);
		}

		/** True for scheduled live shows; false for auto-DJ fillers. */
		public boolean liveShow() {
			return !autoDj;
		}

		public boolean onAir(long nowMillis) {
			// The interval is half-open: a show is on air at startMillis and off at endMillis, and
			// never when the two are equal.
			return nowMillis >= startMillis && nowMillis < endMillis;
		}
	}

	/** A news post; content is capped at MAX_NEWS_TEXT and images at MAX_IMAGES ids. */
	public record News(String id, String author, String authorId, String content,
					   long timeMillis, List<String> images) {

		public News {
			id = text(id, MAX_ID);
			author = text(author, MAX_TEXT);
			authorId = text(authorId, MAX_ID);
			content = text(content, MAX_NEWS_TEXT);
			// Keeps the first MAX_IMAGES ids and caps each at MAX_ID. List.copyOf throws
			// NullPointerException if one of the kept ids is null.
			images = images == null ? List.of()
					: List.copyOf(images.subList(0, Math.min(MAX_IMAGES, images.size()))).stream()
					.map(s -> text(s, MAX_ID)).toList();
		}
	}

	public static final int MAX_RECENT = 20;

	/** Top 40 is the whole chart. */
	public static final int MAX_TOP40 = 40;

	public static final int MAX_SHOWS = 200;

	public static final int MAX_NEWS = 20;

	public static final int MAX_IMAGES = 4;

	/** The wire bounds: a decoded list always fits these. */
	public static final int MAX_TEXT = 256;
	public static final int MAX_ID = 64;
	public static final int MAX_NEWS_TEXT = 2000;
	/**
	 * 262,144 bytes is 256 KiB, including the two-byte row count.
	 */
	public static final int MAX_PART_BYTES = 262_144;
}
