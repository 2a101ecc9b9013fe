/*
 * Holds the persisted state of one receiver: the current track and its position, the queued
 * tracks, the playback controls, the owner and the audio-language preference. save and load write
 * and read every field under fixed string keys, while saveControls writes only the control subset,
 * leaving out the track, position, queue and queueResumes. tick must be called every server tick:
 * the first call restores playback, and later calls keep the TrackScheduler and this state in
 * step. The setters that return a boolean report whether the value changed.
 */
package com.callaza.soundstage.block;

import com.callaza.soundstage.audio.AudioManager;
import com.callaza.soundstage.audio.ReceiverDirectory;
import com.callaza.soundstage.audio.TrackScheduler;
import com.callaza.soundstage.core.video.AudioChoice;
import com.callaza.soundstage.core.video.SubtitleChoice;

import dev.calbevel.armalib.platform.block.SaveView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

public final class ReceiverState {
	private String currentTrackData = "";
	private long currentTrackPosition = 0L;
	/**
	 * Final, so callers holding the list from queueData() keep seeing it across load and
	 * setQueueData, which refill it in place.
	 */
	private final List<String> queueData = new ArrayList<>();
	private boolean queueResumes;
	private int volume = 50;
	private int loopMode = 0;
	private boolean shuffle = false;
	private boolean locked = false;
	private boolean levelling = false;
	private UUID ownerUUID = null;
	/**
	 * Volatile, so a write from one thread is visible to reads on other threads without locking.
	 */
	private volatile @Nullable String audioLanguage;
	/**
	 * Neither saved nor loaded here, so its contents last only as long as this instance.
	 */
	private final SubtitleChoice.Memory audioChoices = new SubtitleChoice.Memory();
	/**
	 * Never saved, so each new instance repeats the first-tick restore in tick.
	 */
	private boolean restored = false;
	
	public void save(SaveView.Writer out) {
		out.putInt("volume", volume);
		out.putInt("loopMode", loopMode);
		out.putBoolean("shuffle", shuffle);
		out.putString("currentTrackData", currentTrackData);
		out.putLong("currentTrackPosition", currentTrackPosition);
		out.putStringList("queueData", queueData);
		out.putBoolean("queueResumes", queueResumes);
		// The key is written only when an owner is set.
		if (ownerUUID != null) out.putUuid("ownerUUID", ownerUUID);
		out.putBoolean("isLocked", locked);
		out.putBoolean("levelLoudness", levelling);
		AudioLanguageField.save(out, audioLanguage);
	}
	
	public void load(SaveView.Reader in) {
		// Missing keys fall back to the same defaults as the field initialisers. Volume is clamped
		// on load, so a stored 300 comes back as 200.
		volume = clampVolume(in.getInt("volume", 50));
		loopMode = in.getInt("loopMode", 0);
		shuffle = in.getBoolean("shuffle", false);
		currentTrackData = in.getString("currentTrackData", "");
		currentTrackPosition = in.getLong("currentTrackPosition", 0L);
		// Cleared first so that loading twice doesn't append a second copy of the queue.
		queueData.clear();
		queueData.addAll(in.getStringList("queueData"));
		queueResumes = in.getBoolean("queueResumes", false);
		ownerUUID = in.getUuid("ownerUUID");
		locked = in.getBoolean("isLocked", false);
		levelling = in.getBoolean("levelLoudness", false);
		audioLanguage = AudioLanguageField.load(in);
	}
	
	/**
	 * Shares key names with save, so load can read this output. The track fields then come back as
	 * their defaults, for example currentTrackData as "".
	 */
	public void saveControls(SaveView.Writer out) {
		out.putInt("volume", volume);
		out.putInt("loopMode", loopMode);
		out.putBoolean("shuffle", shuffle);
		out.putBoolean("isLocked", locked);
		out.putBoolean("levelLoudness", levelling);
		AudioLanguageField.save(out, audioLanguage);
		if (ownerUUID != null) out.putUuid("ownerUUID", ownerUUID);
	}
	
	public void tick(ServerLevel level, BlockPos pos, IAudioReceiver receiver) {
		// Runs once per instance. With no current track and no queue, a stale playing flag is
		// cleared; otherwise a player is created for this position so playback can resume.
		if (!restored) {
			restored = true;
			if (currentTrackData.isEmpty() && queueData.isEmpty()) {
				if (receiver.isPlaying()) {
					receiver.setPlaying(false);
				}
			} else {
				AudioManager.get().getOrCreatePlayer(pos, level);
			}
			ReceiverDirectory.loaded(level, pos);
		}
		
		// Every 20 game ticks, metadata is synced and undo entries are expired against
		// System.nanoTime(). A null scheduler means no player exists, and the step is skipped.
		if (level.getGameTime() % 20L == 0L) {
			TrackScheduler scheduler = AudioManager.get().getScheduler(pos, level);
			if (scheduler != null) {
				scheduler.syncMetadata();
				scheduler.expireUndo(System.nanoTime());
			}
		}
		
		// Every 100 game ticks, the scheduler writes its state back into the receiver. At game
		// time 100 both blocks run, with the sync first.
		if (level.getGameTime() % 100L == 0L) {
			TrackScheduler scheduler = AudioManager.get().getScheduler(pos, level);
			if (scheduler != null) {
				scheduler.persistToReceiver();
			}
		}
	}
	
	private static int clampVolume(int volume) {
		// Limits volume to 0..200, so -5 becomes 0 and 250 becomes 200.
		return Math.min(Math.max(volume, 0), 200);
	}
	
	public String currentTrackData() {
		return currentTrackData;
	}
	
	public void setCurrentTrackData(String data) {
		currentTrackData = data;
	}
	
	public long currentTrackPosition() {
		return currentTrackPosition;
	}
	
	public void setCurrentTrackPosition(long position) {
		currentTrackPosition = position;
	}
	
	public boolean queueResumes() {
		return queueResumes;
	}
	
	public void setQueueResumes(boolean resumes) {
		queueResumes = resumes;
	}
	
	/**
	 * Returns the backing list itself, so changes made through it are what save writes.
	 */
	public List<String> queueData() {
		return queueData;
	}
	
	public void setQueueData(List<String> data) {
		queueData.clear();
		queueData.addAll(data);
	}
	
	public int volume() {
		return volume;
	}
	
    /**
     * @return whether the volume actually changed
     */
    public boolean setVolume(int volume) {
        // The comparison is made after clamping: with the volume at 200, setVolume(300) returns
        // false.
        int clamped = clampVolume(volume);
        if (this.volume == clamped) return false;
        this.volume = clamped;
        return true;
    }
	
	public int loopMode() {
		return loopMode;
	}
	
    public boolean setLoopMode(int loopMode) {
        // loopMode is stored as given, with no range check.
        if (this.loopMode == loopMode) return false;
        this.loopMode = loopMode;
        return true;
    }
	
	public boolean shuffle() {
		return shuffle;
	}
	
    public boolean setShuffle(boolean shuffle) {
        if (this.shuffle == shuffle) return false;
        this.shuffle = shuffle;
        return true;
    }
	
	public boolean locked() {
		return locked;
	}
	
    public boolean setLocked(boolean locked) {
        if (this.locked == locked) return false;
        this.locked = locked;
        return true;
    }
	
	public boolean levelling() {
		return levelling;
	}
	
    public boolean setLevelling(boolean levelling) {
        if (this.levelling == levelling) return false;
        this.levelling = levelling;
        return true;
    }
	
	/**
	 * The audio-language preference as a language tag, or {@code null} if none is set.
	 */
	@Nullable
	public String audioLanguage() {
		return audioLanguage;
	}
	
    public boolean setAudioLanguage(@Nullable String language) {
        // The normalised tag is what gets compared and stored, so two inputs that map to the same
        // tag count as no change.
        String tag = AudioChoice.languageTag(language);
        if (java.util.Objects.equals(audioLanguage, tag)) return false;
        audioLanguage = tag;
        return true;
    }
	
	public SubtitleChoice.Memory audioChoices() {
		return audioChoices;
	}
	
	@Nullable
	public UUID ownerUUID() {
		return ownerUUID;
	}
	
	public void setOwnerUUID(@Nullable UUID uuid) {
		ownerUUID = uuid;
	}
}
