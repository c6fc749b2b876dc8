// Stand-in for the maker's native P2P/cloud SDK: callbacks of the P2P layer.
package com.valbevan.mobilelogic;

public interface LogicListener {
    void onServerStateChange(LOGIC_SERVER_STATE info);

    void onDeviceStateChange(int did, LOGIC_DEVICE_STATE info);
}
