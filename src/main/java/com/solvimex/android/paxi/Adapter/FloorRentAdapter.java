/*
 * Lists floors of rent bills, each row holding a floor label and a nested five-column grid of room
 * cells. getView parses the floor's rooms JSON array into RoomRent items, hands them to a
 * RoomRentAdapter built with the same paid or unpaid type, and stretches the grid to fit all its
 * rows. Tapping a room cell shows its PDF URL in a toast and opens the paid or unpaid web view
 * screen, chosen by that same type, with the room's title and URL.
 */
package com.solvimex.android.paxi.Adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.solvimex.android.paxi.Model.FloorRent;
import com.solvimex.android.paxi.Model.RoomRent;
import com.solvimex.android.paxi.R;
import com.solvimex.android.paxi.owner.OwnWebviewPaid;
import com.solvimex.android.paxi.owner.OwnWebviewUnPaid;

import java.util.ArrayList;

import org.json.JSONException;

public class FloorRentAdapter extends BaseAdapter {

    Context mContext;
    ArrayList<FloorRent> mOriginalValues;
    ArrayList<FloorRent> mDisplayedValues;
    String option = "null";
    /**
     * Compared case-insensitively with "unpaid" to pick the row layout, the room cell layout and
     * the target screen; any other value counts as paid.
     */
    String type = "paid";
    private String TAG = FloorRentAdapter.class.getSimpleName();
    public FloorRentAdapter(Context context, String type, ArrayList<FloorRent> mArratList) {
        mContext = context;
        mOriginalValues = mArratList;
        mDisplayedValues = mArratList;
        this.type = type;
    }
    /**
     * Keeps type at its default "paid".
     */
    public FloorRentAdapter(Context context, ArrayList<FloorRent> mArratList) {
        mContext = context;
        mOriginalValues = mArratList;
        mDisplayedValues = mArratList;
    }

    @Override
    public int getCount() {
        return mDisplayedValues.size();
    }

    @Override
    public FloorRent getItem(int position) {
        return mDisplayedValues.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (view == null) {
            // The layout is chosen only on first inflation and recycled views keep theirs, which
            // matches because type is fixed for the adapter's life.
            if(type.equalsIgnoreCase("unpaid"))
                view = mInflater.inflate(R.layout.row_floor_unpaid, parent, false);
            else
                view = mInflater.inflate(R.layout.row_floor_paid, parent, false);
        }

        TextView txt_floor = (TextView) view.findViewById(R.id.txt_floor);
        txt_floor.setText(mDisplayedValues.get(position).floor_label);

        // Rebuilt on every getView call, so the nested grid always shows this position's rooms.
        ArrayList<RoomRent> list_FloorZone = new ArrayList<>();
        Log.d(TAG, "getViewFloorRent: " + mDisplayedValues.get(position).rooms);

        // Each room object must hold room_id, room, name, total and pdf_url. On the first
        // JSONException the loop stops, the error is logged, and the grid shows only the rooms
        // parsed before it.
        try {
            for(int i = 0;i < mDisplayedValues.get(position).rooms.length(); i++) {
                list_FloorZone.add(new RoomRent(mDisplayedValues.get(position).rooms.getJSONObject(i).getString("room_id"), mDisplayedValues.get(position).rooms.getJSONObject(i).getString("room"),mDisplayedValues.get(position).rooms.getJSONObject(i).getString("name"), mDisplayedValues.get(position).rooms.getJSONObject(i).getString("total"),mDisplayedValues.get(position).rooms.getJSONObject(i).getString("pdf_url")));
            }
        } catch (JSONException e) {
            Log.d(TAG, "getView: " + e.getMessage());
        }


        GridView gridviewRoom = (GridView) view.findViewById(R.id.gridview);
        // This column count must match the one passed to the height calculation below, or the
        // computed row count would be wrong.
        gridviewRoom.setNumColumns(5);
        final RoomRentAdapter adapter = new RoomRentAdapter(view.getContext(), type, list_FloorZone);
        gridviewRoom.setAdapter(adapter);
        // Called after setAdapter because the height is computed from the grid's own adapter.
        setGridViewHeightBasedOnChildren(gridviewRoom, 5);

        gridviewRoom.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Toast.makeText(v.getContext(), adapter.getItem(position).pdf_url , Toast.LENGTH_SHORT).show();
                gotoWebView(v, adapter.getItem(position).title, adapter.getItem(position).pdf_url);
            }
        });

        return view;
    }

    /**
     * Sets the grid's layout height to fit every row at once, so the grid does not scroll inside
     * the outer list. Only the first cell is measured, and its height is taken as the height of
     * every row.
     */
    public void setGridViewHeightBasedOnChildren(GridView gridView, int columns) {
        ListAdapter listAdapter = gridView.getAdapter();
        // the first item is measured, so an empty grid is left as it is
        if (listAdapter != null && listAdapter.getCount() > 0) {
            int items = listAdapter.getCount();
            // A fresh cell is created with no recycled view and measured with unspecified width
            // and height, which gives its natural height.
            View listItem = listAdapter.getView(0, null, gridView);
            listItem.measure(0, 0);
            // Example: a first cell measured at 200 px gives a base of 200 px.
            int totalHeight = listItem.getMeasuredHeight();
            Log.d("TEST","setGridViewHeightBasedOnChildren: "+totalHeight+"/"+items+"/"+columns );
            // Example with five columns: 12 items fill 3 rows, so 200 px becomes 600 px plus the
            // spacing between the rows; five or fewer items keep the base height.
            if(items > columns){
                // Ceiling division: 11 items in 5 columns give (11 + 4) / 5 = 3 rows.
                int rows = (items + columns - 1) / columns;
                totalHeight = totalHeight * rows + gridView.getVerticalSpacing() * (rows - 1);
            }
            Log.d("TEST","setGridViewHeightBasedOnChildren: "+"Last totalHeight =  "+totalHeight );
            ViewGroup.LayoutParams params = gridView.getLayoutParams();
            params.height = totalHeight;
            gridView.setLayoutParams(params);
        }
    }

    /**
     * Opens the unpaid screen when type is "unpaid" in any case, and the paid screen otherwise.
     * The URL is passed under "pdf_url" and the title under "title", and the activity is started
     * from the tapped view's context.
     */
    public void gotoWebView(View v, String title, String url) {
        Intent it;
        if(type.equalsIgnoreCase("unpaid"))
            it = new Intent(v.getContext(), OwnWebviewUnPaid.class);
        else
            it = new Intent(v.getContext(), OwnWebviewPaid.class);

        it.putExtra("pdf_url", url);
        it.putExtra("title", title);
        v.getContext().startActivity(it);
    }
}
