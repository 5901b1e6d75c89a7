/*
 * Runs the three download tasks against a local TerminalLoaderServer, from an XActivity launched
 * with username and userpass extras and a set ANDROID_ID. A Server subclass records the parameters
 * of each request. The text and XML requests start with deviceId, user and pass, then carry the
 * task's own parameters, and the text task's "app/module/action" path is sent as three named
 * parameters. Each task hands its result to a DownTaskResult, and await waits for it by idling the
 * main looper.
 */
package com.android.lib.task.net.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.android.lib.network.BasicNVP;
import com.android.lib.network.Server;
import com.android.lib.network.message.XmlMessage;
import com.android.lib.string.csv.CSVParser;
import com.android.lib.string.csv.interfaces.IInstanceObject;
import com.android.lib.string.csv.interfaces.IParser;
import com.android.lib.string.csv.parsers.ParseString;
import com.android.lib.task.net.DownTask;
import com.android.lib.task.net.DownTaskResult;
import com.android.lib.ui.XActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import webserver.TerminalLoaderServer;

@RunWith(RobolectricTestRunner.class)
public class DownTasksTest {
	private TerminalLoaderServer web;
	/**
	 * Parameter lists seen by send and sendAndDownload, in request order.
	 */
	private final List<String> sent = new ArrayList<String>();
	/**
	 * Single slot for the latest result. "pending" marks that no callback has run yet, since null
	 * is itself a result the last task delivers.
	 */
	private final Object[] result = new Object[1];

	@After
	public void stopWebServer() {
		web.stop();
	}

	/**
	 * Resets the slot to "pending" and returns a callback that overwrites it with the task's
	 * result.
	 */
	private <R> DownTaskResult<R> keep() {
		result[0] = "pending";
		return new DownTaskResult<R>() {
			public void onPostExecute(R r) {
				result[0] = r;
			}
		};
	}

	/**
	 * Polls up to 500 times, 10 ms apart, so about five seconds, idling the main looper each time
	 * so callbacks queued there can run; it returns "pending" if none arrives.
	 */
	private Object await() throws InterruptedException {
		for (int i = 0; i < 500 && "pending".equals(result[0]); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return result[0];
	}

	@Test
	public void downloadsTextXmlAndCsvWithTheUsersCredentials() throws Exception {
		File folder = Files.createTempDirectory("web").toFile();
		new File(folder, "crm/clients").mkdirs();
		Files.write(new File(folder, "crm/clients/list").toPath(), "1,Ana\n2,Luis\n".getBytes(StandardCharsets.UTF_8));
		web = new TerminalLoaderServer(0, folder);
		Context ctx = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("server_name", "127.0.0.1")
				.putString("server_port", Integer.toString(web.getPort())).commit();
		// This id is what the requests below must carry as deviceId.
		Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-1");
		XActivity activity = Robolectric.buildActivity(XActivity.class,
				new Intent(ctx, XActivity.class).putExtra("username", "ana").putExtra("userpass", "secret")).setup().get();
		// Both overrides only record the parameters and then delegate, so the requests still reach
		// the server.
		Server server = new Server(activity) {
			@Override
			public String send(List<NameValuePair> params) throws Exception {
				sent.add(params.toString());
				return super.send(params);
			}

			@Override
			public int sendAndDownload(List<NameValuePair> params, String fileName) throws Exception {
				sent.add(params.toString());
				return super.sendAndDownload(params, fileName);
			}
		};

		// INDETERMINATE shows a ProgressDialog that is no longer showing once the result arrives.
		TextDownTask text = new TextDownTask(activity, server, DownTask.DLG_TYPE.INDETERMINATE, "crm/clients/list");
		text.setDownTaskResult(this.<String>keep());
		text.execute(new ArrayList<NameValuePair>(), activity);
		assertEquals("1,Ana\n2,Luis\n", await());
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("[deviceId=dev-1, user=ana, pass=secret, app=crm, module=clients, action=list]", sent.get(0));

		// The task's data parameter follows the credentials; the server stores one line and says
		// so.
		XmlDownTask xml = new XmlDownTask(activity, server, DownTask.DLG_TYPE.NONE, "crm/visits/log");
		xml.setDownTaskResult(this.<XmlMessage>keep());
		List<NameValuePair> pms = new ArrayList<NameValuePair>();
		pms.add(new BasicNVP(Server.BP.data, "visit 1"));
		xml.execute(pms, activity);
		assertEquals("1 lines stored", ((XmlMessage) await()).getMessage());
		assertTrue(sent.get(1).startsWith("[deviceId=dev-1, user=ana, pass=secret, data=visit 1"));

		final List<String> items = new ArrayList<String>();
		// With "clients.csv" as its second execute argument, the task fetches the list, parses
		// each line with the two-column parser and passes each item to workItem with its 0-based
		// position; the result is the item count, 2.
		FileCSVDownTask<String> csv = new FileCSVDownTask<String>(activity, server, DownTask.DLG_TYPE.PROGRESS, "crm/clients/list");
		CSVParser<String> parser = new CSVParser<String>(2);
		parser.setParsers(new IParser[]{new ParseString(), new ParseString()});
		parser.setiObject(new IInstanceObject<String>() {
			public String newInstanceObject(List<Object> values, int index) {
				return values.get(1) + "#" + values.get(0);
			}
		});
		csv.setCsv(parser);
		csv.setFileWork(new FileCSVDownTaskJob<String>() {
			public void workItem(XActivity a, String item, int i) {
				items.add(i + ":" + item);
			}
		});
		csv.setDownTaskResult(this.<Integer>keep());
		csv.execute(null, "clients.csv");
		assertEquals(2, await());
		assertEquals("[0:Ana#1, 1:Luis#2]", items.toString());

		// A two-segment path is refused by Server, and the task delivers null instead of throwing.
		XmlDownTask bad = new XmlDownTask(activity, server, DownTask.DLG_TYPE.NONE, "crm/clients");
		bad.setDownTaskResult(this.<XmlMessage>keep());
		bad.execute(new ArrayList<NameValuePair>(), activity);
		assertNull(await());
	}
}
