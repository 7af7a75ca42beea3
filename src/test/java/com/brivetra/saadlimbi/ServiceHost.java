package com.brivetra.saadlimbi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The host's part in the service tests: running started services, waiting, serving HTTP. */
final class ServiceHost {

    static final byte[] AUDIO = new byte[20000];
    // Undoes what a test left behind in statics that outlive it: services, receivers
    private static final List<Runnable> cleanUp = new ArrayList<>();

    private ServiceHost() {
    }

    static void tearDown() {
        for (Runnable step : cleanUp)
            step.run();
        cleanUp.clear();
    }

    /** Creates the audio cache service, to be destroyed by tearDown. */
    static AudioCacheService create(Intent intent) {
        ServiceController<AudioCacheService> controller =
            Robolectric.buildService(AudioCacheService.class, intent).create();
        cleanUp.add(controller::destroy);
        return controller.get();
    }

    /** Starts the audio cache service with the given action and FROM_URI. */
    static AudioCacheService startCache(String action, String fromUri) {
        Intent intent = new Intent("com.brivetra.saadlimbi.AudioCache.action." + action)
            .putExtra("com.brivetra.saadlimbi.extra.FROM_URI", fromUri);
        AudioCacheService service = create(intent);
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Runs the next service that the app starts, as the host would. */
    static <T extends Service> T runStarted(Class<T> serviceClass) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        await(() -> shadowOf(app).peekNextStartedService() != null);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
    }

    /** Serves AUDIO on 127.0.0.1: as text/html for a path ending in .html, as 404 under /missing. */
    static HttpServer serve() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Records the local broadcasts of the given actions. */
    static final class Broadcasts extends BroadcastReceiver {
        final List<Intent> received = new CopyOnWriteArrayList<>();

        Broadcasts(Context context, String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions)
                filter.addAction(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
            cleanUp.add(() -> LocalBroadcastManager.getInstance(context).unregisterReceiver(this));
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        Intent find(String action) {
            for (Intent intent : received)
                if (intent.getAction().equals(action))
                    return intent;
            return null;
        }

        Intent await(String action) throws InterruptedException {
            ServiceHost.await(() -> find(action) != null);
            return find(action);
        }
    }
}
