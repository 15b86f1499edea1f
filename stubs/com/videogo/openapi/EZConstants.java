// Stand-in for the video cloud SDK's EZConstants: the enums its callers pass and read, and the
// video-size message code.
package com.videogo.openapi;

public class EZConstants {
    /** Player message: the stream's picture size, obj "width:height". */
    public static final int MSG_VIDEO_SIZE_CHANGED = 134;

    public enum EZPTZCommand {
        EZPTZCommandLeft,
        EZPTZCommandRight,
        EZPTZCommandUp,
        EZPTZCommandDown,
        EZPTZCommandZoomIn,
        EZPTZCommandZoomOut
    }

    public enum EZPTZAction {
        EZPTZActionSTART,
        EZPTZActionSTOP
    }

    /** X_1 plays at 1/X of normal speed, X at X times. */
    public enum EZPlaybackRate {
        EZ_PLAYBACK_RATE_16_1(1 / 16f),
        EZ_PLAYBACK_RATE_8_1(1 / 8f),
        EZ_PLAYBACK_RATE_4_1(1 / 4f),
        EZ_PLAYBACK_RATE_2_1(1 / 2f),
        EZ_PLAYBACK_RATE_1(1f),
        EZ_PLAYBACK_RATE_2(2f),
        EZ_PLAYBACK_RATE_4(4f),
        EZ_PLAYBACK_RATE_8(8f),
        EZ_PLAYBACK_RATE_16(16f),
        EZ_PLAYBACK_RATE_32(32f);

        final float speed;

        EZPlaybackRate(float speed) {
            this.speed = speed;
        }
    }

    /** 0 no talk, 1 both ways at once, 3 one way at a time (setVoiceTalkStatus). */
    public enum EZTalkbackCapability {
        TalkbackNone(0),
        TalkbackFullDuplex(1),
        TalkbackHalfDuplex(3);

        private final int capability;

        EZTalkbackCapability(int capability) {
            this.capability = capability;
        }

        public int getCapability() {
            return capability;
        }
    }

    public enum EZVideoLevel {
        VIDEO_LEVEL_SMOOTH(0),
        VIDEO_LEVEL_BALANCED(1),
        VIDEO_LEVEL_HD(2),
        VIDEO_LEVEL_SUPERCLEAR(3);

        private final int videoLevel;

        EZVideoLevel(int videoLevel) {
            this.videoLevel = videoLevel;
        }

        public int getVideoLevel() {
            return videoLevel;
        }
    }
}
