/*
 * Builds MainActivity under Robolectric from the launch intent the package manager gives for the
 * app, as a home-screen tap would, adding url and gotoqq extras when those system properties are
 * set. After setup it prints the last URL the wrapped system WebView loaded and whether the
 * spinner and network-error views are visible.
 */
package co.telnofen.bxsdkdemo;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import com.tencent.smtt.sdk.WebView;

/**
 * 启动 MainActivity (mvn -q test -Dtest=Launch [-Durl=...] [-Dgotoqq=true]),
 * 打印 WebView 加载的网址和加载中/网络错误视图是否显示
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("co.telnofen.bxsdkdemo");
        if (System.getProperty("url") != null) intent.putExtra("url", System.getProperty("url"));
        // Boolean.getBoolean is true only when the property equals "true", ignoring case, so
        // -Dgotoqq=yes adds no extra.
        if (Boolean.getBoolean("gotoqq")) intent.putExtra("gotoqq", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        System.out.println("loaded: " + Shadows.shadowOf((android.webkit.WebView) webView.getView()).getLastLoadedUrl());
        System.out.println("spinner shown: " + (activity.findViewById(R.id.spin_kit).getVisibility() == View.VISIBLE));
        System.out.println("error view shown: " + (activity.findViewById(R.id.net_error).getVisibility() == View.VISIBLE));
    }
}
