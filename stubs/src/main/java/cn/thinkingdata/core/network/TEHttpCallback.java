/*
 * Stand-in for the core library's TEHttpCallback: the result of an asynchronous call.
 */
package cn.thinkingdata.core.network;

public abstract class TEHttpCallback {
    public TEHttpCallback() {
    }

    public abstract void onSuccess(TDNetResponse response);

    public abstract void onFailure(int statusCode, String errorMessage);
}
