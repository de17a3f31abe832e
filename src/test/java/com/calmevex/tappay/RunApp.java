package com.calmevex.tappay;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// The run: mvn -q test -Dtest=RunApp -Dcdn=<folder> [-Dpreload=<folder>] starts the app on the stand-in CDN
// serving <folder> and prints what it shows. It asserts nothing; the plain test run leaves it out by its name.
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    // builds MainActivity with its settings pointed at the stand-in server and preload, then creates it
    static MainActivity start(CdnStub stub, File preload) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        UpdateHandler handler = controller.get().updateHandler;
        handler.sourceUrl = stub.url();
        handler.logUrl = stub.url() + "client-log-service/record";
        handler.preloadPath = preload.getAbsolutePath() + "/";
        return controller.create().get();
    }

    // idles the main looper until a game view other than the one given shows, for 60 s at most
    static WebView awaitGame(MainActivity activity, View before) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            if (view instanceof WebView && view != before) {
                return (WebView) view;
            }
        }
        throw new AssertionError("no game view after 60 s");
    }

    @Test
    public void run() throws Exception {
        CdnStub stub = new CdnStub(new File(System.getProperty("cdn")));
        File preload = new File(System.getProperty("preload", "target/preload"));
        MainActivity activity = start(stub, preload);
        TextView tips = activity.findViewById(R.id.loadTips);
        ProgressBar bar = activity.findViewById(R.id.barprogress);
        System.out.println("loadTips: " + tips.getText() + "  progress: " + bar.getProgress());
        tips.addTextChangedListener(new TextWatcher() {
            private String last;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String line = "loadTips: " + s + "  progress: " + bar.getProgress();
                if (!line.equals(last)) {
                    System.out.println(line);
                }
                last = line;
            }
        });
        try {
            System.out.println("game view loaded: " + shadowOf(awaitGame(activity, null)).getLastLoadedUrl());
        } catch (AssertionError e) {
            System.out.println(e.getMessage());
        }
        System.out.println("progress: " + bar.getProgress() + "; preload folder " + preload + " holds:");
        if (preload.exists()) {
            Files.walk(preload.toPath()).filter(Files::isRegularFile).map(Path::toString).forEach(System.out::println);
        }
        stub.stop();
    }
}
