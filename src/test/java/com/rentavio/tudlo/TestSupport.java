package com.rentavio.tudlo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rentavio.tudlo.util.SessionManager;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: waiting for answers on the main looper, and the stand-in feed server
 * (started by the build, reached by the app's own host names).
 */
public final class TestSupport {

	public static final String FEED = "https://api.disaster-feed.example/disaster/1/";

	static {
		// The build starts the stand-in server in the background: wait until it listens.
		String ip = System.getProperty("stub.ip", "127.0.0.1");
		long end = System.currentTimeMillis() + 30_000;
		while (true) {
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress(ip, 443), 500);
				break;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end) throw new IllegalStateException("stand-in server not listening on " + ip);
				try { Thread.sleep(200); } catch (InterruptedException ie) { throw new RuntimeException(ie); }
			}
		}
	}

	/** Runs the main looper, where Volley and AsyncTask deliver, until the condition holds (20 s at most). */
	public static void idleUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20_000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Calls the stand-in server; form is null for a GET. Answers the status and body as {"status":..,"body":..}. */
	public static JSONObject call(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) { out.write(form.getBytes(StandardCharsets.UTF_8)); }
		}
		int status = c.getResponseCode();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
			if (in != null) in.transferTo(body);
		}
		return new JSONObject().put("status", status).put("body", body.toString("UTF-8"));
	}

	/** Signs in on the stand-in server and stores the session as the sign-in screen does. */
	public static JSONObject signIn(String email, String password) throws Exception {
		JSONObject answer = new JSONObject(call(FEED + "users/signin.json", "email=" + email + "&password=" + password).getString("body"));
		new SessionManager(RuntimeEnvironment.getApplication()).createLoginSession(answer.getString("access_token"), answer.getJSONObject("user"));
		return answer;
	}

	private TestSupport() {}
}
