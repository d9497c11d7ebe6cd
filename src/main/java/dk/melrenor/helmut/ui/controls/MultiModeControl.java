/*
 * Provides a panel with a spinner of mode labels and a container holding one vertical group of
 * controls per mode. Only the group of the selected mode is shown. Subclasses call addMode once
 * per mode, which appends the label to the spinner's backing list and a new group to the
 * container, so label position and group index line up. Selecting an item shows the group at that
 * index and hides the rest. getAllModesControls flattens all groups back into one list for lookups
 * by tag.
 */
package dk.melrenor.helmut.ui.controls;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import dk.melrenor.helmut.R;

import java.util.ArrayList;
import java.util.List;

public abstract class MultiModeControl extends LinearLayout {
    protected ViewGroup modeContainer;
    protected Spinner modeSelector;
    /**
     * This is the adapter's backing list. It is changed in place and the adapter is then told to
     * refresh, so the list itself must not be replaced.
     */
    List<String> modesLabels = new ArrayList<>();
    ArrayAdapter<String> modesAdapter;


    public MultiModeControl(Context context) {
        super(context);
        initViews(context);
    }

    public MultiModeControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public MultiModeControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    protected void initViews(Context context)
    {
        initRootView(context);

        modeSelector = findViewById(R.id.mode_selector);
        // Tints the spinner background with the primary text colour, drawn over the existing
        // pixels with SRC_ATOP.
        modeSelector.getBackground().setColorFilter(getResources().getColor(R.color.primary_text), PorterDuff.Mode.SRC_ATOP);

        modesAdapter = new ArrayAdapter<String>(context, R.layout.multi_mode_control_spinner_item, modesLabels);
        modeSelector.setAdapter(modesAdapter);

        modeSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The spinner position is used directly as a group index. This holds only while
                // modes are appended through addMode and never removed or reordered.
                activateMode(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });

        modeContainer = findViewById(R.id.mode_container);
    }

    protected void initRootView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.multi_mode_control, this);
    }


    /**
     * The label and the group are appended in the same call, which keeps their indices paired.
     */
    public void addMode(String label, List<View> controls) {
        modesLabels.add(label);

        // refresh selector
        modesAdapter.notifyDataSetChanged();

        // add a new mode views
        // activate mode will show it
        addModeControls(controls);
    }

    /**
     * Any position outside the child range hides every group. For example, position 1 of 3 shows
     * the second group and sets the other two to GONE, so they take no space.
     */
    public void activateMode(int position)
    {
        for(int i=0; i < modeContainer.getChildCount(); i++) {
            modeContainer.getChildAt(i).setVisibility(i == position ? VISIBLE : GONE);
        }
    }

    private void addModeControls(List<View> controls) {
        // Each mode gets its own wrapper group. getAllModesControls relies on this, because it
        // casts every child of the container to ViewGroup.
        LinearLayout modeControlsContainer = new LinearLayout(getContext());
        modeControlsContainer.setOrientation(VERTICAL);
        modeControlsContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        for (View control : controls) {
            modeControlsContainer.addView(control);
        }
        modeContainer.addView(modeControlsContainer);
    }

    // TODO used by inheritors, but will it break incapsulation in some way?
    protected List<View> getAllModesControls() {
        // Collects the controls mode by mode in insertion order. Only the direct children of each
        // group are returned.
        List<View> controls = new ArrayList<>();
        for (int i=0; i<modeContainer.getChildCount(); i++) {
            ViewGroup modeControls = (ViewGroup) modeContainer.getChildAt(i);
            for (int j=0; j<modeControls.getChildCount(); j++) {
                controls.add(modeControls.getChildAt(j));
            }
        }
        return controls;
    }
}
