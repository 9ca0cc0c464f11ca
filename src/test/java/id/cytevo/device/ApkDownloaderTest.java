package id.cytevo.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** apkDownload, hotDownload and their rules, against a server of the test's own on 127.0.0.1. */
public class ApkDownloaderTest extends ExtensionHarness implements HttpHandler {
	static final String NAME = "game.apk";
	static final byte[] BODY = new byte[300000];
	static final String SHA;
	static {
		// A fixed seed gives the same body, and so the same SHA, on every run.
		new Random(7).nextBytes(BODY);
		try {
			// With signum 1 the digest reads as non-negative, and %064x keeps leading zeros,
			// giving the 64 lowercase hex digits the extension compares against.
			SHA = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(BODY)));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	HttpServer server;
	/**
	 * A cached pool lets a slowed response still be writing while another request is handled.
	 */
	ExecutorService threads = Executors.newCachedThreadPool();
	String url;
	File dir;
	// the Range header of each request, "" for none
	final List<String> ranges = new ArrayList<String>();
	/**
	 * Set by the test thread and read on handler threads, hence volatile.
	 */
	volatile boolean ignoreRange;
	// the first response ends after this many bytes, 0 for never
	volatile int dropFirstAt;
	// pause after each 4 KiB written
	volatile int pauseMillis;

	@Before
	public void serve() throws IOException {
		// Port 0 makes the system pick a free port, which url then reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.setExecutor(threads);
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + NAME;
		// act comes from the harness, whose @Before JUnit runs before this subclass's @Before.
		dir = ApkProvider.dir(act);
	}

	@After
	public void stop() throws Exception {
		// Cancelled before the server stops, so that a download still running stops requesting.
		call("apkDownloadCancel");
		server.stop(0);
		threads.shutdownNow();
	}

	public void handle(HttpExchange ex) throws IOException {
		String range = ex.getRequestHeaders().getFirst("Range");
		int request;
		synchronized (ranges) {
			ranges.add(range == null ? "" : range);
			// The 1-based request number is taken under the same lock as the add, so only one
			// request can count as the first.
			request = ranges.size();
		}
		int from = 0;
		// a dropped response is sent chunked, so that it can end early
		boolean drop = request == 1 && dropFirstAt > 0;
		// For example, with dropFirstAt 40960 the first response sends ten 4096-byte chunks and
		// then ends.
		int end = drop ? dropFirstAt : BODY.length;
		if (range != null && !ignoreRange) {
			// "bytes=100000-" becomes 100000; when ignoreRange is set the header is still recorded
			// but a full 200 from byte 0 is sent.
			from = Integer.parseInt(range.replaceAll("bytes=(\\d+)-", "$1"));
			ex.getResponseHeaders().set("Content-Range",
					"bytes " + from + "-" + (BODY.length - 1) + "/" + BODY.length);
			ex.sendResponseHeaders(206, drop ? 0 : BODY.length - from);
		} else {
			ex.sendResponseHeaders(200, drop ? 0 : BODY.length);
		}
		OutputStream out = ex.getResponseBody();
		try {
			// Starting from 100000, the chunks run 100000, 104096 and so on, and the last one is
			// cut short by Math.min at the end.
			for (int i = from; i < end; i += 4096) {
				out.write(BODY, i, Math.min(4096, end - i));
				out.flush();
				if (pauseMillis > 0)
					Thread.sleep(pauseMillis);
			}
			out.close();
		} catch (Exception gone) {
			// the client went away
		} finally {
			// Closing in finally releases the exchange even when the client went away mid-write.
			ex.close();
		}
	}

	/** Polls apkDownloadStatus until the download has ended, for at most 10 s. */
	String awaitEnd() throws InterruptedException {
		// After 10 s the last status is returned as it is, so a download that is still running
		// fails the assertion instead of hanging.
		long until = System.currentTimeMillis() + 10000;
		String status;
		do {
			Thread.sleep(50);
			status = call("apkDownloadStatus");
		} while (status.matches("(running|reconnect|retry|verifying)\\|.*")
				&& System.currentTimeMillis() < until);
		return status;
	}

	@Test
	public void apkDownloadEndsDoneWithTheFile() throws Exception {
		assertEquals("ok", call("apkDownload", url, NAME, "" + BODY.length, SHA));
		// The fields are the state, the bytes written, the expected size and the number of
		// requests made.
		assertEquals("done|300000|300000|1|", awaitEnd());
		assertEquals(SHA, ApkFunction.sha256(new File(dir, NAME)));
		assertFalse(new File(dir, NAME + ".part").exists());
	}

	@Test
	public void apkDownloadCancelEndsARunningDownload() throws Exception {
		// About 74 chunks at 20 ms each keep the download running for roughly 1.5 s, long enough
		// for the next two calls.
		pauseMillis = 20;
		assertEquals("ok", call("apkDownload", url, NAME, "" + BODY.length, SHA));
		// A second apkDownload while one runs answers running and starts nothing.
		assertEquals("running", call("apkDownload", url, NAME, "" + BODY.length, SHA));
		assertEquals("ok", call("apkDownloadCancel"));
		assertTrue(awaitEnd().startsWith("cancelled|"));
		assertFalse(new File(dir, NAME).exists());
	}

	@Test
	public void hotDownloadStaysInsideTheDataDirectory() throws Exception {
		String hot = "0123456789abcdef.bin";
		File target = new File(act.getApplicationInfo().dataDir, "files/hot");
		assertEquals("ok", call("hotDownload", url, target.getPath(), hot, "" + BODY.length, SHA));
		assertTrue(awaitEnd().startsWith("done|"));
		assertEquals(SHA, ApkFunction.sha256(new File(target, hot)));
		// The path keeps its ".." unresolved; it must still be judged outside the data directory.
		String outside = new File(act.getApplicationInfo().dataDir, "../elsewhere").getPath();
		assertEquals("error:outside", call("hotDownload", url, outside, hot, "" + BODY.length, SHA));
	}

	@Test
	public void badArgumentsStartNothing() {
		String size = "" + BODY.length;
		// Each line breaks one rule while the other arguments stay valid: the scheme, a name
		// without .apk, a size of 0, a size of MAX_SIZE + 1, and a malformed SHA.
		assertEquals("error:args", call("apkDownload", "ftp://127.0.0.1/" + NAME, NAME, size, SHA));
		assertEquals("error:args", call("apkDownload", url, "game.zip", size, SHA));
		assertEquals("error:size", call("apkDownload", url, NAME, "0", SHA));
		assertEquals("error:size", call("apkDownload", url, NAME, "" + (ApkDownloader.MAX_SIZE + 1), SHA));
		assertEquals("error:sha", call("apkDownload", url, NAME, size, "abc"));
	}

	@Test
	public void anExistingPartIsResumedWithRange() throws Exception {
		// The part holds the real first 100000 bytes, so resuming from it must give the right
		// hash.
		write(new File(dir, NAME + ".part"), Arrays.copyOf(BODY, 100000));
		assertEquals("ok", call("apkDownload", url, NAME, "" + BODY.length, SHA));
		assertEquals("done|300000|300000|1|", awaitEnd());
		assertEquals("bytes=100000-", ranges.get(0));
		assertEquals(SHA, ApkFunction.sha256(new File(dir, NAME)));
	}

	@Test
	public void aServerIgnoringRangeStartsOver() throws Exception {
		ignoreRange = true;
		// This part is all zeros, so the correct final hash proves that the client discarded it
		// when the server answered 200 to its Range request.
		write(new File(dir, NAME + ".part"), new byte[100000]);
		assertEquals("ok", call("apkDownload", url, NAME, "" + BODY.length, SHA));
		assertEquals("done|300000|300000|1|", awaitEnd());
		assertEquals("bytes=100000-", ranges.get(0));
		assertEquals(SHA, ApkFunction.sha256(new File(dir, NAME)));
	}

	@Test
	public void aDroppedConnectionIsRetriedFromWhereItStopped() throws Exception {
		// Ten chunks; the second request must then ask for exactly bytes=40960-.
		dropFirstAt = 4096 * 10;
		assertEquals("ok", call("apkDownload", url, NAME, "" + BODY.length, SHA));
		assertEquals("done|300000|300000|2|", awaitEnd());
		assertEquals("", ranges.get(0));
		assertEquals("bytes=40960-", ranges.get(1));
		assertEquals(SHA, ApkFunction.sha256(new File(dir, NAME)));
	}

	@Test
	public void aWrongSha256DeletesThePart() throws Exception {
		// Every occurrence of the first character is swapped for a different letter, so the result
		// always differs from SHA.
		String wrong = SHA.replace(SHA.charAt(0), SHA.charAt(0) == 'a' ? 'b' : 'a');
		assertEquals("ok", call("apkDownload", url, NAME, "" + BODY.length, wrong));
		assertTrue(awaitEnd().startsWith("error|"));
		assertFalse(new File(dir, NAME + ".part").exists());
		assertFalse(new File(dir, NAME).exists());
	}

	@Test
	public void aSizeChangedOnTheServerIsNotRetried() throws Exception {
		// One byte more than the server sends; the download ends in error after the first request,
		// with no retry.
		assertEquals("ok", call("apkDownload", url, NAME, "" + (BODY.length + 1), SHA));
		String status = awaitEnd();
		assertTrue(status, status.startsWith("error|0|300001|1|"));
		assertEquals(1, ranges.size());
	}
}
