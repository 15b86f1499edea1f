// Stand-in for the stream client's callback interfaces: stream data (SDP, header, audio/video
// packets) and client messages, each handed over in native memory with the caller's user pointer.
package org.hik.np;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;

public class NPClientCB {

    public interface NPCDataCB extends Callback {
        void onNPCData(int iClientIndex, int iDataType, Pointer pDataBuf, int iDataLen, Pointer pUser);
    }

    public interface NPCMsgCB extends Callback {
        void onNPCMsg(int iClientIndex, int iMsgType, Pointer pMsg, int iMsgLen, Pointer pUser);
    }
}
