/*
 * Receives incoming GCM messages as an integer type plus a Bundle of values.
 */
package com.solladex.go3;

import android.os.Bundle;

public interface IGCMDataIn {
    void onGCMData(int type,Bundle data);
}
