// A stand-in for the Agora RTC SDK 3.x engine (io.agora.rtc), which can't be had here: the SDK is native code.
package io.agora.rtc;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;

import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A plain media device: engines of this process that join the same channel see each other, as the
 * SDK's users do (joined, first video frame, video muted, offline, audio volume). No camera,
 * microphone or network is used: an unmuted microphone reports a steady level, and a renderer view
 * shows a solid colour while it receives video (black while the remote video is muted).
 */
public class RtcEngine {
    private static final int ERR_INVALID_ARGUMENT = -2;
    private static final int ERR_REFUSED = -5;
    private static final int USER_OFFLINE_QUIT = 0;
    private static final int MIC_LEVEL = 180;
    private static final int VIDEO_COLOR = 0xFF455A64;

    private static final Map<String, List<RtcEngine>> channels = new HashMap<>();
    private static final List<RtcEngine> engines = new ArrayList<>();
    private static final Random random = new Random();

    private final IRtcEngineEventHandler handler;
    private final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "RtcEngine events");
        thread.setDaemon(true);
        return thread;
    });
    private final Set<Integer> decoded = new HashSet<>();
    private final Set<Integer> mutedRemotes = new HashSet<>();
    private final Map<Integer, View> remoteViews = new HashMap<>();
    private VideoEncoderConfiguration.VideoDimensions dimensions = new VideoEncoderConfiguration.VideoDimensions(640, 360);
    private String channel;
    private int uid;
    private boolean videoEnabled;
    private boolean localVideoMuted;
    private boolean localAudioMuted;
    private boolean speakerphone = true;
    private Timer volumeTimer;

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        if (context == null || TextUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("invalid app id");
        }
        // Each call makes a new engine, so several engines of one process can meet in a channel,
        // while the SDK allows only one engine per app.
        RtcEngine engine = new RtcEngine(handler);
        engines.add(engine);
        return engine;
    }

    /**
     * Releases the device: every engine of this process leaves its channel and stops reporting.
     */
    public static void destroy() {
        List<RtcEngine> all;
        synchronized (RtcEngine.class) {
            all = new ArrayList<>(engines);
            engines.clear();
        }
        for (RtcEngine engine : all) {
            engine.leaveChannel();
            engine.events.shutdown();
        }
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    public int enableVideo() {
        videoEnabled = true;
        return 0;
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        dimensions = config.dimensions;
        return 0;
    }

    public int setVideoProfile(int profile, boolean swapWidthAndHeight) {
        // Both arguments are ignored and nothing changes here, while the SDK applies the profile
        // to its encoder.
        return 0;
    }

    public int setParameters(String parameters) {
        return TextUtils.isEmpty(parameters) ? ERR_INVALID_ARGUMENT : 0;
    }

    public int setEnableSpeakerphone(boolean enabled) {
        // The flag is only stored and changes no output here, while the SDK switches audio between
        // speaker and earpiece.
        speakerphone = enabled;
        return 0;
    }

    public int setupLocalVideo(VideoCanvas local) {
        if (local.view != null) {
            // This is a solid colour, not the camera preview that the SDK renders into the view.
            local.view.setBackgroundColor(VIDEO_COLOR);
        }
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas remote) {
        synchronized (RtcEngine.class) {
            remoteViews.put(remote.uid, remote.view);
        }
        paint(remote.uid);
        return 0;
    }

    public int muteRemoteVideoStream(int uid, boolean muted) {
        synchronized (RtcEngine.class) {
            if (muted) {
                mutedRemotes.add(uid);
            } else {
                mutedRemotes.remove(uid);
            }
        }
        paint(uid);
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        localAudioMuted = muted;
        return 0;
    }

    public int muteLocalVideoStream(boolean muted) {
        synchronized (RtcEngine.class) {
            localVideoMuted = muted;
            final int myUid = uid;
            for (RtcEngine other : others()) {
                other.post(h -> h.onUserMuteVideo(myUid, muted));
                if (!muted) {
                    other.firstFrameFrom(this);
                }
            }
        }
        return 0;
    }

    public int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        if (TextUtils.isEmpty(channelName)) {
            return ERR_INVALID_ARGUMENT;
        }
        synchronized (RtcEngine.class) {
            if (channel != null) {
                return ERR_REFUSED;
            }
            channel = channelName;
            // The token and optionalInfo are never checked or sent here, and no network is
            // contacted, unlike the SDK.
            uid = optionalUid != 0 ? optionalUid : 1 + random.nextInt(Integer.MAX_VALUE - 1);
            List<RtcEngine> members = channels.get(channelName);
            if (members == null) {
                members = new ArrayList<>();
                channels.put(channelName, members);
            }
            final int myUid = uid;
            post(h -> h.onJoinChannelSuccess(channelName, myUid, 0));
            for (RtcEngine other : members) {
                final int otherUid = other.uid;
                post(h -> h.onUserJoined(otherUid, 0));
                firstFrameFrom(other);
                other.post(h -> h.onUserJoined(myUid, 0));
                other.firstFrameFrom(this);
            }
            members.add(this);
        }
        return 0;
    }

    public int leaveChannel() {
        synchronized (RtcEngine.class) {
            if (channel == null) {
                return 0;
            }
            final int myUid = uid;
            for (RtcEngine other : others()) {
                other.post(h -> h.onUserOffline(myUid, USER_OFFLINE_QUIT));
                other.decoded.remove(myUid);
            }
            channels.get(channel).remove(this);
            channel = null;
            // No onLeaveChannel callback is posted here, unlike the SDK.
            decoded.clear();
            if (volumeTimer != null) {
                volumeTimer.cancel();
                volumeTimer = null;
            }
        }
        return 0;
    }

    /**
     * Reports every member of the channel each interval (this engine's own user as uid 0).
     */
    public int enableAudioVolumeIndication(int interval, int smooth, boolean reportVad) {
        synchronized (RtcEngine.class) {
            if (volumeTimer != null) {
                volumeTimer.cancel();
                volumeTimer = null;
            }
            if (interval <= 0) {
                return 0;
            }
            // The smooth and reportVad arguments are ignored here.
            volumeTimer = new Timer("RtcEngine volume", true);
            volumeTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    reportVolumes();
                }
            }, interval, interval);
        }
        return 0;
    }

    private void reportVolumes() {
        List<IRtcEngineEventHandler.AudioVolumeInfo> infos = new ArrayList<>();
        int total = 0;
        synchronized (RtcEngine.class) {
            if (channel == null) {
                return;
            }
            for (RtcEngine member : channels.get(channel)) {
                IRtcEngineEventHandler.AudioVolumeInfo info = new IRtcEngineEventHandler.AudioVolumeInfo();
                info.uid = member == this ? 0 : member.uid;
                // The level is fixed here rather than measured from the microphone as the SDK
                // does.
                info.volume = member.localAudioMuted ? 0 : MIC_LEVEL;
                total = Math.max(total, info.volume);
                infos.add(info);
            }
        }
        final int totalVolume = total;
        post(h -> h.onAudioVolumeIndication(infos.toArray(new IRtcEngineEventHandler.AudioVolumeInfo[0]), totalVolume));
    }

    private void firstFrameFrom(RtcEngine sender) {
        if (sender.videoEnabled && !sender.localVideoMuted && decoded.add(sender.uid)) {
            final int senderUid = sender.uid;
            final int width = sender.dimensions.width;
            final int height = sender.dimensions.height;
            post(h -> h.onFirstRemoteVideoDecoded(senderUid, width, height, 0));
        }
    }

    private List<RtcEngine> others() {
        List<RtcEngine> others = new ArrayList<>();
        if (channel != null) {
            for (RtcEngine member : channels.get(channel)) {
                if (member != this) {
                    others.add(member);
                }
            }
        }
        return others;
    }

    private void paint(int remoteUid) {
        View view;
        boolean muted;
        synchronized (RtcEngine.class) {
            view = remoteViews.get(remoteUid);
            muted = mutedRemotes.contains(remoteUid);
        }
        if (view != null) {
            view.setBackgroundColor(muted ? Color.BLACK : VIDEO_COLOR);
        }
    }

    private interface Event {
        void deliver(IRtcEngineEventHandler handler);
    }

    private void post(Event event) {
        if (handler != null && !events.isShutdown()) {
            events.execute(() -> event.deliver(handler));
        }
    }
}
