package com.obberel.libwindpix.beacon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import replacement.UserInfoServer;

@RunWith(RobolectricTestRunner.class)
public class BeaconTest {
	static final String UUID = "e2c56db5dffb48d2b060d0f5a71096e0";
	final List<String> events = new ArrayList<>();

	/** An iBeacon advertisement as a scan record: flags, Apple's iBeacon prefix, then the ids. */
	static byte[] advert(String uuid, int major, int minor, int power) {
		// Pads the nine-byte prefix to 30 bytes. The uuid fills bytes 9 to 24, then come major and
		// minor big-endian and the power.
		byte[] Res = Arrays.copyOf(new byte[]{2, 1, 6, 0x1a, (byte) 0xff, 0x4c, 0, 2, 0x15}, 30);
		for (int i = 0; i < 16; i++) Res[9 + i] = (byte) Integer.parseInt(uuid.substring(2 * i, 2 * i + 2), 16);
		Res[25] = (byte) (major >> 8);
		// Example: major 258 gives bytes 0x01 and 0x02, so the region id carries "0102".
		Res[26] = (byte) major;
		Res[27] = (byte) (minor >> 8);
		Res[28] = (byte) minor;
		Res[29] = (byte) power;
		return Res;
	}

	static void scan(byte[] record) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
		ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"),
				ScanRecord.parseFromBytes(record), -60, 0);
		// Each registered ScanCallback gets the same result, with RSSI -60.
		for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) callback.onScanResult(1, result);
	}

	static boolean scanning() {
		// True while any scan callback is still registered on the shadow scanner.
		return !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty();
	}

	static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	BeaconsFilter.BeaconFilterDelegate recorder() {
		return new BeaconsFilter.BeaconFilterDelegate() {
			public void OnEnterRegion(BeaconRegion Region) { events.add("in " + Region.GetEntireUUID()); }
			public void OnLeaveRegion(BeaconRegion Region) { events.add("out " + Region.GetEntireUUID()); }
		};
	}

	static BeaconService bind() {
		BeaconService service = Robolectric.buildService(BeaconService.class).create().get();
		return ((BeaconService.ServiceBinder) service.onBind(new Intent())).getService();
	}

	@Test
	public void parsesAdvertisements() {
		IBeacon beacon = IBeacon.parseAdvertisement(advert(UUID, 258, 0xfffe, -59));
		assertEquals(UUID, beacon.UUID);
		assertEquals(258, beacon.Major);
		assertEquals(65534, beacon.Minor);
		assertEquals(-59, beacon.Power);
		// The entire id is the uuid followed by major and minor as four hex digits each, so 258
		// and 65534 give "0102fffe".
		assertEquals(UUID + "0102fffe", beacon.GetEntireUUID());
		assertEquals("e2c56db5-dffb-48d2-b060-d0f5a71096e0", beacon.GetPrettyUUID());
		assertEquals(UUID + "0102fffe", Beacon.parseHEX(advert(UUID, 258, 0xfffe, -59)).GetEntireUUID());
		assertEquals(UUID + "0102fffe", IBeacon.parseHEX(advert(UUID, 258, 0xfffe, -59)).GetEntireUUID());

		assertNull(IBeacon.parseAdvertisement(null));
		// A record one byte short and records with a changed prefix byte, at 0, 1, 4 or 7, must
		// all give null.
		assertNull(IBeacon.parseAdvertisement(Arrays.copyOf(advert(UUID, 1, 1, -59), 29)));
		for (int prefix : new int[]{0, 1, 4, 7}) {
			byte[] wrong = advert(UUID, 1, 1, -59);
			wrong[prefix] = 0x10;
			assertNull(IBeacon.parseAdvertisement(wrong));
		}
	}

	@Test
	public void distanceFromRssiAndPower() {
		Beacon beacon = IBeacon.parseAdvertisement(advert(UUID, 1, 1, -59));
		// Before any RSSI is set, the distance is -1.
		assertEquals(-1f, beacon.GetDistance(), 0f);
		beacon.Rssi = -59;
		// With the ratio RSSI/power equal to 1, the second formula gives 0.89976 + 0.111 =
		// 1.01076, rounded to 1.01.
		assertEquals(1.01f, beacon.GetDistance(), 0f);
		beacon.Rssi = -55;
		// A ratio below 1 uses ratio^10: 55/59 gives about 0.496, so 0.50.
		assertEquals((float) (Math.round(100 * Math.pow(55 / 59.0, 10)) / 100.0), beacon.GetDistance(), 0f);
		beacon.Rssi = -70;
		// A ratio above 1 uses 0.89976·ratio^7.7095 + 0.111: 70/59 gives about 3.47.
		assertEquals((float) (Math.round(100 * (0.89976 * Math.pow(70 / 59.0, 7.7095) + 0.111)) / 100.0),
				beacon.GetDistance(), 0f);
	}

	@Test
	public void boundClientEntersOnceAndLeavesAfterTimeout() {
		BeaconService service = bind();
		service.Delegate = recorder();
		// Region "0102" is major 258. The first two scans match it but enter only once, and major
		// 259 does not match.
		service.listenBeaconRegions(new String[]{UUID + "0102"});
		scan(advert(UUID, 258, 1, -59));
		scan(advert(UUID, 258, 2, -59));
		scan(advert(UUID, 259, 1, -59));
		assertEquals(Arrays.asList("in " + UUID + "0102"), events);
		idle(39);
		assertEquals(1, events.size());
		// The leave event comes at 40 s and not at 39 s.
		idle(1);
		assertEquals(Arrays.asList("in " + UUID + "0102", "out " + UUID + "0102"), events);
	}

	@Test
	public void regionIdsOf32_36And40Chars() {
		BeaconController controller = new BeaconController();
		controller.Delegate = recorder();
		// An uppercase 32-char id, a 36-char id with major and a 40-char id with major and minor
		// all match the one beacon.
		controller.ListenRegions(new ArrayList<>(Arrays.asList(UUID.toUpperCase(), UUID + "0001", UUID + "00010002")));
		scan(advert(UUID, 1, 2, -59));
		assertEquals(Arrays.asList("in " + UUID, "in " + UUID + "0001", "in " + UUID + "00010002"), events);

		controller.StopListenRegions(new ArrayList<>(Arrays.asList(UUID, UUID + "0001")));
		assertEquals(1, controller.Filter.NumRegions());
		// Scanning goes on while one region remains and stops once the last is removed.
		assertTrue(scanning());
		controller.StopListenRegions(new ArrayList<>(Arrays.asList(UUID + "00010002")));
		assertFalse(scanning());
		idle(40);
		// Removed regions produce no leave event after the timeout.
		assertEquals(3, events.size());
	}

	@Test
	public void scanCycleRunsOnceAndEndsWithTheLastRegion() {
		BeaconController controller = new BeaconController();
		controller.ListenRegion(UUID);
		// Stopping keeps a Timer in CycleTimer for the next scan. Listening again must cancel it
		// and scan at once.
		controller.StopSearchAndSchedule();
		Timer restart = controller.CycleTimer;
		controller.ListenRegion(UUID + "0001");
		assertTrue(scanning());
		assertCancelled(restart);
		controller.StopSearchAndSchedule();
		restart = controller.CycleTimer;
		// Removing every region must cancel the pending restart.
		controller.StopListenRegions(new ArrayList<>(Arrays.asList(UUID, UUID + "0001")));
		assertCancelled(restart);

		ServiceController<BeaconService> service = Robolectric.buildService(BeaconService.class).create();
		service.get().listenBeaconRegions(new String[]{UUID});
		restart = service.get().BC.CycleTimer;
		// Destroying the service stops the scan and cancels its cycle timer.
		service.destroy();
		assertFalse(scanning());
		assertCancelled(restart);
	}

	static void assertCancelled(Timer timer) {
		// java.util.Timer throws IllegalStateException when scheduling on a cancelled timer.
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() { public void run() {} }, 0));
	}

	@Test
	public void listenedRegionsAreReplacedSavedAndRestored() {
		String a = UUID, b = UUID + "0001", c = UUID + "00010002";
		BeaconService service = bind();
		service.listenBeaconRegions(new String[]{a, b});
		// A second call replaces the list rather than adding to it, so a is dropped. A JSONArray
		// is accepted as well as a String array.
		service.listenBeaconRegions(new JSONArray(Arrays.asList(b, c)));
		assertEquals(Arrays.asList(b, c), service.beaconRegions);
		assertEquals(2, service.BC.Filter.NumRegions());
		assertTrue(service.BC.Filter.BeaconRegions.containsKey(c));

		// A freshly bound service restores the saved list [b, c].
		assertEquals(Arrays.asList(b, c), bind().beaconRegions);
	}

	@Test
	public void regionChangesAreReportedToTheServer() throws Exception {
		UserInfoServer server = new UserInfoServer(UUID, UUID + "0001");
		try {
			RuntimeEnvironment.getApplication().getSharedPreferences("com.obberel", Context.MODE_PRIVATE).edit()
					.putString("serverURL", server.url())
					.putString("lastUserInfo", "{\"user\":\"u1\"}").commit();
			BeaconService service = bind();
			service.listenBeaconRegions(new String[]{UUID});
			scan(advert(UUID, 1, 2, -59));
			// The server's reply adds UUID + "0001" to the listened regions.
			waitFor(() -> service.beaconRegions.size() == 2);
			assertEquals(Arrays.asList(UUID, UUID + "0001"), service.beaconRegions);

			idle(40);
			waitFor(() -> server.reports.size() == 2);
			JSONObject entered = server.reports.get(0), left = server.reports.get(1);
			assertEquals("u1", entered.getString("user"));
			// Reports carry the saved user info, plus "i" or "o" before the region id for entry or
			// leave.
			assertEquals("i" + UUID, entered.getString("beacon"));
			assertEquals("o" + UUID, left.getString("beacon"));
		} finally {
			server.stop();
		}
	}

	static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Polls for up to about 5 s, then fails the test if the condition still does not hold.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(50);
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void oldDevicesScanWithLeScanCallback() {
		List<byte[]> records = new ArrayList<>();
		BluetoothControllerOldDevices controller = new BluetoothControllerOldDevices();
		controller.StartScan((Record, rssi) -> records.add(Record));
		byte[] record = advert(UUID, 1, 2, -59);
		// Delivers a record straight to the one LeScanCallback that StartScan registered on the
		// adapter.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(null, -60, record);
		assertArrayEquals(record, records.get(0));
		controller.StopScan();
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}
}
