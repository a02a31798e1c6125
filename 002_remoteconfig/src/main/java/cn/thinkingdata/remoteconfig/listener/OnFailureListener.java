/*
 * Callback reporting a failure with a status code and an error message.
 */
package cn.thinkingdata.remoteconfig.listener;

public interface OnFailureListener {
    void onFailure(int statusCode, String errMessage);
}
