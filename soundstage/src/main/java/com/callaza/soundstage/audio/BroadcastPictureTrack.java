/*
 * Live input track for a broadcast that also shows a picture. Video sink and picture target calls
 * are forwarded to this track's member of the shared picture fan-out.
 */
package com.callaza.soundstage.audio;

import com.callaza.soundstage.audio.video.PictureFanOut;
import com.callaza.soundstage.audio.video.VideoCapableTrack;
import com.callaza.soundstage.audio.video.VideoSink;
import com.callaza.soundstage.core.video.PictureSize;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;

import org.jetbrains.annotations.Nullable;

/**
 * A live input track of a broadcast that also carries a picture, passing its
 * video sink and picture target to its member of the shared picture fan-out.
 */
final class BroadcastPictureTrack extends LiveInputTrack implements VideoCapableTrack {

    private final PictureFanOut.Member picture;

    BroadcastPictureTrack(AudioTrackInfo info, LiveInputSession session, PictureFanOut.Member picture) {
        super(info, session);
        this.picture = picture;
    }

    @Override
    public void setVideoSink(@Nullable VideoSink sink) {
        picture.sink(sink);
    }

    @Override
    public void setPictureTarget(PictureSize.Target target) {
        picture.target(target);
    }

    @Override
    protected AudioTrack makeShallowClone() {
        // The clone reuses the same session and picture member, so a sink or target set through
        // any clone reaches the same fan-out member.
        return new BroadcastPictureTrack(trackInfo, session(), picture);
    }
}
