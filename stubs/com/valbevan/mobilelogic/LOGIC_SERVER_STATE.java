// Stand-in for the maker's native P2P/cloud SDK: the state of the P2P server.
package com.valbevan.mobilelogic;

public class LOGIC_SERVER_STATE {
    public boolean online;
    public int error;
    public String server = "";
}
