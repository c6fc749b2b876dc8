// Stand-in for the maker's native P2P/cloud SDK: how to reach a device (ip carries the device uuid).
package com.valbevan.mobilelogic;

public class LOGIC_DEVICE_LOGIN_PARAM {
    public int protocol;
    public String ip = "";
    public String pwd = "";
}
