/*
 * Binds Comment objects into expandable rows, each showing sender, recipient line, formatted date,
 * rating and a text collapsed to two lines. Expanded rows are tracked by list position in
 * openPosition, which getView reads to set the line limit and sync the checkbox, and which
 * onCheckedChanged updates when the user taps the checkbox or, through onClick, the text.
 * recreateData swaps the data set and forgets all expanded positions.
 */
package com.solvebex.laso.activities;

import android.content.Context;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.solvebex.laso.R;
import com.solvebex.laso.models.Comment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CommentsAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    private Context mContext;
    private List<Comment> mData;
    /**
     * Positions of rows currently expanded; kept by position, so they only stay valid for the
     * current data set.
     */
    private List<Integer> openPosition;
    /**
     * Formats dates as day, full month name and year in the device locale; getView builds the Date
     * from item.getDate() as epoch milliseconds.
     */
    private final SimpleDateFormat mDateFormatter = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
    private final int mColapsedLineNumber = 2;

    /**
     * Cached row views plus the bound position; it is set as tag on the row, the text and the
     * checkbox so the click and check listeners can find the row they act on.
     */
    private static class ViewHolder {
        public TextView fromTitle;
        public TextView forTitle;
        public TextView date;
        public AppCompatTextView text;
        public CheckBox check;
        /**
         * Rewritten on every bind, since a recycled row can move to a different position.
         */
        public int position;
        public RatingBar rating;
    }

    public CommentsAdapter(Context ctx) {
        mContext = ctx;
        mData = new ArrayList<>();
        openPosition = new ArrayList<>();
    }

    public void recreateData(List<Comment> data) {
        mData.clear();
        mData.addAll(data);
        // Old positions would point at different comments after the swap, so all rows start
        // collapsed.
        openPosition.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder h;
        if (convertView == null) {
            v = LayoutInflater.from(mContext).inflate(R.layout.comments_list_item, parent, false);

            h = new ViewHolder();
            h.fromTitle = v.findViewById(R.id.from_text);
            h.forTitle = v.findViewById(R.id.for_text);
            h.date = v.findViewById(R.id.date);
            h.text = v.findViewById(R.id.shrink_text);
            h.check = v.findViewById(R.id.shrink_check);
            h.rating = v.findViewById(R.id.ratingBar);

            h.text.setTag(h);
            h.check.setTag(h);

            v.setTag(h);
        } else {
            h = (ViewHolder)v.getTag();
        }

        Comment item = (Comment) getItem(position);
        h.position = position;
        h.fromTitle.setText(item.getFrom());
        h.forTitle.setText(mContext.getString(item.getType() == Comment.TYPE_SALON ? R.string.comments_for_salon: R.string.comments_for_stylist, item.getForName()));
        h.date.setText(mDateFormatter.format(new Date(item.getDate())));
        // Rows in openPosition get unlimited lines; all others are capped at two.
        h.text.setMaxLines(openPosition.contains(h.position) ? Integer.MAX_VALUE : mColapsedLineNumber);
        h.text.setText(item.getText());
        // The toggle is hidden only when the text fits collapsed and the row is not expanded;
        // expanded rows keep it so they can be collapsed. hasEllipsis reads the current layout and
        // reports false while the view has none, so a new row is bound again once it is laid out.
        if (!hasEllipsis(h.text) && !openPosition.contains(h.position)) {
            h.check.setVisibility(View.GONE);
            h.text.setOnClickListener(null);
            if (h.text.getLayout() == null) {
                h.text.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        } else {
            h.check.setVisibility(View.VISIBLE);
            // The listener is detached while the checkbox is synced to openPosition, so a toggle
            // done only for binding does not add or remove positions.
            h.check.setOnCheckedChangeListener(null);
            if((openPosition.contains(h.position) && !h.check.isChecked()) ||
                    (!openPosition.contains(h.position) && h.check.isChecked()))
                h.check.toggle();
            h.check.setOnCheckedChangeListener(this);
            h.text.setOnClickListener(this);
        }
        h.rating.setRating(item.getRating());
        return v;
    }

    private boolean hasEllipsis(TextView text) {
        if (text == null) return false;

        boolean result = false;
        Layout layout = text.getLayout();
        if (layout != null) {
            int lines = layout.getLineCount();
            if (lines > 0) {
                // Only the last laid-out line is checked: for a long comment capped at two lines,
                // any ellipsis sits on line index 1, so a count above zero there means text was
                // cut.
                int ellipsisCount = layout.getEllipsisCount(lines - 1);
                if (ellipsisCount > 0) {
                    result = true;
                }
            }
        }
        return result;
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        ViewHolder h = (ViewHolder)buttonView.getTag();
        if (h != null) {

            if (isChecked)
                openPosition.add(h.position);
            else if(openPosition.contains(h.position))
                openPosition.remove((Integer)h.position);
            h.text.setMaxLines(isChecked ? Integer.MAX_VALUE : mColapsedLineNumber);
        }
    }

    @Override
    public void onClick(View v) {
        ViewHolder h = (ViewHolder)v.getTag();
        if (h != null) {
            // Toggling the checkbox fires onCheckedChanged, so tapping the text expands or
            // collapses the row the same way the checkbox does.
            h.check.toggle();
        }
    }
}
