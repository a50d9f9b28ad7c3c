/*
 * Exercises NetworkProcess and the Sps calls against the test platform, after an order is loaded
 * before each test. Results are checked through the static resultCode and resultContent, which
 * each request overwrites, so every assertion must follow its own request. Covers signed form,
 * multipart and JSON requests, the stored URL list, how busiInfo nests underscored keys, and a
 * wallet that is opened, queried and closed.
 */
package com.brivivan.sps;

import static org.junit.Assert.assertEquals;

import com.brivivan.blueSky.network.Document;
import com.brivivan.blueSky.network.LogOutput;
import com.brivivan.blueSky.network.NetworkProcess;
import com.brivivan.spsdock.Platform;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignedRequestTest {

	@Before
	public void session() {
		Platform.load("10001", "100");
	}

	@Test
	public void aSignedRequestIsAnsweredAndItsNestedValuesRead() throws Exception {
		NetworkProcess process = new NetworkProcess(new LogOutput(), Protocol.HttpAddress);
		String reply = process.requestDataResult("data", "00010003", "{}");
		assertEquals(0, NetworkProcess.resultCode);
		// The key names a value nested in the reply, with levels joined by underscores.
		assertEquals("13800000001", process.parseJson(reply, "busiInfo_mem_phoneNumber"));

		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
		Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
		reply = process.upFileResult("data", "00010003", "{}", new Document[] { new Document("photo", photo) });
		assertEquals(0, NetworkProcess.resultCode);
		assertEquals("张三", process.parseJson(reply, "busiInfo_mem_memName"));

		process.requestJsonResult("00040007", "{\"walletCardNo\":\"none\",\"phoneNum\":\"1\"}");
		assertEquals(1, NetworkProcess.resultCode);
		assertEquals("钱包未开通", NetworkProcess.resultContent);

		// Expected to count as a failure, with code 1.
		process.requestDataResult("http://127.0.0.1:18080/update.apk", "data", "00010003", "{}"); // a reply in plain text
		assertEquals(1, NetworkProcess.resultCode);
	}

	@Test
	public void theUrlListLandsInTheDatabase() {
		// Must run before Comm is used, since produceRequestUrl sends to server_url.
		Comm.setRunModeURL();
		Comm comm = new Comm(RuntimeEnvironment.getApplication(), new LogOutput());
		comm.produceRequestUrl(RuntimeEnvironment.getApplication());
		assertEquals(0, Comm.resultCode);
		assertEquals(Comm.server_url + "/paytool/query", comm.getRequestUrl(Comm.server_url, "00070032"));
		// A business type absent from the stored list yields the server address alone.
		assertEquals(Comm.server_url, comm.getRequestUrl(Comm.server_url, "00010001"));
	}

	@Test
	public void busiInfoPacksOneAndTwoLevelKeys() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("b_x", "1\"");
		map.put("b_g_y", "2");
		map.put("b_g_z", "3");
		map.put("b_e", "{}");
		// The b_ prefix is dropped, a further underscore opens a nested object, a quote inside a
		// value is escaped, and the value {} is inserted as an object rather than as a string.
		assertEquals("{\"x\":\"1\\\"\",\"g\":{\"y\":\"2\",\"z\":\"3\"},\"e\":{}}",
				new NetworkProcess(new LogOutput()).busiInfo(map));

		map = new LinkedHashMap<String, String>();
		map.put("b_g_y", "1");
		map.put("b_h_a", "2");
		map.put("b_h_b", "3");
		map.put("b_h_c", "4");
		map.put("b_i_a", "5");
		map.put("b_i_b", "6");
		map.put("b_i_c", "7");
		map.put("b_x", "8");
		// Groups stay in insertion order, and a plain key after them stays last.
		assertEquals("{\"g\":{\"y\":\"1\"},\"h\":{\"a\":\"2\",\"b\":\"3\",\"c\":\"4\"},\"i\":{\"a\":\"5\",\"b\":\"6\",\"c\":\"7\"},\"x\":\"8\"}",
				new NetworkProcess(new LogOutput()).busiInfo(map));
	}

	@Test
	public void aWalletOpensIsQueriedAndCloses() {
		// A fresh card number on each run keeps the platform from finding a wallet left open by an
		// earlier run.
		String card = "W" + System.nanoTime();
		Protocol.sps.KaiTong("13800000001", "张三", "01", card, "778899", "1000", "8986", "01", "110101");
		assertEquals(0, Sps.ReturnCode);
		Protocol.sps.KaiTongQuery(card, "13800000001");
		assertEquals(0, Sps.ReturnCode);
		assertEquals("1", Sps.payCore.GetValue("b4t7_status"));
		assertEquals("1000", Sps.payCore.GetValue("b4t7_walletBalance"));

		Protocol.sps.TuiDing("13800000001", card, "000000", "1000");
		assertEquals(3, Sps.ReturnCode);
		assertEquals("钱包密码错误", Sps.payCore.GETrespResult());
		Protocol.sps.TuiDing("13800000001", card, "778899", "1000");
		assertEquals(0, Sps.ReturnCode);
		Protocol.sps.KaiTongQuery(card, "13800000001");
		assertEquals("0", Sps.payCore.GetValue("b4t7_status"));
	}
}
