/*
 * Hosts the whole web app in one WebView, which starts from the fixed address or from saved state,
 * and exposes a Kopru object to page scripts as GzNative. Links outside the app's host and path
 * open in other activities, and a failed main-frame load is replaced with an offline page from
 * Sayfalar. A page camera request is granted only for video capture; it may wait in a field for
 * the CAMERA permission dialog. The same pattern holds the file-chooser callback until
 * onActivityResult. Scan permission results go to kopru, and scan findings come back through
 * sayfayaGonder into window.gzNative.
 */
package com.vellenex.kameradedektoru;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Uygulamanın tamamını sarmalayan WebView kabuğu.
 * Web uygulaması yüklenir; kamera izni WebView'a devredilir;
 * tarama için izin diyaloğu, fotoğraf seçici ve GzNative köprüsü sağlanır.
 */
public class MainActivity extends Activity {

    static final String ADRES = "https://app.example/kamera-dedektoru/";
    /**
     * Request codes route results in onActivityResult and onRequestPermissionsResult, so the two
     * permission codes must stay distinct.
     */
    private static final int DOSYA_SEC = 21;
    private static final int IZIN_KAMERA = 11;
    private static final int IZIN_TARAMA = 12;

    WebView web;
    Kopru kopru;
    /**
     * Holds at most one web camera request waiting on the system dialog; non-null means the dialog
     * is open, and it is cleared once answered.
     */
    private PermissionRequest bekleyenKameraIstegi;
    /**
     * Callback the page waits on while the picker is open; it is set when the chooser starts and
     * cleared after a result or a cancel is delivered.
     */
    private ValueCallback<Uri[]> dosyaGeriDonus;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Ekranın kararmasını engelle
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        web = new WebView(this);
        web.setBackgroundColor(Color.parseColor("#FFFDFB"));
        setContentView(web);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Appends to the engine's default user agent instead of replacing it.
        s.setUserAgentString(s.getUserAgentString() + " ExampleKD-Android/1.0.0");

        kopru = new Kopru(this);
        // This name must match the removal in onDestroy and the page's window.GzNative calls.
        web.addJavascriptInterface(kopru, "GzNative");

        // Dış navigasyonu (dış domain/harici şema) tarayıcıya yolla, içeride kal.
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                Uri u = req.getUrl();
                String host = (u.getHost() == null) ? "" : u.getHost();
                // A URL on the app's host or any subdomain with a path starting
                // "/kamera-dedektoru" loads in place; the same host with path "/other", or a
                // host-less scheme (host treated as ""), goes outside.
                boolean ic = (host.equals("app.example") || host.endsWith(".app.example"))
                        && u.getPath() != null && u.getPath().startsWith("/kamera-dedektoru");
                if (ic) return false;
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, u));
                } catch (Exception ignored) {
                }
                // Returns true even when no activity could handle the intent, so such a link is
                // simply dropped.
                return true;
            }

            @Override
            public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError e) {
                // Only main-frame failures swap the page; a failed image or script leaves the
                // current page as is.
                if (req.isForMainFrame()) {
                    v.loadDataWithBaseURL(null, Sayfalar.cevrimdisi(), "text/html", "utf-8", null);
                }
            }
        });

        // Kamera izni ve fotoğraf seçici
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest istek) {
                // Yalnız kamera (getUserMedia video) izni verilir; video içermeyen istekler reddedilir.
                runOnUiThread(() -> {
                    boolean videoIzni = false;
                    // A request listing audio and video still passes here, but only video capture
                    // is granted below.
                    for (String r : istek.getResources()) {
                        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) videoIzni = true;
                    }
                    if (!videoIzni) {
                        istek.deny();
                        return;
                    }
                    // CAMERA verildi ise video akışını ver, yoksa önce izni iste.
                    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        istek.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                    } else if (bekleyenKameraIstegi != null) {
                        // İzin diyaloğu zaten açık: yeni istek reddedilir, yanıt ilk isteğe gider.
                        istek.deny();
                    } else {
                        // The request is held until onRequestPermissionsResult.
                        bekleyenKameraIstegi = istek;
                        // The answer arrives in onRequestPermissionsResult with IZIN_KAMERA, which
                        // grants or denies the held request.
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, IZIN_KAMERA);
                    }
                });
            }

            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> geriDonus,
                    WebChromeClient.FileChooserParams parametreler) {
                // Önceki seçim yanıtsız kaldıysa iptal et
                if (dosyaGeriDonus != null) dosyaGeriDonus.onReceiveValue(null);
                dosyaGeriDonus = geriDonus;
                Intent secim = new Intent(Intent.ACTION_GET_CONTENT);
                secim.addCategory(Intent.CATEGORY_OPENABLE);
                secim.setType("image/*");
                try {
                    // Returning true commits to calling dosyaGeriDonus later from
                    // onActivityResult.
                    startActivityForResult(Intent.createChooser(secim, "Fotoğraf seç"), DOSYA_SEC);
                    return true;
                } catch (Exception e) {
                    // On failure the field is cleared and false returned, so the next chooser call
                    // does not cancel a callback the WebView already dropped.
                    dosyaGeriDonus = null;
                    return false;
                }
            }
        });

        // A saved bundle restores the WebView's history and page instead of reloading the start
        // address.
        if (bundle != null) {
            web.restoreState(bundle);
        } else {
            web.loadUrl(ADRES);
        }
    }

    /** Tarama için gereken (tehlikeli) izinleri ister; hepsi zaten verildiyse true döner. */
    boolean taramaIzinleriniIste() {
        List<String> gerekli = new ArrayList<>();
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            gerekli.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // BLUETOOTH_SCAN is only requested on API level S and up; below that only fine location is
        // checked, so the list has zero, one or two entries.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                != PackageManager.PERMISSION_GRANTED) {
            gerekli.add(Manifest.permission.BLUETOOTH_SCAN);
        }
        if (gerekli.isEmpty()) return true;
        // Returns false while the dialog is shown; the result comes back with IZIN_TARAMA.
        requestPermissions(gerekli.toArray(new String[0]), IZIN_TARAMA);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int kod, String[] izinler, int[] sonuc) {
        super.onRequestPermissionsResult(kod, izinler, sonuc);
        // The null check ignores a camera result that arrives with no held request; an empty
        // result array, as from a dismissed dialog, counts as denied.
        if (kod == IZIN_KAMERA && bekleyenKameraIstegi != null) {
            if (sonuc.length > 0 && sonuc[0] == PackageManager.PERMISSION_GRANTED) {
                bekleyenKameraIstegi.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
            } else {
                bekleyenKameraIstegi.deny();
            }
            bekleyenKameraIstegi = null;
        } else if (kod == IZIN_TARAMA) {
            // Kopru starts the scan here only if its agTara call had recorded a wait.
            kopru.izinSonrasiBasla();
        }
    }

    /** Seçilen fotoğrafı WebView'a ilet; iptal edildiyse null gönder. */
    @Override
    protected void onActivityResult(int kod, int sonucKodu, Intent veri) {
        super.onActivityResult(kod, sonucKodu, veri);
        if (kod == DOSYA_SEC && dosyaGeriDonus != null) {
            // Only the single URI in getData is passed; a cancel or empty result sends null so the
            // page's input is released.
            Uri[] secilen = (sonucKodu == RESULT_OK && veri != null && veri.getData() != null)
                    ? new Uri[]{veri.getData()} : null;
            dosyaGeriDonus.onReceiveValue(secilen);
            dosyaGeriDonus = null;
        }
    }

    /** Taramadan gelen bulguyu JS tarafına gönder (ana iş parçacığından güvenli). */
    void sayfayaGonder(final String jsonKomut) {
        // jsonKomut is pasted in as a raw script argument, so it must already be a valid
        // expression; the gzNative check avoids an error before the page defines it.
        runOnUiThread(() -> web.evaluateJavascript(
                "window.gzNative&&window.gzNative(" + jsonKomut + ")", null));
    }

    /** Geri tuşu: WebView'da önceki adıma, yoksa uygulamadan çık. */
    @Override
    public void onBackPressed() {
        // evaluateJavascript returns JSON text, so the number 1 arrives as "1": hash "#/ayarlar"
        // goes back and keeps the activity, while "#/", "#" or no hash give "0" and the activity
        // closes.
        web.evaluateJavascript(
                "(function(){var h=location.hash;if(h&&h!=='#/'&&h!=='#'){history.back();return 1}return 0})()",
                sonuc -> {
                    if (!"1".equals(sonuc)) super.onBackPressed();
                });
    }

    @Override
    protected void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
        // Pairs with restoreState in onCreate.
        web.saveState(b);
    }

    @Override
    protected void onDestroy() {
        // Any running scan is cancelled before the WebView it reports to is destroyed.
        if (kopru != null) kopru.durdur();
        if (web != null) {
            web.removeJavascriptInterface("GzNative");
            web.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Flags are reapplied on each focus gain.
        if (hasFocus) {
            // Açık renkli durum ve gezinme çubukları (koyu simgeler)
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                            | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }
}
