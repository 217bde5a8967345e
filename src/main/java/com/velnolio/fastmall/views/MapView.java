/*
 * Shows one floor of a mall as a map and lets the user search stores, list restrooms, browse
 * nearby stores and follow a computed route between two points. Floor data is read from the local
 * database on a worker thread in initializeView, which then posts onInitializeViewFinish to the UI
 * thread to draw the background and icons. A route is computed on a worker thread by a shared
 * DijkstraMap and handed to pathFindingProcessResult, which reduces it to the steps walked by the
 * step bar. floorId, currentX/currentY, forceMovementBySearch, takeMeThereMode and
 * restroomsWereShown are shared by these paths, and changeLevel reloads the view after a caller
 * has set floorId. Accelerometer shakes and the options menu both lead into the same restroom,
 * scope, help and level actions.
 */
package com.velnolio.fastmall.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.velnolio.fastmall.R;
import com.velnolio.fastmall.database.DatabaseManager;
import com.velnolio.fastmall.database.SmartCursor;
import com.velnolio.fastmall.models.Point;
import com.velnolio.fastmall.utils.Tracking;
import com.velnolio.fastmall.utils.Trigonometry;
import com.velnolio.fastmall.utils.image.FloorImage;
import com.velnolio.fastmall.utils.pathfinding.DijkstraMap;
import com.velnolio.fastmall.views.dialogs.ProcessDialog;
import com.velnolio.fastmall.views.list.StoreList;
import com.velnolio.fastmall.views.map.GraphicObject;
import com.velnolio.fastmall.views.map.GraphicScope;
import com.velnolio.fastmall.views.map.GraphicStore;
import com.velnolio.fastmall.views.map.Map;
import com.velnolio.fastmall.views.map.PathFindingVerbose;
import com.velnolio.fastmall.views.map.PinInfoPopUp;
import com.velnolio.fastmall.views.map.TakeMeTherePanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Registers itself as the accelerometer listener so that shake gestures reach onSensorChanged
 * while the activity is resumed.
 */
public class MapView extends Activity implements SensorEventListener {
    /**
     * Passed to openOptionMenuOnDemand; onPrepareOptionsMenu shows menu group 0 for the default
     * type and group 1 for the store-selected type.
     */
    public static final int OPTION_MENU_TYPE_DEFAULT = 0;
    public static final int OPTION_MENU_TYPE_STORE_SELECTED = 1;
    /**
     * Tolerance in degrees used when a route is reduced: a middle point is dropped only while the
     * angle at it stays between 150 and 210, which the loop treats as a straight run.
     */
    private static final double PF_ANGLE_TOLERANCE = 30;
    /**
     * Request codes given to startActivityForResult and switched on in onActivityResult.
     */
    private static final int RESULT_FROM_TAKE_ME_THERE = 1;
    private static final int RESULT_FROM_STORE_LIST = 2;
    /**
     * Shake settings: a reading counts when the summed axes move by more than 10 within 500 ms of
     * the previous reading, and restrooms are shown on the fifth such reading, because the counter
     * must first exceed 3.
     */
    private static final int SHAKE_COUNT = 3;
    private static final float SHAKE_MILLS_DIFFERENCE = 500;
    private static final float SHAKE_SPEED_DIFFERENCE = 10;
    /**
     * Item ids for the options menu; onOptionsItemSelected treats every other id except
     * OPTION_MENU_CHANGE_LEVEL as a floor id from the level submenu.
     */
    private static int OPTION_MENU_CLEAR_PF = 1000;
    private static int OPTION_MENU_SHOW_RESTROOMS = 1001;
    private static int OPTION_MENU_MANAGE_SCOPE_MODE = 1002;
    private static int OPTION_MENU_CHANGE_LEVEL = 1003;
    private static int OPTION_MENU_SHOW_HELP = 1004;
    private static int OPTION_MENU_OPEN_TAKE_ME_THERE = 1005;
    private static int OPTION_MENU_SHOW_STORE_INFORMATION = 1006;
    /**
     * Keys into the bitmaps map. BITMAP_BACKGROUND is set per floor by initializeView, and the
     * other keys are decoded once in onCreate.
     */
    public static Integer BITMAP_BACKGROUND = 300;
    public static Integer BITMAP_ELEVATOR = 301;
    public static Integer BITMAP_ESCALATOR_UP_DOWN = 302;
    public static Integer BITMAP_ESCALATOR_UP = 306;
    public static Integer BITMAP_ESCALATOR_DOWN = 307;
    public static Integer BITMAP_STAIR = 303;
    public static Integer BITMAP_SCOPE = 304;
    public static Integer BITMAP_STORE = 305;
    public static Integer BITMAP_ENTRANCES = 308;
    public static Integer BITMAP_CINEMA = 309;
    public static Integer BITMAP_FOOD_COURT = 310;
    /**
     * Every map bitmap, keyed by the BITMAP_* values, including the current floor background;
     * getBitmap hands out entries to other views.
     */
    private HashMap<Integer, Bitmap> bitmaps = new HashMap<Integer, Bitmap>();
    /**
     * Guards showRestRooms so that it queries only once; hideRestRooms and onInitializeViewFinish
     * clear it so a later call reloads the restrooms.
     */
    private boolean restroomsWereShown = false;
    /**
     * Set once a route has been applied; it changes how onInitializeViewFinish centers the map and
     * whether the Exit Take Me There item is visible.
     */
    private boolean takeMeThereMode = false;
    /**
     * When true, onInitializeViewFinish starts one route with fixed endpoints right after loading
     * and then clears it.
     */
    private boolean hack = false;
    /**
     * Point ids of the current route's endpoints, read by the worker thread and reported to
     * Tracking after every attempt.
     */
    private int pathFindingSource;
    private int pathFindingDestination;
    /**
     * The reduced route the step bar walks through, indexed by currentDroidPosition.
     */
    private LinkedList<Point> pathFindingMovement;
    /**
     * One pin per entry of pathFindingMovement, in the same order.
     */
    private LinkedList<Point> pathFindingPins;
    /**
     * Step descriptions shown in the step bar, indexed by currentDroidPosition like
     * pathFindingMovement.
     */
    private LinkedList<String> pathFindingVerbose;
    /**
     * Full path written by the worker thread and read on the UI thread only after runOnUiThread
     * has posted pathFindingProcessResult.
     */
    private LinkedList<Point> pathFindingResult;
    private Map map;
    private LayoutInflater inflater;
    /**
     * Target for centerWithMovement after a floor loads outside route mode; initializeView
     * replaces it with the floor's first point only while forceMovementBySearch is true.
     */
    private int currentX;
    private int currentY;
    private DijkstraMap dijkstraMap;
    /**
     * Zero means no floor is loaded yet, and initializeView then picks a floor of the mall by
     * itself.
     */
    private int floorId;
    private int mallId;
    /**
     * Previous accelerometer reading and its time, compared with each new reading in
     * onSensorChanged.
     */
    private long lastMovementTime;
    private float lastX;
    private float lastY;
    private float lastZ;
    /**
     * Readings that passed the shake test, which do not have to be consecutive; reset after
     * restrooms are triggered.
     */
    private int shakeCounts;
    private SensorManager sensorManager;
    private View stepBar;
    private EditText searchField;
    /**
     * Backing list of the search results adapter; it is cleared and refilled in place, so
     * notifyDataSetChanged is needed after each change.
     */
    private ArrayList<Store> storeArrayList = new ArrayList<MapView.Store>();
    private StoreAdapter storeAdapter;
    private View helpWidget;
    private String floorName;
    private Button searchButton;
    /**
     * The search box's placeholder text taken from the layout, put back when the field loses focus
     * empty.
     */
    private String initialFieldText;
    /**
     * Read and then reset to the default by onPrepareOptionsMenu, so a type set by
     * openOptionMenuOnDemand applies only to the next opening of the menu.
     */
    private int optionMenuType = OPTION_MENU_TYPE_DEFAULT;
    /**
     * Set to false when a search moves to another floor, so that the reload keeps the found
     * store's coordinates in currentX/currentY instead of the floor's first point.
     */
    private boolean forceMovementBySearch = true;
    /**
     * Index of the route step the marker stands on, within pathFindingMovement and
     * pathFindingVerbose.
     */
    private int currentDroidPosition;
    /**
     * Container that the step bar and the help widget are added to.
     */
    private RelativeLayout parent = null;
    private ProcessDialog processDialog;
    /**
     * Posted to the UI thread at the end of initializeView; applies the loaded background, centers
     * the map, redraws the icons and restrooms, and dismisses the loading dialog.
     */
    private Runnable onInitializeViewFinish = new Runnable() {
        @Override
        public void run() {
            // The background is null while no floor image has been loaded; the error dialog's only
            // button closes the activity.
            if (bitmaps.get(BITMAP_BACKGROUND) != null) {
                map.setBackground(bitmaps.get(BITMAP_BACKGROUND));
                // In route mode the map jumps to the step the marker stands on, so a floor change
                // during a route keeps the current step in view.
                if (takeMeThereMode) {
                    Point p = pathFindingMovement.get(currentDroidPosition);
                    map.centerTo(p.getCoordX(), p.getCoordY());

                } else {
                    map.centerWithMovement(currentX, currentY);
                }


            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(MapView.this);
                builder.setMessage("An error occurred while downloading this mall, Please remove it from your recents malls and download it again. Thank you  for your patience")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                finish();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();

            }
            // Icons are rebuilt for the floor now in floorId; a failure is logged so the dialog is
            // still dismissed below.
            try {
                MapView.this.showGraphicalElements();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The flag is cleared first because showRestRooms does nothing while it is true; this
            // redraws the restrooms for the newly loaded floor.
            if (restroomsWereShown) {
                restroomsWereShown = false;
                try {
                    showRestRooms();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
            // Dismissed before the branch below can show the same dialog again for a route.
            processDialog.dismiss();
            // The route runs on a worker thread against the shared DijkstraMap, and its result is
            // handed back through pathFindingProcessResult like a route chosen in the panel.
            if (hack) {
                pathFindingSource = 137592;
                pathFindingDestination = 137613;
                processDialog.setMessage("calculating route");
                processDialog.show();
                new Thread(new Runnable() {
                    public void run() {

                        dijkstraMap.execute(pathFindingSource, pathFindingDestination, 0);
                        pathFindingResult = dijkstraMap.getPath(pathFindingDestination);
                        runOnUiThread(pathFindingProcessResult);
                    }
                }).start();
                hack = false;
            }

            Toast.makeText(MapView.this, "You are currently on Level " + floorName, Toast.LENGTH_LONG).show();
        }
    };
    /**
     * Runs on the UI thread after a route search. A null result shows an error dialog, and an
     * empty list changes nothing; both leave success false, and every outcome is tracked before
     * the dialog is dismissed.
     */
    private Runnable pathFindingProcessResult = new Runnable() {
        @Override
        public void run() {
            boolean success = false;
            if (pathFindingResult != null) {
                if (pathFindingResult.size() > 0) {
                    pathFindingMovement = new LinkedList<Point>();
                    pathFindingPins = new LinkedList<Point>();
                    Point previous = null;
                    Point origin = null;
                    // Reduces the full path to the points the step bar walks through. The first
                    // point is always kept, and the path's floor is loaded as the rendering floor.
                    // After that the loop slides a window of previous, origin and current over the
                    // path and keeps only the middle point where the route bends.
                    for (int i = 0; i < pathFindingResult.size(); i++) {
                        // Worked example: for a path A, B, C, D that runs straight through B and
                        // turns 90 degrees at C, B is dropped at i = 2 because its angle is 180,
                        // then C is kept at i = 3 along with the last point D, giving A, C, D.
                        Point current = pathFindingResult.get(i);
                        if (previous == null) {
                            pathFindingMovement.add(current);
                            map.centerTo(current.getCoordX(), current.getCoordY());
                            map.setAndroidGuy(current.getCoordX(), current.getCoordY());
                            previous = current;
                            // The floor change reloads the view on a worker thread while this loop
                            // goes on building the route.
                            if (current.getFloorId() != floorId) {
                                floorId = current.getFloorId();
                                changeLevel();
                            }

                        } else {
                            // The second point has no earlier pair to measure an angle with, so it
                            // only fills the window.
                            if (origin == null) {
                                origin = current;
                                // A two-point route ends here, so its destination is added now.
                                if (i == pathFindingResult.size() - 1) {
                                    pathFindingMovement.add(current);
                                }

                            } else {
                                double angle = Trigonometry.getAngleBetweenPoints(previous.getCoordX(), previous.getCoordY(), origin.getCoordX(), origin.getCoordY(), current.getCoordX(), current.getCoordY());
                                // The middle point is also kept when its point type is 10, and at
                                // the last index the window's middle point is kept whatever the
                                // angle.
                                if ((Math.abs(angle) < (180 - PF_ANGLE_TOLERANCE) || Math.abs(angle) > 180 + PF_ANGLE_TOLERANCE) || origin.getPointType() == 10 || i == pathFindingResult.size() - 1) {
                                    pathFindingMovement.add(origin);

                                    if (i == pathFindingResult.size() - 1) {
                                        pathFindingMovement.add(current);
                                    }

                                }
                                // The window slides forward one point whether or not the middle
                                // point was kept.
                                previous = origin;
                                origin = current;


                            }

                        }
                    }
                    // Finds a pin for every movement point. A point of type 7 is looked up by its
                    // own id; any other point takes the nearest type-7 point linked to it through
                    // point_x_point in either direction.
                    for (Point current : pathFindingMovement) {
                        String query = new String();
                        if (current.getPointType() != 7) {
                            // dist adds the coordinate gaps after taking absolute values; for
                            // non-negative coordinates, a point at (100, 50) and a neighbour at
                            // (130, 10) give 30 + 40 = 70.
                            query = "SELECT store_name, p.coord_x, p.coord_y,floor_id, point_id, abs( abs([x2]) - abs(p.coord_x))  + abs(abs([y2])-abs(p.coord_y)) as dist FROM points p WHERE (point_id IN (SELECT pb_id FROM point_x_point WHERE pa_id = [point_id]) OR point_id IN (SELECT pa_id FROM point_x_point WHERE pb_id = [point_id])) AND point_type = [point_type] ORDER BY dist ASC LIMIT 1;";
                            query = query.replace("[x2]", String.valueOf(current.getCoordX()));
                            query = query.replace("[y2]", String.valueOf(current.getCoordY()));
                            query = query.replace("[point_type]", String.valueOf(7));
                        } else {
                            query = "SELECT store_name, p.coord_x, p.coord_y ,floor_id, point_id FROM points p WHERE point_id  = [point_id] LIMIT 1;";
                        }
                        // Replaced after the branch because both query templates contain
                        // [point_id].
                        query = query.replace("[point_id]", String.valueOf(current.getPointId()));


                        SmartCursor c = DatabaseManager.getInstance().rawQuery(query);

                        // When no row matches, an empty Point is still added, so the pins stay
                        // aligned index for index with pathFindingMovement.
                        Point p = new Point();
                        if (c.moveToFirst()) {
                            // The store name is also copied onto the movement point itself before
                            // the step texts are built from those points below.
                            current.setStoreName(c.getString(0));
                            p.setStoreName(c.getString(0));
                            p.setCoordX(c.getInt(1));
                            p.setCoordY(c.getInt(2));
                            p.setFloorId(c.getIntFromString(3));
                            p.setPointId(c.getIntFromString(4));
                        }
                        c.close();
                        pathFindingPins.add(p);

                    }

                    // The step bar reads this list with currentDroidPosition, so it needs an entry
                    // for each movement point.
                    pathFindingVerbose = new PathFindingVerbose(pathFindingMovement).getVerbose();


                    // floorId may have been changed by the loop above, so the rendering floor is
                    // set again here after the full path is handed to the map.
                    map.setLinkedPath(pathFindingResult);
                    map.setRenderingFloor(floorId);
                    map.addStoresForTakeMeThere(pathFindingPins);
                    takeMeThereMode = true;
                    // Every new route starts its step bar at the first movement point.
                    currentDroidPosition = 0;
                    MapView.this.addPathFindingStepBar();
                    MapView.this.removeHelpWidget();
                    success = true;


                }
            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(MapView.this);
                builder.setMessage("FastMall could not calculate that route, please try a different search")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();

                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();


            }
            // Recorded for both successful and failed attempts.
            Tracking.getInstance().trackTMT(mallId, pathFindingSource, pathFindingDestination, success);
            processDialog.dismiss();
        }
    };

    /**
     * Starts the floor load on a worker thread before the layout exists. map and processDialog are
     * created first because initializeView and its UI callback use both.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        mallId = i.getIntExtra("mallId", 1562);
        map = new Map(this);
        processDialog = new ProcessDialog(this, "Initializing map");
        processDialog.show();
        Tracking.getInstance().trackMallOpen(mallId);
        new Thread(new Runnable() {
            public void run() {
                try {
                    initializeView();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();


        // The first accelerometer in the list is used here and again in onResume.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        List<Sensor> list = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, list.get(0), SensorManager.SENSOR_DELAY_UI);
        // Icon bitmaps are decoded once on the UI thread; only the floor background is reloaded on
        // each level change.
        bitmaps.put(BITMAP_ELEVATOR, BitmapFactory.decodeResource(this.getResources(), R.drawable.elevator_up_down_1));
        bitmaps.put(BITMAP_ESCALATOR_UP_DOWN, BitmapFactory.decodeResource(this.getResources(), R.drawable.escalator_up_down_1));
        bitmaps.put(BITMAP_ESCALATOR_UP, BitmapFactory.decodeResource(this.getResources(), R.drawable.escalator_up_1));
        bitmaps.put(BITMAP_ESCALATOR_DOWN, BitmapFactory.decodeResource(this.getResources(), R.drawable.escalator_down_1));
        bitmaps.put(BITMAP_STAIR, BitmapFactory.decodeResource(this.getResources(), R.drawable.stairs_up_0));
        bitmaps.put(BITMAP_SCOPE, BitmapFactory.decodeResource(this.getResources(), R.drawable.pin_blue_header));
        bitmaps.put(BITMAP_STORE, BitmapFactory.decodeResource(this.getResources(), R.drawable.store_pin));
        bitmaps.put(BITMAP_ENTRANCES, BitmapFactory.decodeResource(this.getResources(), R.drawable.entrance_0));
        bitmaps.put(BITMAP_CINEMA, BitmapFactory.decodeResource(this.getResources(), R.drawable.popcorn0));
        bitmaps.put(BITMAP_FOOD_COURT, BitmapFactory.decodeResource(this.getResources(), R.drawable.burger_0));
        // The map is the content view, and the layouts below are added over it; the step bar and
        // help widget are later placed in R.id.map_container from these layouts.
        setContentView(map);
        inflater = getLayoutInflater();

        parent = (RelativeLayout) inflater.inflate(R.layout.map_view, null);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        addContentView(parent, rlp);

        View view = inflater.inflate(R.layout.map_view_search_box, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        addContentView(view, lp);
        // The adapter wraps storeArrayList itself, which searchStore and the click handler clear
        // and refill.
        storeAdapter = new StoreAdapter(this, R.layout.map_view_search_result_row, storeArrayList);
        ListView storeList = (ListView) findViewById(android.R.id.list);
        searchField = (EditText) findViewById(R.id.search_box);
        // Read before any listener can change the text, so it holds the layout's placeholder.
        initialFieldText = searchField.getText().toString();
        searchButton = (Button) findViewById(R.id.stores_list_book);
        storeList.setAdapter(storeAdapter);
        // A picked result becomes a store pin. A store on another floor sets floorId and
        // currentX/currentY, turns forceMovementBySearch off and reloads, so the new floor opens
        // on the store.
        storeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Store store = storeArrayList.get(position);
                GraphicStore s = new GraphicStore(store.getPointId(), store.getStoreName(), bitmaps.get(BITMAP_STORE));
                s.setFloorId(store.getFloorId());
                s.getGraphic().getCoordinates().setX(store.getCoordX());
                s.getGraphic().getCoordinates().setY(store.getCoordY());
                forceMovementBySearch = true;
                if (floorId != store.getFloorId()) {
                    floorId = store.getFloorId();
                    currentX = store.getCoordX();
                    currentY = store.getCoordY();
                    forceMovementBySearch = false;
                    changeLevel();

                }
                map.addStoreFromSearch(s, forceMovementBySearch);
                openOptionMenuOnDemand(OPTION_MENU_TYPE_STORE_SELECTED);
                // The result list is emptied and the field shows the chosen name, which is no
                // longer equal to the placeholder.
                storeArrayList.clear();
                storeAdapter.notifyDataSetChanged();
                searchField.setText(store.getStoreName());
                Tracking.getInstance().trackStoreSearch(mallId, store.getPointId(), store.getFloorId(), store.getStoreName());
            }
        });
        searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean onFocus) {
                // The placeholder is cleared on focus only if it is still the exact placeholder
                // text, and put back on blur only if the field is empty.
                if (onFocus) {
                    if (searchField.getText().toString().equals(initialFieldText)) {
                        searchField.setText("");
                    }
                } else {
                    if (searchField.getText().toString().equals("")) {
                        searchField.setText(initialFieldText);
                    }
                }

            }
        });
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int keyCode, KeyEvent keyEvent) {
                // keyEvent is null for IME actions that are not triggered by a key
                if (keyCode == EditorInfo.IME_ACTION_SEARCH || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    try {
                        searchStore(searchField.getText().toString());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                }
                // Returns true for every editor action, so the field consumes all of them,
                // including ones that do not search.
                return true;
            }
        });

        // The button takes the initial focus so the search field's focus listener does not clear
        // the placeholder at startup.
        searchButton.setFocusable(true);
        searchButton.setFocusableInTouchMode(true);
        searchButton.requestFocus();
        // Opens the store list with a dialog theme; the pointId it returns is handled under
        // RESULT_FROM_STORE_LIST.
        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MapView.this, StoreList.class);
                intent.putExtra("themeId", android.R.style.Theme_Dialog);
                intent.putExtra("mallId", mallId);
                startActivityForResult(intent, RESULT_FROM_STORE_LIST);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

            }
        });
        addHelpWidget();


        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

    }

    public void drawPopup(String text, int x, int y) {

    }

    /**
     * Loads every type-7 point of the mall with its floor level and filters the rows by a
     * case-insensitive prefix match on the name. For example, "ca" matches "Cafe" and lists it as
     * "Cafe Level 2". Blank input leaves the list empty, and the adapter is notified either way.
     */
    private void searchStore(String storeName) throws Exception {
        storeArrayList.clear();
        if (!storeName.trim().equals("")) {
            DatabaseManager db = DatabaseManager.getInstance();
            String sql = "SELECT p.point_id, p.store_name,f.level, p.coord_x, p.coord_y, f.id FROM points p, floors f WHERE point_type = 7 AND f.mall_id = " + mallId + " AND f.id = p.floor_id";
            SmartCursor c = db.rawQuery(sql);
            if (c.moveToFirst()) {
                do {

                    String name = c.getString(1);
                    if (name.toLowerCase().startsWith(storeName.toLowerCase())) {
                        // name is the display label with the level appended; the bare store name
                        // is kept separately in storeName.
                        name = name + " Level " + c.getString(2);
                        Store s = new Store();
                        s.setPointId(c.getIntFromString(0));
                        s.setStoreName(c.getString(1));
                        s.setName(name);
                        s.setFloorId(c.getIntFromString(5));
                        s.setCoordX(c.getIntFromString(3));
                        s.setCoordY(c.getIntFromString(4));
                        storeArrayList.add(s);
                    }
                }
                while (c.moveToNext());

            }
            c.close();
        }
        storeAdapter.notifyDataSetChanged();

    }

    /**
     * Asks the runtime to run pending finalizers and a garbage collection each time the activity
     * stops; the runtime may defer both.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Runtime.getRuntime().runFinalization();
        System.gc();
    }

    /**
     * Runs on a worker thread from onCreate and changeLevel. It reads the floor image name, level
     * name and a point of the floor, stores the background bitmap, builds the DijkstraMap once,
     * and posts onInitializeViewFinish. With floorId at 0 the query takes the first row for any
     * floor of the mall, and it has no ORDER BY, so the floor picked is left to the database.
     */
    public void initializeView() throws Exception {
        String query;

        if (floorId == 0) {

            query = "SELECT " +
                    "f.map, p.coord_x, p.coord_y, f.id, f.level " +
                    "FROM " +
                    "floors f, points p " +
                    "WHERE " +
                    "p.floor_id = f.id " +
                    "AND f.mall_id = " + (mallId) + " LIMIT 1";
        } else {
            // The join returns one row per point of the floor, and only the first row is read
            // below.
            query = "SELECT " +
                    "f.map, p.coord_x, p.coord_y, f.id, f.level " +
                    "FROM " +
                    "floors f, points p " +
                    "WHERE " +
                    "p.floor_id = f.id " +
                    "AND f.mall_id = " + (mallId) + " AND f.id = " + floorId;


        }

        DatabaseManager db = DatabaseManager.getInstance();
        SmartCursor c = db.rawQuery(query);
        String mapName = null;
        // A floor without points yields no joined row, so mapName stays null and no background is
        // stored.
        if (c.moveToFirst()) {
            mapName = c.getString(0);
            if (forceMovementBySearch) {
                currentX = c.getIntFromString(1);
                currentY = c.getIntFromString(2);
            }
            // floorId is written from the row, which fixes the floor that was picked when it
            // started at 0.
            floorId = c.getIntFromString(3);
            floorName = c.getString(4);
        }
        c.close();
        if (mapName != null) {
            FloorImage floorImage = new FloorImage();
            // Stored under the same key on each load, replacing the previous floor's background.
            bitmaps.put(BITMAP_BACKGROUND, floorImage.getLocalBitmap(mapName));
            map.setRenderingFloor(floorId);

        }

        // Built on the first load only and reused for every later route.
        if (dijkstraMap == null) {
            dijkstraMap = new DijkstraMap(mallId);
        }

        // Anything drawn from the loaded data happens in the posted runnable, since this method
        // runs off the UI thread.
        runOnUiThread(onInitializeViewFinish);

    }

    /**
     * Loads every point of type 5 or 13 on the current floor, sorted by dist to the map's current
     * real position, hands them all to the map, and centers on the nearest one. For example, from
     * (0, 0), a point at (10, 5) with dist 15 comes before one at (3, 20) with dist 23. It runs
     * once until the flag is cleared.
     */
    public void showRestRooms() throws Exception {
        if (!restroomsWereShown) {
            restroomsWereShown = true;
            int x = map.getRealX();
            int y = map.getRealY();

            String query = "SELECT p.coord_x, p.coord_y, store_name, point_id,point_type, abs( abs([x2]) - abs(p.coord_x))  + abs(abs([y2])-abs(p.coord_y)) as dist FROM points p WHERE p.floor_id = " + floorId + " AND (p.point_type = 5 OR p.point_type=13) ORDER BY dist ASC";
            query = query.replace("[x2]", String.valueOf(x));
            query = query.replace("[y2]", String.valueOf(y));
            SmartCursor c = DatabaseManager.getInstance().rawQuery(query);
            ArrayList<Point> points = new ArrayList<Point>();
            Point first = null;
            if (c.moveToFirst()) {
                do {
                    Point p = new Point();
                    p.setCoordX(c.getIntFromString(0));
                    p.setCoordY(c.getIntFromString(1));
                    p.setStoreName(c.getString(2));
                    p.setPointId(c.getIntFromString(3));
                    p.setFloorId(floorId);
                    p.setPointType(c.getIntFromString(4));
                    points.add(p);
                    if (first == null) {
                        first = p;
                    }
                }
                while (c.moveToNext());
            }
            c.close();
            map.setRestrooms(points);
            // With no matching points the map gets an empty list and does not move.
            if (first != null) {
                map.centerWithMovement(first.getCoordX(), first.getCoordY());
            }
        }

    }

    /**
     * Clears the flag only, so the next showRestRooms call queries again.
     */
    public void hideRestRooms() {
        restroomsWereShown = false;
    }

    /**
     * Clears the map's icon list and refills it for the floor in floorId, one icon kind after
     * another, then turns icon drawing on; changeLevel turns it off during reloads.
     */
    public void showGraphicalElements() throws Exception {
        map.getGraphics().clear();

        showEscalators();
        showElevators();
        showStairs();
        showEntrances();
        showCinemas();
        showFoodCourt();

        map.setShowGraphicalElements(true);

    }

    /**
     * Adds one icon per point of the given type on the current floor, each built from the shared
     * bitmap stored under graphicType.
     */
    private void showGraphic(int graphicType, int graphicTypeID) throws Exception {
        String query = "SELECT p.coord_x, p.coord_y FROM points p WHERE p.floor_id = " + floorId + " AND p.point_type = " + graphicTypeID;
        SmartCursor c = DatabaseManager.getInstance().rawQuery(query);
        if (c.moveToFirst()) {
            do {
                GraphicObject graphic = new GraphicObject(bitmaps.get(graphicType));
                graphic.getCoordinates().setX(c.getIntFromString(0));
                graphic.getCoordinates().setY(c.getIntFromString(1));
                map.getGraphics().add(graphic);
            }
            while (c.moveToNext());
        }
        c.close();


    }

    /**
     * Each of these passes a bitmap key and the point type whose points get that icon.
     */
    public void showFoodCourt() throws Exception {
        showGraphic(BITMAP_FOOD_COURT, 14);
    }

    public void showCinemas() throws Exception {
        showGraphic(BITMAP_CINEMA, 12);

    }

    public void showEntrances() throws Exception {
        showGraphic(BITMAP_ENTRANCES, 2);
    }

    public void showElevators() throws Exception {
        showGraphic(BITMAP_ELEVATOR, 3);
    }

    public void showStairs() throws Exception {
        showGraphic(BITMAP_STAIR, 6);
    }

    /**
     * Escalator points come in three types, each with its own bitmap; a row of another type gets
     * no bitmap and is skipped.
     */
    public void showEscalators() throws Exception {
        String query = "SELECT p.coord_x, p.coord_y, point_type FROM points p WHERE p.floor_id = " + floorId + " AND (p.point_type=9 OR p.point_type=8 OR p.point_type=4)";
        SmartCursor c = DatabaseManager.getInstance().rawQuery(query);
        if (c.moveToFirst()) {
            do {
                Bitmap bitmap = null;
                int pointType = c.getIntFromString(2);
                if (pointType == 4) {
                    bitmap = bitmaps.get(BITMAP_ESCALATOR_UP_DOWN);
                } else if (pointType == 8) {
                    bitmap = bitmaps.get(BITMAP_ESCALATOR_UP);
                } else if (pointType == 9) {
                    bitmap = bitmaps.get(BITMAP_ESCALATOR_DOWN);
                }
                if (bitmap != null) {
                    GraphicObject graphic = new GraphicObject(bitmap);
                    graphic.getCoordinates().setX(c.getIntFromString(0));
                    graphic.getCoordinates().setY(c.getIntFromString(1));
                    map.getGraphics().add(graphic);
                }

            }
            while (c.moveToNext());
        }
        c.close();


    }

    /**
     * Returns an open cursor, which the caller must close, over type-7 points on the current floor
     * closer than distance, nearest first. Its columns are store_id, point_id, x, y, name, logo
     * and dist, in that order.
     */
    private SmartCursor getNearStores(int x, int y, int distance, int limit) throws Exception {
        String query = "select store_id, point_id, p.coord_x, p.coord_y, store_name, store_logo, abs( abs([x2]) - abs(p.coord_x))  + abs(abs([y2])-abs(p.coord_y)) as dist FROM points p WHERE  dist < [max_distance] AND point_type = 7 and floor_id =  " + floorId + " ORDER BY dist ASC LIMIT [limit]";
        query = query.replace("[x2]", String.valueOf(x));
        query = query.replace("[y2]", String.valueOf(y));
        query = query.replace("[max_distance]", String.valueOf(distance));
        query = query.replace("[limit]", String.valueOf(limit));


        return DatabaseManager.getInstance().rawQuery(query);

    }

    /**
     * Builds up to 3 store pins keyed by store_id (column 0) without adding them to the map.
     */
    public ArrayList<GraphicStore> showNearStores(int x, int y, int maxDistance) throws Exception {
        SmartCursor c = getNearStores(x, y, maxDistance, 3);
        ArrayList<GraphicStore> list = new ArrayList<GraphicStore>();

        if (c.moveToFirst()) {
            do {
                GraphicStore s = new GraphicStore(c.getIntFromString(0), c.getString(4), bitmaps.get(BITMAP_STORE));
                s.getGraphic().getCoordinates().setX(c.getIntFromString(2));
                s.getGraphic().getCoordinates().setY(c.getIntFromString(3));
                list.add(s);
            }
            while (c.moveToNext());
        }
        c.close();
        return list;
    }

    /**
     * Builds up to 10 scope pins keyed by point_id (column 1), passing the dist column and placing
     * each popup on its pin's coordinates.
     */
    public ArrayList<GraphicScope> showNearScopes(int x, int y, int maxDistance) throws Exception {
        SmartCursor c = getNearStores(x, y, maxDistance, 10);
        ArrayList<GraphicScope> list = new ArrayList<GraphicScope>();

        if (c.moveToFirst()) {
            do {
                GraphicScope s = new GraphicScope(c.getIntFromString(1), c.getString(4), bitmaps.get(BITMAP_SCOPE), c.getInt(6));
                s.getGraphic().getCoordinates().setX(c.getInt(2));
                s.getGraphic().getCoordinates().setY(c.getInt(3));
                s.createPopUp(PinInfoPopUp.TYPE_NO_SHADOW_SMALL);
                s.getPopup().getCoordinates().setX(s.getGraphic().getCoordinates().getX());
                s.getPopup().getCoordinates().setY(s.getGraphic().getCoordinates().getY());
                list.add(s);
            }
            while (c.moveToNext());
        }
        c.close();
        return list;
    }

    /**
     * The type is read and reset by onPrepareOptionsMenu, so it shapes only the menu opened here.
     */
    public void openOptionMenuOnDemand(int menuType) {
        optionMenuType = menuType;
        openOptionsMenu();
    }

    /**
     * Any active route is removed before the panel opens; the panel's origin and destination come
     * back through onActivityResult.
     */
    public void showTakeMeTherePanel(int origin) {
        if (takeMeThereMode) {
            removeTakeMeThereElements();
        }

        Intent intent = new Intent();
        intent.setClass(this, TakeMeTherePanel.class);
        intent.putExtra("mallId", mallId);
        intent.putExtra("origin", origin);
        startActivityForResult(intent, RESULT_FROM_TAKE_ME_THERE);
    }

    /**
     * Returns null for an unknown key, and for BITMAP_BACKGROUND before a floor has loaded.
     */
    public Bitmap getBitmap(Integer index) {
        return bitmaps.get(index);
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        switch (requestCode) {

            // Origin and destination point ids and the chosen path default to 0 when missing; the
            // route search runs on a worker thread and reports back through
            // pathFindingProcessResult.
            case RESULT_FROM_TAKE_ME_THERE:
                if (resultCode == RESULT_OK) {
                    pathFindingSource = data.getIntExtra("origin", 0);
                    pathFindingDestination = data.getIntExtra("destination", 0);
                    final int chosenPath = data.getIntExtra("chosenPath", 0);
                    processDialog.setMessage("calculating route");
                    processDialog.show();
                    new Thread(new Runnable() {
                        public void run() {
                            dijkstraMap.execute(pathFindingSource, pathFindingDestination, chosenPath);
                            pathFindingResult = dijkstraMap.getPath(pathFindingDestination);
                            runOnUiThread(pathFindingProcessResult);
                        }
                    }).start();
                }
                break;
            case RESULT_FROM_STORE_LIST:
                // Looks up the returned point as a type-7 point of this mall and, if it exists,
                // shows it the same way as a picked search result; when no row matches, nothing
                // changes.
                if (resultCode == RESULT_OK) {
                    int pointId = data.getIntExtra("pointId", 0);
                    String sql = new String();
                    try {
                        sql = "SELECT p.point_id, p.store_name,f.level, p.coord_x, p.coord_y, f.id FROM points p, floors f WHERE point_type = 7 AND f.mall_id = " + mallId + " AND f.id = p.floor_id AND point_id = " + pointId;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    SmartCursor c = DatabaseManager.getInstance().rawQuery(sql);
                    if (c.moveToFirst()) {
                        Store store = new Store();
                        store.setPointId(c.getIntFromString(0));
                        store.setStoreName(c.getString(1));
                        store.setFloorId(c.getIntFromString(5));
                        store.setCoordX(c.getIntFromString(3));
                        store.setCoordY(c.getIntFromString(4));


                        GraphicStore s = new GraphicStore(store.getPointId(), store.getStoreName(), bitmaps.get(BITMAP_STORE));
                        s.setFloorId(store.getFloorId());
                        s.getGraphic().getCoordinates().setX(store.getCoordX());
                        s.getGraphic().getCoordinates().setY(store.getCoordY());
                        forceMovementBySearch = true;
                        if (floorId != store.getFloorId()) {
                            floorId = store.getFloorId();
                            currentX = store.getCoordX();
                            currentY = store.getCoordY();
                            forceMovementBySearch = false;
                            changeLevel();

                        }
                        map.addStoreFromSearch(s, forceMovementBySearch);
                        searchField.setText(store.getStoreName());
                        openOptionMenuOnDemand(OPTION_MENU_TYPE_STORE_SELECTED);
                        Tracking.getInstance().trackStoreSearch(mallId, store.getPointId(), store.getFloorId(), store.getStoreName());

                    }
                    c.close();


                }
                break;

        }
    }

    /**
     * Creates the step bar on first use and wires its buttons; later calls only refresh the text
     * for currentDroidPosition and show the bar again.
     */
    public void addPathFindingStepBar() {
        if (stepBar == null) {
            parent = (RelativeLayout) findViewById(R.id.map_container);
            inflater = getLayoutInflater();
            stepBar = inflater.inflate(R.layout.map_view_step_bar, null);
            RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            parent.addView(stepBar, rp);

            Button previous = (Button) stepBar.findViewById(R.id.previous);
            Button next = (Button) stepBar.findViewById(R.id.next);
            final TextView description = (TextView) stepBar.findViewById(R.id.step_verbose);
            description.setText(pathFindingVerbose.get(currentDroidPosition));
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A step is taken only once the marker has reached the current point, so taps
                    // during a move are ignored.
                    Point p = pathFindingMovement.get(currentDroidPosition);
                    if (map.isAndroidGuyInPosition(p.getCoordX(), p.getCoordY())) {
                        // At the last step the index stays put and the map re-centers on the same
                        // point.
                        if (currentDroidPosition < (pathFindingMovement.size() - 1)) {
                            currentDroidPosition += 1;
                        }

                        Point p1 = pathFindingMovement.get(currentDroidPosition);
                        // Crossing to a step on another floor reloads that level before moving
                        // there.
                        if (p1.getFloorId() != floorId) {
                            floorId = p1.getFloorId();
                            changeLevel();
                        }
                        map.centerWithMovement(p1.getCoordX(), p1.getCoordY());
                        description.setText(pathFindingVerbose.get(currentDroidPosition));
                    }


                }

            });

            previous.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Point p = pathFindingMovement.get(currentDroidPosition);
                    if (map.isAndroidGuyInPosition(p.getCoordX(), p.getCoordY())) {
                        // At the first step the index stays at 0.
                        if (currentDroidPosition > 0) {
                            currentDroidPosition -= 1;
                        }

                        Point p1 = pathFindingMovement.get(currentDroidPosition);
                        if (p1.getFloorId() != floorId) {
                            floorId = p1.getFloorId();
                            changeLevel();
                        }
                        map.centerWithMovement(p1.getCoordX(), p1.getCoordY());
                        description.setText(pathFindingVerbose.get(currentDroidPosition));

                    }
                }

            });
        } else {
            TextView description = (TextView) stepBar.findViewById(R.id.step_verbose);

            description.setText(pathFindingVerbose.get(currentDroidPosition));
            stepBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates the help widget on first use and shows it again on later calls. Tapping the text or
     * the icon moves to the next of the ten messages; the current one is found by matching the
     * displayed text, and the last one wraps to the first (index 9 + 1 = 10 becomes 0).
     */
    public void addHelpWidget() {
        if (helpWidget == null) {
            parent = (RelativeLayout) findViewById(R.id.map_container);
            inflater = getLayoutInflater();
            helpWidget = inflater.inflate(R.layout.help_widget, null);
            RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            parent.addView(helpWidget, rp);
            final ArrayList<String> messages = new ArrayList<String>();
            messages.add("Tap on this box or on the little yellow android for more information");
            messages.add("You can close this Help by clicking on the MENU and then HIDE HELP");
            messages.add("Use the SEARCH bar on the top of any screen to find stores");
            messages.add("Use the MENU button to open options related to this screen");
            messages.add("Use the SCOPE MODE to identify easily stores around your current location");
            messages.add("Using Take Me There you can find the best route between two stores");
            messages.add("Using Take Me There you can also find the Restroom near you");
            messages.add("To open Take Me There Panel you can SEARCH for any store");
            messages.add("Another way to open Take Me There Panel is clicking in the pin over the map");
            messages.add("You can shake your phone and find the nearest restooms!!");
            final TextView message = (TextView) helpWidget.findViewById(R.id.message);
            message.setText(messages.get(0));
            message.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int index = messages.indexOf(message.getText().toString());
                    index += 1;
                    if (index >= messages.size()) {
                        index = 0;
                    }
                    message.setText(messages.get(index));
                }
            });
            ImageView icon = (ImageView) helpWidget.findViewById(R.id.icon);
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int index = messages.indexOf(message.getText().toString());
                    index += 1;
                    if (index >= messages.size()) {
                        index = 0;
                    }
                    message.setText(messages.get(index));
                }
            });
        } else {
            helpWidget.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Hides the widget but keeps it for reuse by addHelpWidget.
     */
    public void removeHelpWidget() {
        helpWidget.setVisibility(View.GONE);
    }

    public boolean isHelpWidgetVisible() {
        return helpWidget != null && helpWidget.getVisibility() == View.VISIBLE;
    }

    /**
     * Each removal step can throw, for example when no step bar exists yet; the error is logged
     * and route mode is still switched off.
     */
    public void removeTakeMeThereElements() {
        try {
            map.removeAndroidGuy();
            map.getPath().clear();
            stepBar.setVisibility(View.GONE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        takeMeThereMode = false;
    }

    /**
     * Callers set floorId first. Icons are hidden and the rendering floor is set immediately, and
     * onInitializeViewFinish dismisses the dialog shown here once the worker thread's reload ends.
     */
    public void changeLevel() {

        processDialog.setMessage("Loading new map");
        processDialog.show();
        map.setShowGraphicalElements(false);
        map.setRenderingFloor(floorId);
        new Thread(new Runnable() {
            public void run() {
                try {
                    initializeView();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();


    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Group 0 holds the general items and group 1 the items for a picked store; only one group
        // is visible at a time.
        menu.setGroupVisible(0, optionMenuType == OPTION_MENU_TYPE_DEFAULT);
        menu.setGroupVisible(1, optionMenuType == OPTION_MENU_TYPE_STORE_SELECTED);


        if (optionMenuType == OPTION_MENU_TYPE_DEFAULT) {
            // Titles and visibility follow the current state each time the menu opens: route mode,
            // scope mode and whether the help widget is showing.
            MenuItem item = menu.findItem(OPTION_MENU_CLEAR_PF);
            if (!takeMeThereMode) {
                item.setVisible(false);
            } else {
                item.setVisible(true);
            }
            item = menu.findItem(OPTION_MENU_MANAGE_SCOPE_MODE);
            if (map.isScopeModeEnabled()) {
                item.setTitle("Exit Scope Mode");
            } else {
                item.setTitle("Enter Scope Mode");
            }
            item = menu.findItem(OPTION_MENU_SHOW_HELP);
            if (isHelpWidgetVisible()) {
                item.setTitle("Hide Help");
            } else {
                item.setTitle("Show Help");
            }

        }
        optionMenuType = OPTION_MENU_TYPE_DEFAULT;
        return true;
    }

    /**
     * Items are added as submenus in group 0 or 1. The level submenu gets one item per floor of
     * the mall, using the floor id as the item id, which the fallback branch of
     * onOptionsItemSelected relies on.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.addSubMenu(1, OPTION_MENU_OPEN_TAKE_ME_THERE, 0, "Take Me There");
        menu.addSubMenu(1, OPTION_MENU_SHOW_STORE_INFORMATION, 0, "Show Store Information");
        menu.addSubMenu(0, OPTION_MENU_CLEAR_PF, 0, "Exit Take Me There");
        menu.addSubMenu(0, OPTION_MENU_SHOW_RESTROOMS, 0, "Show Restrooms");
        menu.addSubMenu(0, OPTION_MENU_MANAGE_SCOPE_MODE, 0, "Enter Scope Mode");
        menu.addSubMenu(0, OPTION_MENU_SHOW_HELP, 0, "Show Help Options");
        SubMenu subMenu = menu.addSubMenu(0, OPTION_MENU_CHANGE_LEVEL, 0, "Change level");
        String query = "SELECT id, level FROM floors WHERE mall_id = " + mallId;
        SmartCursor c = DatabaseManager.getInstance().rawQuery(query);
        if (c.moveToFirst()) {
            do {
                subMenu.add(0, c.getIntFromString(0), 0, "Level " + c.getString(1));
            }
            while (c.moveToNext());

        }
        c.close();
        return true;
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        // The legacy options panel is built and shown again only once its menu is invalidated.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == OPTION_MENU_CLEAR_PF) {
            removeTakeMeThereElements();
        } else if (id == OPTION_MENU_SHOW_RESTROOMS) {
            try {
                showRestRooms();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (id == OPTION_MENU_MANAGE_SCOPE_MODE) {
            try {
                map.setScopeMode(!map.isScopeModeEnabled());
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } else if (id == OPTION_MENU_SHOW_HELP) {
            if (isHelpWidgetVisible()) {
                removeHelpWidget();
            } else {
                addHelpWidget();
            }

        } else if (id == OPTION_MENU_OPEN_TAKE_ME_THERE) {
            // The point last clicked on the map becomes the route origin, and the same id is used
            // for store details below.
            showTakeMeTherePanel(map.getClickedPointId());

        } else if (id == OPTION_MENU_SHOW_STORE_INFORMATION) {
            Intent intent = new Intent(this, StoreDetail.class);
            intent.putExtra("pointId", map.getClickedPointId());
            startActivity(intent);

        } else if (id != OPTION_MENU_CHANGE_LEVEL) {
            // The Change level header only opens its submenu. Every other id not matched above is
            // taken as a floor id from that submenu, so floor ids must stay clear of the
            // OPTION_MENU_* values. Choosing the current floor does nothing.
            if (item.getItemId() != floorId) {
                // An active route is cleared before the new level loads.
                floorId = item.getItemId();

                if (takeMeThereMode) {
                    removeTakeMeThereElements();
                }
                changeLevel();
            }
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listens again after onPause; a listener that is already registered is not added twice.
        sensorManager.registerListener(this, sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0), SensorManager.SENSOR_DELAY_UI);
    }

    /**
     * Stops sensor events while paused; onResume registers again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * speed is the change in the sum of the three axes between two readings. For example, going
     * from (0, 9.8, 0) to (5, 15, 2) raises the sum from 9.8 to 22, giving 12.2, which passes the
     * threshold of 10 if the readings are under 500 ms apart.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            long curTime = System.currentTimeMillis();
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            float speed = Math.abs(x + y + z - lastX - lastY - lastZ);
            long difference = curTime - lastMovementTime;

            if (speed > SHAKE_SPEED_DIFFERENCE && difference < SHAKE_MILLS_DIFFERENCE) {
                // After a trigger the counter restarts at 0, and restrooms already shown are not
                // reloaded.
                if (shakeCounts > SHAKE_COUNT) {
                    if (!restroomsWereShown) {
                        try {
                            showRestRooms();
                            Tracking.getInstance().trackShakeForRestrooms(mallId);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    shakeCounts = 0;
                } else {
                    shakeCounts++;
                }
            }
            // The previous reading is updated on every event, whether it counted toward a shake or
            // not.
            lastX = x;
            lastY = y;
            lastZ = z;
            lastMovementTime = curTime;


        }

    }

    /**
     * Renders search results into rows of the given layout, reusing convertView when one is
     * supplied, and reads its items from the same list the activity fills.
     */
    public class StoreAdapter extends ArrayAdapter<Store> {
        private ArrayList<Store> items;
        private int textViewResourceId;


        public StoreAdapter(Context context, int textViewResourceId, ArrayList<Store> items) {
            super(context, textViewResourceId, items);
            this.items = items;
            this.textViewResourceId = textViewResourceId;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(textViewResourceId, null);
            }
            Store o = items.get(position);
            if (o != null) {
                // Each row's view id is set to its store's point id, and the row shows the label
                // with the level rather than the bare name.
                v.setId(o.getPointId());
                TextView bt = (TextView) v.findViewById(R.id.name);

                if (bt != null) {
                    bt.setText(o.getName());
                }

            }
            return v;
        }

    }

    /**
     * Holds one search result: name is the label shown in the list, while storeName, the
     * coordinates, floorId and pointId are used to place the pin.
     */
    public class Store {

        private int coordX;
        private int coordY;
        private String name;
        private int pointId;
        private int floorId;
        private String storeName;

        public void setStoreName(String storeName) {
            this.storeName = storeName;
        }

        public String getStoreName() {
            return storeName;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public int getFloorId() {
            return floorId;
        }

        public void setFloorId(int floorId) {
            this.floorId = floorId;
        }

        public int getCoordX() {
            return coordX;
        }

        public int getCoordY() {
            return coordY;
        }

        public int getPointId() {
            return pointId;
        }

        public void setCoordX(int coordX) {
            this.coordX = coordX;
        }

        public void setCoordY(int coordY) {
            this.coordY = coordY;
        }

        public void setPointId(int pointId) {
            this.pointId = pointId;
        }
    }

}
