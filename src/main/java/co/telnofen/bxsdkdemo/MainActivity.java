/*
 * Hosts a full-screen WebView that opens a start URL taken from the launching Intent, falling back
 * to the constant, and switches between a spinner, an error overlay and the page as loads
 * progress. MyWeb wires the chrome client, the settings and the page client, then starts the first
 * load. The page client records the current URL and an error flag, and onPageFinished reads that
 * flag to choose what to show. After each load, injected javascript: URLs hide several page
 * elements, and links with non-HTTP schemes are handed to outside apps. The Back key reads the
 * recorded URL to decide between closing the activity and going back in history.
 */
package co.telnofen.bxsdkdemo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.ybq.android.spinkit.SpinKitView;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.ArrayList;

public class MainActivity extends Activity {

    private WebView webView;
    private RelativeLayout net_error;

    private SpinKitView spin_kit;
    private WebChromeClient webChromeClient;
    private WebSettings webSettings;
    /**
     * Taken from the Intent's "gotoqq" extra; when true, onResume zeroes the WebView's top and
     * bottom margins.
     */
    private boolean gotoqq = false;
    /**
     * URL of the page most recently started, set in onPageStarted and read by onKeyDown; it stays
     * empty until the first load begins.
     */
    private String url="";
    // 网络请求错误
    private boolean net_err=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // This local shadows the url field, which is only assigned later, from onPageStarted.
        String url = getIntent().getStringExtra("url");
        if (url == null) url = Contants.url;
        gotoqq = getIntent().getBooleanExtra("gotoqq", false);
        webView = findViewById(R.id.webview); // 实例化
        net_error = findViewById(R.id.net_error); // 实例化
        spin_kit = findViewById(R.id.spin_kit); // 实例化

        // Must run after the three views are found, because its callbacks use them and it starts
        // the first load.
        MyWeb(url);

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (gotoqq){
            // The cast assumes the WebView sits in a RelativeLayout; any exception is only
            // printed.
            try {
                ((RelativeLayout.LayoutParams) webView.getLayoutParams()).topMargin = 0;
                ((RelativeLayout.LayoutParams) webView.getLayoutParams()).bottomMargin = 0;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: at density 2.75, 43 dp gives 43*2.75+0.5 = 118.75, which
        // truncates to 118.
        return (int) (dpValue * scale + 0.5f);
    }

    private void MyWeb(final String url_top){
        webChromeClient =  new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView webView, String title) {
                Log.e("ssssssss",title);
                // A page with this exact title counts as a failure even without onReceivedError:
                // the spinner is hidden and the error overlay shown.
                if ("网页无法打开".equals(title)){
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                }
                super.onReceivedTitle(webView, title);
            }

            @Override
            public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message message) {
                Log.e("ssssssss","onCreateWindow");
                // Create a new WebView, set its listener, put it into the message, and send the message.
                WebView newWebView = new WebView(webView.getContext());
                // The popup WebView never shows pages itself: every URL it tries to load goes out
                // as a browsable ACTION_VIEW Intent, and a missing handler is only logged.
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        Uri content_url = Uri.parse(url);
                        intent.setData(content_url);
                        try {
                            startActivity(intent);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        return true;
                    }
                });

                // Placing the new view in the transport carried by message.obj and sending the
                // message completes window creation; returning true reports that a window was
                // made.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) message.obj; transport.setWebView(newWebView);
                message.sendToTarget();
                return true;
            }
        };
        webView.setWebChromeClient(webChromeClient);

        //声明WebSettings子类
        webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(false);
        //web 对表单数据的保存
        webSettings.setSaveFormData(true);
        // 缓存加载模式
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 是否支持缩放
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // 请求焦点
        webView.requestFocus();
        webView.setFocusable(true);
        webSettings.setUseWideViewPort(true);

        /**
         * webview 设置密码
         */
        webSettings.setSavePassword(true);

        /**
         * 设置地理位置
         */
        webSettings.setGeolocationEnabled(true);

        // 启用 DOM 存储
        webSettings.setDomStorageEnabled(true);

        // 设置支持执行js
        webSettings.setJavaScriptEnabled(true);
        // 支持缓存数据存储
        webSettings.setAppCacheEnabled(true);
        webSettings.setUseWideViewPort(true);
        // 支持缩放
        webSettings.setSupportZoom(true);
        // 设置webview默认的放大缩小是不是可用
        webSettings.setBuiltInZoomControls(true);
        // 设置 网站数据存储是 本地存储
        webSettings.setDomStorageEnabled(true);

        // 设置了 窄屏模式显示
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        // 支持同时允许打开多个网页
        webSettings.setSupportMultipleWindows(true);

        webSettings.setUseWideViewPort(true);

        // 打开文件权限
        webSettings.setAllowFileAccess(true);

        // 设置加载进来的页面自适应手机屏幕
        webSettings.setUseWideViewPort(true);
        // This later call overrides the false set at the start of MyWeb, so overview mode ends up
        // on.
        webSettings.setLoadWithOverviewMode(true);

        //是否自动打开窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);


        // 自动加载图片资源
        webSettings.setLoadsImagesAutomatically(true);
        //设置编码格式
        webSettings.setDefaultTextEncodingName("utf-8");
        webView.getSettings().setUseWideViewPort(true);
        webView.setDrawingCacheEnabled(true);

        // 每次布局变化时隐藏显示“QQ浏览器”文字的视图
        getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Runs on every layout of the decor view because the matching view can appear at
                // any time; only the first view whose text matches is hidden.
                ArrayList<View> outView=new ArrayList<>();
                getWindow().getDecorView().findViewsWithText(outView, "QQ浏览器", View.FIND_VIEWS_WITH_TEXT);
                if (outView.size() > 0) {
                    outView.get(0).setVisibility(View.GONE);
                }
            }
        });

        // setWebViewClient() 是为了处理跳转事件，  如果不设置 会用系统默认浏览器打开
        webView.setWebViewClient(new WebViewClient() {

           @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Log.e("ssssssss","shouldOverrideUrlLoading");
                // Any URL beginning with "http" (which covers https too) stays in this WebView;
                // other schemes, such as app links, are opened outside.
                if (url.startsWith("http") || url.startsWith("https")) {
                    webView.loadUrl(url);
                } else {
                    try {
                        Log.e("ssssssss","clearHistory");
                        Intent in = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                        in.addCategory(Intent.CATEGORY_BROWSABLE);
                        // With component and selector cleared, the Intent is resolved only by its
                        // action, category and data.
                        in.setComponent(null);
                        in.setSelector(null);
                        startActivity(in);
                        // After handing the link off, the WebView reloads the start page and
                        // clears history half a second later, so Back does not return to the page
                        // that fired the link.
                        webView.loadUrl(url_top);
                        new Handler().postDelayed(new Runnable(){
                            @Override
                            public void run() {
                                webView.clearHistory();

                            }
                        }, 500);
                    } catch (Exception e1) {
                        // If no app handles the scheme, startActivity throws, the reload and
                        // history clear are skipped, and the exception is only printed.
                        e1.printStackTrace();
                    }

                }
                // Returning true in both branches means the engine never loads the URL on its own.
                return true;
            }



            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                super.onPageStarted(webView, url, bitmap);
                Log.e("ssssssss",url);
                // Records the URL for onKeyDown and resets the error state, so an earlier failure
                // does not carry into this load.
                MainActivity.this.url = url;
                spin_kit.setVisibility(View.VISIBLE);
                net_error.setVisibility(View.GONE);
                net_err = false;

                // One specific home page is shifted up by 43 dp, cropping its top; every other URL
                // gets fresh full-size params with a zero top margin.
                if (url.equals("https://m.beibei.com/")){
                    RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    l.topMargin = -dip2px(43);
                    webView.setLayoutParams(l);
                }else {
                    RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    l.topMargin = 0;
                    webView.setLayoutParams(l);
                }
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                Log.e("ssssssss","onReceivedError");
                super.onReceivedError(webView, errorCode, description, failingUrl);
                spin_kit.setVisibility(View.GONE);
                net_error.setVisibility(View.VISIBLE);
                // onPageFinished reads this flag to keep the overlay visible and attach a retry
                // click handler.
                net_err = true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
                String url = webResourceRequest.getUrl().toString();
                // These two image requests get an empty response from the no-argument constructor
                // in place of the real resource.
                if (url.contains("/m_login_logo_0.png")) {
                    return new WebResourceResponse();
                }
                if (url.contains("/home_03.png")){
                    return new WebResourceResponse();
                }
                return super.shouldInterceptRequest(webView, webResourceRequest);
            }


            /*
             * 页面加载完成之后调用该方法-隐藏部分页面元素
             */
            @Override
            public void onPageFinished(final WebView webView, final String url) {
                Log.e("ssssssss","onPageFinished");
                super.onPageFinished(webView, url);
                // Each javascript: URL runs inside the loaded page and hides one element; these
                // three run after every finished page, whatever the site.
                webView.loadUrl(hideNodeByJs1());
                webView.loadUrl(hideNodeByJs2());
                webView.loadUrl(hideNodeByJs3());
                // The login-image script runs only on the shop login page.
                if (url.equals("http://m.shop.example/login.html")){
                    webView.loadUrl(hideNodeByJss());
                }
                // Clicking the overlay reloads the URL that just finished; that load goes through
                // onPageStarted again, which clears the flag.
                if (net_err){
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                    net_error.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            webView.loadUrl(url);
                            Log.e("ssssssss","重新记载网页:"+url);
                        }
                    });
                }else {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.GONE);
                }
            }
        });
        // 加载URL
        webView.loadUrl(url_top);
    }

    /**
     * Builds a script that replaces the text of the first .risk-tip element with a fixed agreement
     * sentence.
     */
    public String hideNodeByJs() {
        return "javascript:(function() { var lis = document.querySelector('.risk-tip');lis.innerText=\"确认阅读并理解《用户注册及商城服务协议》内容,自愿申请成为示例商店会员\";})()";
    }

    /**
     * Builds a script that hides the first .login-img element.
     */
    public String hideNodeByJss() {
        return "javascript:(function() { var lis = document.querySelector('.login-img');lis.style.display=\"none\";})()";
    }

    /**
     * Builds a script that hides the element with id nb_icon_wrap.
     */
    public String hideNodeByJs1() {
        return "javascript:(function() { var temp = document.getElementById('nb_icon_wrap');temp.style.display=\"none\";})()";
    }
    /**
     * Builds a script that hides the first .logo element.
     */
    public String hideNodeByJs2() {
        return "javascript:(function() { var temp = document.querySelector('.logo');temp.style.display=\"none\";})()";
    }

    /**
     * Builds a script that hides the first .head-info-avatar element.
     */
    public String hideNodeByJs3() {
        return "javascript:(function() { var temp = document.querySelector('.head-info-avatar');temp.style.display=\"none\";})()";
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        // Back on any of five top-level shop pages closes the activity even when history exists;
        // the URL must match exactly, so a query string or other variation falls through to
        // history navigation.
        if (keyCode == KeyEvent.KEYCODE_BACK && ("http://m.shop.example/index.html".equals(url) || "http://m.shop.example/category.html".equals(url) || "http://m.shop.example/shop/street/index.html".equals(url) || "http://m.shop.example/cart.html".equals(url) || "http://m.shop.example/user.html".equals(url))){
            finish();
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 网页后退
            if (webView.canGoBack())
                webView.goBack();
                // 退出程序
            else
                finish();
        } else {
            // Keys other than Back keep the default handling and its return value.
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }


    public String getReplaceAllInnerHTMLByTagId(String oldTagId, String oldString, String replaceString) {
        // Inserts the arguments into the script as they are: oldString is read as a regular
        // expression with flags "gm", so ("main", "a", "b") yields replace(new
        // RegExp("a","gm"),"b") inside the element with id main; callers must avoid quotes that
        // would end the string literals.
        String jsStr = "javascript:(function() { var nodeTemp = document.getElementById('" + oldTagId + "');"
                + "nodeTemp.innerHTML = nodeTemp.innerHTML." + "replace(new RegExp(\"" + oldString
                + "\",\"gm\"),\"" + replaceString + "\");})()";
        return jsStr;
    }

}
