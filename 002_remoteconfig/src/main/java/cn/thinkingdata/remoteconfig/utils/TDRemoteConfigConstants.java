/*
 * Shared constants: the error codes and messages that RemoteConfigUtil.toNetModel writes into a
 * TDNetModel, along with default names, expiry times in seconds, activation strategy names and
 * account limits.
 */
package cn.thinkingdata.remoteconfig.utils;

public class TDRemoteConfigConstants {

    public static final int DATA_PARSE_ERROR_CODE = -10100;
    public static final int SIGN_NOT_FIND_ERROR_CODE = -10101;
    public static final String SIGN_NOT_FIND_ERROR_MSG = "sign not find";
    public static final int SIGN_ILLEGAL_ERROR_CODE = -10102;
    public static final String SIGN_ILLEGAL_ERROR_MSG = "sign illegal";
    public static final String TEMPLATE_DEFAULT = "default";
    public static final String DEFAULT_APP_ID = "default_app_id";
    /**
     * 2592000 seconds is 30 days.
     */
    public static final long USER_ID_EXPIRED_TIME = 2592000L;//秒
    /**
     * 43200 seconds is 12 hours.
     */
    public static final long CONFIG_EXPIRED_TIME = 43200L;//秒
    public static final String ACTIVATION_STRATEGY_IMMEDIATELY = "immediately";
    public static final String ACTIVATION_STRATEGY_NEXT = "next";
    public static final int MAX_ACCOUNT_LIMIT = 1000;
    public static final int DELETE_ACCOUNT_LIMIT = 900;
}
