/*
 * Single callback whose boolean argument carries the outcome, so success and failure both arrive
 * through onSucc.
 */
package com.evrovan.passportsdk.http;

public interface DyConfigListener {

    void onSucc(boolean success);

}
