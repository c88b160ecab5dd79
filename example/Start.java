import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.soldelin.heroesofhistory.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import paymentserver.PaymentServer;

import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the host's part. Android (Robolectric) creates MainActivity through the Unity
 * stand-in with the "unity" command line, then the script named by -Dscript is carried out line by
 * line by reflection, as the game's C# scripts would call the Java side. Not a test.
 * Host settings: -Dunity="…" (command line), -Dvulkan=true (the device has Vulkan hardware),
 * -Ddebug=true (a debug build), -Daccount=NAME (a Google account on the device), -Dmanufacturer=… (the device's maker),
 * -Dpaymentserver=true (the payment server stand-in runs on port 443, reached through the start's hosts file and trust
 * store). The device's memory is this machine's, as /proc/meminfo gives it.
 * The device has the Play Store (com.android.vending); -Dcatalog=FILE is its products' catalog.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final Object VOID = new Object();
    private final Map<String, Object> names = new HashMap<>();
    /** The last message each game object's method got, by "OBJECT.METHOD". */
    private final Map<String, String> messages = new HashMap<>();

    @Test
    public void start() throws Exception {
        System.setOut(new PrintStream(System.out, true) {
            @Override
            public void println(String line) {
                if (line != null && line.startsWith("UnitySendMessage ")) {
                    String[] field = line.split(" ", 3);
                    messages.put(field[1], field.length > 2 ? field[2] : "");
                }
                super.println(line);
            }
        });
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION, Boolean.getBoolean("vulkan"));
        MemoryInfo memory = new MemoryInfo();
        for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
            String[] field = line.split(":?\\s+");
            if (field[0].equals("MemTotal")) {
                memory.totalMem = Long.parseLong(field[1]) * 1024;
            } else if (field[0].equals("MemAvailable")) {
                memory.availMem = Long.parseLong(field[1]) * 1024;
            }
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + " Build/" + Build.ID + ")");
        if (Boolean.getBoolean("debug")) {
            app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        }
        if (!System.getProperty("account", "").isEmpty()) {
            shadowOf(AccountManager.get(app)).addAccount(new Account(System.getProperty("account"), "com.google"));
        }
        if (System.getProperty("manufacturer") != null) {
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", System.getProperty("manufacturer"));
        }
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        playStore.versionName = "41.2.21";
        shadowOf(app.getPackageManager()).installPackage(playStore);
        Intent intent = new Intent(app, MainActivity.class).putExtra("unity", System.getProperty("unity", ""));
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        PaymentServer paymentServer = Boolean.getBoolean("paymentserver") ? PaymentServer.start(443) : null;

        String script = System.getProperty("script", "");
        if (script.isEmpty()) {
            return;
        }
        for (String line : Files.readAllLines(Paths.get(script))) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            try {
                run(tokens(line));
            } catch (Throwable e) {
                Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
                System.out.println("! " + cause);
            }
            idle();
        }
        if (paymentServer != null) {
            paymentServer.stop();
        }
    }

    private void run(List<String> t) throws Exception {
        String keep = null;
        if (t.size() > 2 && t.get(1).equals("=")) {
            keep = t.get(0);
            t = t.subList(2, t.size());
        }
        Object result;
        switch (t.get(0)) {
            case "new":
                names.put(t.get(1), construct(Class.forName(t.get(2)), args(t, 3)));
                return;
            case "call": {
                Object target = names.get(t.get(1));
                result = invoke(target.getClass(), target, t.get(2), args(t, 3));
                break;
            }
            case "static":
                result = invoke(Class.forName(t.get(1)), null, t.get(2), args(t, 3));
                break;
            case "field":
                names.put(t.get(1), Class.forName(t.get(2)).getField(t.get(3)).get(null));
                System.out.println("= " + names.get(t.get(1)));
                return;
            case "proxy": {
                String name = t.get(1);
                Class<?> type = Class.forName(t.get(2));
                names.put(name, Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, a) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("toString") ? "proxy " + name : method.getName().equals("equals") ? proxy == a[0] : System.identityHashCode(proxy);
                    }
                    System.out.println("proxy " + name + "." + method.getName() + (a == null ? "()" : Arrays.toString(a)));
                    return defaultValue(method.getReturnType());
                }));
                return;
            }
            case "pick": {
                // The user answers the account picker that the app started: with an account, or cancels it.
                ShadowActivity.IntentForResult asked = shadowOf(UnityPlayer.currentActivity).getNextStartedActivityForResult();
                System.out.println("picker for request " + asked.requestCode + ": " + asked.intent);
                Intent answer = t.size() < 2 ? null : new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, t.get(1)).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google");
                shadowOf(UnityPlayer.currentActivity).receiveResult(asked.intent, answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
                return;
            }
            case "push": {
                // The messaging server delivers a message: Android starts the service that the manifest declares for it.
                Application app = RuntimeEnvironment.getApplication();
                Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
                String service = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
                Robolectric.buildService(Class.forName(service).asSubclass(Service.class), intent.putExtras(message(t))).create().startCommand(0, 1);
                return;
            }
            case "tap": {
                // The user taps the message's notification: Android starts the activity with the message as extras.
                Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("unity", System.getProperty("unity", ""));
                Robolectric.buildActivity(MainActivity.class, intent.putExtras(message(t))).setup();
                return;
            }
            case "message":
                // The game keeps what its listener got and hands it back as C# writes it: UpperCamelCase names.
                names.put(t.get(1), Pattern.compile("(?<!\\\\)\"(\\w)(\\w*)\":").matcher(messages.get(t.get(2)))
                        .replaceAll(m -> "\"" + m.group(1).toUpperCase() + m.group(2) + "\":"));
                System.out.println("= " + names.get(t.get(1)));
                return;
            case "wait": {
                long end = System.currentTimeMillis() + Long.parseLong(t.get(1));
                while (System.currentTimeMillis() < end) {
                    idle();
                    Thread.sleep(10);
                }
                return;
            }
            case "views":
                printViews(UnityPlayer.currentActivity.findViewById(android.R.id.content), "");
                return;
            case "click":
                findText(UnityPlayer.currentActivity.findViewById(android.R.id.content), t.get(1)).performClick();
                return;
            case "touch": {
                // The user taps the screen at X Y (pixels).
                long now = SystemClock.uptimeMillis();
                for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                    UnityPlayer.currentActivity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, Integer.parseInt(t.get(1)), Integer.parseInt(t.get(2)), 0));
                }
                return;
            }
            case "page": {
                // The page's script calls an object that the app registered on the web view.
                Object object = shadowOf(webView(UnityPlayer.currentActivity.getWindow().getDecorView())).getJavascriptInterface(t.get(1));
                result = invoke(object.getClass(), object, t.get(2), args(t, 3));
                break;
            }
            case "navigate": {
                // The page navigates to a URL: the web engine asks the app's web view client first.
                WebView web = webView(UnityPlayer.currentActivity.getWindow().getDecorView());
                Uri url = Uri.parse(t.get(1));
                WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                        (proxy, method, a) -> method.getName().equals("getUrl") ? url : method.getName().equals("isForMainFrame") || (boolean) defaultValue(method.getReturnType()));
                result = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request);
                Intent started = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
                if (started != null) {
                    System.out.println("started " + started.getAction() + " " + started.getDataString()
                            + (started.getExtras() == null ? "" : " extras " + String.join(",", started.getExtras().keySet())));
                }
                break;
            }
            case "browse": {
                // The browser opens a link into the app: the activity whose intent filter in the manifest takes it.
                Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(t.get(1))).addCategory(Intent.CATEGORY_BROWSABLE);
                ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo;
                System.out.println("browser opens " + target.name);
                Robolectric.buildActivity(Class.forName(target.name).asSubclass(Activity.class), view.setClassName(target.packageName, target.name)).setup();
                return;
            }
            default:
                throw new IllegalArgumentException("unknown verb " + t.get(0));
        }
        if (keep != null) {
            names.put(keep, result);
        }
        if (result != VOID) {
            System.out.println("= " + result);
        }
    }

    /** Prints a view and its children, one a line: class, visibility, margins and size, background, text, page. */
    private static void printViews(View v, String indent) {
        StringBuilder b = new StringBuilder(indent + v.getClass().getSimpleName() + (v.getVisibility() == View.VISIBLE ? " visible" : " hidden"));
        ViewGroup.LayoutParams p = v.getLayoutParams();
        if (p instanceof ViewGroup.MarginLayoutParams) {
            b.append(" at " + ((ViewGroup.MarginLayoutParams) p).leftMargin + "," + ((ViewGroup.MarginLayoutParams) p).topMargin);
        }
        if (p != null) {
            b.append(" size " + p.width + "x" + p.height);
        }
        if (v.getBackground() instanceof ColorDrawable) {
            b.append(String.format(" background #%08X", ((ColorDrawable) v.getBackground()).getColor()));
        }
        if (v instanceof TextView) {
            b.append(String.format(" text \"%s\" colour #%08X", ((TextView) v).getText(), ((TextView) v).getCurrentTextColor()));
        }
        if (v instanceof WebView) {
            b.append(" url " + ((WebView) v).getUrl() + " headers " + shadowOf((WebView) v).getLastAdditionalHttpHeaders());
        }
        System.out.println(b);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            printViews(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }

    /** The topmost web view in the view's tree. */
    private static WebView webView(View view) {
        WebView found = view instanceof WebView web ? web : null;
        if (view instanceof ViewGroup group) {
            for (int c = 0; c < group.getChildCount(); c++) {
                WebView child = webView(group.getChildAt(c));
                found = child != null ? child : found;
            }
        }
        return found;
    }

    /** The view under v showing the text, as a user finds a button. */
    private static View findText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A push message as its intent extras carry it: push|tap TITLE BODY KEY=VALUE… */
    private Bundle message(List<String> t) {
        Object[] a = args(t, 1);
        Bundle extras = new Bundle();
        extras.putString("google.message_id", UUID.randomUUID().toString());
        extras.putString("gcm.notification.title", String.valueOf(a[0]));
        extras.putString("gcm.notification.body", String.valueOf(a[1]));
        Bundle data = new Bundle();
        for (int i = 2; i < a.length; i++) {
            String[] pair = String.valueOf(a[i]).split("=", 2);
            data.putString(pair[0], pair[1]);
        }
        extras.putBundle("gcm.data", data);
        return extras;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Object[] args(List<String> t, int from) {
        List<Object> out = new ArrayList<>();
        for (String s : t.subList(from, t.size())) {
            if (s.startsWith("\u0000")) {
                out.add(s.substring(1));
            } else if (s.equals("null")) {
                out.add(null);
            } else if (s.equals("true") || s.equals("false")) {
                out.add(Boolean.parseBoolean(s));
            } else if (s.matches("-?\\d+")) {
                out.add(Integer.parseInt(s));
            } else if (names.containsKey(s)) {
                out.add(names.get(s));
            } else {
                out.add(s);
            }
        }
        return out.toArray();
    }

    /** Splits a line on spaces; '…' is taken as it is, "…" with \" and \\ escapes; quoted words are strings. */
    private static List<String> tokens(String line) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (c == ' ' || c == '\t') {
                i++;
            } else if (c == '\'') {
                int end = line.indexOf('\'', i + 1);
                out.add("\u0000" + line.substring(i + 1, end));
                i = end + 1;
            } else if (c == '"') {
                StringBuilder b = new StringBuilder("\u0000");
                for (i++; line.charAt(i) != '"'; i++) {
                    b.append(line.charAt(i) == '\\' ? line.charAt(++i) : line.charAt(i));
                }
                out.add(b.toString());
                i++;
            } else {
                int end = i;
                while (end < line.length() && line.charAt(end) != ' ' && line.charAt(end) != '\t') {
                    end++;
                }
                out.add(line.substring(i, end));
                i = end;
            }
        }
        return out;
    }

    private static Object construct(Class<?> type, Object[] args) throws Exception {
        for (Constructor<?> c : type.getConstructors()) {
            Object[] converted = fit(c, args);
            if (converted != null) {
                return c.newInstance(converted);
            }
        }
        throw new NoSuchMethodException(type.getName() + " with " + args.length + " arguments");
    }

    private static Object invoke(Class<?> type, Object target, String name, Object[] args) throws Exception {
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && (target != null || Modifier.isStatic(m.getModifiers()))) {
                Object[] converted = fit(m, args);
                if (converted != null) {
                    m.setAccessible(true);
                    Object result = m.invoke(target, converted);
                    return m.getReturnType() == void.class ? VOID : result;
                }
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name + " with " + args.length + " arguments");
    }

    /** The arguments converted to the parameter types, or null when they don't fit. */
    private static Object[] fit(Executable e, Object[] args) {
        Class<?>[] types = e.getParameterTypes();
        if (types.length != args.length) {
            return null;
        }
        Object[] out = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Class<?> type = types[i];
            Object a = args[i];
            if (a instanceof Integer && (type == long.class || type == Long.class)) {
                out[i] = ((Integer) a).longValue();
            } else if (a instanceof Integer && (type == float.class || type == Float.class)) {
                out[i] = ((Integer) a).floatValue();
            } else if (a instanceof Integer && (type == double.class || type == Double.class)) {
                out[i] = ((Integer) a).doubleValue();
            } else if (a != null && type == String.class && !(a instanceof String)) {
                out[i] = String.valueOf(a);
            } else if (a == null ? !type.isPrimitive() : box(type).isInstance(a)) {
                out[i] = a;
            } else {
                return null;
            }
        }
        return out;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        return type == int.class ? Integer.class : type == boolean.class ? Boolean.class : type == long.class ? Long.class
                : type == float.class ? Float.class : type == double.class ? Double.class : Object.class;
    }

    private static Object defaultValue(Class<?> type) {
        return type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : type == long.class ? (Object) 0L
                : type == float.class ? (Object) 0f : type == double.class ? (Object) 0d : null;
    }
}
