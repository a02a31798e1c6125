/*
 * Callback with no arguments; it signals success and carries no result data.
 */
package cn.thinkingdata.remoteconfig.listener;

public interface OnSuccessListener {
    void onSuccess();
}
