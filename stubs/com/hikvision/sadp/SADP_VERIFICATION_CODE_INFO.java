// Stand-in for SADP's verification-code parameter: the new code and the device password, each a
// NUL-padded byte field.
package com.hikvision.sadp;

public class SADP_VERIFICATION_CODE_INFO {
    public int dwSize;
    public byte[] szVerificationCode = new byte[32];
    public byte[] szPassword = new byte[32];
}
