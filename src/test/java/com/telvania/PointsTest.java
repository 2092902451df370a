/*
 * Tests buying points. openPoints signs in, taps my page's addpt footer, and builds
 * PointAddActivity from that intent with an ActivityController, so a test can pause, stop, restart
 * and resume it. Play's answers are fed in by calling onPurchasesUpdated directly. A purchased
 * receipt is saved in the _settle_status preferences and sent to point_add.php the next time the
 * screen starts. After the server answers, paid or not, the receipt is cleared. Billing is
 * unavailable here, so only rows that need no Play appear and consuming fails.
 */
package com.telvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.ListView;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.telvania.host.Phone;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Points (PointAddActivity, PointAddViewActivity). Play's billing service is unavailable here. */
public class PointsTest extends AppCase {

    /**
     * The alert text shown both when point_add.php finds no payment and when Play reports a
     * pending purchase.
     */
    static final String NOT_PAID = "決済は完了しておりません。お支払い対応をお願い致します。";

    /**
     * The signed-in member's key. openPoints sets it before any test reads it.
     */
    private String key;

    /** My page's footer "addpt", started with a controller so that the screen can be left and restarted. */
    private ActivityController<PointAddActivity> openPoints() {
        key = signedIn("Aki", "1");
        Phone.click(on(TopMainActivity.class, launch()), R.id.foot_addpt);
        // The intent is taken rather than followed, so the activity can be built from it under a
        // controller. setup brings it to a resumed, visible screen.
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PointAddActivity.class.getName(), asked.getComponent().getClassName());
        ActivityController<PointAddActivity> points = Robolectric.buildActivity(PointAddActivity.class, asked).setup();
        Phone.settle();
        return points;
    }

    private static List<String> rowCodes(Activity points) {
        ListView list = points.findViewById(R.id.point_2);
        List<String> codes = new ArrayList<>();
        // Each row's item is a PointAddData, and its code names the product.
        for (int i = 0; i < list.getAdapter().getCount(); i++) codes.add(((PointAddData) list.getAdapter().getItem(i)).code);
        return codes;
    }

    private static void tapRow(Activity points, String code) {
        ListView list = points.findViewById(R.id.point_2);
        // A code that is not listed gives -1, and getView then fails.
        int pos = rowCodes(points).indexOf(code);
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
        Phone.settle();
    }

    /** What Play hands the app for a purchase: its receipt JSON (purchaseState 0 purchased, 4 pending) and signature. */
    private static Purchase purchase(String token, int state) throws JSONException {
        // state sets purchaseState. The token also forms the order id and the signature "sig-"
        // plus the token, which the tests then find in point_add.php's sign parameter.
        return new Purchase("{\"orderId\":\"GPA.0000-" + token + "\",\"packageName\":\"com.telvania\","
                + "\"productId\":\"points_100\",\"purchaseTime\":1714531845000,\"purchaseState\":" + state
                + ",\"purchaseToken\":\"" + token + "\",\"acknowledged\":false}", "sig-" + token);
    }

    private static void playReports(PointAddActivity points, int code, List<Purchase> purchases) {
        // The billing listener gets the given response code and list, as Play would deliver them
        // at the end of a purchase flow.
        points.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(code).build(), purchases);
        Phone.settle();
    }

    private static SharedPreferences settle() {
        // The preferences file in which the activity keeps a receipt awaiting point_add.php. Mode
        // 0 is MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("_settle_status", 0);
    }

    @Test
    public void myPageFooterShowsTheBalanceAndOnlyTheRowsThatNeedNoPlay() {
        PointAddActivity points = openPoints().get();
        List<String> texts = Phone.texts(points);
        // texts is passed as the failure message, so a failure prints every text on the screen.
        // The account starts with 100 points.
        assertTrue(texts.toString(), texts.contains("現在100Ptお持ちです。"));
        assertTrue(texts.toString(), texts.contains("購入の確認"));
        // The "020" Play product is left out: setup answers that billing is unavailable.
        assertEquals(List.of("030", "999"), rowCodes(points));
        assertEquals(key, server.lastParams("Scene_PointAdd.php").get("key"));
    }

    @Test
    public void purchaseFromPlayIsKeptUntilPointAddAnswersAndCreditedOnlyOncePaid() throws JSONException {
        ActivityController<PointAddActivity> first = openPoints();
        Purchase unpaid = purchase("tok-1", 0);
        playReports(first.get(), BillingResponseCode.OK, List.of(unpaid));
        // The receipt is saved, and the consume call that must come first fails without Play.
        assertEquals(unpaid.getOriginalJson(), settle().getString("receipt", ""));
        // No point_add call has been made yet, because the activity sends the receipt only once
        // the screen starts again.
        assertEquals(0, server.count("point_add.php"));

        // Opening the screen again sends the stored receipt; the stand-in has no payment for it.
        Phone.click(first.get(), R.id.foot_addpt);
        on(PointAddActivity.class, Phone.next());
        assertEquals(unpaid.getOriginalJson(), server.lastParams("point_add.php").get("receipt"));
        assertEquals("sig-tok-1", server.lastParams("point_add.php").get("sign"));
        // Unpaid: the balance stays at 100, and the receipt is cleared anyway, so it is never
        // retried.
        assertEquals(NOT_PAID, alertMessage());
        assertEquals(100, server.pointsOf(key));
        assertEquals("", settle().getString("receipt", "x"));

        Purchase paid = purchase("tok-2", 0);
        // The second receipt is saved the same way. Marking tok-2 paid before the restart lets the
        // resume send it and credit 100 points, for 200 in all.
        playReports(first.get(), BillingResponseCode.OK, List.of(paid));
        server.markPaid("tok-2");
        // The user leaves the screen and comes back to it.
        first.pause().stop().restart().resume();
        Phone.settle();
        // There are two calls in all, tok-1 earlier and tok-2 now.
        assertEquals(2, server.count("point_add.php"));
        assertEquals(200, server.pointsOf(key));
        assertTrue(Phone.texts(first.get()).contains("現在200Ptお持ちです。"));
        assertEquals("", settle().getString("receipt", "x"));
        // The receipt is gone, so coming back once more sends nothing.
        first.pause().stop().restart().resume();
        Phone.settle();
        assertEquals(2, server.count("point_add.php"));
    }

    @Test
    public void pendingOrCancelledPurchaseKeepsNoReceipt() throws JSONException {
        PointAddActivity points = openPoints().get();
        // State 4 is pending. The activity shows NOT_PAID and saves no receipt.
        playReports(points, BillingResponseCode.OK, List.of(purchase("tok-p", 4)));
        assertEquals(NOT_PAID, alertMessage());
        // A cancelled flow passes a null list and only shows a toast.
        playReports(points, BillingResponseCode.USER_CANCELED, null);
        assertEquals("処理がキャンセルされました。", ShadowToast.getTextOfLatestToast());
        assertEquals("", settle().getString("receipt", ""));
        // Reopening finds no receipt, so point_add.php is never called.
        Phone.click(points, R.id.foot_addpt);
        Phone.next();
        assertEquals(0, server.count("point_add.php"));
    }

    @Test
    public void purchaseCheckRowAsksFirstAndFindsNothingOwnedWithoutPlay() {
        PointAddActivity points = openPoints().get();
        // Row 999 is the purchase check, and it asks for confirmation before it does anything.
        tapRow(points, "999");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("決済チェックを実施しますか？", alertMessage());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.settle();
        // Without Play nothing is owned, so nothing goes to point_add2.php and the dialog is gone.
        assertEquals(0, server.count("point_add2.php"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void webPaymentRowOpensTheOrderPageOfItsOwnRandom() {
        PointAddActivity points = openPoints().get();
        // Row 030 is paid on the web. Run_PointAdd2 receives the code and a 20-character
        // alphanumeric random, and the page loads PointOrder.php with the key and that random
        // passed as check.
        tapRow(points, "030");
        PointAddViewActivity view = on(PointAddViewActivity.class, Phone.next());
        String random = server.lastParams("Run_PointAdd2.php").get("random");
        assertEquals("030", server.lastParams("Run_PointAdd2.php").get("code"));
        assertTrue(random, random.matches("[A-Za-z0-9]{20}"));
        WebView page = view.findViewById(R.id.point_1);
        assertEquals("https://api.app.example/api/4/PointOrder.php?key=" + key + "&check=" + random,
                shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void refusedOrderClosesItsPageAndAnUnreadableListOpensTheErrorScreen() {
        PointAddActivity points = openPoints().get();
        // An NG order makes PointAddViewActivity finish without loading any page or starting
        // another screen.
        server.replyOnce("Run_PointAdd2.php", 200, "{\"exe_result1\":\"NG\",\"app_data1\":\"0\"}");
        tapRow(points, "030");
        PointAddViewActivity view = on(PointAddViewActivity.class, Phone.next());
        assertTrue(view.isFinishing());
        assertNull(shadowOf((WebView) view.findViewById(R.id.point_1)).getLastLoadedUrl());
        assertNull(Phone.next());

        // A non-JSON point list makes the screen finish and open the error screen.
        server.replyOnce("Scene_PointAdd.php", 200, "<html>busy</html>");
        Phone.click(points, R.id.foot_addpt);
        assertTrue(on(PointAddActivity.class, Phone.next()).isFinishing());
        on(ErrorActivity.class, Phone.next());
    }
}
