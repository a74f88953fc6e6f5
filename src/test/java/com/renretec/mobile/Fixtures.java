package com.renretec.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import backend.ClinicBackend;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

/** What the tests share: a camera's photo, a backend that fails, and a wait for the app's background work. */
public final class Fixtures {

	/** Writes a solid JPEG of the given size, as a camera would. */
	public static File photo(int width, int height) throws IOException {
		// Each call makes a new temp file, so tests never share a photo.
		File file = File.createTempFile("smile", ".jpg");
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** Stops the backend's replacement and answers every request in its place with 503, as a backend down would. */
	public static HttpServer unavailableBackend() throws IOException {
		ClinicBackend.stop();
		// Binds the same address and port as the backend's replacement, which is why that one is
		// stopped first. The caller must stop this server.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		server.start();
		return server;
	}

	/** Runs the main looper until the condition holds, for at most five seconds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 100 rounds of 50 ms give the five seconds. The main looper is idled each round so that
		// work posted from background threads is delivered.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails the test if the condition never held.
		assertTrue(condition.getAsBoolean());
	}
}
