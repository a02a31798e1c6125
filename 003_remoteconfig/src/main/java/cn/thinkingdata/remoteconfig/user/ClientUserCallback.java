/*
 * Empty interface that the asynchronous client-user lookups take as their callback.
 */
package cn.thinkingdata.remoteconfig.user;

public interface ClientUserCallback {
}
