/*
 * Tests the website blocking feature. The dashboard card opens the protection screen, whose
 * message and start button depend on whether accessibility is enabled and whether overlays may be
 * drawn. Missing grants send the user to a permissions screen, which starts the blocking service
 * once settings return. The service is fed built accessibility events and, when an EditText node
 * holds a stored site, sends the user home with a toast. Stored sites are read and written through
 * the app's database helper, which is opened and closed around each use.
 */
package com.dorranor.webProtection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorranor.AppTestBase;
import com.dorranor.R;
import com.dorranor.appBlock.AppLockDbHelper;
import com.dorranor.appBlock.WebSiteBlock;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** The website blocking screen, its permissions screen and the blocking service. */
public class WebProtectionTest extends AppTestBase {

    /**
     * Both grants are set before the card is clicked, so the screen reads them when it opens;
     * accessibility uses 1 for on and 0 for off.
     */
    private WebProtectionActivity openScreen(int accessibility, boolean overlay) throws Exception {
        Activity dashboard = dashboardOfNewUser();
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, accessibility);
        ShadowSettings.setCanDrawOverlays(overlay);
        click(dashboard, R.id.cardWebsiteBlock);
        return next(WebProtectionActivity.class);
    }

    private static int vis(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Initialises the helper with the app context, takes its shared instance and opens it for
     * writing; callers must close it when done.
     */
    private AppLockDbHelper db() {
        AppLockDbHelper.initDB(app);
        AppLockDbHelper db = AppLockDbHelper.getDBAdapterInstance();
        db.writeOpen();
        return db;
    }

    private ArrayList<WebSiteBlock> sites() {
        AppLockDbHelper db = db();
        ArrayList<WebSiteBlock> sites = db.getAllWebsiteList();
        db.close();
        return sites;
    }

    @Test
    public void websiteScreenStoresSitesAndListsBrowsers() throws Exception {
        // One browser is registered for the browser-category main intent, so the browser list
        // shows exactly one row, labelled "Fast Browser".
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.applicationInfo = new ApplicationInfo();
        browser.activityInfo.packageName = browser.activityInfo.applicationInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Main";
        browser.nonLocalizedLabel = "Fast Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER), browser);
        WebProtectionActivity screen = openScreen(1, true);
        // The site list comes from the server, and this toast signals that it has been stored.
        waitForToast("All websites loaded");
        ArrayList<WebSiteBlock> sites = sites();
        assertEquals(3, sites.size());
        assertEquals("badsite.com", sites.get(0).getName());
        ListView list = screen.findViewById(R.id.mListAllBrowsers);
        ListAdapter adapter = list.getAdapter();
        assertEquals(1, adapter.getCount());
        assertEquals("Fast Browser", ((TextView) adapter.getView(0, null, list).findViewById(R.id.xTvTitle)).getText().toString());
        assertEquals(app.getString(R.string.web_protection_message), text(screen, R.id.mTxtSafeBrowserMsg));
        // With both grants in place, the start button is hidden.
        assertEquals(View.GONE, vis(screen, R.id.mBtnStartAccess));
    }

    @Test
    public void withoutPermissionsStartOpensPermissionsThatStartTheService() throws Exception {
        WebProtectionActivity screen = openScreen(0, false);
        // With neither grant, the message is empty.
        assertEquals("", text(screen, R.id.mTxtSafeBrowserMsg));
        click(screen, R.id.mBtnStartAccess);
        WebProtectionPermissionsActivity perms = next(WebProtectionPermissionsActivity.class);
        for (int id : new int[] {R.id.xBtnAccessibility, R.id.xTvAccessibilityHeading, R.id.xBtnOverlay, R.id.xTvOverlayHeading}) {
            assertEquals(View.VISIBLE, vis(perms, id));
        }
        click(perms, R.id.xBtnAccessibility);
        IntentForResult settings = shadowOf(perms).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, settings.intent.getAction());
        // The settings page is opened for a result with request code 171. The result delivered
        // below is matched back to it by the same intent.
        assertEquals(171, settings.requestCode);
        // Earlier services are cleared so the next started service is the one caused by the
        // result.
        shadowOf(app).clearStartedServices();
        // Even a cancelled result must start the service and finish the permissions screen.
        shadowOf(perms).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(WebProtectionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(perms.isFinishing());
    }

    @Test
    public void withOverlayMissingOnlyItsSectionShowsAndBothGrantedBacksOut() throws Exception {
        // Accessibility is on and overlays are off.
        WebProtectionActivity screen = openScreen(1, false);
        assertEquals(app.getString(R.string.enable_web_protection_message), text(screen, R.id.mTxtSafeBrowserMsg));
        click(screen, R.id.mBtnStartAccess);
        WebProtectionPermissionsActivity perms = next(WebProtectionPermissionsActivity.class);
        assertEquals(View.GONE, vis(perms, R.id.xBtnAccessibility));
        assertEquals(View.VISIBLE, vis(perms, R.id.xBtnOverlay));
        // After overlays are granted, clicking start again opens a fresh permissions screen. It
        // hides the overlay section and finishes at once, with nothing left to grant.
        ShadowSettings.setCanDrawOverlays(true);
        click(screen, R.id.mBtnStartAccess);
        perms = next(WebProtectionPermissionsActivity.class);
        assertEquals(View.GONE, vis(perms, R.id.xBtnOverlay));
        assertTrue(perms.isFinishing());
    }

    /**
     * Builds a node with the given class and text and attaches it as the event's source. The event
     * goes to a newly created service, and the main looper is idled so posted work runs. Returns
     * the activity that was started, or null if none was.
     */
    private Intent event(int type, String className, String text) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setClassName(className);
        node.setText(text);
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        shadowOf(event).setSourceNode(node);
        Robolectric.buildService(WebProtectionService.class).create().get().onAccessibilityEvent(event);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Stores the single site "badsite.com" so the service has a name to match.
     */
    private void storeSites() {
        WebSiteBlock site = new WebSiteBlock();
        site.setId("1");
        site.setName("badsite.com");
        ArrayList<WebSiteBlock> list = new ArrayList<>();
        list.add(site);
        AppLockDbHelper db = db();
        db.insertWebsites(list);
        db.close();
    }

    @Test
    public void blockedSiteInAddressBarGoesHome() {
        storeSites();
        // The stored name sits inside a longer URL here, and that still counts as a match.
        Intent home = event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "android.widget.EditText", "http://badsite.com/page");
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals("Website restricted by Dorranor", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherTextNodesAndEventsAreIgnored() {
        storeSites();
        // Each case changes one thing from the blocking case: the site, the node class or the
        // event type. None may start an activity or show a toast.
        assertNull(event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "android.widget.EditText", "http://goodsite.com"));
        assertNull(event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "android.widget.TextView", "badsite.com"));
        assertNull(event(AccessibilityEvent.TYPE_VIEW_CLICKED, "android.widget.EditText", "badsite.com"));
        assertNull(ShadowToast.getLatestToast());
    }
}
