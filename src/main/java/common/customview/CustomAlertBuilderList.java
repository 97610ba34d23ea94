/*
 * A dialog builder that replaces the stock list with its own layout: a banner, a title and a
 * RecyclerView of radio-button rows. setItems stores the strings, the listener and the selected
 * index and attaches a fresh adapter; rows read these fields when bound, and the row at
 * mSelectedPosition is checked. Tapping a row calls the listener with a null dialog and the row
 * index, but does not move the check mark or dismiss anything, so the listener must do that.
 * show() builds and shows the dialog, clears its window background and applies the cancel setting
 * chosen through showList.
 */
package common.customview;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renlevik.plugin.shakeshake.base.R;

import java.util.ArrayList;
import java.util.List;

public class CustomAlertBuilderList extends AlertDialog.Builder {
    private Activity mContext;
    private List<String> mItems;
    private DialogInterface.OnClickListener mListener;
    /**
     * Only a row whose index equals this is checked, so -1 or an index past the end checks none.
     */
    private int mSelectedPosition;

    private MyAdapter mAdapter;
    protected View mTotalView;
    private RecyclerView mRecyclerView;
    /**
     * Stays true unless showList(false) is called.
     */
    private boolean mCancelable = true;

    private final int mAnimationType;
    public static final int ANIM_TYPE_NONE = 0;
    public static final int ANIM_TYPE_SHAKE = 1;

    /**
     * Inflated without a parent because the builder hosts the view; mTotalView keeps it for later
     * banner, title and icon lookups.
     */
    public CustomAlertBuilderList(Activity  context, int animType) {
        super(context);
        mAnimationType = animType;
        mContext = context;
        LayoutInflater layoutInflater = mContext.getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.custom_alert_dialog_list, null, false);
        mRecyclerView = view.findViewById(R.id.list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        this.setView(view);
        mTotalView = view;
    }

    public CustomAlertBuilderList setBanner(int resourceId){
        mTotalView.findViewById(R.id.iv_banner).setBackgroundResource(resourceId);
        return this;
    }

    /**
     * Redraws every row so the check mark moves; before setItems there is no adapter, and the
     * resulting exception is caught and printed.
     */
    public void setSelectedPosition(int position){
        try {
            this.mSelectedPosition = position;
            mAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public AlertDialog.Builder setMessage(int string){
        return this.setMessage(mContext.getString(string));
    }

    @Override
    public AlertDialog.Builder setMessage(CharSequence msg){
        return this;
    }

    @Override
    public AlertDialog.Builder setTitle(CharSequence title) {
        // mTotalView is set in the constructor, so from then on the title goes into the custom
        // view and the platform title is unused.
        if (mTotalView != null) {
            TextView tt = mTotalView.findViewById(R.id.title);
            tt.setVisibility(View.VISIBLE);
            tt.setText(title);
            return this;
        } else {
            return super.setTitle(title);
        }
    }

    @Override
    public AlertDialog.Builder setTitle(int res) {
        return setTitle(mContext.getString(res));
    }

    public MyAdapter getAdapter(){
        return mAdapter;
    }

    /**
     * Each call creates a new adapter and replaces the one in the list; the list itself is kept by
     * reference.
     */
    public AlertDialog.Builder setItems(List<String> items, final DialogInterface.OnClickListener listener,int selectedPos) {
        mItems = items;
        mListener = listener;
        mSelectedPosition = selectedPos;
        mAdapter = new MyAdapter(mContext);
        mRecyclerView.setAdapter(mAdapter);
        return this;
    }

    public AlertDialog.Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener,int selectedPos) {
        List<String> list = new ArrayList<String>();
        for (final CharSequence item : items) {
            list.add(item.toString());
        }
        return setItems(list,listener,selectedPos);
    }


    @Override
    public AlertDialog.Builder setIcon(Drawable drawable) {
        if (mTotalView != null) {
            TextView tt = mTotalView.findViewById(R.id.title);
            tt.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            return this;
        } else {
            return super.setIcon(drawable);
        }
    }


    @Override
    public AlertDialog.Builder setIcon(int drawableRes) {
        return this.setIcon(mContext.getResources().getDrawable(drawableRes));
    }



    /**
     * When nonzero, every row shows this drawable at the end of its radio button.
     */
    private int mExtraImageResource = 0;
    public AlertDialog showList(boolean cancelable) {
        mCancelable = cancelable;
        return show();
    }

    /**
     * Creates and shows the dialog, then makes the window's decor background transparent; any
     * exception is printed and null is returned.
     */
    public AlertDialog show() {
        try {
            final AlertDialog dialog = super.create();
            dialog.show();
            dialog.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
            // Cancelable dialogs close on an outside touch; otherwise both outside touches and
            // cancel via back are turned off.
            if(mCancelable){
                dialog.setCanceledOnTouchOutside(true);
            }
            else{
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
            }
            return dialog;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Binds rows straight from the builder's mItems, mSelectedPosition and mExtraImageResource
     * fields.
     */
    public class MyAdapter extends RecyclerView.Adapter<ViewHolder> implements View.OnClickListener {

        private final LayoutInflater mInflater;

        MyAdapter(Activity context) {
            mInflater = context.getLayoutInflater();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {


            RadioButton cb = holder.cb;

            // Both branches are set because recycled rows keep their previous checked state.
            if (position == mSelectedPosition)
                cb.setChecked(true);
            else
                cb.setChecked(false);

            cb.setText(mItems.get(position));


            if (mExtraImageResource != 0) {
                cb.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, mExtraImageResource, 0);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.sub_item_list_country, parent, false);
            final ViewHolder vh = new ViewHolder(view);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so it follows data changes; a click
                    // while a layout is pending (NO_POSITION) is ignored.
                    int position = vh.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        // The dialog argument is null; only the row index is reported.
                        mListener.onClick(null,position);
                    }
                }
            });
            return vh;
        }

        @Override
        public int getItemCount() {
            // No rows appear until setItems has been called.
            return mItems == null ? 0 : mItems.size();
        }

        @Override
        public void onClick(View v) {

        }
    }

    /**
     * Holds the row's RadioButton so binding need not look it up again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        RadioButton cb;

        ViewHolder(View itemView) {
            super(itemView);
            cb = itemView.findViewById(R.id.cb);
        }
    }
}
