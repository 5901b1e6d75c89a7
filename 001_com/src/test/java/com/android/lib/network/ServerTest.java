/*
 * Exercises Server against a local TerminalLoaderServer whose host and port come from the default
 * shared preferences. A path such as "sales/orders/upload" has three segments. Posting data stores
 * its lines at that path and returns an XML reply counting them, and a later request to the same
 * path without data returns the stored text. The same Server can switch to GET, to a full URL
 * given with setUrl, or to multipart uploads.
 */
package com.android.lib.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.preference.PreferenceManager;

import com.android.lib.network.message.XmlMessage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import webserver.TerminalLoaderServer;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private TerminalLoaderServer web;
	private File folder;
	private Context ctx;

	@Before
	public void startWebServer() throws Exception {
		folder = tmp.newFolder("web");
		web = new TerminalLoaderServer(0, folder);
		ctx = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("server_name", "127.0.0.1")
				.putString("server_port", Integer.toString(web.getPort())).commit();
	}

	@After
	public void stopWebServer() {
		web.stop();
	}

	/**
	 * Wraps one value under Server.BP.data, the parameter whose lines the server stores.
	 */
	private static List<NameValuePair> data(String data) {
		List<NameValuePair> pms = new ArrayList<NameValuePair>();
		pms.add(new BasicNVP(Server.BP.data, data));
		return pms;
	}

	@Test
	public void talksToTheWebServer() throws Exception {
		Server server = new Server(ctx);
		// Two lines are posted, so the reply has MSG.OK's ordinal as its mid and reports 2 lines.
		XmlMessage stored = server.sendAndGetXml("sales/orders/upload", data("a|1\nb|2"));
		assertEquals(XmlMessage.MSG.OK.ordinal(), stored.getMid());
		assertEquals("2 lines stored", stored.getMessage());
		// Each stored line comes back ending in a newline.
		assertEquals("a|1\nb|2\n", server.send("sales/orders/upload", null));

		// The app, module and action form the same path. The reply is written into the app's files
		// dir, and the byte count is returned: "a|1\nb|2\n" is 8 bytes.
		assertEquals(8, server.sendAndDownload("sales", "orders", "upload", null, "orders.csv"));
		assertEquals("a|1\nb|2\n", new String(Files.readAllBytes(new File(ctx.getFilesDir(), "orders.csv").toPath()), StandardCharsets.UTF_8));

		File photo = tmp.newFile("photo.jpg");
		Files.write(photo.toPath(), new byte[]{1, 2, 3, (byte) 200});
		MultipartEntity ent = new MultipartEntity();
		ent.addPart("photo", new FileBody(photo));
		// The server answers with its byte count and saves the uploaded file, all 4 bytes, under
		// its own name in the served folder.
		assertEquals("Total bytes: 56", server.sendMultipart(ent));
		assertEquals(4, Files.readAllBytes(new File(folder, "photo.jpg").toPath()).length);

		server.setRequestType(Server.REQUEST_TYPE.GET);
		assertEquals("a|1\nb|2\n", server.send("sales/orders/upload", null));

		// The page written under WebApps/service/laboratorio is what a GET to getLCMServer's URL
		// returns, and its UTF-8 accented text must come back intact.
		File page = new File(folder, "WebApps/service/laboratorio/laboratorio.html");
		page.getParentFile().mkdirs();
		Files.write(page.toPath(), "<html>u\u00f1a m\u00e9trica</html>".getBytes(StandardCharsets.UTF_8));
		server.setUrl(server.getLCMServer());
		server.setRequestType(Server.REQUEST_TYPE.GET);
		assertEquals("<html>u\u00f1a m\u00e9trica</html>", server.send(new ArrayList<NameValuePair>()));

		// getUrl reflects the preferences at the time it is called: this instance was made before
		// the port changed to 1, yet reports port 1 with the servlet path.
		Server moving = new Server(ctx);
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("server_port", "1").commit();
		assertEquals("http://127.0.0.1:1/WebApps/servlet/TerminalLoader", moving.getUrl());
	}

	@Test
	public void errorStatusesAndBadUrls() throws Exception {
		Server server = new Server(ctx);
		// A missing path still gets an XML reply, with MSG.ERROR's ordinal and the server's
		// message.
		XmlMessage missing = server.sendAndGetXml("sales/orders/none", null);
		assertEquals(XmlMessage.MSG.ERROR.ordinal(), missing.getMid());
		assertEquals("No such file: sales/orders/none", missing.getMessage());
		// For a missing page, send returns null, by POST and by GET, and sendAndDownload returns
		// -1 instead of throwing.
		server.setUrl("http://127.0.0.1:" + web.getPort() + "/missing.html");
		assertNull(server.send(new ArrayList<NameValuePair>()));
		assertEquals(-1, server.sendAndDownload(new ArrayList<NameValuePair>(), "none.txt"));
		server.setRequestType(Server.REQUEST_TYPE.GET);
		assertNull(server.send(new ArrayList<NameValuePair>()));
		// Paths of two or four segments are refused with "Error en parametros." by both send and
		// sendAndDownload.
		for (String url : new String[]{"sales/orders", "a/b/c/d"}) {
			try {
				server.send(url, null);
				fail(url);
			} catch (Exception expected) {
				assertEquals("Error en parametros.", expected.getMessage());
			}
			try {
				server.sendAndDownload(url, null, "x");
				fail(url);
			} catch (Exception expected) {
				assertEquals("Error en parametros.", expected.getMessage());
			}
		}
	}
}
