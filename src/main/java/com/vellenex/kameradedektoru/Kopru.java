package com.vellenex.kameradedektoru;

import android.webkit.JavascriptInterface;

/**
 * JavaScript → Android köprüsü (window.GzNative.*).
 * Ağ taraması başlatır ve durdurur.
 */
public class Kopru {

    private final MainActivity etkinlik;
    private volatile AgTarayici tarayici;
    private volatile boolean izinBekleniyor;

    Kopru(MainActivity etkinlik) {
        this.etkinlik = etkinlik;
    }

    @JavascriptInterface
    public String surum() {
        return "1.0.0";
    }

    /** Ağdaki/yakındaki cihazları tara. Sonuçlar JS'te gzNative çağrılarıyla gelir. */
    @JavascriptInterface
    public void agTara() {
        // JavascriptInterface methods are called off the main thread, so the permission check and
        // scan start are moved to the UI thread.
        etkinlik.runOnUiThread(() -> {
            if (etkinlik.taramaIzinleriniIste()) {
                basla();
            } else {
                izinBekleniyor = true; // izin sonucu gelince basla()
            }
        });
    }

    /** Devam eden taramayı iptal et. */
    @JavascriptInterface
    public void durdur() {
        // The volatile field is read once so a concurrent basla() cannot swap it between the null
        // check and the call.
        AgTarayici tarayici = this.tarayici;
        if (tarayici != null) tarayici.iptalEt();
    }

    /** MainActivity izin sonucunda çağırır. */
    void izinSonrasiBasla() {
        if (izinBekleniyor) {
            izinBekleniyor = false;
            basla();
        }
    }

    private void basla() {
        // The previous scanner is cancelled before its reference is overwritten.
        durdur();
        tarayici = new AgTarayici(etkinlik.getApplicationContext(), etkinlik::sayfayaGonder);
        tarayici.baslat();
    }
}
