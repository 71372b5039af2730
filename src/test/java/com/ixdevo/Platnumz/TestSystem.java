package com.ixdevo.Platnumz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Does the Android system's part that Robolectric leaves to a test: it runs the started services,
 * delivers the local broadcasts, sets the network, and hosts the tracks of stubs/.
 */
final class TestSystem {
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * LocalBroadcastManager keeps its receivers in a static instance that outlives a test, so the
	 * services and activities of an earlier test would hear this one's broadcasts. Each test starts
	 * with a new instance.
	 */
	static void resetBroadcasts() throws ReflectiveOperationException {
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		// The next getInstance builds a new, empty manager.
		instance.set(null, null);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for work on a worker thread. */
	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// Gives up after 5 seconds without failing, so the caller must check the condition itself.
		// If the condition already holds, the looper is not idled at all.
		for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
			Thread.sleep(5);
			idle();
		}
	}

	static void setOnline(boolean online) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// A null active network reads as offline.
		shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(online ? info : null);
	}

	/** Hands each local broadcast of the given actions to the receiver, after the receivers registered before it. */
	static void register(Consumer<Intent> receiver, String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// Intents that carry the default category only match a filter that lists it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				receiver.accept(intent);
			}
		}, filter);
	}

	/** Records the local broadcasts of the given actions in the order they are delivered. */
	static List<Intent> record(String... actions) {
		List<Intent> intents = new ArrayList<>();
		register(intents::add, actions);
		return intents;
	}

	static List<String> actions(List<Intent> intents) {
		List<String> actions = new ArrayList<>();
		for (Intent intent : intents) {
			// Keeps only the part after the last dot, so "x.y.DONE" gives "DONE". An action
			// without a dot is kept whole.
			actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
		return actions;
	}

	/** Runs an IntentService's job as its worker thread would. */
	static void handle(IntentService service, Intent intent) throws Exception {
		// onHandleIntent is protected, so it is reached by reflection on IntentService, and invoke
		// still runs the subclass's override.
		Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(service, intent);
	}

	static <T extends IntentService> T handle(Class<T> type, Intent intent) throws Exception {
		// Only onCreate runs before the job; no onStartCommand is sent.
		T service = Robolectric.buildService(type, intent).create().get();
		handle(service, intent);
		return service;
	}

	/**
	 * Runs every started service until none is left: intents for AudioCacheService go to the given
	 * instance, other services are created for their intent. Returns the services it created.
	 */
	static List<Service> runStartedServices(AudioCacheService cacheService) throws Exception {
		List<Service> created = new ArrayList<>();
		idle();
		// Each call takes the next queued intent off the list, and idling after each one lets
		// services it started join the queue. The loop ends only when the queue is empty.
		for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; idle()) {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			if (type == AudioCacheService.class) {
				// Robolectric lists the activity's bind, which has no action, among the started
				// services; the system sends no command for a bind.
				if (intent.getAction() != null) {
					cacheService.onStartCommand(intent, 0, 1);
				}
			} else if (IntentService.class.isAssignableFrom(type)) {
				created.add(handle(type.asSubclass(IntentService.class), intent));
			} else {
				Service service = Robolectric.buildService(type, intent).create().get();
				service.onStartCommand(intent, 0, 1);
				created.add(service);
			}
		}
		return created;
	}

	/** The web host of stubs/ on localhost:8089, where res/values/arrays.xml points; *.html answers text/html. */
	static HttpServer startTrackHost() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
		server.createContext("/", exchange -> {
			// Drop the leading slash, so "/a.wav" reads stubs/a.wav and "/" becomes an empty name
			// that answers 404.
			String name = exchange.getRequestURI().getPath().substring(1);
			File file = new File("stubs", name);
			// Any .html name gets the same empty page, whether or not it exists under stubs/.
			byte[] body = name.endsWith(".html") ? "<html></html>".getBytes() : file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			exchange.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html; charset=utf-8" : "audio/x-wav");
			// A length of -1 sends no body, so a missing or empty file answers 404 with nothing
			// after the headers.
			exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}
}
