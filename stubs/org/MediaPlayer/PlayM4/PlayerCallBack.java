// Stand-in for the media player library's callback interfaces: the display callback (one call per
// shown frame) and the pre-record callback (the stream data of a port while recording is on).
package org.MediaPlayer.PlayM4;

public class PlayerCallBack {

    public interface PlayerDisplayCB {
        void onDisplay(int nPort, byte[] pBuf, int nSize, int nWidth, int nHeight, int nStamp, int nType, int nReserved);
    }

    public interface PlayerPreRecordCB {
        void onPreRecord(int nPort, byte[] pBuf, int nDataLen);
    }
}
