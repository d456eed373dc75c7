/*
 * Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk). The real SDK hands requests to the
 * WeChat app, which is not on this host; this stand-in plays that app. It reports itself installed
 * and answers each request the way WeChat does, by starting the app's entry activity
 * (<package>.wxapi.WXEntryActivity for sign-in and share, <package>.wxapi.WXPayEntryActivity for
 * pay) with an intent that IWXAPI.handleIntent turns back into the response:
 * - sign-in (SendAuth.Req): succeeds with the code "wx-code-<app id>-<state>-<n>", n counting up;
 * - share (SendMessageToWX.Req): succeeds;
 * - pay (PayReq): answers cancelled by the user (errCode -2), so nothing is ever paid, unless a
 *   test has called StandIn.payNextOrder(), which makes the next payment succeed; WeChat Pay then
 *   tells the merchant's server (the one StandIn.setMerchant names) that the order is paid.
 * Answers come on the main thread after sendReq returns. Signatures are not checked.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;

import java.util.function.Consumer;

public final class WXAPIFactory {

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new WXApiStandIn(context, appId);
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXApiStandIn(context, appId);
    }

    /**
     * Test hook of the stand-in: by default WeChat Pay answers every payment as cancelled.
     */
    public static final class StandIn {
        private static boolean payNext;

        private StandIn() {
        }

        /** The next WeChat Pay request is paid. */
        public static synchronized void payNextOrder() {
            payNext = true;
        }

        static synchronized boolean takePayNext() {
            boolean pay = payNext;
            payNext = false;
            return pay;
        }

        private static volatile Consumer<String> merchant;

        /** Where WeChat Pay reports a paid order (its prepay id), as it notifies the merchant's server. */
        public static void setMerchant(Consumer<String> server) {
            merchant = server;
        }

        static void paid(String prepayId) {
            Consumer<String> server = merchant;
            if (server != null) {
                server.accept(prepayId);
            }
        }
    }
}
