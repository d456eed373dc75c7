/*
 * Defines integer error codes as public constants: 1801 to 1804 for empty or invalid parameters,
 * bad response data and signature failures, and 1900 for network failures.
 */
package com.solrorel.vshow.openqq;

public class ErrorCode {

    private static final long serialVersionUID = -1679458253208555786L;

    /** 请求参数为空 */
    public static final int PARAMETER_EMPTY = 1801;
    /** 非法参数 */
    public static final int PARAMETER_INVALID = 1802;
    /** 响应数据格式错误 */
    public static final int RESPONSE_DATA_INVALID = 1803;
    /** 产生密钥异常 */
    public static final int MAKE_SIGNATURE_ERROR = 1804;

    /** 连接异常 */
    public static final int NETWORK_ERROR = 1900;
}
