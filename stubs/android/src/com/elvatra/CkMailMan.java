// Stand-in for com.elvatra.CkMailMan, the renamed Chilkat mail-manager binding (native, not served
// by any registry). Only the licence unlock is used: this stand-in holds no licence, so the unlock
// always refuses (callers ignore the result; CkEmail works without it).
package com.elvatra;

public class CkMailMan {

    public CkMailMan() {
    }

    /**
     * Always false; Chilkat returns true for a valid code.
     */
    public boolean UnlockComponent(String unlockCode) {
        return false;
    }
}
