// The launcher: starts the app in its host (Robolectric) with the PoC stand-ins, shows the login screen (target/login.png), logs in, prints the screen and writes target/launcher.png.
package com.jaltatix.poc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jaltatix.MainView;
import com.jaltatix.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Not a test (its name matches no surefire pattern). Run with  mvn -q test-compile exec:java
 * [-Daccount=...] [-Dpassword=...]  (defaults: the world's first user).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTestHeader() + ": " + f.getTrace());
        }
        System.out.println("launcher " + (result.wasSuccessful() ? "OK" : "FAILED") + " in " + result.getRunTime() + " ms");
        // Robolectric's main thread is not a daemon: exec:java would wait for it forever.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        PocWorld.User main = PocWorld.get().users.get(0);
        String account = System.getProperty("account", main.account);
        String password = System.getProperty("password", main.password);

        ActivityController<MainView> controller = Host.launch();
        MainView activity = controller.get();
        show(activity, "login screen:", "target/login.png");

        ((EditText) activity.findViewById(R.id.EditText_account)).setText(account);
        ((EditText) activity.findViewById(R.id.EditText_password)).setText(password);
        final TextView info = (TextView) activity.findViewById(R.id.TextView_Info);
        activity.findViewById(R.id.LoginBtn).performClick();
        Host.idleUntil(() -> ShadowPocEngine.state() == 2 || !TextUtils.isEmpty(info.getText()), 10000);
        Host.idle();

        System.out.println("account: " + account + ", state: " + ShadowPocEngine.state()
                + ", active group: " + Host.service().GetActiveGroupName());
        show(activity, "screen:", "target/launcher.png");
    }

    /** Prints the screen's texts under the title and writes its screenshot to the file. */
    private static void show(MainView activity, String title, String file) throws Exception {
        System.out.println(title);
        View decor = activity.getWindow().getDecorView();
        printTexts(decor);

        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File(file);
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }

    /** Prints the texts of the TextViews (buttons and fields too) that are on screen. */
    private static void printTexts(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText();
            if (TextUtils.isEmpty(text)) {
                text = textView.getHint();
            } else if (textView.getTransformationMethod() instanceof PasswordTransformationMethod) {
                text = text.toString().replaceAll(".", "*");
            }
            if (!TextUtils.isEmpty(text)) {
                System.out.println("  " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
