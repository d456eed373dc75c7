/*
 * Client-side request outcomes. Callers treat only NO_ERROR as success.
 */
package com.solrorel.vshow.net.http

/**
 * 异常
 */
enum class ErrorCode{
    NO_ERROR, NO_RESPONSE_DATA, REQUEST_FAILED, PARSE_DATA_ERROR, CUSTOM_ERROR
}
