/*
 * Recycles page holders for a ViewPager: destroyed pages go to a recycled list, and
 * instantiateItem reuses one of those before asking the subclass to create a new one. Subclasses
 * supply createHolder, bindHolder and canReuse; bindHolder runs each time a holder is placed at a
 * position.
 */
package com.lb.library.pager;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;
import java.util.List;

public abstract class HoldingPagerAdapter extends PagerAdapter {

    private final List<PageHolder> recycledHolders = new LinkedList<>();
    private final List<PageHolder> activeHolders = new LinkedList<>();

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((PageHolder) object).view;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager destroy and re-instantiate the page, so a holder is
        // rebound when the adapter is empty, its position is at or past the new count, or canReuse
        // returns true.
        if (getCount() != 0) {
            PageHolder holder = (PageHolder) object;
            if (holder.getPosition() < getCount() && !canReuse(holder)) {
                return POSITION_UNCHANGED;
            }
        }
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PageHolder holder;
        if (!recycledHolders.isEmpty()) {
            // Takes the oldest recycled holder, which may have been built for another position;
            // position is set before bindHolder so it reads the new one.
            holder = recycledHolders.remove(0);
        } else {
            holder = createHolder(container, position);
        }
        holder.position = position;
        bindHolder(holder);
        container.addView(holder.view);
        activeHolders.add(holder);
        return holder;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        PageHolder holder = (PageHolder) object;
        // The view is detached before the holder is recycled, so a reused holder's view can be
        // added to the container again.
        container.removeView(holder.view);
        activeHolders.remove(holder);
        recycledHolders.add(holder);
    }

    public boolean isEmpty() {
        return getCount() == 0;
    }

    public abstract boolean canReuse(PageHolder holder);

    public abstract void bindHolder(PageHolder holder);

    public abstract PageHolder createHolder(ViewGroup container, int position);

    public static class PageHolder {

        public View view;
        private int position;

        public PageHolder(View view) {
            this.view = view;
        }

        public int getPosition() {
            return position;
        }
    }

}
