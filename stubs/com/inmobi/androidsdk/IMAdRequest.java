/* Plain stand-in for the InMobi ad SDK's ad request, a host service that is not rebuilt here. */
package com.inmobi.androidsdk;

public class IMAdRequest {

    /**
     * Has no constants in this stub, unlike the SDK's enum.
     */
    public enum ErrorCode {
    }

    public void setTestMode(boolean testMode) {
    }
}
