/*
 * Stand-in for the core library's TDNetResponse: status, body text, status message and headers
 * (header names looked up without regard to case).
 */
package cn.thinkingdata.core.network;

import java.util.List;
import java.util.Map;

public class TDNetResponse {
    public int statusCode;
    public String responseData;
    public String msg;
    public Map<String, List<String>> responseHeaders;
}
