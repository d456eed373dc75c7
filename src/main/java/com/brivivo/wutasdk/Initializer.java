/*
 * Hook that BaseSdk.start calls instead of loading the native library itself.
 */
package com.brivivo.wutasdk;

/**
 * 初始化接口，开发者可通过此处注入
 */
public interface Initializer {
    void initialize();
}
