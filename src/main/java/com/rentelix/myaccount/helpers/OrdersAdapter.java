package com.rentelix.myaccount.helpers;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rentelix.myaccount.R;
import com.rentelix.myaccount.models.orders.Order;

import java.util.List;

/**
 * List adapter that renders each order as one order_item row.
 */
public class OrdersAdapter extends ArrayAdapter<Order>{

    private App mApp;
    /**
     * Resource id 0 is passed to the superclass because getView inflates its own layout.
     */
    public OrdersAdapter(Context context, List<Order> orders) {
        super(context, 0, orders);
        mApp = (App)context.getApplicationContext();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Order order = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // Recycled rows are reused, and every field is overwritten below.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.order_item, parent, false);
        }
        // Lookup view for data population
        TextView orderIDView = (TextView) convertView.findViewById(R.id.orderID);
        TextView createdAtDateView = (TextView) convertView.findViewById(R.id.createdAtDate);
        TextView totalAmtView = (TextView) convertView.findViewById(R.id.totalAmt);
        TextView statusView = (TextView) convertView.findViewById(R.id.status);
        // Populate the data into the template view using the data object
        orderIDView.setText("Order ID: "+order.getId().toString());
        createdAtDateView.setText(mApp.getSimpleDateFromTimeStamp(order.getCreatedAt()));
        totalAmtView.setText(mApp.getCurrencyFormattedNumber(order.getTotalAmount().doubleValue()));
        statusView.setText(order.getStatus().toUpperCase());
        // Return the completed view to render on screen
        return convertView;
    }
}
