// Stand-in of the WebRTC Android library (org.webrtc), written from its callers MeetingActivity and
// WebRtcUtils: only the members they use, and no media.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** Options of an offer or answer, e.g. OfferToReceiveVideo or IceRestart set to "true". */
public class MediaConstraints {
    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
}
