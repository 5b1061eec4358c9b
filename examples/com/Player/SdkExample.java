/*
 * Runs a whole SDK session under Robolectric from a plain main method. main stores the output
 * folder in a system property and runs the nested JUnit class Run. Run's single test starts a
 * local CloudServer and registers and logs in through ClientCore. It then adds a device node,
 * lists the nodes and plays the type-2 node with PlayerCore into an ImageView. After a snapshot
 * and a recording of about two seconds, it stops playback and prints the files written in this
 * run. Each asynchronous reply is collected by pumping the main looper in until.
 */
package com.Player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import com.Player.Core.PlayerCore;
import com.Player.Source.TMp4FileInfo;
import com.Player.web.response.DevItemInfo;
import com.Player.web.response.ResponseDevList;
import com.Player.web.websocket.ClientCore;
import com.Player.web.websocket.WebRequest;
import com.alibaba.fastjson.JSON;

import cloud.standin.CloudServer;

import java.io.File;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The SDK as app code uses it: logs in to the cloud stand-in, adds the camera stand-in's "door" camera to
 * the cloud list, plays it live into an ImageView, takes a snapshot and a short recording. Output files go
 * under the first argument (default target/sdk-example).
 */
public class SdkExample {
	public static void main(String[] args) {
		// Run executes inside Robolectric's sandbox class loader, so the folder travels as a
		// system property rather than a field; it is resolved against the working directory at
		// launch.
		System.setProperty("sdk.example.out", new File(args.length > 0 ? args[0] : "target/sdk-example").getAbsolutePath());
		// Makes Robolectric instrument the Android classes itself rather than use its
		// preinstrumented jars.
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result result = JUnitCore.runClasses(Run.class);
		for (Failure f : result.getFailures())
			System.out.println(f.getTrace());
		// The exit status is 0 only when every test passed and 1 otherwise, so a calling script
		// can check it.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@Config(application = Application.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Run {
		/**
		 * HOST is both the address CloudServer binds to and the host the SDK is pointed at; UMID
		 * is the device id handed to addNodeInfo.
		 */
		static final String HOST = "127.0.0.77", UMID = "UM12345678";

		/**
		 * Makes up to 1500 rounds, idling the main looper before each 10 ms sleep so that Handler
		 * replies posted to it are delivered. The condition is tested once more after the loop, so
		 * one that turns true on the last round still passes.
		 */
		static void until(String what, BooleanSupplier c) throws Exception {
			for (int i = 0; i < 1500 && !c.getAsBoolean(); i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			if (!c.getAsBoolean())
				throw new AssertionError("timed out waiting for " + what);
		}

		/**
		 * Hands c a fresh Handler on the main looper and waits in until for its first message.
		 * Message.obtain(m) copies the message because the looper recycles m after handleMessage
		 * returns; any later messages are ignored.
		 */
		static Message call(Consumer<Handler> c) throws Exception {
			Message[] got = new Message[1];
			c.accept(new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message m) {
					if (got[0] == null)
						got[0] = Message.obtain(m);
				}
			});
			until("reply", () -> got[0] != null);
			return got[0];
		}

		static String code(Message m) {
			// obj is round-tripped through fastjson so that any response type can be read as a
			// JSON object; an obj without an "h" object makes getJSONObject return null, and the
			// get call then throws.
			return "what=" + m.what + " e=" + JSON.parseObject(JSON.toJSONString(m.obj)).getJSONObject("h").get("e");
		}

		@Test
		public void run() throws Exception {
			Application app = RuntimeEnvironment.getApplication();
			File out = new File(System.getProperty("sdk.example.out"));
			// Step 7 skips any file whose modification time is earlier than one second before the
			// start.
			long t0 = System.currentTimeMillis() - 1000;
			// The HTTP port is always read back with httpPort() after start, never assumed.
			CloudServer cloud = new CloudServer(HOST, 0, CloudServer.WS_PORT);
			cloud.start();
			System.out.println("1. cloud stand-in on http://" + HOST + ":" + cloud.httpPort());
			WebRequest.USER_HTTPS = false;
			ClientCore core = new ClientCore();
			core.setupHost(app, HOST, cloud.httpPort(), "example", 0, "flag", "1.0", "");
			// Each call waits for its reply before the next one is made, so registration finishes
			// before login, and login before the node calls.
			System.out.println("2. register: " + code(call(h -> core.registeredUser("demo", "pw", "demo@example.org", "", "", "", 0, h))));
			System.out.println("   login:    " + code(call(h -> core.loginServerAtUserId(app, "demo", "pw", h)))
					+ " session=" + ClientCore.SESSION_ID + " IsLogin=" + core.IsLogin());
			System.out.println("3. addNodeInfo: " + code(call(h ->
					core.addNodeInfo("Door", 0, 1, 2, 0, UMID, "", 0, "admin", "door1234", 1, 0, 0, h))));
			// The reply's obj is cast to ResponseDevList. The loop keeps the last node whose type
			// is 2; if there is none, play stays null and InitParam below throws.
			ResponseDevList list = (ResponseDevList) call(h -> core.getNodeList(false, 0, 0, 0, h)).obj;
			System.out.println("   getNodeList: " + list.b.nodes.size() + " node(s)");
			DevItemInfo play = null;
			for (DevItemInfo d : list.b.nodes) {
				System.out.println("     id=" + d.node_id + " parent=" + d.parent_node_id + " type=" + d.node_type + " name="
						+ d.node_name + " conn_params=" + d.conn_params);
				if (d.node_type == 2)
					play = d;
			}
			System.out.println("4. CLTStartClient: " + core.CLTStartClient(HOST, cloud.httpPort()));

			ImageView view = new ImageView(app);
			PlayerCore pc = new PlayerCore(app);
			// conn_params is the node's connection data as the cloud returned it; PlayerCore draws
			// decoded frames into view.
			pc.InitParam(play.conn_params, 0, view);
			System.out.println("5. Play(\"" + play.node_name + "\"): " + pc.Play());
			// A picture counts as shown once the player reports state 1 and the view holds a
			// BitmapDrawable.
			until("picture", () -> pc.GetPlayerState() == 1 && view.getDrawable() instanceof BitmapDrawable);
			Bitmap bm = ((BitmapDrawable) view.getDrawable()).getBitmap();
			System.out.println("   playing via " + pc.GetConnectedType() + ", ImageView bitmap " + bm.getWidth() + "x"
					+ bm.getHeight() + " " + bm.getConfig());

			pc.SetAlbumPath(new File(out, "snapshot").getPath() + "/");
			// Setting the flag requests one snapshot; GetIsSnapPicture turns false again once it
			// has been taken, which is what until waits for.
			pc.SetSnapPicture(true);
			until("snapshot", () -> !pc.GetIsSnapPicture());
			pc.SetVideoPath(new File(out, "record").getPath() + "/");
			pc.SetSnapVideo(true);
			// Recording runs for about two seconds. The file may appear only after
			// SetSnapVideo(false), so the code then waits until the record folder is not empty.
			Thread.sleep(2000);
			pc.SetSnapVideo(false);
			File recDir = new File(out, "record");
			until("recording", () -> recDir.list() != null && recDir.list().length > 0);
			pc.Stop();
			System.out.println("6. Stop: player state " + pc.GetPlayerState());
			System.out.println("7. files written:");
			for (String dir : new String[] { "snapshot", "record" })
				for (File f : new File(out, dir).listFiles()) {
					if (f.lastModified() < t0)
						continue;
					System.out.println("   " + f + " (" + f.length() + " bytes)");
					// Only .mp4 files are read back with GetMp4FileInfo; the snapshot files are
					// only listed.
					if (f.getName().endsWith(".mp4")) {
						TMp4FileInfo i = pc.GetMp4FileInfo(f.getPath());
						System.out.println("     GetMp4FileInfo: frames=" + i.totalframenum + " duration=" + i.totaltime
								+ " ms fps=" + i.fps + " " + i.width + "x" + i.height);
					}
				}
			cloud.stop();
		}
	}
}
