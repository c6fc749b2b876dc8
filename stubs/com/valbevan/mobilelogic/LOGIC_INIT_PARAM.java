// Stand-in for the maker's native P2P/cloud SDK: the initialisation parameters (none are needed here).
package com.valbevan.mobilelogic;

public class LOGIC_INIT_PARAM {
}
