/*
 * Plain holder for a list row's child views, filled by Util.initItem and stored as the row's tag
 * for bindItem.
 */
package common.utils;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {
    public View iv;
    public View pb;
    public TextView distance;
    public TextView last_seen;
    public TextView name;
    public TextView status;
    public ImageView fever;
    public TextView vip;
}
