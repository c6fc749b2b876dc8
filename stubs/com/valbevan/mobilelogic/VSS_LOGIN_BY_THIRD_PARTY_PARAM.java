// Stand-in for the maker's native P2P/cloud SDK: the fields of a cloud login through a third-party account.
package com.valbevan.mobilelogic;

public class VSS_LOGIN_BY_THIRD_PARTY_PARAM {
    public String thirdPartyToken = "";
    public String openId = "";
    public String nickName = "";
    public String icon = "";
    public String server = "";
    public int port;
    public int type;
}
