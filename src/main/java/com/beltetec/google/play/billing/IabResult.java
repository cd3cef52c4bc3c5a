/*
 * Wraps a billing response code: 0 is success, and any other value, including the helper's 1 and
 * -1002, is failure.
 */
package com.beltetec.google.play.billing;

public class IabResult {
    private final int mResponse;

    public IabResult(int response) {
        mResponse = response;
    }

    public boolean isSuccess() {
        return mResponse == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: response " + mResponse;
    }
}
