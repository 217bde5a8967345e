/*
 * Lets the user pick a start point and an end point within one mall, plus a route preference, and
 * returns them to the calling activity. onCreate reads the mall and an optional starting point,
 * fills the To field, and wires up the search fields, list buttons and route buttons. Each field
 * can be filled in two ways. The user can type a prefix and press search, which fills the shared
 * storeArrayList shown through StoreAdapter, or open StoreList, whose result is handled in
 * onActivityResult. Two flags record which field a pending choice belongs to, and the
 * take-me-there button finishes with origin, destination and chosenPath once both points are set.
 */
package com.velnolio.fastmall.views.map;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velnolio.fastmall.R;
import com.velnolio.fastmall.database.DatabaseManager;
import com.velnolio.fastmall.database.SmartCursor;
import com.velnolio.fastmall.views.list.StoreList;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class TakeMeTherePanel extends ListActivity
{
	/**
	 * A value of 0 in origin or destination means no point has been chosen yet; the take-me-there
	 * button checks for exactly that.
	 */
	private int mallId = 0, origin = 0, destination = 0;
	private ArrayList<Store> storeArrayList = new ArrayList<Store>();
	private StoreAdapter storeAdapter;
	private EditText editTextFrom, editTextTo;
	/**
	 * SEARCH_RESULT_TO and SEARCH_RESULT_FROM tag which text field a pending choice should fill.
	 */
	private final int SEARCH_RESULT_TO = 1, SEARCH_RESULT_FROM = 2;
	/**
	 * Set by the two list buttons just before launching StoreList, and read in onActivityResult to
	 * decide which field the returned point fills.
	 */
	private int searchResultCalledFrom = SEARCH_RESULT_TO;
	private final int RESULT_FROM_STORE_LIST = 1;
	/**
	 * Set by whichever search field ran last, and used by onListItemClick to route a tapped row.
	 * Its initial 0 matches neither tag, so a tap before any search would fall to the destination
	 * branch.
	 */
	private int resultWhenSearch = 0;
	/**
	 * Route preference returned to the caller: 0 for fastest, 1 for escalator only, 2 for elevator
	 * only, as set by the three buttons below.
	 */
	private int chosenPath = 0;
	
    @Override
	public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
		
		Intent intent = getIntent();
		origin = intent.getIntExtra("origin", 0);				
		mallId = intent.getIntExtra("mallId", 0);

		setContentView(R.layout.take_me_there_panel);
        
		getWindow().setBackgroundDrawableResource(R.drawable.back_panel_search);
		
        // The adapter wraps storeArrayList itself, so the search handlers change that list in
        // place and then call notifyDataSetChanged to refresh the rows.
        storeAdapter = new StoreAdapter(this, R.layout.take_me_there_slist_row, storeArrayList);
        setListAdapter(storeAdapter);
        
		editTextFrom = (EditText) findViewById(R.id.inputSearchFrom);
		editTextTo = (EditText) findViewById(R.id.inputSearchTo);
        
        // An incoming point is treated as the destination. Its name and level fill the To field,
        // it moves into destination, and origin is reset to 0 so the user must still choose a
        // start.
        if(origin != 0)
        {       	
    		DatabaseManager db = DatabaseManager.getInstance();
    		String sql = "SELECT p.point_id, p.store_name,f.level FROM points p, floors f WHERE f.mall_id = " + mallId + " AND f.id = p.floor_id AND point_id = " + origin;
    		SmartCursor c = db.rawQuery(sql);
    		
    		// If the point is not found in this mall, no row comes back and the field stays empty,
    		// yet destination is still set below.
    		if (c.moveToFirst())
    		{
    			String name = c.getString(1) + " (Level "+ c.getString(2) +")";
    			editTextTo.setText(name);
    		}
    		c.close();
    		
    		destination = origin;
    		origin = 0;
        }
		
        editTextFrom.setOnEditorActionListener(new TextView.OnEditorActionListener() 
        {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
            {
            	switch (actionId)
            	{
	            	case EditorInfo.IME_ACTION_SEARCH: 
	            	{
	            		// Each search replaces the earlier results rather than adding to them.
	            		storeArrayList.clear();
			    			
	            		DatabaseManager db = DatabaseManager.getInstance();
	            		// Loads every point of type 7 in the mall and filters in Java, keeping a
	            		// row when its name starts with the typed text, ignoring case. Typing "ca"
	            		// keeps "Cafe Nero" but not "Nike Cafe", and empty text keeps every row.
	            		String sql = "SELECT p.point_id, p.store_name,f.level FROM points p, floors f WHERE point_type = 7 AND f.mall_id = " + mallId + " AND f.id = p.floor_id";
	            		SmartCursor c = db.rawQuery(sql);
	            		
	            		if (c.moveToFirst())
	            		{
	            			do
	            			{
	            				String name = c.getString(1);
	            				
	            				if(name.toLowerCase().startsWith(editTextFrom.getText().toString().toLowerCase()))
	            				{
	            					name = name + " (Level "+ c.getString(2) +")"; 
	            			
			            			Store s = new Store(c.getIntFromString(0), name);
			                        storeArrayList.add(s);
	            				}
	            					
	                        } while (c.moveToNext());
	            		}
	            		c.close();
	            		
	            		// After this, tapping a result row fills the From field and sets origin.
	            		resultWhenSearch = SEARCH_RESULT_FROM;
	            		storeAdapter.notifyDataSetChanged();
			    		
	            		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			            imm.hideSoftInputFromWindow(editTextFrom.getWindowToken(), 0);
	            	}
            		break;
            	}
                
                // Returning true consumes every editor action, including ones other than search.
                return true;
            }
        });
        
		editTextTo.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		{
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				// Unlike the From field, a plain Enter key also triggers this search.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
				{
					storeArrayList.clear();
					
					DatabaseManager db = DatabaseManager.getInstance();
					String sql = "SELECT p.point_id, p.store_name,f.level FROM points p, floors f WHERE point_type = 7 AND f.mall_id = " + mallId + " AND f.id = p.floor_id";
					SmartCursor c = db.rawQuery(sql);
				    		
					if (c.moveToFirst())
					{
						do
						{
							String name = c.getString(1);
				    				
							if(name.toLowerCase().startsWith(editTextTo.getText().toString().toLowerCase()))
							{
								name = name + " (Level "+ c.getString(2) +")"; 
				            			
								Store s = new Store(c.getIntFromString(0), name);
								storeArrayList.add(s);
							}
						} while (c.moveToNext());
					}
					c.close();
				    		
					// After this, tapping a result row fills the To field and sets destination.
					resultWhenSearch = SEARCH_RESULT_TO;
					storeAdapter.notifyDataSetChanged();
					    		
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editTextFrom.getWindowToken(), 0);
				}
			        
				return true;
			}
		});
        
		final Button buttonFastestRoute = (Button) findViewById(R.id.buttonFastest);
		final Button buttonElevatorOnly = (Button) findViewById(R.id.buttonElevator);
		final Button buttonEscalatorOnly = (Button) findViewById(R.id.buttonEscalator);
		
		buttonFastestRoute.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// Each route button shows its pressed drawable and resets the other two, so
				// exactly one looks selected.
				buttonFastestRoute.setBackgroundResource(R.drawable.b1_fastest_p);
				buttonElevatorOnly.setBackgroundResource(R.drawable.b3_elevator);
				buttonEscalatorOnly.setBackgroundResource(R.drawable.b2_escalator);
				chosenPath = 0;
			}
		});
		
		buttonElevatorOnly.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				buttonFastestRoute.setBackgroundResource(R.drawable.b1_fastest);
				buttonElevatorOnly.setBackgroundResource(R.drawable.b3_elevator_p);
				buttonEscalatorOnly.setBackgroundResource(R.drawable.b2_escalator);
				chosenPath = 2;
			}
		});
		
		buttonEscalatorOnly.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				buttonFastestRoute.setBackgroundResource(R.drawable.b1_fastest);
				buttonElevatorOnly.setBackgroundResource(R.drawable.b3_elevator);
				buttonEscalatorOnly.setBackgroundResource(R.drawable.b2_escalator_p);
				chosenPath = 1;
			}
		});
		      
		Button buttonTakeMeThere = (Button) findViewById(R.id.buttonTakeMeThere);
		
		buttonTakeMeThere.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// Until both points are chosen the tap does nothing. Otherwise the result intent
				// carries both point ids and chosenPath, and the panel closes.
				if(origin != 0 && destination != 0)
				{
					Intent returnIntent = new Intent();
					returnIntent.putExtra("origin", origin);
					returnIntent.putExtra("destination", destination);
					returnIntent.putExtra("chosenPath", chosenPath);
					
					setResult(RESULT_OK,returnIntent);
					finish();
				}
			}
		});
		
        Button buttonShowListForFrom = (Button) findViewById(R.id.buttonShowListForFrom);
        
        buttonShowListForFrom.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View view) 
            {    	
            	Intent intent = new Intent(TakeMeTherePanel.this, StoreList.class);
            	
            	// StoreList is opened in dialog style and limited to this mall.
            	intent.putExtra("themeId", android.R.style.Theme_Dialog);  
            	intent.putExtra("mallId", mallId);
            	    
            	// This must be set before launching, since onActivityResult reads it to decide
            	// which field to fill.
            	searchResultCalledFrom = SEARCH_RESULT_FROM;
            	
            	startActivityForResult(intent, RESULT_FROM_STORE_LIST);
            }
        });           
        
        Button buttonShowListForTo = (Button) findViewById(R.id.buttonShowListForTo);
        
        buttonShowListForTo.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View view) 
            {    	
            	Intent intent = new Intent(TakeMeTherePanel.this, StoreList.class);
            	
            	intent.putExtra("themeId", android.R.style.Theme_Dialog);  
            	intent.putExtra("mallId", mallId);
            	    
            	searchResultCalledFrom = SEARCH_RESULT_TO;
            	
            	startActivityForResult(intent, RESULT_FROM_STORE_LIST);
            }
        });     
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {    	
        switch (requestCode)
        {
        	case RESULT_FROM_STORE_LIST: 
        	{
        		if (resultCode == RESULT_OK)
        		{                      
                    // A missing extra yields 0, which the query below will not match, so nothing
                    // changes.
                    int pointId = data.getIntExtra("pointId",0);
        			
                    // The query repeats the type-7 and mall checks. A point outside them returns
                    // no row and leaves both fields and ids unchanged.
                    String sql = "SELECT p.store_name,f.level FROM points p, floors f WHERE point_type = 7 AND f.mall_id = " + mallId + " AND f.id = p.floor_id AND point_id = " + pointId;
            		SmartCursor c = DatabaseManager.getInstance().rawQuery(sql);
            		
            		if (c.moveToFirst())
            		{
            			String name = c.getString(0) + " (Level "+ c.getString(1) +")";
            			
	        			if(searchResultCalledFrom == SEARCH_RESULT_FROM)
	        			{
	        				origin = pointId;
	        				editTextFrom.setText(name);
	        			}
	            		else
	            		{
	            			destination = pointId;
	            			editTextTo.setText(name);
	            		}
            		}
            		
            		c.close();
        		}
        		break;
        	}
        }
    }
	
    @Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// position indexes storeArrayList directly, because the adapter shows that list in order.
		Store s = storeArrayList.get(position);
		
		if(resultWhenSearch == SEARCH_RESULT_FROM)
		{
			editTextFrom.setText(s.getName());
			origin = s.getId();
		}
		else
		{
			editTextTo.setText(s.getName());
			destination = s.getId();
		}
	}
    
    public class StoreAdapter extends ArrayAdapter<Store>
	{
		// Holds the items in the array.
		private ArrayList<Store> items;
		// The layout resource inflated for each row.
		private int textViewResourceId;
		
		// Constructor
		public StoreAdapter(Context context, int textViewResourceId, ArrayList<Store> items)
		{
			super(context, textViewResourceId, items);
			
			this.items = items;
			this.textViewResourceId = textViewResourceId;
		}
		
		// Invoked by the list to build each row's View.
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// Reuses a recycled row when the list offers one, and inflates a new row only
			// otherwise.
			View v = convertView;
			
			if (v == null)
			{				
				LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(textViewResourceId, null);
			}
			
			Store o = items.get(position);
			
			if (o != null)
			{
				// Each row's view id is set to the store's point id.
				v.setId(o.getId());

				// We create a reference to the "name" TextView.
				TextView bt = (TextView) v.findViewById(R.id.name);
				
				if (bt != null)
				{					
					bt.setText(o.getName());
				}
			}
			
			return v;
		}
	}
    
    /**
     * Pairs a point id with its display name. When built by the search handlers, the name already
     * carries the level suffix.
     */
    public class Store
    {
    	private int id;
    	private String name;
    	
    	public Store(int id, String name)
    	{
    		this.id = id;
    		this.name = name;
    	}
    	
    	public void setId(int id)
    	{
    		this.id = id;
    	}
    	
    	public void setName(String name)
    	{
    		this.name = name;
    	}
    	
    	public int getId()
    	{
    		return this.id;
    	}
    	
    	public String getName()
    	{
    		return this.name;
    	}
    }
}
