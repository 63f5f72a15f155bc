/*
 * Runs the applet's start2 end to end against a local HTTP server that serves a manifest and, for
 * each case, a stub binary. user.home is moved to a temporary folder where a stub may already be
 * in place. Every run records the paths requested from the server. It leaves its outcome in
 * GalvoBex's static status and errorcode, which the tests read afterwards. A signed /bin/true ends
 * with status 3, while a tampered, missing or failing stub gives -1.
 */
package GalvoBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import GalveLio.TestSigner;

@SuppressWarnings("deprecation")
public class GalvoBexTest
{
	final private static String STUB = "/hostscan/linux_x64/cstub";
	/**
	 * Maps a request path to its body. A path with no entry, or one mapped to null, is answered
	 * with 404.
	 */
	private static final Map<String, byte[]> served = new HashMap<String, byte[]>();
	/**
	 * Every path the server was asked for since the last run, in order.
	 */
	private static final List<String> requested = new ArrayList<String>();
	private static TestSigner keys;
	private static File stubPath;
	/**
	 * Its MD5 is what the manifest lists for cstub.
	 */
	private static byte[] cachedStub;
	private static String url;

	@BeforeClass
	public static void startHeadEnd() throws Exception
	{
		// Reads Examiner's private COMMONNAME by reflection so that the test certificates carry
		// that common name.
		Field commonName = Examiner.class.getDeclaredField("COMMONNAME");
		commonName.setAccessible(true);
		keys = new TestSigner((String)commonName.get(null));

		File home = Files.createTempDirectory("home").toFile();
		// Points user.home at a fresh temporary folder so that stubPath lies inside it.
		System.setProperty("user.home", home.getPath());
		stubPath = new File(home, ".cisco/hostscan/bin/cstub");
		cachedStub = signed("/bin/true");
		// Formats the digest as 32 lowercase hex digits, keeping leading zeros, and writes it the
		// way md5sum does: the hash, two spaces, then the name.
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(cachedStub)));
		served.put("/hostscan/linux_x64/manifest", (md5 + "  cstub\n").getBytes());

		// Port 0 lets the system pick a free port, which is read back below to build url.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requested.add(path);
			byte[] body = served.get(path);
			// A length of -1 tells HttpServer that the response has no body.
			exchange.sendResponseHeaders(null == body ? 404 : 200, null == body ? -1 : body.length);
			if(null != body)
			{
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/start/page";
	}

	private static byte[] signed(String program) throws Exception
	{
		return keys.signed(Files.readAllBytes(Paths.get(program)));
	}

	/** Puts inPlace (or nothing) at the stub's path, serves stub, and runs the applet's job. */
	private static void run(byte[] inPlace, byte[] stub) throws Exception
	{
		// Removes the stub left by an earlier run so that each case starts only from what inPlace
		// says.
		stubPath.delete();
		if(null != inPlace)
		{
			stubPath.getParentFile().mkdirs();
			Files.write(stubPath.toPath(), inPlace);
		}
		// A null stub maps the path to null, which the handler answers with 404.
		served.put(STUB, stub);
		requested.clear();

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("url", url);
		parameters.put("ticket", "T");
		parameters.put("stub", "S");
		parameters.put("group", "G");
		parameters.put("certhash", "H");
		parameters.put("version", "1");
		GalvoBex applet = new GalvoBex();
		applet.setStub(new AppletStub()
		{
			public String getParameter(String name) { return parameters.get(name); }
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		// Runs start2 under trusting so that certificate checks see only the test CA.
		keys.trusting(() -> { applet.start2(); return null; });
	}

	@Test
	public void downloadsVerifiesAndLaunchesStub() throws Exception
	{
		run(null, signed("/bin/true"));
		assertTrue(requested.contains(STUB));
		assertEquals(3, GalvoBex.status);
	}

	@Test
	public void cachedTamperedMissingAndFailingStubs() throws Exception
	{
		// The cached file matches the manifest's MD5, and the test expects it to be launched
		// without the stub being requested.
		run(cachedStub, null);
		assertFalse(requested.contains(STUB));
		assertEquals(3, GalvoBex.status);

		byte[] tampered = signed("/bin/true");
		// Flipping a bit inside the signed program bytes breaks the signature, and the run is
		// expected to end with errorcode -41.
		tampered[1000] ^= 1;
		run(null, tampered);
		assertEquals(-1, GalvoBex.status);
		assertEquals(-41, GalvoBex.errorcode);

		run(null, null);
		assertEquals(-1, GalvoBex.status);
		assertEquals(0, GalvoBex.errorcode);

		// /bin/false is signed properly but exits with status 1, and the expected errorcode
		// matches that exit status.
		run(null, signed("/bin/false"));
		assertEquals(-1, GalvoBex.status);
		assertEquals(1, GalvoBex.errorcode);
	}
}
