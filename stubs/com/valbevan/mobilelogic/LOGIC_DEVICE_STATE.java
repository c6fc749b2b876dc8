// Stand-in for the maker's native P2P/cloud SDK: the state of one device after a check.
package com.valbevan.mobilelogic;

public class LOGIC_DEVICE_STATE {
    public boolean online;
    public int error;
    public int channels;
}
