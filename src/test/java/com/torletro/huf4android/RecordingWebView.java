package com.torletro.huf4android;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test shadow of WebView (for every test: robolectric.properties) standing in for the WebView's own
 * JavaScript engine, with Rhino: a file:///android_asset/ page's script runs in a scope of its own
 * where each object given to addJavascriptInterface is bound under its name and window is the scope;
 * "javascript:" URLs run in that scope; timers post to the main looper; the page's end of loading is
 * reported to the WebViewClient as a WebView does. Every URL loaded is kept, so that each call Java
 * makes on the page ("javascript:try{f(...);}catch(e){...}") can be read back as "f(...)".
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    private static final String HEAD = "javascript:try{";
    private static final String TAIL = ";}catch(e){console.log(e)}";
    private static final String ASSETS = "file:///android_asset/";
    public static final List<String> urls = new CopyOnWriteArrayList<String>();
    /** What the pages gave console.log, and the errors their scripts threw. */
    public static final List<String> console = new CopyOnWriteArrayList<String>();

    @RealObject
    private WebView realView;
    private final Map<String, Object> objects = new LinkedHashMap<String, Object>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<Integer, Runnable> timers = new HashMap<Integer, Runnable>();
    private final List<String> pending = new ArrayList<String>();
    private ScriptableObject scope;
    private int depth = 0;
    private int lastTimer = 0;

    @Implementation
    @Override
    protected void addJavascriptInterface(Object object, String name) {
        objects.put(name, object);
        super.addJavascriptInterface(object, name);
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        urls.add(url);
        super.loadUrl(url);
        if (url.startsWith("javascript:")) {
            evaluate(url.substring("javascript:".length()));
        } else {
            scope = null;
            clearTimers();
            if (url.startsWith(ASSETS))
                loadPage(url);
        }
    }

    @Implementation
    @Override
    protected void destroy() {
        scope = null;
        clearTimers();
        super.destroy();
    }

    private void loadPage(final String url) {
        String html;
        try (InputStream in = realView.getContext().getAssets().open(url.substring(ASSETS.length()))) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("no page " + url, e);
        }
        StringBuilder script = new StringBuilder();
        Matcher m = Pattern.compile("<script[^>]*>(.*?)</script>", Pattern.DOTALL).matcher(html);
        while (m.find())
            script.append(m.group(1)).append('\n');

        Context cx = enter();
        try {
            final ScriptableObject page = cx.initStandardObjects();
            for (Map.Entry<String, Object> e : objects.entrySet())
                ScriptableObject.putProperty(page, e.getKey(), Context.javaToJS(e.getValue(), page));
            ScriptableObject.putProperty(page, "window", page);
            Scriptable log = cx.newObject(page);
            log.put("log", log, new LambdaFunction(page, "log", 1, (c, s, t, args) -> {
                log(args.length > 0 ? Context.toString(args[0]) : "");
                return Context.getUndefinedValue();
            }));
            ScriptableObject.putProperty(page, "console", log);
            page.put("setTimeout", page, new LambdaFunction(page, "setTimeout", 2, (c, s, t, args) -> timer(args, false)));
            page.put("setInterval", page, new LambdaFunction(page, "setInterval", 2, (c, s, t, args) -> timer(args, true)));
            LambdaFunction clear = new LambdaFunction(page, "clearTimeout", 1, (c, s, t, args) -> {
                Runnable r = args.length > 0 ? timers.remove((int) Context.toNumber(args[0])) : null;
                if (r != null)
                    main.removeCallbacks(r);
                return Context.getUndefinedValue();
            });
            page.put("clearTimeout", page, clear);
            page.put("clearInterval", page, clear);
            scope = page;
        } finally {
            Context.exit();
        }
        evaluate(script.toString());
        // As a WebView does once the page is in: the client hears of the end of the load.
        final ScriptableObject loaded = scope;
        main.post(() -> {
            WebViewClient client = getWebViewClient();
            if (scope == loaded && client != null)
                client.onPageFinished(realView, url);
        });
    }

    /** Runs code in the page's scope; code given while the page's script runs waits until it ends, as in a WebView. */
    private void evaluate(String code) {
        if (scope == null)
            return;
        if (depth > 0) {
            pending.add(code);
            return;
        }
        run(() -> Context.getCurrentContext().evaluateString(scope, code, "page", 1, null));
    }

    private void run(Runnable job) {
        enter();
        depth++;
        try {
            try {
                job.run();
            } catch (RhinoException e) {
                log(e.details() + " (line " + e.lineNumber() + ")");
            }
            while (!pending.isEmpty() && scope != null) {
                String next = pending.remove(0);
                try {
                    Context.getCurrentContext().evaluateString(scope, next, "page", 1, null);
                } catch (RhinoException e) {
                    log(e.details() + " (line " + e.lineNumber() + ")");
                }
            }
        } finally {
            depth--;
            Context.exit();
        }
    }

    private static Context enter() {
        Context cx = Context.enter();
        cx.setOptimizationLevel(-1);
        cx.setLanguageVersion(Context.VERSION_ES6);
        cx.getWrapFactory().setJavaPrimitiveWrap(false);
        return cx;
    }

    private Object timer(Object[] args, final boolean repeat) {
        final Function f = (Function) args[0];
        final long ms = args.length > 1 ? (long) Context.toNumber(args[1]) : 0;
        final int id = ++lastTimer;
        final ScriptableObject page = scope;
        Runnable r = new Runnable() {
            public void run() {
                if (scope != page)
                    return;
                if (repeat)
                    main.postDelayed(this, Math.max(ms, 1));
                else
                    timers.remove(id);
                RecordingWebView.this.run(() -> f.call(Context.getCurrentContext(), page, page, new Object[0]));
            }
        };
        timers.put(id, r);
        main.postDelayed(r, ms);
        return id;
    }

    private void clearTimers() {
        for (Runnable r : timers.values())
            main.removeCallbacks(r);
        timers.clear();
    }

    private static void log(String text) {
        console.add(text);
        System.out.println("[page] " + text);
    }

    /** The page calls made so far, as "function(args)". */
    public static List<String> calls() {
        List<String> out = new ArrayList<String>();
        for (String u : urls)
            if (u.startsWith(HEAD) && u.endsWith(TAIL))
                out.add(u.substring(HEAD.length(), u.length() - TAIL.length()));
        return out;
    }

    /** The page calls that begin with the given text (a function name, maybe with arguments). */
    public static List<String> calls(String function) {
        List<String> out = new ArrayList<String>();
        for (String c : calls())
            if (c.startsWith(function))
                out.add(c);
        return out;
    }
}
