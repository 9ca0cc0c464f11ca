/*
 * Downloads one file at a time on a daemon thread into a name.part file. It resumes with HTTP
 * Range requests and retries with growing pauses until the part reaches the declared size, then
 * checks its SHA-256 and renames it to the final name. The static methods share the single current
 * instance under the class lock. begin validates arguments, stops any earlier download and passes
 * it to the new one, whose run waits for that thread to end before touching the folder. Progress
 * lives in volatile fields that status joins into a pipe-separated string, so callers poll for it.
 */
package id.cytevo.device;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Unduhan di latar: file .part dengan resume lewat Range, percobaan ulang dengan jeda,
 * lalu sha256 dicocokkan sebelum .part di-rename ke nama akhirnya.
 */
public class ApkDownloader implements Runnable {

    /**
     * 300 MiB, i.e. 314572800 bytes; begin rejects declared sizes above this or not above zero.
     */
    static final long MAX_SIZE = 300L * 1024 * 1024;
    private static final int CONNECT_TIMEOUT = 20000;
    // maks jeda antar paket, bukan total transfer
    private static final int READ_TIMEOUT = 30000;
    /**
     * run resets fails to zero after an attempt that grew the .part and then increments it, so
     * that attempt counts as 1 and five further stalled attempts reach 6 and end the download.
     */
    private static final int MAX_FAILS = 6;   // gagal berturut-turut TANPA maju sama sekali
    /**
     * attempt is never reset, so this caps all tries, including those that made progress.
     */
    private static final int MAX_ATTEMPTS = 120;        // jaring pengaman kalau selalu maju tipis
    /**
     * Matched whole with matches(); the allowed characters include no path separator, so the file
     * is created directly inside dir.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9._-]{1,96}\\.apk");
    /**
     * Only lowercase hex passes, but begin lowercases and trims the hash first, so uppercase input
     * is accepted.
     */
    private static final Pattern SHA = Pattern.compile("[0-9a-f]{64}");
    /**
     * Groups are start, end and full length or '*'; "bytes 1000-4999/5000" gives 1000, 4999 and
     * 5000. It is used with find(), so surrounding text is ignored.
     */
    private static final Pattern RANGE = Pattern.compile(
            "bytes\\s+(\\d+)-(\\d+)/(\\d+|\\*)");
    private static final Pattern RANGE_UNSATISFIED = Pattern.compile(
            "bytes\\s+\\*/(\\d+)");
    // hot-download: file data game bernama hash + ekstensi. Beda dari unduhan APK
    // cuma validasi namanya.
    static final Pattern HOT_NAME = Pattern.compile(
            "[0-9a-f]{16,64}\\.(swf|bin|json|png|jpg|mp3)");
    /**
     * Read and replaced only inside synchronized static methods and never cleared, so status keeps
     * reporting the last download after it ends.
     */
    private static ApkDownloader current;

    static synchronized String start(File dir, String url, String name, long size, String sha) {
        return begin(dir, url, name, size, sha, NAME);
    }

    /**
     * Same flow as start, but the name must be 16 to 64 lowercase hex digits plus one of the
     * listed extensions.
     */
    static synchronized String startHot(File dir, String url, String name, long size, String sha) {
        return begin(dir, url, name, size, sha, HOT_NAME);
    }

    /**
     * Returns "error:args", "error:size" or "error:sha" on the first failed check, "running" if
     * the same name is already in progress, otherwise "ok".
     */
    private static synchronized String begin(File dir, String url, String name,
            long size, String sha, Pattern nameRx) {
        if (url == null || (!url.startsWith("https://") && !url.startsWith("http://"))
                || name == null || !nameRx.matcher(name).matches())
            return "error:args";
        if (size <= 0 || size > MAX_SIZE)
            return "error:size";
        // A null hash becomes text that cannot match the 64-digit pattern, so it yields
        // "error:sha".
        sha = sha == null ? "" : sha.trim().toLowerCase(Locale.ROOT);
        if (!SHA.matcher(sha).matches())
            return "error:sha";

        ApkDownloader old = current;
        // A repeat request for an active, uncancelled download is ignored, and the running one
        // keeps its own url, size and hash.
        if (old != null && old.name.equals(name) && old.active() && !old.cancel)
            return "running";

        // The earlier downloader is stopped and handed over as prev, so the new thread waits for
        // it instead of writing the same .part concurrently.
        if (old != null)
            old.stop();
        ApkDownloader d = new ApkDownloader(dir, url, name, size, sha, old);
        Thread t = new Thread(d, "ns-apk-update");
        // Assigned before start so a later downloader can join on this thread.
        d.thread = t;
        t.setDaemon(true);
        current = d;
        t.start();
        return "ok";
    }

    /**
     * Example result: "retry|1048576|5000000|3|SocketTimeoutException: Read timed out". Pipes in
     * the message become '/' so the string always has five fields.
     */
    static synchronized String status() {
        ApkDownloader d = current;
        if (d == null)
            return "idle|0|0|0|";
        // "state|bytes|total|attempt|message"
        return d.state + "|" + d.bytes + "|" + d.total + "|" + d.attempt
                + "|" + d.message.replace('|', '/');
    }

    /**
     * Returns "ok" even when nothing is running or the download has already finished.
     */
    static synchronized String cancelCurrent() {
        ApkDownloader d = current;
        if (d != null)
            d.stop();
        return "ok";
    }

    private final File dir;
    private final String url;
    private final String name;
    private final long size;
    private final String sha;
    private volatile ApkDownloader prev;
    /**
     * active() treats the first four values as in progress; done, cancelled and error are final.
     */
    private volatile String state = "running"; // running|reconnect|retry|verifying|done|cancelled|error
    private volatile String message = "";
    // byte yang sudah tertulis ke .part
    private volatile long bytes;
    /**
     * Only set in the constructor, equal to size.
     */
    private volatile long total;
    private volatile boolean cancel;
    private volatile int attempt;
    private volatile Thread thread;
    private volatile HttpURLConnection conn;
    /**
     * Not volatile: only the worker thread updates it in download and reads it in run's limit
     * check.
     */
    private long received; // byte yang masuk di seluruh percobaan

    private ApkDownloader(File dir, String url, String name, long size, String sha,
            ApkDownloader prev) {
        this.dir = dir;
        this.url = url;
        this.name = name;
        this.size = size;
        this.sha = sha;
        this.total = size;
        this.prev = prev;
    }

    /**
     * Every loop in run and download checks cancel, and retry pauses poll it every 200 ms.
     * Disconnecting unblocks a read that is waiting on the network.
     */
    private void stop() {
        cancel = true;
        // disconnect() bisa memblok, jadi dijalankan di thread terpisah
        final HttpURLConnection c = conn;
        if (c != null) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try { c.disconnect(); } catch (Throwable ignored) { }
                }
            }, "ns-apk-update-stop");
            t.setDaemon(true);
            t.start();
        }
    }

    /**
     * Used by begin to decide whether a same-name request is a duplicate.
     */
    private boolean active() {
        return "running".equals(state) || "reconnect".equals(state)
                || "retry".equals(state) || "verifying".equals(state);
    }

    // nama kelas + pesan, ini yang ditampilkan ke pemain
    private static String describe(Throwable th) {
        // Example: "IOException: HTTP 503", or just the class name when there is no message.
        return th.getClass().getSimpleName()
                + (th.getMessage() != null ? ": " + th.getMessage() : "");
    }

    /**
     * The outer catch turns any unexpected exception, including an interrupt during join or sleep,
     * into state "error".
     */
    public void run() {
        File part = new File(dir, name + ".part");
        File out = new File(dir, name);
        try {
            // Set early so status shows existing progress while this thread waits for the previous
            // one.
            bytes = part.isFile() ? part.length() : 0;

            // tunggu download sebelumnya mati — dua unduhan ke .part yang sama = korup
            ApkDownloader p = prev;
            // Cleared after reading so this instance does not keep the finished previous
            // downloader reachable.
            prev = null;
            Thread pt = p != null ? p.thread : null;
            // Polls in 200 ms steps with no time limit until the previous thread has exited.
            while (pt != null && pt.isAlive())
                pt.join(200);
            if (cancel) {
                state = "cancelled";
                return;
            }

            // A complete final file with the right hash finishes without any network request. A
            // wrong hash falls through, and the cleanup below deletes it.
            if (out.isFile() && out.length() == size) {
                state = "verifying";
                if (sha.equals(ApkFunction.sha256(out))) {
                    bytes = out.length();
                    state = "done";
                    return;
                }
                state = "running";
            }
            // hapus semua file lain di folder, kecuali .part ini
            File[] old = dir.listFiles();
            if (old != null)
                for (File f : old)
                    if (f.isFile() && !f.getName().equals(part.getName()))
                        f.delete();
            // jumlah byte yang sudah ada di .part
            bytes = part.isFile() ? part.length() : 0;

            int fails = 0;         // error berturut TANPA file .part maju sama sekali
            long backoff = 2000;   // jeda sebelum percobaan berikut, dalam milidetik
            // Baseline for detecting whether an attempt grew the .part.
            long lastBytes = bytes;

            while (!cancel) {
                attempt++;
                try {
                    // download returns false only when cancelled; the cancel check below then
                    // leaves the loop.
                    if (download(part))
                    	break;     // terunduh sempurna
                } catch (Fatal f) {
                    // Fatal means the server's file disagrees with the declared size, so retrying
                    // cannot help.
                    message = f.getMessage(); // file di server berubah, tidak diulang
                    state = "error";
                    return;
                } catch (Throwable t) {
                    message = describe(t);
                }
                if (cancel)
                    break;
                // .part bertambah = masih ada kemajuan, hitungan gagal dan jeda direset
                long now = part.isFile() ? part.length() : 0;
                if (now > lastBytes) {
                    lastBytes = now;
                    fails = 0;
                    backoff = 2000;
                }
                fails++;
                // berhenti kalau terlalu sering gagal, terlalu banyak percobaan,
                // atau data yang diterima jauh melebihi ukuran file
                if (fails >= MAX_FAILS || attempt >= MAX_ATTEMPTS
                        || received > size * 3 + (16 << 20)) {
                    // The attempt count and megabytes are prefixed only when the stop is not due
                    // to fails, whose message is the last error alone.
                    if (fails < MAX_FAILS)
                        message = "terlalu banyak percobaan (" + attempt + "x, "
                        + (received >> 20) + " MB diterima): " + message;
                    state = "error";
                    return;
                }
                state = "retry";
                // jeda 2→4→8…30 dtk, bisa dibatalkan lewat stop()
                long waitUntil = System.currentTimeMillis() + backoff;
                while (!cancel && System.currentTimeMillis() < waitUntil)
                    Thread.sleep(200);
                backoff = Math.min(backoff * 2, 30000);
            }

            if (cancel) {
                state = "cancelled";
                return;
            }
            // .part diverifikasi (ukuran dan sha256) SEBELUM rename
            state = "verifying";
            // A size mismatch keeps the .part, while a hash mismatch deletes it so the next start
            // downloads from zero.
            if (part.length() != size) {
                message = "ukuran " + part.length() + " != " + size;
                state = "error";
                return;
            }
            String actual = ApkFunction.sha256(part);
            // A result that is not 64 characters long is reported as an uncomputable hash, and the
            // .part is kept.
            if (actual.length() != 64) {
                message = "sha256 tidak bisa dihitung";
                state = "error";
                return;
            }
            if (!sha.equals(actual)) {
                part.delete();
                message = "sha256 tidak cocok (file di server berbeda atau rusak)";
                state = "error";
                return;
            }
            // The target is deleted first because File.renameTo does not reliably replace an
            // existing file.
            out.delete();
            if (part.renameTo(out)) {
                bytes = out.length();
                message = "";
                state = "done";
            } else {
                message = "rename gagal";
                state = "error";
            }
        } catch (Throwable t) {
            message = describe(t);
            state = "error";
        }
    }

    // gagal yang tidak perlu diulang
    private static final class Fatal extends IOException {
        private static final long serialVersionUID = 1L;
        Fatal(String msg) { super(msg); }
    }

    // pesan saat ukuran file di server berbeda dari info update
    private String changed(long now) {
    	// Example: "…(ukuran 5100, seharusnya 5000)…" when the server reports 5100 bytes for a
    	// declared 5000.
    	return "file di server tidak cocok dengan info update (ukuran " + now
                + ", seharusnya " + size + "). Tutup lalu buka lagi game";
    }

    // nilai header, atau string kosong kalau tidak ada
    private static String header(HttpURLConnection c, String name) {
        // A missing header yields an empty string, so the matchers simply find nothing instead of
        // failing on null.
        String v = c.getHeaderField(name);
        return v != null ? v : "";
    }

    // satu percobaan. true = selesai, false = dibatalkan, throw = gagal.
    private boolean download(File part) throws IOException {
        long offset = part.isFile() ? part.length() : 0;
        if (offset > size) {
            // .part lebih besar dari ukuran seharusnya = mulai ulang
            part.delete();
            offset = 0;
        }
        if (offset == size) {
            bytes = offset;
            return true;
        }

        // Attempts after the first show "reconnect" until the response is accepted.
        state = attempt > 1 ? "reconnect" : "running";
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Published so stop() on another thread can disconnect it.
        conn = c;
        InputStream in = null;
        FileOutputStream os = null;
        try {
            if (cancel) return false;
            c.setConnectTimeout(CONNECT_TIMEOUT);
            c.setReadTimeout(READ_TIMEOUT);
            c.setInstanceFollowRedirects(true);
            c.setUseCaches(false);
            // tanpa kompresi, agar offset Range sesuai dengan byte file
            c.setRequestProperty("Accept-Encoding", "identity");
            // For a 1048576-byte part this sends "bytes=1048576-".
            if (offset > 0)
                c.setRequestProperty("Range", "bytes=" + offset + "-");

            if (cancel) return false;
            int code = c.getResponseCode();
            boolean append;
            if (code == HttpURLConnection.HTTP_PARTIAL) {
                // Content-Range harus cocok dengan ukuran file dan offset yang diminta
                Matcher m = RANGE.matcher(header(c, "Content-Range"));
                if (m.find()) {
                    // A different full length means the server file changed; the part is deleted
                    // and the error is not retried.
                    if (!"*".equals(m.group(3)) && Long.parseLong(m.group(3)) != size) {
                        part.delete();
                        throw new Fatal(changed(Long.parseLong(m.group(3))));
                    }
                    // A wrong start offset deletes the part but is retried, so the next attempt
                    // begins from zero.
                    if (Long.parseLong(m.group(1)) != offset) {
                        part.delete();
                        throw new IOException("Content-Range mulai " + m.group(1)
                                + ", diminta " + offset);
                    }
                }
                // A 206 with no Range sent (offset 0) overwrites the part instead of appending.
                append = offset > 0;
            } else if (code == HttpURLConnection.HTTP_OK) {
                // server mengabaikan Range: mulai lagi dari awal
                long cl = c.getContentLength();
                if (cl >= 0 && cl != size)
                    throw new Fatal(changed(cl));
                offset = 0;
                append = false;
            } else if (code == 416) {
                // .part tidak cocok dengan file di server: dihapus
                Matcher m = RANGE_UNSATISFIED.matcher(header(c, "Content-Range"));
                // The part is deleted so the next attempt starts from zero; a differing full
                // length is fatal.
                part.delete();
                if (m.find() && Long.parseLong(m.group(1)) != size)
                    throw new Fatal(changed(Long.parseLong(m.group(1))));
                throw new IOException("HTTP 416");
            } else {
                throw new IOException("HTTP " + code);
            }

            state = "running";
            message = "";
            in = c.getInputStream();
            if (cancel) return false;
            os = new FileOutputStream(part, append);
            byte[] buf = new byte[64 * 1024];
            // Reset so status shows the resume point, or 0 after a 200 reply.
            bytes = offset;
            while (!cancel && offset < size) {
                // The read is capped so no more than size bytes are ever written; with 1000 bytes
                // left, at most 1000 are read.
                int want = (int) Math.min(buf.length, size - offset);
                int n = in.read(buf, 0, want);
                // End of stream before size is reached is turned into a retryable error after the
                // loop.
                if (n <= 0)
                    break;
                os.write(buf, 0, n);
                offset += n;
                received += n;
                bytes = offset; // = byte tertulis
            }
            os.flush();
            if (cancel) return false;
            if (offset < size)
                throw new IOException("koneksi terputus di " + offset + " byte");
            return true;
        } finally {
            // Runs on every exit, including the cancel returns, so the connection is always
            // released and stop() no longer sees it.
            conn = null;
            // error saat close diabaikan, agar stream lain tetap ditutup
            if (os != null) try { os.close(); } catch (Throwable ig) { }
            if (in != null) try { in.close(); } catch (Throwable ig) { }
            c.disconnect();
        }
    }
}
