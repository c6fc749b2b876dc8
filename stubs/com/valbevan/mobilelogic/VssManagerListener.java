// Stand-in for the maker's native P2P/cloud SDK: callback of the cloud login.
package com.valbevan.mobilelogic;

public interface VssManagerListener {
    void onVssLogin(int err);
}
