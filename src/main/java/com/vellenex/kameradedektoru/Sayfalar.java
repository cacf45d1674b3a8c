/*
 * Builds one complete Turkish-language HTML page as a single string, styled only inline, so it
 * renders without any stylesheet or other resource; its button links to MainActivity.ADRES.
 */
package com.vellenex.kameradedektoru;

/**
 * Internet baglantisi yokken gosterilen HTML sayfasi.
 */
final class Sayfalar {
    /**
     * The private constructor stops this static-only helper from being instantiated.
     */
    private Sayfalar() {}

    static String cevrimdisi() {
        // Each call concatenates a new string. The only part not fixed in the literal is
        // MainActivity.ADRES, which is placed as the single-quoted href of the retry button, so
        // tapping it navigates to that address.
        return "<!doctype html><html lang=tr><meta name=viewport content='width=device-width,"
                + "initial-scale=1'><body style=\"margin:0;font-family:system-ui,sans-serif;"
                + "background:#fffdfb;color:#141210;display:flex;min-height:100vh;align-items:"
                + "center;justify-content:center;padding:24px;box-sizing:border-box\">"
                + "<div style='max-width:420px;text-align:center'>"
                + "<div style='width:64px;height:64px;border-radius:20px;background:rgba(220,38,"
                + "38,.08);border:1px solid rgba(220,38,38,.2);margin:0 auto 18px;display:flex;"
                + "align-items:center;justify-content:center;color:#dc2626;font-size:30px'>"
                + "&#9678;</div>"
                + "<h1 style='font-size:22px;margin:0 0 10px'>İnternete bağlanılamadı</h1>"
                + "<p style='color:#55504a;line-height:1.6;margin:0 0 20px'>Kamera "
                + "Dedektörü ilk açılışta internetten yüklenir. Bir kez açıldıktan sonra "
                + "lens avcısı ve gece görüşü modları internetsiz de çalışır.</p>"
                + "<a href='" + MainActivity.ADRES + "' style='display:inline-block;"
                + "background:#dc2626;color:#fff;text-decoration:none;font-weight:700;"
                + "padding:14px 22px;border-radius:14px'>Tekrar dene</a>"
                + "</div></body></html>";
    }
}
