// Stand-in for SADP's device-lock output of a configuration call; the stand-in devices never lock,
// so nothing is reported in it.
package com.hikvision.sadp;

public class SADP_DEV_LOCK_INFO {
}
