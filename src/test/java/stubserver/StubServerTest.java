package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

import org.acra.ACRA;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import it.brinotor.BrinotorApplication;
import it.brinotor.TestApp;
import it.brinotor.applicationtoken.GetToken;
import it.brinotor.navinapp.InAppBillingProduct;

/** The server replacement: its start, crash logs, tokens and what the engine fetches from it. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StubServerTest {

	private static int get(String url) throws Exception {
		return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
	}

	@Test
	public void readmeCommandStartsAServerThatIssuesTokens() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File data = Files.createTempDirectory("stubdata").toFile();
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", "target/test-classes",
				"stubserver.StubServer", String.valueOf(port), data.getPath()).redirectErrorStream(true).start();
		try {
			String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
			assertEquals("Server replacement listening at http://localhost:" + port, line);
			String base = "http://localhost:" + port;
			String token = new JSONObject(new String(new URL(base + "/token?app=BoatingAndroid&device_id=d1").openStream().readAllBytes(), "UTF-8")).getString("token");
			assertEquals(200, get(base + "/remote_configuration?token=" + token));
			assertEquals(401, get(base + "/remote_configuration?token=x" + token));
			assertEquals(401, get(base + "/tiles?type=NV2"));
		} finally {
			p.destroy();
		}
	}

	@Test
	public void crashReportOfTheAppIsStored() throws Exception {
		TestApp.launch();
		ACRA.getErrorReporter().handleSilentException(new IllegalStateException("probe crash"));
		AtomicReference<Map<String, String>> log = new AtomicReference<>();
		assertTrue(TestApp.waitFor(() -> StubServer.getCrashLogs().stream().filter(m -> String.valueOf(m.get("STACK_TRACE")).contains("probe crash"))
				.peek(log::set).count() > 0, 15000));
		assertEquals("it.brinotor.singleAppMarineLakes", log.get().get("PACKAGE_NAME"));
		assertEquals("Android", log.get().get("platform"));
		assertEquals(GetToken.GETTOKENINSTANCE.getToken(), log.get().get("token"));
	}

	@Test
	public void issuedTokenIsCarriedByTheEngineFetchingTheCatalogue() throws Exception {
		TestApp.launch();
		String token = GetToken.GETTOKENINSTANCE.getToken();
		assertTrue(StubServer.isValidToken(token));
		Set<String> ids = new HashSet<>();
		BrinotorApplication.getNavInAppProductsManager().GetProducts(null, true, products -> {
			for (Vector<InAppBillingProduct> v : products.values())
				for (InAppBillingProduct p : v)
					ids.add(p.getmStore_ID());
		});
		assertTrue(TestApp.waitFor(() -> ids.contains("it.brinotor.singleapp.eu_001.chart"), 10000));
		assertEquals(200, get(TestApp.server() + "/products?token=" + token));
		assertEquals(401, get(TestApp.server() + "/products?token="));
	}
}
