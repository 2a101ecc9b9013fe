/*
 * Contract shared by speaker block entities: receiver link, casing block, grille flag, and the
 * settings common to every speaker kind (channel, pitch, yaw, delay, volume, mirroring, mount).
 * The default methods derive values from these, such as delay frames, or defer to SpeakerKind for
 * tilt and mount options. The static at and names helpers let other code find a loaded speaker at
 * a position and check which receiver it plays for.
 */
package com.callaza.soundstage.block;

import com.callaza.soundstage.block.speaker.SpeakerKind;
import com.callaza.soundstage.block.speaker.SpeakerMount;
import com.callaza.soundstage.core.ChannelMode;
import com.callaza.soundstage.network.SpeakerSettingsS2CPacket;
import com.callaza.soundstage.util.WorldAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * A speaker block entity: its receiver link, grille and shared speaker settings.
 * {@link #at} resolves a position to an endpoint.
 */
public interface SpeakerEndpoint {
	BlockPos getBlockPos();
	
	BlockState getBlockState();
	
	/** Which kind of speaker this endpoint is. */
	SpeakerKind kind();
	
	/**
	 * names and at both treat an endpoint that returns false here as no speaker at all.
	 */
	boolean isSpeaker();
	
	// --- Receiver link ---------------------------------------------------------------------
	
	/** The linked receiver, or {@code null} while unlinked. */
	@Nullable
	BlockPos playsFor();
	
	/** Move the link to another receiver, or clear it with {@code null}. */
	void relink(@Nullable BlockPos receiverPos);
	
	/** The lock of the linked receiver. */
	LinkLock receiverLock();
	
	// --- The block face (casing) -----------------------------------------------------------
	
	/** The block this endpoint is cased as. */
	Block block();
	
	// --- Grille ----------------------------------------------------------------------------
	
	boolean isGrille();
	
	/** Set whether the grille is present. */
	void setGrille(boolean grille);
	
	// --- Shared speaker settings -----------------------------------------------------------
	
	/** Which stereo channel this endpoint plays. */
	ChannelMode getChannelMode();
	
	float getPitch();
	
	/** The yaw offset applied to this endpoint. */
	float getYawOffset();
	
	/** The delay in milliseconds. */
	int getDelayMs();
	
	int getVolumePercent();
	
	boolean isMirrored();
	
	/** How this endpoint is mounted. */
	SpeakerMount getMount();
	
	// --- Setters for the shared controls ---------------------------------------------------
	
	void setChannelMode(ChannelMode channelMode);
	
	void setPitch(float pitch);
	
	void setYawOffset(float yawOffset);
	
	void setDelayMs(int delayMs);
	
	void setVolumePercent(int percent);
	
	void setMirrored(boolean mirrored);
	
	/** A snapshot of the shared settings. */
	SpeakerSettingsS2CPacket.Placement placement();
	
	// --- Per-kind value --------------------------------------------------------------------
	
	/** An extra per-kind value; {@code 0} by default. */
	default int acousticPlacement() {
		return 0;
	}
	
	// --- Derived ---------------------------------------------------------------------------
	
	/** The delay in whole 20 ms frames. */
	default int getDelayFrames() {
		return delayFrames(getDelayMs());
	}
	
	/** Converts a millisecond delay to whole 20 ms frames. */
	static int delayFrames(int delayMs) {
		// Integer division truncates toward zero: 59 ms gives 2 frames, 19 ms gives 0 and -30 ms
		// gives -1.
		return delayMs / 20;
	}
	
	// --- Per-kind options ------------------------------------------------------------------
	
	/** Whether this endpoint's kind supports tilt. */
	default boolean supportsTilt() {
		return kind().supportsTilt();
	}
	
	/**
	 * False unless an implementation overrides it.
	 */
	default boolean aimedByHangTop() {
		return false;
	}
	
	/** The mounts this endpoint's kind allows. */
	default SpeakerMount[] allowedMounts() {
		return kind().allowedMounts();
	}
	
	// --- Static helpers --------------------------------------------------------------------
	
	/** Whether {@code found} is a speaker linked to {@code receiver}. */
	static boolean names(@Nullable SpeakerEndpoint found, BlockPos receiver) {
		// A null endpoint, a non-speaker or an unlinked one (playsFor returning null) all give
		// false, because BlockPos.equals(null) is false.
		return found != null && found.isSpeaker() && receiver.equals(found.playsFor());
	}
	
	/** The speaker endpoint at {@code pos} if its block entity is loaded, otherwise {@code null}. */
	@Nullable
	static SpeakerEndpoint at(Level level, BlockPos pos) {
		// Unloaded positions, block entities of other types, and endpoints whose isSpeaker is
		// false all give null.
		return WorldAccess.blockEntityIfLoaded(level, pos) instanceof SpeakerEndpoint found && found.isSpeaker() ? found : null;
	}
}
