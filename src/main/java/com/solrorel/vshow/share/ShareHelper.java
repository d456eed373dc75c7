/*
 * Static helpers that share content from the app to WeChat and QQ. Link shares go through the
 * SDKs: WeChat web pages through IWXAPI.sendReq, and QQ or Qzone mini-program links through a
 * Bundle handed to QQLoginHelper.doShare. Most image shares open the WeChat or QQ share activity
 * directly with an Intent that carries the picture as EXTRA_STREAM. Each public WeChat method
 * first makes sure SystemConfig has a WeChat app id, running initConfig when it is empty and going
 * on only if that reports true. Its private worker then stops with a toast if WeChat is missing or
 * its API level is too low.
 */
package com.solrorel.vshow.share;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.solrorel.vshow.R;
import com.solrorel.vshow.VShowApplication;
import com.solrorel.vshow.modules.persistence.PreferencesManager;
import com.solrorel.vshow.modules.pub.SystemConfig;
import com.solrorel.vshow.openqq.QQLoginHelper;
import com.solrorel.vshow.util.ToastUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * desc: 分享 辅助类
 */
public class ShareHelper {

    /**
     * 微信包名
     */
    public static final String PACKAGE_WECHAT = "com.tencent.mm";

    public static final String PACKAGE_MOBILE_QQ = "com.tencent.mobileqq";

    /**
     * Last target chosen by a link share: shareToQQ sets "qq" or "qqzone" for cFlag 0 or 1, and
     * shareToWechatPri sets "wx" or "moment" for scene 0 or 1. Any other value leaves the previous
     * target in place, and the image shares never set it.
     */
    public static String type = "";

    /**
     * 分享QQ
     *
     * @param helper
     * @param cFlag
     */
    public static void shareToQQ(QQLoginHelper helper, long requestId, int cFlag, String appname, ShareInfo shareInfo) {
        if (cFlag == 0) {
            type = "qq";
        } else if (cFlag == 1) {
            type = "qqzone";
        }
        Bundle params = new Bundle();
        // getShare_info() must not be null; its link, title, image URL and intro fill the QQ
        // Bundle, and cFlag is passed on to pick QQ or Qzone.
        params.putString("targetUrl", shareInfo.getShare_info().getLink());
        params.putString("title", shareInfo.getShare_info().getTitle());
        params.putString("imageUrl", shareInfo.getShare_info().getImage());
        params.putString("summary", shareInfo.getShare_info().getIntro());
        params.putString("appName", appname);
        params.putInt("cflag", cFlag);
        // A Bundle keeps one value per key, so the 7 put next replaces this 1, and every share
        // from this method is sent in mini-program form.
        params.putInt("req_type", 1);
        // 以小程序形式分享
        params.putInt("req_type", 7);
        params.putString("mini_program_appid", shareInfo.getShare_info().getAppid());
        params.putString("mini_program_path", shareInfo.getShare_info().getMini_program_path());
        // Env 0 sends mini_program_type 3; any other env sends 1.
        params.putInt("mini_program_type", PreferencesManager.INSTANCE.getEnv() == 0 ? 3 : 1);
        // doShare uses the helper's shareListener, so the caller learns of success only if the
        // Activity forwards its result to QQLoginHelper.onActivityResultShare.
        helper.doShare(params);
    }

    /**
     * 分享微信
     *
     * @param requestId
     * @param scene
     */
    public static void shareToWechat(Context context, long requestId, int scene, final ShareInfo shareInfo) {
        // When no WeChat app id is set yet, initConfig runs and the share goes on only when its
        // callback gets true; a false result drops the share without any message.
        if (SystemConfig.INSTANCE.getWxAppId().isEmpty()) {
            SystemConfig.INSTANCE.initConfig(VShowApplication.Companion.getInstance(), new Function1<Boolean, Unit>() {
                @Override
                public Unit invoke(Boolean aBoolean) {
                    if (aBoolean) {
                        shareToWechatPri(context, requestId, scene, shareInfo);
                    }

                    return null;
                }
            });
        } else {
            shareToWechatPri(context, requestId, scene, shareInfo);
        }
    }

    /**
     * 分享微信
     *
     * @param requestId
     * @param scene
     */
    private static void shareToWechatPri(Context context, long requestId, int scene, final ShareInfo shareInfo) {
        if (scene == 0) {
            type = "wx";
        } else if (scene == 1) {
            type = "moment";
        }
        // A new API object is made for each share, with the current app id and signature checking
        // on.
        IWXAPI api = WXAPIFactory.createWXAPI(context, SystemConfig.INSTANCE.getWxAppId(), true);
        /**
         * 判断是否安装微信
         */
        if (!api.isWXAppInstalled()) {
            ToastUtils.INSTANCE.showToast(R.string.install_wechat);
            return;
        }

        /**
         * 判断微信版本是否支持api
         */
        if (api.getWXAppSupportAPI() < 570425345) {
            ToastUtils.INSTANCE.showToast(R.string.update_wechat);
            return;
        }

        final SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction is "webpage" plus the current millis, for example "webpage123" at millis
        // 123, so each request gets its own id.
        req.transaction = buildTransaction("webpage");
        /**
         * scene 为 0 时分享到微信好友（会话），否则分享到朋友圈
         */
        req.scene = scene == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        final WXWebpageObject wxWebpageObject = new WXWebpageObject();
        wxWebpageObject.webpageUrl = shareInfo.getShare_info().getLink();
        final WXMediaMessage msg = new WXMediaMessage(wxWebpageObject);
        msg.title = shareInfo.getShare_info().getTitle();
        msg.description = shareInfo.getShare_info().getIntro();
        // The launcher icon, not the share image, is decoded as the thumbnail on a background
        // thread, and the message is attached and sent there too, so sending finishes after this
        // method has returned.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
                msg.setThumbImage(bitmap);
                req.message = msg;
                api.sendReq(req);
            }
        }).start();
    }

    /**
     * Encodes the whole bitmap as PNG; PNG ignores the quality value, so the bytes are lossless.
     */
    public static byte[] bmpToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    /**
     * 微信分享唯一标识码
     *
     * @param type
     * @return
     */
    private static String buildTransaction(final String type) {
        // A null type gives just the millis, such as "123"; otherwise the type is the prefix, such
        // as "webpage123".
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }


    /**
     * 分享微信
     *
     * @param file
     */
    public static void sharePictureToWechatFriend(Context context, final File file) {

        // Uses the same app-id check as shareToWechat, then goes on to the file share.
        if (SystemConfig.INSTANCE.getWxAppId().isEmpty()) {
            SystemConfig.INSTANCE.initConfig(VShowApplication.Companion.getInstance(), new Function1<Boolean, Unit>() {
                @Override
                public Unit invoke(Boolean aBoolean) {
                    if (aBoolean) {
                        sharePicToWechatFriend(context, file);
                    }

                    return null;
                }
            });
        } else {
            sharePicToWechatFriend(context, file);
        }
    }

    /**
     * 分享图片
     *
     * @param file
     */
    private static void sharePicToWechatFriend(Context context, final File file) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, SystemConfig.INSTANCE.getWxAppId(), true);
        /**
         * 判断是否安装微信
         */
        if (!api.isWXAppInstalled()) {
            ToastUtils.INSTANCE.showToast(R.string.install_wechat);
            return;
        }

        /**
         * 判断微信版本是否支持api
         */
        if (api.getWXAppSupportAPI() < 570425345) {
            ToastUtils.INSTANCE.showToast(R.string.update_wechat);
            return;
        }
        // The Intent names WeChat's ShareImgUI activity explicitly, so only that activity can
        // handle it.
        Intent shareIntent = new Intent();
        ComponentName componentName = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
        shareIntent.setComponent(componentName);
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        // A null, missing or non-regular file adds no EXTRA_STREAM, yet WeChat is still opened.
        if (file != null && file.isFile() && file.exists()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //参数一：上下文，参数二：Manifest中定义的provider名称+.fileprovider，参数三：共享的文件
                Uri apkUri = FileProvider.getUriForFile(
                        context,
                        context.getApplicationContext()
                                .getPackageName() + ".fileprovider",
                        file);
                //对目标应用临时授权该Uri所代表的文件
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                //设置分享的图片
                shareIntent.putExtra(Intent.EXTRA_STREAM, apkUri);
            } else {
                //设置分享的图片
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            }
        }

        // NEW_TASK is needed when context is not an Activity, such as the application context.
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(Intent.createChooser(shareIntent, "sharePictureToWechatFriend"));
    }

    /**
     * 分享微信朋友圈
     *
     * @param bitmap
     */
    public static void sharePictureToTimeLine(Context context, Bitmap bitmap) {
        // Uses the same app-id check, then goes on to the timeline image share.
        if (SystemConfig.INSTANCE.getWxAppId().isEmpty()) {
            SystemConfig.INSTANCE.initConfig(VShowApplication.Companion.getInstance(), new Function1<Boolean, Unit>() {
                @Override
                public Unit invoke(Boolean aBoolean) {
                    if (aBoolean) {
                        sharePicToTimeLine(context, bitmap);
                    }

                    return null;
                }
            });
        } else {
            sharePicToTimeLine(context, bitmap);
        }
    }

    /**
     * 分享朋友圈图片
     *
     * @param bitmap
     */
    private static void sharePicToTimeLine(Context context, Bitmap bitmap) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, SystemConfig.INSTANCE.getWxAppId(), true);
        /**
         * 判断是否安装微信
         */
        if (!api.isWXAppInstalled()) {
            ToastUtils.INSTANCE.showToast(R.string.install_wechat);
            return;
        }

        /**
         * 判断微信版本是否支持api
         */
        if (api.getWXAppSupportAPI() < 570425345) {
            ToastUtils.INSTANCE.showToast(R.string.update_wechat);
            return;
        }

        // The bitmap is written as a quality-100 JPEG into Pictures/share, named by the current
        // millis, e.g. 123.jpg. Write errors are logged and nothing is shared.
        File appDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .getAbsoluteFile();// 获取sd中图片根目录
        File file = new File(appDir, "share");// 分享图片的存放目录
        // If the directory cannot be made, opening the stream throws FileNotFoundException, which
        // is caught below and ends the share.
        if (!file.exists()) {
            file.mkdirs();
        }
        // The same name is used for the file and as the MediaStore title below.
        String dirFile = System.currentTimeMillis() + ".jpg";
        File f = new File(file, dirFile);// 定义要分享的图片路径
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } finally {
            // The stream is closed both on success and after a caught error; a close error is only
            // printed.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Intent shareIntent = new Intent();
        // Names WeChat's ShareToTimeLineUI activity directly, with no chooser in between.
        ComponentName componentName = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
        shareIntent.setComponent(componentName);
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        /** 判断版本大于等于7.0 */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            /** 赋予临时权限 */
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);// 添加这一句表示对目标应用临时授权该Uri所代表的文件
            // On Android 7 and later the JPEG is copied into MediaStore and its content URI is
            // shared. If insertImage throws FileNotFoundException, the stream extra is null.
            Uri insertUri = null;
            try {
                insertUri =
                        Uri.parse(
                                MediaStore.Images.Media.insertImage(
                                        context.getContentResolver(),
                                        f.getAbsolutePath(),
                                        dirFile,
                                        null));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            shareIntent.putExtra(Intent.EXTRA_STREAM, insertUri);
        } else {
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(f.getPath())));
        }
        shareIntent.putExtra("Kdescription", "sharePictureToTimeLine");
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Started directly, unlike the friend share, which goes through a chooser.
        context.startActivity(shareIntent);
    }


    /**
     * 分享图片
     *
     * @param context
     */
    public static void sharePictureToQQFriend(Context context, final File file) {
        // Unlike the WeChat shares, this checks only that mobile QQ is installed, with no app id
        // or API level check; if QQ is missing, a toast is shown.
        if (isInstallApp(context, PACKAGE_MOBILE_QQ)) {
            Intent shareIntent = new Intent();
            ComponentName componentName = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
            shareIntent.setComponent(componentName);
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            /** 判断版本大于等于7.0 */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //参数一：上下文，参数二：Manifest中定义的provider名称+.fileprovider，参数三：共享的文件
                Uri apkUri = FileProvider.getUriForFile(
                        context,
                        context.getApplicationContext()
                                .getPackageName() + ".fileprovider",
                        file);
                //对目标应用临时授权该Uri所代表的文件
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                //设置分享的图片
                shareIntent.putExtra(Intent.EXTRA_STREAM, apkUri);
            } else {

                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            }
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(Intent.createChooser(shareIntent, "shareImageToQQFriend"));
        } else {
            ToastUtils.INSTANCE.showToast(R.string.install_qq);
        }
    }

    /**
     * 分享到 QQ 空间
     *
     * @param path
     */
    public static void shareToQQZoneImg(QQLoginHelper helper, String path) {
        // A null or empty path returns without sharing and without telling the user.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        final Bundle params = new Bundle();
        // Sends a local image by path, with req_type 5 and cflag 1 passed to the SDK as they are;
        // the result comes back through QQLoginHelper.onActivityResultShare.
        params.putInt("req_type", 5);
        params.putString("imageLocalUrl", path);
        params.putInt("cflag", 1);
        helper.doShare(params);
    }

    /**
     * 判断 手机中是否已安装此包
     *
     * @param context     上下文
     * @param packagename 需要判断的包名
     * @return true是存在  false是不存在
     */
    public static boolean isInstallApp(Context context, String packagename) {
        // Walks every installed package and compares names exactly. On Android 11 and later the
        // list holds only packages visible to this app, so the manifest must make the target
        // visible or it reads as not installed.
        List<PackageInfo> pinfo = context.getPackageManager().getInstalledPackages(0);
        // A null list counts as not installed.
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (packagename.equals(pn)) {
                    return true;
                }
            }
        }
        return false;
    }
}
