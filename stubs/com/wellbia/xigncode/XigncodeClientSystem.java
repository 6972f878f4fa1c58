package com.wellbia.xigncode;

/**
 * Stand-in for the Xigncode anti-cheat SDK: the callback that the game hands to XigncodeClient.
 */
public class XigncodeClientSystem {
    public interface Callback {
        void OnHackDetected(int code, String message);

        void OnLog(String message);

        int SendPacket(byte[] packet);
    }
}
