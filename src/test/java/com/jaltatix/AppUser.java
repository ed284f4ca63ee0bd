package com.jaltatix;

import android.view.View;
import android.widget.EditText;

import com.jaltatix.poc.Host;
import com.jaltatix.poc.PocWorld;
import com.jaltatix.poc.ShadowPocEngine;

import org.junit.Assert;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** What the job tests share: the app started through the host, and a user who types, taps and waits. */
public abstract class AppUser {
    protected ActivityController<MainView> controller;
    protected MainView activity;

    protected void start() {
        controller = Host.launch();
        activity = controller.get();
    }

    protected PocService service() {
        return Host.service();
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    protected void type(int id, String text) {
        EditText editText = view(id);
        editText.setText(text);
    }

    protected void tap(int id) {
        view(id).performClick();
        // Runs the app's queued work so the next step sees the result of the tap.
        Host.idle();
    }

    protected void waitFor(BooleanSupplier condition) {
        // Fails the test unless Host.idleUntil reports condition true within its 10000 limit.
        Assert.assertTrue(Host.idleUntil(condition, 10000));
    }

    /** Starts the app and logs in from the login screen as the world's main user. */
    protected void login() {
        start();
        // Entry 0 of the world's users is the one every login() test acts as, so that list's order
        // matters.
        PocWorld.User main = PocWorld.get().users.get(0);
        type(R.id.EditText_account, main.account);
        type(R.id.EditText_password, main.password);
        tap(R.id.LoginBtn);
        // Login counts as done only when the engine is in state 2 and the main pager exists.
        waitFor(() -> ShadowPocEngine.state() == 2 && activity.findViewById(R.id.ViewPager_main) != null);
    }
}
