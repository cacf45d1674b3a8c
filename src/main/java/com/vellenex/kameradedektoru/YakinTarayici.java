/*
 * Collects what nearby devices broadcast, as Wi-Fi scan results and named BLE advertisements, and
 * marks entries as camera-like when their name matches KAMERA_ADI or, for Wi-Fi, when
 * OuiKamera.bul recognises the BSSID. tara runs the Wi-Fi pass and then the Bluetooth pass on the
 * calling thread, so it blocks for up to about 7 plus 6 seconds. Each pass returns its own
 * JSONArray and, when it skips or fails, appends a Turkish sentence to the shared note buffer
 * instead of throwing. The notes are joined into the "not" field of the result.
 */
package com.vellenex.kameradedektoru;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cihazın çevresindeki yayınlara bakar: yakınlardaki Wi-Fi ağları ve Bluetooth (BLE)
 * reklamları. Yalnızca çevrede yayın veren verileri toplar; cihazlara bağlanmaz.
 */
final class YakinTarayici {

    private final Context ctx;
    /**
     * Accumulates skip and failure notes from both passes; each note ends with a space, which tara
     * trims. The buffer is never cleared, so notes persist across repeated tara calls on the same
     * instance.
     */
    private final StringBuilder not = new StringBuilder();

    // Ağ adı/cihaz adı genelde kameraların kullandığı kalıplara benziyorsa "şüpheli" say.
    // (Bilinen üreticilerin adreslerini ayrıca OuiKamera yakalıyor.)
    static final Pattern KAMERA_ADI = Pattern.compile(
            "(?i)(^ipc|ipcam|ip[-_ ]?cam|camera|kamera|^cam[-_ ]|[-_ ]cam$|cam[-_]?\\d|"
          + "^mv\\d|^xm[-_]|^v380|ezviz|^imou|tapo[_-]?c|^wyze|^yi[-_ ]|chuangmi|isa-camera|"
          + "mijia|^smart ?life|esp32-?cam|^a9[-_ ]|hdwificam|wificam|lookcam|^ubox|^eye4|"
          + "ysx|camhi|^icam|^p2p[-_]|^dgk|mini ?cam|^spy|hidden|^mcam|reolink|^arlo|"
          + "ring setup|^blink|eufy|nest ?cam|^dh[-_]|^hik|annke|foscam|amcrest|^gopro|"
          + "^gp\\d{6,}|^hero\\d)");

    YakinTarayici(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Wi-Fi must finish before Bluetooth starts, because both passes write to the same note buffer
     * and the result is built only after both have returned.
     */
    JSONObject tara() throws Exception {
        JSONArray aglar = wifi();
        JSONArray bt = bluetooth();
        return new JSONObject().put("tip", "yakin")
                .put("aglar", aglar)
                .put("bt", bt)
                .put("not", not.toString().trim());
    }

    private boolean izinVar(String izin) {
        return ctx.checkSelfPermission(izin) == PackageManager.PERMISSION_GRANTED;
    }

    /** Yakındaki Wi-Fi ağları. Android, Wi-Fi taraması sonuçlarını konum izni ve telefonun
     *  konum servisi açıksa veriyor; bu yüzden ikisi de baştan kontrol ediliyor. */
    private JSONArray wifi() {
        JSONArray sonuc = new JSONArray();
        try {
            LocationManager lm = ctx.getSystemService(LocationManager.class);
            // isLocationEnabled exists only from API 28, so older releases are treated as having
            // location on and rely on the permission check alone.
            boolean konumAcik = Build.VERSION.SDK_INT < Build.VERSION_CODES.P
                    || (lm != null && lm.isLocationEnabled());
            // Permission is checked before the location switch, so when both are missing only the
            // permission note is recorded.
            if (!izinVar(Manifest.permission.ACCESS_FINE_LOCATION)) {
                not.append("Konum izni verilmediği için çevredeki Wi-Fi ağlarına bakılamadı "
                        + "(Android, Wi-Fi listesini konum iznine bağlıyor). ");
                return sonuc;
            }
            if (!konumAcik) {
                not.append("Telefonun konum servisi kapalı olduğu için çevredeki Wi-Fi "
                        + "ağlarına bakılamadı. ");
                return sonuc;
            }
            WifiManager wm = (WifiManager) ctx.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            // A count of one means the first SCAN_RESULTS_AVAILABLE broadcast releases the wait,
            // whatever its success extra says.
            final CountDownLatch bitti = new CountDownLatch(1);
            BroadcastReceiver alici = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent i) {
                    bitti.countDown();
                }
            };
            // Registering before startScan ensures a broadcast that arrives quickly is not missed.
            ContextCompat.registerReceiver(ctx, alici,
                    new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
            try {
                // Yalnızca tarama başlatılabildiyse sonucu bekle.
                if (wm.startScan()) {
                    // On timeout await simply returns false. In either case the code goes on to
                    // read getScanResults, which may then hold only earlier cached results.
                    bitti.await(7, TimeUnit.SECONDS);
                }
            } finally {
                // Unregistering in finally keeps the receiver from outliving the call even if
                // startScan throws.
                try { ctx.unregisterReceiver(alici); } catch (Exception ignored) { }
            }
            // BSSID'ye göre her yayın için tek satır.
            Map<String, JSONObject> tekil = new LinkedHashMap<>();
            // A LinkedHashMap keyed by BSSID keeps the first position of a BSSID, but a later
            // duplicate replaces that entry's values.
            for (ScanResult r : wm.getScanResults()) {
                // A null SSID becomes empty, which skips the name check and is reported as "(gizli
                // ağ)".
                String ssid = r.SSID == null ? "" : r.SSID;
                String uretici = OuiKamera.bul(r.BSSID);
                // find() matches anywhere in the name, case-insensitively; for example
                // "HomeCamera5G" hits "camera", while ^ and $ alternatives only match at the ends.
                boolean adSupheli = !ssid.isEmpty() && KAMERA_ADI.matcher(ssid).find();
                boolean supheli = adSupheli || uretici != null;
                String neden = "";
                // The manufacturer reason takes precedence, so an entry flagged by both tests
                // shows only the vendor text.
                if (uretici != null) neden = "Yayın, bir kamera üreticisinin cihazından geliyor (" + uretici + ")";
                else if (adSupheli) neden = "Ağ adı, kurulmayı bekleyen ya da kendi ağını açan bir kameraya benziyor";
                tekil.put(r.BSSID, new JSONObject()
                        .put("ssid", ssid.isEmpty() ? "(gizli ağ)" : ssid)
                        .put("bssid", r.BSSID)
                        .put("uretici", uretici == null ? JSONObject.NULL : uretici)
                        .put("sinyal", r.level)
                        .put("kamera", supheli)
                        .put("neden", neden));
            }
            for (JSONObject o : tekil.values()) sonuc.put(o);
        } catch (SecurityException se) {
            // SecurityException is caught first so a revoked permission gets its own note instead
            // of the generic failure text.
            not.append("Wi-Fi taraması için izin yok. ");
        } catch (Exception e) {
            not.append("Wi-Fi taraması yapılamadı. ");
        }
        return sonuc;
    }

    /** Yakındaki Bluetooth cihazları (BLE reklam). Kısa süreli tarar; eşleşmeden dinler.
     *  Android 12+'te BLUETOOTH_SCAN, eski sürümlerde konum izni gerekir. */
    private JSONArray bluetooth() {
        JSONArray sonuc = new JSONArray();
        try {
            BluetoothManager bm = ctx.getSystemService(BluetoothManager.class);
            BluetoothAdapter adaptor = bm == null ? null : bm.getAdapter();
            // No adapter returns an empty list without adding a note.
            if (adaptor == null) return sonuc;             // Bluetooth yok / desteklenmiyor
            if (!adaptor.isEnabled()) {
                not.append("Bluetooth kapalı olduğu için Bluetooth yayınlarına bakılmadı. ");
                return sonuc;
            }
            // From API 31, BLUETOOTH_SCAN replaces the location permission as the runtime gate for
            // BLE scanning.
            String izin = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? Manifest.permission.BLUETOOTH_SCAN
                    : Manifest.permission.ACCESS_FINE_LOCATION;
            if (!izinVar(izin)) {
                not.append("Bluetooth izni verilmediği için Bluetooth yayınlarına bakılmadı. ");
                return sonuc;
            }
            BluetoothLeScanner tarayici = adaptor.getBluetoothLeScanner();
            // The LE scanner can be null even when the adapter is on; this also returns silently.
            if (tarayici == null) return sonuc;
            final Map<String, JSONObject> bulunan = new LinkedHashMap<>();
            // The lock on bulunan guards the map between the callback's thread and the copy loop
            // below.
            ScanCallback cb = new ScanCallback() {
                @Override
                public void onScanResult(int tip, android.bluetooth.le.ScanResult r) {
                    try {
                        String cihazAdi = r.getScanRecord() == null ? null
                                : r.getScanRecord().getDeviceName();
                        // Adverts without a device name are dropped entirely, so unnamed BLE
                        // devices never appear in the result.
                        if (cihazAdi == null || cihazAdi.trim().isEmpty()) return;
                        boolean supheli = KAMERA_ADI.matcher(cihazAdi).find();
                        synchronized (bulunan) {
                            // Keyed by device address, repeated adverts overwrite the entry with
                            // the latest RSSI.
                            bulunan.put(r.getDevice().getAddress(), new JSONObject()
                                    .put("ad", cihazAdi)
                                    .put("sinyal", r.getRssi())
                                    .put("kamera", supheli)
                                    .put("neden", supheli ? "Bluetooth adı bir kameraya benziyor" : ""));
                        }
                    } catch (Exception ignored) { }
                }
            };
            // LOW_LATENCY: kısa taramada olabildiğince çok reklam yakalamak için.
            ScanSettings ayar = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            // A null filter list asks for every advertisement; filtering happens in the callback.
            tarayici.startScan(null, ayar, cb);
            try {
                // The fixed 6000 ms window is the whole collection period.
                Thread.sleep(6000);
            } finally {
                // Runs in finally so the scan stops even if the sleep is interrupted. A failing stop
                // is ignored so the results gathered so far are still returned.
                try { tarayici.stopScan(cb); } catch (Exception ignored) { }
            }
            synchronized (bulunan) {
                // Copying under the same lock avoids reading the map while a late callback is
                // still inserting.
                for (JSONObject o : bulunan.values()) sonuc.put(o);
            }
        } catch (SecurityException se) {
            // Scanning calls can throw SecurityException even after izinVar passes, for example if
            // permission changes mid-scan.
            not.append("Bluetooth taraması için izin yok. ");
        } catch (Exception e) {
            not.append("Bluetooth taraması yapılamadı. ");
        }
        return sonuc;
    }
}
