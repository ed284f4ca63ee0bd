/*
 * Robolectric tests of the map page and the track query. They log in, switch to the map tab, and
 * read markers, polylines, camera, zoom and map type from the GoogleMap of the SupportMapFragment.
 * Location fixes are injected through Robolectric's LocationManager shadow, and AddressBook
 * answers geocoding with a street line built from the latitude. User markers carry the user id
 * before the first semicolon of their snippet, while markers without a snippet are my position or
 * track points. The after-hook puts Config.VersionType back to 0, since one test sets it to 25.
 */
package com.jaltatix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.jaltatix.common.Config;
import com.jaltatix.entity.Group;
import com.jaltatix.entity.User;
import com.jaltatix.poc.Host;
import com.jaltatix.poc.PocWorld;
import com.jaltatix.poc.ShadowPocEngine;
import com.jaltatix.util.CoordinateUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Registers AddressBook as the Geocoder shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = MapJobsTest.AddressBook.class)
public class MapJobsTest extends AppUser {
    /** The geocoding service: Robolectric's ShadowGeocoder answers per instance, and MainView makes one per fix. */
    @Implements(Geocoder.class)
    public static class AddressBook {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "Street at " + latitude);
            return Arrays.asList(address);
        }
    }

    @After
    public void genericBuild() {
        // VersionType is static, so without this reset a value set by one test would carry into
        // the next.
        Config.VersionType = 0;
    }

    private GoogleMap map() {
        // getMapAsync hands the map to a callback, which the one-element array captures. The
        // result is read right after the call, so it is null unless the callback has already run.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.gmapView))
                .getMapAsync(m -> map[0] = m);
        return map[0];
    }

    private static String usersShown(GoogleMap map) {
        // A sorted set turns the ids into a stable string without duplicates, such as [1002, 1004,
        // 1005], to compare against.
        TreeSet<Long> ids = new TreeSet<>();
        for (Marker m : map.getMarkers()) {
            if (m.getSnippet() != null) {
                ids.add(Long.valueOf(m.getSnippet().split(";")[0]));
            }
        }
        return ids.toString();
    }

    // my position and track points
    private static List<Marker> unnamed(GoogleMap map) {
        List<Marker> list = new ArrayList<>();
        for (Marker m : map.getMarkers()) {
            if (m.getSnippet() == null) {
                list.add(m);
            }
        }
        return list;
    }

    private static boolean at(LatLng p, double lat, double lng) {
        // Equal within 1e-6 degrees, about a tenth of a metre, so small rounding in map positions
        // still passes.
        return Math.abs(p.latitude - lat) < 1e-6 && Math.abs(p.longitude - lng) < 1e-6;
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void tapLabel(View within, int textId) {
        ArrayList<View> found = new ArrayList<>();
        // Buttons are found by their label text in the current locale, and the first view within
        // the given view whose text contains it is clicked.
        within.findViewsWithText(found, activity.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        Host.idle();
    }

    private void choose(int position) {
        // The spinner and the map-mode chooser open as a popup whose content is a ListView; an
        // item click there stands for the user's choice.
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        items.performItemClick(null, position, position);
        Host.idle();
    }

    private void pick(int timeViewId, Calendar c) {
        tap(timeViewId);
        // Date and time are set in the dialog's two pickers before OK, so the app reads both
        // together.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) dialog.findViewById(R.id.DatePicker_selecttime))
                .updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        TimePicker time = dialog.findViewById(R.id.TimePicker_selecttime);
        time.setHour(c.get(Calendar.HOUR_OF_DAY));
        time.setMinute(c.get(Calendar.MINUTE));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /**
     * Finds a visible row by the User or Group its view is tagged with, so users and groups can be
     * addressed by id. Returns null when no visible child matches.
     */
    private View row(long id) {
        ListView list = view(R.id.UserListView);
        for (int i = 0; i < list.getChildCount(); i++) {
            Object tag = list.getChildAt(i).getTag();
            // && binds tighter than ||, so this matches either a user with that id or a group with
            // that id.
            if (tag instanceof User && ((User) tag).getId() == id || tag instanceof Group && ((Group) tag).getGroupId() == id) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // simulateLocation hands the fix to the app's registered location listeners.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        Host.idle();
    }

    @Test
    public void usersPositionsRecentOrAllAndFocusOnSpeaker() {
        login();
        tap(R.id.LinearLayout_tab2);
        GoogleMap map = map();
        assertEquals(View.GONE, view(R.id.ImageView_up).getVisibility());
        // At first users 1002, 1004 and 1005 are shown; the show toggle adds 1003.
        waitFor(() -> usersShown(map).equals("[1002, 1004, 1005]"));
        tap(R.id.ToggleButton_show);
        waitFor(() -> usersShown(map).equals("[1002, 1003, 1004, 1005]"));

        // With focus on speaker on, user 1002 talking in the active group moves the camera to
        // 16.4330, 102.8240. The test then waits for the talk to end.
        tap(R.id.CheckBox_focusOnSpeaker);
        assertEquals(activity.getString(R.string.focusOnSpeaker), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowPocEngine.userTalks(1002, service().GetActiveGroupId(), new byte[640]));
        waitFor(() -> at(map.getCameraTarget(), 16.4330, 102.8240));
        waitFor(() -> !ShadowPocEngine.otherTalking());
    }

    @Test
    public void myPositionAddressMapModeZoomAndArrows() {
        // This test runs with VersionType 25; genericBuild resets it afterwards.
        Config.VersionType = 25;
        login();
        tap(R.id.LinearLayout_tab2);
        GoogleMap map = map();
        // The first fix places my marker, centres the camera there at zoom 14 and fills the
        // address line.
        fix(16.4400, 102.8300);
        waitFor(() -> "Street at 16.44".equals(text(R.id.tvCurrentAddress)));
        Marker me = unnamed(map).get(0);
        assertTrue(at(me.getPosition(), 16.4400, 102.8300));
        assertTrue(at(map.getCameraTarget(), 16.4400, 102.8300));
        assertEquals(14f, map.getZoom(), 0);
        // Thirty simulated seconds later a second fix moves my marker and the address and is
        // passed to the engine, yet the camera stays on the first fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        fix(16.4500, 102.8400);
        assertTrue(at(me.getPosition(), 16.4500, 102.8400));
        waitFor(() -> "Street at 16.45".equals(text(R.id.tvCurrentAddress)));
        assertTrue(at(map.getCameraTarget(), 16.4400, 102.8300));
        assertArrayEquals(new double[]{16.45, 102.84}, ShadowPocEngine.myGps(), 1e-4);

        View buttons = view(R.id.LinearLayout_mapButtons);
        // Map mode item 1 gives hybrid; item 2 gives normal with traffic on.
        tapLabel(buttons, R.string.mapMode);
        choose(1);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        tapLabel(buttons, R.string.mapMode);
        choose(2);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        assertTrue(map.isTrafficEnabled());

        // Zoom moves one level per tap: from 14 in to 15, then out twice to 13, after which the
        // arrows show.
        tapLabel(buttons, R.string.zoomIn);
        assertEquals(15f, map.getZoom(), 0);
        tapLabel(buttons, R.string.zoomOut);
        tapLabel(buttons, R.string.zoomOut);
        assertEquals(13f, map.getZoom(), 0);
        assertEquals(View.VISIBLE, view(R.id.ImageView_up).getVisibility());
        // Each arrow pans the camera, so up then down and left then right bring it back to the
        // first fix.
        tap(R.id.ImageView_up);
        assertTrue(map.getCameraTarget().latitude > 16.45);
        tap(R.id.ImageView_down);
        tap(R.id.ImageView_left);
        assertTrue(map.getCameraTarget().longitude < 102.83);
        tap(R.id.ImageView_right);
        assertTrue(at(map.getCameraTarget(), 16.4400, 102.8300));
        // My position recentres on the latest fix and resets zoom to 14.
        tapLabel(buttons, R.string.myPosition);
        assertTrue(at(map.getCameraTarget(), 16.4500, 102.8400));
        assertEquals(14f, map.getZoom(), 0);
    }

    @Test
    public void trackOfSelectedUserInPickedWindowThenTooFrequent() {
        login();
        tap(R.id.LinearLayout_tab2);
        GoogleMap map = map();
        Calendar begin = Calendar.getInstance();
        // Begin goes 210 minutes back, well inside the twelve-hour window, and Bob is picked as
        // the spinner's second item.
        begin.add(Calendar.MINUTE, -210);
        pick(R.id.TextView_begin, begin);
        tap(R.id.Spinner_user);
        choose(1);
        assertEquals("Bob", ((Spinner) view(R.id.Spinner_user)).getSelectedItem());
        View track = (View) view(R.id.Spinner_user).getParent();
        tapLabel(track, R.string.track);
        // The track comes back as one polyline plus one unnamed marker per point, both in the
        // order of the pairs in bob.
        waitFor(() -> map.getPolylines().size() == 1);
        double[] bob = {16.4330, 102.8240, 16.4300, 102.8200, 16.4250, 102.8150, 16.4200, 102.8100};
        List<LatLng> line = map.getPolylines().get(0).getPoints();
        assertEquals(4, line.size());
        assertEquals(4, unnamed(map).size());
        for (int i = 0; i < 4; i++) {
            assertTrue(at(line.get(i), bob[2 * i], bob[2 * i + 1]) && at(unnamed(map).get(i).getPosition(), bob[2 * i], bob[2 * i + 1]));
        }
        // The camera goes to the first point. The fourth marker's icon is the activity's start
        // icon, compared by identity through reflection.
        assertTrue(at(map.getCameraTarget(), 16.4330, 102.8240));
        assertSame(ReflectionHelpers.getField(activity, "BitmapDescriptor_google_start"),
                ReflectionHelpers.getField(unnamed(map).get(3), "icon"));

        // A second track request straight after is refused as too frequent.
        tapLabel(track, R.string.track);
        assertEquals(activity.getString(R.string.tooFrequentOperation), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackFromUserRowAndNoTrack() throws InterruptedException {
        login();
        // Group 2002's row lists its members. Erin's track button then switches to the map page
        // with Erin selected and one unnamed marker at her position.
        row(2002).findViewById(R.id.name).performClick();
        waitFor(() -> row(1005) != null);
        row(1005).findViewById(R.id.Button_getUserTrack).performClick();
        Host.idle();
        assertEquals(MainView.Page_Map, ((ViewPager) view(R.id.ViewPager_main)).getCurrentItem());
        assertEquals("Erin", ((Spinner) view(R.id.Spinner_user)).getSelectedItem());
        GoogleMap map = map();
        waitFor(() -> unnamed(map).size() == 1);
        assertTrue(at(unnamed(map).get(0).getPosition(), 16.4380, 102.8120));
        assertTrue(at(map.getCameraTarget(), 16.4380, 102.8120));

        // The next request comes two real seconds later, waited with Thread.sleep rather than the
        // looper clock.
        Thread.sleep(2000);
        tap(R.id.LinearLayout_tab1);
        row(1003).findViewById(R.id.Button_getUserTrack).performClick();
        // For user 1003 the app toasts noTrack and leaves no unnamed marker on the map.
        waitFor(() -> activity.getString(R.string.noTrack).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(unnamed(map).isEmpty());
    }

    @Test
    public void noPrivilegeRefusesPositionsAndTrack() {
        // Logged in as user 1004, the map tab and the track button each toast noPrivilege, and the
        // map gets no marker.
        start();
        type(R.id.EditText_account, PocWorld.get().user(1004).account);
        type(R.id.EditText_password, PocWorld.get().user(1004).password);
        tap(R.id.LoginBtn);
        waitFor(() -> ShadowPocEngine.state() == 2 && activity.findViewById(R.id.ViewPager_main) != null);
        tap(R.id.LinearLayout_tab2);
        assertEquals(activity.getString(R.string.noPrivilege), ShadowToast.getTextOfLatestToast());
        // Clearing toasts first proves the second noPrivilege comes from the track button.
        ShadowToast.reset();
        tapLabel((View) view(R.id.Spinner_user).getParent(), R.string.track);
        assertEquals(activity.getString(R.string.noPrivilege), ShadowToast.getTextOfLatestToast());
        assertTrue(map().getMarkers().isEmpty());
    }

    @Test
    public void pickedTimesKeepAWindowOfAtMostTwelveHours() {
        login();
        tap(R.id.LinearLayout_tab2);
        // When a pick breaks the window, the other end is set one hour from the picked time. End
        // 05-10 08:00 puts begin at 07:00, and begin 05-09 19:00 is 13 hours before end, so end
        // becomes 20:00. Begin 15:30 keeps end because 4.5 hours fit. End 05-10 04:00 is 12.5
        // hours after begin, so begin becomes 03:00.
        pick(R.id.TextView_end, new GregorianCalendar(2024, Calendar.MAY, 10, 8, 0));
        assertEquals("2024-05-10 07:00", text(R.id.TextView_begin));
        pick(R.id.TextView_begin, new GregorianCalendar(2024, Calendar.MAY, 9, 19, 0));
        assertEquals("2024-05-09 20:00", text(R.id.TextView_end));
        pick(R.id.TextView_begin, new GregorianCalendar(2024, Calendar.MAY, 9, 15, 30));
        assertEquals("2024-05-09 20:00", text(R.id.TextView_end));
        pick(R.id.TextView_end, new GregorianCalendar(2024, Calendar.MAY, 10, 4, 0));
        assertEquals("2024-05-10 03:00", text(R.id.TextView_begin));
    }

    @Test
    public void coordinatesShiftToGcj02OnlyInsideChina() {
        // Beijing lies inside China, so its fix must shift by between 100 and 1000 metres.
        Location beijing = new Location(LocationManager.GPS_PROVIDER);
        beijing.setLatitude(39.9);
        beijing.setLongitude(116.4);
        LatLng shifted = CoordinateUtil.wgs2gg(beijing);
        float[] metres = new float[1];
        Location.distanceBetween(39.9, 116.4, shifted.latitude, shifted.longitude, metres);
        assertTrue(metres[0] > 100 && metres[0] < 1000);
        // The world's positions lie in Thailand, outside every CHINA box, so each must come back
        // unchanged.
        for (PocWorld.Position p : PocWorld.get().positions) {
            Location thailand = new Location(LocationManager.GPS_PROVIDER);
            thailand.setLatitude(p.lat);
            thailand.setLongitude(p.lng);
            assertTrue(at(CoordinateUtil.wgs2gg(thailand), p.lat, p.lng));
        }
    }
}
