/*
 * Immutable record of one member's identity, settings, geometry and bookkeeping. The compact
 * constructor rejects a missing type and replaces a null kind or channel with an empty string and
 * MONO, so entries can be compared field by field without null checks. The factory methods build
 * the three starting shapes. The with-methods copy an entry, change one group of fields and carry
 * the rest, bookkeeping included.
 */
package com.callaza.soundstage.core.link;

import com.callaza.soundstage.core.ChannelMode;

import java.util.Locale;

/**
 * One speakerbox's record in a carrier's ledger.
 */
public record MemberEntry(
		/*
		 * Identity.
		 */
		long pos, MemberEntry.Type type, String kind,

		/*
		 * Settings.
		 */
		int trim, ChannelMode channel, int delayFrames,
		int yawStep, int pitchStep,
		int hang, boolean docked,

		/*
		 * Geometry.
		 */
		int dockX, int dockY, int dockZ, // docked origin
		int placement,

		/*
		 * Bookkeeping.
		 */
		long events,
		boolean validated) {
	public MemberEntry {
		if (type == null) {
			throw new IllegalArgumentException("A member needs a type");
		}
		if (kind == null) {
			kind = "";
		}
		if (channel == null) {
			channel = ChannelMode.MONO;
		}
	}

	public static MemberEntry unseen(long pos, boolean screen) {
		// An unseen entry takes the screen or speaker type from the flag, with hang 1 and no
		// validation, whereas screen and speaker entries start validated.
		return new MemberEntry(pos, screen ? Type.SCREEN : Type.SPEAKER, "", 0,
				ChannelMode.MONO, 0, 0, 0, 1, false, 0, 0, 0, 0, 0, false
		);
	}

	public static MemberEntry screen(long pos) {
		return new MemberEntry(pos, Type.SCREEN, "", 0,
				ChannelMode.MONO, 0, 0, 0, 1, false, 0, 0, 0, 0,0, true);
	}

	public static MemberEntry speaker(long pos, boolean dockedBar, String kind, int trim, ChannelMode channel, int delayFrames,
									  int yawStep, int pitchStep, int hang, boolean docked, int dockX, int dockY, int dockZ, int placement) {
		// A new speaker entry always starts with zero events and validated set.
		return new MemberEntry(pos, dockedBar ? Type.DOCKED_BAR : Type.SPEAKER, kind, trim, channel, delayFrames, yawStep, pitchStep,
				hang, docked, dockX, dockY, dockZ, placement, 0, true);
	}

	public enum Type {
		SPEAKER,
		DOCKED_BAR,
		SCREEN;

		public boolean screen() {
			return this == SCREEN;
		}

		public String id() {
			// Example: DOCKED_BAR gives "docked_bar", which byId maps back to DOCKED_BAR.
			return name().toLowerCase(Locale.ROOT);
		}

		public static Type byId(String id) {
			for (Type type : values()) {
				if (type.id().equals(id)) return type;
			}
			// An unknown or null id gives null rather than an exception.
			return null;
		}
	}

	public Key key() {
		// A speaker and a docked bar at the same position share a key, since only the screen flag
		// is kept.
		return new Key(pos, type.screen());
	}

	public boolean audio() {
		return !type.screen();
	}

	/**
	 * Whether two records describe the same values, leaving out the bookkeeping.
	 */
	public boolean sameValues(MemberEntry that) {
		// kind is never null here, because the constructor replaces a null kind with an empty
		// string; events and validated are left out of the comparison.
		return this.pos == that.pos && this.type == that.type && this.kind.equals(that.kind) && this.trim == that.trim
				&& this.channel == that.channel && this.delayFrames == that.delayFrames && this.yawStep == that.yawStep
				&& this.pitchStep == that.pitchStep && this.hang == that.hang && this.docked == that.docked && this.dockX == that.dockX
				&& this.dockY == that.dockY && this.dockZ == that.dockZ && this.placement == that.placement;
	}

	/** Identifies an entry by its position and whether it is a screen. */
	public record Key(long pos, boolean screen) {
	}

	public MemberEntry withKind(Type type, String kind) {
		// Can change the type as well as the kind; the copy goes through the constructor again, so
		// a null type still throws.
		return new MemberEntry(pos, type, kind, trim, channel,delayFrames,yawStep,pitchStep,hang,docked,dockX,dockY,dockZ,placement,events,validated);
	}

	public MemberEntry withSettings(int trim, ChannelMode channel, int delayFrames) {
		return new MemberEntry(pos, type, kind, trim, channel,delayFrames,yawStep,pitchStep,hang,docked,dockX,dockY,dockZ,placement,events,validated);
	}

	public MemberEntry withPlacement(int placement) {
		return new MemberEntry(pos, type, kind, trim, channel,delayFrames,yawStep,pitchStep,hang,docked,dockX,dockY,dockZ,placement,events,validated);
	}

	/** A copy with the given events counter and validated flag. */
	public MemberEntry withBookkeeping(long events, boolean validated) {
		return new MemberEntry(pos, type, kind, trim, channel,delayFrames,yawStep,pitchStep,hang,docked,dockX,dockY,dockZ,placement,events,validated);
	}
}
