/*
 * Binds dashboard menu entries to a RecyclerView, inflating a list row or a grid cell depending on
 * isVerticleList. Each row shows its entry's title and the icon at the same index in the dash_icon
 * resource array, so that array's order must match menuList. In grid mode each cell is sized as a
 * square whose side is the screen width in pixels divided by spanCount.
 */
package com.telnobex.galaxkeyandroid.Adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnobex.galaxkeyandroid.POJO.pojo_dashboard;
import com.telnobex.galaxkeyandroid.R;

import java.util.List;

public class DashboardAdapter extends RecyclerView.Adapter<DashboardAdapter.MyViewHolder> {

    private List<pojo_dashboard> menuList;
    /**
     * Read on every create and bind, so changing it after holders exist leaves already inflated
     * rows in the old layout.
     */
    public boolean isVerticleList = true;
    /**
     * Columns in grid mode; it must be nonzero whenever isVerticleList is false, because the cell
     * width divides by it.
     */
    public int spanCount = 0;
    Context mContext;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public ImageView imageView;
        public LinearLayout lay_square;
        private int position;

        public MyViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.tv_menu);
            imageView = (ImageView) view.findViewById(R.id.iv_left);
            lay_square = (LinearLayout) view.findViewById(R.id.lay_square);
        }
    }


    public DashboardAdapter(Context mContext, List<pojo_dashboard> menuList, boolean isVerticleList, int spanCount) {
        this.mContext = mContext;
        this.menuList = menuList;
        this.isVerticleList = isVerticleList;
        this.spanCount = spanCount;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(isVerticleList ? R.layout.itemview_list : R.layout.itemview_grid, parent, false);

        return new MyViewHolder(itemView);
    }

   @Override
   public void onViewAttachedToWindow(MyViewHolder holder) {
       // Moves focus to the icon each time a row is attached, so the most recently attached row
       // takes focus.
       holder.imageView.requestFocus();
       super.onViewAttachedToWindow(holder);
   }


    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        pojo_dashboard menu = menuList.get(position);
        holder.title.setText(menu.getTitle());


        // Icons are looked up by adapter position; a missing index yields -1 rather than an
        // exception, and the array is recycled right after use.
        TypedArray imgs = mContext.getResources().obtainTypedArray(R.array.dash_icon);
        int drawableResourceId = imgs.getResourceId(position, -1);
        holder.imageView.setImageResource(imgs.getResourceId(position, -1));
        imgs.recycle();

        if (!isVerticleList) {
            // Grid cells are square, each taking an equal share of the screen width
            DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
            double x = metrics.widthPixels / metrics.density;

            // Integer pixel division, e.g. 1080 px across 3 columns gives 360 px per side; a
            // spanCount of 0 throws ArithmeticException.
            double dpWidth = (metrics.widthPixels / spanCount);

            ViewGroup.LayoutParams layoutParams = holder.lay_square.getLayoutParams();
            layoutParams.width = (int) dpWidth;
            layoutParams.height = (int) dpWidth;
            holder.lay_square.setLayoutParams(layoutParams);
            // The same side length is also set as the minimum size.
            holder.lay_square.setMinimumHeight((int) dpWidth);
            holder.lay_square.setMinimumWidth((int) dpWidth);

        }

        holder.position = position;
    }


    @Override
    public int getItemCount() {
        return menuList.size();
    }
}
