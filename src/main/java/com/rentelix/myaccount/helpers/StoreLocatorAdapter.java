/*
 * Turns a list of dealer Content items into list-view rows showing a 1-based row number, company
 * name, street address, "city, state" and a formatted phone number. Each row layout is inflated
 * once and then recycled, with its TextViews cached in a ViewHolder kept in the row's tag.
 * setSelection toggles a single highlighted position and asks the list to redraw, and getView then
 * paints that row PPRed and all others PPWhite.
 */
package com.rentelix.myaccount.helpers;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rentelix.myaccount.R;
import com.rentelix.myaccount.models.dealers.Content;

import java.util.ArrayList;

/*
    Class that displays the locator dealers and formats the UI of list
 */

public class StoreLocatorAdapter extends ArrayAdapter<Content> implements View.OnClickListener {

    private ArrayList<Content> dataSet;
    /**
     * Used in getView to resolve the two background colors from resources.
     */
    Context mContext;
    /**
     * Index of the highlighted row, or NOT_SELECTED (-1) when there is none; -1 never equals a
     * list position, so no row matches it.
     */
    private int selectedPosition = NOT_SELECTED;
    private static final int NOT_SELECTED = -1;

    /**
     * Stored as the row view's tag so that a recycled row skips the findViewById lookups.
     */
    private static class ViewHolder {
        TextView txtCompanyName;
        TextView txtAddress;
        TextView txtCityState;
        TextView txtPhone;
        TextView txtRowNumber;
    }

    public StoreLocatorAdapter(ArrayList<Content> data, Context context) {
        super(context, R.layout.store_locator_listview_layout, data);
        this.dataSet = data;
        this.mContext=context;
    }

    /**
     * Toggles rather than sets: with row 2 selected, setSelection(2) clears the selection to -1,
     * while setSelection(5) moves the highlight to row 5.
     */
    public void setSelection(int position) {
        if(selectedPosition == position){
            selectedPosition = NOT_SELECTED;
        } else {
            selectedPosition = position;
        }
        // Rebinds the visible rows so that getView repaints both the old and the new highlight.
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {

        int position=(Integer) v.getTag();
        Content dataModel= getItem(position);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get the data item for this position
        Content dataModel = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.store_locator_listview_layout, parent, false);
            viewHolder.txtRowNumber = (TextView) convertView.findViewById(R.id.rowNumber);
            viewHolder.txtCompanyName = (TextView) convertView.findViewById(R.id.CompanyName);
            viewHolder.txtAddress = (TextView) convertView.findViewById(R.id.Address);
            viewHolder.txtCityState = (TextView) convertView.findViewById(R.id.CityState);
            viewHolder.txtPhone = (TextView) convertView.findViewById(R.id.Phone);
            // The else branch depends on this tag to recover the holder.
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Both branches set a color because a recycled row may still carry the highlight from
        // another position.
        if(position == selectedPosition){
            convertView.setBackgroundColor(ResourcesCompat.getColor(mContext.getResources(), R.color.PPRed, null));
        } else {
            convertView.setBackgroundColor(ResourcesCompat.getColor(mContext.getResources(), R.color.PPWhite, null));
        }
        // Each item needs a non-null address, since getAddress() is dereferenced here and below
        // without a check.
        viewHolder.txtCompanyName.setText(dataModel.getAddress().getCompany());
        viewHolder.txtAddress.setText(dataModel.getAddress().getAddress1());
        viewHolder.txtCityState.setText(dataModel.getAddress().getCity() + ", " + dataModel.getAddress().getState());

        // The null test must run first so that isEmpty is never called on null; a missing or empty
        // number leaves the field blank.
        if (dataModel.getPhoneNumber() != null && !dataModel.getPhoneNumber().isEmpty()) {
            viewHolder.txtPhone.setText(PhoneNumberUtils.formatNumber(dataModel.getPhoneNumber()));
        } else {
            // Clear any number left over from a recycled row
            viewHolder.txtPhone.setText("");
        }

        // Positions are 0-based, so position 0 shows "1"; String.valueOf is needed because
        // setText(int) would treat the int as a string resource id.
        int rowID = position + 1;
        viewHolder.txtRowNumber.setText(String.valueOf(rowID));

        return convertView;
    }

}
