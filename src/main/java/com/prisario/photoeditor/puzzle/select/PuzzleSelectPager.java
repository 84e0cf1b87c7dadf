/*
 * Shows a full-screen, swipeable preview of image paths over a parent ViewGroup and lets the user
 * add the shown image to the selection. show binds the list and jumps to a page. On first attach
 * it adds the pager and animates it in, hiding the parent's other children once the animation
 * ends. hide reverses this: it makes them visible first, then removes the pager and clears its
 * data after the closing animation. Each page reads the selected panel's image list to mark
 * whether its path is already picked and to refuse adding once the list is full.
 */
package com.prisario.photoeditor.puzzle.select;

import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.prisario.photoeditor.R;
import com.prisario.photoeditor.puzzle.PuzzleActivityManager;
import com.prisario.photoeditor.puzzle.image.ImageLoader;
import com.lb.library.pager.HoldingPagerAdapter;
import com.lb.library.pager.HoldingPagerAdapter.PageHolder;
import com.prisario.photoeditor.view.photoview.PhotoView;
import com.lb.library.AnimationListenerAdapter;
import com.lb.library.DensityUtil;
import com.lb.library.ToastUtil;

import java.util.List;

public class PuzzleSelectPager {

    private PuzzleSelectActivity activity;

    private PagerAdapter adapter;

    /**
     * Inflated once with no parent and reused. Whether it has a parent tells show and hide if the
     * preview is open.
     */
    private ViewPager pager;

    public PuzzleSelectPager(PuzzleSelectActivity activity) {
        this.activity = activity;

        pager = (ViewPager) activity.getLayoutInflater().inflate(R.layout.layout_puzzle_select_pager, null);
        // Adds a 12dp gap between neighbouring pages while swiping.
        pager.setPageMargin(DensityUtil.dp2px(activity, 12.0f));

        adapter = new PagerAdapter(activity.getLayoutInflater());
        pager.setAdapter(adapter);
    }

    public void show(final ViewGroup parent, List<String> list, int position) {
        // Data is set before setCurrentItem so that the target position exists in the adapter.
        // false jumps there without a scroll animation.
        adapter.setData(list);
        pager.setCurrentItem(position, false);

        // 添加
        if (pager.getParent() == null) {
            parent.addView(pager);
            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.puzzle_scale_alpha_in);
            animation.setAnimationListener(new AnimationListenerAdapter() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The other children are hidden only after the opening animation, so the
                    // content beneath stays visible during it.
                    setChildrenVisible(parent, false);
                }

            });
            pager.startAnimation(animation);
        }
    }

    /**
     * Returns true when an open preview started closing and false when none was shown, so the
     * caller can tell whether anything happened.
     */
    public boolean hide() {
        if (pager.getParent() != null) {
            final ViewGroup parent = (ViewGroup) pager.getParent();
            // Children return before the closing animation so they show through the fading pager.
            setChildrenVisible(parent, true);

            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.puzzle_scale_alpha_out);
            animation.setAnimationListener(new AnimationListenerAdapter() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Data is cleared only after the animation, so pages do not go blank while
                    // still on screen.
                    adapter.clearData();
                    parent.removeView(pager);
                }

            });
            pager.startAnimation(animation);
            return true;
        }
        return false;
    }

    /**
     * Switches every child except the pager between VISIBLE and GONE. A null group does nothing.
     */
    private void setChildrenVisible(ViewGroup group, boolean visible) {
        if (group == null) {
            return;
        }
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child != pager) {
                child.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    private class PagerItemHolder extends PageHolder implements View.OnClickListener {
        private PhotoView photoView;
        private View selectView;

        private String imagePath;

        public PagerItemHolder(View view) {
            super(view);
            photoView = (PhotoView) view.findViewById(R.id.item_puzzle_pager_image);
            selectView = view.findViewById(R.id.item_puzzle_pager_select);
            view.findViewById(R.id.back_btn).setOnClickListener(this);

            photoView.setCheckBounds(true);
            photoView.setOnClickListener(this);
            selectView.setOnClickListener(this);
        }

        /**
         * The old drawable and tag are cleared first so a reused page does not keep showing the
         * previous image while the new one loads.
         */
        public void bind(String path, boolean checked) {
            photoView.setImageDrawable(null);
            photoView.setTag(null);

            imagePath = path;
            selectView.setSelected(checked);

            ImageLoader.loadObject(photoView, path);
        }

        @Override
        public void onClick(View v) {
            // A tap on the photo or on the back button closes the preview. Any other click comes
            // from the select view.
            if (v == photoView || v.getId() == R.id.back_btn) {
                hide();
                return;
            }

            // isFull is true at nine images, so a tenth is refused with a toast.
            if (activity.getSelectedPanel().getImageList().isFull()) {
                ToastUtil.show(activity, R.string.puzzle_select_overstep_tip);
                return;
            }

            PuzzleActivityManager.clearValues();
            selectView.setSelected(true);
            activity.getSelectedPanel().addImage(imagePath);
            hide();
        }
    }

    private class PagerAdapter extends HoldingPagerAdapter {
        private List<String> paths;
        private LayoutInflater inflater;

        public PagerAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        public void setData(List<String> list) {
            this.paths = list;
            notifyDataSetChanged();
        }

        public void clearData() {
            if (paths != null && !paths.isEmpty()) {
                paths = null;
                notifyDataSetChanged();
            }
        }

        @Override
        public PageHolder createHolder(ViewGroup container, int position) {
            return new PagerItemHolder(inflater.inflate(R.layout.item_puzzle_select_pager, null));
        }

        @Override
        public void bindHolder(PageHolder holder) {
            // paths is null after clearData, and binding then leaves the page as it is.
            if (paths != null) {
                String path = paths.get(holder.getPosition());
                // The selection mark is recomputed on each bind, so a page shows as checked once
                // its path is in the panel's list.
                boolean selected = activity.getSelectedPanel().getImageList().containsPath(path);
                ((PagerItemHolder) holder).bind(path, selected);
            }
        }

        @Override
        public boolean canReuse(PageHolder holder) {
            // True when the path now at the holder's position differs from the one it last bound.
            return !paths.get(holder.getPosition()).equals(((PagerItemHolder) holder).imagePath);
        }

        @Override
        public int getCount() {
            // Zero pages before setData and after clearData.
            return paths != null ? paths.size() : 0;
        }
    }
}
