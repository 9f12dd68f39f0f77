/*
 * Fills a withdraw grid from a list of tiers: each cell shows its amount and tip, the cell at the
 * current position is highlighted, and a tap reports the cell's position.
 */
package com.valrera.android.sdk.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrera.android.sdk.R;
import com.valrera.android.xsbusi.module.WithdrawItemV8;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses change only the tip text, by overriding getTip. Inflation, the highlight and the tap
 * reporting stay shared.
 */
public class WithdrawAmountAdapter extends RecyclerView.Adapter<WithdrawAmountAdapter.ViewHolder> {
    public interface OnWithdrawAmountCallback {
        void onAmountItem(int position);
    }

    private final Context context;
    private final int layoutRes;
    private List<WithdrawItemV8> data = new ArrayList<>();
    /**
     * -1 matches no position, so no cell is highlighted until a real position is set.
     */
    private int currentPosition = -1;
    private OnWithdrawAmountCallback callback;

    public WithdrawAmountAdapter(Context context, int layoutRes) {
        this.context = context;
        this.layoutRes = layoutRes;
    }

    /**
     * The list is kept as given, not copied, and must not be null because getItemCount reads its
     * size.
     */
    public void setData(List<WithdrawItemV8> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * This does not notify the adapter, so the highlight moves only when the cells are bound
     * again, for example after setData or notifyDataSetChanged.
     */
    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    public void setOnWithdrawAmountCallback(OnWithdrawAmountCallback callback) {
        this.callback = callback;
    }

    protected String getTip(WithdrawItemV8 item) {
        return item.tipBar1;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(layoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        WithdrawItemV8 item = data.get(position);
        // The balance gets the 元 suffix; for example, balance "0.3" shows "0.3元".
        holder.amount.setText(item.balance + "元");
        holder.tip.setText(getTip(item));
        // Both colours are set on every bind because holders are recycled. Without that, a reused
        // cell would keep an old highlight.
        holder.itemView.setBackgroundColor(Color.parseColor(position == currentPosition ? "#FFD54F" : "#FFFFFF"));
        holder.itemView.setOnClickListener(view -> {
            if (callback != null) {
                // The position is read when the tap happens rather than captured at bind time, so
                // it stays right after items move. RecyclerView gives NO_POSITION (-1) for a
                // holder that is being removed.
                callback.onAmountItem(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView amount;
        final TextView tip;

        /**
         * The two text views are looked up once per holder, not on every bind.
         */
        ViewHolder(View itemView) {
            super(itemView);
            amount = itemView.findViewById(R.id.item_withdraw_amount);
            tip = itemView.findViewById(R.id.item_withdraw_tip);
        }
    }
}
