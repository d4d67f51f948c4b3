/*
 * Feeds the tutorial steps to a ViewPager, inflating one page per step with its number, title,
 * text, image and button label. Every page button uses this adapter as its click listener and
 * forwards taps to the NextListener, which works out the step from the pager's current item.
 */
package com.belvonex.controlcenter.tutorial;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.inoty.control.center.R;

import java.util.ArrayList;

public class TutorialPagerAdapter extends PagerAdapter implements View.OnClickListener {

    /**
     * Implemented by the hosting activity; taps arrive without a position, so the receiver has to
     * read the page from the pager.
     */
    public interface NextListener {
        void onNextClicked();
    }

    /**
     * The same list the activity holds; getCount reads its size on each call.
     */
    ArrayList<TutorialStep> steps;
    /**
     * Holds the step of the page built most recently, which, with off-screen pages, may differ
     * from the displayed one.
     */
    private TutorialStep currentStep;
    private NextListener listener;

    public TutorialPagerAdapter(ArrayList<TutorialStep> steps, NextListener listener) {
        this.listener = listener;
        this.steps = steps;
    }

    // Page count
    @Override
    public int getCount() {
        return steps.size();
    }

    // Whether the page view belongs to the given key object
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page layout itself as the key, so the key and the view must
        // be the same object.
        return view == object;
    }

    // Creates the page for the given position
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        ViewGroup layout = (ViewGroup) inflater.inflate(
                R.layout.v_tutorial_page, container, false);
        container.addView(layout);
        ImageView image = (ImageView) layout.findViewById(R.id.tutorial_image);
        TextView stepNumber = (TextView) layout.findViewById(R.id.stepNumber);
        TextView title = (TextView) layout.findViewById(R.id.title);
        TextView subtitle = (TextView) layout.findViewById(R.id.subtitle);
        TextView button = (TextView) layout.findViewById(R.id.button);

        currentStep = steps.get(position);

        // Numbering is one-based and counts the welcome page, so the first permission page shows
        // "Step 2".
        stepNumber.setText("Step " + (position + 1));
        title.setText(currentStep.getTitle());
        subtitle.setText(currentStep.getDescription());
        image.setImageResource(currentStep.getImageRes());
        button.setText(currentStep.getActionLabel());
        // The click carries no position, so onNextClicked resolves the step from the pager's
        // current item.
        button.setOnClickListener(this);
        return layout;
    }

    // Removes the page for the given position
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public void onClick(View view) {
        listener.onNextClicked();
    }
}
