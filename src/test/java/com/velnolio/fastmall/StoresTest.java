/*
 * Tests the store list and the store detail screens. For a mall without a map, openMall lands on
 * StoreList, and a tap opens StoreDetail. Started with a mallId extra, StoreList acts as a picker
 * that finishes with the tapped store's pointId. StoreDetail is found either by storeId and
 * floorId or by pointId alone. It loads the logo, hides the description and phone rows when they
 * are missing, and on a phone tap starts a call and logs it.
 */
package com.velnolio.fastmall;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.velnolio.fastmall.models.Point;
import com.velnolio.fastmall.start.Start;
import com.velnolio.fastmall.views.StoreDetail;
import com.velnolio.fastmall.views.list.StoreList;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StoresTest extends AppTestSupport {

    /**
     * The adapter's items are Points, and the cast fails if the adapter ever holds another type.
     */
    private static String names(StoreList list) {
        ListAdapter adapter = list.getListAdapter();
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((Point) adapter.getItem(i)).getStoreName());
        }
        return names.toString();
    }

    private StoreDetail detail(Intent intent) throws Exception {
        return Robolectric.buildActivity(StoreDetail.class, intent).setup().get();
    }

    @Test
    public void theStoreListOfAMallWithoutAMapOpensTheStoreDetail() throws Exception {
        StoreList list = (StoreList) openMall("Maple Plaza");
        // The list is filled asynchronously, so its size is waited for before the names are read.
        waitUntil(() -> list.getListAdapter().getCount() == 2);
        assertEquals("[Apple Pharmacy, Corner Bakery]", names(list));
        // Position 1 of the name-sorted list is Corner Bakery.
        list.getListView().performItemClick(null, 1, 1);
        Intent next = nextStarted(list);
        assertEquals(StoreDetail.class.getName(), next.getComponent().getClassName());
        // Start.screen yields the visible text one line per row. The "FastMall\n" line is removed
        // so that only the store's rows are compared.
        assertEquals("Corner Bakery\nLevel 1\nFresh bread every morning\nCall Store 5552222\n", Start.screen(detail(next)).replace("FastMall\n", ""));
    }

    @Test
    public void theStoreListAsAPickerReturnsThePointId() throws Exception {
        openMall("Harbor Point Mall");
        // The mallId extra turns StoreList into a picker. The mall is opened first so that its six
        // stores are available.
        StoreList list = Robolectric.buildActivity(StoreList.class, new Intent().putExtra("mallId", 1)).setup().get();
        waitUntil(() -> list.getListAdapter().getCount() == 6);
        assertEquals("[Book Corner, Music Hall, Shoe Gallery, Sport Shop, Tea House, Toy World]", names(list));
        // Position 5 is Toy World, whose point 211 is also the destination used in RouteTest.
        list.getListView().performItemClick(null, 5, 5);
        assertTrue(list.isFinishing());
        assertEquals(211, shadowOf(list).getResultIntent().getIntExtra("pointId", 0));
    }

    @Test
    public void theStoreDetailShowsTheStoreAndItsLogoAndCallsItsNumber() throws Exception {
        openMall("Harbor Point Mall");
        // storeId 1 on floorId 11 is Sport Shop on Level 1.
        StoreDetail detail = detail(new Intent().putExtra("storeId", 1).putExtra("floorId", 11));
        ImageView logo = detail.findViewById(R.id.store_logo);
        // The logo arrives asynchronously. A width of 64 pixels shows that the served image itself
        // was decoded, not a placeholder drawable.
        waitUntil(() -> logo.getDrawable() != null);
        assertEquals(64, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
        assertEquals("Sport Shop\nLevel 1\nShoes and gear for every sport\nCall Store 5551234\n", Start.screen(detail).replace("FastMall\n", ""));

        detail.findViewById(R.id.phone_container).performClick();
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5551234", call.getDataString());
        // pointid is logged as 0 because this detail was opened by storeId and floorId, without a
        // pointId extra.
        waitUntil(() -> backend.actions.toString().contains("call_to_store-0-storename:Sport Shop|storeid:1|pointid:0|floorid:11"));
    }

    @Test
    public void aStoreWithoutDescriptionOrPhoneHidesThoseRows() throws Exception {
        openMall("Harbor Point Mall");
        // Point 213 alone identifies Tea House on Level 2, which has neither a description nor a
        // phone. Both rows are GONE, and their text is absent from the screen.
        StoreDetail detail = detail(new Intent().putExtra("pointId", 213));
        assertEquals(View.GONE, detail.findViewById(R.id.description_container).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.phone_container).getVisibility());
        assertEquals("Tea House\nLevel 2\n", Start.screen(detail).replace("FastMall\n", ""));
    }
}
